/*
 * Shows a screen where a signed-in student picks a batch for the course passed in the launching
 * intent and submits an admission request for it. onCreate builds the fixed layout and calls load,
 * which fetches the form data; form then renders the course name and a batch spinner, and the
 * submit button posts the course, batch and request key. The busy flag blocks a second submit
 * while a call is in flight. A missing token or any 401 response clears the stored tokens and
 * hands the user to StudentAccountActivity.
 */
package com.valteno.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdmissionRequestActivity extends Activity {
    private PortalUi ui;
    private CatalogApi api;
    private TokenStore tokens;
    private LinearLayout body;
    private TextView status;
    /**
     * selected holds the chosen batch ULID, with "" meaning none. requestKey goes out with every
     * submission and is replaced only when the chosen batch changes, so resubmitting the same
     * batch repeats the same key.
     */
    private String course, selected = "", requestKey = UUID.randomUUID().toString();
    private boolean busy;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        ui = new PortalUi(this); api = new CatalogApi(this); tokens = new TokenStore(this);
        course = getIntent().getStringExtra("course_ulid");
        // Restoring both values keeps the spinner choice and the same request key across
        // recreation, so a retry after rotation still sends the earlier key.
        if (state != null) { selected = state.getString("batch", ""); requestKey = state.getString("request_key", requestKey); }
        LinearLayout root = ui.column();
        root.setBackgroundColor(Color.rgb(245, 247, 252));
        setContentView(root);
        ScreenInsets.apply(this, root, ui.dp(18), ui.dp(12), ui.dp(10));
        ui.title(root, "Admission Request");
        root.addView(status = ui.text("", 13, Color.rgb(100,116,139)));
        ScrollView scroll = new ScrollView(this); scroll.addView(body = ui.column());
        // A height of 0 with weight 1 lets the scroll area fill all space between the status text
        // and the Back button.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        ui.button(root, "Back to Course", () -> finish());
        load();
    }

    /**
     * Every network callback checks this before touching views, because a response can arrive
     * after the activity has started finishing.
     */
    private boolean alive() { return !isFinishing() && !isDestroyed(); }
    /**
     * Tokens are cleared before the sign-in screen opens and this screen finishes, so coming back
     * never resumes with a rejected session.
     */
    private void expired() { tokens.clear(); Toast.makeText(this, "Please sign in again to submit an admission request.", Toast.LENGTH_LONG).show(); startActivity(new Intent(this, StudentAccountActivity.class)); finish(); }
    private void load() {
        if (tokens.read() == null) { expired(); return; }
        // Uses the same 26-character ULID pattern as ApiConfig; a bad id stops here before any
        // request is made, and no Retry button is offered.
        if (course == null || !course.matches("(?i)[0-9A-HJKMNP-TV-Z]{26}")) { status.setText("Invalid course selection."); return; }
        // The body is emptied first, so a Retry press does not stack new content under an old
        // error.
        busy = true; body.removeAllViews(); status.setText("Loading available batches…");
        api.send(ApiConfig.portalUrl("/admission-request-form/" + course), null, tokens.read(), new CatalogApi.Result() {
            @Override public void ready(JSONObject data) { if (!alive()) return; busy=false; status.setText("Choose a batch to request admission."); form(data); }
            @Override public void failed(int code, String message) { if(!alive())return; busy=false; if(code==401){expired();return;} status.setText(message); ui.button(body,"Retry",AdmissionRequestActivity.this::load); }
        });
    }

    private void form(JSONObject data) {
        body.removeAllViews();
        LinearLayout card = ui.card(body);
        JSONObject c = data.optJSONObject("course");
        ui.pair(card,"Selected Course", PortalUi.value(c,"name"));
        card.addView(ui.text("Your existing student details will be used. No new registration is required.",13,Color.rgb(100,116,139)));
        // With no batches the card ends on this notice, and neither the spinner nor the submit
        // button is created.
        JSONArray batches=data.optJSONArray("batches"); if(batches==null||batches.length()==0){card.addView(ui.text("No eligible batches are currently available. Contact your institute for assistance.",14,Color.rgb(100,116,139)));return;}
        card.addView(ui.text("Batch",13,ui.primary));
        Spinner spinner = new Spinner(this); FrameLayout box=new FrameLayout(this); GradientDrawable b=ui.bg(Color.WHITE,12); b.setStroke(ui.dp(1),Color.rgb(203,213,225)); box.setBackground(b); box.setPadding(ui.dp(8),0,ui.dp(8),0); box.addView(spinner,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); card.addView(box,new LinearLayout.LayoutParams(MATCH_PARENT,ui.dp(54)));
        // Index 0 is a placeholder with id "", which keeps labels and ids aligned by position;
        // non-object entries are skipped in both lists. If the restored ULID matches the second
        // batch added, ids has size 3 and choice becomes 2; with no match, choice stays 0.
        List<String> labels=new ArrayList<>(); List<String> ids=new ArrayList<>(); labels.add("Select Batch"); ids.add(""); int choice=0; for(int i=0;i<batches.length();i++){ JSONObject x=batches.optJSONObject(i); if(x==null)continue; labels.add(x.optString("batch_name")); ids.add(x.optString("batch_ulid")); if(selected.equals(x.optString("batch_ulid")))choice=ids.size()-1; }
        ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,labels); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter); spinner.setSelection(choice);
        // The button starts with an empty action; its real click handler is set below, once
        // spinner and ids are in scope.
        Button submit=ui.button(card,"Submit Admission Request",()->{});
        // If the spinner reports the restored position, its id equals selected and the key is
        // kept. Picking the placeholder sets selected to "" and also renews the key.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long id){ String s=ids.get(i); if(!s.equals(selected)){selected=s;requestKey=UUID.randomUUID().toString();}}public void onNothingSelected(AdapterView<?> p){}});
        // Position 0 is the placeholder and is rejected. If building the JSON throws, the click is
        // dropped without any message.
        submit.setOnClickListener(v->{ if(busy)return; int pos=spinner.getSelectedItemPosition(); if(pos<=0||pos>=ids.size()){status.setText("Please select a batch.");return;} if(tokens.read()==null){expired();return;} JSONObject json=new JSONObject(); try{json.put("course_ulid",course);json.put("batch_ulid",ids.get(pos));json.put("request_key",requestKey);}catch(Exception e){return;}
            // The spinner is disabled so the batch, and with it the request key, cannot change
            // while the request is pending.
            busy=true; spinner.setEnabled(false); submit.setEnabled(false); status.setText("Submitting admission request…");
            // On success the whole form is replaced by a receipt card, with "Pending" shown when
            // the response has no status. On failure the controls come back and requestKey is
            // unchanged, so resubmitting the same batch reuses it.
            api.send(ApiConfig.portalUrl("/admission-requests"),json,tokens.read(),new CatalogApi.Result(){public void ready(JSONObject r){if(!alive())return;busy=false;body.removeAllViews();LinearLayout done=ui.card(body);ui.title(done,"Admission Request Received");done.addView(ui.text(r.optString("message"),15,Color.rgb(51,65,85)));ui.pair(done,"Status",r.optString("status","Pending"));status.setText("Request submitted successfully.");}public void failed(int code,String message){if(!alive())return;busy=false;spinner.setEnabled(true);submit.setEnabled(true);if(code==401){expired();return;}status.setText(message);}});
        });
    }
    @Override protected void onSaveInstanceState(Bundle o){super.onSaveInstanceState(o);o.putString("batch",selected);o.putString("request_key",requestKey);} 
    /**
     * close cancels this screen's pending requests and stops the queue, so no callback runs
     * against a destroyed activity.
     */
    @Override protected void onDestroy(){if(api!=null)api.close();super.onDestroy();}
}

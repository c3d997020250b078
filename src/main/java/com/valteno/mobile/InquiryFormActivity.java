/*
 * Builds an admission enquiry screen in code for the course whose id arrives in the intent,
 * fetches that course's batches and states, loads districts whenever a state is picked, and posts
 * the completed form as JSON. Spinner lists are backed by parallel lists of JSON objects, with
 * spinner position 0 always a placeholder, so item index equals position minus one. Saved instance
 * state is kept in restored and applied only after each asynchronous list arrives. A request key
 * is reused across identical resubmissions and replaced when the payload changes.
 */
package com.valteno.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Anonymous public enquiry form; contains no student credential fields. */
public final class InquiryFormActivity extends Activity {
    /**
     * Insertion order follows the order fields are added to the form, and each key serves as both
     * the payload name and the saved-state key.
     */
    private final Map<String, EditText> fields = new LinkedHashMap<>();
    /**
     * Holds the parsed batch objects in spinner order, offset by one for the "Select Batch"
     * placeholder; states and districts below follow the same rule.
     */
    private final List<JSONObject> batches = new ArrayList<>();
    private final List<JSONObject> states = new ArrayList<>();
    private final List<JSONObject> districts = new ArrayList<>();
    private CatalogApi api;
    private String courseUlid;
    /**
     * Survives recreation through the saved bundle, so a retry after rotation still carries the
     * same key.
     */
    private String requestKey;
    /**
     * Holds the JSON of the last prepared payload without request_key, used only to decide whether
     * the key must change.
     */
    private String lastPayload;
    /**
     * Stays in use after onCreate, because batch, state and district choices can only be reapplied
     * once their lists load.
     */
    private Bundle restored;
    private TextView courseName;
    private TextView message;
    private Spinner batch;
    private Spinner gender;
    private Spinner state;
    private Spinner district;
    private Button submit;
    private LinearLayout form;
    /**
     * Holds the state_id of the current state choice, or 0 for none; it is submitted directly and
     * lets district callbacks discard answers for an earlier state.
     */
    private int selectedState;
    private boolean sending;
    private boolean complete;
    /**
     * Defaults used when no branding is cached or parsing fails; both colours must be settled
     * before the submit gradient is built.
     */
    private int primary = Color.rgb(79, 70, 229);
    private int accent = Color.rgb(8, 145, 178);

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); restored = saved;
        courseUlid = getIntent().getStringExtra("course_ulid");
        // Without a course id there is nothing to load, so the screen closes at once.
        if (courseUlid == null) { finish(); return; }
        requestKey = saved == null ? UUID.randomUUID().toString() : saved.getString("request_key", UUID.randomUUID().toString());
        lastPayload = saved == null ? null : saved.getString("last_payload");
        try {
            // Reads branding from cached JSON in the "public_config" preferences; malformed JSON
            // or an unparseable colour string throws and is swallowed, leaving the defaults in
            // place.
            JSONObject branding = new JSONObject(getSharedPreferences("public_config", MODE_PRIVATE).getString("json", "{}")).optJSONObject("branding");
            if (branding != null) {
                primary = Color.parseColor(branding.optString("primary_color", "#4f46e5"));
                accent = Color.parseColor(branding.optString("accent_color", "#0891b2"));
            }
        } catch (Exception ignored) { }
        api = new CatalogApi(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(245, 247, 252)); setContentView(root);
        ScreenInsets.apply(this, root, dp(16), dp(10), dp(8));
        TextView heading = label("Apply For Admission", 23, true); heading.setTextColor(primary); root.addView(heading);
        message = label("No student account or login is required.", 13, false); root.addView(message);
        ScrollView scroll = new ScrollView(this); form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(14), dp(8), dp(14), dp(12));
        GradientDrawable formBk = new GradientDrawable(); formBk.setColor(Color.WHITE); formBk.setCornerRadius(dp(16)); form.setBackground(formBk);
        // A height of 0 with weight 1 lets the scroll area take the remaining space, so the back
        // button stays pinned below it.
        scroll.addView(form); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        form.addView(label("Selected Course", 12, true)); courseName = label("Loading course…", 18, true); form.addView(courseName);
        // Shows a placeholder until load replaces the adapter with real batch names.
        batch = spinner("Batch *", Collections.singletonList("Loading batches…"));
        field("stu_name", "Name *", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 125);
        gender = spinner("Gender *", Arrays.asList("Select Gender", "Male", "Female", "Other"));
        // The gender list is fixed, so its position can be restored at once, unlike the spinners
        // that wait for network data.
        if (saved != null) gender.setSelection(saved.getInt("gender", 0));
        EditText dobField = field("stu_dob","Date of Birth *",InputType.TYPE_CLASS_TEXT,50);
        // Made non-focusable so tapping opens the date picker instead of the keyboard, and the
        // text only ever holds picker output or restored text.
        dobField.setFocusable(false); dobField.setHint("Select date of birth");
        dobField.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Calendar cal = Calendar.getInstance();
            String cur = dobField.getText().toString();
            // Only text in the exact yyyy-MM-dd form seeds the picker; anything else leaves it on
            // today. Calendar months are zero-based, so "2004-03-05" sets month 2.
            if (cur.matches("\\d{4}-\\d{2}-\\d{2}")) {
                String[] p = cur.split("-"); cal.set(Integer.parseInt(p[0]),Integer.parseInt(p[1])-1,Integer.parseInt(p[2]));
            }
            DatePickerDialog picker = new DatePickerDialog(InquiryFormActivity.this,
                new DatePickerDialog.OnDateSetListener() { @Override public void onDateSet(DatePicker view,int y,int m,int d) {
                    // Adds one back to the zero-based month: picking 5 March 2004 gives m=2 and
                    // writes "2004-03-05".
                    dobField.setText(String.format(Locale.US,"%04d-%02d-%02d",y,m+1,d));
                }}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            // Caps the picker at the current moment so a future birth date cannot be chosen.
            picker.getDatePicker().setMaxDate(System.currentTimeMillis());
            picker.show();
        }});
        field("stu_father", "Father Name *", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 255);
        field("stu_contact", "Contact *", InputType.TYPE_CLASS_NUMBER, 15); field("stu_email", "Email *", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 255);
        field("stu_qualification","Qualification",InputType.TYPE_CLASS_TEXT,125);
        field("stu_qualifying_year", "Qualifying Year", InputType.TYPE_CLASS_NUMBER, 4);
        state = spinner("State *", Collections.singletonList("Loading states…"));
        district = spinner("District *", Collections.singletonList("Select State First"));
        form.addView(label("You will receive your Login credentials for next step very soon on your mail or whatsapp", 13, false));
        submit = new Button(this); submit.setText("Submit Enrollment"); submit.setAllCaps(false); submit.setTextColor(Color.WHITE);
        GradientDrawable bk = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{primary, accent});
        bk.setCornerRadius(dp(12)); submit.setBackground(bk); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
        // Submission stays disabled until load succeeds with at least one batch.
        sp.topMargin = dp(15); form.addView(submit, sp); submit.setEnabled(false); submit.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { send(); } });
        Button back = new Button(this); back.setText("← Back to Course"); back.setAllCaps(false); back.setBackgroundColor(Color.TRANSPARENT); back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { finish(); } }); root.addView(back);
        load();
    }

    /**
     * Every network callback checks this first, because responses can arrive after the screen is
     * finishing or destroyed.
     */
    private boolean alive() { return !isFinishing() && !isDestroyed(); }
    /**
     * Converts density-independent units to pixels, rounding; at density 2.0, dp(16) gives 32.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView label(String text, int size, boolean strong) { TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setTextColor(Color.rgb(51, 65, 85)); view.setPadding(0, dp(8), 0, dp(7)); if (strong) view.setTypeface(null, Typeface.BOLD); return view; }
    /**
     * Each call appends a bold label and a single-line input capped at max characters, refills it
     * from the saved bundle by key, and registers it in fields for validation, payload building
     * and saving.
     */
    private EditText field(String key, String hint, int type, int max) {
        form.addView(label(hint, 13, true)); EditText edit = new EditText(this); edit.setSingleLine(true); edit.setInputType(type); edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)}); edit.setPadding(dp(12),dp(12),dp(12),dp(12)); GradientDrawable bk=new GradientDrawable(); bk.setColor(Color.rgb(248,250,253)); bk.setCornerRadius(dp(10)); bk.setStroke(dp(1),Color.rgb(225,231,240)); edit.setBackground(bk); if (restored != null) edit.setText(restored.getString(key, "")); form.addView(edit, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); fields.put(key, edit); return edit;
    }
    private Spinner spinner(String title, List<String> values) { form.addView(label(title, 13, true)); FrameLayout wrap=new FrameLayout(this); GradientDrawable bk=new GradientDrawable(); bk.setColor(Color.rgb(248,250,253)); bk.setCornerRadius(dp(10)); bk.setStroke(dp(1),Color.rgb(225,231,240)); wrap.setBackground(bk); Spinner spinner=new Spinner(this); spinner.setPadding(dp(12),0,dp(32),0); setOptions(spinner, values); FrameLayout.LayoutParams fp=new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT); fp.setMargins(dp(2),dp(2),dp(2),dp(2)); wrap.addView(spinner, fp); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(54)); lp.bottomMargin=dp(4); form.addView(wrap, lp); return spinner; }
    /**
     * Installing a new adapter replaces the whole option list and the spinner's current choice.
     */
    private void setOptions(Spinner spinner, List<String> values) { ArrayAdapter<String> adapter=new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter); }
    /**
     * Fills batches and states from one response, putting a placeholder at position 0. A saved
     * batch is matched by batch_ulid and a saved state by state_id, selecting i+1 to skip the
     * placeholder. The previous state listener is removed before the adapter swap, then a new one
     * is attached that clears districts on the placeholder or calls loadDistricts with the chosen
     * state's id. Selecting the restored state later fires that listener, which is how saved
     * districts get reloaded.
     */
    private void load() { api.send(ApiConfig.inquiryFormUrl(courseUlid), null, null, new CatalogApi.Result() { @Override public void ready(JSONObject body) { if (!alive()) return; JSONObject course=body.optJSONObject("course"); courseName.setText(course == null ? "Course" : course.optString("name")); batches.clear(); JSONArray batchArray=body.optJSONArray("batches"); List<String> labels=new ArrayList<>(); labels.add("Select Batch"); if (batchArray!=null) for (int i=0;i<batchArray.length();i++) { JSONObject item=batchArray.optJSONObject(i); if(item!=null){batches.add(item);labels.add(item.optString("batch_name"));}} setOptions(batch,labels); if (restored!=null){String saved=restored.getString("batch_ulid","");for(int i=0;i<batches.size();i++)if(saved.equals(batches.get(i).optString("batch_ulid")))batch.setSelection(i+1);} states.clear(); JSONArray stateArray=body.optJSONArray("states"); List<String> stateNames=new ArrayList<>(); stateNames.add("Select State"); if(stateArray!=null)for(int i=0;i<stateArray.length();i++){JSONObject item=stateArray.optJSONObject(i);if(item!=null){states.add(item);stateNames.add(item.optString("state_name"));}} state.setOnItemSelectedListener(null); setOptions(state,stateNames); state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> parent,View view,int pos,long id){ if(pos==0){selectedState=0;districts.clear();setOptions(district,Collections.singletonList("Select State First"));}else loadDistricts(states.get(pos-1).optInt("state_id"));} public void onNothingSelected(AdapterView<?> parent){} }); if(restored!=null){int saved=restored.getInt("state_id",0);for(int i=0;i<states.size();i++)if(states.get(i).optInt("state_id")==saved)state.setSelection(i+1);}
               // Only enabled when a batch exists, because send rejects a form without a batch
               // choice.
               submit.setEnabled(!batches.isEmpty());
               // On failure the form stays disabled, and the dialog offers to run load again or to
               // leave the screen.
               message.setText(batches.isEmpty() ? "No batches available. Contact the institute." : "Complete the form. No login required.");} @Override public void failed(int status,String reason){ if(!alive()) return; message.setText(reason); submit.setEnabled(false); new AlertDialog.Builder(InquiryFormActivity.this).setTitle("Form unavailable").setMessage(reason).setPositiveButton("Retry",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){load();}}).setNegativeButton("Back",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){finish();}}).show(); } }); }
    /**
     * Sets selectedState before the request so stale replies are dropped: if the user picks state
     * 5 and then 7, a late answer for 5 fails the selectedState check and is ignored. The saved
     * district_id is reapplied only when the saved state_id matches this stateId. A failure leaves
     * a single placeholder entry, so reselecting the state retries.
     */
    private void loadDistricts(final int stateId) { selectedState=stateId; districts.clear(); setOptions(district, Collections.singletonList("Loading districts…")); api.send(ApiConfig.districtsUrl(stateId),null,null,new CatalogApi.Result(){public void ready(JSONObject body){ if(!alive()||selectedState!=stateId)return; districts.clear(); List<String> names=new ArrayList<>(); names.add("Select District"); JSONArray array=body.optJSONArray("data"); if(array!=null)for(int i=0;i<array.length();i++){JSONObject item=array.optJSONObject(i);if(item!=null){districts.add(item);names.add(item.optString("district_name"));}} setOptions(district,names); if(restored!=null&&restored.getInt("state_id",0)==stateId){int saved=restored.getInt("district_id",0);for(int i=0;i<districts.size();i++)if(districts.get(i).optInt("district_id")==saved)district.setSelection(i+1);} } public void failed(int status,String reason){ if(alive()&&selectedState==stateId){districts.clear();setOptions(district,Collections.singletonList("Select State Again to Retry"));message.setText(reason);} } }); }
    /**
     * The sending and complete flags block double taps and repeat posts. Required text fields are
     * checked in order, and focus goes to the first empty one. A position of 0 or less means a
     * placeholder or no choice, and an empty districts list catches a district spinner that holds
     * only a loading or retry entry. The request key is compared against the JSON without
     * request_key: an unchanged retry reuses the key, while any edit, such as a new email,
     * generates a fresh one.
     */
    private void send() { if(sending||complete)return; for(String key:new String[]{"stu_name","stu_dob","stu_father","stu_contact","stu_email"}){EditText edit=fields.get(key);if(edit.getText().toString().trim().isEmpty()){edit.setError("Required");edit.requestFocus();return;}} if(batch.getSelectedItemPosition()<=0||gender.getSelectedItemPosition()<=0||state.getSelectedItemPosition()<=0||district.getSelectedItemPosition()<=0||districts.isEmpty()){message.setText("Select Batch, Gender, State and District.");return;} JSONObject payload=new JSONObject(); try{payload.put("course_ulid",courseUlid); payload.put("batch_ulid",batches.get(batch.getSelectedItemPosition()-1).optString("batch_ulid")); for(Map.Entry<String,EditText> entry:fields.entrySet())payload.put(entry.getKey(),entry.getValue().getText().toString().trim()); payload.put("stu_gender",gender.getSelectedItem().toString()); payload.put("stu_state_id",selectedState); payload.put("stu_district_id",districts.get(district.getSelectedItemPosition()-1).optInt("district_id")); payload.put("website",""); String json=payload.toString(); if(lastPayload!=null&&!lastPayload.equals(json))requestKey=UUID.randomUUID().toString(); lastPayload=json; payload.put("request_key",requestKey);}catch(Exception error){message.setText("Unable to prepare inquiry.");return;} sending=true;submit.setEnabled(false);submit.setText("Submitting…");message.setText("Sending your inquiry…"); api.send(ApiConfig.publicInquiryUrl(),payload,null,new CatalogApi.Result(){public void ready(JSONObject body){ if(!alive())return; sending=false;complete=true; JSONObject inquiry=body.optJSONObject("inquiry"); String number=inquiry==null?"":inquiry.optString("inquiry_number"); message.setText("Inquiry submitted successfully. Reference: "+number);submit.setText("Submitted"); new AlertDialog.Builder(InquiryFormActivity.this).setTitle("Inquiry Received").setMessage(body.optString("message")+"\nInquiry number: "+number+"\n\nYou will receive your Login credentials for next step very soon on your mail or whatsapp").setCancelable(false).setPositiveButton("Done",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){finish();}}).show(); } public void failed(int status,String reason){ if(!alive())return;sending=false;submit.setEnabled(true);submit.setText("Submit Enrollment");message.setText(reason); } }); }
    /**
     * Stores the selected state by id and the batch and district by their identifiers rather than
     * by position, since those lists are rebuilt from the network after recreation. The bounds
     * checks skip spinners still showing placeholder-only lists; while a list has not loaded yet, the
     * restored choice is saved again. Field text is saved untrimmed, exactly as typed.
     */
    @Override protected void onSaveInstanceState(Bundle out) { out.putString("request_key",requestKey);out.putString("last_payload",lastPayload); for(Map.Entry<String,EditText> entry:fields.entrySet())out.putString(entry.getKey(),entry.getValue().getText().toString()); out.putInt("gender",gender.getSelectedItemPosition()); out.putInt("state_id",states.isEmpty()&&restored!=null?restored.getInt("state_id",0):selectedState); if(batch.getSelectedItemPosition()>0&&batch.getSelectedItemPosition()<=batches.size())out.putString("batch_ulid",batches.get(batch.getSelectedItemPosition()-1).optString("batch_ulid")); else if(batches.isEmpty()&&restored!=null)out.putString("batch_ulid",restored.getString("batch_ulid")); if(district.getSelectedItemPosition()>0&&district.getSelectedItemPosition()<=districts.size())out.putInt("district_id",districts.get(district.getSelectedItemPosition()-1).optInt("district_id")); else if(districts.isEmpty()&&restored!=null)out.putInt("district_id",restored.getInt("district_id",0)); super.onSaveInstanceState(out); }
    /**
     * The null check covers the early finish in onCreate, which returns before api is created.
     */
    @Override protected void onDestroy() { if (api != null) api.close(); super.onDestroy(); }
}

/*
 * Shows a searchable, paged course catalog and a detail view for one course, both inside one
 * activity that swaps the contents of a single scrolling container. The list and detail loaders
 * each cancel any pending CatalogApi request, clear the container and send a new request; their
 * callbacks build cards only while the activity is still alive. courseUlid picks the view: null
 * means the list, and any other value means the detail view for that id. The back button and
 * system back both clear it to return to the list. Page, query and the selected course are saved
 * across recreation, and branding colours come from a cached JSON config.
 */
package com.valteno.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoursesActivity extends Activity {
    private CatalogApi api;
    private LinearLayout body;
    private TextView status;
    /**
     * primary and accent are the defaults used for the heading and button gradients until onCreate
     * reads the branding colours. pageNumber is 1-based.
     */
    private int primary = Color.rgb(79, 70, 229), accent = Color.rgb(8, 145, 178), pageNumber = 1;
    /**
     * query is always sent as the q parameter, even when empty. A non-null courseUlid means the
     * detail view is showing.
     */
    private String query = "", courseUlid = null, requestKey = null, batchKey = null;
    private boolean enrolling = false;

    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        api = new CatalogApi(this);
        // These keys must match the ones written in onSaveInstanceState, or the restored values
        // fall back to their defaults.
        if (saved != null) { pageNumber = saved.getInt("page", 1); query = saved.getString("query", ""); courseUlid = saved.getString("course"); requestKey = saved.getString("request"); batchKey = saved.getString("batch"); }
        try {
            // A missing preference parses as "{}", so branding is null and the defaults stay. A
            // bad colour string throws and is caught, but primary keeps its new value if only the
            // accent colour fails.
            JSONObject config = new JSONObject(getSharedPreferences("public_config", MODE_PRIVATE).getString("json", "{}"));
            JSONObject branding = config.optJSONObject("branding");
            if (branding != null) { primary = Color.parseColor(branding.optString("primary_color", "#4f46e5")); accent = Color.parseColor(branding.optString("accent_color", "#0891b2")); }
        } catch (Exception ignored) {}
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(245, 247, 252)); setContentView(root);
        ScreenInsets.apply(this, root, dp(16), dp(10), dp(8));
        TextView heading = text("Explore Courses", 24, true); heading.setTextColor(primary); root.addView(heading);
        status = text("", 12, false); root.addView(status);
        // Full width with height 0 and weight 1 makes the scroll view fill the space between the
        // status line and the back button.
        ScrollView scroll = new ScrollView(this); body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Uses the same rule as onBackPressed: leave the detail view first, and finish only from
        // the list.
        Button back = new Button(this); back.setText("← Back"); back.setAllCaps(false); back.setBackgroundColor(Color.TRANSPARENT); back.setOnClickListener(v -> { if (courseUlid != null) { courseUlid = null; list(); } else finish(); }); root.addView(back);
        // After recreation with a saved course id, the detail view reopens instead of the list.
        if (courseUlid == null) list(); else details(courseUlid);
    }
    /**
     * Callbacks check this before touching views, because a response can arrive after the activity
     * has finished.
     */
    private boolean alive() { return !isFinishing() && !isDestroyed(); }
    /**
     * Converts dp to pixels and rounds. For example, 16 at density 2.5 gives 40.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private TextView text(String s, int size, boolean bold) { TextView t = new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(Color.rgb(51, 65, 85)); t.setPadding(0, dp(7), 0, dp(7)); if (bold) t.setTypeface(null, Typeface.BOLD); return t; }
    private LinearLayout card() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(16), dp(14), dp(16), dp(14)); GradientDrawable g = new GradientDrawable(); g.setColor(Color.WHITE); g.setCornerRadius(dp(16)); l.setBackground(g); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.bottomMargin = dp(12); body.addView(l, p); return l; }
    private Button button(String label, LinearLayout parent, Runnable action) { Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextColor(Color.WHITE); GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{primary, accent}); g.setCornerRadius(dp(12)); b.setBackground(g); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)); p.topMargin = dp(8); p.bottomMargin = dp(8); parent.addView(b, p); b.setOnClickListener(v -> action.run()); return b; }
    /**
     * Android's org.json optString returns the text "null" for a JSON null, so both that and an
     * empty or missing value show as a dash.
     */
    private String value(JSONObject o, String key) { String s = o.optString(key, ""); return s.equals("null") || s.isEmpty() ? "—" : s; }
    /**
     * Only https URLs are loaded. Any other value adds no image view, so the card has no blank
     * space for it.
     */
    private void image(LinearLayout parent, String url) { if (url == null || !url.startsWith("https://")) return; ImageView v = new ImageView(this); v.setScaleType(ImageView.ScaleType.CENTER_CROP); parent.addView(v, new LinearLayout.LayoutParams(MATCH_PARENT, dp(160))); Glide.with(this).load(url).into(v); }
    /**
     * Uses the device locale's grouping and two decimals. For example, 12500.5 gives "₹12,500.50"
     * in an English locale.
     */
    private String money(double n) { return "₹" + String.format(Locale.getDefault(), "%,.2f", n); }
    /**
     * Cancelling first stops a stale response from adding cards to the newly cleared body. Search
     * resets the page to 1, because the old page number may not exist for the new query.
     */
    private void list() { api.cancel(); enrolling = false; body.removeAllViews(); status.setText("Loading courses…"); LinearLayout filters = card(); EditText search = new EditText(this); search.setHint("Search name or course code"); search.setSingleLine(true); search.setText(query); filters.addView(search); button("Search", filters, () -> { query = search.getText().toString().trim(); pageNumber = 1; list(); });
        // For example, query "web" on page 2 appends q=web&page=2 to the base course URL.
        String url = Uri.parse(ApiConfig.courseUrl(null)).buildUpon().appendQueryParameter("q", query).appendQueryParameter("page", String.valueOf(pageNumber)).build().toString();
        // Previous shows only past page 1, and Next shows only while pageNumber is below
        // last_page. If last_page is missing, optInt gives 0, so no Next button appears.
        api.send(url, null, null, new CatalogApi.Result() { public void ready(JSONObject o) { if (!alive()) return; status.setText(o.optInt("total") + " courses • Page " + o.optInt("page") + " of " + o.optInt("last_page")); JSONArray rows = o.optJSONArray("data"); if (rows == null || rows.length() == 0) { card().addView(text("No courses match your search.", 16, false)); return; } for (int i = 0; i < rows.length(); i++) { JSONObject c = rows.optJSONObject(i); if (c == null) continue; String ulid = c.optString("course_ulid"); LinearLayout item = card(); image(item, c.optString("image_url")); item.addView(text(value(c, "name"), 18, true)); item.addView(text(value(c, "category") + " • " + value(c, "code"), 12, false)); item.addView(text("Duration: " + value(c, "duration"), 13, false)); button("View Details  →", item, () -> { courseUlid = ulid; details(ulid); }); } LinearLayout pager = card(); if (pageNumber > 1) button("Previous", pager, () -> { pageNumber--; list(); }); if (pageNumber < o.optInt("last_page")) button("Next", pager, () -> { pageNumber++; list(); }); }
            // The Retry button goes at the end of the body, below the search card that is already
            // built.
            public void failed(int c, String m) { if (!alive()) return; status.setText(m); button("Retry", body, () -> list()); } });
    }
    /**
     * A response without a course object leaves only a status message. When signed in, Enroll
     * opens the admission request form, and otherwise the enquiry form. The token is checked again
     * at click time, so a login or logout after rendering still picks the right form.
     */
    private void details(String ulid) { api.cancel(); enrolling = false; body.removeAllViews(); status.setText("Loading course details…"); api.send(ApiConfig.courseUrl(ulid), null, null, new CatalogApi.Result() { public void ready(JSONObject o) { if (!alive()) return; status.setText(""); JSONObject c = o.optJSONObject("course"); if (c == null) { status.setText("Course details unavailable."); return; } LinearLayout info = card(); image(info, c.optString("image_url")); info.addView(text(value(c, "name"), 22, true)); String[][] rows = {{"Category","category"},{"Code","code"},{"Duration","duration"},{"Eligibility","eligibility"},{"Certificate title","certificate_title"},{"Exam type","exam_type"}}; for (String[] r : rows) info.addView(text(r[0] + ": " + value(c, r[1]), 14, false)); LinearLayout fees = card(); fees.addView(text("Session-wise Fee Structure", 18, true)); JSONArray session = o.optJSONArray("fees"); if (session == null || session.length() == 0) fees.addView(text("Contact the institute for fees.", 14, false)); else for (int i = 0; i < session.length(); i++) { JSONObject f = session.optJSONObject(i); if (f != null) fees.addView(text(value(f, "period_type") + " " + value(f, "period_name") + " • " + value(f, "session_value") + "\n" + money(f.optDouble("fees")), 14, false)); } LinearLayout action = card(); action.addView(text("Apply For Admission", 18, true)); boolean loggedIn = new TokenStore(CoursesActivity.this).read() != null; action.addView(text(loggedIn ? "Already registered? Select a batch and submit your admission request." : "New applicant? Complete the enquiry form to apply for admission.", 13, false)); button("Enroll Now  →", action, () -> { Class<?> target = new TokenStore(CoursesActivity.this).read() == null ? InquiryFormActivity.class : AdmissionRequestActivity.class; Intent intent = new Intent(CoursesActivity.this, target); intent.putExtra("course_ulid", ulid); startActivity(intent); }); }
            // Retry reloads the same course id that failed, not the current courseUlid.
            public void failed(int c, String m) { if (!alive()) return; status.setText(m); button("Retry", body, () -> details(ulid)); } });
    }
    public void onBackPressed() { if (courseUlid != null) { courseUlid = null; list(); } else super.onBackPressed(); }
    /**
     * requestKey and batchKey are written here so that onCreate can restore them with the page,
     * query and course.
     */
    protected void onSaveInstanceState(Bundle out) { out.putInt("page", pageNumber); out.putString("query", query); out.putString("course", courseUlid); out.putString("request", requestKey); out.putString("batch", batchKey); super.onSaveInstanceState(out); }
    /**
     * Closing the API here ends its work with the activity; alive() covers any callback that still
     * arrives.
     */
    protected void onDestroy() { api.close(); super.onDestroy(); }
}

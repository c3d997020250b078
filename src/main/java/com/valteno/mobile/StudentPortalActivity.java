/*
 * Runs the signed-in student portal: a fixed header, a status line, a scrolling body and two
 * bottom navigation buttons are built once, and every navigation sets module, detail and page and
 * then calls load. load builds a request path, sends it with the stored token, and renders only
 * the newest response into the cleared body. The body shows the animated dashboard, the credential
 * form, a profile or help card, a paged record list, or a detail view with marks and timetable
 * tables. A missing token or a 401 clears the token and private files and opens sign-in; module,
 * detail and page survive recreation through the saved-state bundle.
 */
package com.valteno.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity serves every portal section by swapping the contents of body instead of starting a
 * new screen for each section.
 */
public final class StudentPortalActivity extends Activity {
    /**
     * ui builds and styles every view, api sends the portal requests, and tokens supplies the
     * bearer value passed with each request and is cleared on logout or expiry.
     */
    private PortalUi ui; private CatalogApi api; private TokenStore tokens;
    private LinearLayout body; private TextView heading, status; private Button appHomeButton, dashboardButton;
    /**
     * module is both the request path segment and the render branch key. detail is an id taken
     * from a list item and is null on list pages. page is 1-based and only sent for list modules.
     * serial grows with every request so late responses can be recognised. busy blocks overlapping
     * refresh, credential and logout actions.
     */
    private String module = "dashboard", detail = null; private int page = 1, serial = 0; private boolean busy;
    /**
     * Holds the counter animators so that load and onDestroy can cancel them before their views
     * are thrown away; only counter adds to this list.
     */
    private final List<Animator> dashboardAnimations = new ArrayList<>();

    /**
     * Only the chrome around body is built here; each load empties body and refills it from the
     * response.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); ui = new PortalUi(this); api = new CatalogApi(this); tokens = new TokenStore(this);
        LinearLayout root = ui.column(); root.setPadding(ui.dp(18), 0, ui.dp(18), 0); root.setBackgroundColor(Color.rgb(245, 247, 252)); setContentView(root);
        ScreenInsets.apply(this, root, ui.dp(18), ui.dp(12), ui.dp(8));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        heading = ui.text("Student Dashboard", 20, ui.primary); heading.setMaxLines(1); heading.setEllipsize(TextUtils.TruncateAt.END); heading.setTypeface(null, Typeface.BOLD); top.addView(heading, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageButton refresh = new ImageButton(this); refresh.setImageResource(R.drawable.ui_refresh); refresh.setColorFilter(ui.primary); refresh.setContentDescription("Refresh current page"); refresh.setBackgroundColor(Color.TRANSPARENT);
        // A refresh tap during a request is ignored, so the user cannot stack a second request on
        // top of a running one.
        top.addView(refresh, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48))); refresh.setOnClickListener(v -> { if (!busy) load(); }); root.addView(top);
        root.addView(status = ui.text("", 11, Color.rgb(100, 116, 139)));
        // Zero height with weight 1 lets the scroll area take exactly the space left between the
        // header row and the bottom bar.
        ScrollView scroll = new ScrollView(this); scroll.addView(body = ui.column()); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout bottom = new LinearLayout(this); bottom.setPadding(0, ui.dp(8), 0, ui.dp(2));
        // App Home just finishes this activity. Dashboard goes through open so any running request
        // is cancelled and detail and page are reset.
        appHomeButton = navButton("⌂  App Home", this::finish); dashboardButton = navButton("▦  Dashboard", () -> open("dashboard"));
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, ui.dp(48), 1); left.rightMargin = ui.dp(8); bottom.addView(appHomeButton, left); bottom.addView(dashboardButton, new LinearLayout.LayoutParams(0, ui.dp(48), 1)); root.addView(bottom);
        // Restoring after the views exist but before the first load makes that load request the
        // restored section instead of the dashboard; missing keys fall back to dashboard, null
        // detail and page 1.
        if (saved != null) { module = saved.getString("module", "dashboard"); detail = saved.getString("detail"); page = saved.getInt("page", 1); }
        load();
    }
    /**
     * Network callbacks can arrive after the activity has finished, so every callback checks this
     * before touching views or starting activities.
     */
    private boolean alive() { return !isFinishing() && !isDestroyed(); }
    private String url(String path) { return ApiConfig.portalUrl(path); }
    /**
     * Cancels the running call and bumps serial, so even a callback that still arrives fails the
     * id check; load then bumps serial again for its own request.
     */
    private void open(String next) { api.cancel(); serial++; module = next; detail = null; page = 1; load(); }
    /**
     * The single place that fetches data: it updates the bottom-bar highlight, checks for a token,
     * clears body, sends the request and hands the response to render.
     */
    private void load() {
        // Counters are stopped first because their target views are about to be removed from body.
        stopDashboardAnimations();
        // The Dashboard button is filled with the primary colour while the dashboard is shown, and
        // otherwise gets a 9% tint with primary text.
        if (dashboardButton != null) { boolean active = module.equals("dashboard"); dashboardButton.setTextColor(active ? Color.WHITE : ui.primary); dashboardButton.setBackground(ui.bg(active ? ui.primary : tint(ui.primary, .09f), 14)); }
        // Without a stored token no request is sent; the user goes straight to sign-in.
        if (tokens.read() == null) { expired(); return; }
        // busy stays true until a response for this request arrives, which also blocks refresh
        // taps.
        body.removeAllViews(); busy = true; heading.setText(title(module)); status.setText("Loading securely…");
        String path = module.equals("dashboard") ? "/dashboard" : "/" + module;
        // For example, module fees on page 2 gives "/fees?page=2", and fees with a detail gives
        // "/fees/" plus the detail with no page. Profile, help, credential and dashboard never get
        // a page query.
        if (detail != null) path += "/" + detail; else if (Arrays.asList("admissions", "idcards", "fees", "exams", "admitcards", "results", "certifications").contains(module)) path += "?page=" + page;
        // Responses belonging to an older request are ignored.
        final int id = ++serial; api.send(url(path), null, tokens.read(), new CatalogApi.Result() {
            // Only the newest request may render. body is cleared again because a failure of an
            // earlier request may have added a Try again button.
            @Override public void ready(JSONObject response) { if (alive() && id == serial) { busy = false; status.setText("Private student account • Live data"); body.removeAllViews(); render(response); } }
            // A 401 means the session has ended and triggers the full sign-out. Any other code
            // shows the server message and a Try again button that reruns load with the same
            // module, detail and page.
            @Override public void failed(int code, String message) { if (alive() && id == serial) { busy = false; if (code == 401) expired(); else { status.setText(message); ui.button(body, "Try again", () -> load()); } } }
        });
    }
    /**
     * Private document files are removed together with the token. finish keeps back navigation
     * from returning to this portal after sign-in is required.
     */
    private void expired() { tokens.clear(); StudentDocumentActivity.clearPrivateFiles(this); Toast.makeText(this, "Please sign in again.", Toast.LENGTH_LONG).show(); startActivity(new Intent(this, StudentAccountActivity.class)); finish(); }
    /**
     * An unknown module key is shown as the raw key rather than failing.
     */
    private String title(String value) { switch (value) {
        case "dashboard": return "Student Dashboard"; case "profile": return "My Profile"; case "admissions": return "My Admissions"; case "idcards": return "My ID Card"; case "fees": return "My Fees"; case "exams": return "My Exams"; case "admitcards": return "My Admit Card"; case "results": return "My Results"; case "certifications": return "My Certification"; case "credential": return "My Credential"; case "help": return "My Help Center"; default: return value; }
    }
    /**
     * Branch order matters: dashboard and credential have their own layouts, profile and help read
     * one object under data, a set detail goes to renderDetail, and everything else expects an
     * array under data.
     */
    private void render(JSONObject json) {
        if (module.equals("dashboard")) { dashboard(json); return; }
        if (module.equals("credential")) { credential(json); return; }
        JSONObject one = json.optJSONObject("data");
        // Profile and help share one card that shows every scalar field, then adds a button per
        // entry of documents. Help also adds Call and Email buttons, each only when its value is
        // non-empty, with the value URI-encoded into a tel: or mailto: address.
        if (module.equals("profile") || module.equals("help")) { LinearLayout card = ui.card(body); ui.title(card, module.equals("help") ? "Your institute support" : "Your student details"); fields(card, one); JSONArray docs = json.optJSONArray("documents"); if (docs != null) for (int i = 0; i < docs.length(); i++) { JSONObject doc = docs.optJSONObject(i); documentButton(card, doc, "document_path", PortalUi.value(doc, "title")); } if (module.equals("help") && one != null) { String phone = PortalUi.value(one, "phone"), email = PortalUi.value(one, "email"); if (!phone.isEmpty()) ui.button(card, "Call Institute", () -> external("tel:" + Uri.encode(phone))); if (!email.isEmpty()) ui.button(card, "Email Institute", () -> external("mailto:" + Uri.encode(email))); } return; }
        if (detail != null) { renderDetail(json); return; }
        // A missing or empty array shows a placeholder and returns early, so no page status or
        // paging buttons appear.
        JSONArray data = json.optJSONArray("data"); if (data == null || data.length() == 0) { LinearLayout card = ui.card(body); ui.title(card, "Nothing here yet"); card.addView(ui.text("Your institute will make these records available when ready.", 15, Color.rgb(100, 116, 139))); return; }
        // Entries that are not objects are skipped, but i still counts them, so the animation
        // delays keep their position.
        for (int i = 0; i < data.length(); i++) { JSONObject item = data.optJSONObject(i); if (item == null) continue; LinearLayout card = ui.card(body);
            // Exam-type modules title each card with exam_name; admissions, fees and idcards use
            // course_name.
            ui.title(card, PortalUi.value(item, module.equals("exams")||module.equals("results")||module.equals("admitcards")||module.equals("certifications")?"exam_name":"course_name"));
            // The Course pair is left out where the title already is the course name, so it is not
            // shown twice.
            if (!module.equals("admissions")&&!module.equals("fees")&&!module.equals("idcards")) ui.pair(card, "Course", PortalUi.value(item, "course_name"));
            ui.pair(card, "Batch", PortalUi.value(item, "batch_name")); ui.pair(card, "Roll number", PortalUi.value(item, "roll_number"));
            if (module.equals("admissions")||module.equals("fees")) ui.pair(card, "Status", PortalUi.value(item, "admission_status"));
            // Missing amounts show as zero through optDouble's default and are formatted by money.
            if (module.equals("fees")) { ui.pair(card, "Total fees", money(item.optDouble("fees_after_discount",0))); ui.pair(card, "Paid", money(item.optDouble("total_paid",0))); ui.pair(card, "Pending", money(item.optDouble("pending_amount",0))); }
            // A result status of Published takes priority; otherwise the exam's own status is
            // shown.
            if (module.equals("exams")||module.equals("admitcards")) ui.pair(card, "Status", item.optString("exam_results_status").equals("Published") ? "Published" : item.optString("exam_status"));
            // Detail buttons set detail and reload within the same module. Document buttons open a
            // file path through ui.document. Both helpers add no button when the id or path is
            // empty.
            switch (module) {
                case "admissions": case "fees": detailButton(card, item, "admission_ulid", module.equals("fees")?"Payments & Receipts":"View Admission"); break;
                case "exams": detailButton(card, item, "examresult_ulid", "View Timetable"); break;
                case "results": detailButton(card, item, "examresult_ulid", "View Marks & Grade"); break;
                case "admitcards": documentButton(card, item, "document_path", "Open Admit Card"); break;
                case "idcards": documentButton(card, item, "front_path", "View Front"); documentButton(card, item, "back_path", "View Back"); break;
                // optBoolean returns false when the flag is missing, so the note also appears for
                // records that lack certificate_allowed.
                case "certifications": ui.pair(card, "Marksheet", PortalUi.value(item, "marksheet_number")); documentButton(card, item, "marksheet_path", "Open Marksheet"); documentButton(card, item, "certificate_path", "Open Certificate"); if (!item.optBoolean("certificate_allowed")) card.addView(ui.text("Certificate is available for the final semester/year.", 12, Color.rgb(100,116,139))); break;
            } ui.animate(card, Math.min(240, i * 35));
        }
        // last_page defaults to 1 and total to 0, so a response without paging shows "Page 1 of 1
        // • 0 records".
        int last = json.optInt("last_page", 1); status.setText("Page " + page + " of " + last + " • " + json.optInt("total") + " records");
        // The paging buttons change page and call load directly, keeping module and detail. For
        // example, on page 1 of 3 only Next Page appears.
        if (page > 1) ui.button(body, "Previous Page", () -> { page--; load(); }); if (page < last) ui.button(body, "Next Page", () -> { page++; load(); });
    }
    /**
     * Returns "—" for a missing key, JSON null, or a value that does not convert to a finite
     * number. Otherwise it formats with two decimals and strips trailing zeros and a dangling dot,
     * so 45.5 gives "45.50" then "45.5", 40 gives "40", and 0 gives "0".
     */
    private String markValue(JSONObject item, String key) { if (item == null || !item.has(key) || item.isNull(key)) return "—"; double value = item.optDouble(key, Double.NaN); return Double.isNaN(value) || Double.isInfinite(value) ? "—" : String.format(Locale.US, "%.2f", value).replaceAll("\\.?0+$", ""); }
    /**
     * Pairs two marks as obtained over maximum, e.g. "35 / 50". Either side can be "—" on its own.
     */
    private String markFraction(JSONObject item, String obtained, String maximum) { return markValue(item, obtained) + " / " + markValue(item, maximum); }
    /**
     * Builds a fixed-width grid inside a horizontal scroller: a header row, one row per subject
     * and, when a summary is given, an Overall row.
     */
    private void resultMarksTable(JSONArray rows, JSONObject summary) {
        LinearLayout card = ui.card(body); ui.title(card, "Subject-wise Marks");
        if (rows == null || rows.length() == 0) { card.addView(ui.text("Subject marks are not available yet.", 14, Color.GRAY)); return; }
        // fillViewport stretches a table that is narrower than the card to the card's full width.
        HorizontalScrollView scroller = new HorizontalScrollView(this); scroller.setFillViewport(true);
        TableLayout table = new TableLayout(this); scroller.addView(table); card.addView(scroller, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        String[] headers = {"No.", "Subject", "Theory\nObt. / Max.", "Practical\nObt. / Max.", "Total\nObt. / Max.", "Percentage", "Result"};
        // Widths are in dp and line up with headers by index; every row's values array must also
        // have seven entries, because headers and widths are indexed by the same column number.
        int[] widths = {52, 220, 140, 140, 140, 115, 100};
        // Row -1 is the header row.
        for (int row=-1; row<rows.length(); row++) {
            // The header pass reads no data object.
            JSONObject data = row < 0 ? null : rows.optJSONObject(row);
            // The first column is a 1-based serial, so subject index 0 shows "1". The percent cell
            // shows "— %" when the value is missing.
            String[] values = row < 0 ? headers : new String[]{String.valueOf(row + 1), PortalUi.value(data, "subject_name"), markFraction(data, "obtained_theory_marks", "max_theory_marks"), markFraction(data, "obtained_practical_marks", "max_practical_marks"), markFraction(data, "subject_obt", "subject_max"), markValue(data, "subject_percent") + " %", PortalUi.value(data, "subject_result")};
            TableRow line = new TableRow(this);
            for (int col=0; col<values.length; col++) {
                // markValue already yields "—" for marks, so this mainly covers an empty subject
                // name or an empty result.
                String text = values[col].isEmpty() ? "—" : values[col];
                int textColor = row < 0 ? Color.WHITE : Color.rgb(30,41,59);
                // Only the Result column is coloured: "Pass" is green and "Fail" is red, matched
                // without regard to case. Any other text keeps the default colour.
                if (row >= 0 && col == 6) textColor = "Pass".equalsIgnoreCase(text) ? Color.rgb(5,150,105) : "Fail".equalsIgnoreCase(text) ? Color.rgb(185,28,28) : textColor;
                TextView cell = ui.text(text, 13, textColor);
                cell.setPadding(ui.dp(12), ui.dp(14), ui.dp(12), ui.dp(14)); cell.setGravity((col == 1 ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL) | Gravity.CENTER_VERTICAL); cell.setMinHeight(ui.dp(56));
                if (row < 0 || col == 6) cell.setTypeface(null, Typeface.BOLD);
                // Radius 0 with a 1dp stroke draws the grid lines. Even subject rows are white and
                // odd rows light grey, starting with white for the first subject.
                GradientDrawable shape = ui.bg(row < 0 ? ui.primary : row % 2 == 0 ? Color.WHITE : Color.rgb(248,250,252), 0);
                shape.setStroke(ui.dp(1), row < 0 ? ui.primary : Color.rgb(226,232,240));
                // Screen readers hear the column name with its newline turned into a space, e.g.
                // "Total Obt. / Max.: 35 / 50".
                cell.setBackground(shape); cell.setContentDescription(headers[col].replace('\n', ' ') + ": " + text);
                // A MATCH_PARENT height makes every cell in a row as tall as the tallest
                // one when text wraps.
                line.addView(cell, new TableRow.LayoutParams(ui.dp(widths[col]), MATCH_PARENT));
            }
            table.addView(line, new TableLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        }
        if (summary != null) {
            // The summary uses obt, max, percent and result keys; the theory and practical cells
            // are dashes and the number cell is blank.
            String[] values = {"", "Overall", "—", "—", markFraction(summary, "obt", "max"), markValue(summary, "percent") + " %", PortalUi.value(summary, "result")};
            TableRow line = new TableRow(this);
            // Every summary cell is bold primary text on a 7% primary tint, so it stands apart
            // from the alternating subject rows.
            for (int col = 0; col < values.length; col++) { TextView cell = ui.text(values[col], 13, ui.primary); cell.setTypeface(null, Typeface.BOLD); cell.setPadding(ui.dp(12), ui.dp(14), ui.dp(12), ui.dp(14)); cell.setMinHeight(ui.dp(52)); cell.setGravity((col == 1 ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL) | Gravity.CENTER_VERTICAL); GradientDrawable box = ui.bg(tint(ui.primary, .07f), 0); box.setStroke(ui.dp(1), Color.rgb(226,232,240)); cell.setBackground(box); line.addView(cell, new TableRow.LayoutParams(ui.dp(widths[col]), MATCH_PARENT)); }
            table.addView(line, new TableLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        }
        card.addView(ui.text("Obt. = obtained marks · Max. = maximum marks", 11, Color.rgb(100,116,139)));
        card.addView(ui.text("Swipe horizontally to view all columns.", 11, Color.rgb(100,116,139)));
    }
    /**
     * Uses the same header-row and zebra-row grid as the marks table, with five columns read
     * straight from each paper's fields.
     */
    private void timetable(JSONArray data) {
        LinearLayout card = ui.card(body); ui.title(card, "Exam Timetable");
        if (data == null || data.length() == 0) { card.addView(ui.text("Timetable is not available yet.", 14, Color.GRAY)); return; }
        HorizontalScrollView scroller = new HorizontalScrollView(this); TableLayout table = new TableLayout(this); scroller.addView(table); card.addView(scroller, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // headers, fields and widths are parallel arrays indexed by column.
        String[] headers = {"Subject", "Paper Code", "Date", "Start Time", "End Time"}, fields = {"subject_name", "paper_code", "exam_date", "exam_start_time", "exam_end_time"}; int[] widths = {220,130,140,120,120};
        for (int row=-1; row<data.length(); row++) { TableRow line = new TableRow(this); JSONObject item = row < 0 ? null : data.optJSONObject(row);
            // Empty field values show as "—". Cells are only vertically centred here, unlike the
            // marks table, which centres every column except the subject.
            for (int col=0; col<headers.length; col++) { String text = row < 0 ? headers[col] : PortalUi.value(item, fields[col]); TextView cell = ui.text(text.isEmpty()?"—":text, 13, row < 0 ? Color.WHITE : Color.rgb(30,41,59)); cell.setPadding(ui.dp(12), ui.dp(14), ui.dp(12), ui.dp(14)); cell.setGravity(Gravity.CENTER_VERTICAL); cell.setMinHeight(ui.dp(52)); if (row < 0) cell.setTypeface(null, Typeface.BOLD); GradientDrawable b = ui.bg(row < 0 ? ui.primary : row % 2 == 0 ? Color.WHITE : Color.rgb(248,250,252), 0); b.setStroke(ui.dp(1), row < 0 ? ui.primary : Color.rgb(226,232,240)); cell.setBackground(b); line.addView(cell, new TableRow.LayoutParams(ui.dp(widths[col]), MATCH_PARENT)); }
            table.addView(line, new TableLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT)); }
        card.addView(ui.text("Swipe horizontally to view all columns.", 11, Color.rgb(100,116,139)));
    }
    /**
     * Only detail changes on click; module and page are kept, so back from the detail reloads the
     * same list page.
     */
    private void detailButton(LinearLayout card, JSONObject item, String field, String label) { String value = PortalUi.value(item, field); if (!value.isEmpty()) ui.button(card, label, () -> { detail = value; load(); }); }
    /**
     * The label is passed along with the path, and no button is added when the path field is
     * empty.
     */
    private void documentButton(LinearLayout card, JSONObject item, String field, String label) { String path = PortalUi.value(item, field); if (!path.isEmpty()) ui.button(card, label, () -> ui.document(path, label)); }
    /**
     * Uses US grouping with two decimals, so 125000 gives "₹ 125,000.00" and 0 gives "₹ 0.00".
     */
    private String money(double value) { return "₹ " + String.format(Locale.US, "%,.2f", value); }
    /**
     * Shows every remaining key of the object as a labelled pair. Ids ending in _ulid, paths
     * ending in _path, nested arrays and objects, JSON null and empty text are skipped, and the
     * listed money keys are reformatted with money.
     */
    private void fields(LinearLayout card, JSONObject item) { if (item == null) return; for (Iterator<String> keys=item.keys(); keys.hasNext();) { String key=keys.next(); Object value=item.opt(key); if(key.endsWith("_ulid")||key.endsWith("_path")||value instanceof JSONArray||value instanceof JSONObject||value==JSONObject.NULL) continue; String text = PortalUi.value(item, key); if(text.isEmpty()) continue; if (Arrays.asList("course_fees","discount","fees_after_discount","total_paid","pending_amount","payment_amount").contains(key)) text=money(item.optDouble(key)); ui.pair(card, PortalUi.label(key), text); } }
    /**
     * Handles a list item opened through detailButton: results get a summary card and a marks
     * table, fees and admissions get a record card, and exams add a timetable.
     */
    private void renderDetail(JSONObject json) {
        // The data object here is the overall result, and it is reused as the summary row of the
        // marks table built from subjects.
        if (module.equals("results")) { LinearLayout card = ui.card(body); JSONObject result = json.optJSONObject("data"); ui.title(card, "Published Result"); fields(card, json.optJSONObject("exam")); if (result != null) { ui.pair(card, "Marks", result.optString("obt") + " / " + result.optString("max")); ui.pair(card, "Percentage", result.optString("percent") + " %"); ui.pair(card, "Grade", result.optString("grade")); ui.pair(card, "Result", result.optString("result")); } ui.pair(card, "Session", json.optString("session")); ui.pair(card, "Course session", json.optString("course_session")); resultMarksTable(json.optJSONArray("subjects"), result); return; }
        // Only exams gets the Exam Details title; admissions and fees both show Admission Details.
        LinearLayout card=ui.card(body); JSONObject record=json.optJSONObject("data"); ui.title(card, module.equals("exams") ? "Exam Details" : "Admission Details"); fields(card,record);
        // Each payment gets its own card added to body after the admission card, numbered from 1,
        // with a receipt button when receipt_path is present.
        if (module.equals("fees") && record != null) { JSONArray payments=record.optJSONArray("payments"); if(payments==null||payments.length()==0) card.addView(ui.text("No payments recorded yet.", 14, Color.GRAY)); else for (int i=0;i<payments.length();i++) { JSONObject payment=payments.optJSONObject(i); LinearLayout p=ui.card(body); ui.title(p,"Payment "+(i+1)); fields(p,payment); documentButton(p,payment,"receipt_path","View Receipt"); } }
        if (module.equals("exams")) timetable(json.optJSONArray("papers"));
    }
    /**
     * Both bottom buttons start in the inactive style; load recolours the Dashboard button on
     * every call.
     */
    private Button navButton(String text, Runnable action) { Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(13); b.setTypeface(null, Typeface.BOLD); b.setTextColor(ui.primary); b.setBackground(ui.bg(tint(ui.primary,.09f), 14)); b.setOnClickListener(v->action.run()); return b; }
    // Mixes white with the given color; amount 1 keeps the color, 0 gives white.
    private int tint(int color, float amount) { return Color.rgb(Math.round(255 + (Color.red(color)-255) * amount), Math.round(255 + (Color.green(color)-255) * amount), Math.round(255 + (Color.blue(color)-255) * amount)); }
    /**
     * Linear mix per channel from one to two: amount 0 gives one and 1 gives two. With amount .8,
     * a red channel going from 0 to 200 becomes 160.
     */
    private int blend(int one, int two, float amount) { return Color.rgb(Math.round(Color.red(one)+(Color.red(two)-Color.red(one))*amount), Math.round(Color.green(one)+(Color.green(two)-Color.green(one))*amount), Math.round(Color.blue(one)+(Color.blue(two)-Color.blue(one))*amount)); }
    /**
     * The gradient runs from the top-left to the bottom-right corner, and the radius is given in
     * dp.
     */
    private GradientDrawable gradient(int one,int two,int radius){ GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{one,two}); d.setCornerRadius(ui.dp(radius)); return d; }
    /**
     * A system animator scale of 0 turns animations off, so views are shown in their final state.
     * If the setting cannot be read, animation stays on.
     */
    private boolean animateDashboard(){ try { return Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f; } catch (Exception exception) { return true; } }
    private void stopDashboardAnimations(){ for(Animator animation:dashboardAnimations) animation.cancel(); dashboardAnimations.clear(); }
    /**
     * Views start transparent and 16dp lower, then fade and slide into place over 380ms. The delay
     * is 35ms per order, capped at 240ms, so order 3 waits 105ms and every order from 7 upward
     * waits 240ms.
     */
    private void enter(View view,int order){ if(!animateDashboard()) return; view.setAlpha(0f); view.setTranslationY(ui.dp(16)); view.animate().alpha(1f).translationY(0f).setStartDelay(Math.min(240,order*35)).setDuration(380).setInterpolator(new DecelerateInterpolator()).start(); }
    /**
     * The final text is set first, so the value is correct when animation is off or the value is
     * zero or less. The animator counts from 0 to the value over 700ms, cutting whole counts to
     * long, so 3 at halfway shows "1". The end listener restores the exact target, which also runs
     * when stopDashboardAnimations cancels it.
     */
    private void counter(TextView view,double value,boolean money){ String target=money?money(value):String.valueOf((long)value); view.setText(target); if(!animateDashboard()||value<=0) return; ValueAnimator animation=ValueAnimator.ofFloat(0,1); animation.setDuration(700); animation.setInterpolator(new DecelerateInterpolator()); animation.addUpdateListener(a->{float t=(float)a.getAnimatedValue(); double shown=value*t; view.setText(money?money(shown):String.valueOf((long)shown));}); animation.addListener(new AnimatorListenerAdapter(){ @Override public void onAnimationEnd(Animator done){view.setText(target);}}); dashboardAnimations.add(animation); animation.start(); }
    /**
     * Adds a bold heading and a grey caption straight into body, above the section that follows.
     */
    private void sectionTitle(String title,String text){ TextView heading=ui.text(title,19,Color.rgb(15,23,42)); heading.setTypeface(null,Typeface.BOLD); heading.setPadding(0,ui.dp(10),0,ui.dp(2)); body.addView(heading); TextView copy=ui.text(text,12,Color.rgb(100,116,139)); copy.setPadding(0,0,0,ui.dp(12)); body.addView(copy); }
    /**
     * A decorative layer hidden from accessibility. It draws three translucent white circles
     * placed by fractions of its size that extend past its edges; the hero's outline clipping cuts
     * them to the rounded card.
     */
    private final class HeroArt extends View { private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); HeroArt(){super(StudentPortalActivity.this); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);} @Override protected void onDraw(Canvas c){super.onDraw(c);p.setColor(Color.argb(20,255,255,255));c.drawCircle(getWidth()*.96f,getHeight()*.1f,ui.dp(115),p);p.setColor(Color.argb(12,255,255,255));c.drawCircle(getWidth()*.84f,getHeight()*.05f,ui.dp(160),p);p.setColor(Color.argb(22,255,255,255));c.drawCircle(getWidth()*.95f,getHeight()*.94f,ui.dp(58),p);} }
    /**
     * Builds the dashboard in this order: hero card, an optional overview of counts and fees, the
     * service tiles from the menu, a privacy note and a Logout button.
     */
    private void dashboard(JSONObject json) {
        JSONObject student=json.optJSONObject("student"), stats=json.optJSONObject("stats"); JSONArray menu=json.optJSONArray("menu");
        List<JSONObject> services=new ArrayList<>(); Set<String> allowed=new HashSet<>();
        // Menu entries without a key are dropped. The remaining entries keep their order for the
        // tiles, and their keys decide whether the profile progress bar is shown.
        if(menu!=null) for(int i=0;i<menu.length();i++){JSONObject item=menu.optJSONObject(i); if(item!=null&&!item.optString("key").isEmpty()){services.add(item); allowed.add(item.optString("key"));}}
        // Falls back from stu_name to name, and then to "Student" so the greeting and initials
        // always have text.
        String name=PortalUi.value(student,"stu_name"); if(name.isEmpty()) name=PortalUi.value(student,"name"); if(name.isEmpty()) name="Student";
        // When neither enrollment key is present, the enrollment chip is simply not added.
        String enrollment=PortalUi.value(student,"stu_enrollment_no"); if(enrollment.isEmpty()) enrollment=PortalUi.value(student,"enrollment_number");
        // Uses the device's local hour: before 12 gives morning, 12 to 16 gives afternoon, and 17
        // or later gives evening.
        int hour=Calendar.getInstance().get(Calendar.HOUR_OF_DAY); String greeting=hour<12?"Good morning":hour<17?"Good afternoon":"Good evening";
        // The gradient goes from primary to a colour 80% of the way toward accent. HeroArt fills
        // the whole frame beneath the text column.
        FrameLayout hero=new FrameLayout(this); hero.setBackground(gradient(ui.primary, blend(ui.primary, ui.accent, .8f), 24)); hero.setClipToOutline(true); hero.setElevation(ui.dp(3)); LinearLayout.LayoutParams hero_params=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); hero_params.bottomMargin=ui.dp(18); body.addView(hero,hero_params); hero.addView(new HeroArt(), new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        LinearLayout hero_content=ui.column(); hero_content.setPadding(ui.dp(20),ui.dp(18),ui.dp(20),ui.dp(20)); hero.addView(hero_content, new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); TextView badge=ui.text("STUDENT SPACE",10,Color.WHITE); badge.setLetterSpacing(.13f); top.addView(badge,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); TextView live=ui.text("●  LIVE",10,Color.WHITE); live.setPadding(ui.dp(10),ui.dp(5),ui.dp(10),ui.dp(5)); live.setBackground(ui.bg(Color.argb(35,255,255,255),30)); top.addView(live); hero_content.addView(top);
        // Initials come from at most the first two whitespace-separated words, upper-cased, so
        // "first second third" gives "FS" and the fallback "Student" gives "S".
        LinearLayout profile=new LinearLayout(this); profile.setGravity(Gravity.CENTER_VERTICAL); LinearLayout.LayoutParams profile_params=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); profile_params.topMargin=ui.dp(15); profile_params.bottomMargin=ui.dp(12); hero_content.addView(profile,profile_params); String[] parts=name.trim().split("\\s+"); StringBuilder initials=new StringBuilder(); for(int i=0;i<Math.min(2,parts.length);i++) if(!parts[i].isEmpty()) initials.append(parts[i].substring(0,1).toUpperCase(Locale.ROOT)); TextView avatar=ui.text(initials.toString(),21,Color.WHITE); avatar.setTypeface(null,Typeface.BOLD); avatar.setGravity(Gravity.CENTER); GradientDrawable avatar_shape=ui.bg(Color.argb(35,255,255,255),20); avatar_shape.setStroke(ui.dp(1),Color.argb(90,255,255,255)); avatar.setBackground(avatar_shape); profile.addView(avatar,new LinearLayout.LayoutParams(ui.dp(60),ui.dp(60))); LinearLayout names=ui.column(); LinearLayout.LayoutParams name_params=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); name_params.leftMargin=ui.dp(14); profile.addView(names,name_params); names.addView(ui.text(greeting+",",12,Color.argb(220,255,255,255))); TextView full_name=ui.text(name,22,Color.WHITE); full_name.setTypeface(null,Typeface.BOLD); full_name.setPadding(0,0,0,ui.dp(3)); names.addView(full_name); if(!enrollment.isEmpty()){TextView chip=ui.text("Enrollment · "+enrollment,12,Color.WHITE); chip.setPadding(ui.dp(10),ui.dp(5),ui.dp(10),ui.dp(5)); chip.setBackground(ui.bg(Color.argb(25,255,255,255),9)); hero_content.addView(chip);}
        // Shown only when profile is in the menu. The completion value is clamped to 0..100, so a
        // missing value shows 0% and 130 shows 100%.
        if(allowed.contains("profile")){int completion=Math.max(0,Math.min(100,json.optInt("profile_completion"))); LinearLayout completion_row=new LinearLayout(this);completion_row.setGravity(Gravity.CENTER_VERTICAL); LinearLayout.LayoutParams completion_params=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); completion_params.topMargin=ui.dp(12); hero_content.addView(completion_row,completion_params); completion_row.addView(ui.text("Profile completeness",11,Color.argb(220,255,255,255)),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); TextView percent=ui.text(completion+"%",12,Color.WHITE); percent.setTypeface(null,Typeface.BOLD); completion_row.addView(percent); ProgressBar progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progress.setProgress(completion); progress.setProgressTintList(ColorStateList.valueOf(Color.WHITE)); progress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(45,255,255,255))); hero_content.addView(progress,new LinearLayout.LayoutParams(MATCH_PARENT,ui.dp(5))); hero_content.setContentDescription(name+(enrollment.isEmpty()?"":", Enrollment "+enrollment));}
        // The hero animates first (order 0); metrics, fees and tiles follow with larger orders.
        enter(hero,0);

        // The overview section appears only when stats has at least one key.
        if(stats!=null&&stats.length()>0){
            sectionTitle("Your overview","Your latest academic and fee information"); String[] keys={"admissions","exams","published_results"},labels={"Admissions","Exams","Results"}; LinearLayout metrics=new LinearLayout(this); boolean hasMetrics=false;
            // A card is added for each of the three keys that stats contains, coloured primary,
            // accent and green in that order. Tapping opens the matching module; published_results
            // opens results. The screen reader text uses the exact count, not the animated one.
            for(int i=0;i<keys.length;i++) if(stats.has(keys[i])){int accent=i==0?ui.primary:i==1?ui.accent:Color.rgb(5,150,105); LinearLayout card=ui.column(); card.setPadding(ui.dp(12),ui.dp(13),ui.dp(10),ui.dp(13)); card.setBackground(gradient(tint(accent,.08f),tint(accent,.02f),16)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); p.rightMargin=ui.dp(5); p.bottomMargin=ui.dp(12); metrics.addView(card,p); ImageView icon=new ImageView(this); icon.setImageResource(i==0?R.drawable.ui_book:i==1?R.drawable.ui_course:R.drawable.ui_award); icon.setColorFilter(accent); card.addView(icon,new LinearLayout.LayoutParams(ui.dp(22),ui.dp(22))); TextView value=ui.text("",25,accent); value.setTypeface(null,Typeface.BOLD); card.addView(value); counter(value,stats.optDouble(keys[i]),false); card.addView(ui.text(labels[i],11,Color.rgb(71,85,105))); String module=i==0?"admissions":i==1?"exams":"results"; card.setFocusable(true); card.setContentDescription(labels[i]+": "+stats.optLong(keys[i])); card.setOnClickListener(v->open(module)); hasMetrics=true;}
            // The metrics row is added only when at least one card was built, so an empty row
            // never takes space.
            if(hasMetrics){body.addView(metrics);enter(metrics,1);}
            // Paid and pending cards are built only for the keys present, pending in amber and
            // paid in green. Both open the fees module, and the right margin sits only on the paid
            // card.
            if(stats.has("paid")||stats.has("pending")){LinearLayout fees=new LinearLayout(this); for(int i=0;i<2;i++){String key=i==0?"paid":"pending"; if(stats.has(key)){boolean warn=i==1;int color=warn?Color.rgb(180,83,9):Color.rgb(5,150,105); LinearLayout card=ui.column(); card.setPadding(ui.dp(14),ui.dp(13),ui.dp(14),ui.dp(14)); GradientDrawable shape=gradient(tint(color,.10f),tint(color,.025f),18); shape.setStroke(ui.dp(1),tint(color,.20f)); card.setBackground(shape); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); p.bottomMargin=ui.dp(12); if(!warn)p.rightMargin=ui.dp(10); fees.addView(card,p); card.addView(ui.text(warn?"PENDING FEES":"TOTAL PAID",10,color)); TextView value=ui.text("",19,color); value.setTypeface(null,Typeface.BOLD); card.addView(value); counter(value,stats.optDouble(key),true); card.addView(ui.text(warn?"View fee balance →":"View payment history →",10,Color.rgb(71,85,105)));card.setFocusable(true); card.setOnClickListener(v->open("fees"));}}
                body.addView(fees); enter(fees,2);} }

        // One column is used when the screen is under 350dp wide or the font scale is above 1.25;
        // otherwise tiles are laid out in pairs.
        sectionTitle("Your services","Everything you need for your learning journey"); boolean accessibilityColumns=getResources().getConfiguration().screenWidthDp<350||getResources().getConfiguration().fontScale>1.25f; int columns=accessibilityColumns?1:2; LinearLayout row=null;
        for(int i=0;i<services.size();i++) {
            JSONObject item=services.get(i); String key=item.optString("key"); int color=serviceColor(key);
            // A new row starts at every multiple of the column count, so in single-column mode
            // every tile gets its own row.
            if(i%columns==0){row=new LinearLayout(this); row.setGravity(Gravity.TOP); body.addView(row);}
            // In two-column mode only the left tile of each pair gets the right margin that forms
            // the gap.
            LinearLayout tile=ui.column(); tile.setPadding(ui.dp(15),ui.dp(15),ui.dp(15),ui.dp(13)); GradientDrawable tile_shape=gradient(tint(color,.075f),Color.WHITE,20); tile_shape.setStroke(ui.dp(1),tint(color,.14f)); tile.setBackground(tile_shape); tile.setElevation(ui.dp(1)); LinearLayout.LayoutParams tile_params=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); tile_params.bottomMargin=ui.dp(12); if(columns==2&&i%2==0)tile_params.rightMargin=ui.dp(10); row.addView(tile,tile_params);
            LinearLayout tile_top=new LinearLayout(this); tile_top.setGravity(Gravity.CENTER_VERTICAL); FrameLayout icon_box=new FrameLayout(this); icon_box.setBackground(ui.bg(tint(color,.12f),13)); ImageView icon=new ImageView(this); icon.setImageResource(icon(key)); icon.setColorFilter(color); icon_box.addView(icon,new FrameLayout.LayoutParams(ui.dp(24),ui.dp(24),Gravity.CENTER)); tile_top.addView(icon_box,new LinearLayout.LayoutParams(ui.dp(42),ui.dp(42))); TextView open=ui.text("↗",20,color); open.setGravity(Gravity.RIGHT); tile_top.addView(open,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); tile.addView(tile_top);
            // Minimum two-line title and caption keep the paired tiles the same height. The
            // courses key opens CoursesActivity; every other key goes through open, which requests
            // "/" plus the key. Tile orders start at 3, after the hero, metrics and fees.
            TextView title=ui.text(item.optString("title"),15,Color.rgb(15,23,42)); title.setTypeface(null,Typeface.BOLD); title.setPadding(0,ui.dp(11),0,ui.dp(4)); if(!accessibilityColumns)title.setMinLines(2); tile.addView(title); TextView caption=ui.text(serviceCaption(key,item.optString("subtitle")),11,Color.rgb(100,116,139)); caption.setPadding(0,0,0,ui.dp(8)); if(!accessibilityColumns)caption.setMinLines(2); tile.addView(caption); tile.setContentDescription(item.optString("title")+", "+item.optString("subtitle")); tile.setFocusable(true); tile.setClickable(true); TypedValue press=new TypedValue(); if(getTheme().resolveAttribute(android.R.attr.selectableItemBackground,press,true)) if(press.resourceId!=0) tile.setForeground(getDrawable(press.resourceId)); tile.setOnClickListener(view->{view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); if(key.equals("courses")) startActivity(new Intent(this,CoursesActivity.class)); else open(key);}); enter(tile,i+3);
        }
        // With an odd count in two columns, a weighted empty view fills the last row so the final
        // tile keeps half width.
        if(columns==2&&services.size()%2==1&&row!=null) row.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));
        // This placeholder appears when the menu is missing or has no keyed entries.
        if(services.isEmpty()){LinearLayout empty=ui.card(body); ui.title(empty,"No services enabled"); empty.addView(ui.text("Please contact your institute for access.",13,Color.rgb(100,116,139)));}

        TextView privacy=ui.text("Your records are managed by your institute.",11,Color.rgb(100,116,139)); privacy.setGravity(Gravity.CENTER); privacy.setPadding(0,ui.dp(8),0,ui.dp(8)); body.addView(privacy);
        // Logout asks for confirmation before calling logout. The button returned by ui.button is
        // then restyled with red text and a light red outline.
        Button logout=ui.button(body,"Logout",() -> new AlertDialog.Builder(this).setTitle("Logout?").setMessage("End this student session?").setNegativeButton("Cancel",null).setPositiveButton("Logout",(dialog,which)->logout()).show()); logout.setTextColor(Color.rgb(185,28,28)); GradientDrawable logout_shape=ui.bg(Color.WHITE,14); logout_shape.setStroke(ui.dp(1),Color.rgb(254,202,202)); logout.setBackground(logout_shape);
    }

    /**
     * Unknown keys fall back to the primary colour, so new menu entries still render.
     */
    private int serviceColor(String key){ switch(key){case "admissions":case "profile":return ui.primary; case "exams":return Color.rgb(37,99,235); case "admitcards":return Color.rgb(8,145,178); case "results":case "fees":return Color.rgb(5,150,105); case "certifications":return Color.rgb(180,83,9); case "credential":return Color.rgb(124,58,237); case "courses":case "idcards":return ui.accent; case "help":return Color.rgb(219,39,119); default:return ui.primary;} }
    /**
     * Known keys use fixed captions; any other key uses the subtitle sent with the menu item.
     */
    private String serviceCaption(String key,String fallback){ switch(key){case "admissions":return "Course registrations"; case "exams":return "Subjects & timetable"; case "admitcards":return "Exam entry document"; case "idcards":return "Front & back preview"; case "courses":return "Explore & enquire"; case "results":return "Published marks & grade"; case "certifications":return "Certificate & marksheet"; case "fees":return "Payments & receipts"; case "help":return "Institute support"; case "credential":return "Username & password"; case "profile":return "Your personal details"; default:return fallback;} }
    /**
     * Keys not listed fall back to the book icon.
     */
    private int icon(String key){ switch(key){case "admitcards":case "idcards":return R.drawable.ui_card; case "fees":return R.drawable.ui_wallet; case "courses":return R.drawable.ui_course; case "results":case "certifications":return R.drawable.ui_award; case "help":return R.drawable.ui_phone; case "profile":case "credential":return R.drawable.ui_account; default:return R.drawable.ui_book;} }
    /**
     * Shows the credential form with the username prefilled from the response; a successful change
     * ends this session.
     */
    private void credential(JSONObject item) {
        LinearLayout card=ui.card(body); ui.title(card,"Secure your account"); card.addView(ui.text("Changing credentials signs out all mobile sessions. Use your new details to sign in again.",14,Color.rgb(100,116,139)));
        // save starts with an empty action because its real listener needs to refer to save
        // itself, and Java does not allow a local variable inside its own initializer's lambda.
        EditText username=ui.field(card,"Username",false); username.setText(item.optString("username")); EditText current=ui.field(card,"Current password",true), next=ui.field(card,"New password (minimum 6 characters)",true), confirm=ui.field(card,"Confirm new password",true); Button save=ui.button(card,"Update Credentials",()->{});
        // Requires a non-blank username, a non-empty current password, a new password of at least
        // 6 characters and an exact confirmation match. On success the server message is toasted
        // and expired signs the user out. On failure the three password fields are cleared, the
        // button is re-enabled and a 401 also signs out. These callbacks check only alive, not
        // serial.
        save.setOnClickListener(view->{if(busy)return;if(username.getText().toString().trim().isEmpty()||current.length()==0||next.length()<6||!next.getText().toString().equals(confirm.getText().toString())){status.setText("Enter a username, current password and matching new passwords.");return;} JSONObject payload=new JSONObject(); try{payload.put("username",username.getText().toString().trim());payload.put("current_password",current.getText().toString());payload.put("new_password",next.getText().toString());payload.put("new_password_confirmation",confirm.getText().toString());}catch(Exception ignored){return;} busy=true; save.setEnabled(false); status.setText("Updating credentials…"); api.send(url("/credential"),payload,tokens.read(),new CatalogApi.Result(){@Override public void ready(JSONObject response){if(!alive())return;Toast.makeText(StudentPortalActivity.this,response.optString("message"),Toast.LENGTH_LONG).show();expired();}@Override public void failed(int code,String message){if(!alive())return;busy=false;save.setEnabled(true);current.setText("");next.setText("");confirm.setText("");if(code==401)expired();else status.setText(message);}});});
    }
    /**
     * Logout uses its own StudentApi, closed in both callbacks. Success clears the token and
     * private files and finishes. A 401 takes the expired path. Other failures reset busy so the
     * user can retry.
     */
    private void logout(){if(busy)return;busy=true;status.setText("Logging out…");StudentApi auth=new StudentApi(this);auth.call("logout",new JSONObject(),tokens.read(),new StudentApi.Callback(){@Override public void success(JSONObject response){auth.close();if(!alive())return;tokens.clear();StudentDocumentActivity.clearPrivateFiles(StudentPortalActivity.this);finish();}@Override public void failure(int status_code,String message){auth.close();if(!alive())return;busy=false;if(status_code==401)expired();else status.setText(message+" Please retry logout.");}});}
    /**
     * ACTION_SENDTO is tried first; if no app handles it, ACTION_VIEW is tried, and if that fails
     * too a toast is shown instead of crashing.
     */
    private void external(String value){ try{startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(value)));}catch(ActivityNotFoundException e){try{startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));}catch(Exception x){Toast.makeText(this,"No compatible app installed.",Toast.LENGTH_SHORT).show();}} }
    /**
     * Back steps up one level: from a detail to its list, from any section to the dashboard, and
     * only from the dashboard out of the activity.
     */
    @Override public void onBackPressed() { if(detail!=null){detail=null;load();} else if(!module.equals("dashboard")) open("dashboard"); else super.onBackPressed(); }
    /**
     * These three values are all that onCreate needs to reload the same screen after recreation.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); outState.putString("module", module); outState.putString("detail", detail); outState.putInt("page", page); }
    /**
     * Animations are stopped and the API client closed before the activity goes away; the null
     * check covers an onCreate that failed before api was set.
     */
    @Override protected void onDestroy() { stopDashboardAnimations(); if(api!=null) api.close(); super.onDestroy(); }
}

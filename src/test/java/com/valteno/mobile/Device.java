package com.valteno.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the device's part for the tests and the launcher: starts the portal stand-in, starts the
 * app's activities as Android would, taps, types and picks like a user and reads the screen.
 */
final class Device {
    private static Process portal;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents for other apps (dialer, mail), as "ACTION data". */
    final List<String> external = new ArrayList<>();

    /** Starts a fresh stand-in and points the JVM's HTTPS proxy at it. */
    static void startPortal() throws Exception {
        portal = new ProcessBuilder("python3", "stubs/portal.py", System.getProperty("portal.cert"), System.getProperty("portal.key")).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(portal.getInputStream())).readLine();
        if (line == null || !line.startsWith("PORT ")) throw new IllegalStateException("portal stand-in did not start: " + line);
        System.setProperty("https.proxyPort", line.substring(5));
    }
    static void stopPortal() { if (portal != null) portal.destroy(); portal = null; System.setProperty("https.proxyPort", "9"); }

    /** Starts the launcher activity, as the launcher icon does. */
    Device() { this(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)); }
    Device(Intent intent) { this(intent, null); }
    /** Starts an activity with a saved state, as Android does after the process was ended. */
    Device(Intent intent, android.os.Bundle saved) { open(intent, saved); settle(); }

    Activity top() { return stack.get(stack.size() - 1).get(); }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, android.os.Bundle saved) {
        Class<? extends Activity> type;
        try { type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()); } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        stack.add(saved == null ? Robolectric.buildActivity(type, intent).setup() : Robolectric.buildActivity(type, intent).setup(saved));
    }
    /** Runs the main thread's pending work, opens started activities and drops finished ones. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null) open(i, null); else external.add(i.getAction() + " " + i.getData());
        boolean dropped = false;
        for (int n = stack.size() - 1; n >= 0; n--) if (stack.get(n).get().isFinishing()) { ActivityController<? extends Activity> c = stack.remove(n); if (n == stack.size()) { c.pause().stop(); dropped = true; } c.destroy(); }
        // Only the top activity is resumed; the one under a dropped top comes back.
        if (dropped && !stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).restart().resume();
    }
    private void sleep() { try { Thread.sleep(15); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
    /** Lets network replies and main-thread work settle: until the screen stays the same for a while. */
    void settle() { List<String> last = null; int still = 0; for (long end = System.currentTimeMillis() + 15000; still < 25 && System.currentTimeMillis() < end; sleep()) { pump(); List<String> now = screen(); still = now.equals(last) ? still + 1 : 0; last = now; } }
    /** Lets the app work until find has an answer; fails with the screen after 15 s. */
    private <T> T await(Supplier<T> find, String what) {
        for (long end = System.currentTimeMillis() + 15000; ; sleep()) { T found = find.get(); if (found != null) return found; if (System.currentTimeMillis() > end) throw new AssertionError(what + " on " + top().getClass().getSimpleName() + ": " + screen()); pump(); }
    }
    /** Waits until some visible text contains the given text. */
    Device waitFor(String text) { return await(() -> shows(text) ? this : null, "\"" + text + "\" not shown"); }
    boolean shows(String text) { for (String s : screen()) if (s.contains(text)) return true; return false; }

    private Dialog dialog() { Dialog d = ShadowDialog.getLatestDialog(); return d != null && d.isShowing() ? d : null; }
    /** The visible texts in order: an open dialog's title, message and buttons first. */
    List<String> screen() {
        List<String> out = new ArrayList<>();
        Dialog d = dialog();
        if (d instanceof AlertDialog) {
            ShadowAlertDialog s = shadowOf((AlertDialog) d);
            if (s.getTitle() != null && s.getTitle().length() > 0) out.add(s.getTitle().toString()); if (s.getMessage() != null && s.getMessage().length() > 0) out.add(s.getMessage().toString());
            if (d instanceof DatePickerDialog) { DatePicker p = ((DatePickerDialog) d).getDatePicker(); out.add(String.format("[date picker: %04d-%02d-%02d]", p.getYear(), p.getMonth() + 1, p.getDayOfMonth())); }
            for (int b : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE}) { View v = ((AlertDialog) d).getButton(b); if (v != null && v.getVisibility() == View.VISIBLE) out.add("[" + ((TextView) v).getText() + "]"); }
        }
        if (!stack.isEmpty()) collect(top().findViewById(android.R.id.content), out);
        return out;
    }
    private void collect(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof Spinner) { Spinner s = (Spinner) v; StringBuilder b = new StringBuilder(); for (int i = 0; i < s.getCount(); i++) b.append(i == 0 ? "" : " | ").append(s.getItemAtPosition(i)); out.add("[" + s.getSelectedItem() + " ▾ " + b + "]"); return; }
        if (v instanceof EditText) { EditText e = (EditText) v; out.add("[" + (e.getHint() == null ? "" : e.getHint() + ": ") + e.getText() + "]" + (e.getError() == null ? "" : " ⚠ " + e.getError())); return; }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ImageView && v.getContentDescription() != null) out.add("(" + v.getContentDescription() + ")");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
    private List<View> views(View v, List<View> out) { if (v != null && v.getVisibility() == View.VISIBLE) { out.add(v); if (v instanceof ViewGroup && !(v instanceof Spinner)) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out); } return out; }
    private List<View> views() { return views(top().findViewById(android.R.id.content), new ArrayList<>()); }
    private static String text(View v) { return v instanceof TextView ? ((TextView) v).getText().toString() : ""; }
    private static String hint(View v) { return v instanceof EditText && ((EditText) v).getHint() != null ? ((EditText) v).getHint().toString() : ""; }

    private View target(String label) {
        Dialog d = dialog();
        if (d instanceof AlertDialog) for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) { TextView v = ((AlertDialog) d).getButton(b); if (v != null && v.getText().toString().equals(label)) return v; }
        for (int pass = 0; pass < 2; pass++) for (View v : views()) { String t = text(v), c = v.getContentDescription() == null ? "" : v.getContentDescription().toString(), h = hint(v); if (pass == 0 ? t.equals(label) || c.equals(label) || h.equals(label) : t.startsWith(label) || c.startsWith(label) || h.startsWith(label)) return v; }
        return null;
    }
    /** Taps the dialog button, view, tile or button whose text or description, or the field whose hint, is the given text (or starts with it). */
    Device tap(String label) {
        View hit = await(() -> target(label), "nothing to tap called \"" + label + "\"");
        while (!hit.isClickable() && hit.getParent() instanceof View) hit = (View) hit.getParent();
        if (!hit.isEnabled()) throw new AssertionError("\"" + label + "\" is disabled");
        hit.performClick(); settle(); return this;
    }
    /** The field whose hint is the label, or the first field after the text label. */
    EditText field(String label) {
        return await(() -> { boolean after = false; for (View v : views()) { if (v instanceof EditText && (after || label.equals(hint(v)))) return (EditText) v; if (!(v instanceof EditText) && text(v).equals(label)) after = true; } return null; }, "no field \"" + label + "\"");
    }
    Device type(String label, String value) { field(label).setText(value); settle(); return this; }
    /** Selects the item in the spinner that holds it; in an open date picker, sets the date (yyyy-MM-dd) and presses OK. */
    Device pick(String item) {
        if (dialog() instanceof DatePickerDialog d && item.matches("\\d{4}-\\d{2}-\\d{2}")) {
            String[] p = item.split("-");
            d.getDatePicker().updateDate(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle(); return this;
        }
        Runnable select = await(() -> { for (View v : views()) if (v instanceof Spinner) { Spinner s = (Spinner) v; for (int i = 0; i < s.getCount(); i++) if (String.valueOf(s.getItemAtPosition(i)).equals(item)) { int at = i; return (Runnable) () -> s.setSelection(at); } } return null; }, "no choice \"" + item + "\"");
        select.run(); settle(); return this;
    }
    Device back() { top().onBackPressed(); settle(); return this; }
    /** Recreates the top activity, as a rotation does. */
    Device recreate() { ActivityController<? extends Activity> c = stack.get(stack.size() - 1); c.recreate(); settle(); return this; }
}

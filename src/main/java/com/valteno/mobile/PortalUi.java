/*
 * Builds the student screens' views in code, in the same hand as the public screens: white
 * rounded cards, gradient buttons in the branding colours and sizes in dp. The colours come from
 * the cached "public_config" branding, with the same defaults as the other screens.
 */
package com.valteno.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class PortalUi {
    private final Activity activity;
    public int primary = Color.rgb(79, 70, 229), accent = Color.rgb(8, 145, 178);

    public PortalUi(Activity activity) {
        this.activity = activity;
        try {
            // A bad colour string is caught like in the other screens, keeping what is set so far.
            JSONObject branding = new JSONObject(activity.getSharedPreferences("public_config", Context.MODE_PRIVATE).getString("json", "{}")).optJSONObject("branding");
            if (branding != null) { primary = Color.parseColor(branding.optString("primary_color", "#4f46e5")); accent = Color.parseColor(branding.optString("accent_color", "#0891b2")); }
        } catch (Exception ignored) {}
    }
    /**
     * "" for a null object, a missing key, JSON null or the text "null".
     */
    public static String value(JSONObject o, String key) { if (o == null || o.isNull(key)) return ""; String s = o.optString(key, ""); return s.equals("null") ? "" : s; }
    /**
     * Turns a snake_case key into words with capitals, so "fees_after_discount" gives "Fees After
     * Discount".
     */
    public static String label(String key) { StringBuilder b = new StringBuilder(); for (String word : key.split("_")) if (!word.isEmpty()) b.append(b.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)); return b.toString(); }
    public int dp(int v) { return Math.round(v * activity.getResources().getDisplayMetrics().density); }
    public LinearLayout column() { LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); return l; }
    public TextView text(String s, int sp, int color) { TextView t = new TextView(activity); t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setPadding(0, dp(4), 0, dp(4)); return t; }
    public GradientDrawable bg(int color, int radiusDp) { GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(radiusDp)); return g; }
    public void title(LinearLayout parent, String s) { TextView t = text(s, 18, primary); t.setTypeface(null, Typeface.BOLD); parent.addView(t); }
    public LinearLayout card(LinearLayout parent) { LinearLayout l = column(); l.setPadding(dp(16), dp(14), dp(16), dp(14)); l.setBackground(bg(Color.WHITE, 16)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.bottomMargin = dp(12); parent.addView(l, p); return l; }
    /**
     * A grey label above its value; an empty value shows as a dash.
     */
    public void pair(LinearLayout parent, String label, String value) { parent.addView(text(label, 12, Color.rgb(100, 116, 139))); TextView v = text(value.isEmpty() ? "—" : value, 15, Color.rgb(30, 41, 59)); v.setTypeface(null, Typeface.BOLD); parent.addView(v); }
    public Button button(LinearLayout parent, String label, Runnable action) { Button b = new Button(activity); b.setText(label); b.setAllCaps(false); b.setTextColor(Color.WHITE); GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{primary, accent}); g.setCornerRadius(dp(12)); b.setBackground(g); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)); p.topMargin = dp(8); p.bottomMargin = dp(8); parent.addView(b, p); b.setOnClickListener(v -> action.run()); return b; }
    public EditText field(LinearLayout parent, String hint, boolean password) { EditText e = new EditText(activity); e.setHint(hint); e.setSingleLine(true); e.setInputType(InputType.TYPE_CLASS_TEXT | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0)); e.setPadding(dp(12), dp(12), dp(12), dp(12)); GradientDrawable g = bg(Color.rgb(248, 250, 253), 10); g.setStroke(dp(1), Color.rgb(225, 231, 240)); e.setBackground(g); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.bottomMargin = dp(8); parent.addView(e, p); return e; }
    /**
     * Fades the view in from 8dp lower after the delay; with animations turned off it stays as it
     * is.
     */
    public void animate(View view, int delayMs) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) return; view.setAlpha(0f); view.setTranslationY(dp(8)); view.animate().alpha(1f).translationY(0f).setStartDelay(delayMs).setDuration(220).start(); }
    public void document(String path, String label) { activity.startActivity(new Intent(activity, StudentDocumentActivity.class).putExtra("path", path).putExtra("label", label)); }
}

/*
 * The student sign-in screen. With a stored token it opens the portal at once; otherwise it asks
 * for a username and password, posts them to login and keeps the returned token before opening
 * the portal. The busy flag blocks a second tap while the request runs.
 */
package com.valteno.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Only the sign-in path sets ui and api; when a token is already stored, onCreate returns before
 * creating them, which is why onDestroy checks api for null.
 */
public final class StudentAccountActivity extends Activity {
    private PortalUi ui;
    private StudentApi api;
    private TokenStore tokens;
    private TextView status;
    /**
     * Set together with disabling the Sign In button so a second tap cannot start another login
     * while one is pending; each callback resets both.
     */
    private boolean busy;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        tokens = new TokenStore(this);
        // A stored token skips the form: the portal opens and this screen finishes, so Back from
        // the portal does not return here.
        if (tokens.read() != null) { portal(); return; }
        ui = new PortalUi(this); api = new StudentApi(this);
        LinearLayout root = ui.column();
        root.setBackgroundColor(Color.rgb(245, 247, 252));
        setContentView(root);
        ScreenInsets.apply(this, root, ui.dp(18), ui.dp(12), ui.dp(10));
        ui.title(root, "Student Sign In");
        root.addView(status = ui.text("Sign in with the username and password from your institute.", 13, Color.rgb(100, 116, 139)));
        ScrollView scroll = new ScrollView(this); LinearLayout body = ui.column(); scroll.addView(body);
        // Height 0 with weight 1 lets the scroll area take whatever space is left between the
        // status text and the Back to Home button.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout card = ui.card(body);
        EditText username = ui.field(card, "Username", false), password = ui.field(card, "Password", true);
        // The action is a no-op because the click handler is set on the next line, where it can
        // refer to signIn to disable and re-enable it.
        Button signIn = ui.button(card, "Sign In", () -> {});
        signIn.setOnClickListener(v -> {
            if (busy) return;
            String name = username.getText().toString().trim(), secret = password.getText().toString();
            if (name.isEmpty() || secret.isEmpty()) { status.setText("Enter your username and password."); return; }
            JSONObject json = new JSONObject(); try { json.put("username", name); json.put("password", secret); } catch (Exception e) { return; }
            busy = true; signIn.setEnabled(false); status.setText("Signing in…");
            api.call("login", json, null, new StudentApi.Callback() {
                // alive drops a reply that arrives after the screen was finished; a successful
                // reply without a token still counts as a failed sign-in and stores nothing.
                @Override public void success(JSONObject response) { if (!alive()) return; busy = false; signIn.setEnabled(true); String token = PortalUi.value(response, "token"); if (token.isEmpty()) { status.setText("Sign-in failed. Please try again."); return; } tokens.save(token); portal(); }
                // The message handed on by StudentApi goes straight into the status line, and the
                // button is enabled again for another try.
                @Override public void failure(int status_code, String message) { if (!alive()) return; busy = false; signIn.setEnabled(true); status.setText(message); }
            });
        });
        ui.button(root, "Back to Home", this::finish);
    }
    private boolean alive() { return !isFinishing() && !isDestroyed(); }
    private void portal() { startActivity(new Intent(this, StudentPortalActivity.class)); finish(); }
    /**
     * api stays null when onCreate took the stored-token path, so there is nothing to close then.
     */
    @Override protected void onDestroy() { if (api != null) api.close(); super.onDestroy(); }
}

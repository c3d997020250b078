/*
 * Shows one of the student's private documents, opened by PortalUi.document with its portal path
 * and label. The file is fetched with the stored token, kept in one folder of the app's private
 * storage and shown as an image. clearPrivateFiles deletes that folder's files when the session
 * ends.
 */
package com.valteno.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class StudentDocumentActivity extends Activity {
    /**
     * Built on the application context; onDestroy cancels every request tagged with this activity
     * and then stops the queue.
     */
    private RequestQueue queue;
    private TokenStore tokens;
    private TextView status;
    private ImageView image;

    /**
     * Every saved document lives in this one folder of internal storage, so clearPrivateFiles can
     * remove them all by listing a single directory.
     */
    private static File folder(Context context) { return new File(context.getFilesDir(), "documents"); }
    /**
     * Deletes only the folder's direct files; if the folder was never created, listFiles gives
     * null and nothing happens.
     */
    public static void clearPrivateFiles(Context context) { File[] files = folder(context).listFiles(); if (files != null) for (File f : files) f.delete(); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        PortalUi ui = new PortalUi(this); tokens = new TokenStore(this); queue = Volley.newRequestQueue(getApplicationContext());
        LinearLayout root = ui.column();
        root.setBackgroundColor(Color.rgb(245, 247, 252));
        setContentView(root);
        ScreenInsets.apply(this, root, ui.dp(18), ui.dp(12), ui.dp(10));
        // Either extra may be missing: a null label falls back to "Document", and a null path is
        // turned down by ApiConfig.portalUrl inside load.
        String path = getIntent().getStringExtra("path"), label = getIntent().getStringExtra("label");
        ui.title(root, label == null ? "Document" : label);
        root.addView(status = ui.text("Loading document…", 13, Color.rgb(100, 116, 139)));
        ScrollView scroll = new ScrollView(this); LinearLayout body = ui.column(); scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        image = new ImageView(this); image.setAdjustViewBounds(true); image.setContentDescription(label); ui.card(body).addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        ui.button(root, "Back", this::finish);
        // Without a token there is no request at all; the screen goes straight to sign-in through
        // expired.
        if (tokens.read() == null) { expired(); return; }
        load(path);
    }
    private boolean alive() { return !isFinishing() && !isDestroyed(); }
    /**
     * The token and the saved documents are cleared together, so the next sign-in starts without
     * the previous session's files, then sign-in opens and this screen finishes.
     */
    private void expired() { tokens.clear(); clearPrivateFiles(this); Toast.makeText(this, "Please sign in again.", Toast.LENGTH_LONG).show(); startActivity(new Intent(this, StudentAccountActivity.class)); finish(); }
    private void load(String path) {
        // portalUrl throws for paths such as "fees" or "/a/../b"; its message is shown in the
        // status line and no request is made.
        String url; try { url = ApiConfig.portalUrl(path); } catch (IllegalArgumentException e) { status.setText(e.getMessage()); return; }
        String token = tokens.read();
        Request<byte[]> request = new Request<byte[]>(Request.Method.GET, url, error -> {
            if (!alive()) return;
            // A missing networkResponse, as with a timeout or no connection, is treated as code 0,
            // which picks the connection message.
            int code = error.networkResponse == null ? 0 : error.networkResponse.statusCode;
            // A 401 ends the session in the same way as a missing token.
            if (code == 401) { expired(); return; }
            String message = code == 0 ? "Connection failed. Please try again." : "Request failed (HTTP " + code + ").";
            // For an HTTP error, a JSON body's "message" replaces the generic text; a body that is
            // not JSON keeps, for example, "Request failed (HTTP 500).".
            if (code != 0) try { message = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8)).optString("message", message); } catch (Exception ignored) {}
            status.setText(message);
        }) {
            // The body bytes are passed on as they arrived, whatever the file type; show decides
            // what to do with them.
            @Override protected Response<byte[]> parseNetworkResponse(NetworkResponse response) { return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response)); }
            // A reply for a screen that is already finishing is dropped, so nothing is written to
            // disk.
            @Override protected void deliverResponse(byte[] data) { if (alive()) show(path, data); }
            // The token was read once in load, so a retry of this request object would send the
            // same value.
            @Override public Map<String, String> getHeaders() { Map<String, String> h = new HashMap<>(); h.put("Authorization", "Bearer " + token); return h; }
        };
        // Caching is off so the document is not kept in Volley's cache as well; a 20 s timeout
        // with 0 retries means exactly one attempt, and the tag lets onDestroy cancel it.
        request.setShouldCache(false); request.setTag(this); request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); queue.add(request);
    }
    /**
     * The file is named after the document's path, so opening the same document again overwrites
     * it.
     */
    private void show(String path, byte[] data) {
        // Every character other than a letter or digit becomes "_", so "/files/id.jpg" is saved as
        // "_files_id_jpg", a single name with no separators inside the folder.
        File file = new File(folder(this), path.replaceAll("[^A-Za-z0-9]", "_"));
        // mkdirs runs first because the folder does not exist before the first document; any
        // failure to write leaves the old image and shows the save error.
        try { folder(this).mkdirs(); try (FileOutputStream out = new FileOutputStream(file)) { out.write(data); } } catch (Exception e) { status.setText("Unable to save the document."); return; }
        // BitmapFactory.decodeFile returns null for data that is not an image, which leaves the
        // ImageView empty while the file stays saved.
        image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        status.setText("Saved privately on this device.");
    }
    @Override protected void onDestroy() { if (queue != null) { queue.cancelAll(this); queue.stop(); } super.onDestroy(); }
}

/*
 * Sends the student sign-in calls (ApiConfig.studentUrl) through a CatalogApi of its own and
 * reports each answer to a Callback. close ends its pending work.
 */
package com.valteno.mobile;

import android.content.Context;

import org.json.JSONObject;

public final class StudentApi {
    public interface Callback { void success(JSONObject response); void failure(int status_code, String message); }
    private final CatalogApi api;
    public StudentApi(Context context) { api = new CatalogApi(context); }
    public void call(String action, JSONObject body, String token, Callback callback) {
        api.send(ApiConfig.studentUrl(action), body, token, new CatalogApi.Result() {
            @Override public void ready(JSONObject data) { callback.success(data); }
            @Override public void failed(int code, String message) { callback.failure(code, message); }
        });
    }
    public void close() { api.close(); }
}

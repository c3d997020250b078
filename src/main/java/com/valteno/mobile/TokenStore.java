/*
 * Keeps the signed-in student's bearer token in the app's private preferences. read returns null
 * while nobody is signed in; clear ends the session on this device.
 */
package com.valteno.mobile;

import android.content.Context;
import android.content.SharedPreferences;

public final class TokenStore {
    private final SharedPreferences preferences;
    public TokenStore(Context context) { preferences = context.getApplicationContext().getSharedPreferences("student_session", Context.MODE_PRIVATE); }
    public String read() { return preferences.getString("token", null); }
    public void save(String token) { preferences.edit().putString("token", token).apply(); }
    public void clear() { preferences.edit().remove("token").apply(); }
}

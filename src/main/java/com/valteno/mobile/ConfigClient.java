/*
 * Fetches the public configuration and accepts it only when schema_version is 1 and a branding
 * object is present. An accepted document is stored under "json" in the "public_config"
 * preferences. On a network error, the stored copy is returned with cached set to true.
 */
package com.valteno.mobile;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

/** Loads the public configuration, caching the last valid document and falling back to it on network errors. */
public final class ConfigClient {
    public interface Listener { void ready(JSONObject document, boolean cached); void failed(); }
    private final RequestQueue queue; private final Context context;
    public ConfigClient(Context c){context=c.getApplicationContext();queue=Volley.newRequestQueue(context);}
    /**
     * Cancelling this client's earlier requests first means only the latest load call delivers a
     * result.
     */
    public void load(Listener listener){queue.cancelAll(this); JsonObjectRequest request=new JsonObjectRequest(Request.Method.GET,ApiConfig.configurationUrl(),null,json-> {
        // When the server returns a document that fails the check, failed is called directly and
        // the stored copy is not consulted.
        if(json.optInt("schema_version")==1&&json.optJSONObject("branding")!=null){context.getSharedPreferences("public_config",Context.MODE_PRIVATE).edit().putString("json",json.toString()).apply();listener.ready(json,false);}else listener.failed();
    },error-> {try{JSONObject cached=new JSONObject(context.getSharedPreferences("public_config",Context.MODE_PRIVATE).getString("json",""));if(cached.optInt("schema_version")==1)listener.ready(cached,true);else listener.failed();}catch(Exception e){listener.failed();}});
    request.setShouldCache(false);request.setTag(this);queue.add(request);}
    public void close(){queue.cancelAll(this);queue.stop();}
}

/*
 * Wraps one Volley queue per instance to send JSON requests with an optional bearer token. Volley
 * errors become a status code and a message passed to Result.failed. Each screen creates its own
 * instance and calls close when it is done with it.
 */
package com.valteno.mobile;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class CatalogApi {
    public interface Result { void ready(JSONObject data); void failed(int code, String message); }
    private final RequestQueue queue;
    public CatalogApi(Context context) { queue=Volley.newRequestQueue(context.getApplicationContext()); }
    public void send(String url, JSONObject body, String token, Result result) {
        // A null body makes the request a GET; any body makes it a POST.
        JsonObjectRequest request=new JsonObjectRequest(body==null?Request.Method.GET:Request.Method.POST,url,body,result::ready,error-> {
            // Code 0 means no HTTP response arrived at all, such as a timeout or a dropped
            // connection.
            int code=error.networkResponse==null?0:error.networkResponse.statusCode;
            String message=code==0?"Connection failed. Please try again.":"Request failed (HTTP "+code+").";
            // A "message" field in a JSON error body replaces the generic text; a body that is not
            // JSON keeps the generic text.
            if(error.networkResponse!=null) try{message=new JSONObject(new String(error.networkResponse.data,StandardCharsets.UTF_8)).optString("message",message);}catch(Exception ignored){}
            result.failed(code,message);
        }) { @Override public Map<String,String> getHeaders(){Map<String,String> h=new HashMap<>();h.put("Accept","application/json"); if(token!=null)h.put("Authorization","Bearer "+token); return h;} };
        // The request is sent with no caching, a 20000 ms timeout and zero retries, so a POST is
        // never resent automatically. The tag lets cancel drop everything this instance queued.
        request.setShouldCache(false); request.setTag(this); request.setRetryPolicy(new DefaultRetryPolicy(20000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); queue.add(request);
    }
    public void cancel(){queue.cancelAll(this);}
    public void close(){cancel(); queue.stop();}
}

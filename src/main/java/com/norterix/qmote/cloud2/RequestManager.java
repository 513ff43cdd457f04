/*
 * Process-wide holder of the single Volley RequestQueue that every cloud request goes through. The
 * first getInstance call stores its context in a static field, and later contexts are ignored. The
 * queue is built lazily from that context's application context.
 */
package com.norterix.qmote.cloud2;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestManager {
	private static RequestManager instance;
    private static Context mContext;
    private RequestQueue requestQueue;

    private RequestManager(Context context) {
        RequestManager.mContext = context;
        requestQueue = getQueue();
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public RequestQueue getQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void add(Request<T> request) {
        getQueue().add(request);
    }
}

/*
 * Keeps a static reference to the running Application and a single Volley queue that it creates
 * lazily. addToRequestQueue tags each request and enqueues it on that queue.
 */
package com.calravel.smartup.app;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application class: holds the single Volley request queue that every screen posts to.
 */
public class AppController extends Application {

    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only here, so getInstance returns null until the Application's onCreate has run.
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    private RequestQueue getRequestQueue() {
        // Created on the first request, with the application context so the queue does not hold on
        // to an activity.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // The tag is stored on the request before it is enqueued.
        req.setTag(tag);
        getRequestQueue().add(req);
    }
}

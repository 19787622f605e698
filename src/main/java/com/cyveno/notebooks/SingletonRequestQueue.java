/*
 * Builds one Volley RequestQueue on the first getInstance call and hands that same instance to
 * every later caller, so all requests go through one queue.
 */
package com.cyveno.notebooks;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole process.
 */
public class SingletonRequestQueue {

	private static SingletonRequestQueue sInstance;
	private final RequestQueue mRequestQueue;

	private SingletonRequestQueue(Application application) {
		mRequestQueue = Volley.newRequestQueue(application);
	}

	/**
	 * Synchronized so that two first callers cannot each build a queue; the application passed on
	 * any later call is ignored.
	 */
	public static synchronized SingletonRequestQueue getInstance(Application application) {
		if (sInstance == null)
			sInstance = new SingletonRequestQueue(application);
		return sInstance;
	}

	public <T> void addToRequestQueue(Request<T> request) {
		mRequestQueue.add(request);
	}
}

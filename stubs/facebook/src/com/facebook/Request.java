/*
 * Stand-in for the Facebook SDK's Request: the "me" request answers on the main thread with a
 * user for an open session, or with an error for one that isn't open.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * Answers on the main thread without the network, whereas the SDK queries the Graph API.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (session != null && session.isOpened()) {
					callback.onCompleted(new GraphUser(), new Response(null));
				} else {
					callback.onCompleted(null, new Response(new FacebookRequestError("The session is not open.")));
				}
			}
		});
	}
}

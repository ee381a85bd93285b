/*
 * Stand-in for the Facebook SDK's Session: Facebook's sign-in can't be had here. A session is
 * opened by the stand-in LoginButton with an access token made here, and every change of its
 * state is handed to the status callbacks that UiLifecycleHelper registered.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	/**
	 * Static, so every session's changes reach every callback, whereas the SDK keeps callbacks per
	 * session.
	 */
	private static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	private final List<String> permissions;
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	private Session(List<String> permissions) {
		this.permissions = permissions;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * Opens at once with a locally made token, whereas the SDK signs in through Facebook first.
	 */
	public static void openActiveSession(List<String> permissions) {
		activeSession = new Session(permissions);
		activeSession.accessToken = "stand-in-" + UUID.randomUUID();
		activeSession.setState(SessionState.OPENED);
	}

	static void addStatusCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	static void removeStatusCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void close() {
		setState(SessionState.CLOSED);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		close();
	}

	private void setState(SessionState newState) {
		if (state == newState) {
			return;
		}
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, null);
		}
	}
}

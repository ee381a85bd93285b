/*
 * Stand-in for the Facebook SDK's SessionState: the states of the stand-in Session.
 */
package com.facebook;

public enum SessionState {
	/**
	 * The SDK has more states.
	 */
	CREATED, OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}

/*
 * Stand-in for the Facebook SDK's Response: the error of a stand-in Request, or null.
 */
package com.facebook;

public class Response {

	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}
}

package com.quadalor.json.me;

/**
 * The app's own checked JSON exception.
 */
public class JSONException extends Exception {
	public JSONException(String message) {
		super(message);
	}
}

/*
 * Thin wrapper over the platform's org.json object that reports every failure as the app's own
 * JSONException.
 */
package com.quadalor.json.me;

/**
 * 交给Android的org.json处理
 */
public class JSONObject {
	private final org.json.JSONObject json;

	public JSONObject(String source) throws JSONException {
		// Turns a null source into a checked error, so callers such as showReplyReason fall back
		// instead of crashing.
		if (source == null) {
			throw new JSONException("null source");
		}
		try {
			json = new org.json.JSONObject(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public String getString(String key) throws JSONException {
		try {
			// org.json coerces non-string values, so a numeric result of 0 is returned as "0".
			return json.getString(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		return json.toString();
	}
}

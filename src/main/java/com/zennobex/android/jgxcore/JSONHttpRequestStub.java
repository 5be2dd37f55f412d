/*
 * Per-request handle holding the parsed reply and user data, plus the listener and cancel flag
 * JSONHttpRequest uses.
 */
package com.zennobex.android.jgxcore;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONHttpRequestStub {
	public JSONObject mJSONObject = null;
	public JSONArray mJSONArray = null;
	public Object mUserData = null;
	JSONHttpRequestListener mListener = null;
	boolean mCancelled = false;
}

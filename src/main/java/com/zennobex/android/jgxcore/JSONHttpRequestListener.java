/*
 * Callbacks of JSONHttpRequest; done and error run on its handler thread, cancel on the thread
 * that calls cancel().
 */
package com.zennobex.android.jgxcore;

public interface JSONHttpRequestListener {
	public void OnJSONRequestDone(JSONHttpRequestStub request);
	public void OnJSONRequestError(JSONHttpRequestStub request,int errorCode);
	public void OnJSONRequestCancel(JSONHttpRequestStub request);
}

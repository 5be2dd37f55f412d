/*
 * Posts form-encoded parameters on a fixed thread pool and reports the parsed JSON reply to a
 * listener through mHandler. request() returns its JSONHttpRequestStub at once, and a pool thread
 * later fills mJSONObject or mJSONArray. deliver() then posts the outcome to mHandler. mCancelled
 * is read only at that point, so cancel() before delivery drops the done or error callback.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONHttpRequest {
	private Handler mHandler = null;
	private ExecutorService mExecutor = null;

	public JSONHttpRequest(Context context,int maxRequests)
	{
		// Handler() binds to the Looper of the thread that builds this object, so the done and
		// error callbacks run there.
		mHandler=new Handler();
		// Requests beyond maxRequests wait in a queue in order; with 1 they run one after another.
		mExecutor=Executors.newFixedThreadPool(maxRequests);
	}

	public JSONHttpRequestStub request(final String url,final List<NameValuePair> params,JSONHttpRequestListener listener,Object userData)
	{
		final JSONHttpRequestStub stub = new JSONHttpRequestStub();
		stub.mListener=listener;
		stub.mUserData=userData;
		mExecutor.execute(new Runnable() {
			public void run() {
				// Stays -1 if anything throws before a status is read, for example a refused
				// connection or null params.
				int code=-1;
				try
				{
					StringBuilder form=new StringBuilder();
					for(NameValuePair pair : params)
					{
						if(form.length()>0)
							form.append('&');
						// A null value still sends the name: model=1 and gversion=null give
						// "model=1&gversion=".
						form.append(URLEncoder.encode(pair.getName(),"UTF-8")).append('=');
						if(pair.getValue()!=null)
							form.append(URLEncoder.encode(pair.getValue(),"UTF-8"));
					}
					HttpURLConnection conn=(HttpURLConnection)new URL(url).openConnection();
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream os=conn.getOutputStream();
					os.write(form.toString().getBytes("UTF-8"));
					os.close();
					code=conn.getResponseCode();
					// Only bodies with a 200-299 status are read. code is already set by then, so
					// a body that fails to parse still reports done, with both fields null.
					if(code/100==2)
					{
						Object value=new JSONTokener(readAll(conn.getInputStream())).nextValue();
						if(value instanceof JSONObject)
							stub.mJSONObject=(JSONObject)value;
						else if(value instanceof JSONArray)
							stub.mJSONArray=(JSONArray)value;
					}
					conn.disconnect();
				}
				catch(Exception e)
				{
				}
				deliver(stub,code);
			}
		});
		return stub;
	}

	public void cancel(JSONHttpRequestStub request)
	{
		request.mCancelled=true;
		// Runs at once on the caller's thread, even if the reply was already delivered; the pool
		// task is not stopped.
		request.mListener.OnJSONRequestCancel(request);
	}

	private void deliver(final JSONHttpRequestStub stub,final int code)
	{
		mHandler.post(new Runnable() {
			public void run() {
				if(stub.mCancelled)
					return;
				if(code/100==2)
					stub.mListener.OnJSONRequestDone(stub);
				else
					stub.mListener.OnJSONRequestError(stub,code);
			}
		});
	}

	private static String readAll(InputStream is) throws Exception
	{
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		byte[] buffer=new byte[4096];
		int n;
		while((n=is.read(buffer))>0)
			bos.write(buffer,0,n);
		is.close();
		return bos.toString("UTF-8");
	}
}

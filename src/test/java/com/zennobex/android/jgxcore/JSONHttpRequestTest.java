/*
 * Runs JSONHttpRequest against a local PaymentServer under Robolectric and records each listener
 * callback as a line in mEvents. Deliveries go through the main looper, which until() idles. The
 * pool has one thread, so requests finish in the order they were made, and the ordered assertions
 * rely on that.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zennobex.android.stubs.PaymentServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSONHttpRequestTest {
	private PaymentServer mServer;
	private JSONHttpRequest mRequest;
	private final List<String> mEvents = new ArrayList<String>();
	private final JSONHttpRequestListener mListener = new JSONHttpRequestListener() {
		public void OnJSONRequestDone(JSONHttpRequestStub request) { mEvents.add("done " + request.mUserData); }
		public void OnJSONRequestError(JSONHttpRequestStub request, int errorCode) { mEvents.add("error " + request.mUserData + " " + errorCode); }
		public void OnJSONRequestCancel(JSONHttpRequestStub request) { mEvents.add("cancel " + request.mUserData); }
	};

	@Before
	public void setUp() throws Exception
	{
		mServer = new PaymentServer();
		mRequest = new JSONHttpRequest(RuntimeEnvironment.getApplication(), 1);
	}

	@After
	public void tearDown()
	{
		mServer.stop();
	}

	// Runs the main looper, where replies are delivered, until the condition holds.
	public static void until(BooleanSupplier condition)
	{
		// Allows ten seconds, so a lost reply fails the test rather than hanging it.
		long end = System.currentTimeMillis() + 10000;
		while(!condition.getAsBoolean())
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch(InterruptedException e) { }
		}
	}

	private static List<NameValuePair> pairs(String... namesAndValues)
	{
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// Reads the arguments two at a time as name and value, so the count must be even; a null
		// value is kept as null.
		for(int i = 0; i < namesAndValues.length; i += 2)
			pairs.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		return pairs;
	}

	@Test
	public void objectAndArrayRepliesReachDone() throws Exception
	{
		// gversion is null, so it is posted as an empty value. This is the first order on a new
		// server, so its payId is P1.
		JSONHttpRequestStub order = mRequest.request(mServer.getURL(), pairs("model", "1", "itemid", "sword", "price", "6", "gversion", null), mListener, "order");
		// This request is queued behind the order on the single thread, so P1 already exists when
		// its status is asked.
		JSONHttpRequestStub status = mRequest.request(mServer.getURL(), pairs("model", "2", "payIds", "P1"), mListener, "status");
		until(() -> mEvents.size() == 2);
		assertEquals(List.of("done order", "done status"), mEvents);
		assertEquals("P1", order.mJSONObject.getString("payId"));
		assertNull(order.mJSONArray);
		// A new order has status 3 at the server, and the status query answers it inside an array.
		assertEquals(3, status.mJSONArray.getJSONObject(0).getInt("status"));
		assertNull(status.mJSONObject);
		assertEquals("sword", mServer.mOrders.get("P1").get("itemid"));
		assertEquals("", mServer.mOrders.get("P1").get("gversion"));
	}

	@Test
	public void badStatusAndRefusedConnectionReachError()
	{
		// The server does not know model 9 and answers 400 with no body; 400 reaches the listener
		// as the error code.
		mRequest.request(mServer.getURL(), pairs("model", "9"), mListener, "bad");
		until(() -> mEvents.size() == 1);
		mServer.stop();
		// With the server stopped, the connection is refused before any status arrives, so the
		// code stays -1.
		mRequest.request(mServer.getURL(), pairs("model", "1"), mListener, "refused");
		until(() -> mEvents.size() == 2);
		assertEquals(List.of("error bad 400", "error refused -1"), mEvents);
	}

	@Test
	public void cancelledRequestNeverReachesDone()
	{
		JSONHttpRequestStub cancelled = mRequest.request(mServer.getURL(), pairs("model", "1", "itemid", "a", "price", "1"), mListener, "cancelled");
		// cancel() runs before the looper is idled, so the flag is set before delivery. Its event
		// is recorded at once, ahead of the done event for next.
		mRequest.cancel(cancelled);
		mRequest.request(mServer.getURL(), pairs("model", "1", "itemid", "b", "price", "1"), mListener, "next");
		until(() -> mEvents.size() == 2);
		assertEquals(List.of("cancel cancelled", "done next"), mEvents);
	}
}

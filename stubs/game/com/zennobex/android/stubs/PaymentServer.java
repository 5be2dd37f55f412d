// Stand-in for the game's payment server, not project code: an HTTP server on 127.0.0.1 at a free port.
// model=1 makes an unpaid order (status 3) from the posted fields and answers its payId; model=2 answers the status of each known payId.
// Only a test's own call to setStatus gives an order another status (1 paid, 2 failed, 4 finished).
package com.zennobex.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentServer {
	public final List<Map<String, String>> mPosts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final Map<String, Map<String, String>> mOrders = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
	private final Map<String, Integer> mStatus = Collections.synchronizedMap(new HashMap<String, Integer>());
	private HttpServer mServer = null;

	public PaymentServer() throws Exception
	{
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try
				{
					Map<String, String> form = new HashMap<String, String>();
					for(String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&"))
					{
						String[] kv = pair.split("=", 2);
						form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
					}
					mPosts.add(form);
					int code = 200;
					String reply = answer(form);
					if(reply == null)
					{
						code = 400;
						reply = "";
					}
					byte[] body = reply.getBytes("UTF-8");
					exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
					OutputStream os = exchange.getResponseBody();
					os.write(body);
					os.close();
				}
				catch(Exception e)
				{
					exchange.close();
				}
			}
		});
		mServer.start();
	}

	private String answer(Map<String, String> form)
	{
		if("1".equals(form.get("model")))
		{
			if(form.get("itemid") == null || form.get("itemid").isEmpty() || form.get("price") == null || form.get("price").isEmpty())
				return "{\"error\":\"itemid and price are required\"}";
			String payId = "P" + (mOrders.size() + 1);
			mOrders.put(payId, form);
			mStatus.put(payId, 3);
			return "{\"payId\":\"" + payId + "\"}";
		}
		if("2".equals(form.get("model")) && form.get("payIds") != null)
		{
			StringBuilder reply = new StringBuilder("[");
			for(String payId : form.get("payIds").split(","))
			{
				Integer status = mStatus.get(payId);
				if(status == null)
					continue;
				if(reply.length() > 1)
					reply.append(',');
				reply.append("{\"payId\":\"").append(payId).append("\",\"status\":").append(status).append('}');
			}
			return reply.append(']').toString();
		}
		return null;
	}

	public void setStatus(String payId, int status)
	{
		mStatus.put(payId, status);
	}

	public String getURL()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/pay/uc";
	}

	public void stop()
	{
		mServer.stop(0);
	}
}

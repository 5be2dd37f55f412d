// Stand-in for the game's native side (libucplatform), not project code: a Robolectric shadow of UCPlatform.
// Its static initializer stands for the game having loaded the library; each native call is recorded in order, with its arguments.
package com.zennobex.android.stubs;

import com.zennobex.android.ucplatform.UCPlatform;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UCPlatform.class)
public class ShadowUCPlatform {
	public static final List<String> sCalls = new ArrayList<String>();

	@Implementation
	protected static void __staticInitializer__()
	{
	}

	@Implementation
	protected void setJavaObject()
	{
		sCalls.add("setJavaObject()");
	}

	@Implementation
	protected void nativeOnLoginDone(int status)
	{
		sCalls.add("nativeOnLoginDone(" + status + ")");
	}

	@Implementation
	protected void nativeOnPurchaseDone(int status, String productId, String orderId, String userData)
	{
		sCalls.add("nativeOnPurchaseDone(" + status + ", " + productId + ", " + orderId + ", " + userData + ")");
	}
}

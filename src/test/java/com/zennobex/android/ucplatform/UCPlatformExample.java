/*
 * Drives one UCPlatform session against a local PaymentServer, from login through two purchases to
 * exit. After each step it prints the native calls recorded in ShadowUCPlatform.sCalls, the SID
 * and the login state. The waits count entries in sCalls, which this class never clears, so the
 * counts assume the list starts empty.
 */
package com.zennobex.android.ucplatform;

import static com.zennobex.android.jgxcore.JSONHttpRequestTest.until;

import android.app.Activity;

import com.zennobex.android.stubs.PaymentServer;
import com.zennobex.android.stubs.ShadowUCPlatform;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The example: plays the game's part, through the stand-ins in stubs/. Run it with: mvn -q test -Dtest=UCPlatformExample
@RunWith(RobolectricTestRunner.class)
public class UCPlatformExample {
	private final List<String> mCalls = ShadowUCPlatform.sCalls;
	private UCPlatform mPlatform;

	private void step(String what)
	{
		System.out.println(what);
		System.out.println("  native calls: " + mCalls + ", SID: " + mPlatform.getSID() + ", logined: " + mPlatform.isLogined());
	}

	// Updates each frame until the game has been called count times in all.
	private void updateUntil(int count)
	{
		// update() runs before every check, because results reach the native side only through it.
		until(() -> { mPlatform.update(); return mCalls.size() >= count; });
	}

	@Test
	public void play() throws Exception
	{
		PaymentServer server = new PaymentServer();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mPlatform = new UCPlatform(activity, "1001", "2002", "3003", true, server.getURL());
		step("new UCPlatform(activity, 1001, 2002, 3003, debug, " + server.getURL() + ")");
		mPlatform.login();
		// Two calls: setJavaObject() from the constructor, then nativeOnLoginDone.
		updateUntil(2);
		step("login(), update()");
		mPlatform.showFloatButton(1);
		mPlatform.enterUserCenter();
		step("showFloatButton(1), enterUserCenter()");
		mPlatform.startPurchase(5, 10);
		mPlatform.payPurchase("gold100", "100 gold", "6", "http://game.example/cb", "player1", "uc", "gold for player1");
		updateUntil(3);
		// Takes the order id, the third argument of nativeOnPurchaseDone; for the first order on a
		// new server, "nativeOnPurchaseDone(0, gold100, P1, gold for player1)" gives "P1".
		String gold = mCalls.get(2).split(", ")[2];
		step("startPurchase(5, 10), payPurchase(gold100, ...), update()");
		mPlatform.payPurchase("sword", "Sword", "12", "http://game.example/cb", "player1", "uc", "sword for player1");
		updateUntil(4);
		String sword = mCalls.get(3).split(", ")[2];
		step("payPurchase(sword, ...), update()");
		mPlatform.finishPurchase(gold);
		mPlatform.finishPurchase(sword);
		step("finishPurchase(" + gold + "), finishPurchase(" + sword + ")");
		mPlatform.logout();
		mPlatform.free();
		mPlatform.exit();
		// Logout takes effect through the main looper, so the test waits for it rather than
		// checking once.
		until(() -> !mPlatform.isLogined());
		step("logout(), free(), exit()");
		server.stop();
	}
}

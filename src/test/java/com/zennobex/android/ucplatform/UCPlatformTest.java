/*
 * Checks UCPlatform against three things: UCGameSDK, whose public fields show what it was asked; a
 * local PaymentServer; and the native calls in ShadowUCPlatform.sCalls. setUp gives each test a
 * new SDK singleton, an empty call list and a new server. The tests idle the main looper for work
 * posted there and call update() to have results reported to the native side.
 */
package com.zennobex.android.ucplatform;

import static com.zennobex.android.jgxcore.JSONHttpRequestTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCOrientation;

import com.zennobex.android.stubs.PaymentServer;
import com.zennobex.android.stubs.ShadowUCPlatform;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UCPlatformTest {
	private final List<String> mCalls = ShadowUCPlatform.sCalls;
	private PaymentServer mServer;
	private Activity mActivity;
	private UCGameSDK mSDK;

	@Before
	public void setUp() throws Exception
	{
		// Reset comes before defaultSDK(), so mSDK is the same instance the new platform will use.
		UCGameSDK.reset();
		mSDK = UCGameSDK.defaultSDK();
		mCalls.clear();
		mServer = new PaymentServer();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown()
	{
		mServer.stop();
	}

	private UCPlatform start()
	{
		// The ids are passed as strings and reach the SDK as the ints 11, 22 and 33.
		return new UCPlatform(mActivity, "11", "22", "33", false, mServer.getURL());
	}

	private void buy(UCPlatform platform, String item, String payId)
	{
		platform.payPurchase(item, item, "6", "http://game.example/cb", "u1", "ch1", item + " data");
		// mPaymentInfo may still hold an earlier purchase, so the wait is for this payId as custom
		// info, which shows the server order came back first.
		until(() -> mSDK.mPaymentInfo != null && payId.equals(mSDK.mPaymentInfo.mCustomInfo));
	}

	private List<String> polls()
	{
		List<String> polls = new ArrayList<String>();
		// Iterating a synchronized list needs its lock, because the server thread adds to the
		// list.
		synchronized(mServer.mPosts)
		{
			for(Map<String, String> post : mServer.mPosts)
				if("2".equals(post.get("model")))
					polls.add(post.get("payIds"));
		}
		return polls;
	}

	@Test
	public void startHandsGameParamsAndOrientationToSDK()
	{
		// With no requested orientation the SDK gets none; after a landscape request it gets
		// LANDSCAPE.
		start();
		assertNull(mSDK.mOrientation);
		assertEquals(List.of("setJavaObject()"), mCalls);
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		start();
		assertEquals(UCOrientation.LANDSCAPE, mSDK.mOrientation);
		assertEquals(11, mSDK.mGameParamInfo.mCpId);
		assertEquals(22, mSDK.mGameParamInfo.mGameId);
		assertEquals(33, mSDK.mGameParamInfo.mServerId);
	}

	@Test
	public void failedInitShowsDialogWhoseButtonFinishesActivity()
	{
		// A nonzero init code is expected to show a dialog whose positive button finishes the
		// activity.
		mSDK.mInitCode = -100;
		start();
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> mActivity.isFinishing());
	}

	@Test
	public void loginIsNotifiedThroughUpdate()
	{
		UCPlatform platform = start();
		platform.login();
		ShadowLooper.idleMainLooper();
		assertTrue(mSDK.mFloatButtonCreated);
		// Two updates report one login, and a second login is reported again at the next update.
		platform.update();
		platform.update();
		platform.login();
		platform.update();
		assertEquals(List.of("setJavaObject()", "nativeOnLoginDone(1)", "nativeOnLoginDone(1)"), mCalls);
	}

	@Test
	public void failedLoginIsNotifiedAsZero()
	{
		// Login code -10 is reported as 0, with no session and no float button.
		mSDK.mLoginCode = -10;
		UCPlatform platform = start();
		platform.login();
		ShadowLooper.idleMainLooper();
		platform.update();
		assertEquals(List.of("setJavaObject()", "nativeOnLoginDone(0)"), mCalls);
		assertFalse(platform.isLogined());
		assertFalse(mSDK.mFloatButtonCreated);
	}

	@Test
	public void logoutEndsTheSession()
	{
		UCPlatform platform = start();
		assertNull(platform.getSID());
		platform.login();
		ShadowLooper.idleMainLooper();
		assertTrue(platform.isLogined());
		assertNotNull(platform.getSID());
		platform.logout();
		ShadowLooper.idleMainLooper();
		assertFalse(platform.isLogined());
		assertNull(platform.getSID());
	}

	@Test
	public void userCenterAndFloatButtonReachTheSDK()
	{
		UCPlatform platform = start();
		platform.enterUserCenter();
		platform.showFloatButton(1);
		ShadowLooper.idleMainLooper();
		assertTrue(mSDK.mUserCenterEntered);
		assertEquals(Boolean.TRUE, mSDK.mFloatButtonVisible);
		platform.showFloatButton(0);
		ShadowLooper.idleMainLooper();
		assertEquals(Boolean.FALSE, mSDK.mFloatButtonVisible);
	}

	@Test
	public void unpaidPurchaseIsReportedAsFailed()
	{
		UCPlatform platform = start();
		platform.startPurchase(60, 3);
		// mPayCode stays -1, so the SDK answers unpaid at once and the purchase is reported with
		// status 0.
		buy(platform, "sword", "P1");
		Map<String, String> order = mServer.mOrders.get("P1");
		assertEquals("sword", order.get("itemid"));
		assertEquals("6", order.get("price"));
		assertEquals("http://game.example/cb", order.get("cburl"));
		assertEquals("u1", order.get("uid"));
		assertEquals("ch1", order.get("channel"));
		// appid carries the game id 22, not the cp id.
		assertEquals("22", order.get("appid"));
		assertEquals("u1", mSDK.mPaymentInfo.mRoleId);
		assertEquals(6f, mSDK.mPaymentInfo.mAmount, 0f);
		// A dialog was shown while ordering and is expected to be closed by now.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		platform.update();
		assertEquals(List.of("setJavaObject()", "nativeOnPurchaseDone(0, sword, P1, sword data)"), mCalls);
	}

	@Test
	public void paidPurchaseIsReportedWhenTheServerConfirmsIt()
	{
		mSDK.mPayCode = 0;
		UCPlatform platform = start();
		platform.startPurchase(1, 3);
		buy(platform, "sword", "P1");
		// The status is set only after a poll has asked for P1; then update() runs until the
		// confirmation is reported as 1.
		until(() -> polls().contains("P1"));
		mServer.setStatus("P1", 1);
		until(() -> { platform.update(); return mCalls.size() == 2; });
		assertEquals("nativeOnPurchaseDone(1, sword, P1, sword data)", mCalls.get(1));
	}

	@Test
	public void orderStatusesDecideWhatIsReportedAndAskedAgain()
	{
		mSDK.mPayCode = 0;
		UCPlatform before = start();
		buy(before, "sword", "P1");
		buy(before, "shield", "P2");
		buy(before, "bow", "P3");
		until(() -> polls().size() == 3);
		// free() leaves the three orders, all with status 3, to the next platform, and the posts
		// are cleared so only the new platform's polls are counted.
		before.free();
		mServer.mPosts.clear();
		// P1 becomes failed (2) and P3 finished (4), while P2 stays unpaid (3).
		mServer.setStatus("P1", 2);
		mServer.setStatus("P3", 4);
		UCPlatform platform = start();
		platform.startPurchase(1, 5);
		until(() -> polls().size() == 2);
		// The first poll asks for all three saved orders in any order. The second asks only for
		// P2, because the failed and finished orders are not asked again.
		assertEquals(Set.of("P1", "P2", "P3"), Set.of(polls().get(0).split(",")));
		assertEquals("P2", polls().get(1));
		// While stopped, update() reports nothing. The held result for P1 comes after the next
		// startPurchase, and P3 is not reported.
		platform.stopPurchase();
		platform.update();
		assertEquals(List.of("setJavaObject()", "setJavaObject()"), mCalls);
		platform.startPurchase(1, 5);
		platform.update();
		assertEquals("nativeOnPurchaseDone(0, sword, P1, sword data)", mCalls.get(2));
		assertEquals(3, mCalls.size());
	}

	@Test
	public void unfinishedOrdersAreReportedAgainAfterARestart()
	{
		UCPlatform platform = start();
		platform.startPurchase(60, 3);
		buy(platform, "sword", "P1");
		buy(platform, "shield", "P2");
		// P1 is finished and dropped. P2 was never finished, so the restarted platform reports it
		// on its first update.
		platform.finishPurchase("P1");
		platform.free();
		mCalls.clear();
		UCPlatform restarted = start();
		restarted.startPurchase(60, 3);
		restarted.update();
		assertEquals(List.of("setJavaObject()", "nativeOnPurchaseDone(0, shield, P2, shield data)"), mCalls);
	}

	@Test
	public void orderErrorsShowTheToastAndKeepNoOrder()
	{
		UCPlatform platform = start();
		// An empty price gets an error object with no payId from the server, and a stopped server
		// refuses the connection; both cases expect the same toast.
		platform.payPurchase("sword", "sword", "", "http://game.example/cb", "u1", "ch1", "data");
		assertNetworkError();
		mServer.stop();
		platform.payPurchase("sword", "sword", "6", "http://game.example/cb", "u1", "ch1", "data");
		assertNetworkError();
	}

	private void assertNetworkError()
	{
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		// Beyond the expected toast text, no dialog is left open and no uchistory.dat file is
		// written, since no order was made.
		assertEquals("\u7f51\u7edc\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(new File(mActivity.getFilesDir(), "uchistory.dat").exists());
		// Reset so the next check waits for a new toast.
		ShadowToast.reset();
	}

	@Test
	public void exitReachesTheSDK()
	{
		start().exit();
		assertTrue(mSDK.mExited);
	}
}

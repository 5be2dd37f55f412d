// Stand-in for the UC game SDK (a sign-in and billing service), not the real one: only the members UCPlatform calls.
// It keeps what it is asked in public fields, where a test can read it, and answers at once on the caller's thread.
// Payment answers unpaid (-1) unless a test sets mPayCode.
package cn.uc.gamesdk;

import android.app.Activity;
import android.content.Context;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import java.util.UUID;

public class UCGameSDK {
	private static UCGameSDK sDefault = new UCGameSDK();

	public int mInitCode = 0;
	public int mLoginCode = 0;
	public int mPayCode = -1;
	public GameParamInfo mGameParamInfo = null;
	public UCOrientation mOrientation = null;
	public UCCallbackListener<String> mLogoutListener = null;
	public boolean mFloatButtonCreated = false;
	public Boolean mFloatButtonVisible = null;
	public boolean mUserCenterEntered = false;
	public PaymentInfo mPaymentInfo = null;
	public boolean mExited = false;
	private String mSid = null;

	public static UCGameSDK defaultSDK()
	{
		return sDefault;
	}

	public static void reset()
	{
		sDefault = new UCGameSDK();
	}

	public void initSDK(Context context, UCLogLevel level, boolean debug, GameParamInfo info, UCCallbackListener<String> listener) throws UCCallbackListenerNullException
	{
		check(listener);
		mGameParamInfo=info;
		listener.callback(mInitCode, null);
	}

	public void setOrientation(UCOrientation orientation)
	{
		mOrientation=orientation;
	}

	public void setLogoutNotifyListener(UCCallbackListener<String> listener) throws UCCallbackListenerNullException
	{
		check(listener);
		mLogoutListener=listener;
	}

	public void login(Activity activity, UCCallbackListener<String> listener) throws UCCallbackListenerNullException
	{
		check(listener);
		if(mLoginCode==0)
			mSid=UUID.randomUUID().toString();
		listener.callback(mLoginCode, null);
	}

	public String getSid()
	{
		return mSid;
	}

	public void logout() throws UCCallbackListenerNullException
	{
		check(mLogoutListener);
		mSid=null;
		mLogoutListener.callback(0, null);
	}

	public void createFloatButton(Activity activity, UCCallbackListener<String> listener) throws UCCallbackListenerNullException, UCFloatButtonCreateException
	{
		check(listener);
		mFloatButtonCreated=true;
	}

	public void showFloatButton(Activity activity, int x, int y, boolean visible) throws UCCallbackListenerNullException
	{
		mFloatButtonVisible=visible;
	}

	public void enterUserCenter(Activity activity, UCCallbackListener<String> listener) throws UCCallbackListenerNullException
	{
		check(listener);
		mUserCenterEntered=true;
	}

	public void pay(Activity activity, PaymentInfo info, UCCallbackListener<OrderInfo> listener) throws UCCallbackListenerNullException
	{
		check(listener);
		mPaymentInfo=info;
		listener.callback(mPayCode, mPayCode==0 ? new OrderInfo() : null);
	}

	public void exitSDK()
	{
		mExited=true;
	}

	private static void check(UCCallbackListener<?> listener) throws UCCallbackListenerNullException
	{
		if(listener==null)
			throw new UCCallbackListenerNullException();
	}
}

/*
 * Connects native game code to the UCGameSDK for login, logout, the user center, the float button
 * and paid purchases. Public methods post codes to mHandler, so SDK work runs on the thread that
 * built the object. A purchase asks the payment server for an order id (model 1), stores the order
 * in mOrderList and the history file, opens SDK payment, then polls the server on a timer (model
 * 2) for pending orders, moving settled ones into mNotifyList. Each update() call hands queued
 * login and purchase results to native code, and finishPurchase drops an order the game has
 * handled.
 */
package com.zennobex.android.ucplatform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCFloatButtonCreateException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.UCOrientation;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import com.zennobex.android.jgxcore.JSONHttpRequest;
import com.zennobex.android.jgxcore.JSONHttpRequestListener;
import com.zennobex.android.jgxcore.JSONHttpRequestStub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UCPlatform {
	/**
	 * Loads the native library when the class is loaded, so the native methods declared at the end
	 * can be bound before the constructor calls setJavaObject.
	 */
	static
	{
		System.loadLibrary("ucplatform");		
	}
    
	private final String TAG="UCPlatform";
    private Boolean mDebug = false;
    /**
     * Message codes for mHandler; each one selects exactly one do method in handleMessage.
     */
    private final int kLogin = 0;
    private final int kLogout = 1;
    private final int kPay = 2;
    private final int kRequestOrderId = 3;
    private final int kRequestOrderInfo = 4;
    private final int kEnterUserCenter = 5;
    private final int kShowFloatButton = 6;
    
    /**
     * Name of the file in the app's files directory where save writes mOrderList and load reads it
     * back.
     */
    private final String mHistoryFileName = "uchistory.dat";
    
    /**
     * Default endpoint for both server calls; the constructor replaces it when its url argument is
     * not empty.
     */
    private String mRequestURL = "http://payment.example/pay/uc";
    /**
     * Holds the telephony device id, or the Wi-Fi MAC address when that is empty; it is sent as
     * the imei parameter of order requests.
     */
    private String mIMEI = "";
    private String mPackageName = "";
    private String mGVersion = "";
    private String mGameId = "";
    private Activity mMainActivity = null;
    /**
     * Set by the login callback; update reads mNeedNotifyLoginStatus, clears it and reports
     * mIsLogined to native code as 1 or 0.
     */
    private boolean mIsLogined = false;
    private boolean mNeedNotifyLoginStatus=false;
    private boolean mPendingPurchase = false;
    private JSONHttpRequest mJSONHttpRequest = null;
    /**
     * Poll delay in milliseconds and per-order query budget; startPurchase overwrites both.
     */
    private int mRequestInterval = 20000;
    private int mTryRequestCount = 10;
    private boolean mStarted = false;
    private ProgressDialog mProgressDialog = null;
    /**
     * Stub of the order-id request in flight; the listener compares against it to ignore replies
     * from requests that have been replaced.
     */
    private JSONHttpRequestStub mRequestOrder = null;
    private Timer mRequestScheduleTimer = null;
    private Handler mHandler = null;
    /**
     * Every order that has a server order id, keyed by that id; it is what save persists, and code
     * that changes it locks on it.
     */
    private Hashtable<String, PayInfo> mOrderList = new Hashtable<String, PayInfo>();
    /**
     * Orders whose status query is in flight, so one pass never asks twice for the same id.
     */
    private Hashtable<String, PayInfo> mRequestStatusList = new Hashtable<String, PayInfo>();
    /**
     * Orders with a settled outcome that wait for update to pass them to nativeOnPurchaseDone.
     */
    private Vector<PayInfo> mNotifyList = new Vector<PayInfo>();
    /**
     * The purchase between payPurchase and the SDK pay callback; the callback sets it back to
     * null.
     */
    private PayInfo mCurPayInfo = null;
    
    
	/**
	 * Order matters: mHandler must exist before any public call posts to it, load needs
	 * mMainActivity for the files directory, and setJavaObject runs last so native code sees a
	 * built object.
	 */
	public UCPlatform(Activity app,String cpid,String appid,String serverid,boolean debug,String url)
	{
		if(!TextUtils.isEmpty(url))
		{
			mRequestURL=url;
		}
		
		mDebug=debug;
		if(mDebug)
			Log.i(TAG,"UC debug");
		mGameId=appid;
	    mMainActivity=app;
	    mPackageName=mMainActivity.getPackageName();
	    
	    TelephonyManager tel = (TelephonyManager)mMainActivity.getSystemService(Activity.TELEPHONY_SERVICE);
	    if(tel!=null)
	    {
	    	// getDeviceId can return null or empty; TextUtils.isEmpty treats both as empty, which
	    	// triggers the MAC fallback.
	    	mIMEI=tel.getDeviceId();
	    }
	    
	    if(TextUtils.isEmpty(mIMEI))
	    {
	    	WifiManager wm=(WifiManager)mMainActivity.getSystemService(Activity.WIFI_SERVICE);
	        if(wm!=null)
	        {
	        	mIMEI=wm.getConnectionInfo().getMacAddress();
	        }
	    }	    	    
	    try
        {
       		// If the package lookup throws, the version is sent as "0".
       		mGVersion = mMainActivity.getPackageManager().getPackageInfo(mPackageName, 0).versionName;
        }
        catch(Exception e)
        {
        	mGVersion="0";
        }

        // Created without a Looper argument, so it handles messages on the constructing thread's
        // looper; this is how every public call reaches SDK methods on that thread.
        mHandler = new Handler()
        {
        	public void handleMessage(Message msg)
        	{
        		switch(msg.what)
        		{
        			case kLogin:
        				{
        					doLogin();
        				}
        				break;
        			case kLogout:
        				{
        					doLogout();
        				}
        				break;
        			case kPay:
        				{
        					doPay();
        				}
        				break;
        			case kRequestOrderId:
	        			{
	        				doRequestOrderId();
	        			}
	        			break;
        			case kRequestOrderInfo:
        				{
        					requestOrderInfo();
        				}
        				break;
        			case kEnterUserCenter:
        				{
        					doEnterUserCenter();
        				}
        				break;
        			case kShowFloatButton:
        				{
        					// arg1 carries the visible value given to showFloatButton.
        					doShowFloatButton(msg.arg1);
        				}
        				break;
        		}
        	}
        };
        
        mJSONHttpRequest = new JSONHttpRequest(mMainActivity,2);
	     
        doInit(cpid,appid,serverid);
        load();
        setJavaObject();
	}
	
	/**
	 * Only persists the order list; the SDK is left running until exit.
	 */
	public void free()
	{
		save();
	}
	
	public void exit()
	{
		UCGameSDK.defaultSDK().exitSDK();
	}
	
	/**
	 * When already logged in no second SDK login happens; the flag makes the next update report
	 * success again.
	 */
	public void login()
	{
		if(mIsLogined)
		{
			mNeedNotifyLoginStatus=true;	
		}
		else
			mHandler.sendEmptyMessage(kLogin);
	}
	
	public void logout()
	{
		mHandler.sendEmptyMessage(kLogout);
	}
	
	public String getSID()
	{
		return UCGameSDK.defaultSDK().getSid();
	}
	
	public boolean isLogined()
	{
		return mIsLogined;
	}
	
	public void enterUserCenter(){
		
		mHandler.sendEmptyMessage(kEnterUserCenter);
	}
	
	public void showFloatButton(int visible){
		
		mHandler.obtainMessage(kShowFloatButton, visible, 0).sendToTarget();
	}
	
	/**
	 * The interval is given in seconds, e.g. 20 becomes 20000 ms. Each stored order gets a fresh
	 * query budget, orders with an outcome from an earlier session (mStatus 0 or 1) are queued
	 * again for native code, and polling starts at once.
	 */
	public void startPurchase(int retryRequestInterval,int retryRequestCount)
	{
		mStarted=true;
		mRequestInterval=retryRequestInterval*1000;
		mTryRequestCount=retryRequestCount;
		
		mNotifyList.clear();
		
		synchronized (mOrderList) {
			Enumeration<PayInfo> eVal= mOrderList.elements();
			if(eVal!=null)
			{
				while(eVal.hasMoreElements())
				{
					PayInfo payInfo = eVal.nextElement();
					
					//reset retry count
					payInfo.mRequestCount=mTryRequestCount;	
					
					if(-1==payInfo.mStatus)
						continue;
					
					synchronized (mNotifyList) {
						mNotifyList.add(payInfo);
					}
				}
			}
		}
		
		requestOrderInfo();
	}
	
	/**
	 * productName is not kept. A new call replaces mCurPayInfo, and the order-id request runs
	 * later on the handler thread.
	 */
	public void payPurchase(String productId,String productName, String price, String cbUrl, String uid, String channelID, String userdata)
	{
		mCurPayInfo = new PayInfo();
		mCurPayInfo.mProductId=productId;
		mCurPayInfo.mPrice=price;
		mCurPayInfo.mCBURL=cbUrl;
		mCurPayInfo.mUID=uid;
		mCurPayInfo.mChannelID=channelID;
		mCurPayInfo.mUserData=userdata;
		mHandler.sendEmptyMessage(kRequestOrderId);
	}
	
	/**
	 * An unknown id does nothing; a known one is removed and the history file is rewritten, so the
	 * order is neither polled nor reported again.
	 */
	public void finishPurchase(String orderID)
	{		
		PayInfo payInfo = mOrderList.get(orderID);
		if(payInfo!=null)
		{
			synchronized (mOrderList) {				
				mOrderList.remove(orderID);
				save();
			}
		}
	}
	
	/**
	 * Only stops update from delivering purchase results; polling goes on and results keep
	 * collecting in mNotifyList.
	 */
	public void stopPurchase()
	{
		mStarted=false;
	}
	
	public void update()
	{
		if(mNeedNotifyLoginStatus)
		{
			mNeedNotifyLoginStatus=false;
			nativeOnLoginDone(mIsLogined?1:0);
		}
		// Each queued result is delivered once, then the list is emptied.
		if(mStarted)
		{
			synchronized (mNotifyList) {
				for(int i=0;i<mNotifyList.size();i++)
				{
					PayInfo payInfo = mNotifyList.elementAt(i);
					nativeOnPurchaseDone(payInfo.mStatus, payInfo.mProductId, payInfo.mOrderID, payInfo.mUserData);
				}
				mNotifyList.clear();				
			}
		}
	}

	/**
	 * Cancels any earlier order-id request so only one is in flight; the reply arrives in
	 * mRequestOrderListener with mCurPayInfo as its user data.
	 */
	private void doRequestOrderId()
	{
		if(mRequestOrder!=null)
		{
			mJSONHttpRequest.cancel(mRequestOrder);
		}
		List<NameValuePair> paramPairs;
		paramPairs = new ArrayList<NameValuePair>();
		// model 1 asks the server to create an order and return its payId.
		paramPairs.add(new BasicNameValuePair("model","1"));//pay
		paramPairs.add(new BasicNameValuePair("uid",mCurPayInfo.mUID));
		paramPairs.add(new BasicNameValuePair("itemid",mCurPayInfo.mProductId));
		paramPairs.add(new BasicNameValuePair("price",mCurPayInfo.mPrice));
		paramPairs.add(new BasicNameValuePair("cburl",mCurPayInfo.mCBURL));
		paramPairs.add(new BasicNameValuePair("channel",mCurPayInfo.mChannelID));
		paramPairs.add(new BasicNameValuePair("appid",mGameId));
		paramPairs.add(new BasicNameValuePair("subid",UCGameSDK.defaultSDK().getSid()));//subid
		paramPairs.add(new BasicNameValuePair("pkgid",mMainActivity.getClass().getPackage().getName()));
		paramPairs.add(new BasicNameValuePair("device_type","ANDK"));
		paramPairs.add(new BasicNameValuePair("imei",mIMEI));
		paramPairs.add(new BasicNameValuePair("gversion",mGVersion));
		paramPairs.add(new BasicNameValuePair("device_id",Build.MODEL));
		paramPairs.add(new BasicNameValuePair("osversion",Build.VERSION.SDK));
		
		mRequestOrder = mJSONHttpRequest.request(mRequestURL, paramPairs, mRequestOrderListener,mCurPayInfo);
		
		showProgressDialog();
	}
	
	
	/**
	 * cpid, appid and serverid must be decimal integer strings, because they are parsed with
	 * Integer.valueOf.
	 */
	private void doInit(String cpid,String appid,String serverid)
	{
	    try {
			UCGameSDK.defaultSDK().setLogoutNotifyListener(new UCCallbackListener<String>() {
				public void callback(int statuscode, String data) {
					Log.d(TAG, "setLogoutNotifyListener.Callback statusCode = " + statuscode + "  msg = " + data);
				}
			});
		} catch (UCCallbackListenerNullException e) {
		}

		// Only the exact landscape constant switches the SDK; any other requested orientation
		// keeps the SDK default.
		if (mMainActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			UCGameSDK.defaultSDK().setOrientation(UCOrientation.LANDSCAPE);
		}

			// init the game info
			try {
				GameParamInfo gpi = new GameParamInfo();
					gpi.setCpId(Integer.valueOf(cpid));
					gpi.setGameId(Integer.valueOf(appid));
					gpi.setServerId(Integer.valueOf(serverid));
				
				UCGameSDK.defaultSDK().initSDK(
						mMainActivity, UCLogLevel.DEBUG, mDebug,
						gpi, new UCCallbackListener<String>() {

							@Override
							public void callback(int code, String msg) {
								switch (code) {
								// Any code other than -100 is ignored here.
								case -100: // initialization failed
									onInitFailed();
									break;
								default:
									break;
								}
							}
						});
			} catch (UCCallbackListenerNullException e) {
				onInitFailed();
			}
	}
	 
	/**
	 * Once mIsLogined is true the callback changes nothing; code 0 marks login and creates the
	 * float button, any other code is reported to native code as failure through update.
	 */
	private void doLogin()
	{
		try {
			UCGameSDK.defaultSDK().login(mMainActivity, new UCCallbackListener<String>() {

				@Override
				public void callback(int code, String msg) {
					if (!mIsLogined) {
						switch (code) {
						case 0: // success
							mIsLogined = true;

							mNeedNotifyLoginStatus=true;
							 ucFloatButtonInit();
							break;
						default:
							mIsLogined = false;
							mNeedNotifyLoginStatus=true;
							break;
						}
					}
					}
			});
		} catch (UCCallbackListenerNullException e) {
		}
	}
	
	/**
	 * Called only after a successful login; failures are only logged.
	 */
	private void ucFloatButtonInit(){
        try {
			UCGameSDK.defaultSDK().createFloatButton(mMainActivity, new UCCallbackListener<String>() {

				@Override
				public void callback(int statuscode, String data) {
					Log.d(TAG, "floatButton.Callback statusCode == " + statuscode + "  data == "+data);
				}
			});
		} catch (UCCallbackListenerNullException e) {
			Log.d(TAG, e.toString());
		}catch(UCFloatButtonCreateException e){
			Log.d(TAG, e.toString());
		}
    }
	 
	/**
	 * Clears the flag before the SDK call, and sets no notify flag, so native code is not told
	 * about the logout.
	 */
	private void doLogout()
	{
		mIsLogined=false;
		try {
			UCGameSDK.defaultSDK().logout();
		} catch (UCCallbackListenerNullException e) {
		}
	}

	/**
	 * The server order id goes in as custom info, letting the server match the SDK payment to its
	 * order; the price string is parsed as a float, e.g. "6" gives 6.0. On success mServerStatus 0
	 * makes requestOrderInfo query the order; on failure it is queued as failed without a query.
	 */
	private void doPay()
	{
		PaymentInfo pInfo = new PaymentInfo();
		pInfo.setCustomInfo(mCurPayInfo.mOrderID);
		pInfo.setRoleId(mCurPayInfo.mUID);
		pInfo.setAmount(Float.valueOf(mCurPayInfo.mPrice));
							
		try {
			UCGameSDK.defaultSDK().pay(mMainActivity, pInfo,
					new UCCallbackListener<OrderInfo>() {

						@Override
						public void callback(int statuscode, OrderInfo orderInfo) {
							if (statuscode == 0) {
								if (mDebug) Log.i(TAG, "callback of pay, statuscode=" + statuscode);
								if(mCurPayInfo!=null)
								{
									mCurPayInfo.mServerStatus=0;
									// Start querying the order information, resetting the payment result.
									requestOrderInfo();
								}

							} else {
								if (mDebug) Log.i(TAG, "callback of pay, statuscode=" + statuscode);
								if(mCurPayInfo!=null)
								{
									mCurPayInfo.mServerStatus=2;
									mCurPayInfo.mStatus=0;
									synchronized (mNotifyList) {
										mNotifyList.add(mCurPayInfo);
									}
								}
							}
							mCurPayInfo=null;			
						}
					});
		} catch (UCCallbackListenerNullException e) {
			mCurPayInfo.mServerStatus=2;
			mCurPayInfo.mStatus=0;
			synchronized (mNotifyList) {
				mNotifyList.add(mCurPayInfo);
			}
		}
	}
	
	/**
	 * The callback result is ignored; any exception is only printed.
	 */
	private void doEnterUserCenter()
	{
		try {
			UCGameSDK.defaultSDK().enterUserCenter(mMainActivity,new UCCallbackListener<String>() {

				@Override
				public void callback(int code, String msg) {
					
				}
			});
		} catch (Exception e) {	
			e.printStackTrace();
		}
	}
	
	/**
	 * 0 hides and 1 shows the button, passing 10, 10 and the flag to the SDK; any other value does
	 * nothing.
	 */
	private void doShowFloatButton(int visible){
		
		switch(visible){
		case 0:
			try {
				UCGameSDK.defaultSDK().showFloatButton(mMainActivity, 10, 10, false);
			} catch (UCCallbackListenerNullException e) {
				e.printStackTrace();
			}
			break;
		case 1:
			try {
				UCGameSDK.defaultSDK().showFloatButton(mMainActivity, 10, 10, true);
			} catch (UCCallbackListenerNullException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The button listener is empty, but the positive button still dismisses the dialog, and the
	 * dismiss listener then finishes the activity.
	 */
	private void onInitFailed() {
		LinearLayout layout = new LinearLayout(mMainActivity);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(10, 0, 10, 0);

		TextView textview = new TextView(mMainActivity);
		textview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		textview.setTextSize(16);
		textview.setText("\u521d\u59cb\u5316\u5931\u8d25\uff0c\u7a0b\u5e8f\u5373\u5c06\u9000\u51fa\uff01");
		layout.addView(textview);

		Dialog dlg = new AlertDialog.Builder(mMainActivity).setTitle("").setView(layout)
				.setPositiveButton("\u9000\u51fa", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();

		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface paramDialogInterface) {
				mMainActivity.finish();
			}
		});
		dlg.show();
	}

	/**
	 * File layout: an int count, then per order two ints (status, server status) and five UTF
	 * strings (product, order id, callback url, channel, user data). Price and uid are not stored,
	 * and mRequestCount stays -1, which means unlimited queries until startPurchase sets a budget.
	 * A missing or short file ends loading quietly, keeping orders already read.
	 */
	private void load()
	{
		try{
			DataInputStream dis = new DataInputStream(new FileInputStream(new File(mMainActivity.getFilesDir(), mHistoryFileName)));
			int n=dis.readInt();
			for(int i=0;i<n;i++)
			{
				PayInfo payInfo = new PayInfo();
				payInfo.mStatus=dis.readInt();
				payInfo.mServerStatus=dis.readInt();
				if(-1==payInfo.mServerStatus)//unknown server status is queried again
					payInfo.mServerStatus=0;
				payInfo.mProductId=dis.readUTF();
				payInfo.mOrderID=dis.readUTF();
				payInfo.mCBURL=dis.readUTF();
				payInfo.mChannelID=dis.readUTF();
				payInfo.mUserData=dis.readUTF();
				mOrderList.put(payInfo.mOrderID, payInfo);
			}
			dis.close();
		}catch(Exception e){			
		}
	}
	
	/**
	 * Rewrites the whole file in the format load reads; errors are swallowed, so a failed write
	 * leaves no sign.
	 */
	private void save()
	{
		try{
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(mMainActivity.getFilesDir(), mHistoryFileName)));
		
			dos.writeInt(mOrderList.size());
			
			Enumeration<PayInfo> eVal= mOrderList.elements();
			if(eVal!=null)
			{
				while(eVal.hasMoreElements())
				{
					PayInfo payInfo = eVal.nextElement();			
					dos.writeInt(payInfo.mStatus);
					dos.writeInt(payInfo.mServerStatus);
					dos.writeUTF(payInfo.mProductId);
					dos.writeUTF(payInfo.mOrderID);
					dos.writeUTF(payInfo.mCBURL);
					dos.writeUTF(payInfo.mChannelID);
					dos.writeUTF(payInfo.mUserData);
				}
			}
			
			dos.flush();
			dos.close();
		}catch(Exception e){
		}
	}
	
	/**
	 * Cancels the pending timer so only one schedule exists. An order is picked when it has budget
	 * left (-1 means unlimited), its server status is 0 and it is not already in flight; the
	 * budget is spent on every pass, even when the order is not queried. With budget 10 an order
	 * is queried at most 10 times. An empty pick returns without scheduling, so polling stops
	 * until startPurchase or a successful pay starts it again.
	 */
	private void requestOrderInfo()
	{
		if(mRequestScheduleTimer!=null)
		{
			mRequestScheduleTimer.cancel();			
		}
		mRequestScheduleTimer=null;
		
		Vector<PayInfo> requestList = new Vector<PayInfo>();
		synchronized (mOrderList) {
			Enumeration<PayInfo> eVal= mOrderList.elements();
			if(eVal!=null)
			{
				while(eVal.hasMoreElements())
				{
					PayInfo payInfo = (PayInfo)eVal.nextElement();
					
					if(-1!=payInfo.mRequestCount)
					{
						if(payInfo.mRequestCount<=0)
							continue;
					}
					
					if(-1!=payInfo.mRequestCount)
					{
						--payInfo.mRequestCount;
					}
					
					if(payInfo.mServerStatus==0)
					{
						synchronized (mRequestStatusList) {
							if(mRequestStatusList.get(payInfo.mOrderID) == null)
							{
								mRequestStatusList.put(payInfo.mOrderID, payInfo);
								requestList.add(payInfo);
							}
						}
					}
				}
			}
		}
		
		if(requestList.isEmpty())
			return;
		
		// Joins the ids with commas and no trailing comma, e.g. "a,b,c".
		String orders="";
		for(int i=0;i<requestList.size();i++)
		{
			String tmp = requestList.elementAt(i).mOrderID;
			orders+=tmp;
			if(i!=(requestList.size()-1))
			{
				orders+=",";
			}
		}
		
		List<NameValuePair> paramPairs;
		paramPairs = new ArrayList<NameValuePair>();
		// model 2 asks for the status of the listed orders; requestList rides along as user data
		// so the listener can free those ids.
		paramPairs.add(new BasicNameValuePair("model","2"));
		paramPairs.add(new BasicNameValuePair("payIds",orders));
		
		mJSONHttpRequest.request(mRequestURL, paramPairs, mGetOrdersStatusListener,requestList);
	}

	/**
	 * The Timer runs on its own thread, so it only posts kRequestOrderInfo and the query runs on
	 * the handler thread.
	 */
	private void scheduleNextRequest(int time)
	{
		if(mRequestScheduleTimer!=null)
		{
			mRequestScheduleTimer.cancel();
		}
		mRequestScheduleTimer = new Timer();		
		mRequestScheduleTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(kRequestOrderInfo);
			}
		}, time);
	}
	
	/**
	 * Ignores a done reply from a replaced request. A reply with payId stores and saves the order
	 * before starting SDK payment, so a crash during payment still leaves it to poll.
	 */
	private JSONHttpRequestListener mRequestOrderListener = new JSONHttpRequestListener()
	{
		@Override
		public void OnJSONRequestDone(JSONHttpRequestStub request) {
			if(mRequestOrder==request)
			{
				mRequestOrder=null;
				if(request.mJSONObject!=null && request.mJSONObject.has("payId"))
				{
					try
					{
						mCurPayInfo.mOrderID=request.mJSONObject.getString("payId");
					}
					catch(Exception e)
					{	        		
						hideProgressDialog();
						onError();
						return;
					}
					
					synchronized (mOrderList) {
						mOrderList.put(mCurPayInfo.mOrderID, mCurPayInfo);
						save();
					}
					
					doPay();
					
					hideProgressDialog();
				}
				else
				{
					hideProgressDialog();
					onError();
				}
			}
		}

		// onError shows a toast and calls cancel, which keeps the order only if an id was already
		// assigned.
		@Override
		public void OnJSONRequestError(JSONHttpRequestStub request,
				int errorCode) {
			mRequestOrder=null;
			hideProgressDialog();
			onError();
		}

		@Override
		public void OnJSONRequestCancel(JSONHttpRequestStub request) {
			mRequestOrder=null;
			hideProgressDialog();
		}
	};
	
	/**
	 * Server codes: 1 sets mStatus 1 and 2 sets mStatus 0, and both queue the order for native
	 * code; 3 and unknown codes reset it to 0 for another query; 4 removes it. Entries missing
	 * payId or status, or with unknown ids, are skipped. A parse error stops the loop, but the
	 * in-flight release and the rescheduling below still run.
	 */
	private JSONHttpRequestListener mGetOrdersStatusListener = new JSONHttpRequestListener(){

		@Override
		public void OnJSONRequestDone(JSONHttpRequestStub request) {
			try
			{
				if(request.mJSONArray!=null)
	        	{
	        		JSONArray jsarray = request.mJSONArray;
	        		synchronized (mOrderList) {
		        		for(int i=0;i<jsarray.length();i++)
		        		{
		        			JSONObject jsobj = jsarray.getJSONObject(i);
		        			if(!jsobj.has("payId") || !jsobj.has("status"))
		        				continue;
		        			String orderid = jsobj.getString("payId");
		        			PayInfo payInfo = (PayInfo)mOrderList.get(orderid);
		        			if(payInfo!=null)
		        			{
		        				payInfo.mServerStatus=jsobj.getInt("status");
		        				switch(payInfo.mServerStatus)
		        				{
		        				case 1://success
		        					{
		        						payInfo.mStatus=1;
		        						synchronized (mNotifyList) {
		        							mNotifyList.add(payInfo);
		        						}
		        					}
		        					break;
		        				case 2://failed
		        					{
		        						payInfo.mStatus=0;
		        						synchronized (mNotifyList) {
		        							mNotifyList.add(payInfo);
		        						}
		        					}
		        					break;
		        				case 3://unpay
		        					{
		        						payInfo.mServerStatus=0;
		        					}
		        					break;
		        				case 4://finish
		        					{
		        						mOrderList.remove(orderid);
		        					}
		        					break;
		        				default:
		        					{
		        						payInfo.mServerStatus=0;
		        					}
		        				}
		        			}
		        		}
	        		}
	        	}
			}
			catch(Exception e)
			{
			}
			
			// Frees the queried ids so the next pass can ask for them again, then polls again
			// after the interval whatever the outcome.
			@SuppressWarnings("unchecked")
			Vector<PayInfo> requestlist = (Vector<PayInfo>)request.mUserData;
			if(requestlist!=null)
			{
				int n=requestlist.size();
				synchronized (mRequestStatusList) {
					for(int i=0;i<n;i++)
					{
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
					}
				}
			}
			
			scheduleNextRequest(mRequestInterval);
			
		}

		// Errors and cancels free the ids and reschedule the same way, so one failed query does
		// not end polling.
		@Override
		public void OnJSONRequestError(JSONHttpRequestStub request,
				int errorCode) {
			
			@SuppressWarnings("unchecked")
			Vector<PayInfo> requestlist = (Vector<PayInfo>)request.mUserData;
			if(requestlist!=null)
			{
				int n=requestlist.size();
				synchronized (mRequestStatusList) {
					for(int i=0;i<n;i++)
					{
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
					}
				}
			}
			
			scheduleNextRequest(mRequestInterval);
		}

		@Override
		public void OnJSONRequestCancel(JSONHttpRequestStub request) {
			
			@SuppressWarnings("unchecked")
			Vector<PayInfo> requestlist = (Vector<PayInfo>)request.mUserData;
			if(requestlist!=null)
			{
				int n=requestlist.size();
				synchronized (mRequestStatusList) {
					for(int i=0;i<n;i++)
					{
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
					}
				}
			}
			
			scheduleNextRequest(mRequestInterval);			
		}
	};
	
	/**
	 * At most one dialog exists; when the user cancels it, the field is cleared and cancel drops
	 * the pending order-id request.
	 */
	private void showProgressDialog()
	{
		if(mProgressDialog==null)
		{
			mProgressDialog=new ProgressDialog(mMainActivity);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage("\u8fde\u63a5\u4e2d...");
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					mProgressDialog=null;
					cancel();
				}
			});
			mProgressDialog.show();
		}
	}
	
	private void hideProgressDialog()
	{
		if(mProgressDialog!=null)
		{
			mProgressDialog.dismiss();
			mProgressDialog=null;
		}
	}
	
	public void ShowToast(String message)
	{
    	Toast.makeText(mMainActivity, message, Toast.LENGTH_SHORT).show();
	}
	
	private void cancel()
	{
		// An empty mOrderID means the server never returned an id, so there is nothing to keep or
		// poll.
		if(mCurPayInfo!=null && !mCurPayInfo.mOrderID.equals(""))
		{
			synchronized (mOrderList) {
				mOrderList.put(mCurPayInfo.mOrderID, mCurPayInfo);
				save();
			}
		}
		
		if(mRequestOrder!=null)
		{
			mJSONHttpRequest.cancel(mRequestOrder);
			mRequestOrder=null;
		}
	}
	
	
	
	private void onError()
	{
		ShowToast("\u7f51\u7edc\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5.");
		cancel();
	}
	
	/**
	 * mStatus is what native code receives: -1 none yet, 0 failed, 1 succeeded. mServerStatus is
	 * -1 before payment, 0 waiting for a query, and otherwise the server code. mRequestCount -1
	 * means no query limit.
	 */
	private class PayInfo{
		public static final int STATUS_FAILED = 0;
		public static final int STATUS_SUCCESSFUL = 1;
		
		public int mStatus=-1;
		public int mServerStatus=-1;
		public String mOrderID="";
		public String mProductId="";
		public String mPrice="";
		public String mUID="";
		public String mCBURL="";
		public String mChannelID="";
		public String mUserData="";
		
		public int mRequestCount=-1;
	}
	
	/**
	 * Implemented in the library loaded above; setJavaObject gives native code this object, and
	 * the other two carry results out of update.
	 */
	private native void setJavaObject();
	private native void nativeOnLoginDone(int status);
	private native void nativeOnPurchaseDone(int status, String productId, String orderId, String userData);
}

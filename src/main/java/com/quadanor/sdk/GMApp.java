/*
 * Wires a game into the GM platform. The constructor decodes the Base64 GMKey JSON into GMData,
 * loads GMConfig, then starts analytics, Facebook and two delayed checks: forced update after 3 s
 * and crash-log upload after 8 s. GMLogin, GMPay and GMActivity record the role and server into
 * static fields mirrored in gmdata, then start SDK activities on mContext with fixed request
 * codes. In Google Play payment mode the IabHelper chain runs setup, inventory query, platform
 * order, purchase flow, consumption and platform callback, ending in the static gmPayResult
 * callback. All state is static, so the constructor must run before any static getter or setter.
 */
package com.quadanor.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.quadanor.sdk.ac.GMGooglePayActivity;
import com.quadanor.sdk.ac.GMMainActivity;
import com.quadanor.sdk.ac.GMOpenViewActivity;
import com.quadanor.sdk.ac.GMPayActivity;
import com.quadanor.sdk.ac.GMWecomeActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * @Description:GMApp核心操作类
 */
public class GMApp {
	//标准参数
	static Context mContext = null;//上下文对象
	/**
	 * Key-value store behind every setter and getter; static setters dereference it, so they fail
	 * until the constructor has created it.
	 */
	private static GMData gmdata = null;//游戏缓存信息
	public static GMConfig gmConfig = null;//游戏配置信息
	private static GMDialog dialog=null;//ProgressDialog弹出填充物

	static String GameId = "";//游戏ID
	static String ConfigURL = ""; //配置文件地址
	static String PackageType = ""; //包类型

	/**
	 * Set by GMLogin: false only when a saved session was confirmed by the server, true whenever
	 * the full login screen is opened.
	 */
	public static boolean FirstLogin = true;//是否是首次登陆

	/**
	 * -----------------------------------------------------------
	 * 对象定义
	 * -----------------------------------------------------------
	 */
	private GMAPI gmapi; //对接充值API

	String PayKey = "";
	String GooglePlayKey = "";
	String MOL_Application_Code = "";
	String MOL_Secret_Key = "";

	/**
	 * -----------------------------------------------------------
	 * 返回码记录
	 * -----------------------------------------------------------
	 */
	//GM账号登录时提交的返回码
	public static final int GMLOGIN_RequestCode = 1000;
	//GM注册成功时的返回码
	public static final int GMRegister_RequestCode = 1001;
	//GM调用GM支付时的返回码
	public static final int GMPAY_RequestCode = 1002;
	//GM调用用户列表界面时的返回码
	public static final int GMUSERLIST__RequestCode = 1003;
	//GM调用GooglePlay官方支付页面时的返回码
	public static final int GMGoogplay_RequestCode = 1004;
	//GM调用载入GM账号界面时的返回码
	public static final int GMUSER_RequestCode = 10005;
	//GM调用GM平台活动界面返回码
	public static final int GMActivity_RequestCode = 1006;

	/**
	 * -----------------------------------------------------------
	 * 支付必备参数记录
	 * -----------------------------------------------------------
	 */
	static int RoleLevel;//当前游戏的等级
	static String ServerId = "";//当前游戏的服务器ID
	static String ItemCode;//当前支付的ItemCode
	static String RoleName;//当前游戏的角色名称
	static String Extra = ""; //当前游戏的拓展信息，如：区服名称
	static String RoleId = ""; //当前游戏的角色ID
	static String OrderSN = ""; //支付流水订单号

	/**
	 * -----------------------------------------------------------
	 * 支付回调信息
	 * -----------------------------------------------------------
	 */
	public static GMInterface.GMPayResult gmPayResult = null;

	/**
	 * Written by the forced-update check when the config asks for an update; CheckCrashLog skips
	 * the crash prompt while it equals 1.
	 */
	static int isUpdateClient = 0;
	
	/**
	 * @功能描述:GM初始化入口
	 * @param mContext
	 * @param GMKey
	 */
	public GMApp(Context mContext, String GMKey,String PackageType) {
		// Assigns the static field, so the newest GMApp's context is used by every static helper;
		// it must be an Activity because later calls cast it to start screens.
		this.mContext = mContext;

		//启用程序崩溃
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(mContext);

		//初始化数据对象
		gmdata = new GMData(mContext);
		
		// Any exception inside aborts the remaining steps, leaving gmapi, dialog, Facebook and
		// both delayed checks unset; it is only logged.
		try {
			//保存GMKey信息
			String keysJson = GMEncrypt.Base64Decoding(GMKey);
			// GMKey must decode to a JSON object; every top-level key is stored as a string in
			// gmdata, which is where PayKey and GooglePlayKey are later read from.
			JSONObject json = new JSONObject(keysJson);
			Iterator it = json.keys();
			while (it.hasNext()) {
				String key = it.next().toString();
				gmdata.set(key, json.getString(key));
			}
			// A null or empty package type falls back to "googleplay" before being stored.
			if(PackageType==null||PackageType.equals("")||PackageType.length()==0){PackageType="googleplay";}
			gmdata.set("PackageType", PackageType);

			// GameId and ConfigURL are required: getString throws when either is missing, which
			// skips the rest of initialization.
			GameId = json.getString("GameId"); //游戏ID
			ConfigURL = json.getString("ConfigURL"); //配置文件读取地址
			this.PackageType = PackageType; //包类型
			
			//启用GM配置文件信息（从ConfigURL中读取）
			gmConfig = new GMConfig(mContext);
			// gmConfig is built before CheckCrashLog and CheckForcedUpdate because their delayed
			// tasks read it.
			gmConfig.checkVersion();
			
			//检测是否有Crash日志，如果有则提示用户上传
			CheckCrashLog();
			
			//初始化GM充值API接口
			gmapi = new GMAPI(mContext);
			//GM统计API服务：激活
			gmapi.Analysis_AdWords("activation");

			//初始化加载框
			dialog = new GMDialog(mContext);

			//FaceBook初始化
			FacebookSdk.sdkInitialize(mContext.getApplicationContext());
			AppEventsLogger.activateApp(mContext);

			//检测是否需要强制更新客户端
			CheckForcedUpdate();
		
		} catch (Exception e) {
			// The caller is not notified of a failed init; only this log line records it.
			Log.d("GMInit", "GMLog_ Init Error:" + e.getMessage());
		}
	}
	
	/**
	 * @功能描述:GM平台登陆接口
	 * @param Extra
	 * @param ServerId
	 */
	public void GMLogin(String Extra,String ServerId){
		setServerId(ServerId);
		setExtra(Extra);
		
		//验证上次登陆
		GMUsersManage users = new GMUsersManage(mContext); //初始化用户管理类
		// A non-empty map means an earlier login was saved and may be resumed.
		Map<String, String> GMCurrentLogin = users.getCurrentLogin(""); //获得当前用户登录账号内容
		if (GMCurrentLogin != null && GMCurrentLogin.size() > 0) {
			// AddTime is in milliseconds and the timeout in seconds; with AddTime 1,000,000 and
			// timeout 3600 the session counts as valid until 4,600,000 ms. A missing AddTime makes
			// Long.valueOf throw.
			long AddTime = Long.valueOf(GMCurrentLogin.get("AddTime"));
			if (AddTime+(getGMConfig().getLoginTimeout()*1000L)>=System.currentTimeMillis()){
				//需要判断用户登录的状态是否有效
				gmapi= new GMAPI(mContext);
				dialog.LoadShow(mContext.getString(Comm.getStringResIDByName(mContext,"Loading")));
				// The saved UserKey is checked by the server: success opens the welcome screen
				// with Action "AgainLogin", failure falls back to the full login screen; both
				// report through GMLOGIN_RequestCode.
				gmapi.GMUserStatus(GMCurrentLogin.get("UserKey"),new GMAPI.APIResult() {
					@Override
					public void OnSuccess(Object Data) {
						dialog.dismiss();

						//非新手登录
						FirstLogin = false;

						//封装参数
						Intent ref = new Intent();
						ref.putExtra("Action", "AgainLogin");
						ref.setClass(mContext, GMWecomeActivity.class);
						((Activity)mContext).startActivityForResult(ref,GMLOGIN_RequestCode);
					}
					@Override
					public void OnError(String Msg) {
						dialog.dismiss();

						//首次登陆
						FirstLogin = true;

						//封装参数
						Intent ref = new Intent();
						ref.setClass(mContext,GMMainActivity.class);
						((Activity)mContext).startActivityForResult(ref,GMLOGIN_RequestCode);
					}
				});
			}else{
				//超时，不启用自动登录
				FirstLogin = true;
				Intent ref = new Intent();
				ref.setClass(mContext,GMMainActivity.class);
				((Activity)mContext).startActivityForResult(ref,GMLOGIN_RequestCode);
			}
		}else{
			//无历史记录
			FirstLogin = true;
			Intent ref = new Intent();
			ref.setClass(mContext,GMMainActivity.class);
			((Activity)mContext).startActivityForResult(ref,GMLOGIN_RequestCode);
		}
	}
	
	/**
	 * @功能描述:GMPay接口
	 * @param RoleId
	 * @param RoleName
	 * @param RoleLevel
	 */
	public void GMPay(String ItemCode,String ServerId,String RoleId, String RoleName, int RoleLevel,String Extra,GMInterface.GMPayResult result){
		Log.i("GMApp", String.format("----GMLog_CP传入参数---- ItemCode=%s  ServerId=%s  RoleId=%s  RoleName=%s  RoleLevel=%s  Extra=%s  ",
				ItemCode,ServerId,RoleId,RoleName,RoleLevel,Extra));

		//记录支付回调接口
		gmPayResult = result;

		// Each setter writes both the static field and gmdata, so the getters can reload a value
		// from gmdata when the field is empty.
		setItemCode(ItemCode);	
		setRoleId(RoleId);
		setRoleName(RoleName);
		setRoleLevel(RoleLevel);
		setServerId(ServerId);
		setExtra(Extra);
		
		//将角色数据保存到本地
		GMUsersManage users = new GMUsersManage(mContext);
		users.SaveRoleInfo(RoleName, RoleLevel);

		// Mode 1 runs Google Play in-app billing here; mode 2 and any other value open their own
		// activities, whose result returns under GMPAY_RequestCode.
		int PaymentMode = gmConfig.getPaymentMode();
		if (PaymentMode == 1) {//官方支付
			OpenGooglePlay();
		} else if (PaymentMode == 2) {//基于Google平台的第3方支付
			Intent ref = new Intent();
			ref.setClass(mContext,GMGooglePayActivity.class);
			((Activity)mContext).startActivityForResult(ref,GMPAY_RequestCode);
		} else {//基于网站平台的第3方支付
			Intent ref = new Intent();
			ref.setClass(mContext,GMPayActivity.class);
			((Activity)mContext).startActivityForResult(ref,GMPAY_RequestCode);
		}
	}
	
	/** 
	 * @功能描述:GM活动调用的接口
	 * @param ServerId
	 * @param RoleId
	 */
	public void GMActivity(String ServerId,String RoleId, String RoleName, int RoleLevel){
		setRoleId(RoleId);
		setRoleName(RoleName);
		setRoleLevel(RoleLevel);
		setServerId(ServerId);

		//封装提交URL参数
		String Url=getGMConfig().getGMShareURL();
		GMUsersManage usersManage = new GMUsersManage(mContext);
		String UserKey = usersManage.getLoginUserKey();

		//加载GMConfig配置文件中的参数
		Map<String, String> Config=getGMConfig().getConfig();
		if (Config!=null){
			for(String key:Config.keySet()){
				String value=Config.get(key);
				Url=Url.replace("["+key+"]",value==null?"":value);
			}
		}

		//加载GMData配置文件中的参数
		GMData gmdata=new GMData(mContext);
		Map<String, String> Data=gmdata.getConfig();
		if (Data!=null){
			for(String key:Data.keySet()){
				String value=Data.get(key);
				Url=Url.replace("["+key+"]",value==null?"":Uri.encode(value));
			}
		}

		//加载运行时所需环境数据
		Url = Url.replace("[UserKey]", UserKey); //当前登录用户唯一应标
		Url = Url.replace("[RoleId]", RoleId); //当前角色Id
		Url = Url.replace("[ServerId]", ServerId);//当前服务器ID
		Url = Url.replace("[RoleName]", Uri.encode(RoleName)); //角色名称
		Url = Url.replace("[RoleLevel]", String.valueOf(RoleLevel)); //角色等级
		Url = Url.replace("[Lang]", mContext.getResources().getConfiguration().locale.getLanguage()); //语言

		//去掉未被替换的[参数]占位符
		String kv[] = Url.split("&");
		for (String k : kv) {
			int startIndex = k.indexOf("[");
			int endIndex = k.indexOf("]");
			if (startIndex > -1 && endIndex > -1) {
				Url = Url.replace(k.substring(startIndex, endIndex + 1), "");
			}
		}

		// The finished URL and request code are handed to GMOpenViewActivity, which reports back
		// under GMActivity_RequestCode.
		Intent ref = new Intent();
		ref.putExtra("URL", Url);
		ref.putExtra("RequestCode", GMActivity_RequestCode);
		ref.setClass(mContext,GMOpenViewActivity.class);
		((Activity)mContext).startActivityForResult(ref,GMActivity_RequestCode);
	}

	/**
	 * @功能描述:Google Play接口
	 */
	public void OpenGooglePlay(){
		//检测网络状态
		if(Comm.checkNetworkState(mContext)==false){
			// Without a network nothing is started and gmPayResult is not called.
			dialog.Task(mContext.getString(Comm.getStringResIDByName(mContext,"NetworkError")));
		}else{
			//初始化Google In-app billing
			Log.i("Google支付", "GMLog_" + "初始化");
			// GooglePlayKey comes from the GMKey JSON copied into gmdata by the constructor; a new
			// helper is built on every call.
			mIabHelper = new IabHelper(mContext, gmdata.get("GooglePlayKey"));
			
			// enable debug logging (for a production application, you should
			// set this to false).
			mIabHelper.enableDebugLogging(true);

			// Setup is asynchronous; only on success is the inventory queried for the single
			// current ItemCode, with the answer delivered to mGotInventoryListener.
			mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						dialog.Task(mContext.getString(Comm.getStringResIDByName(mContext,"setup_isSuccess")) + result);
					} else {//in-app billing成功
						Log.i("Google支付", "GMLog_" + "in-app biling成功,查询商品信息");
						dialog.LoadShow(mContext.getString(Comm.getStringResIDByName(mContext,"Loading")));
						ArrayList<String> GooglePlayItemList = new ArrayList<String>();
						GooglePlayItemList.add(getItemCode()); //添加支付商品ItemCode
						mIabHelper.queryInventoryAsync(mGotInventoryListener, GooglePlayItemList);
					}
				}
			});
		}
	}

	/**
	 * @功能描述:关闭支付
	 * 
	 * @param Result
	 *            0成功1失败或取消
	 * @param OrderSN
	 *            内部支付流水号
	 */
	private void ClosePay(int Result, String OrderSN) {
		// gmPayResult must already have been set by GMPay; success passes the platform order
		// number, any other Result passes "fail".
		if (Result == 0) { 
			//成功 
			gmPayResult.OnSuccess(OrderSN);
		} else { 
			//失败或取消
			gmPayResult.OnError("fail");
		}
	}
	
	/**
	 * @功能描述:统计API服务：InApp
	 */
	public void Analysis_InApp(){ gmapi.Analysis_InApp(); }

	/**
	 * @功能描述:统计API服务，游戏退出时调用
	 */
	public void Analysis_ExitApp(){ gmapi.Analysis_ExitApp();}

	/**
	 * @功能描述:统计API服务，角色或者服务器变化时调用
	 * @param ServerId
	 * @param RoleId
	 */
	public void Analysis_InGame(String ServerId, String RoleId,String RoleName, int RoleLevel){

		// Updates role and server state, stores the role locally and reports it, in the same order
		// GMPay uses.
		setRoleId(RoleId);
		setRoleName(RoleName);
		setRoleLevel(RoleLevel);
		setServerId(ServerId);
		
		//将角色数据保存到本地
		GMUsersManage users = new GMUsersManage(mContext);
		users.SaveRoleInfo(RoleName, RoleLevel);
	
		gmapi.Analysis_InGame(RoleId,RoleName,RoleLevel);
	}

	/**
	 * @功能描述:检测是否需要强制更新客户端
	 */
	private void CheckForcedUpdate(){
		// new Handler() binds to the constructor thread's looper, so that thread must have one;
		// the check runs 3000 ms later, after GMConfig has had time to load.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					String ForcedUpdateInfo = gmConfig.getForcedUpdateInfo();
					Log.e("GMApp", "GMLog_ 强制更新信息：" + ForcedUpdateInfo);
					if (ForcedUpdateInfo != null && !ForcedUpdateInfo.equals("") && ForcedUpdateInfo.length() > 0) {
						JSONObject json = new JSONObject(ForcedUpdateInfo);
						// A zero isUpdateClient means no update is required and nothing else is
						// read.
						int isUpdateClient = json.getInt("isUpdateClient");
						if (isUpdateClient != 0) {
							GMApp.isUpdateClient = isUpdateClient;
							int VersionCode = Comm.getAppVersionCode(mContext);
							// The app exits when its version is not above the minimum: with
							// VersionCode 5 and UpdateMiniTargetVersion 5 the browser opens and
							// the process ends, with 6 it continues.
							int UpdateMiniTargetVersion = json.getInt("UpdateMiniTargetVersion");
							//当前版本不高于最低要求版本时，打开更新地址并退出程序
							if (VersionCode <= UpdateMiniTargetVersion) {
								String UpdateClientUrl = json.getString("UpdateClientUrl");
								Comm.OpenDefaultBrowser(mContext, UpdateClientUrl);
								// The update URL is opened first, then the process is killed and
								// System.exit follows.
								android.os.Process.killProcess(android.os.Process.myPid());
								System.exit(1);
							}
						}
					}
				} catch (Exception e) {
					Log.e("GMApp", "GMLog_ 强制更新发生错误：" + e.getMessage());
				}
			}
		}, 3000);
	}
	
	/**
	 * -----------------------------------------------------------
	 * 内部接口
	 * -----------------------------------------------------------
	 */
	//Google Play支付组件
	  public static IabHelper mIabHelper = null;
	  /**
	   * Handles the inventory answer: an owned item whose payload equals the current OrderSN is
	   * consumed; otherwise a platform order is created and the Google purchase flow is launched
	   * with that order number.
	   */
	  IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			//进度条关闭
			dialog.dismiss();

			if (result.isFailure()) {
				Log.i("Google支付", "GMLog_" + "查询商品信息失败");
				dialog.Task(mContext.getResources().getString(Comm.getStringResIDByName(mContext,"query_inventory")) + result);
			} else {
				// 查询是否含有订单
				SkuDetails skuDetails = inventory.getSkuDetails(getItemCode());
				if(skuDetails!= null){
					Log.i("Google支付", "GMLog_" + "QueryInventoryFinishedListener|Title=" + skuDetails.getTitle());
					Purchase itemPurchase = inventory.getPurchase(getItemCode());
					// OrderSN is the platform order number from the last order, so only a purchase
					// made for that order is consumed here.
					if (itemPurchase != null && OrderSN.equals(itemPurchase.getDeveloperPayload())) {
						Log.i("Google支付", "GMLog_" + "查询到有相同的物品，开始进行消耗，OrderSN"+OrderSN+",DeveloperPayload="+itemPurchase.getDeveloperPayload());
						mIabHelper.consumeAsync(inventory.getPurchase(getItemCode()), mConsumeFinishedListener); //进行商品消耗
					}else{
						Log.i("Google支付", "GMLog_" + "查询商品成功,GM平台开始下单");
						dialog.LoadShow(mContext.getString(Comm.getStringResIDByName(mContext,"Paying")));
						// An empty channel order id is sent when no purchase of this item is
						// owned.
						String ChannelOrderSN=itemPurchase==null?"":itemPurchase.getOrderId();
						gmapi.GMPay_CreateOrder(GMAPI.GMPayType.CT_Google手機支付,ChannelOrderSN, new GMAPI.APIResult() {
							public void OnSuccess(Object Data) {
								//平台下单成功
								dialog.dismiss();

								// The platform order number becomes OrderSN, which is passed as
								// the developer payload and checked again when the purchase
								// finishes.
								OrderSN = Data.toString();

								Log.i("Google支付", "GMLog_" + "平台下单成功");
								//************调用GooglePlay官方支付流程***************
								final Thread purchaseThread = new Thread(new Runnable() {
									public void run() {
										Log.i("Google支付", "GMLog_" + "GooglePlay开始购买");
										// The purchase result reaches mPurchaseFinishedListener
										// only when the helper handles the activity result for
										// GMGoogplay_RequestCode.
										mIabHelper.launchPurchaseFlow((Activity) mContext, getItemCode(), GMGoogplay_RequestCode, mPurchaseFinishedListener, OrderSN);
									}
								});
								purchaseThread.start();  
							}
							public void OnError(String Msg) {
								//平台下单失败
								dialog.dismiss();
								dialog.Task(Msg);
							}
						});
					}
				}else{
					dialog.Task(mContext.getResources().getString(Comm.getStringResIDByName(mContext,"query_inventory")) + result);
				}
			}
		}
	  };

	// Callback for when a purchase is finished
	  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				// Checks run in order: a billing failure, then a developer payload other than
				// OrderSN, then a SKU equal to the current ItemCode; a purchase for any other SKU
				// does nothing.
				if (result.isFailure()) {
					dialog.Task(mContext.getString(Comm.getStringResIDByName(mContext,"purchase_failure")));
				}
			
				else if (!OrderSN.equals(purchase.getDeveloperPayload())) {
					dialog.Task(mContext.getString(Comm.getStringResIDByName(mContext,"purchase_failure_verify")));
				}
				else if (purchase.getSku().equals(getItemCode())) {
					//立即消耗产品
					mIabHelper.consumeAsync(purchase, mConsumeFinishedListener); //进行商品消耗
					
					//*****添加GM平台支付结单通知操作
					dialog.LoadShow(mContext.getString(Comm.getStringResIDByName(mContext,"GMPayCallback")));
					Log.i("Google支付", "GMLog_" + "支付完成，GM平台进行结单操作");
					// Consumption and the platform callback start together; the callback sends the
					// platform order number, the Google order id and the raw purchase JSON.
					gmapi.GMPay_Callback(GMAPI.GMPayType.CT_Google手機支付, OrderSN,purchase.getOrderId(), purchase.getOriginalJson(), new GMAPI.APIResult() {
						@Override
						public void OnSuccess(Object Data) {
							dialog.dismiss();

							//成功
							Log.i("Google支付", "GMLog_" + "支付完成，提交回调数据到平台");
							// After the platform accepts the callback, a delayed status check is
							// scheduled and the game is told of success with the platform order
							// number.
							GMPay_CheckResult(OrderSN);

							ClosePay(0,OrderSN);
						}

						@Override
						public void OnError(String Msg) {
							//失败
							Log.i("Google支付", "GMLog_" + "支付完成，GM平台结单失败，Msg="+Msg);
							dialog.dismiss();
							dialog.Task(Msg);
						}
					});
				}
			}
		};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// The consumption outcome is only logged or shown; it does not change the payment result
		// already reported.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {//消耗成功
				Log.i("Google支付", "GMLog_" + "消耗成功");
			} else {//消耗失败
				Log.i("Google支付", "GMLog_" + "消耗失败");
				dialog.Task(mContext.getString(Comm.getStringResIDByName(mContext,"consume_failure")) + result);
			}
		}
	};
	  
	/**
	 * @功能描述:支付成功后续检测消息
	 * 
	 * @param OrderSN
	 */
	public static void GMPay_CheckResult(String OrderSN) {
		// The static OrderSN is updated first, so the delayed task queries the latest order; the
		// task is posted to the main looper 5000 ms later, so it works from any calling thread.
		GMApp.OrderSN = OrderSN;

		//延时5秒后检查支付结果（回调线程上也可调用，在主线程执行）
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.i("支付检测", "GMLog_" + "检查支付结果");

				// Being static, this method builds its own dialog and API objects instead of using
				// the instance ones.
				final GMDialog dialog = new GMDialog(mContext);

				final GMAPI gmapi = new GMAPI(mContext);
				// Only the string "2" counts as a successful payment; any other value or an error
				// shows "payment fail".
				gmapi.GMPay_Result(GMApp.OrderSN, new GMAPI.APIResult() {
					@Override
					public void OnSuccess(Object Data) {
						//支付成功
						if (Data.equals("2")) {
							Log.i("支付检测", "GMLog_" + "支付成功");
							dialog.Task(mContext.getString(Comm.getStringResIDByName(mContext,"PaySuccess")));
						} else {
							Log.i("支付检测", "GMLog_" + "支付失败");
							dialog.Task("payment fail");
						}
					}

					@Override
					public void OnError(String Msg) {
						Log.i("支付检测", "GMLog_" + "支付失败");
						dialog.Task("payment fail");
					}
				});
			}
		}, 5000);
	}

	//--------------获取配置信息-----------------
	/**
	 * @功能描述:获取GM配置文件参数
	 * 
	 * @return
	 */
	public static GMConfig getGMConfig() {
		// Created lazily from mContext when the constructor has not run or its config failed.
		if (gmConfig == null ) {
			gmConfig = new GMConfig(mContext);
		}
		return gmConfig;
	}
	
	/**
	 * @功能描述:获取游戏ID
	 * 
	 * @return
	 */
	public static String getGameId() {
		// The gmdata fallback applies only when GameId is null, not when it is empty.
		if(GameId==null){GameId = gmdata.get("GameId");}
		return GameId;
	}
	protected static String getPayKey() {
		return gmdata.get("PayKey");
	}
	/**
	 * @功能描述:获取配置文件地址
	 * 
	 * @return
	 */
	protected static String getConfigURL() {
		if(ConfigURL==null){ConfigURL = gmdata.get("ConfigURL");}
		return ConfigURL;
	}

	/**
	 * @功能描述:获取包类型
	 * 
	 * @return
	 */
	public static String getPackageType() {
		if(PackageType==null){PackageType = gmdata.get("PackageType");}
		return PackageType;
	}
	
	/**
	 * @功能描述:设置服务器ID
	 * 
	 * @param ServerId
	 */
	public static void setServerId(String ServerId) {
		// A null or empty server id is stored as "0".
		if(ServerId==null||ServerId.equals("")||ServerId.length()<=0){ServerId="0";}
		GMApp.ServerId = ServerId;
		gmdata.set("ServerId", ServerId);
	}

	/**
	 * @功能描述:设置拓展数据
	 * 
	 * @param Extra
	 */	
	public static void setExtra(String Extra) {
		GMApp.Extra = Extra;
		gmdata.set("Extra", Extra);
	}
	
	/**
	 * @功能描述:设置ItemCode
	 * 
	 * @param ItemCode
	 */
	public static void setItemCode(String ItemCode) {
		GMApp.ItemCode = ItemCode;
		gmdata.set("ItemCode", ItemCode);
	}
	
	/**
	 * @功能描述:设置角色ID
	 * 
	 * @param RoleId
	 */
	public static void setRoleId(String RoleId) {
		GMApp.RoleId = RoleId;
		gmdata.set("RoleId", RoleId);
	}

	/**
	 * @功能描述:设置角色名称
	 * 
	 * @param RoleName
	 */
	public static void setRoleName(String RoleName) {
		GMApp.RoleName = RoleName;
		gmdata.set("RoleName", RoleName);
	}

	/**
	 * @功能描述:设置角色等级
	 * 
	 * @param RoleLevel
	 */
	public static void setRoleLevel(int RoleLevel) {
		GMApp.RoleLevel = RoleLevel;
		gmdata.set("RoleLevel", String.valueOf(RoleLevel));
	}
	

	/**
	 * @功能描述:获取服务器ID
	 * 
	 * @return
	 */
	public static String getServerId() {
		// The string getters share one rule: an empty static field is reloaded from gmdata and
		// cached.
		if(ServerId==null||ServerId.equals("")||ServerId.length()<=0){
			ServerId=gmdata.get("ServerId");
		}
		return ServerId;
	}

	/**
	 * @功能描述:获取拓展数据
	 * 
	 * @return
	 */
	public static String getExtra() {
		if(Extra==null||Extra.equals("")||Extra.length()<=0){
			Extra=gmdata.get("Extra");
		}
		return Extra;
	}
	
	/**
	 * @功能描述:获取ItemCode
	 * 
	 * @return
	 */
	public static String getItemCode() {
		if(ItemCode==null||ItemCode.equals("")||ItemCode.length()<=0){
			ItemCode=gmdata.get("ItemCode");
		}
		return ItemCode;
	}
	
	/**
	 * @功能描述:获取角色ID
	 * 
	 * @return
	 */
	public static String getRoleId() {
		if(RoleId==null||RoleId.equals("")||RoleId.length()<=0){
			RoleId=gmdata.get("RoleId");
		}
		return RoleId;
	}
	
	/**
	 * @功能描述:获取角色名称
	 * 
	 * @return
	 */
	public static String getRoleName() {
		if(RoleName==null||RoleName.equals("")||RoleName.length()<=0){
			RoleName=gmdata.get("RoleName");
		}
		return RoleName;
	}

	/**
	 * @功能描述:获取角色等级
	 * 
	 * @return
	 */
	public static int getRoleLevel() {
		if(RoleLevel==0){
			// Level 0 triggers a reload; a missing stored value makes Integer.valueOf throw.
			RoleLevel=Integer.valueOf(gmdata.get("RoleLevel"));
		}
		return RoleLevel;
	}
	
	/**
	 * -----------------------------------------------------------
	 * 崩溃日志上传
	 * -----------------------------------------------------------
	 */
	private File file;
	/**
	 * Looks for a crash log 8000 ms after start and, depending on the config, asks the user to
	 * upload it or deletes it.
	 */
	public void CheckCrashLog(){
		//延时检查是否存在Crash日志文件
		final Handler mhandler = new Handler();
		// The 8000 ms delay falls after the 3000 ms forced-update check, so isUpdateClient is
		// already set when an update is pending.
		new Handler().postDelayed(new Runnable() {  
		     public void run() { 
				if (isUpdateClient != 1){
					// The log file path is fixed and is kept in the file field for the dialog
					// buttons and upLog.
					file = new File("/sdcard/GMLog/GMLogCrash.log");
					if (file.exists()) {
						//如果有错误Crash记录，则提示用户是否上传日志
						if(getGMConfig().getGMCrashLogStatus() == 1 ){
							// The prompt is posted through mhandler, whose looper is the thread
							// that called CheckCrashLog; its buttons upload, delete, or keep the
							// log for the next start.
							mhandler.post(new Runnable() {  
							      public void run() {  
							    	 String Title=mContext.getString(Comm.getStringResIDByName(mContext,"Crash_DialogTitle"));
							    	 String Message=mContext.getString(Comm.getStringResIDByName(mContext,"Crash_DialogMessage"));
							         new AlertDialog.Builder(mContext)
							            .setTitle(Title)
							         .setMessage(Message)
							         .setPositiveButton(mContext.getString(Comm.getStringResIDByName(mContext,"Crash_DialogBtn1")), new DialogInterface.OnClickListener() {
							             public void onClick(DialogInterface dialog, int which) {
							            	 upLog();
							             }
							         }).setNeutralButton(mContext.getString(Comm.getStringResIDByName(mContext,"Crash_DialogBtn3")), new DialogInterface.OnClickListener() {
							             public void onClick(DialogInterface dialog, int which) { 
							            	 file.delete(); 
							             }  
							         }).setNegativeButton(mContext.getString(Comm.getStringResIDByName(mContext,"Crash_DialogBtn2")), new DialogInterface.OnClickListener() {
							             public void onClick(DialogInterface dialog, int which) {}
							         }).show();
							      }  
							});
						}else{
							// When the config does not ask for the prompt, the log is deleted
							// without asking.
							file.delete();
							file=null;
						}
					}
				}
		      }  
		}, 8000);
			
	}
	
		
	/**
	 * Uploads the crash log on a background thread and deletes it only after the upload reports
	 * success.
	 */
	private void upLog() {
		new Thread(new Runnable(){
			public void run() {
					FTP ftp = null;
					try {
						ftp = new FTP();
						
						GMUsersManage userManage=new GMUsersManage(mContext);
						long UserId = userManage.getLoginUserId();
						
						// The remote name joins GameId, locale country, a yyyyMMddHHmmss timestamp
						// and user id, e.g. GameId 12, country TW, user 7 give
						// "12_TW_<timestamp>_7.log".
						String NewFileName=GameId+"_"+mContext.getResources().getConfiguration().locale.getCountry()+"_"+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+"_"+UserId+".log";
						ftp.uploadSingleFile(file,"/Android",NewFileName,new FTP.UploadProgressListener() {  
						        public void onUploadProgress(String currentStep,long uploadSize,File file) {  
						            // 上传步骤 
						        	if(currentStep.equals("ftp文件上传成功")){
						        		// The log is deleted only when the listener reports the
						        		// upload-succeeded step.
						        		file.delete();
						        	}else if(currentStep.equals("ftp文件正在上传")){
						        		long fileSize=file.length();
						        		// Progress percent is uploaded bytes over file size: 512
						        		// of 2048 bytes logs 25%.
						        		float num = (float) uploadSize / fileSize;  
							             int result = (int) (num *100);
							             Log.i("FTP",  "GMLog_-----上传---" +result +"%" );
						        	}
						        }
						 });
					} catch (IOException e) {
						// On an IOException the log file stays on disk, so the prompt appears
						// again on a later start.
						Log.e("FTP","GMLog_"+e.getMessage());
					}
			}
		}).start();
		
	}

}

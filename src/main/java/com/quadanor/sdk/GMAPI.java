/*
 * Builds query strings for a game platform's login, account status, balance, payment and analytics
 * endpoints, sends each request on a new background thread, and reports the outcome through
 * APIResult. Most requests end with the shared tail from getConfigString, which is built once and
 * kept in a static field. The instance fields APIURL, APIRESULT and Hash carry a request from the
 * method that builds it to the thread it starts. Pay calls follow a fixed order: build the
 * content, hash it into Hash, set the URL and callback, then call GMPayRequest. Every callback
 * runs on the worker thread.
 */
package com.quadanor.sdk;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GMAPI {
		
	/**
	 * Used for string resource lookup, user storage, and as the context passed to the Comm HTTP
	 * helpers.
	 */
	private Context mContext=null;
	/**
	 * Set by the method that builds a request and read later by its worker thread; GMLogin appends
	 * it to its empty-response error message.
	 */
	private String APIURL=null;
	/**
	 * Worker threads read this field when they finish rather than keeping a copy, so the most
	 * recent assignment on this instance receives every pending result.
	 */
	private APIResult APIRESULT;
	/**
	 * Holds HashEncrypt's output from the pay methods; GMPayRequest sends it as the only POST
	 * field.
	 */
	private String Hash="";
	
	/**
	 * Appended to the concatenated AuthCode before the MD5 that forms Sign in GMOtherLogin.
	 */
	private String Key="YOUR_SIGN_KEY";
	
	/**
	 * Static, so every instance shares the first built tail; on an encoding failure it holds ""
	 * and is never rebuilt, because only null triggers a build.
	 */
	private static String ConfigString=null;
	/**
	 * Static handoff from Analysis_AdWords to its thread; a second call before the thread runs
	 * changes the value that thread substitutes.
	 */
	private static String AdWordsAction="";//用来区分事件
	
	 /**
	  * TypeId values sent to LoginPass.ashx; GMLoginTypeId is also stored as RegType by Login.
	  */
	 public static final int GMFBLoginTypeId = 1;
	  public static final int GMGuestLoginTypeId = 1001;
	  public static final int GMLoginTypeId = 1003;
	  
	/**
	 * 请求回调
	 */
	public interface APIResult
	{
		/**
		 * Receives the response's "data" value, OrderSN, or "" depending on the caller, always
		 * from a background thread.
		 */
		public void OnSuccess(final Object Data);
		
		/**
		 * Receives a localized resource string, a literal message, or "" from GMUserStatus.
		 */
		public void OnError(final String Msg);
	}
	
	/**
	 * 选择支付商
	 *
	 */
	public enum GMPayType{
		/**
		 * toString returns the numeric code, so formatting a constant with %s sends the number:
		 * CT_MOL手機支付 becomes "16".
		 */
		CT_Google手機支付(13),
		CT_MyCard手機支付(14),
		CT_MOL手機支付(16);
		
		private int nCode;
	 
	    private GMPayType(int _nCode) {
	        this.nCode = _nCode;
	    }
	 
	    @Override
	    public String toString() {
	        return String.valueOf(this.nCode);
	    }
	}
	
	public GMAPI(Context context)
	{
		mContext=context;
		
	}
	
	/**
	 * 一键登录
	 * @param User
	 * @param Pass
	 * @param context
	 */
	public static void Login(final String User,final String Pass,final Context context,final GMDialog dialog)
	{
		// Shows a loading dialog and runs GMLogin; success stores the account, logs an event and
		// finishes the caller. The context must be an Activity, and only JSONException is caught
		// here.
		dialog.LoadShow(context.getString(Comm.getStringResIDByName(context, "Logining")));
		GMAPI Api=new GMAPI(context);
		Api.GMLogin(User, Pass, new APIResult(){

			@Override
			public void OnSuccess(Object Data) {
				dialog.dismiss();
				try{						
					// Data must be a JSON object with UserId, UserSign and UserKey; if a key is
					// missing, getString throws before anything is saved and the dialog shows the
					// message.
					JSONObject jobj=new JSONObject(Data.toString());
					GMUsersManage usersMgr=new GMUsersManage(context);
					ContentValues cv=new ContentValues();
					cv.put("UserId",jobj.getString("UserId"));
					cv.put("UserSign",jobj.getString("UserSign"));
					cv.put("UserKey",jobj.getString("UserKey"));
					cv.put("UserName", User);
					cv.put("Password", Pass);
					cv.put("RegType", GMLoginTypeId);
					// Saves the account keyed by user name, so a later GMLogin for the same name
					// can read UserKey back through GetUserKey.
					usersMgr.Save(cv);	
					
					/*灌注登入事件*/
					Bundle params = new Bundle();
					params.putString("UserId",jobj.getString("UserId"));
					AppEventsLogger logger = AppEventsLogger.newLogger(context);
					// Logs a "GM Login" event with the UserId through the Facebook app events
					// logger.
					logger.logEvent("GM Login",params);
					
					// On a first login the caller receives UserId and UserSign as result extras;
					// otherwise it gets RESULT_OK with no data.
					if(GMApp.FirstLogin)
					{
						Intent resultIntent = new Intent();
						resultIntent.putExtra("UserId", jobj.getString("UserId"));
						resultIntent.putExtra("UserSign", jobj.getString("UserSign"));
						((Activity)context).setResult(Activity.RESULT_OK, resultIntent);
						((Activity)context).finish();
					}
					else
					{
						((Activity)context).setResult(Activity.RESULT_OK, null);
						((Activity)context).finish();
					}
				}catch(JSONException e){
					// A JSON failure leaves the Activity open and shows the parse message in the
					// dialog.
					Log.e("GMSDKLogin","GMLog_"+e.getMessage());
					dialog.Task("Login Error："+e.getMessage());
				}
			}

			@Override
			public void OnError(String Msg) {
				dialog.dismiss();
				// Msg comes straight from GMLogin's error mapping, for example "Error code:7".
				dialog.Task(Msg);
			}});
	}
		
	
	/**
	 * 用户帐号密码登入
	 * @param User
	 * @param Pass
	 * @param APIResult
	 */
	public void GMLogin(final String User,final String Pass,APIResult APIResult)
	{
		// Builds the query for LoginPass.ashx; only the user name is URL-encoded, and the other
		// values go in as they are.
		StringBuffer Content=new StringBuffer();
		Content.append(String.format("TypeId=%d", GMLoginTypeId));
		Content.append(String.format("&U=%s",Uri.encode(User)));
		//密码放在POST内容中，不进入URL
		final List<BasicNameValuePair> params=new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("P",Pass));
		GMUsersManage usersMgr=new GMUsersManage(mContext);
		// Looks up a key saved by an earlier Login under this user name and sends it with the
		// login.
		String UserKey = usersMgr.GetUserKey(User);
		Content.append(String.format("&UserKey=%s",UserKey));		
		Content.append(String.format("&AdsId=%s","0"));
		Content.append(String.format("&ServerId=%s",GMApp.getServerId()));		
		// Extra is Base64-encoded here and in the pay builders, but it is sent raw by BalancePay
		// and AnalysisURLBuild.
		Content.append(String.format("&Extra=%s",GMEncrypt.Base64EnCoding(GMApp.getExtra())));		
		Content.append(String.format("&%s",getConfigString()));
		
		String Domain = GMApp.getGMConfig().getAPIDomain();
		// If no API domain is configured, default settings are loaded so the URL below has a host.
		if(Domain == null||Domain.equals("")||Domain.length() <= 0)
		{
			GMApp.getGMConfig().setDefaultConfig();
		}
		APIURL=String.format("%s/API/User/LoginPass.ashx?%s", GMApp.getGMConfig().getAPIDomain(),Content.toString());
		APIRESULT=APIResult;
		new Thread(new Runnable(){
			public void run(){
				// POSTs the P field to the URL that carries the query string.
				String JsonString = Comm.HTTPClient_POST(mContext,APIURL,params);
				// A null or empty response reports the generic error text with the full request
				// URL appended.
				if(JsonString!=null&&!JsonString.equals("")&&JsonString.length()>0)
				{					
					JSONObject json;
					try {
						json = new JSONObject(JsonString);
						// Code 0 passes "data" on; codes 1 to 3 map to api_loginerror1 to 3; any
						// other code, for example 7, gives "Error code:7".
						int code=json.getInt("code");
						switch(code)
						{
							case 0:
									APIRESULT.OnSuccess(json.get("data"));break;									
							case 1:
									APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "api_loginerror1")));break;
							case 2:
									APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "api_loginerror2")));break;
							case 3:
									APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "api_loginerror3")));break;
							default:
									APIRESULT.OnError("Error code:" + code);break;
						}
					} catch (Exception e) {
						// Any exception inside the try, including a missing "code" or an exception
						// thrown by the callback's OnSuccess, produces "Json Error", so a failing
						// OnSuccess can be followed by OnError.
						APIRESULT.OnError("Json Error");
					}				
				}
				else
					APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "Error")) + APIURL);
			}
		}).start();
	}

	/**
	 * Passes an empty UserId, so UserKey is looked up under "" and the signature is built only
	 * from the Facebook values.
	 */
	public void GMFBLogin(String FBId,String FBEmail,String FBToken_for_business,APIResult APIResult) throws UnsupportedEncodingException{
		GMOtherLogin(GMFBLoginTypeId,"",FBId, FBEmail,FBToken_for_business, APIResult);
	}
	
	
	/**
	 *  設備登入
	 *  
	 * @param Guest
	 * @param APIResult
	 */
	public void GMGuestLogin(String Guest,APIResult APIResult) throws UnsupportedEncodingException
	{
		// The guest string is sent as U and alone forms AuthCode, because the Facebook arguments
		// are empty.
		GMOtherLogin(GMGuestLoginTypeId,Guest,"","","",APIResult);
	}
	
	 /**
	  * Shared GET login for the Facebook and guest types. All string arguments must be non-null
	  * because isEmpty is called on them.
	  */
	 private void GMOtherLogin(int TypeId,String UserId,String FBId,String FBEmail,String FBToken_for_business,APIResult APIResult)throws UnsupportedEncodingException
	{
		String url = String.format("%s/API/User/LoginPass.ashx", GMApp.getGMConfig().getAPIDomain());
		if (url != null && url != ""){
			StringBuffer Content=new StringBuffer();
			Content.append(String.format("TypeId=%d", TypeId));
			Content.append(String.format("&U=%s", Uri.encode(UserId)));
			GMUsersManage usersMgr=new GMUsersManage(mContext);
			String UserKey = usersMgr.GetUserKey(UserId);
			Content.append(String.format("&UserKey=%s",UserKey));
			
			// AuthCode starts as UserId, is replaced by FBId when that is present, then the email
			// and token are appended: FBId "42", email "a@b", token "t" gives "42a@bt", and guest
			// "g1" gives "g1".
			String AuthCode = UserId;
			if (!FBId.isEmpty()){
				Content.append(String.format("&FBId=%s",Uri.encode(FBId)));
				AuthCode = FBId;
			}
			
			if (!FBEmail.isEmpty())
			{
				Content.append(String.format("&FBEmail=%s",Uri.encode(FBEmail)));
				AuthCode += FBEmail;
			}
			
			if (!FBToken_for_business.isEmpty()){
				Content.append(String.format("&FBToken_for_business=%s",Uri.encode(FBToken_for_business)));
				AuthCode += FBToken_for_business;
			}
			
			Content.append(String.format("&AdsId=%s", "0"));
			Content.append(String.format("&ServerId=%s",GMApp.getServerId()));
			// Sign is the uppercase MD5 of AuthCode followed by Key.
			Content.append(String.format("&Sign=%s", GMEncrypt.MD5(AuthCode + Key).toUpperCase()));
			
			Content.append(String.format("&Extra=%s",GMEncrypt.Base64EnCoding(GMApp.getExtra())));
			Content.append(String.format("&%s",getConfigString()));
			
			APIURL=String.format("%s?%s", url,Content.toString());
			APIRESULT=APIResult;
			new Thread(new Runnable(){
				public void run(){
					// Uses GET, unlike GMLogin's POST, so every value travels in the URL.
					String JsonString = Comm.HTTPClient_GET(mContext,APIURL);
					if (JsonString != null && JsonString.length() > 0){					
						JSONObject json;
						try {
							json = new JSONObject(JsonString);
							int code=json.getInt("code");
							
						
							// Code 3 reports the literal "Sign Error"; every other non-zero code
							// and every parse failure gives the generic Error text without the
							// URL.
							switch(code){
							case 0:
									APIRESULT.OnSuccess(json.get("data"));break;									
							case 1:
									APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "api_loginerror1")));break;
							case 2:
									APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "api_loginerror2")));break;
							case 3:
									APIRESULT.OnError("Sign Error");break;
							default:
									APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "Error")));break;
							}}catch (Exception e) {
								
							APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "Error")));
							}		
					}				
					else
						APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "Error")));
				}}).start();
		}else{
			Log.e("otherlogin","GMLog_ 登入連接不存在");
		}

	}

	/**
	 * Checks a user key's status. The mapping is inverted: code 1 calls OnSuccess(""), while 0 and
	 * any other code call OnError(""), so callers can only tell the outcome, not its reason.
	 */
	public void GMUserStatus(final String UserKey,APIResult APIResult)
	{
		APIRESULT=APIResult;
		new Thread(new Runnable(){
			public void run(){
				// Built on the worker thread, and UserKey is inserted without encoding.
				String URL = String.format("%s/API/User/GetUserKeyStatus.ashx?userkey=%s", GMApp.getGMConfig().getAPIDomain(),UserKey);
				String JsonString = Comm.HTTPClient_GET(mContext,URL);
				if(JsonString!=null&&JsonString.length()>0)
				{					
					JSONObject json;
					try {
						json = new JSONObject(JsonString);
						int code=json.getInt("code"); 
						switch(code)
						{
							case 0:
									APIRESULT.OnError("");break;
							case 1:
									APIRESULT.OnSuccess("");break;
							default:
									APIRESULT.OnError("");break;
						}
					} catch (Exception e) {
						APIRESULT.OnError("");
					}								
				}
				else
					APIRESULT.OnError("");
			}
		}).start();
	}
	
	/**
	 * Runs synchronously and returns the full pay page URL, or "" if any step throws, for example
	 * when the pay type list is not valid JSON.
	 */
	public String BuildPayUrl()
	{
		String result="";
		try {
			String Url = GMApp.getGMConfig().getPayURL();
			StringBuffer Content=new StringBuffer();
			GMUsersManage usersMgr=new GMUsersManage(mContext);
			String UserKey = usersMgr.getLoginUserKey();
			// Joins with "&" if the configured URL already has a query, otherwise with "?".
			if(Url.indexOf("?")>=0)
			{
				Content.append(String.format("%s&UserKey=%s",Url,UserKey));
			}
			else
			{
				Content.append(String.format("%s?UserKey=%s",Url,UserKey));
			}
			Content.append(String.format("&ServerId=%s", GMApp.getServerId()));
			Content.append(String.format("&ItemCode=%s", GMApp.getItemCode()));			
			//RoleId,RoleName,RoleLevel
			Content.append(String.format("&RoleId=%s", GMApp.getRoleId()));
			// RoleName is the only role value encoded here.
			Content.append(String.format("&RoleName=%s", Uri.encode(GMApp.getRoleName())));
			Content.append(String.format("&RoleLevel=%s", GMApp.getRoleLevel()));
			
			//處理PayType 
			String PayTypeList="";
			// Reads the country of the current locale to pick the pay types.
			String Country=mContext.getResources().getConfiguration().locale.getCountry();
			
			// The list is a JSON object keyed by country: with {"TW":"13,14","Default":"13"}, TW
			// yields "13,14" and US falls back to "13"; a missing Default gives "".
			JSONObject json=new JSONObject(GMApp.getGMConfig().getPayTypeList());
			if(json!=null){				
				if(json.opt(Country)!=null){
					PayTypeList=json.optString(Country);
				}else{
					PayTypeList=json.optString("Default");
				}
			}
			
			// The chosen list is inserted without encoding.
			Content.append(String.format("&PayTypeList=%s", PayTypeList));
			// A config value that is not set is formatted by %s as the text "null".
			Content.append(String.format("&isSelectGame=%s", GMApp.getGMConfig().get("isSelectGame")));
			Content.append(String.format("&isSelectPackage=%s", GMApp.getGMConfig().get("isSelectPackage")));
			Content.append(String.format("&isSelectArea=%s", GMApp.getGMConfig().get("isSelectArea")));
			Content.append(String.format("&isSelectCard=%s", GMApp.getGMConfig().get("isSelectCard")));
			Content.append(String.format("&Extra=%s", GMEncrypt.Base64EnCoding(GMApp.getExtra())));
			// The millisecond timestamp makes each built URL differ.
			Content.append(String.format("&_t=%s", System.currentTimeMillis()));
			Content.append(String.format("&%s",getConfigString()));
			
			result=Content.toString();
		} catch (Exception e) {
			Log.e("GMSDK", "GMLog_ BuildPayUrl error:"+e.getMessage());
		}
		return result;
	}
	
	/**
	 * 創角餘額支付
	 * @param APIResult
	 */
	public void	BalancePay(APIResult APIResult)
	{
		// Posts a balance payment as form fields and returns the new OrderSN through OnSuccess.
		APIRESULT=APIResult;
		new Thread(new Runnable(){
			public void run(){
				List<BasicNameValuePair> params=new LinkedList<BasicNameValuePair>();
				// Assigned on the worker thread, unlike most other methods, which set APIURL
				// before starting the thread.
				APIURL = String.format("%s/API/Pay/Recharge.ashx",GMApp.getGMConfig().getAPIDomain());
				GMUsersManage usersMgr=new GMUsersManage(mContext);
				String UserKey = usersMgr.getLoginUserKey();
				params.add(new BasicNameValuePair("UserKey",UserKey));
				params.add(new BasicNameValuePair("GameId", GMApp.getGameId()));
				params.add(new BasicNameValuePair("SystemId",String.valueOf(GMApp.getGMConfig().getSystemId())));
				params.add(new BasicNameValuePair("ServerId", GMApp.getServerId()));
				// PayId is always "1".
				params.add(new BasicNameValuePair("PayId","1"));	
				params.add(new BasicNameValuePair("ItemCode", GMApp.getItemCode()));
				params.add(new BasicNameValuePair("RoleId", GMApp.getRoleId()));
				params.add(new BasicNameValuePair("RoleName", GMApp.getRoleName()));
				params.add(new BasicNameValuePair("RoleLevel", String.valueOf(GMApp.getRoleLevel())));
				// Extra is sent raw here, not Base64-encoded.
				params.add(new BasicNameValuePair("Extra", GMApp.getExtra()));
				params.add(new BasicNameValuePair("_t", String.valueOf(System.currentTimeMillis())));
				
				String JsonString =Comm.HTTPClient_POST(mContext,APIURL,params);
				if(JsonString!=null&&JsonString.length()>0)
				{					
					JSONObject json;
					try {
						
						json = new JSONObject(JsonString);
						int code=json.getInt("code"); 
						
						// Code 0 reads data.OrderSN. Codes above 100 share one message. Any other
						// code picks a resource by name: 5 gives "api_balanceerror5" and -1 gives
						// "api_balanceerror-1".
						if(code==0)
								APIRESULT.OnSuccess(json.getJSONObject("data").get("OrderSN"));
						else if(code>100)
								APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "api_balanceerrorDaYu100")));
						else
							//按错误代码取对应提示
							APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "api_balanceerror"+String.valueOf(code))));
					} catch (Exception e) {
						// A parse failure, or a failure while reading data.OrderSN, gives the
						// generic Error text.
						APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "Error")));
					}								
				}
				else
					APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "Error")));
			}
		}).start();
	}

	/**
	 * 获取帐户剩余金额
	 * @param APIResult
	 */
	public void getBalance(APIResult APIResult)
	{
		// Fetches the logged-in user's remaining cash; code 0 passes "data" on, and anything else
		// gives the generic Error text.
		APIRESULT=APIResult;
		new Thread(new Runnable(){
			public void run(){
				// The [UserKey] placeholder is filled on the next lines with the logged-in user's
				// key, without encoding.
				APIURL = String.format("%s/API/User/GetUserCash.ashx?userkey=[UserKey]", GMApp.getGMConfig().getAPIDomain());
				GMUsersManage usersMgr=new GMUsersManage(mContext);
				String UserKey = usersMgr.getLoginUserKey();
				APIURL=APIURL.replace("[UserKey]", UserKey);
				
				String JsonString =Comm.HTTPClient_GET(mContext,APIURL);				
				if(JsonString!=null&&JsonString.length()>0)
				{					
					JSONObject json;
					try {
						
						json = new JSONObject(JsonString);
						int code=json.getInt("code"); 
						
						switch(code)
						{
							case 0:
									APIRESULT.OnSuccess(json.get("data"));break;
							default:
									APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "Error")));break;
						}
					} catch (Exception e) {
						APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "Error")));
					}								
				}
				else
					APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "Error")));
			}
		}).start();
	}
	
	/**
	 * 创建订单
	 * @param PayType
	 * @param ChannelOrderSN
	 * @param APIResult
	 */
	public void GMPay_CreateOrder(GMPayType PayType,String ChannelOrderSN,APIResult APIResult)
	{
		// Builds the unencoded create-order content that HashEncrypt then protects; no value here
		// is URL-encoded.
		StringBuffer Content=new StringBuffer();
		Content.append("Action=create");
		
		GMUsersManage usersMgr=new GMUsersManage(mContext);
		String UserKey = usersMgr.getLoginUserKey();
		Content.append(String.format("&UserKey=%s",UserKey));
		
		Content.append(String.format("&ServerId=%s",GMApp.getServerId()));		
		// PayType formats as its numeric code through GMPayType.toString.
		Content.append(String.format("&PayType=%s",PayType));
		Content.append(String.format("&ChannelOrderSN=%s",ChannelOrderSN));
		Content.append(String.format("&ItemCode=%s",GMApp.getItemCode()));	
		Content.append(String.format("&RoleId=%s",GMApp.getRoleId()));
		Content.append(String.format("&RoleName=%s",GMApp.getRoleName()));
		Content.append(String.format("&RoleLevel=%s",GMApp.getRoleLevel()));		
		Content.append(String.format("&Extra=%s",GMEncrypt.Base64EnCoding(GMApp.getExtra())));		
		// The hash key comes from GMApp.getPayKey, and the config tail is passed separately to
		// HashEncrypt.
		GMEncrypt encrypt=new GMEncrypt(GMApp.getPayKey());
		this.Hash=encrypt.HashEncrypt(Content.toString(),this.getConfigString());
		this.APIURL=GMApp.getGMConfig().getPayAPIURL();
		this.APIRESULT=APIResult;		
		// Must run last, because its thread reads Hash, APIURL and APIRESULT from the fields set
		// just above.
		GMPayRequest();
	}
	
	/**
	 * 请求回调
	 * @param PayType
	 * @param OrderSN
	 * @param ChannelOrderSN
	 * @param Verify
	 * @param APIResult
	 */
	public void GMPay_Callback(GMPayType PayType,String OrderSN,String ChannelOrderSN,String Verify,APIResult APIResult)
	{
		// Same construction as GMPay_CreateOrder, adding OrderSN and the channel's Verify value
		// and leaving out ItemCode.
		StringBuffer Content=new StringBuffer();
		Content.append("Action=callback");
		
		GMUsersManage usersMgr=new GMUsersManage(mContext);
		String UserKey = usersMgr.getLoginUserKey();
		Content.append(String.format("&UserKey=%s",UserKey));
		
		Content.append(String.format("&ServerId=%s",GMApp.getServerId()));
		Content.append(String.format("&PayType=%s",PayType));
		Content.append(String.format("&OrderSN=%s",OrderSN));
		Content.append(String.format("&ChannelOrderSN=%s",ChannelOrderSN));
		Content.append(String.format("&RoleId=%s",GMApp.getRoleId()));
		Content.append(String.format("&RoleName=%s",GMApp.getRoleName()));
		Content.append(String.format("&RoleLevel=%s",GMApp.getRoleLevel()));		
		Content.append(String.format("&Verify=%s",Verify));		
		Content.append(String.format("&Extra=%s",GMEncrypt.Base64EnCoding(GMApp.getExtra())));		
		GMEncrypt encrypt=new GMEncrypt(GMApp.getPayKey());
		this.Hash=encrypt.HashEncrypt(Content.toString(),this.getConfigString());
		this.APIURL=GMApp.getGMConfig().getPayAPIURL();
		this.APIRESULT=APIResult;		
		GMPayRequest();
	}
	
	/**
	 * 获取支付结果
	 * @param OrderSN
	 * @param APIResult
	 */
	public void GMPay_Result(String OrderSN,APIResult APIResult)
	{
		// Only the action and OrderSN go into the hashed content.
		StringBuffer Content=new StringBuffer();
		Content.append("Action=payresult");
		Content.append(String.format("&OrderSN=%s",OrderSN));
		GMEncrypt encrypt=new GMEncrypt(GMApp.getPayKey());
		this.Hash=encrypt.HashEncrypt(Content.toString(),this.getConfigString());
		this.APIURL=GMApp.getGMConfig().getPayAPIURL();
		this.APIRESULT=APIResult;		
		GMPayRequest();
	}	

	/**
	 * Posts Hash to APIURL. Code 0 passes "data" on; the listed codes pick a resource by name, so
	 * 22 gives "api_payapierror22"; unlisted codes such as 7 give "error code:7".
	 */
	protected void GMPayRequest()
	{
		new Thread(new Runnable(){
			public void run(){
				List<BasicNameValuePair> params=new LinkedList<BasicNameValuePair>();
				// Reads Hash through the outer instance when the thread runs, not when
				// GMPayRequest is called.
				params.add(new BasicNameValuePair("Hash", GMAPI.this.Hash));			
				String JsonString =Comm.HTTPClient_POST(mContext,APIURL,params);
				if(JsonString!=null&&JsonString.length()>0)
				{					
					JSONObject json;
					try {
						
						json = new JSONObject(JsonString);
						int code=json.getInt("code"); 
						
						switch(code)
						{
							case 0:
									APIRESULT.OnSuccess(json.get("data"));break;
							case 1:
									APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "api_payapierror"+code)));break;
							case 2:
									APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "api_payapierror"+code)));break;
							case 3:
									APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "api_payapierror"+code)));break;
							case 4:
									APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "api_payapierror"+code)));break;
							case 5:
									APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "api_payapierror"+code)));break;
							case 10:
									APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "api_payapierror"+code)));break;
							case 11:
									APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "api_payapierror"+code)));break;
							case 20:
									APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "api_payapierror"+code)));break;
							case 22:
									APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "api_payapierror"+code)));break;
							case 23:
									APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "api_payapierror"+code)));break;
							case 100:
									APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "api_payapierror"+code)));break;
							case 101:
									APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "api_payapierror"+code)));break;
							default:
									APIRESULT.OnError("error code:" + code);break;
						}
					} catch (Exception e) {
						APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "Error")));
					}								
				}
				else
					APIRESULT.OnError(mContext.getString(Comm.getStringResIDByName(mContext, "Error")));
			}
		}).start();
		
	}
	
	/**
	 * Analysis AdWords
	 * @param Action
	 */
	public void Analysis_AdWords(String Action)
	{		
		// Fills the placeholders [Action], [Rdid], [SystemId], [BundleId] and [appversion] in the
		// configured URL, inserting the values unencoded. The response is only logged and no
		// callback is made.
		AdWordsAction=Action;
		new Thread(new Runnable(){
			public void run(){
				String AdwordsAnalysis_URL= GMApp.getGMConfig().getAdwordsAnalysis_URL();
				String Rdid = Comm.getAdID(mContext);
				AdwordsAnalysis_URL=AdwordsAnalysis_URL.replace("[Action]",AdWordsAction).replace("[Rdid]",Rdid).replace("[SystemId]",String.valueOf(GMApp.getGMConfig().getSystemId())).replace("[BundleId]",mContext.getPackageName()).replace("[appversion]", Comm.getAppVersionName(mContext));
				String JsonString = Comm.HTTPClient_GET(mContext,AdwordsAnalysis_URL);
				if(JsonString!=null&&JsonString.length()>0)
				{
					Log.i("GMSDK_Analysis", "GMLog_ GMSDK_Analysis=" + JsonString);
				}
			}
		}).start();
	}
	
	/**
	 * 充值
	 */
	public void Analysis_InApp()
	{
		new Thread(new Runnable(){
			public void run(){
				// Uses whatever otherData holds at run time: empty until Analysis_InGame or
				// Analysis_ExitApp has filled it.
				String JsonString = Comm.HTTPClient_GET(mContext,AnalysisURLBuild("InAppNum",otherData));
				if(JsonString!=null&&JsonString.length()>0)
				{
					Log.i("GMSDK_Analysis", "GMLog_ " + JsonString);
				}
			}
		}).start();		
	}
	
	/**
	 * 退出APP
	 */
	public void Analysis_ExitApp()
	{
		GMUsersManage usersMgr=new GMUsersManage(mContext);
		String UserKey = usersMgr.getLoginUserKey();
		// Adds to the current map, keeping any role keys from Analysis_InGame; the key must be
		// non-null because Hashtable rejects null values.
		otherData.put("UserKey", UserKey);
		
		new Thread(new Runnable(){
			public void run()
			{
				String JsonString = Comm.HTTPClient_GET(mContext,AnalysisURLBuild("ExitAppNum",otherData));
				if(JsonString!=null&&JsonString.length()>0)
				{
					Log.i("GMSDK_Analysis", "GMLog_ " + JsonString);
				}
			}
		}).start();
	}
	/**
	 * 开通游戏账号
	 */
	public void Analysis_OpenRegister()
	{
		new Thread(new Runnable(){
			public void run()
			{
				// Passes null, so only config, local and fixed placeholders are filled, and any
				// other placeholder is stripped.
				String JsonString = Comm.HTTPClient_GET(mContext,AnalysisURLBuild("OpenRegNum",null));
				if(JsonString!=null&&JsonString.length()>0)
				{
					Log.i("GMSDK_Analysis", "GMLog_ " + JsonString);
				}
			}
		}).start();
	}
	/**
	 * 在游戏中
	 */
	Map<String, String> otherData=new Hashtable<String, String>();
	/**
	 * Replaces the shared otherData map with the user and role values, so keys left from earlier
	 * calls are dropped; Analysis_InApp and Analysis_ExitApp later reuse this map.
	 */
	public void Analysis_InGame(String RoleId, String RoleName, int RoleLv)
	{
		otherData=new Hashtable<String, String>();
		GMUsersManage usersMgr=new GMUsersManage(mContext);
		String UserKey = usersMgr.getLoginUserKey();
		otherData.put("UserKey", UserKey);
		otherData.put("RoleId", RoleId);
		otherData.put("RoleLv",String.valueOf(RoleLv));
		otherData.put("RoleName", RoleName);
		new Thread(new Runnable(){
			public void run()
			{
				String JsonString = Comm.HTTPClient_GET(mContext,AnalysisURLBuild("InGameNum",otherData));
				if(JsonString!=null&&JsonString.length()>0)
				{
					Log.i("GMSDK_Analysis", "GMLog_ " + JsonString);
				}
			}
		}).start();	
	}
	
	/**
	 * Fills bracketed placeholders in turn from otherData (encoded), GMGConfig's config (raw),
	 * local GMData (encoded), then ServerId and Extra (raw). A placeholder filled by an earlier
	 * source is already gone, so the earlier source wins.
	 */
	public String AnalysisURLBuild(String Action,Map<String, String> otherData)
	{
		String Url=GMApp.getGMConfig().getAnalysisURL();
		Url=Url.replace("[Action]",Action);
		
		if(otherData!=null)//其他参数不固定
		{
			for (String key : otherData.keySet()) {
				String value = otherData.get(key);
				String sFind="["+key+"]";
				
				if(value==null)
					value="";
				// Each placeholder is replaced at every place it occurs.
				Url=Url.replace(sFind,Uri.encode(value));					
			}
		}
		
		Map<String, String> Config= GMApp.getGMConfig().getConfig();	
		if(Config!=null)//配置参数固定及可预知
		{
			for (String key : Config.keySet()) {
				String value = Config.get(key);
				String sFind="["+key+"]";
				
				if(value==null)
					value="";
				Url=Url.replace(sFind,value);					
			}
		}
		
		GMData gmdata = new GMData(mContext);//加入本地参数
		Map<String, String> Data= gmdata.getConfig();
		if(Data!=null)//配置参数固定及可预知
		{
			for (String key : Data.keySet()) {
				String value = Data.get(key);
				String sFind="["+key+"]";
				
				if(value==null)
					value="";
				Url=Url.replace(sFind,Uri.encode(value));					
			}
		}
		
		
		
		/* 以下为动态变量，若在Other|Config均未找到则需要自行替换 */
		Url=Url.replace("[ServerId]", GMApp.getServerId());
		// Extra is inserted raw, unlike the Base64 form used in the login and pay requests.
		Url=Url.replace("[Extra]", GMApp.getExtra());
		
		//去除未替换的占位符
		String[] kv = Url.split("&");
		for(String k : kv)
		{
			int leftIdx = k.indexOf("[");
			int rightIdx = k.indexOf("]");
			if(leftIdx>-1&&rightIdx>-1)
			Url=Url.replace(k.substring(leftIdx,rightIdx + 1),"");
		}
		
		return Url;
	}
	
	
	/**
	 * Builds the shared tail on first use; later calls return the cached string, so locale or
	 * config changes after that are not reflected.
	 */
	protected String getConfigString()
	{
		if(ConfigString==null){
			try {
				
				StringBuffer Content=new StringBuffer();
				Content.append(String.format("GameId=%s", GMApp.getGameId()));
				Content.append(String.format("&SystemId=%d", GMApp.getGMConfig().getSystemId()));
				
				// URL-encodes release, model and brand joined by "|": "14|ModelX|BrandY" becomes
				// "14%7CModelX%7CBrandY".
				String Version=URLEncoder.encode(String.valueOf(Build.VERSION.RELEASE) + "|" + String.valueOf(Build.MODEL) + "|" + String.valueOf(Build.BRAND),"utf-8");
				Content.append(String.format("&Version=%s", Version));
				
				Content.append(String.format("&Copartner=%s", GMApp.getGMConfig().getCopartner()));
				Content.append(String.format("&Lang=%s", mContext.getResources().getConfiguration().locale.getLanguage()));
				Content.append(String.format("&Country=%s", mContext.getResources().getConfiguration().locale.getCountry()));
				Content.append(String.format("&PackageName=%s", mContext.getPackageName()));
				
				
				//CP开关
				String Debug=GMApp.getGMConfig().get("Debug");
				// Appends Debug only when it is "1" or "true" in any case; "TRUE" is sent as
				// Debug=TRUE, and "0" or anything else is left out.
				if(!(Debug==null||Debug.equals("")||Debug.length()<0||Debug.equals("0"))&&(Debug.equals("1")||Debug.toLowerCase().equals("true"))){
					Content.append(String.format("&Debug=%s", Debug));
				}
				
				ConfigString=Content.toString();
				
			} catch (UnsupportedEncodingException e) {
				Log.e("GMSDK", "GMLog_ "+e.getMessage());
				// Callers still append "&" plus this value, so a failure leaves a trailing "&" in
				// their query.
				ConfigString="";
			}
		}
		return ConfigString;
	}

	
}

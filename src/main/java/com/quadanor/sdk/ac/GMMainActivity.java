/*
 * Entry screen for signing in: registration and account login run as child activities, while
 * Facebook and guest sign-in call the server from here. Both direct sign-ins end the same way. The
 * server's JSON gives UserId, UserSign and UserKey, which GMUsersManage saves with a name, an
 * empty password and a RegType. An app event is then logged, a new user triggers the "registered"
 * AdWords call, and the activity finishes with RESULT_OK. onActivityResult relays results from the
 * child screens and from the Facebook login flow, which needs FBcallbackManager to exist by then.
 */
package com.quadanor.sdk.ac;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quadanor.sdk.Comm;
import com.quadanor.sdk.GMAPI;
import com.quadanor.sdk.GMApp;
import com.quadanor.sdk.GMDialog;
import com.quadanor.sdk.GMUsersManage;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class GMMainActivity extends Activity
{

	/**
	 * Static so the nested callbacks can reach the activity through GMMainActivity.mContext; it is
	 * reassigned on every onCreate.
	 */
	private static Context mContext;
	private GMDialog dialog;
	/**
	 * Holds the register result's name, or the device ANDROID_ID during guest login, which the
	 * success callback later saves.
	 */
	private String UserName = "";
	private String Password = "";

	private AccessToken FBaccessToken;
	private CallbackManager FBcallbackManager;
	private String FBId;
	private String FBEmail;
	private static String FBToken_for_business;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		// The Facebook SDK is initialised before any view is built, so LoginManager and
		// AppEventsLogger are ready when the buttons are pressed.
		FacebookSdk.sdkInitialize(getApplicationContext());// facebook sdk
		setContentView(Comm.getLayoutResIDByName(mContext, "activity_gmmain"));

		this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		dialog = new GMDialog(mContext);

	}

	/**
	 * 注册
	 *
	 * @param v
	 */
	public void btnreg(View v)
	{
		setVisible(false);
		Intent ref = new Intent();
		ref.putExtra("Action", "Reg");
		ref.setClass(mContext, GMUserActivity.class);
		startActivityForResult(ref, GMApp.GMRegister_RequestCode);
	}

	/**
	 * 登录
	 *
	 * @param v
	 */
	public void btnlogin(View v)
	{
		// Hidden until onActivityResult; a successful child login is passed straight up to this
		// activity's caller.
		setVisible(false);
		final Intent intent = new Intent(mContext, GMLoginActivity.class);
		startActivityForResult(intent, GMApp.GMLOGIN_RequestCode);
	}

	/**
	 * facebook登录
	 *
	 * @param v
	 */
	public void btnfacebook(View v)
	{
		// A fresh CallbackManager is made per click; onActivityResult forwards to whichever one is
		// current.
		FBcallbackManager = CallbackManager.Factory.create();

		// Logging out first drops any cached Facebook session, so the permission prompt is shown
		// again.
		LoginManager.getInstance().logOut();
		LoginManager.getInstance().logInWithReadPermissions((Activity) mContext,
				Arrays.asList("public_profile", "email", "user_about_me", "user_friends"));

		// Registering after starting login still works because the Facebook result only arrives
		// later through onActivityResult.
		LoginManager.getInstance().registerCallback(FBcallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult)
			{
				FBaccessToken = loginResult.getAccessToken();

				Bundle parameters = new Bundle();
				// Asks the Graph API for id, name, email and token_for_business in a single call.
				parameters.putString("fields", "id,name,email,token_for_business");

				dialog.LoadShow(getString(Comm.getStringResIDByName(GMMainActivity.mContext, "Loading")));
				final GraphRequest getMeRequest = new GraphRequest(FBaccessToken, "/" + FBaccessToken.getUserId(),
						parameters, HttpMethod.GET, new GraphRequest.Callback() {
							@Override
							public void onCompleted(GraphResponse response)
							{
								dialog.dismiss();
								try
								{
									final JSONObject FBjson = response.getJSONObject();

									if (FBjson != null)
									{
										final GMAPI gmAPI = new GMAPI(mContext);

										// Fields missing from the response become empty strings,
										// so the isEmpty checks below never see null.
										FBId = FBjson.isNull("id") ? "" : FBjson.getString("id");
										FBEmail = FBjson.isNull("email") ? "" : FBjson.getString("email");
										FBToken_for_business = FBjson.isNull("token_for_business") ? "" : FBjson
												.getString("token_for_business");
										dialog.LoadShow(getString(Comm.getStringResIDByName(GMMainActivity.mContext,
												"Logining")));
										gmAPI.GMFBLogin(FBId, FBEmail, FBToken_for_business,
												new GMAPI.APIResult() {
													@Override
													public void OnSuccess(Object Data)
													{
														dialog.dismiss();
														try
														{
															JSONObject json = new JSONObject(Data.toString());
															GMUsersManage userManage = new GMUsersManage(mContext);
															ContentValues user = new ContentValues();
															user.put("UserId", json.getString("UserId"));
															user.put("UserSign", json.getString("UserSign"));
															user.put("UserKey", json.getString("UserKey"));
															// Later non-empty values overwrite earlier ones, so
															// token_for_business wins over email and email over
															// id: with id "12", email "" and token "tb" the
															// saved name is "tb"; with all three empty it stays
															// "".
															String UserName = "";
															if (!FBId.isEmpty())
															{
																UserName = FBId;
															}
															if (!FBEmail.isEmpty())
															{
																UserName = FBEmail;
															}
															if (!FBToken_for_business.isEmpty())
															{
																UserName = FBToken_for_business;
															}
															user.put("UserName", UserName);
															// No password is stored for Facebook accounts;
															// RegType marks the record as a Facebook login.
															user.put("Password", "");

															user.put("RegType", GMAPI.GMFBLoginTypeId);
															userManage.Save(user);

															Bundle logdata = new Bundle();
															logdata.putString("UserId", json.getString("UserId"));
															AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
															logger.logEvent("Facebook Login", logdata);
															// The analysis call runs only when the server sends
															// IsNewUserTypeid with a value of 0 or more; -1 or a
															// missing key skips it.
															if (json.has("IsNewUserTypeid"))
															{
																if (json.getInt("IsNewUserTypeid") > -1)
																{
																	GMAPI gm = new GMAPI(mContext);
																	gm.Analysis_AdWords("registered");
																}
															}

															// When GMApp.FirstLogin is set the caller receives
															// UserId and UserSign directly; otherwise it only
															// receives Action=Login.
															if (GMApp.FirstLogin)
															{

																final Intent intent = new Intent();
																intent.putExtra("UserId", json.getString("UserId"));
																intent.putExtra("UserSign", json.getString("UserSign"));
																setResult(RESULT_OK, intent);

																finish();
															}
															else
															{

																final Intent intent = new Intent();
																intent.putExtra("Action", "Login");
																setResult(RESULT_OK, intent);

																finish();
															}
														}
														catch (JSONException e)
														{
															// A missing key in the server JSON lands here,
															// leaving the activity open with the error shown.
															Log.e("GMSDKLogin", "GMLog_" + e.getMessage());
															dialog.Task("Login Error：" + e.getMessage());
														}
													}

													@Override
													public void OnError(String Msg)
													{
														dialog.dismiss();
														dialog.Task(Msg);
													}
												});
									}
									else
									{
										// A null body means the Graph call returned no JSON; the
										// loading dialog was already dismissed at the top of
										// onCompleted.
										Log.e("FacebookLogin", "GMLog_ FBJson is null");
										dialog.Task("facebook login error");

									}
								}
								catch (Exception ex)
								{
									dialog.dismiss();
									dialog.Task(ex.getMessage());
								}
							}
						});
				getMeRequest.executeAsync();
			}

			@Override
			public void onCancel()
			{
				dialog.Task(getString(Comm.getStringResIDByName(GMMainActivity.mContext, "CancelLogin")));
			}

			@Override
			public void onError(FacebookException exception)
			{
				dialog.Task(exception.getMessage());
			}
		});
	}

	/**
	 * 游客按钮被点击
	 *
	 * @param v
	 */
	public void btnguest(View v)
	{
		dialog.LoadShow(getString(Comm.getStringResIDByName(GMMainActivity.mContext, "Logining")));
		final GMAPI gmAPI = new GMAPI(mContext);
		// The device ANDROID_ID is the guest account name, so repeated guest logins on one device
		// send the same name.
		UserName = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		try
		{
			gmAPI.GMGuestLogin(UserName, new GMAPI.APIResult() {
				@Override
				public void OnSuccess(Object Data)
				{
					dialog.dismiss();
					try
					{
						JSONObject json = new JSONObject(Data.toString());

						// 登录保存离线数据
						GMUsersManage userManage = new GMUsersManage(mContext);
						ContentValues user = new ContentValues();
						user.put("UserId", json.getString("UserId"));
						user.put("UserSign", json.getString("UserSign"));
						user.put("UserKey", json.getString("UserKey"));
						user.put("UserName", UserName);
						user.put("Password", "");

						user.put("RegType", GMAPI.GMGuestLoginTypeId);
						userManage.Save(user);

						Bundle logdata = new Bundle();
						logdata.putString("UserId", json.getString("UserId"));
						AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
						logger.logEvent("Guest Login", logdata);

						if (json.has("IsNewUserTypeid"))
						{
							if (json.getInt("IsNewUserTypeid") > -1)
							{
								GMAPI gm = new GMAPI(mContext);
								gm.Analysis_AdWords("registered");
							}
						}

						if (GMApp.FirstLogin)
						{

							final Intent intent = new Intent();
							intent.putExtra("UserId", json.getString("UserId"));
							intent.putExtra("UserSign", json.getString("UserSign"));
							setResult(RESULT_OK, intent);

							finish();
						}
						else
						{

							final Intent intent = new Intent();
							intent.putExtra("Action", "Login");
							setResult(RESULT_OK, intent);

							finish();

						}
					}
					catch (JSONException e)
					{
						Log.e("GMSDKLogin", "GMLog_" + e.getMessage());
						dialog.Task("Login Error：" + e.getMessage());
					}
				}

				@Override
				public void OnError(String Msg)
				{
					dialog.dismiss();
					dialog.Task(Msg);
				}
			});
		}
		catch (UnsupportedEncodingException e)
		{
			// An UnsupportedEncodingException from GMGuestLogin is only printed here.
			e.printStackTrace();
		}

	}

	/**
	 * 返回登录和用户注册界面的返回值
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		setVisible(true);

		switch (requestCode)
			{
				case GMApp.GMRegister_RequestCode:
				// This check always holds inside this case; without RESULT_OK control falls
				// through to default and breaks.
				if (requestCode == GMApp.GMRegister_RequestCode)
				{
					if (resultCode == RESULT_OK)
					{
						Bundle b = data.getExtras();
						UserName = b.get("UserName").toString();
						Password = b.get("Password").toString();
						GMAPI.Login(UserName, Password, mContext, dialog);
						break;
					}
				}
				default:
				break;
				// Placed after default but still matched by value: a successful login from
				// GMLoginActivity is forwarded unchanged to this activity's caller and this screen
				// closes.
				case GMApp.GMLOGIN_RequestCode:
				if (resultCode == RESULT_OK)
				{
					setResult(resultCode, data);
					finish();
				}
				break;

		}

		// Runs for every request code after the switch, so the Facebook login result reaches the
		// callback registered in btnfacebook; it is skipped until that button has been pressed
		// once.
		if (FBcallbackManager != null)
		{
			FBcallbackManager.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		dialog.dismiss();

	}

}

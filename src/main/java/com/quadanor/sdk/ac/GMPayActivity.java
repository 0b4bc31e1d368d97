/*
 * Hosts a full-screen WebView that loads the payment page from GMAPI.BuildPayUrl and exposes this
 * activity to its JavaScript as "Android", so the page can start a Google Play, MyCard or MOL
 * payment, open a child page, or close the flow. Each payment path checks the network, may
 * override the item code, creates an order on the GM platform through GMAPI.GMPay_CreateOrder,
 * then hands off to the provider SDK. On the provider's success it reports back with
 * GMPay_Callback, then calls GMApp.GMPay_CheckResult and ClosePay. The fields OrderSN,
 * MyCardAuthCode and TEMPData carry state between these asynchronous callbacks, and
 * onActivityResult routes provider results by request code.
 */
package com.quadanor.sdk.ac;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.mol.payment.MOLPayment;
import com.mol.payment.PaymentListener;
import com.quadanor.sdk.Comm;
import com.quadanor.sdk.GMAPI;
import com.quadanor.sdk.GMApp;
import com.quadanor.sdk.GMData;
import com.quadanor.sdk.GMDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;
import tw.com.mycard.paymentsdk.baseLib.Config;

/**
 * 支付页面
 * 
 */
public class GMPayActivity extends Activity {
	/**
	 * A no-argument Handler binds to the looper of the thread that first loads this class; the
	 * Runnables posted to it call the WebView and the MOL SDK, so that thread is expected to be
	 * the UI thread.
	 */
	static private Handler mHandler = new Handler();
	private Context mContext;
	private WebView webView;// 网络视图
	private GMDialog dialog;// 弹出窗体
	private GMData gmdata;
	private GMAPI gmapi;
	/**
	 * Static, and replaced on every MOL card or wallet call; the posted pay Runnable uses
	 * whichever instance was assigned last.
	 */
	private static MOLPayment molPayment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Kept as a Context for resource lookups and cast back to Activity when the Google Play
		// and MyCard SDKs need an Activity.
		mContext = this;
		super.onCreate(savedInstanceState);
		setContentView(Comm.getLayoutResIDByName(mContext,
				"activity_gmpay"));
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dialog = new GMDialog(mContext);
		gmdata = new GMData(mContext);
		gmapi = new GMAPI(mContext);
		// The WebView is set up only after setContentView, because OpenWebView finds it by id in
		// that layout.
		OpenWebView(gmapi.BuildPayUrl());
	}

	// 打开页面
	@SuppressLint("SetJavaScriptEnabled")
	private void OpenWebView(String Url) {
		webView = (WebView) findViewById(Comm.getIdResIDByName(mContext, 
				"webView"));
		// This plain client is replaced at the end of this method by the one that drives the
		// loading dialog.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);// 可用JS
		webView.requestFocusFromTouch();
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);// 滚动条风格，为0就是不给滚动条留空间，滚动条覆盖在网页上
		webView.getSettings().setDefaultTextEncodingName("utf-8");// 设置编码格式
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 允许JS自动打开窗口
		webSettings.setUseWideViewPort(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setAllowFileAccess(false);
		webSettings.setSupportZoom(false);
		webSettings.setLoadWithOverviewMode(false);
		// 打开JS接口
		webView.getSettings().setJavaScriptEnabled(true);
		// Only methods marked @JavascriptInterface are reachable from the page; those calls arrive
		// on a WebView background thread, which is why page updates are posted through mHandler.
		webView.addJavascriptInterface(this, "Android");
		webView.loadUrl(Url);// 打开地址
		Log.i("openwebview", "GMLog_ " + Url);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The loading dialog is shown on every page start, including redirects, and
				// dismissed when that page finishes.
				dialog.LoadShow(getString(Comm.getStringResIDByName(mContext, 
						"Loading")));
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				dialog.dismiss();
			}
		});

		
	}

	// 当前订单号
	private String OrderSN = "";

	// 设置支付页面为处理中
	private void JSSetCheckStatus(String ordersn) {
		// Passing the literal "" leaves the stored OrderSN unchanged, since both literals are the
		// same interned string; JSResetPay("") relies on this to reuse the current order number.
		if (ordersn != "")
			OrderSN = ordersn;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Tells the page's apppay object to show the checking state for the stored order
				// number, which is quoted as a JavaScript string argument.
				webView.loadUrl("javascript:apppay.setcheckstatus('" + OrderSN
						+ "');");
			}
		});
	}

	// 设置支付页面为重新支付
	private void JSResetPay(String ordersn) {
		if (ordersn != "")
			OrderSN = ordersn;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:apppay.resetpay('" + OrderSN + "');");
			}
		});
	}

	// JS操作2（打开页面）
	@JavascriptInterface
	public void OpenView(String Url) {
		// Opens GMOpenViewActivity with the URL; its result returns with GMApp.GMPAY_RequestCode,
		// which matches neither branch of onActivityResult and is only offered to mIabHelper if
		// one exists.
		Intent ref = new Intent();
		ref.putExtra("URL", Url);
		ref.putExtra("RequestCode", GMApp.GMPAY_RequestCode);
		ref.setClass(mContext, GMOpenViewActivity.class);
		startActivityForResult(ref, GMApp.GMPAY_RequestCode);
	}

	// JS操作3（关闭支付窗体），Result为0表示成功
	@JavascriptInterface
	public void ClosePay(int Result, String OrderSN) {
		// Result 0 reports success with the given order number through GMApp.gmPayResult; any
		// other value reports "fail". Either way the activity finishes.
		if (Result == 0) {
			GMApp.gmPayResult.OnSuccess(OrderSN); 
		} else {
			GMApp.gmPayResult.OnError("fail");
		}
		this.finish();
	}

	// JS操作4（Google支付）
	@JavascriptInterface
	public void OpenGooglePlay(String ItemCode) {	
		// Without a network the error dialog is shown and no order is created.
		if (!Comm.checkNetworkState(mContext)) {
			dialog.Task(getString(Comm.getStringResIDByName(mContext, 
					"NetworkError")));
		} else {
			// 如果不等于空，则读一下这个Order是否是开启了自己选择商品ID，是的话重新给商品ID赋值一次
			if(ItemCode != null && !ItemCode.equals("") && ItemCode.length() > 0) {
				String isSelectPackage = GMApp.getGMConfig().get("isSelectPackage");
				if(isSelectPackage != null && !isSelectPackage.equals("") && isSelectPackage.equals("1")) {
					// 如果是开启了自己选择商品ID，则重新给商品ID赋值一次
					GMApp.setItemCode(ItemCode);
					Log.i("Google支付", "GMLog_ItemCode重新赋值：" + ItemCode);
				}
			}
			
			Log.i("Google支付", "GMLog_初始化");
			// A new IabHelper is built on every call, keyed with GooglePlayKey from GMData; the
			// listeners and onActivityResult all read this field, so they use the latest helper.
			mIabHelper = new IabHelper(this, gmdata.get("GooglePlayKey"));
			mIabHelper.enableDebugLogging(true);
			mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						dialog.Task(getString(Comm.getStringResIDByName(mContext, 
								"setup_isSuccess"))  + result);
					} else {
						Log.i("Google支付", "GMLog_in-app biling成功,查询商品信息");
						dialog.LoadShow(getString(Comm.getStringResIDByName(mContext, 
								"Loading")));
						ArrayList<String> GooglePlayItemList = new ArrayList<String>();
						// Inventory is queried for the single current item code only.
						GooglePlayItemList.add(GMApp.getItemCode());
						mIabHelper.queryInventoryAsync(
								mGotInventoryListener, GooglePlayItemList);
					}
				}
			});
		}
	}
	// Google支付，查询商品
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			// Closes the loading dialog shown before the inventory query.
			dialog.dismiss();
			if (result.isFailure()) {
				Log.i("Google支付", "GMLog_查询商品信息失败");
				dialog.Task(getResources().getString(Comm.getStringResIDByName(mContext, 
						"query_inventory"))  + result);
			} else {
				SkuDetails skuDetails = inv.getSkuDetails(GMApp.getItemCode());
				if (skuDetails != null) {
					Log.i("Google支付", "GMLog_QueryInventoryFinishedListener|Title="+ skuDetails.getTitle());
					Purchase itemPurchase = inv.getPurchase(GMApp.getItemCode());// Google商品
					// An owned purchase whose developer payload equals the current OrderSN is
					// consumed instead of bought again; for example, OrderSN "A1" and payload "A1"
					// leads only to consumeAsync. Any other case creates a new GM order, passing
					// the existing purchase's order id, if there is one, as the channel order
					// number.
					if (itemPurchase != null && OrderSN.equals(itemPurchase.getDeveloperPayload())) {
						Log.i("Google支付", "GMLog_查询到有相同的物品，开始进行消耗，OrderSN"+OrderSN+",DeveloperPayload="+itemPurchase.getDeveloperPayload());
						mIabHelper.consumeAsync(inv.getPurchase(GMApp.getItemCode()), mConsumeFinishedListener);
					} else {
						Log.i("Google支付", "GMLog_查询商品成功,GM平台开始下单");
						// 如果没有Order或者是下了新订单，使用GM平台下单
						dialog.LoadShow(getString(Comm.getStringResIDByName(mContext, 
								"Paying")));// 提示消息
						String ChannelOrderSN = "";
						if(itemPurchase != null)
							ChannelOrderSN = itemPurchase.getOrderId();
						gmapi.GMPay_CreateOrder(GMAPI.GMPayType.CT_Google手機支付, ChannelOrderSN, new GMAPI.APIResult() {
							@Override
							public void OnSuccess(Object Data) {
								dialog.dismiss();
								// The platform's new order number becomes OrderSN; it is passed as
								// the developer payload to launchPurchaseFlow so the
								// purchase-finished listener can match it.
								OrderSN = Data.toString();
								Log.i("Google支付", "GMLog_GM平台下单成功");
								// 通知客户端GM平台已经下单，开始结单验证支付数据等操作
								JSSetCheckStatus(OrderSN);
								// launchPurchaseFlow starts the Google Play purchase with
								// GMApp.GMGoogplay_RequestCode, so its result comes back through
								// onActivityResult and IabHelper.handleActivityResult.
								new Thread(new Runnable() {// 开始进行支付
									public void run() {
										Log.i("Google支付", "GMLog_GooglePlay开始购买");
										mIabHelper.launchPurchaseFlow((Activity) mContext,
												GMApp.getItemCode(), GMApp.GMGoogplay_RequestCode, mPurchaseFinishedListener, OrderSN);
									}
								}).start();
							}

							@Override
							public void OnError(String Msg) {
								dialog.dismiss();
								dialog.Task(Msg);
								JSResetPay("");// 通知客户端显示重新支付按钮
							}
						});
					}
				} else {
					// The item code is missing from the inventory; the same query message is shown
					// as for a failed query.
					dialog.Task(getResources().getString(Comm.getStringResIDByName(mContext, 
							"query_inventory"))  + result);
				}
			}
		}
	};
	// Google支付，物品消耗
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// The consume result is only logged or shown; closing the order does not wait for it.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				Log.i("Google支付", "GMLog_消耗成功");
			} else {
				Log.i("Google支付", "GMLog_消耗失败");
				dialog.Task(getString(Comm.getStringResIDByName(mContext, 
						"consume_failure"))  + result);
			}
		}
	};

	// Google支付，购买完成回调
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// Checks run in order: failure, then a developer payload that differs from OrderSN,
			// then a SKU equal to the current item code. A successful purchase of a different SKU
			// does nothing.
			if (result.isFailure()) {
				dialog.Task(getString(Comm.getStringResIDByName(mContext, 
						"purchase_failure")));
			} else if (!OrderSN.equals(purchase.getDeveloperPayload())) {
				dialog.Task(getString(Comm.getStringResIDByName(mContext, 
						"purchase_failure_verify")));
			} else if (purchase.getSku().equals(GMApp.getItemCode())) {
				// consume the purchase
				mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
				dialog.LoadShow(getString(Comm.getStringResIDByName(mContext, 
						"GMPayCallback"))); // 提示消息
				Log.i("Google支付", "GMLog_支付完成，GM平台进行结单操作");
				// Consumption and the platform callback run at the same time; the platform
				// receives OrderSN, the Google order id and the original purchase JSON.
				gmapi.GMPay_Callback(GMAPI.GMPayType.CT_Google手機支付, OrderSN, purchase.getOrderId(), 
						purchase.getOriginalJson(), new GMAPI.APIResult() {
					@Override
					public void OnSuccess(Object Data) {
						Log.i("Mol支付", "GMLog_支付完成，提交回调数据到平台");
						// GMPay_CheckResult runs before ClosePay(0), which reports success and
						// finishes the activity.
						GMApp.GMPay_CheckResult(OrderSN);
						ClosePay(0, OrderSN);
					}

					@Override
					public void OnError(String Msg) {
						Log.i("Google支付", "GMLog_支付完成，GM平台结单失败，Msg="+Msg);
						// On error the activity stays open with the message shown and no order
						// close.
						dialog.Task(Msg);
					}
				});
			}
		}
	};

	// 调用GooglePlay
	private IabHelper mIabHelper;

	// 调用MyCard支付
	@JavascriptInterface
	public void OpenMyCardPay(String ItemCode) {
		if (!Comm.checkNetworkState(mContext)) {
			dialog.Task(getString(Comm.getStringResIDByName(mContext, 
					"NetworkError")));
		} else {
			// 如果不等于空，则读一下这个Order是否是开启了自己选择商品ID，是的话重新给商品ID赋值一次
			if(ItemCode != null && !ItemCode.equals("") && ItemCode.length() > 0) {
				String isSelectPackage = GMApp.getGMConfig().get("isSelectPackage");
				if(isSelectPackage != null && !isSelectPackage.equals("") && isSelectPackage.equals("1")) {
					// 如果是开启了自己选择商品ID，则重新给商品ID赋值一次
					GMApp.setItemCode(ItemCode);
					Log.i("MyCard支付", "GMLog_ItemCode重新赋值：" + ItemCode);
				}
			}
			
			Log.i("MyCard支付", "GMLog_初始化，GM平台下单");
			// The MyCard SDK is created before the order so it exists when the order callback
			// starts payment.
			myCardSDK = new MyCardSDK((Activity) mContext);
			dialog.LoadShow(getString(Comm.getStringResIDByName(mContext, 
					"gmmycardLogin")));// 提示消息
			// MyCard orders send no channel order number; the platform's reply is used as the
			// MyCard auth code, and OrderSN is not updated here.
			gmapi.GMPay_CreateOrder(GMAPI.GMPayType.CT_MyCard手機支付, "", new GMAPI.APIResult() {
				@Override
				public void OnSuccess(Object Data) {
					Log.i("MyCard支付", "GMLog_初始化，GM平台下单成功");
					dialog.dismiss();
					MyCardAuthCode = Data.toString();
					// 使用下单返回的AuthCode打开MyCard支付
					myCardSDK.StartPayActivityForResult(false, MyCardAuthCode);
				}

				@Override
				public void OnError(String Msg) {
					Log.i("MyCard支付", "GMLog_初始化，GM平台下单失败");
					dialog.dismiss();
					dialog.Task(Msg);
				}
			});
		}
	}

	// 调用MOL充值卡
	@JavascriptInterface
	public void OpenMOLCardPay(String ItemCode) {
		if (!Comm.checkNetworkState(mContext)) 
		{
			dialog.Task(getString(Comm.getStringResIDByName(mContext, 
					"NetworkError")));
		} else {			
			// 如果不等于空，则读一下这个Order是否是开启了自己选择商品ID，是的话重新给商品ID赋值
			if(ItemCode != null && !ItemCode.equals("") && ItemCode.length() > 0) {
				String isSelectPackage = GMApp.getGMConfig().get("isSelectPackage");
				if(isSelectPackage != null && !isSelectPackage.equals("") && isSelectPackage.equals("1")) {
					// 如果是开启了自己选择商品ID，则重新给商品ID赋值一次
					GMApp.setItemCode(ItemCode);
				}
			}
			
			
			Log.i("OpenMOLCardPay", "GMLog_初始化，GM平台下单");
			dialog.LoadShow(getString(Comm.getStringResIDByName(mContext, 
					"Paying")));// 提示消息
			// The MOL client is built from MOL_Secret_Key and MOL_Application_Code stored in
			// GMData.
			molPayment = new MOLPayment(mContext, gmdata.get(
					"MOL_Secret_Key").toString(), gmdata.get(
					"MOL_Application_Code").toString());
			gmapi.GMPay_CreateOrder(GMAPI.GMPayType.CT_MOL手機支付, "", new GMAPI.APIResult() {
				@Override
				public void OnSuccess(Object Data) {
					Log.i("OpenMOLCardPay", "GMLog_GM平台下单成功");
					dialog.dismiss();
					// The posted Runnable reads the order reply from the TEMPData field, not from
					// Data.
					TEMPData = Data.toString();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								// The reply must be JSON with ReferenceId, CustomerId and
								// Description; a missing key throws JSONException, handled by the
								// catch below. ReferenceId becomes OrderSN for MOLPay_PaymentEnd.
								JSONObject json = new JSONObject(TEMPData);
								OrderSN = json.getString("ReferenceId");
								Bundle inputBundle = new Bundle();
								inputBundle.putString("referenceId", json.getString("ReferenceId"));
								inputBundle.putString("customerId", json.getString("CustomerId"));
								inputBundle.putString("description", json.getString("Description"));
								
								Log.i("OpenMOLCardPay", "GMLog_开始MOL支付请求");
								molPayment.pay(mContext, inputBundle, new PaymentListener() {
									public void onBack(int action, Bundle outputBundle) {
										String result = outputBundle.getString("result");
										// Only the result "A10000" continues to MOLPay_PaymentEnd;
										// any other value, including null, is shown as a payment
										// error.
										if("A10000".equals(result)) {
											MOLPay_PaymentEnd();
		                                } else {
		                                	dialog.Task("Mol payment error:" + result);
		                                }
									}
		                        });
							} catch (Exception e) {
								Log.i("OpenMOLCardPay", "GMLog_GM平台返回的数据有误：" + TEMPData);
								dialog.dismiss();
								dialog.Task(e.getMessage());
							}
						}
					});
				}

				@Override
				public void OnError(String Msg) {
					Log.i("OpenMOLCardPay", "GMLog_GM平台下单失败："+Msg);
					dialog.dismiss();
					dialog.Task(Msg);
				}
			});
		}
	}
	
	// 调用MOL ewallet
	@JavascriptInterface
	public void OpenMOLWallet(String ItemCode) {
		if (!Comm.checkNetworkState(mContext)) 
		{
			dialog.Task(getString(Comm.getStringResIDByName(mContext, 
					"NetworkError")));
		} else {			
			// 如果不等于空，则读一下这个Order是否是开启了自己选择商品ID，是的话重新给商品ID赋值
			if(ItemCode != null && !ItemCode.equals("") && ItemCode.length() > 0) {
				String isSelectPackage = GMApp.getGMConfig().get("isSelectPackage");
				if(isSelectPackage != null && !isSelectPackage.equals("") && isSelectPackage.equals("1")) {
					// 如果是开启了自己选择商品ID，则重新给商品ID赋值一次
					GMApp.setItemCode(ItemCode);
				}
			}
			
			Log.i("OpenMOLWallet", "GMLog_初始化，GM平台下单");
			dialog.LoadShow(getString(Comm.getStringResIDByName(mContext, 
					"Paying")));// 提示消息
			
			molPayment = new MOLPayment(mContext, gmdata.get(
					"MOL_Secret_Key").toString(), gmdata.get(
					"MOL_Application_Code").toString());
			gmapi.GMPay_CreateOrder(GMAPI.GMPayType.CT_MOL手機支付, "", new GMAPI.APIResult() {
				@Override
				public void OnSuccess(Object Data) {
					dialog.dismiss();
					TEMPData = Data.toString();
					Log.i("OpenMOLWallet", "GMLog_GM平台下单成功");
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								JSONObject json = new JSONObject(TEMPData);
								OrderSN = json.getString("ReferenceId");
								Bundle inputBundle = new Bundle();
				                inputBundle.putString("referenceId", json.getString("ReferenceId"));
				                // The wallet request also needs Amount and CurrencyCode; Amount is
				                // parsed as a long, e.g. "100" gives 100, and a non-numeric Amount
				                // throws NumberFormatException, caught by the same handler.
				                inputBundle.putLong("amount", Long.parseLong(json.getString("Amount")));
				                inputBundle.putString("currencyCode", json.getString("CurrencyCode"));
				                inputBundle.putString("customerId", json.getString("CustomerId"));
				                inputBundle.putString("description", json.getString("Description"));
				                
				                Log.i("OpenMOLWallet", "GMLog_开始MOL支付请求");
				                molPayment.pay(mContext, inputBundle, new PaymentListener() {
									public void onBack(int action, Bundle outputBundle) {
										String result = outputBundle.getString("result");
										if("A10000".equals(result)) {
											MOLPay_PaymentEnd();
		                                } else {
		                                	dialog.Task("Mol payment error:" + result);
		                                }
									}
		                        });
							} catch (Exception e) {
								Log.i("OpenMOLWallet", "GMLog_GM平台返回的数据有误：" + TEMPData);
								dialog.dismiss();
								dialog.Task(e.getMessage());
							}
						}
					});
				}

				@Override
				public void OnError(String Msg) {
					Log.i("OpenMOLWallet", "GMLog_GM平台下单失败："+Msg);
					dialog.dismiss();
					dialog.Task(Msg);
				}
			});
		}
	}

	

	// MyCard下单返回的AuthCode
	private String MyCardAuthCode = "";
	// 接收MyCard支付完成后的验证
	private void MyCardCallback(String Data) {
		Log.i("MyCard支付", "GMLog_MyCard Callback");
		dialog.LoadShow(getString(Comm.getStringResIDByName(mContext, 
				"GMPayCallback")));// 提示消息
		try {
			// Only returnCode "1" together with payResult "3" closes the order; a missing key
			// gives "" from optString, so it falls to the cancel branch.
			JSONObject js = new JSONObject(Data);
			if (js.optString("returnCode").equals("1") && js.optString("payResult").equals("3")) {
				// 如果完成充值
				gmapi.GMPay_Callback(GMAPI.GMPayType.CT_MyCard手機支付, OrderSN, "", MyCardAuthCode, new GMAPI.APIResult() {
					@Override
					public void OnSuccess(Object Data) {
						// Clears the auth code and SDK and takes the order number returned by the
						// platform before checking the result and closing.
						MyCardAuthCode = "";// 完成结单操作，清空数据
						OrderSN = Data.toString();// 结单返回的订单号
						myCardSDK = null;
						Log.i("Mol支付", "GMLog_支付完成，提交回调数据到平台");
						GMApp.GMPay_CheckResult(OrderSN);
						ClosePay(0, OrderSN);
					}

					@Override
					public void OnError(String Msg) {
						Log.i("MyCard支付", "GMLog_GM平台结单失败");
						dialog.dismiss();
						dialog.Task(Msg);
					}
				});
			} else {
				// 取消充值，弹出提示
				Log.i("MyCard支付", "GMLog_取消支付");
				dialog.Task(getString(Comm.getStringResIDByName(mContext, 
						"PayCancel")));
			}
		} catch (JSONException e) {
			Log.i("MyCard支付", "GMLog_ e=" + e.getMessage());
			// Unparseable MyCard data shows the generic error string and leaves the order open.
			dialog.Task(getString(Comm.getStringResIDByName(mContext, "Error")));
		}
	}
	
	/**
     * MOL支付完成<br>
     */
    public void MOLPay_PaymentEnd() {
    	// MOL closing sends only OrderSN, the ReferenceId from order creation, with empty channel
    	// data.
    	dialog.LoadShow(getString(Comm.getStringResIDByName(mContext, 
				"GMPayCallback")));// 提示消息
    	gmapi.GMPay_Callback(GMAPI.GMPayType.CT_MOL手機支付, OrderSN, "", "", new GMAPI.APIResult() {
			@Override
			public void OnSuccess(Object Data) {
				Log.i("Mol支付", "GMLog_支付完成，提交回调数据到平台");
				// GMPay_CheckResult runs before ClosePay(0), which reports success and finishes
				// the activity.
				GMApp.GMPay_CheckResult(OrderSN);
				ClosePay(0, OrderSN);
			}

			@Override
			public void OnError(String Msg) {
				Log.i("Mol支付", "GMLog_支付完成，GM平台结单失败："+Msg);
				// On error the message is shown and the activity stays open, so the page can still
				// be used.
				dialog.Task(Msg);
    		}
    	});
    }

	/**
	 * Holds the latest order reply until the posted MOL Runnable parses it.
	 */
	String TEMPData = "";// 下单返回的临时数据
	private MyCardSDK myCardSDK;
	// 支付或订阅完毕后所接收到的订单处理结果
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// GooglePlay回调
		if(requestCode == GMApp.GMGoogplay_RequestCode) 
		{ 
			// Forwards the Google Play result code and data as this activity's own result; the
			// success dialog is shown only for RESULT_OK, while the purchase itself is handled by
			// IabHelper below.
			setResult(resultCode, data);
			 if( RESULT_OK == resultCode ) {
				 dialog.Task("Googleplay payment success");
			 }
		}
		// MyCard回调
		else if (requestCode == 9999) {
			if (RESULT_OK == resultCode) {
				// The MyCard result string is read only on RESULT_OK; any other result code does
				// nothing here.
				MyCardCallback(data.getStringExtra(Config.PaySDK_Result));
			}
		} 
		// Every request code, including the two above, is offered to mIabHelper when it exists; it
		// returns false for codes it does not own, and then super.onActivityResult is called
		// again.
		if (mIabHelper != null) {
			if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
				Log.i("GooglePlay支付", "GMLog_进行回调");
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.i("GooglePlay支付", "GMLog_onActivityResult结果已被IABUtil处理.");
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog after the activity is destroyed so it does not outlive this window.
		dialog.dismiss();
	}
}

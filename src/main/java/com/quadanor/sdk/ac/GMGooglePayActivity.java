/*
 * Shows the logged-in user and balance and lets the user pay either from balance or by buying one
 * in-app item through the IabHelper billing helper. The Google path is a chain: setup, then an
 * inventory query for GMApp.getItemCode(), then either consuming a matching owned purchase or
 * creating a platform order whose number becomes the purchase's developer payload. Next comes the
 * purchase flow, where the payload is checked, the purchase consumed and reported to the server
 * with GMPay_Callback, and ClosePay ends it. OrderSN is the state shared along this chain, and
 * onActivityResult must pass billing results to the helper for the purchase listener to fire.
 * ClosePay reports the outcome through GMApp.gmPayResult and finishes.
 */
package com.quadanor.sdk.ac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.quadanor.sdk.Comm;
import com.quadanor.sdk.GMAPI;
import com.quadanor.sdk.GMApp;
import com.quadanor.sdk.GMData;
import com.quadanor.sdk.GMDialog;
import com.quadanor.sdk.GMUsersManage;

import java.util.ArrayList;

public class GMGooglePayActivity extends Activity {
	
	private Context mContext;
	private GMDialog dialog;
	private GMData gmdata;
	private GMAPI gmapi;
	
	private IabHelper mIabHelper;
	
	/**
	 * Used to post balance updates to the TextView from API callbacks, which may arrive off the UI
	 * thread.
	 */
	private static Handler mHandler=new Handler(); 
	/**
	 * Starts empty and is set to the platform order number once GMPay_CreateOrder succeeds;
	 * purchase payloads are compared against it.
	 */
	private String OrderSN="";
	private String Balance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		// Layout and view ids are looked up by resource name through Comm rather than through R
		// constants.
		setContentView(Comm.getLayoutResIDByName(mContext, "activity_gmgoogle_pay"));
		
		getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		dialog = new GMDialog(mContext);
		gmdata = new GMData(mContext);
		gmapi = new GMAPI(mContext);
		
		// Placeholder shown until getBalance answers.
		Balance="0 ";

		InitData();
	}
	
	private TextView txtBalance;
	/**
	 * Fills the user name at once, then replaces the balance text asynchronously, falling back to
	 * "0 " when the request fails.
	 */
	public void InitData(){
		TextView text_username=(TextView)findViewById(Comm.getIdResIDByName(mContext,"text_username"));
		txtBalance=(TextView)findViewById(Comm.getIdResIDByName(mContext,"text_cash"));
		
		GMUsersManage userManage=new GMUsersManage(mContext);

		text_username.setText(userManage.getLoginUserName());

		txtBalance.setText(Balance);
		
		gmapi.getBalance(new GMAPI.APIResult() {
			@Override
			public void OnSuccess(Object Data) {
				Balance=Data.toString();
				mHandler.post(new Runnable() {		
		        	public void run() {
		        		txtBalance.setText(Balance);
		        	}    	
		    	});
			}
			@Override
			public void OnError(String Msg) {
				mHandler.post(new Runnable() {
		        	public void run() {
		        		txtBalance.setText("0 ");
		        	}
		    	});
			}
		});
	}
	
	public void btn_ggpayclose(View v){
		finish();
	}
	 
	/**
	 * A successful balance payment reports result 0 with the returned data as the order number; an
	 * error shows the message and reports result 1 with an empty order.
	 */
	public void Btn_BalancePay(View v){
		dialog.LoadShow(getString(Comm.getStringResIDByName(mContext, "Paying")));
		
		gmapi.BalancePay(new GMAPI.APIResult() {
			@Override
			public void OnSuccess(Object Data) {
				dialog.dismiss();
				dialog.Task(getString(Comm.getStringResIDByName(mContext, "PaySuccess")));
				ClosePay(0, Data.toString());
			}
			@Override
			public void OnError(String Msg) {
				dialog.dismiss();
				dialog.Task(Msg);
				ClosePay(1, "");
			}
		});
	}
	
	public void Btn_OpenGooglePlay(View v){
		// Without a network only a message is shown and no billing setup starts.
		if(Comm.checkNetworkState(mContext)==false){
			dialog.Task(getString(Comm.getStringResIDByName(mContext, "NetworkError")));
		}
		else{
			Log.i("Google支付","GMLog_初始化");
			
	        // A new helper is built on every tap, using the key stored in GMData under
	        // "GooglePlayKey".
	        mIabHelper = new IabHelper(GMGooglePayActivity.this, gmdata.get("GooglePlayKey"));
	        mIabHelper.enableDebugLogging(true);
	        
	        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            @Override
	            public void onIabSetupFinished(IabResult result) {
	                if (result.isSuccess()) {
	                	Log.i("Google支付","GMLog_in-app biling成功,查询商品信息");
	                	
	                	dialog.LoadShow(getString(Comm.getStringResIDByName(mContext, "Loading")));
	                    
	                	ArrayList<String> GooglePlayItemList=new ArrayList<String>();
	                    // Only the single item code from GMApp is queried.
	                    GooglePlayItemList.add(GMApp.getItemCode());
	                    
	                    mIabHelper.queryInventoryAsync(mGotInventoryListener,GooglePlayItemList);
	                } else {
		        		dialog.Task(getString(Comm.getStringResIDByName(mContext, "setup_isSuccess"))+result);
	                }
	            }
	        });
		}
	}
	
	/**
	 * Runs after the inventory query; a failed query or an unknown SKU only shows a message and
	 * leaves the activity open.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener =new IabHelper.QueryInventoryFinishedListener() {
	    @Override
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	    	dialog.dismiss();
	    	if (result.isFailure()) {
	    		Log.i("Google支付","GMLog_查询商品信息失败");
	    		dialog.Task(getResources().getString(Comm.getStringResIDByName(mContext, "query_inventory"))+result);
	    		return;
	    	} else {
	    		SkuDetails skuDetails=inventory.getSkuDetails(GMApp.getItemCode());
	    		if (skuDetails!=null) {
	    			Log.i("Google支付","GMLog_QueryInventoryFinishedListener|Title="+skuDetails.getTitle());
	    			
	    			Purchase itemPurchase = inventory.getPurchase(GMApp.getItemCode());
	    			// An owned purchase is consumed only if its payload equals the current
	    			// OrderSN; on a first visit OrderSN is "", so only a purchase with an empty
	    			// payload matches.
	    			if(itemPurchase != null && OrderSN.equals(itemPurchase.getDeveloperPayload()) ) { 
	    				//查询到本平台相同的物品 开始进行消耗
	    				Log.i("Google支付","GMLog_查询到有相同的物品，开始进行消耗，OrderSN"+OrderSN+",DeveloperPayload="+itemPurchase.getDeveloperPayload());

	    				// Consuming here only dismisses the dialog on success and does not call
	    				// ClosePay.
	    				mIabHelper.consumeAsync(inventory.getPurchase(GMApp.getItemCode()), mConsumeFinishedListener);
	    			}
	    			else{
	    				//查询成功，GM平台下单
	    				Log.i("Google支付","查询商品成功,GM平台开始下单");
	    				dialog.LoadShow(getString(Comm.getStringResIDByName(mContext, "Paying")));
	    				
	    				// Stays "" when nothing is owned; when an owned purchase has a different
	    				// payload, its Google order id is sent along with the new order.
	    				String ChannelOrderSN="";
	    				if(itemPurchase!=null)
	    				{
	    					ChannelOrderSN=itemPurchase.getOrderId();
	    				}
	    				
	    				gmapi.GMPay_CreateOrder(GMAPI.GMPayType.CT_Google手機支付, ChannelOrderSN, new GMAPI.APIResult() {
							@Override
							public void OnSuccess(Object Data) {
								dialog.dismiss();
								OrderSN = Data.toString();
								
								Log.i("Google支付","GMLog_GM平台下单成功");
								
								// The purchase flow is launched from a separate thread after the
								// platform order is created.
								Thread purchaseThread=new Thread(new Runnable(){//创建线程
									@Override
									public void run() {	
										Log.i("Google支付","GMLog_GooglePlay开始购买");
										
									    // OrderSN is passed as the developer payload, and the
									    // request code is the one onActivityResult hands back to
									    // the helper.
									    mIabHelper.launchPurchaseFlow((Activity)mContext, GMApp.getItemCode(),
									    		GMApp.GMGoogplay_RequestCode, mPurchaseFinishedListener,OrderSN);
									}
								});
								purchaseThread.start();
							}
							@Override
							public void OnError(String Msg) {
								dialog.dismiss();
								dialog.Task(Msg);
							}
						});
				        
	    			}
	    		} else {
	    			dialog.Task(getResources().getString(Comm.getStringResIDByName(mContext, "query_inventory"))+result);
	    		}
	    	}
	    }
	};
	
	/** 消耗完成监听器 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
			new IabHelper.OnConsumeFinishedListener() {
		
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				dialog.dismiss();
				
				Log.i("Google支付","GMLog_消耗成功");
			}else {
				Log.i("Google支付","GMLog_消耗失败");
				dialog.Task(getString(Comm.getStringResIDByName(mContext, "consume_failure"))+result);
			}
		} 
	};
	
    /************
     * 内购买成功监听器
     * in-app purchase successful listener
     * **********/
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener=
    		new IabHelper.OnIabPurchaseFinishedListener() {
 		@Override
 		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
 			dialog.dismiss();
 			if (result.isFailure()) {
 		    	dialog.Task(getString(Comm.getStringResIDByName(mContext,"purchase_failure")));//Purchase failure
 		    	return; 
 			} else if (!OrderSN.equals(purchase.getDeveloperPayload())) { 
 				dialog.Task(getString(Comm.getStringResIDByName(mContext,"purchase_failure_verify")));//Purchase failure, verify failure.
 		    	return; 
 			} else if (purchase.getSku().equals(GMApp.getItemCode())) {
 				// consume the purchase
 				mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
 				
 				
 				// Consumption is started but not awaited; server confirmation runs alongside it.
 				dialog.LoadShow(getString(Comm.getStringResIDByName(mContext,"GMPayCallback")));//Confirmation with the server

 				Log.i("Google支付","GMLog_支付完成，GM平台进行结单操作");
 				// Sends the platform order, the Google order id and the purchase's original JSON
 				// so the server can close the order.
 				gmapi.GMPay_Callback(GMAPI.GMPayType.CT_Google手機支付, OrderSN, purchase.getOrderId(), purchase.getOriginalJson(), new GMAPI.APIResult(){
 					@Override
 					public void OnSuccess(Object Data) {
 						dialog.dismiss();
 						Log.i("Google支付","GMLog_支付完成，提交回调数据到平台");
 						GMApp.GMPay_CheckResult(OrderSN);
 						
 						// Only server confirmation reports success and closes the activity; an
 						// error shows the message and leaves it open.
 						ClosePay(0,OrderSN);
 					}

 					@Override
 					public void OnError(String Msg) {
 						dialog.dismiss();

 						Log.i("Google支付","GMLog_支付完成，GM平台结单失败，Msg="+Msg);
 						dialog.Task(Msg);
 					}
 				});
 			} 
 		}  
    };
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed to the helper only once it exists, that is after Btn_OpenGooglePlay
        // has been tapped.
        if (mIabHelper!=null) {
        	if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves (here's where you'd perform any handling of activity results not related to in-app purchases)
                Log.i("GooglePlay支付","GMLog_进行回调");
                super.onActivityResult(requestCode, resultCode, data);
            }else{
            	Log.i("GooglePlay支付","GMLog_onActivityResult结果已被IABUtil处理.");
            }
        }
    }
	
	/**
	 * Result 0 reports OrderSN to GMApp.gmPayResult as success, and any other value reports
	 * "fail"; the activity always finishes afterwards.
	 */
	public void ClosePay(int Result,String OrderSN){
		if(Result==0){
			GMApp.gmPayResult.OnSuccess(OrderSN);
		}
		else{
			GMApp.gmPayResult.OnError("fail");
		}
        finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the shared dialog so it does not outlive the activity.
		dialog.dismiss();
	}
	
}

/*
 * Exposes Java methods to the script of a page shown in a WebView, so the page can move between
 * the SDK activities, hand results back to whoever opened the host activity, share or invite
 * through Facebook, open links or apps, and call back into the page. The constructor's request
 * code decides the behaviour: only when it equals GMApp.GMActivity_RequestCode does it keep the
 * WebView and build the share dialog and the static callback manager, which FBShare, FBInvite and
 * Js rely on. The navigation methods start a target activity and then finish the host, and the
 * closing methods call setResult before finish. Every reply to the page goes through Js, which
 * posts to the static Handler.
 */
package com.quadanor.sdk.ac;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.quadanor.sdk.Comm;
import com.quadanor.sdk.GMAPI;
import com.quadanor.sdk.GMApp;
import com.quadanor.sdk.GMDialog;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

public class AndroidJavaScript {

	private Context mContext;
	private WebView webView;
	/**
	 * Zero means the host was started without expecting a result; any other value makes the
	 * navigation methods add FLAG_ACTIVITY_FORWARD_RESULT, and GMApp.GMActivity_RequestCode also
	 * enables the WebView and Facebook setup.
	 */
	private int requestCode = 0;
	
    /**
     * Created once when the class is loaded and bound to that thread's looper; Js posts here
     * because script-interface methods are called off the UI thread.
     */
    static Handler mHandler = new Handler();
    
    /**
     * mContext is cast to Activity throughout, so it must be an Activity; webView stays null
     * unless the request code matches GMActivity_RequestCode.
     */
    public AndroidJavaScript(Context context,WebView wv,int RequestCode) 
    {
        mContext = context;
        requestCode=RequestCode;
    	if(requestCode==GMApp.GMActivity_RequestCode){
    		webView=wv;
    		
    		// The SDK is initialised before the dialog and callback manager are created, since
    		// both are built from it.
    		FacebookSdk.sdkInitialize(mContext);
    		FBShareDialog = new ShareDialog((Activity)mContext);
    		// The callback manager is static, so each matching construction replaces the one every
    		// instance registers with.
    		FBCallbackManager = CallbackManager.Factory.create();
    	}
    }
    
	/**
	 * With requestCode 0 the main screen simply opens; otherwise the forward flag makes the main
	 * screen's result reach the host's caller, because the host finishes right after.
	 */
	@JavascriptInterface
	public void OpenMain(){
		Intent refIntent = new Intent();//实例化Intent
		refIntent.setClass(mContext, GMMainActivity.class);//没有绑定由哪个Action来处理用户点击的功能，我们任然设置目标组件
		if(requestCode==0){
			mContext.startActivity(refIntent);
		}
		else{
			//本页关闭，新页面的结果交给打开本页的界面
			refIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			mContext.startActivity(refIntent);
		}
		((Activity)mContext).finish();
	}
	
	/**
	 * Same start-then-finish pattern as OpenMain, targeting the login screen.
	 */
	@JavascriptInterface
	public void OpenLogin(){
		Intent refIntent = new Intent();//实例化Intent
		refIntent.setClass(mContext, GMLoginActivity.class);//没有绑定由哪个Action来处理用户点击的功能，我们任然设置目标组件
		if(requestCode==0){
			mContext.startActivity(refIntent);
		}
		else{
			//本页关闭，新页面的结果交给打开本页的界面
			refIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			mContext.startActivity(refIntent);
		}
		((Activity)mContext).finish();
	}
	
	/**
	 * Same start-then-finish pattern as OpenMain, targeting GMWecomeActivity.
	 */
	@JavascriptInterface
	public void OpenWecome(){
		Intent refIntent = new Intent();//实例化Intent
		refIntent.setClass(mContext, GMWecomeActivity.class);//没有绑定由哪个Action来处理用户点击的功能，我们任然设置目标组件
		if(requestCode==0){
			mContext.startActivity(refIntent);
		}
		else{
			//本页关闭，新页面的结果交给打开本页的界面
			refIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			mContext.startActivity(refIntent);
		}
		((Activity)mContext).finish();
	}

	/**
	 * Same start-then-finish pattern as OpenMain, targeting the pay screen.
	 */
	@JavascriptInterface
	public void OpenPay(){
		Intent refIntent = new Intent();//实例化Intent
		refIntent.setClass(mContext, GMPayActivity.class);//没有绑定由哪个Action来处理用户点击的功能，我们任然设置目标组件
		if(requestCode==0){
			mContext.startActivity(refIntent);
		}
		else{
			//本页关闭，新页面的结果交给打开本页的界面
			refIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			mContext.startActivity(refIntent);
		}
		((Activity)mContext).finish();
	}
	
	/**
	 * Result 0 returns RESULT_OK with OrderSN in the extras, e.g. ClosePay(0,"A1") delivers
	 * OrderSN "A1"; any other value returns RESULT_CANCELED with no data.
	 */
	@JavascriptInterface
	public void ClosePay(int Result,String OrderSN){
		if(Result==0){
			Intent refIntent = new Intent();//实例化Intent
        	refIntent.putExtra("OrderSN", OrderSN);
        	((Activity)mContext).setResult(Activity.RESULT_OK,refIntent);
		}
		else{
			((Activity)mContext).setResult(Activity.RESULT_CANCELED,null);
		}
		((Activity)mContext).finish();
	}
	
	/**
	 * Returns RESULT_CANCELED with no data and closes the host.
	 */
	@JavascriptInterface
	public void CloseUserManage(){
        ((Activity)mContext).setResult(Activity.RESULT_CANCELED,null);
		((Activity)mContext).finish();
	}
	
	/**
	 * Records a "registered" event first, then returns the user name and password to the caller as
	 * RESULT_OK extras.
	 */
	@JavascriptInterface
	public void RegSuccess(String UserName,String Password){
		GMAPI gmapi = new GMAPI(mContext);
		gmapi.Analysis_AdWords("registered");
		
		Intent refIntent = new Intent();//实例化Intent
		refIntent.putExtra("UserName", UserName);
		refIntent.putExtra("Password", Password);
        ((Activity)mContext).setResult(Activity.RESULT_OK,refIntent);
        ((Activity)mContext).finish();
	}
	
	/**
	 * Unlike the other result methods this does not finish the host; it hands the credentials and
	 * a new dialog to GMAPI.Login.
	 */
	@JavascriptInterface
	public void UpgradeUserSuccess(String UserName,String Password){
		GMDialog dialog = new GMDialog(mContext);
		
		GMAPI.Login(UserName, Password, mContext,dialog);
	}
	
	/**
	 * Never adds the forward flag, whatever requestCode is.
	 */
	@JavascriptInterface
	public void OpenTest(){
		Intent refIntent = new Intent();//实例化Intent
		refIntent.setClass(mContext, GMTestActivity.class);//没有绑定由哪个Action来处理用户点击的功能，我们任然设置目标组件
		mContext.startActivity(refIntent);
		
		((Activity)mContext).finish();
	}
	
	/**
	 * Returns the page's Action string as a RESULT_OK extra.
	 */
	@JavascriptInterface
	public void GiveGift(String Action){
		Intent refIntent = new Intent();//实例化Intent
		refIntent.putExtra("Action", Action);
		((Activity)mContext).setResult(Activity.RESULT_OK,refIntent);
        ((Activity)mContext).finish();
	}
	
	@JavascriptInterface
	public void CloseOpenView(){
        ((Activity)mContext).setResult(Activity.RESULT_CANCELED,null);
		((Activity)mContext).finish();
	}
	
	ShareDialog FBShareDialog;
	static CallbackManager FBCallbackManager;
	
	/**
	 * When ShareDialog.canShow is false nothing is shown and the page gets no callback; otherwise
	 * the page receives 1 on success and 0 on cancel or error.
	 */
	@JavascriptInterface
	public void FBShare(String Title,String Description,String ImageUrl,String ContentUrl){
	    if (ShareDialog.canShow(ShareLinkContent.class)) {
	        ShareLinkContent linkContent = new ShareLinkContent.Builder()
	                .setContentTitle(Title)
	                .setContentDescription(Description)
	                .setImageUrl(Uri.parse(ImageUrl))
	                .setContentUrl(Uri.parse(ContentUrl))
	                .build();
	        
	        FBShareDialog.show(linkContent);
	        
	        // The callback is registered on the shared dialog on every call, against the static
	        // callback manager.
	        FBShareDialog.registerCallback(FBCallbackManager, new FacebookCallback<Sharer.Result>() {
	            @Override
	            public void onSuccess(Sharer.Result result) {
	                Log.d("FBShare", "GMLog_ share success");
	                Js("mqfblike.sharecallback(1)");
	            }
	            @Override
	            public void onCancel() {
	                Log.d("FBShare", "GMLog_ share cancel");
	                Js("mqfblike.sharecallback(0)");
	            }
	            @Override
	            public void onError(FacebookException error) {
	                Log.d("FBShare", "GMLog_ share error");
	                Js("mqfblike.sharecallback(0)");
	            }
	        });
	    }
	}
		
	/**
	 * Only a successful invite answers the page: it asks the Graph API for the current user's
	 * context and reports the number of mutual friends; cancel and error send nothing.
	 */
	@JavascriptInterface
	public void FBInvite(String appLinkUrl,String ImageUrl){
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(ImageUrl)
                    .build();
            
            // A new invite dialog is built per call, with its callback registered before show.
            AppInviteDialog appInviteDialog=new AppInviteDialog((Activity)mContext);
	        appInviteDialog.registerCallback(FBCallbackManager, new FacebookCallback<AppInviteDialog.Result>() {
	            
	        	@Override
	            public void onSuccess(AppInviteDialog.Result result) {
	        		AccessToken FBAccessToken = AccessToken.getCurrentAccessToken();
	        		
	        		   Bundle parameters = new Bundle();  
	                   parameters.putString("fields", "id,name,link,context");  
	                   new GraphRequest(  
	                		   FBAccessToken,  
	                           "/"+FBAccessToken.getUserId(),  
	                           parameters,  
	                           HttpMethod.GET,  
	                           new GraphRequest.Callback() {  
	                               public void onCompleted(GraphResponse response) { 
	                            	   try{
	                                   // Any missing key along context.mutual_friends.data throws
	                                   // JSONException, which is reported as a count of 0.
	                                   JSONArray friends = response.getJSONObject().getJSONObject("context").getJSONObject("mutual_friends").getJSONArray("data");
	                                   Js("mqfblike.invitecallback("+friends.length()+")");
	                                   }catch(JSONException e)
	                                   {
	                                	   Js("mqfblike.invitecallback(0)");
	                                   }
	                               }  
	                       }).executeAsync();  
	            }
	            
	            @Override
	            public void onCancel() {
	
	            }
	            @Override
	            public void onError(FacebookException error) {
	
	            }
	        });
	        
	        appInviteDialog.show(content);
        }
        
	}
	
	/**
	 * Targets the built-in browser component explicitly; if that component is absent,
	 * startActivity throws ActivityNotFoundException and the implicit VIEW intent of
	 * OpenDefaultBrowser is used.
	 */
	@JavascriptInterface
	public void OpenBrowser(String URL){
		//使用系统默认内置浏览器
        Intent intent= new Intent();              
           intent.setAction("android.intent.action.VIEW");
           Uri content_url = Uri.parse(URL);
           intent.setData(content_url); 
           intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
           try {
        	   ((Activity)mContext).startActivity(intent);
           } catch (ActivityNotFoundException e) {
        	   //没有内置浏览器时使用默认浏览器
        	   OpenDefaultBrowser(URL);
           }
	}
	
	/**
	 * No component is set, so the system picks whichever app handles VIEW for this URI.
	 */
	@JavascriptInterface
	public void OpenDefaultBrowser(String URL){
		//使用默认内置浏览器
        Intent intent= new Intent();              
           intent.setAction("android.intent.action.VIEW");
           Uri content_url = Uri.parse(URL);
           intent.setData(content_url); 
           ((Activity)mContext).startActivity(intent);
	}

	@JavascriptInterface
	public void OpenFBPage(String URL){
		// getPackageInfo throws when the Facebook app is absent, and any exception (including from
		// encoding or startActivity) falls back to a plain VIEW intent on the raw URL.
		try{
			mContext.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
			String FacebookPageURL="fb://facewebmodal/f?href="+URLEncoder.encode(URL, "utf-8");  
			facebookIntent.setData(Uri.parse(FacebookPageURL));
			((Activity)mContext).startActivity(facebookIntent);
			}
			catch (Exception e){
				//使用系统默认内置浏览器
		        Intent intent= new Intent();              
		           intent.setAction("android.intent.action.VIEW");
		           intent.setData(Uri.parse(URL)); 
		           ((Activity)mContext).startActivity(intent);
			}
		
	}
	
	@JavascriptInterface
	public void OpenApp(String PackageName){
		// Delegates to Comm.StartApp with the given package name.
		Comm.StartApp(mContext, PackageName);
	}
	
	/**
	 * Prefixes "javascript:" to the statement, so Js("f(1)") loads "javascript:f(1)" on the
	 * Handler's thread; this requires webView to have been set by the constructor.
	 */
	@JavascriptInterface
	public void Js(final String Method){
		mHandler.post(new Runnable() {		
	        	public void run() {
	    			webView.loadUrl("javascript:"+Method);
	        	}    	
	    	});
	}
	
}

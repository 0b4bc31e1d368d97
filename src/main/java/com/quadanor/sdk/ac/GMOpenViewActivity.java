/*
 * Shows a URL passed in the Intent extras in a WebView. AndroidJavaScript is exposed under the
 * name "Android" only when the starting page's host is one of the configured platform hosts. Links
 * to those hosts stay in the view, and any other link opens in the default browser. A page that
 * opens a new window gets a second WebView stacked over the content, which is removed and
 * destroyed when the page closes it. Activity results are forwarded to
 * AndroidJavaScript.FBCallbackManager so a Facebook login started from the page can complete.
 */
package com.quadanor.sdk.ac;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.quadanor.sdk.Comm;
import com.quadanor.sdk.GMApp;
import com.quadanor.sdk.GMConfig;
import com.quadanor.sdk.GMDialog;

public class GMOpenViewActivity extends Activity
{
	private Context mContext;
	private GMDialog dialog;
	private WebView webView;
	private WebView newWebView;//用来承载web弹出的新窗口
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(Comm.getLayoutResIDByName(mContext, "activity_gmopen_view"));
		dialog = new GMDialog(mContext);

		try
		{
			Bundle bundle = getIntent().getExtras();
			// A missing extras Bundle or URL throws here and is caught below, showing "Miss URL";
			// RequestCode is 0 when absent.
			String URL = bundle.get("URL").toString();
			int RequestCode = bundle.getInt("RequestCode");
			Log.i("OpenView", "GMLog_" + URL);

			OpenWebView(URL, RequestCode);

		}
		catch (Exception ex)
		{
			dialog.Task("Miss URL");
		}

	}

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	private void OpenWebView(String Url, int RequestCode)
	{
		webView = (WebView) findViewById(Comm.getIdResIDByName(mContext, "webView"));
		initWebView(webView);

		// The bridge gets the RequestCode from the Intent, and it is attached only when the
		// starting URL is a platform page.
		AndroidJavaScript ajs = new AndroidJavaScript(mContext, webView, RequestCode);
		if (isPlatformPage(Url))
		{
			webView.addJavascriptInterface(ajs, "Android"); // 赋予javascript访问android本地资源的权限
		}
		webView.loadUrl(Url);
		Log.i("openwebview", Url);
		// Replaces the plain client that initWebView installed, so the host check below applies to
		// every navigation in the main view.
		webView.setWebViewClient(new WebViewClient()
		{

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				Log.i("URL", "GMLog_：" + url);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// 其他网站用浏览器打开，不能使用Android接口
				if (isPlatformPage(url))
				{
					// Returning false lets the WebView load the platform page itself.
					return false;
				}
				Comm.OpenDefaultBrowser(mContext, url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient()//处理web的自动弹窗
		{
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog,
										  boolean isUserGesture, Message resultMsg)
			{
				// The popup keeps only the plain client from initWebView, so its links are not
				// routed to the browser.
				newWebView = new WebView(mContext);
				initWebView(newWebView);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				((Activity) mContext).addContentView(newWebView, params);
				// Handing the new view through the transport and sending the message is what lets
				// the page's new window load into it.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();

				newWebView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onCloseWindow(WebView window)
					{
						super.onCloseWindow(window);
						// Hides, detaches and destroys the popup so it no longer covers the main
						// page.
						if (null != window)
						{
							window.setVisibility(View.GONE);
							((ViewGroup) window.getParent()).removeView(window);
							window.destroy();
						}
					}
				});
				return true;
			}

		});
	}

	/** 平台配置的页面（活动页、支付页、会员中心）所在的主机 */
	private boolean isPlatformPage(String url)
	{
		// Only hosts are compared, so any path on the share, pay or user-domain host counts; a URL
		// that yields no host returns false.
		GMConfig config = GMApp.getGMConfig();
		String host = Uri.parse(url).getHost();
		for (String page : new String[] {config.getGMShareURL(), config.getPayURL(), config.getAppUserDomain()})
		{
			if (host != null && host.equals(Uri.parse(page).getHost()))
			{
				return true;
			}
		}
		return false;
	}

	private void initWebView(WebView view)
	{
		view.setWebViewClient(new WebViewClient());
		view.getSettings().setJavaScriptEnabled(true);
		view.requestFocusFromTouch();
		view.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// 设置编码
		view.getSettings().setDefaultTextEncodingName("utf-8");

		// Allowing multiple windows and automatic window opening is what makes onCreateWindow fire
		// for popups.
		WebSettings webSettings = view.getSettings();
		// 是否允许Javascript自动打开窗口
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// 是否支持多窗口
		webSettings.setSupportMultipleWindows(true);
		webSettings.setUseWideViewPort(true); // support viewport
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// With file access off, pages in this view cannot load file URLs.
		webSettings.setAllowFileAccess(false); // disable file access
		webSettings.setSupportZoom(false);
		webSettings.setLoadWithOverviewMode(false);
		view.getSettings().setJavaScriptEnabled(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded only once the static FBCallbackManager is non-null.
		if (null != AndroidJavaScript.FBCallbackManager)
		{
			AndroidJavaScript.FBCallbackManager.onActivityResult(requestCode,
					resultCode, data);
		}
	}

}

/*
 * Opens the user-center web pages in a full-window WebView. onCreate picks a path from the
 * "Action" extra under the configured user domain, appends the login type, game, system, user key,
 * language and a timestamp as query parameters, and loads the result. The page can call Java
 * through an AndroidJavaScript object exposed as "Android", built with this activity, the WebView
 * and the login request code. A loading dialog shows while each page loads, and Back finishes the
 * activity with RESULT_CANCELED.
 */
package com.quadanor.sdk.ac;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadanor.sdk.Comm;
import com.quadanor.sdk.GMAPI;
import com.quadanor.sdk.GMApp;
import com.quadanor.sdk.GMDialog;
import com.quadanor.sdk.GMUsersManage;

/**
 *  GMUser WebView 窗体
 *
 * */
public class GMUserActivity extends Activity {

    private Context mContext;
    private GMDialog dialog;
    private String Action;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(Comm.getLayoutResIDByName(mContext, "activity_gmuser"));

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // 加载对话框
        dialog = new GMDialog(mContext);

        // 接收CallBack参数
        Intent intent = getIntent();

        // 初始化用户类
        GMUsersManage userManage =new GMUsersManage(mContext);

        // 获取参数
        Action = intent.getStringExtra("Action");
        // Defaulting to "Main" also keeps null out of this switch and the one in onKeyDown, since
        // a switch on a null String throws.
        if (Action == null) Action = "Main";

        String _userkey = userManage.getLoginUserKey();
        // The device locale's language code, sent as Lang. The "cht" value is used only when this
        // is null.
        String _Lang    = this.getResources().getConfiguration().locale.getLanguage();
        String _GameId  = GMApp.getGameId();

        if( _Lang == null ) _Lang = "cht";


        String _url = "";
        // Reg, FindPW and ChangePW each open their own page. Any other Action, or none, opens Main.
        switch (Action) {
            case "Reg":
                _url = String.format("%s/reg",GMApp.getGMConfig().getAppUserDomain());
                break;
            case "FindPW":
                _url = String.format("%s/findpw", GMApp.getGMConfig().getAppUserDomain());
                break;
            case "ChangePW":
                _url = String.format("%s/ChangePW",GMApp.getGMConfig().getAppUserDomain());
                break;
            default:
                _url =  String.format("%s/Main",GMApp.getGMConfig().getAppUserDomain());
                break;
        }

        // When the domain holds no "?", one is always added, so the URL reads like
        // domain/Main?&TypeId=...&GameId=...
        if( _url.indexOf("?") == -1)
            _url += "?";

        _url += "&TypeId=" + GMAPI.GMLoginTypeId;
        _url += "&GameId" + "=" + _GameId;
        _url += "&SystemId" + "=" + GMApp.getGMConfig().getSystemId();
        _url += "&AdsId" + "=0";
        _url += "&UserKey" + "=" + _userkey;
        _url += "&Lang" + "=" + _Lang;
        // The current time in milliseconds changes the URL on each open.
        _url += "&_t" + "=" + System.currentTimeMillis();

        OpenWebView(_url);
    }

    /**
     * Configures the WebView found by the id "webView", exposes the bridge, loads Url, and then
     * installs the client that drives the loading dialog.
     */
    @JavascriptInterface
    @SuppressLint("SetJavaScriptEnabled")
    private void OpenWebView(String Url) {

        webView = (WebView) findViewById(Comm.getIdResIDByName(mContext, "webView"));
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.requestFocusFromTouch();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setAllowFileAccess(false);
        webSettings.setSupportZoom(false);
        webSettings.setLoadWithOverviewMode(false);

        // The bridge receives GMLOGIN_RequestCode; how it uses that code is decided inside
        // AndroidJavaScript.
        AndroidJavaScript ajs = new AndroidJavaScript(
                this,
                webView,
                GMApp.GMLOGIN_RequestCode
        );


        webSettings.setJavaScriptEnabled(true);

        //注入对象
        webView.addJavascriptInterface(ajs, "Android");
        webView.loadUrl(Url);

        // Replaces the plain WebViewClient set earlier. Every page start shows the loading dialog
        // and every finish dismisses it, including pages reached through links inside the view.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // 开启加载
                dialog.LoadShow(getString(Comm.getStringResIDByName(mContext, "Loading")));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 关闭加载框
                dialog.dismiss();
            }
        });

        // 只记录不含参数的地址，避免UserKey写入日志
        Log.i("OpenWebView", "GMLog_" + Url.split("\\?", 2)[0]);
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView before the activity is torn down.
        if(webView != null)webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("Android onClick","keyCode=" + keyCode);
        // Back always returns RESULT_CANCELED with no data, whatever the Action.
        // Returning false leaves every key unconsumed.
        if (keyCode  == KeyEvent.KEYCODE_BACK) {
            Intent ref = new Intent();
            ref.putExtra("Action","AgainLogin");
            switch (Action){
                case "Reg": break;
                case "FindPW": break;
                case "ChangePW": break;
                default:break;
            }
            setResult(RESULT_CANCELED,null);
            finish();
        }
        return false;
    }
}

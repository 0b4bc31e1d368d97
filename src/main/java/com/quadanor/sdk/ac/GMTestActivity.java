/*
 * A test screen that builds a GMApp from a fixed key string and the name "quadanor", then writes
 * the package name, key hash, stored user key and config text into an on-screen log. Buttons call
 * login, pay and activity methods on that GMApp, and public View handlers, likely bound from the
 * layout, start Facebook share, invite and friend-list calls. Results come back through
 * onActivityResult, which reads UserId and UserSign for the login request code. It then passes
 * every result to GMApp.mIabHelper when that is set, and to the current gmfb instance. Each
 * Facebook handler replaces gmfb with a new GMFBInit, so only the last one created receives
 * activity results.
 */
package com.quadanor.sdk.ac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quadanor.sdk.Comm;
import com.quadanor.sdk.GMApp;
import com.quadanor.sdk.GMDialog;
import com.quadanor.sdk.GMFBInit;
import com.quadanor.sdk.GMInterface;
import com.quadanor.sdk.GMUsersManage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GMTestActivity extends Activity {

    private Context mContext;
    private GMDialog dialog;
    private GMApp gmApp;
    
    /**
     * The key string is handed unchanged to the GMApp constructor in onCreate, and nothing else in
     * this class reads it.
     */
    private static String GMKey = "eyJHYW1lSWQiOjEwMDA2MSwiUGF5S2V5IjoiUkdGMFpUMHlNREUzTHpBekx6RXdJREUxT2pNMk9qTTJKa052Y0hseWFXZG9kRDFBSURJd01UY2dkV1JtZFc0dVkyOXRJRWRONVp5bzU3ZWE2WUdLNW9peTVibXo1WSt3SmtkQlRVVk9RVTFGUGVXTGgraUFoZWFJbU9pdXNDWlRhV2R1WVhSMWNtVTlOakUyUTBKRVFVWXpNa1U1TUVSQ1JqWXpNemxCTXpsQlF6Y3dPREkzUVVVPSIsIkdvb2dsZVBsYXlLZXkiOiJNSUlCSWpBTkJna3Foa2lHOXcwQkFRRUZBQU9DQVE4QU1JSUJDZ0tDQVFFQXRsU2RoT0xqRlBGL0d4ZERwUUo0ZHpLVktKb1FST1BHMFRyMittYnNGRllLL1dBZjFtVVdaU1YrY2RtY3NYSVAvUjdYWDhWbG4vaGZIZldzMXY2ZHhjb2U2VmJDS0NiejN5REliTGxFZnQwNTJ4UlVIQjlIblowSG1yZEJCalVJSE5ndDNPeFRjTmhSM1pqSzRLaWx1L3lmU2JGdnZDdFh5TGJWUk9lMGpya0M4V2JhMGxnemQ3eGxQdWkybGlwN1lBSktHR2w1UXBMZzh5MjIwb2JkVGw3VzQ3STBRUEZXVHo3cXd0cG1kNVNiSGpoM2dvbzhNZ3J2Mkp1d1lYa2k1RjJNYkw1d3V3d3lZNFlFS1VWZjZycU5BRVRDckFJS2hIYS9BaktYbElxRkNQc1F1Z3hFR1B2VE0wSk42b291VFpoRDA3WEhJazZNQk5lT0o4a2Vad0lEQVFBQiIsIk1PTF9BcHBsaWNhdGlvbl9Db2RlIjoiZjVIYnJGYXVod0tTaXM5dlB3ckJmZFB2Z09UZGM5bk8iLCJNT0xfU2VjcmV0X0tleSI6IkM1WjBPWEFSSGJocEZQOWFtYk9UQzJtYURscTIxOUtsIiwiQ29uZmlnVVJMIjoiaHR0cDovL2dtY29uZmlnLnVkZnVuLmNvbSJ9";
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;     
        // The layout is looked up by name through Comm, so the resource must be named
        // activity_gmtest. Every findViewById below likewise uses ids resolved by name.
        setContentView(Comm.getLayoutResIDByName(mContext, "activity_gmtest"));
        
        // Created before InitData and ButtonBind run, because the button handlers call GMLogin,
        // GMPay and GMActivity on this instance.
        gmApp = new GMApp(
                mContext, 
                GMKey, 
                "quadanor"
                );
        dialog = new GMDialog(mContext);
        
        InitData();
        
        //绑定事件
        ButtonBind();        
    }

    /**
     * 初始化
     * 
     * */
    private void InitData(){
        // Only PackName and KeyHash are split by \r\n. UserKey and the printConfig text are
        // appended after KeyHash with no separator of their own.
        String Msg = String.format("PackName=%s\r\nKeyHash=%s", mContext.getPackageName(),Comm.PrintKeyHash(mContext));
        
        GMUsersManage userManage = new GMUsersManage(mContext);
        Msg += "UserKey=" + userManage.getLoginUserKey();
        
        Msg += GMApp.getGMConfig().printConfig();
        AddLog("初始化" , Msg);
    }
    /**
     * 
     * 
     * 添加信息
     * 
     * */
    private void AddLog(String title,String msg) {
        // The title goes before the existing text and the message after it. Starting empty,
        // AddLog(t1,m1) gives "t1\n\nm1", and then AddLog(t2,m2) gives "t2\nt1\n\nm1\nm2", so
        // titles stack at the top and messages at the bottom.
        EditText Content =(EditText)findViewById(Comm.getIdResIDByName(mContext, "Content"));
        Content.setText(title +"\n" + Content.getText().toString() + "\n" + msg);
    }
    
    /**
     /* 
     /*全部绑定事件
     /* 
    */
   private void ButtonBind(){
       //官方中心
       Button btnGMMain = (Button) findViewById(Comm.getIdResIDByName(mContext, "GMMain"));
       btnGMMain.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // GMLOGIN_RequestCode is the code onActivityResult checks for the UserId and UserSign
               // extras.
               Intent intent = new Intent(mContext, GMMainActivity.class);
               // The only extra sent to GMMainActivity is "extra", set to an empty string.
               Bundle bundle = new Bundle();
               bundle.putString("extra", "");
               intent.putExtras(bundle);
               ((Activity) mContext).startActivityForResult(intent, GMApp.GMLOGIN_RequestCode);
           }
       });
       //直接登入
       Button btnGMLogin = (Button) findViewById(Comm.getIdResIDByName(mContext, "GMLogin"));
       btnGMLogin.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // Calls login with two empty strings, and this handler reads no result from it.
               gmApp.GMLogin("","");
               
           }
       });
       
       Button btnGMLoginUser = (Button) findViewById(Comm.getIdResIDByName(mContext, "GMloginuser"));
       btnGMLoginUser.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
           	// Starts GMLoginActivity without asking for a result and then finishes this screen, so
           	// that flow never reaches onActivityResult here.
           	Intent ref = new Intent();
           	ref.setClass(mContext, GMLoginActivity.class);		       
				mContext.startActivity(ref);
				((Activity) mContext).finish();
           }
       });
       
       //支付
       Button btnGMPay = (Button) findViewById(Comm.getIdResIDByName(mContext, "GMPay"));
       btnGMPay.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {

               // Arguments in order are a product code, the product id, the channel, the product
               // name, the int 20 and a pass-through string. The callback receives the outcome.
               gmApp.GMPay(                    
                   "quest_gp_quadanor03",
                   "298",							//商品id
                   "1095",							//小额支付渠道
                   "勇敢的血风",					//商品
                   20,
                   "orderid=xxxxxx",				//CP传递
                   new GMInterface.GMPayResult(){
                       @Override
                       public void OnSuccess(Object Data) {
                           // The transaction id is taken from Data.toString() and used no further
                           // here. OnError ignores its message.
                           String TransactionId = Data.toString();
                           //将TransactionId 发送給 CP后台做订单处理。                           
                       }
                       @Override
                       public void OnError(String Msg) {
                       }                   
                   }
               );
           }
       });
       Button btnGMShare = (Button) findViewById(Comm.getIdResIDByName(mContext, "GMShare"));
       btnGMShare.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {               
               // Passes the same product id, channel, name and amount as the pay button, but
               // without the leading product code or any result callback.
               gmApp.GMActivity(                   
                   "298",						//商品id
                   "1095",						//小额支付渠道
                   "勇敢的血风",					//商品
                   20
               );
           }
       }); 
  
   }
   
   //分享
   public void FBOnClick_Event(View view)
   {
	   // Replacing gmfb here means onActivityResult forwards later results to this new instance.
	   gmfb = new GMFBInit(mContext);
	   gmfb.Share("1", new GMFBInit.FBResult() {
			@Override
			public void OnSuccess(Object Data) { 
			}

			@Override
			public void OnError(String Msg) { 
			}
			
		});
   }
   
   
   
   
   ///--------------------------------------------------------------------------------------FB
   //FB
   private GMFBInit gmfb;
   
   public void FBInvite_Event(View view)
   {
	   gmfb = new GMFBInit(mContext);
	   // "1" is passed as-is to Invite, the same value given to Share.
	   gmfb.Invite("1");
   }
   
   
   
   public void FBGetFriends_Event(View view)
   {
	   GetFBFriends();
   }
   
   
   
   
   private void GetFBFriends()
   {
	   gmfb = new GMFBInit(mContext);	   
	   
	   gmfb.getFriends(new GMFBInit.FBResult() {
		   
		   
		   @Override
			public void OnSuccess(Object Data) {  
				try {
					AddLog("讀取FB好友",Data.toString()); 
					
					// Data is logged raw first, then parsed as a JSON array of objects. A missing
					// "id" or "name" key throws JSONException, which ends the loop and only prints
					// the stack trace.
					JSONArray friends = new JSONArray(Data.toString());

					for (int i = 0; i < friends.length(); i++) {
						JSONObject jsonObject = friends.optJSONObject(i);

						String id = jsonObject.getString("id");
						String userName = jsonObject.getString("name");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void OnError(String Msg) { 
				// Errors are only written to the log under the tag GetFBFriends.
				Log.e("GetFBFriends", Msg);
				
			}
		});
   }
   
   //FB end
   
   
   ///--------------------------------------------------------------------------------------
   /** 外部回调 */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
       // 切换用户
       switch (requestCode) {
           case GMApp.GMLOGIN_RequestCode:
               // Either extra may be absent, so each one is null-checked before use.
               if(resultCode == RESULT_OK)
               {
                   Bundle d = data.getExtras();
                   if(d.get("UserId")!=null)
                   {
                       String UserId = d.get("UserId").toString();
                   }
                   if(d.get("UserSign")!=null)
                   {
                       String UserSign = d.get("UserSign").toString();
                   }

                   // 比对完成进入游戏
               }

               break;
       }

       // This runs after the switch for every request code, so a login result is also offered to
       // the billing helper. handleActivityResult returning false selects the first log message.
       if (GMApp.mIabHelper != null) {
           // 呼叫IabHelper的handleActivityResult方法做处理，这边会回传比较结果
           if (!GMApp.mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
               // 放到CP同样的处理
               Log.i("GooglePlay支付", "进行回调");
           } else{
               Log.i("GooglePlay支付", "onActivityResult结果已被IABUtil处理.");
           }
       }
       
       //FB
       if(gmfb != null)
    	   gmfb.FBCallbackManager.onActivityResult(requestCode, resultCode, data);       
   }
}

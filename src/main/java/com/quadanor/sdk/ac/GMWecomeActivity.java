/*
 * A welcome screen shown after login. InitData reads the current login from GMUsersManage into
 * User and fills the name, registration type and greeting. A Timer then counts down three seconds
 * and calls btnInGame, which returns UserId and UserSign with RESULT_OK. Opening the member center
 * or switching account cancels the timer, hides the window and starts another activity for a
 * result. When that returns, onActivityResult shows the window again and reloads User without
 * starting a new countdown.
 */
package com.quadanor.sdk.ac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quadanor.sdk.Comm;
import com.quadanor.sdk.GMApp;
import com.quadanor.sdk.GMDialog;
import com.quadanor.sdk.GMUsersManage;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 *  登入成功
 * 
 * */
public class GMWecomeActivity extends Activity {
    
    // 缓存上下文
    private Context mContext;
    // 参数
    private TextView textUserName;
    private TextView textRegType;
    
    private GMDialog dialog;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mContext = this;        
        setContentView(Comm.getLayoutResIDByName(mContext, "activity_gmwecome"));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        
        // InitData runs before the timer starts, so User is filled before btnInGame can be called.
        InitData();
        
        // 加载对话框
        dialog = new GMDialog(mContext);

        // 倒计时3秒后自动进入游戏
        TimeToGame(3);
    }

    
//变数
    public Timer countdownTimer = null;
    public int countdownSeconds = 0;
    
    //倒计时后进入游戏
    public void TimeToGame(int timenum)
    {
        countdownSeconds = timenum;
        countdownTimer = new Timer();          
        final TimerTask countdownTask = new TimerTask(){            
            @Override
            public void run() {
                // The check comes before the decrement, so the runs see 3, 2, 1 and then 0, and
                // the call happens on the fourth run.
                if (countdownSeconds == 0){
                    btnInGame(null);
                }
                countdownSeconds--;
            }
        };
        // The first run is after 100 ms, then one runs every second on the Timer thread. With
        // timenum 3, btnInGame fires at about 3.1 s. countdownSeconds then goes negative, so the call
        // is made only once.
        countdownTimer.schedule(countdownTask, 100, 1000);
    }
    
    /**
     * 初始化资料
     * 
     * */
    private Map<String,String> User;
    private void InitData() {
        try{            
            //参数赋值  
            textUserName = (TextView)findViewById(Comm.getIdResIDByName(mContext, "textUserName"));
            textRegType =  (TextView)findViewById(Comm.getIdResIDByName(mContext, "textRegType"));
            
            // 取得UI使用者资料
            GMUsersManage userManage =new GMUsersManage(mContext);
            // getCurrentLogin("") may give null or an empty map, in which case the text views keep
            // their layout text.
            User = userManage.getCurrentLogin("");
            if(User!=null && User.size()>0)
            {
                textUserName.setText(User.get("UserName").toString());
                // RegType is stored as text and parsed to an int for Comm.getRegTypeText. Any
                // exception in this block, such as a missing or non-numeric value, is caught and
                // ignored, leaving the later views unset.
                int RegType = Integer.parseInt(User.get("RegType"));
                textRegType.setText(Comm.getRegTypeText(mContext, RegType));
    
                TextView btnRunGame = (TextView)findViewById(Comm.getIdResIDByName(mContext, "btnRunGame"));
                
                // The greeting is the "welcome" string resource, then a full-width comma, then the
                // user name.
                btnRunGame.setText(getString(Comm.getResIDByName(mContext, "welcome", "string")) + "，"+User.get("UserName").toString());
            }
        }catch(Exception e){}
    }

    
    
    /**
    /* 
    /*进入会员中心
    /* 
    */
    public void btnadminAccount(View v)
    {
        // The countdown is stopped first so btnInGame cannot finish this screen while the member
        // center is open.
        countdownTimer.cancel();
        // Hides this window while the child runs, and onActivityResult makes it visible again.
        setVisible(false);
        
        Intent ref = new Intent();
        ref.putExtra("Action","Main");
        ref.setClass(mContext, GMUserActivity.class);
        startActivityForResult(ref,GMApp.GMLOGIN_RequestCode);
    }
    
    
    /**
    /* 
    /*直接登入游戏
    /* 
    */
    public void btnInGame(View v)
    {
        Intent intent = new Intent();        
        // These extras are the UserId and UserSign that the caller reads back for
        // GMLOGIN_RequestCode.
        intent.putExtra("UserId",   User.get("UserId")); 
        intent.putExtra("UserSign", User.get("UserSign"));       
        setResult(RESULT_OK,intent);
        finish();
    }
    
    /**
    /* 
    /*切换用户
    /* 
    */
    public void btnchangeAccount(View v)
    {
        countdownTimer.cancel();
        setVisible(false);
        // 切换帐号
        Intent ref = new Intent();
        ref.setClass(mContext, GMMainActivity.class);
        // Switching account opens GMMainActivity with no extras.
        startActivityForResult(ref,GMApp.GMLOGIN_RequestCode);
    }


    @Override
    protected void onDestroy() {
        // Cancelling here stops the Timer thread when the activity ends, including after btnInGame
        // finishes it.
        countdownTimer.cancel();
        super.onDestroy();
    }

    /** 外部回调 */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from either child, OK or cancelled, restores the window and re-reads the
        // current login, so a switched account shows here.
        setVisible(true);
        InitData();
    }
}

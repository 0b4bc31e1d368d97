/*
 * Shows up to ten saved accounts for the current login type in fixed layout slots whose ids end in
 * a slot number (f, username and btn). Tapping a name returns that account's UserName and Password
 * with RESULT_OK. Tapping its delete button removes the account through GMUsersManage and redraws
 * the list, and btnuserlistclose returns RESULT_CANCELED. initclick binds all ten slots once,
 * while showlist refills userList, which the click handlers index by slot number.
 */
package com.quadanor.sdk.ac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quadanor.sdk.Comm;
import com.quadanor.sdk.GMAPI;
import com.quadanor.sdk.GMUsersManage;

import java.util.ArrayList;
import java.util.Map;

public class GMUserListActivity extends Activity {

    private Context mContext;
    
    // 取得UI使用者资料
    public ArrayList<Map<String,String>> userList  = null;
    public GMUsersManage userManage =null;
    /**
     * This also sets how many slots the layout must provide, since both loops look up ids 0 to
     * maxusernum-1.
     */
    private int maxusernum = 10; // 取得最大存用数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(Comm.getLayoutResIDByName(mContext, "activity_gmuser_list"));
        
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        
        //绑定事件
        initclick();

        // 显示列表
        showlist();
    }

    public void showlist()
    {

        // 取得用户
        userManage =new GMUsersManage(this);

        // GetUserList is capped at maxusernum entries. Slot i shows entry i, so the id suffix
        // doubles as the list index.
        userList = userManage.GetUserList(GMAPI.GMLoginTypeId,maxusernum);

        // 取得使用者列表
        int i = 0;
        // i is declared outside the loop so the hiding loop starts where this one stops. With 3
        // accounts, slots 0-2 are shown and 3-9 are hidden.
        for (i = 0; i < userList.size(); i++){
            Map<String,String> user = userList.get(i);

            // 刷新用户列表
            FrameLayout layout = (FrameLayout)findViewById(Comm.getIdResIDByName(this, "f" + i));
            layout.setVisibility(View.VISIBLE);

            TextView textUserName = (TextView) findViewById(Comm.getIdResIDByName(this, "username"+i));
            textUserName.setText(user.get("UserName"));
        }
        // 将剩下位置设定隐藏
        for (; i < maxusernum; i++) {
            FrameLayout layout = (FrameLayout) findViewById(Comm.getIdResIDByName(this, "f" + i));
            layout.setVisibility(View.INVISIBLE);
        }
    }


    public void initclick()
    {
        for(int i=0;i < maxusernum;i++)
        {
            // 用户名称 -- 确认登入用户是哪位
            TextView tv = (TextView)findViewById(Comm.getIdResIDByName( this, "username"+i));
            tv.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // 使用者列表position
                    int index = Integer.parseInt( getResources().getResourceEntryName(v.getId()).replace("username","") );
                    LoginUser( userList.get(index) );
                }               
            });
            // 删除按钮 -- 刪除用户
            Button btnDelete = (Button)findViewById(Comm.getIdResIDByName(this, "btn"+i));
            btnDelete.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The same parse on the button's name, for example "btn7" gives 7.
                    int index = Integer.parseInt( getResources().getResourceEntryName(v.getId()).replace("btn","") );
                    deleteUserLogin( userList.get(index) );
                }               
            });
        }
    }
    
    //------------------------------------------------------------------

    // 删除此使用者
    public void deleteUserLogin(Map<String,String> user)
    {
        // The delete condition is passed to GMUsersManage.deleteUserLogin as the text fragment "
        // UserId=<id> ".
        Log.i("click", "GMLog_ " + user.get("UserId"));
        // The list is reloaded after a delete, so the later accounts move up one slot and userList
        // is replaced.
        userManage.deleteUserLogin(" UserId=" + user.get("UserId") + " ");
        showlist();
    }
    
    
    // 返回所选用户的账密
    public void LoginUser(Map<String,String> user)
    {
        Intent ref = new Intent();
        ref.putExtra("UserName",user.get("UserName"));
        ref.putExtra("Password",user.get("Password"));
        // The result carries UserName and Password back to the caller.
        setResult(RESULT_OK, ref);
        finish();
    }
    
    /**
    /* 
    /*取消 对话窗
    /* 
    */
    public void btnuserlistclose(View v)
    {
        setResult(RESULT_CANCELED, null);
        finish();
    }

}

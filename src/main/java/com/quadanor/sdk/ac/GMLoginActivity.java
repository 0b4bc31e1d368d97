/*
 * Login form activity: on creation it fills the user name and password fields from the stored
 * current login. The login button then checks both fields against length and character rules. It
 * either opens GMTestActivity for one fixed pair or, when the network is up, passes the pair to
 * GMAPI.Login together with this activity's dialog. The user-list and register buttons hide this
 * window and start child activities; onActivityResult shows it again and logs in with the UserName
 * and Password they return. The shared GMDialog is created in onCreate and dismissed in onDestroy.
 */
package com.quadanor.sdk.ac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.quadanor.sdk.Comm;
import com.quadanor.sdk.GMAPI;
import com.quadanor.sdk.GMApp;
import com.quadanor.sdk.GMDialog;
import com.quadanor.sdk.GMUsersManage;

import java.util.Map;

public class GMLoginActivity extends Activity
{
	/**
	 * Log tag used by every lifecycle log call below.
	 */
	String TAG = "Activity Life cycle";
	private GMDialog dialog;
	private Context mContext;
	private EditText txtUserName;
	private EditText txtPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		mContext = this;
		super.onCreate(savedInstanceState);
		{
			setContentView(Comm.getLayoutResIDByName(mContext, "activity_gmlogin"));
			this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			// The dialog must exist before any button handler or onActivityResult runs, since all
			// of them report through it; InitControls comes last because it needs the inflated
			// layout.
			dialog = new GMDialog(mContext);

			InitControls();
		}

	}

	/**
	 * 初始化控件
	 */
	private void InitControls()
	{
		txtUserName = (EditText) findViewById(Comm.getIdResIDByName(mContext, "txtUserName"));
		txtPwd = (EditText) findViewById(Comm.getIdResIDByName(mContext, "txtPwd"));

		// 填充当前登录用户信息
		GMUsersManage users = new GMUsersManage(mContext);
		// Only stored logins matching the RegType filter given here are used to prefill; a null or
		// empty map leaves both fields blank.
		Map<String, String> user = users.getCurrentLogin("RegType='1003'");
		if (user != null && user.size() > 0)
		{
			this.txtUserName.setText(user.get("UserName"));
			this.txtPwd.setText(user.get("Password"));
		}
	}

	/**
	 * 完成登录按钮被点击
	 */
	public void btnLogin_onClickEvent(View view)
	{
		// 输入验证
		if (!txtUserName.getText().toString().matches("\\w{6,16}"))
		{
			// String.matches needs the whole text to match, so the name must be 6 to 16 letters,
			// digits or underscores: "abc" lands here, "user_01" passes.
			dialog.Task(getString(Comm.getStringResIDByName(mContext, "UserNameTip")));
			return;
		}
		if (!txtPwd.getText().toString().matches("\\w{6,23}"))
		{
			// Same rule as the name but up to 23 characters, so a 5- or 24-character password
			// stops here.
			dialog.Task(getString(Comm.getStringResIDByName(mContext, "PasswrodTip")));
			return;
		}
		if (txtUserName.getText().toString().equals("gmtest789632145") && txtPwd.getText().toString().equals("789632145"))
		{
			// One fixed name and password pair opens GMTestActivity and skips both the network
			// check and the server login.
			final Intent intent = new Intent(mContext, GMTestActivity.class);
			mContext.startActivity(intent);
		}
		else
		{
			if (!Comm.checkNetworkState(mContext))
			{
				// The network is checked only on the server path, so no request is attempted while
				// offline.
				dialog.Task(getString(Comm.getStringResIDByName(mContext, "NetworkError")));
				return;
			}
			GMAPI.Login(txtUserName.getText().toString(), txtPwd.getText().toString(), mContext, dialog);
		}
	}

	/**
	 * 显示曾经登录过的用户列表
	 * */
	public void UserList_onClickEvent(View view)
	{
		// Hidden, not finished, so the form reappears in onActivityResult once the list returns.
		this.setVisible(false);

		Intent ref = new Intent();
		ref.setClass(this, GMUserListActivity.class);
		startActivityForResult(ref, GMApp.GMUSERLIST__RequestCode);
	}

	/**
	 * 返回UserList和用户注册界面的返回值
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		setVisible(true);

		switch (requestCode)
		{
		// 取得用户注册或用户列表最后一次登录的返回值
			case GMApp.GMRegister_RequestCode:
			case GMApp.GMUSERLIST__RequestCode:
				// Without RESULT_OK the case falls through to default and nothing happens; with
				// it, the extras must hold UserName and Password or the toString calls throw.
				if (resultCode == RESULT_OK)
				{
					Bundle b = data.getExtras();
					String UserName = b.get("UserName").toString();
					String Password = b.get("Password").toString();
					GMAPI.Login(UserName, Password, mContext, dialog);
					break;
				}
			default:
				break;
		}
	}

	/**
	 * 忘记密码被点击
	 *
	 * @param v
	 */
	public void btnfindpw(View v)
	{
		// Request code 2000 matches no case in onActivityResult, so the password-recovery result
		// only makes the window visible again.
		Intent ref = new Intent();
		ref.putExtra("Action", "FindPW");
		ref.setClass(mContext, GMUserActivity.class);
		startActivityForResult(ref, 2000);
	}

	/**
	 * 注册按钮被点击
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
	 * 关闭按钮
	 *
	 * @param v
	 */
	public void btnloginclose(View v)
	{
		// Tells the caller that no login happened.
		this.setResult(RESULT_CANCELED, null);
		this.finish();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.i(TAG, "GMLog_onStart called.");
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		Log.i(TAG, "GMLog_onRestart called.");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i(TAG, "GMLog_onResume called.");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.i(TAG, "GMLog_onPause called.");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Log.i(TAG, "GMLog_onStop called.");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Dismisses the shared dialog so it does not outlive the window.
		dialog.dismiss();
		Log.i(TAG, "GMLog_onDestory called.");

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Log.i(TAG, "GMLog_onSaveInstanceState called. put param: ");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Log.i(TAG, "GMLog_onRestoreInstanceState called. get param: ");
		super.onRestoreInstanceState(savedInstanceState);
	}
}

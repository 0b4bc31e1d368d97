/*
 * Shows toasts, alert dialogs and a progress spinner for the SDK. Task and Alert post their UI
 * work through a shared Handler, so they can be called from background threads. LoadShow and
 * dismiss touch the dialog directly.
 */
package com.quadanor.sdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

public class GMDialog {
    /**
     * Created when the class is first initialised and bound to that thread's Looper, which must be
     * the main thread for the posted toasts and dialogs to show.
     */
    private static Handler mHandler = new Handler();
    private static String Title;
    private static String Text;
    private ProgressDialog mDialog = null;
    private Context mContext = null;
    private String TEMPErrorMsg = "";

    public GMDialog(Context context) {
        this.mContext = context;
    }

    public void Task(final String msg) {
        this.TEMPErrorMsg = msg;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GMDialog.this.mContext.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void Alert(final String title, final String msg, final DialogInterface.OnClickListener OnClickListener) {
        Title = title;
        Text = msg;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(GMDialog.this.mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
                dialog.setTitle(title);
                dialog.setMessage(msg);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", OnClickListener);
                dialog.show();
            }
        });
    }

    /**
     * Not posted through the Handler, so it must run on the UI thread; only the latest dialog is
     * kept, so dismiss closes that one.
     */
    public void LoadShow(String Msg) {
        this.mDialog = ProgressDialog.show(this.mContext, null, Msg, true);
    }

    public void dismiss() {
        if (this.mDialog != null) {
            this.mDialog.dismiss();
        }
    }
}

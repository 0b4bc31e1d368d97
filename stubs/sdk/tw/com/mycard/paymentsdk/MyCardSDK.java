/*
 * Stand-in for the MyCard payment SDK: only the members that the SDK calls. The pay screen is started
 * for result under request code 9999; its intent carries, under Config.PaySDK_Result, the JSON that it
 * hands back: unpaid (payResult "0") unless a test's own call to setPaid(true) makes it pay
 * (returnCode "1", payResult "3").
 */
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.baseLib.Config;

public class MyCardSDK {
    public static final String ACTION = "tw.com.mycard.paymentsdk.stand_in.PAY";
    public static final int REQUEST_CODE = 9999;
    private static boolean paid = false;
    private final Activity activity;

    /** Only a test's own call makes payments pay. */
    public static void setPaid(boolean pays) {
        paid = pays;
    }

    public MyCardSDK(Activity activity) {
        this.activity = activity;
    }

    public void StartPayActivityForResult(boolean isTest, String authCode) {
        String result;
        try {
            result = new JSONObject().put("returnCode", "1").put("payResult", paid ? "3" : "0").put("authCode", authCode).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        activity.startActivityForResult(new Intent(ACTION).putExtra(Config.PaySDK_Result, result), REQUEST_CODE);
    }
}

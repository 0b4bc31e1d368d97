/*
 * Stand-in for the Facebook SDK (sign-in, share, analytics): only the members that the SDK calls.
 * Each screen (sign-in, share, invite) is started with startActivityForResult; its result comes back
 * through CallbackManager.onActivityResult, which the SDK's screens forward.
 */
package com.facebook;

import org.json.JSONObject;

/** The signed-in account: the JSON that the sign-in screen handed back (id, name, email, token_for_business, friends). */
public class AccessToken {
    private static AccessToken current;
    final JSONObject account;

    public AccessToken(JSONObject account) {
        this.account = account;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Kept only in this field; the real SDK also caches the token on the device.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getUserId() {
        return account.optString("id");
    }
}

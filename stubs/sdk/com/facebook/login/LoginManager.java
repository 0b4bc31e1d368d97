/*
 * Stand-in for the Facebook SDK (sign-in, share, analytics): only the members that the SDK calls.
 * Each screen (sign-in, share, invite) is started with startActivityForResult; its result comes back
 * through CallbackManager.onActivityResult, which the SDK's screens forward.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

/**
 * Starts the sign-in screen (action ACTION, extra "permissions"); RESULT_OK with the account as JSON
 * in the extra "account" signs that account in.
 */
public class LoginManager {
    public static final String ACTION = "com.facebook.stand_in.LOGIN";
    public static final int REQUEST_CODE = 0xFB01;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Only clears the token; the real logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Starts a stub intent; the real SDK opens the Facebook app or a web sign-in.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, callback, data -> {
            AccessToken token = new AccessToken(new JSONObject(data.getStringExtra("account")));
            AccessToken.setCurrentAccessToken(token);
            return new LoginResult(token);
        });
    }
}

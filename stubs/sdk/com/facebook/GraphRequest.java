/*
 * Stand-in for the Facebook SDK (sign-in, share, analytics): only the members that the SDK calls.
 * Each screen (sign-in, share, invite) is started with startActivityForResult; its result comes back
 * through CallbackManager.onActivityResult, which the SDK's screens forward.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/** Answers from the token's account with the fields asked for; "context" holds its mutual friends. */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken token;
    private final Bundle parameters;
    private final Callback callback;

    /**
     * graphPath and method are ignored and nothing is sent; the real SDK queries the Graph API,
     * while here the token's account answers.
     */
    public GraphRequest(AccessToken token, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        this.token = token;
        this.parameters = parameters;
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(new GraphResponse(answer())));
    }

    private JSONObject answer() {
        JSONObject json = new JSONObject();
        try {
            for (String field : parameters.getString("fields", "").split(",")) {
                if (field.equals("context")) {
                    JSONObject friends = new JSONObject().put("data", token.account.optJSONArray("friends"));
                    json.put("context", new JSONObject().put("mutual_friends", friends));
                } else if (token.account.has(field)) {
                    json.put(field, token.account.get(field));
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return json;
    }
}

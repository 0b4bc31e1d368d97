/*
 * Wraps Facebook SDK sharing, app invites and friend lookup for a single Activity. Share and
 * Invite first fetch JSON content through GMEvent by event id, then build SDK content from its
 * keys. getFriends reuses the current access token, or runs a login first, and then issues a Graph
 * request. Results go back through the FBResult listener held in a shared field, so the listener
 * from the latest Share or getFriends call receives every later callback. Dialog and login results
 * only arrive when the host Activity forwards its onActivityResult calls to FBCallbackManager.
 */
package com.quadanor.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GMFBInit {
    private Context mContext;
    private ShareDialog FBShareDialog;
    /**
     * Public so the host Activity can pass its onActivityResult data here; without that, no share
     * or login callback registered below ever fires.
     */
    public CallbackManager FBCallbackManager;
    /**
     * Overwritten by each Share and getFriends call, and the SDK callbacks read this field rather
     * than their own parameter, so an earlier caller can lose its result to a later one.
     */
    private FBResult FBRESULT;
    private String TAG="GM Facebook";
    private GMEvent gmEvent;

    /**
     * Facebook分享或邀请
     */
    public GMFBInit(Context mContext) {
        // mContext must be an Activity, because it is cast to Activity for the share dialog, the
        // login and the invite dialog.
        this.mContext = mContext;
        // The SDK is initialised before the ShareDialog and the callback manager are created,
        // since both depend on it.
        FacebookSdk.sdkInitialize(mContext);

        FBShareDialog = new ShareDialog((Activity)mContext);
        FBCallbackManager = CallbackManager.Factory.create();
        gmEvent = new GMEvent(mContext);
    }

    public void Share(String EventId,final FBResult fbResult){
        this.FBRESULT=fbResult;
        gmEvent.getEvent(EventId, new GMEvent.Listener() {
            @Override
            public void Callback(String Data) {
                // Null or empty event data is reported as "no data" without touching the SDK.
                if(Data!=null&&!Data.equals("")&&Data.length()>0) {
                    try {
                        if (ShareDialog.canShow(ShareLinkContent.class)) {

                            JSONObject jsonObject=new JSONObject(Data);
                            // optString returns an empty string for a missing key, so absent
                            // fields build content with empty values instead of throwing.
                            String Title =jsonObject.optString("Title");
                            String Description = jsonObject.optString("Description");
                            String ImageUrl = jsonObject.optString("Image");
                            String ContentUrl =jsonObject.optString("Url");

                            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                    .setContentTitle(Title)
                                    .setContentDescription(Description)
                                    .setImageUrl(Uri.parse(ImageUrl))
                                    .setContentUrl(Uri.parse(ContentUrl))
                                    .build();

                            FBShareDialog.show(linkContent);
                            // Each Share call registers a new callback on the same dialog and
                            // callback manager.
                            FBShareDialog.registerCallback(FBCallbackManager, new FacebookCallback<Sharer.Result>() {
                                @Override
                                public void onSuccess(Sharer.Result result) {
                                    Log.d(TAG, "GMLog_ share success");
                                    // A share that completes without a post id reports "1", so
                                    // OnSuccess always receives a non-null string.
                                    String s = result.getPostId() == null ? "1" : result.getPostId();
                                    FBRESULT.OnSuccess(s);
                                }

                                @Override
                                public void onCancel() {
                                    Log.d(TAG, "GMLog_ share cancel");
                                    FBRESULT.OnError("share cancel");
                                }

                                @Override
                                public void onError(FacebookException error) {
                                    Log.d(TAG, "GMLog_ share error");
                                    FBRESULT.OnError("share error");
                                }
                            });
                        } else {
                            FBRESULT.OnError("FB share dialog can not show");
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "GMLog_" + ex.getMessage());
                        FBRESULT.OnError(ex.getMessage());
                    }
                }
                else {
                    FBRESULT.OnError("no data");
                }
            }
        });


    }
    /** 第三方邀请Dialog **/
    public void Invite(String EventId){
        // Invite has no listener: when the invite dialog cannot show, nothing happens, and any
        // failure is only logged.
        gmEvent.getEvent(EventId, new GMEvent.Listener() {
            @Override
            public void Callback(String Data) {
                try{
                    if(AppInviteDialog.canShow()) {

                        // Reads the same "Url" and "Image" keys that Share uses.
                        JSONObject json=new JSONObject(Data);
                        String appLinkUrl =  json.optString("Url");
                        String previewImageUrl =  json.optString("Image");
                        AppInviteContent content = new AppInviteContent.Builder()
                                .setApplinkUrl(appLinkUrl)
                                .setPreviewImageUrl(previewImageUrl)
                                .build();
                        AppInviteDialog.show((Activity)mContext, content);
                    }

                }catch(Exception ex){
                    Log.e(TAG,"GMLog_ "+ex.getMessage());
                }
            }
        });

    }

    /** 获取Facebook好友列表 **/
    public void getFriends(final FBResult fbResult) {
        this.FBRESULT=fbResult;
        // An existing token skips the login and goes straight to the Graph request.
        final AccessToken FBAccessToken = AccessToken.getCurrentAccessToken();
        if (FBAccessToken == null) {
            // Logging out first clears any leftover session before read permissions are requested
            // again.
            LoginManager.getInstance().logOut();
            LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, Arrays.asList("public_profile", "email", "user_about_me", "user_friends"));

            LoginManager.getInstance().registerCallback(FBCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // Uses the token returned by the login, because the current token was null
                    // when this path was chosen.
                    FBFriendGraphRequest(loginResult.getAccessToken());
                }

                @Override
                public void onCancel() {
                    FBRESULT.OnError("cancel login");
                }

                @Override
                public void onError(FacebookException exception) {
                    FBRESULT.OnError("login error");
                }
            });
        }
        else {
            FBFriendGraphRequest(FBAccessToken);
        }
    }
    /**
     * Sends GET /{userId} with fields including context, and takes context.mutual_friends.data
     * from the reply. If any of those levels is missing, a JSONException is raised and its message
     * goes to OnError. executeAsync returns at once, and the callback runs when the response
     * arrives.
     */
    private void FBFriendGraphRequest(AccessToken FBAccessToken){
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,link,context");
        GraphRequest graphRequest = new GraphRequest(FBAccessToken,
                "/"+FBAccessToken.getUserId(),
                parameters,
                HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                try {
                    // parsing the response
                    JSONArray friends = response.getJSONObject().getJSONObject("context").getJSONObject("mutual_friends").getJSONArray("data");
                    FBRESULT.OnSuccess(friends);
                } catch (JSONException e) {
                    e.printStackTrace();
                    FBRESULT.OnError(e.getMessage());
                }
            }
        });
        graphRequest.executeAsync();
    }

    /**
     * OnSuccess receives a String post id from Share or the friends JSONArray from getFriends;
     * OnError receives a short message.
     */
    public interface FBResult
    {
        void OnSuccess(Object obj);
        void OnError(String Message);
    }
}

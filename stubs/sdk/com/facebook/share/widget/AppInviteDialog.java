/*
 * Stand-in for the Facebook SDK (sign-in, share, analytics): only the members that the SDK calls.
 * Each screen (sign-in, share, invite) is started with startActivityForResult; its result comes back
 * through CallbackManager.onActivityResult, which the SDK's screens forward.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.AppInviteContent;

/** The invite screen: action ACTION with extras applink and image; RESULT_OK is a sent invite. */
public class AppInviteDialog extends FacebookDialogBase<AppInviteContent, AppInviteDialog.Result> {
    public static final String ACTION = "com.facebook.stand_in.INVITE";
    public static final int REQUEST_CODE = 0xFB03;

    public AppInviteDialog(Activity activity) {
        super(activity, REQUEST_CODE);
    }

    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        new AppInviteDialog(activity).show(content);
    }

    @Override
    protected Intent intentFor(AppInviteContent content) {
        return new Intent(ACTION).putExtra("applink", content.applinkUrl).putExtra("image", content.previewImageUrl);
    }

    @Override
    protected Result resultOf(Intent data) {
        return new Result();
    }

    public static class Result {
    }
}

/*
 * Stand-in for the Facebook SDK (sign-in, share, analytics): only the members that the SDK calls.
 * Each screen (sign-in, share, invite) is started with startActivityForResult; its result comes back
 * through CallbackManager.onActivityResult, which the SDK's screens forward.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/** The share screen: action ACTION with extras title, description, image and url; RESULT_OK's extra "postId" is the post. */
public class ShareDialog extends FacebookDialogBase<ShareLinkContent, Sharer.Result> {
    public static final String ACTION = "com.facebook.stand_in.SHARE";
    public static final int REQUEST_CODE = 0xFB02;

    public ShareDialog(Activity activity) {
        super(activity, REQUEST_CODE);
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    @Override
    protected Intent intentFor(ShareLinkContent content) {
        return new Intent(ACTION).putExtra("title", content.title).putExtra("description", content.description)
                .putExtra("image", String.valueOf(content.imageUrl)).putExtra("url", String.valueOf(content.contentUrl));
    }

    @Override
    protected Sharer.Result resultOf(Intent data) {
        return new Sharer.Result(data == null ? null : data.getStringExtra("postId"));
    }
}

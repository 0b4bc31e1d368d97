/*
 * Stand-in for the Facebook SDK (sign-in, share, analytics): only the members that the SDK calls.
 * Each screen (sign-in, share, invite) is started with startActivityForResult; its result comes back
 * through CallbackManager.onActivityResult, which the SDK's screens forward.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}

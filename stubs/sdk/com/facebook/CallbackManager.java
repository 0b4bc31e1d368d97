/*
 * Stand-in for the Facebook SDK (sign-in, share, analytics): only the members that the SDK calls.
 * Each screen (sign-in, share, invite) is started with startActivityForResult; its result comes back
 * through CallbackManager.onActivityResult, which the SDK's screens forward.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands a screen's result to the callback registered under its request code: an "error" extra gives
 * onError, any result but RESULT_OK onCancel, RESULT_OK onSuccess with what the data carries.
 */
public class CallbackManager {
    /** Reads a screen's result data into the callback's result; a malformed result throws. */
    public interface ResultReader<RESULT> {
        RESULT read(Intent data) throws Exception;
    }

    private interface Handler {
        void handle(int resultCode, Intent data);
    }

    private final Map<Integer, Handler> handlers = new HashMap<>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /**
     * A hook of this stub; the real CallbackManager offers no public register, since its login
     * manager and dialogs register internally by request code.
     */
    public <RESULT> void register(int requestCode, final FacebookCallback<RESULT> callback, final ResultReader<RESULT> reader) {
        handlers.put(requestCode, (resultCode, data) -> {
            if (data != null && data.hasExtra("error")) {
                callback.onError(new FacebookException(data.getStringExtra("error")));
                return;
            }
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
                return;
            }
            RESULT result;
            try {
                result = reader.read(data);
            } catch (Exception e) {
                callback.onError(new FacebookException(String.valueOf(e.getMessage())));
                return;
            }
            callback.onSuccess(result);
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Handler handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.handle(resultCode, data);
        return true;
    }
}

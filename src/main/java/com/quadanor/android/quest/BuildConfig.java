package com.quadanor.android.quest;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}

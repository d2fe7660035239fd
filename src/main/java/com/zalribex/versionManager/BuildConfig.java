package com.zalribex.versionManager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

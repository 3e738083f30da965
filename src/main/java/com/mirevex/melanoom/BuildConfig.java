package com.mirevex.melanoom;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package com.dalrivik.goldcoupon;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}

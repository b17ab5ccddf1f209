package com.renvifen.kitliftswivel;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package com.dordezo.consacrazionessvm;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package com.gmail.anolivetree.imageshrinklite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

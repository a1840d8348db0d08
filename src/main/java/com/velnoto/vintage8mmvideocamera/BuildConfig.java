package com.velnoto.vintage8mmvideocamera;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}

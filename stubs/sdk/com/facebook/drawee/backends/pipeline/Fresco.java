package com.facebook.drawee.backends.pipeline;

import android.content.Context;

/**
 * Stand-in for Fresco's entry point: the served Fresco needs native image-pipeline libraries that
 * can't load on this host. The app only initialises it; its pictures load through Glide.
 */
public final class Fresco {

    private Fresco() {
    }

    public static void initialize(Context context) {
        // nothing to set up: no native pipeline here
    }
}

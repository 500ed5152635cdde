/*
 * Keeps one static Context for the printer classes; getContext returns null until init has been
 * called.
 */
package com.ixmeto.xs_gprinter.printer;

import android.content.Context;

/**
 * The application context the printer classes use for toasts and connection broadcasts, set when
 * the plug-in attaches to its engine.
 */
public class ContextHolder {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }
}

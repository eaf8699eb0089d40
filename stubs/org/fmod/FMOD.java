/*
 * Stand-in for the Java side of the FMOD audio engine, which can't be had: it only keeps the
 * app's context while the engine is open. The engine itself is stubs/fmod_wrapper.c.
 */
package org.fmod;

import android.content.Context;

public class FMOD {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void close() {
        context = null;
    }
}

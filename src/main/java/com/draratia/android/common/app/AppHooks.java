/*
 * Holds a single process-wide InitHook in a static field that the base activities read in
 * onCreate; each set replaces the previous hook.
 */
package com.draratia.android.common.app;

import android.content.Context;

public class AppHooks {
    private static InitHook mInitHook = null;

    public static void setInitHook(InitHook init) {
        mInitHook = init;
    }

    public static InitHook getInitHook() {
        return mInitHook;
    }

    public interface InitHook {
        void tryInit(Context ctx);
    }
}

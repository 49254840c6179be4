/*
 * Base activity that, after the platform's own onCreate, can report error, resume and pause events
 * through MobClickCombiner and runs the shared init hook from AppHooks.
 */
package com.draratia.android.common.app;

import android.app.Activity;
import android.os.Bundle;

import com.draratia.android.common.util.MobClickCombiner;

public abstract class AbsActivity extends Activity {
    /**
     * The flag is read when each callback runs, so a subclass must call enableMobClick before
     * super.onCreate for the create-time call to happen.
     */
    protected boolean mMobClickEnabled = false;
    protected boolean mInitHookEnabled = true;

    protected void enableMobClick(boolean enable) {
        mMobClickEnabled = enable;
    }

    protected void enableInitHook(boolean enable) {
        mInitHookEnabled = enable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mMobClickEnabled) {
            MobClickCombiner.onError(this);
        }
        AppHooks.InitHook hook = AppHooks.getInitHook();
        // The hook stays null until AppHooks.setInitHook is called, and enableInitHook(false)
        // skips it for this activity.
        if (hook != null && mInitHookEnabled) {
            hook.tryInit(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMobClickEnabled) {
            MobClickCombiner.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMobClickEnabled) {
            MobClickCombiner.onPause(this);
        }
    }
}

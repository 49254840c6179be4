/*
 * Gives an ActivityGroup the same optional MobClickCombiner reporting and AppHooks init call as
 * AbsActivity.
 */
package com.draratia.android.common.app;

import android.app.ActivityGroup;
import android.os.Bundle;

import com.draratia.android.common.util.MobClickCombiner;

public abstract class AbsActivityGroup extends ActivityGroup {
    /**
     * Off by default; set it through enableMobClick before super.onCreate, because onCreate checks
     * it right after the platform call.
     */
    protected boolean mMobClickEnabled = false;

    protected void enableMobClick(boolean enable) {
        mMobClickEnabled = enable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mMobClickEnabled) {
            MobClickCombiner.onError(this);
        }
        AppHooks.InitHook hook = AppHooks.getInitHook();
        // There is no per-instance switch here, so any registered hook runs on each creation.
        if (hook != null) {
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

/*
 * Adds the optional MobClickCombiner calls on create, resume and pause, plus the shared AppHooks
 * init call, to a PreferenceActivity.
 */
package com.draratia.android.common.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.draratia.android.common.util.MobClickCombiner;

public abstract class AbsPreferenceActivity extends PreferenceActivity {
    /**
     * Checked when each callback runs, so enabling it after onCreate covers only the resume and
     * pause calls that follow.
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
        // A non-null hook receives this activity; unlike AbsActivity, there is no opt-out flag.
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

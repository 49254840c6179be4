/*
 * An AbsActivity that passes resume, pause, stop and destroy on to an optional LifeCycleMoniter
 * set from outside.
 */
package com.draratia.android.common.app;

public class IconActivity extends AbsActivity {
    protected LifeCycleMoniter mLifeCycleMonitor;

    public void setLifeCycleMonitor(LifeCycleMoniter monitor) {
        mLifeCycleMonitor = monitor;
    }

    @Override
    protected void onResume() {
        // The monitor is notified after the superclass resumes, so an enabled
        // MobClickCombiner.onResume runs first.
        super.onResume();
        if (mLifeCycleMonitor != null) {
            mLifeCycleMonitor.onResume();
        }
    }

    @Override
    protected void onPause() {
        // In the teardown callbacks the monitor is notified before the superclass code runs, the
        // reverse of the resume order.
        if (mLifeCycleMonitor != null) {
            mLifeCycleMonitor.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mLifeCycleMonitor != null) {
            mLifeCycleMonitor.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mLifeCycleMonitor != null) {
            mLifeCycleMonitor.onDestroy();
        }
        super.onDestroy();
    }

    public interface LifeCycleMoniter {
        void onResume();

        void onPause();

        void onStop();

        void onDestroy();
    }
}

/*
 * A start-only service that runs at most one background thread: the thread waits one minute, then
 * waits in two-hour steps until the network is available, asks UpdateHelper to check for updates
 * and stops the service. onDestroy cancels the thread by setting its stop flag and waking the
 * wait.
 */
package com.draratia.android.common.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.more.update.UpdateHelper;

public class NotifyService extends Service {
    CheckUpdateThread mThread = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service can only be started.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onDestroy() {
        if (mThread != null) {
            mThread.cancel();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Later start requests reuse the existing thread instead of starting a second check.
        if (mThread == null) {
            mThread = new CheckUpdateThread();
            mThread.start();
        }
    }

    class CheckUpdateThread extends Thread {
        volatile boolean mStop = false;
        final Object mLock = new Object();

        @Override
        public void run() {
            try {
                doWork();
            } catch (Exception e) {
            }
        }

        void doWork() {
            UpdateHelper helper = UpdateHelper.getInstance();
            if (helper == null) {
                return;
            }
            synchronized (mLock) {
                try {
                    // This is the one-minute delay; cancel can end it early through notify, and
                    // the mStop check then stops the service without checking.
                    mLock.wait(60000);
                } catch (Exception e) {
                }
                if (mStop) {
                    stopSelf();
                    return;
                }
            }
            while (!NetworkUtils.isNetworkAvailable(NotifyService.this)) {
                synchronized (mLock) {
                    try {
                        mLock.wait(7200000);
                    } catch (Exception e) {
                    }
                    if (mStop) {
                        return;
                    }
                }
            }
            helper.startCheckUpdate();
            stopSelf();
            // The flag is set after the check so that a later cancel finds it set and skips
            // notify.
            mStop = true;
        }

        public void cancel() {
            synchronized (mLock) {
                if (!mStop) {
                    mStop = true;
                    mLock.notify();
                }
            }
        }
    }
}

/*
 * Keeps one process-wide helper that queries a version service over HTTP, stores the reported
 * version data in shared preferences, downloads a newer package to external storage and reports
 * each stage through status-bar notifications. startCheckUpdate runs doUpdate on a background
 * thread, which re-queries the service once the last check is older than the interval and then
 * posts a ready or an available message. startDownload starts a DownloadThread that fetches into a
 * temporary file, renames it and verifies it, and an UpdateNotifyThread that polls shared
 * progress. Most notification changes are posted as messages to mHandler, so handleMsg applies
 * them on the handler's thread. Cached fields are loaded lazily under the instance lock, guarded
 * by mInited; progress counters and the end of a download are guarded by the mInfo lock.
 */
package com.draratia.android.more.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.app.UpdateActivity;
import com.draratia.android.more.R;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UpdateHelper {
    static final String TAG = "UpdateHelper";

    /**
     * Created only by init and returned by getInstance, which yields null until init has run.
     */
    static UpdateHelper mInstance;
    static final Object mLock = new Object();

    /**
     * Socket and connection timeout in milliseconds for the version query.
     */
    public static final int TIMEOUT = 30000;
    public static final int TIMEFORUPDATE = 259200000; // 3day

    /**
     * Message codes for handleMsg; codes 1 to 5 post or refresh a notification, and codes 10 to 13
     * only cancel one.
     */
    public static final int MSG_UPDATE_READY = 1;
    public static final int MSG_UPDATE_AVAIL = 2;
    public static final int MSG_DOWNLOAD_INIT = 3;
    public static final int MSG_DOWNLOAD_FAIL = 4;
    public static final int MSG_DOWNLOAD_PROGRESS = 5;
    public static final int MSG_CANCEL_READY = 10;
    public static final int MSG_CANCEL_AVAIL = 11;
    public static final int MSG_CANCEL_FAIL = 12;
    public static final int MSG_CANCEL_PROGRESS = 13;
    
    final AppContext mAppContext;
    final Context mContext;
    final String mAppName;
    NotificationManager mNm;
    Notification mNotification;
    String mVerboseName;
    final Handler mHandler;
    /**
     * Set once loadData has filled the cached fields; every reader checks and sets it under the
     * instance lock, so the preferences are loaded at most once.
     */
    boolean mInited = false;
    String mDownloadUrl = "";
    /**
     * Version code of the installed package, filled by loadData and never below 1.
     */
    int mCurrentVersion = 0;
    /**
     * Newest version code reported by the service; zero before any successful check.
     */
    int mVersionCode = 0;
    String mLastVersion = "";
    String mWhatsNew = "";
    /**
     * Time in milliseconds of the last successful check; zero means never checked, which makes
     * isLastCheckingTimeOut true.
     */
    long mLastCheckTime = 0; 
    String mDownloadEtag = "";

    public static final String SP_UPDATE_INFO = "update_info";
    public static final String KEY_VERSION_CODE = "version_code";
    public static final String KEY_LAST_VERSION = "last_version";
    public static final String KEY_WHATS_NEW = "whats_new";
    public static final String KEY_LAST_CHECK_TIME = "last_check_time";
    public static final String KEY_DOWNLOAD_ETAG = "download_etag";
    public static final String KEY_DOWNLOAD_VERSION = "download_version";
    public static final String KEY_DOWNLOAD_SIZE = "download_size";

    public static final String KEY_URL = "url";
    static final long MAX_APK_SIZE= 50*1024*1024;

    public static final String VERSION_URL = "http://www.housing.example/service/check_version?platform=0&name=";

    /**
     * Version code the current or last download belongs to; an existing package is only accepted
     * when this equals mVersionCode.
     */
    int mDownloadVersion = 0;
    int mDownloadSize = 0;

    /**
     * The package is downloaded into mTmpApkName and becomes mApkName only by a rename after the
     * download reports success.
     */
    String mFilesDir;
    String mApkName;
    String mTmpApkName;
    static final String APK_NAME = "update.apk";
    static final String TMP_APK_NAME = "update.apk.part";

    /**
     * True from startDownload until DownloadThread finishes; it is cleared under the mInfo lock
     * together with posting the final message.
     */
    volatile boolean mUpdating = false;
    /**
     * Progress counters written by updateProgress and read by UpdateNotifyThread and getProgress;
     * also the lock for cancellation and for the end of a download.
     */
    DownloadInfo mInfo;

    DownloadThread mDownloadThread = null;
    UpdateNotifyThread mNotifyThread = null;
    /**
     * Posts MSG_DOWNLOAD_PROGRESS every 1.5 seconds until cancelled or until the download has
     * ended.
     */
    class UpdateNotifyThread extends Thread {
        volatile boolean mCanceled = false;

        public void cancel() {
            mCanceled = true;
        }
        public void run() {
            while (true) {
                try {
                    Thread.sleep(1500);
                } catch (Exception e) {}
                synchronized (mInfo) {
                    // Checked under mInfo, the lock DownloadThread holds while clearing mUpdating
                    // and posting its outcome, so no progress message is queued after that outcome
                    // and the ongoing notification is not re-shown.
                    if (mCanceled || !mUpdating)
                        break;
                    int count = mInfo.byteSoFar;
                    int total = mInfo.contentLength;
                    int curProgress;
                    if (total > 0) {
                        // Widened to long because 30,000,000 bytes times 100 already exceeds the
                        // int range; 30,000,000 of 40,000,000 gives 75, the value is capped at 99
                        // while running, and an unknown length shows 1.
                        curProgress = (int)(((long)count*100)/total);
                        if (curProgress > 99)
                            curProgress = 99;
                    } else
                        curProgress = 1;
                    Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_PROGRESS);
                    msg.arg1 = curProgress;
                    mHandler.sendMessage(msg);
                }
            }
        } 
    };

    /**
     * Re-queries the service, downloads when the installed version is older, promotes and verifies
     * the package, then posts one outcome message.
     */
    class DownloadThread extends Thread {
        volatile boolean mCanceled = false;
        Downloader downloader = new Downloader(UpdateHelper.this, mContext);

        public void cancel() {
            mCanceled = true;
            downloader.cancel();
        }

        public void run() {
            // Posted first so the ongoing progress notification appears before the network check.
            mHandler.sendEmptyMessage(MSG_DOWNLOAD_INIT);
            boolean ok = false;
            try {
                // Fresh data ties the URL and version code to what the service reports now; if the
                // installed version is current nothing is downloaded and the fail message follows,
                // which notifyDownloadFail then suppresses.
                if (checkUpdate() && UpdateHelper.this.isCurrentVersionOut()) {
                    File dir = new File(mFilesDir);
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        Log.e(TAG, "can not mkdir files dir: " + mFilesDir);
                    } else {
                        ok = downloader.downloadFile(mDownloadUrl, mTmpApkName);
                        File apk = new File(mApkName);
                        // Deleted on every path so an older package never survives this attempt
                        // and the rename target is free.
                        apk.delete();
                        if (ok) {
                            File tmpApk = new File(mTmpApkName);
                            if (tmpApk.isFile() && tmpApk.renameTo(apk))
                                ok = isPackageOfThisApp(apk);
                            else
                                ok = false;
                            // A package that fails the rename or the package check is removed
                            // rather than left for installation.
                            if (!ok)
                                apk.delete();
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "download error: " + e);
            }
            // Success also requires the renamed package to still exist as a regular file.
            if (ok) {
                File apk = new File(mApkName);
                if (!apk.isFile())
                    ok = false;
            }

            // A cancelled download that did not succeed posts MSG_CANCEL_PROGRESS, which only
            // removes the ongoing notification; any other failure shows the failure notification.
            synchronized (mInfo) {
                mUpdating = false;
                if (ok) {
                    mHandler.sendEmptyMessage(MSG_UPDATE_READY);
                } else if (mCanceled) {
                    mHandler.sendEmptyMessage(MSG_CANCEL_PROGRESS);
                } else {
                    mHandler.sendEmptyMessage(MSG_DOWNLOAD_FAIL);
                }
            }
        }
    }

    /**
     * Runs on the handler's thread; each posting case first cancels the notifications of the
     * states it replaces.
     */
    void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_UPDATE_READY:
                mNm.cancel(R.id.ssl_notify_downloading);
                mNm.cancel(R.id.ssl_notify_update_avail);
                mNm.cancel(R.id.ssl_notify_download_fail);
                notifyDownloadReady();
                break;
            case MSG_UPDATE_AVAIL:
                mNm.cancel(R.id.ssl_notify_download_ok);
                mNm.cancel(R.id.ssl_notify_download_fail);
                notifyUpdateAvail();
                break;
            case MSG_DOWNLOAD_INIT:
                mNm.cancel(R.id.ssl_notify_downloading);
                mNm.cancel(R.id.ssl_notify_download_fail);
                mNm.cancel(R.id.ssl_notify_download_ok);
                mNm.cancel(R.id.ssl_notify_update_avail);
                mNotification = createNotification();
                mNm.notify(R.id.ssl_notify_downloading, mNotification);
                break;
            case MSG_DOWNLOAD_FAIL:
                mNm.cancel(R.id.ssl_notify_downloading);
                mNm.cancel(R.id.ssl_notify_download_ok);
                mNm.cancel(R.id.ssl_notify_update_avail);
                notifyDownloadFail();
                break;
            case MSG_DOWNLOAD_PROGRESS:
                {
                    int progress = msg.arg1;
                    // Created here when progress arrives without a prior init message; the same
                    // object is reused so each update replaces the notification under one id.
                    if (mNotification == null) {
                        mNotification = createNotification();
                    }
                    RemoteViews cv = mNotification.contentView;
                    cv.setProgressBar(R.id.progress, 100, progress, false);
                    cv.setTextViewText(R.id.progress_text, progress + "%");
                    mNm.notify(R.id.ssl_notify_downloading, mNotification);
                }
                break;
            case MSG_CANCEL_READY:
                mNm.cancel(R.id.ssl_notify_download_ok);
                break;
            case MSG_CANCEL_AVAIL:
                mNm.cancel(R.id.ssl_notify_update_avail);
                break;
            case MSG_CANCEL_FAIL:
                mNm.cancel(R.id.ssl_notify_download_fail);
                break;
            case MSG_CANCEL_PROGRESS:
                mNm.cancel(R.id.ssl_notify_downloading);
                break;
        }
    }

    /**
     * Handler() binds to the looper of the constructing thread, so init has to be called from a
     * thread with a looper, and handleMsg then runs there.
     */
    private UpdateHelper(AppContext appContext) {
        mAppContext = appContext;
        mContext = appContext.getContext().getApplicationContext();
        mAppName = appContext.getAppName();
        mNm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mHandler = new Handler() {
            @Override 
            public void handleMessage (Message msg) {
                handleMsg(msg);
            }
        };

        // Paths are fixed here; the directory may not exist yet and DownloadThread creates it.
        mFilesDir = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + 
            mContext.getPackageName() + "/files";
        mApkName = mFilesDir + "/" + APK_NAME;
        mTmpApkName = mFilesDir + "/" + TMP_APK_NAME;
        mInfo = new DownloadInfo();
        mInfo.byteSoFar = 0;
        mInfo.contentLength = 0;
        // 清除遗留的下载进度通知
        mNm.cancel(R.id.ssl_notify_downloading);
    }

    /**
     * Only the first call creates the instance; later calls are ignored whatever context they
     * pass.
     */
    public static void init(AppContext appContext) {
        if (mInstance == null)
            mInstance = new UpdateHelper(appContext);
    }

    public static UpdateHelper getInstance() {
        return mInstance;
    }

    public void cancelNotifyAvai() {
        mHandler.sendEmptyMessage(MSG_CANCEL_AVAIL);
    }
    public void cancelNotifyReady() {
        mHandler.sendEmptyMessage(MSG_CANCEL_READY);
    }

    public String getVerboseAppName() {
        return mAppContext.getStringAppName();
    }

    /**
     * Like every entry point, loads the cached fields on first use under the instance lock.
     */
    public synchronized String getLastVersion() {
        if (!mInited) {
            loadData();
            mInited = true;
        }
        return mLastVersion;
    }

    public synchronized String getWhatsNew() {
        if (!mInited) {
            loadData();
            mInited = true;
        }
        return mWhatsNew;
    }

    public synchronized boolean isUpdating() {
        return mUpdating;
    }

    /**
     * With no reported version (0) and an installed version of at least 1 this is false, so
     * nothing is offered before a successful check.
     */
    public synchronized boolean isCurrentVersionOut() {
        if (!mInited) {
            loadData();
            mInited = true;
        }
        return mCurrentVersion < mVersionCode;
    }

    /**
     * Example: last checked at time T, this turns true once the clock passes T plus the interval;
     * with mLastCheckTime 0 it is true at once.
     */
    public synchronized boolean isLastCheckingTimeOut() {
        if (!mInited) {
            loadData();
            mInited = true;
        }
        long current = System.currentTimeMillis();
        return current > mLastCheckTime + TIMEFORUPDATE;
    }

    /**
     * Returns the package only if it belongs to the reported version, is a file, is at most a day
     * old and passes isPackageOfThisApp; stale or foreign files are deleted, while a version
     * mismatch such as 12 against 13 returns null and leaves the file.
     */
    public synchronized File getUpdateReadyApk() {
        if (!mInited) {
            loadData();
            mInited = true;
        }
        if (mDownloadVersion != mVersionCode)
            return null;
        File file = new File(mApkName);
        if (!file.exists() || !file.isFile())
            return null;
        // 超过一天的安装包视为过期，删除
        long modified = file.lastModified();
        if (System.currentTimeMillis() - modified > 24*60*60*1000) {
            try {
                file.delete();
            } catch (Exception e) {}
            return null;
        }
        if (!isPackageOfThisApp(file)) {
            try {
                file.delete();
            } catch (Exception e) {}
            return null;
        }
        return file;
    }

    /**
     * Requires the archive's package name to equal this app's; when signatures are reported,
     * Arrays.equals compares both arrays by length and element order, and any exception counts as
     * a mismatch.
     */
    boolean isPackageOfThisApp(File apk) {
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !mContext.getPackageName().equals(archive.packageName))
                return false;
            if (archive.signatures != null && archive.signatures.length > 0) {
                PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature[] own = installed.signatures;
                return own != null && Arrays.equals(own, archive.signatures);
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "check apk error: " + e);
            return false;
        }
    }

    /**
     * Performs a blocking HTTP GET and is called here only from background threads; it returns
     * true only for a 200 response whose JSON has all four keys and a well-formed URL, and stores
     * nothing otherwise.
     */
    public boolean checkUpdate() {
        boolean ok = false;
        HttpClient mHttpClient = null;
        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            // Redirects are not followed, so a redirect status makes the check fail.
            HttpClientParams.setRedirecting(httpParams, false);
            mHttpClient = new DefaultHttpClient(httpParams);
            HttpGet mHttpGet = new HttpGet(VERSION_URL + mAppName);
            HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
            if (mHttpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return false;
            }
            String response = EntityUtils.toString(mHttpResponse.getEntity(), "UTF-8");
            JSONObject json = new JSONObject(response);
            int vcode = json.getInt(KEY_VERSION_CODE);
            String lastVersion = json.getString(KEY_LAST_VERSION);
            String downloadUrl = json.getString(KEY_URL);
            String whatsNew = json.getString(KEY_WHATS_NEW);
            // 校验下载地址格式
            URL url = new URL(downloadUrl);
            // loadData runs before the new values are assigned, so a later first load cannot
            // overwrite them; the service data is then persisted.
            synchronized (this) {
                if (!mInited) {
                    loadData();
                    mInited = true;
                }
                mVersionCode = vcode;
                mLastVersion = lastVersion;
                mDownloadUrl = downloadUrl;
                mWhatsNew = whatsNew;
                mLastCheckTime = System.currentTimeMillis();
                saveData();
                ok = true;
            }
        } catch (Exception e) {
            Log.w(TAG, "check update error: " + e);
        } finally {
            // Shutting down the connection manager releases the connection on every path,
            // including the early return for a non-200 status.
            if (mHttpClient != null)
                mHttpClient.getConnectionManager().shutdown();
        }

        return ok;
    }

    // 在后台线程中检查更新
    public void startCheckUpdate() {
        // No check is scheduled while a download is running.
        synchronized (this) {
            if (!mInited) {
                loadData();
                mInited = true;
            }
            if (mUpdating)
                return;
        }
        // Exceptions from doUpdate are dropped, so the background thread just ends.
        Thread t = new Thread () {
            public void run() {
                try {
                    doUpdate();
                } catch (Exception e) {
                }
            }
        };
        t.start();
    }

    /**
     * Uses cached data while the last check is within the interval; after it, deletes leftover
     * packages and re-queries, stopping if that fails.
     */
    void doUpdate() {
        if (isLastCheckingTimeOut()) {
            try { // 删除上次残留的安装包
                File f = new File(mApkName);
                if (f.exists()) {
                    f.delete();
                }
                f = new File(mTmpApkName);
                if (f.exists()) {
                    f.delete();
                }
            } catch (Exception e) {}
            if (!checkUpdate()) {
                return;
            }
        }
        if (isCurrentVersionOut()) {
            synchronized (this) {
                File apk = new File(mApkName);
                // A stored package counts as ready only when its download version is above 1,
                // matches the reported code and the file is non-empty; a stored version of 0 after
                // a fresh install never qualifies.
                if (mDownloadVersion > 1 && mDownloadVersion == mVersionCode && apk.exists() && apk.isFile() && apk.length() > 0)
                    mHandler.sendEmptyMessage(MSG_UPDATE_READY);
                else {
                    try {
                        // 未下载完成，估计是下载失败了 再次下载前删除这个
                        if (apk.exists()) {
                            apk.delete();
                        }
                    } catch (Exception e) {}
                    if (mCurrentVersion < mVersionCode)
                        mHandler.sendEmptyMessage(MSG_UPDATE_AVAIL);
                }
            }
        }
    }

    /**
     * The check and set of mUpdating under the instance lock let only one caller start the
     * threads; progress is reset and both package files are removed before they start.
     */
    public void startDownload() {
        synchronized (this) {
            if (!mInited) {
                loadData();
                mInited = true;
            }
            if (mUpdating)
                return;

            mInfo.byteSoFar = 0;
            mInfo.contentLength = 0;
            mUpdating = true;

            try {
                File f = new File(mTmpApkName);
                if (f.exists())
                    f.delete();
                f = new File(mApkName);
                if (f.exists())
                    f.delete();
            } catch (Exception e) {}
            
            // When the target version changed, the new version is recorded and the stored size and
            // etag are reset to -1 and empty.
            if (mDownloadVersion != mVersionCode) {
                mDownloadVersion = mVersionCode;
                saveDownloadInfo(mDownloadVersion, -1, "");
            }
        }
        // Threads start outside the lock; mUpdating is already true, so the notify thread keeps
        // polling until DownloadThread clears it.
        mDownloadThread = new DownloadThread();
        mDownloadThread.start();

        mNotifyThread = new UpdateNotifyThread();
        mNotifyThread.start();
    }

    /**
     * Stops both threads and removes the ongoing and failure notifications directly, not through
     * the handler.
     */
    public void onExit() {
        synchronized (mInfo) {
            if (mNotifyThread != null)
                mNotifyThread.cancel();
            if (mDownloadThread != null)
                mDownloadThread.cancel();
            mNm.cancel(R.id.ssl_notify_downloading);
            mNm.cancel(R.id.ssl_notify_download_fail);
        }
    }

    /**
     * Only signals the threads; DownloadThread still posts its own outcome when it ends, which for
     * a cancelled failure is a second MSG_CANCEL_PROGRESS.
     */
    public void cancelDownload() {
        synchronized (mInfo) {
            if (mNotifyThread != null)
                mNotifyThread.cancel();
            if (mDownloadThread != null)
                mDownloadThread.cancel();
            mHandler.sendEmptyMessage(MSG_CANCEL_PROGRESS);
        }
    }

    /**
     * Persists the service fields only; download fields are written by saveDownloadInfo, and
     * commit writes synchronously.
     */
    private void saveData() {
        SharedPreferences sp = mContext.getSharedPreferences(SP_UPDATE_INFO, Context.MODE_PRIVATE);
        Editor e = sp.edit();
        e.putInt(KEY_VERSION_CODE, mVersionCode);
        e.putString(KEY_LAST_VERSION, mLastVersion);
        e.putString(KEY_WHATS_NEW, mWhatsNew);
        e.putLong(KEY_LAST_CHECK_TIME, mLastCheckTime);
        e.commit();
    }

    /**
     * Records the download version together with size and etag, in memory and in preferences.
     */
    synchronized void saveDownloadInfo(int downloadVersion, int downloadSize, String etag) {
        mDownloadVersion = downloadVersion;
        mDownloadEtag = etag;
        mDownloadSize = downloadSize;
        SharedPreferences sp = mContext.getSharedPreferences(SP_UPDATE_INFO, Context.MODE_PRIVATE);
        Editor e = sp.edit();
        e.putInt(KEY_DOWNLOAD_VERSION, mDownloadVersion);
        e.putInt(KEY_DOWNLOAD_SIZE, mDownloadSize);
        e.putString(KEY_DOWNLOAD_ETAG, mDownloadEtag);
        e.commit();
    }

    /**
     * Updates size and etag but keeps the stored download version.
     */
    synchronized void saveDownloadInfo(int downloadSize, String etag) {
        mDownloadEtag = etag;
        mDownloadSize = downloadSize;
        SharedPreferences sp = mContext.getSharedPreferences(SP_UPDATE_INFO, Context.MODE_PRIVATE);
        Editor e = sp.edit();
        e.putInt(KEY_DOWNLOAD_SIZE, mDownloadSize);
        e.putString(KEY_DOWNLOAD_ETAG, mDownloadEtag);
        e.commit();
    }

    /**
     * Both counters are set under one lock so readers always see them as a pair.
     */
    void updateProgress(int byteSoFar, int contentLength) {
        synchronized (mInfo) {
            mInfo.byteSoFar = byteSoFar;
            mInfo.contentLength = contentLength;
        }
    }

    /**
     * Copies both counters into the caller's object under the same lock.
     */
    public void getProgress(DownloadInfo info) {
        synchronized (mInfo) {
            info.byteSoFar = mInfo.byteSoFar;
            info.contentLength = mInfo.contentLength;
        }
    }

    /**
     * Falls back to version 1 when the lookup fails or reports less; stored fields default to
     * version 0, empty strings, check time 0 and size -1.
     */
    private void loadData() {
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
            if (pi != null)
                mCurrentVersion = pi.versionCode; 
        } catch (Exception e) {
            mCurrentVersion = 1;
        }

        if (mCurrentVersion < 1)
            mCurrentVersion = 1;

        SharedPreferences sp = mContext.getSharedPreferences(SP_UPDATE_INFO, Context.MODE_PRIVATE);
        mVersionCode = sp.getInt(KEY_VERSION_CODE, 0);
        mLastVersion = sp.getString(KEY_LAST_VERSION, "");
        mWhatsNew = sp.getString(KEY_WHATS_NEW, "");
        mLastCheckTime = sp.getLong(KEY_LAST_CHECK_TIME, 0);
        mDownloadEtag = sp.getString(KEY_DOWNLOAD_ETAG, "");
        mDownloadVersion = sp.getInt(KEY_DOWNLOAD_VERSION, 0);
        mDownloadSize = sp.getInt(KEY_DOWNLOAD_SIZE, -1);
    }

    /**
     * Re-verifies the package before offering it; the notification opens the file with the
     * package-archive MIME type and is removed when tapped.
     */
    private void notifyDownloadReady() {
        File f = new File(mApkName);
        if (!f.exists() || !f.isFile())
            return;
        if (!isPackageOfThisApp(f)) {
            f.delete();
            return;
        }

        String verboseName = mAppContext.getStringAppName();

        String ticker = mContext.getString(R.string.ssl_notify_ready_ticker);
        // The format receives the display name and the reported version string.
        ticker = String.format(ticker, verboseName, mLastVersion);

        Notification n = new Notification(R.drawable.update_icon, ticker, System.currentTimeMillis());
        String title = verboseName;
        String msg = mContext.getString(R.string.ssl_notify_ready_fmt);
        msg = String.format(msg, mLastVersion);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(f),
                              "application/vnd.android.package-archive");
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

        n.setLatestEventInfo(mContext, title, msg, contentIntent);
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        mNm.notify(R.id.ssl_notify_download_ok, n);
    }

    /**
     * Shown only while the installed version is still older than the reported one; auto-cancel
     * removes it when tapped.
     */
    private void notifyDownloadFail() {
        if (!isCurrentVersionOut())
            return;
        String verboseName = mAppContext.getStringAppName();

        String ticker = mContext.getString(R.string.ssl_download_fail);

        Notification n = new Notification(android.R.drawable.stat_notify_error, ticker, System.currentTimeMillis());
        String title = verboseName;
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);

        n.setLatestEventInfo(mContext, title, ticker, contentIntent);
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        mNm.notify(R.id.ssl_notify_download_fail, n);
    }

    /**
     * Tapping opens UpdateActivity; FLAG_ACTIVITY_SINGLE_TOP reuses an instance already on top.
     */
    private void notifyUpdateAvail() {
        if (!isCurrentVersionOut())
            return;
        String verboseName = mAppContext.getStringAppName();

        String ticker = mContext.getString(R.string.ssl_notify_avail_ticker);
        ticker = String.format(ticker, verboseName, mLastVersion);

        Notification n = new Notification(R.drawable.update_icon, ticker, System.currentTimeMillis());
        String title = verboseName;
        String msg = mContext.getString(R.string.ssl_notify_avail_fmt);
        msg = String.format(msg, mLastVersion);

        Intent intent = new Intent(mContext, UpdateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

        n.setLatestEventInfo(mContext, title, msg, contentIntent);
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        mNm.notify(R.id.ssl_notify_update_avail, n);
    }

    /**
     * Builds the ongoing download notification with a custom layout whose bar starts at 0 of 100;
     * FLAG_ONGOING_EVENT keeps it from being cleared by the user, so only cancel calls remove it.
     */
    private Notification createNotification() {
        String verboseName = mAppContext.getStringAppName();

        Notification n = new Notification(android.R.drawable.stat_sys_download, verboseName, System.currentTimeMillis());

        RemoteViews cv = new RemoteViews(mContext.getPackageName(), R.layout.ssl_notification_progress);
        String msg = mContext.getString(R.string.ssl_notify_download_fmt);
        msg = String.format(msg, verboseName, mLastVersion);
        cv.setTextViewText(R.id.title, msg);
        cv.setProgressBar(R.id.progress, 100, 0, false);
        n.contentView = cv;
        n.flags |= Notification.FLAG_ONGOING_EVENT;

        Intent intent = new Intent(mContext, UpdateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        n.contentIntent = contentIntent;
        return n;
    }
}

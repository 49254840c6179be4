/*
 * Runs an update check on its own thread. It fetches version data over HTTP for the given app
 * name, parses it with StringUtils.parseResponse and stores the reported version in the default
 * shared preferences. When that version compares newer and downloading was requested, it saves the
 * APK to LOCAL_FILE and starts the system installer. Each handled failure calls
 * UpdateListener.updateFinished(false) and returns at once; true is sent from the finally block
 * only after the last step has set ok.
 */
package com.draratia.android.more.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.draratia.android.common.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class UpdateThread extends Thread {
    private final UpdateListener updateListener;
    private final Context mContext;
    private final boolean downloadFile;
    private final String mCurrentVersion;
    private final String mAppName;

    /**
     * Three days in milliseconds: 3*24*60*60*1000 = 259,200,000, which still fits in an int.
     */
    public static final int TIMEFORUPDATE = 3 * 24 * 60 * 60 * 1000;
    public static final int TIMEOUT = 30 * 1000;
    public static final String KEY_LAST_CHECK_UPDATE = "last_check_version";
    /**
     * Keys into the parsed response map: run reads the download address under KEY_URL and the
     * latest version under KEY_LASTVERSION.
     */
    public static final String KEY_LASTVERSION = "last_version";
    public static final String KEY_URL = "url";
    public static final String KEY_WHATS_NEW = "whats_new";

    /**
     * The app name is appended as is after name=, so it forms the end of the query string.
     */
    public static final String VERSION_URL = "http://www.homes-service.example/service/check_version?platform=0&name=";
    /**
     * Fixed download target: downloadFile writes to this path and installPackage reads the same
     * path, so both must agree.
     */
    public static final String LOCAL_FILE = "/sdcard/homesapp/app.apk";
    /**
     * Preference key under which run stores the server's version string after each successful
     * fetch.
     */
    public static final String NEW_VERSION = "new_version";

    /**
     * Only stores its arguments; nothing happens until start() runs run() on the new thread.
     */
    public UpdateThread(final UpdateListener listener, final Context context,
            final boolean download, final String currentVersion,
            final String appName) {
        super();
        this.updateListener = listener;
        this.mContext = context;
        this.downloadFile = download;
        this.mCurrentVersion = currentVersion;
        this.mAppName = appName;
    }

    @Override
    public void run() {
        // Set only after the last step succeeds, so the finally block reports success once and
        // never after a failure callback.
        boolean ok = false;
        try {
            String url = null;
            String newVersion = null;
            HttpParams httpParams = null;
            DefaultHttpClient mHttpClient = null;
            HttpGet mHttpGet = null;
            try {
                httpParams = new BasicHttpParams();
                // 6000 ms limits for both connect and socket read, and redirects are not followed,
                // so a redirecting response is treated as the final one.
                HttpConnectionParams.setSoTimeout(httpParams, 6000);
                HttpConnectionParams.setConnectionTimeout(httpParams, 6000);
                HttpClientParams.setRedirecting(httpParams, false);

                mHttpClient = new DefaultHttpClient(httpParams);
                mHttpGet = new HttpGet(VERSION_URL + mAppName);
            } catch (final Exception e) {
                this.updateListener.updateFinished(false);
                return;
            }
            try {
                // Any network, entity or parse error, including a null map from parseResponse,
                // lands in the catch below; missing keys just leave url or newVersion null.
                HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
                String strResult = EntityUtils.toString(
                        mHttpResponse.getEntity(), "UTF-8");
                HashMap<String, String> retMap = StringUtils.parseResponse(strResult);
                url = retMap.get(KEY_URL);
                newVersion = retMap.get(KEY_LASTVERSION);
            } catch (final Exception e) {
                this.updateListener.updateFinished(false);
                return;
            }

            try {
                //save new version in shared perference
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                // Written before the comparison, so the stored value follows the server even when
                // nothing is installed; commit writes synchronously.
                sp.edit().putString(NEW_VERSION, newVersion).commit();

                // Downloading happens only for a non-empty version that UpdateCheck.versionCompare
                // reports as newer than mCurrentVersion; otherwise the check still ends with
                // success.
                if (!StringUtils.isEmpty(newVersion)
                        && UpdateCheck.versionCompare(newVersion, mCurrentVersion)) {
                    if (this.downloadFile) {
                        // Make sure the folder exists and clear any earlier APK before writing the
                        // new one.
                        File localFile = new File(UpdateThread.LOCAL_FILE);
                        File localFileFolder = localFile.getParentFile();
                        if (!localFileFolder.exists()) {
                            localFileFolder.mkdirs();
                        }

                        if (localFile.exists()) {
                            localFile.delete();
                        }
                        // Short-circuit: installation is attempted only after a complete download,
                        // and either step failing reports false.
                        if (!downloadFile(url, LOCAL_FILE) || !installPackage(mContext)) {
                            this.updateListener.updateFinished(false);
                            return;
                        }
                    }
                }
                ok = true;
            } catch (final Exception e) {
                this.updateListener.updateFinished(false);
                return;
            }
        } finally {
            if (ok) {
                this.updateListener.updateFinished(true);
            }
        }
    }


    /**
     * Streams the URL's body to filePath in 4096-byte chunks and returns true once the whole
     * stream has been copied. Any exception, including a malformed URL or a null stream, yields
     * false. Streams are flushed and closed in finally, and errors while closing are ignored, so
     * they never change the result.
     */
    public boolean downloadFile(String url, String filePath) {
        FileOutputStream output = null;
        InputStream inputStream = null;
        try {
            URL downUrl = new URL(url);
            URLConnection urlc = downUrl.openConnection();
            urlc.connect();
            inputStream = urlc.getInputStream();
            if (null == inputStream) {
                throw new RuntimeException("stream is null");
            }

            output = new FileOutputStream(filePath);
            //将流化成文件
            byte[] buf = new byte[4096];
            int numread;

            while ((numread = inputStream.read(buf)) != -1) {
                output.write(buf, 0, numread);
            }
            return true;
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } catch (Exception e) {

        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }

            } catch (Exception e) {

            }
        }
        return false;
    }

    /**
     * Opens the system installer view for LOCAL_FILE, but only if the file exists and
     * UpdateHelper.isPackageOfThisApp accepts it. True means the activity was started, not that
     * the user installed anything.
     */
    public static boolean installPackage(Context context) {
        File localFile = new File(UpdateThread.LOCAL_FILE);
        if (localFile.exists() && UpdateHelper.getInstance().isPackageOfThisApp(localFile)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(localFile),
                    "application/vnd.android.package-archive");
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Called on the worker thread, not the UI thread; status is false at the first failed step and
     * true otherwise.
     */
    public interface UpdateListener {
        void updateFinished(boolean status);
    }
}

/*
 * Checks a version endpoint for a newer app build and, when asked, downloads and installs it. run
 * fetches the version info and stores the latest version string in the default shared preferences
 * under NEW_VERSION. If that version is newer than the running one and downloadFile is set, run
 * replaces the APK at LOCAL_FILE, downloads it while sending progress messages to mHandler, and
 * starts the installer. needUpdate later reads the stored string, so it reflects only the last
 * completed check. The listener is called only when downloadFile is true.
 */
package com.draratia.android.news.thread;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.draratia.android.common.util.StringUtils;
import com.draratia.android.more.update.UpdateCheck;
import com.draratia.android.news.News;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class UpdateThread extends Thread {
  private static final String KEY_LASTVERSION = "last_version";
  private static final String KEY_URL = "url";
  private static final String VERSION_URL = "http://www.newsapp.example/service/check_version?name=news&platform=0";
  private static final String LOCAL_FILE = "/sdcard/newsapp/news.apk";

  private static final String NEW_VERSION = "news_new_version";
  private final UpdateListener updateListener;
  private final boolean downloadFile;
  /**
   * Static, so every instance shares it, and run uses the context passed to the most recently
   * constructed instance.
   */
  private static Context mContext;
  private Handler mHandler;

  public interface UpdateListener {
    public void updateFinish(boolean result);
  }

  public UpdateThread(UpdateListener listener, Context context, boolean downloadFile,
      Handler handler) {
    this.updateListener = listener;
    mContext = context;
    this.downloadFile = downloadFile;
    mHandler = handler;
  }

  /**
   * 检查是否需要升级
   * 
   * @param context 上下文
   * @return 已记录的新版本高于当前版本时返回true
   */
  public static boolean needUpdate(Context context) {
    SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
    // An empty or missing stored version returns false without any comparison.
    String last_version = spf.getString(NEW_VERSION, "");
    if (!StringUtils.isEmpty(last_version)
        && versionCompare(last_version, News.getVersionName(context))) {
      return true;
    }
    return false;
  }

  /**
   * 安装应用
   * 
   * @param context 上下文
   */
  public static void installPackage(Context context) {
    final File file = new File(LOCAL_FILE);
    // The installer opens only for an existing file whose package and signatures match this app.
    if (file.exists() && isSignedAsInstalledApp(context, file)) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
      context.startActivity(intent);
    }
  }

  private static boolean isSignedAsInstalledApp(Context context, File file) {
    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
          PackageManager.GET_SIGNATURES);
      // A file that cannot be parsed, or that belongs to a different package, is rejected before
      // any signatures are read.
      if (archive == null || !context.getPackageName().equals(archive.packageName)) {
        return false;
      }
      PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
          PackageManager.GET_SIGNATURES);
      // Missing or empty signature lists on either side count as a mismatch.
      if (archive.signatures == null || archive.signatures.length == 0
          || installed.signatures == null || installed.signatures.length == 0) {
        return false;
      }
      // Signatures are compared as sets, so order and duplicates don't matter: {A, B} against {B,
      // A} passes, while {A} against {A, B} fails.
      return new HashSet<Object>(Arrays.asList((Object[]) archive.signatures))
          .equals(new HashSet<Object>(Arrays.asList((Object[]) installed.signatures)));
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * 获取最新版本信息
   * 
   * @param handler 用来带回数据的handler
   */
  public static void getWhatsNew(Handler handler) {
    // Uses News.TIMEOUT for both timeouts and sends the raw response body under "data". Any
    // failure is swallowed, and no message is sent.
    try {
      DefaultHttpClient mHttpClient;
      HttpParams params = new BasicHttpParams();
      HttpConnectionParams.setSoTimeout(params, News.TIMEOUT);
      HttpConnectionParams.setConnectionTimeout(params, News.TIMEOUT);
      HttpClientParams.setRedirecting(params, false);
      mHttpClient = new DefaultHttpClient(params);
      HttpGet httpGet = new HttpGet(VERSION_URL);
      HttpResponse httpResponse = mHttpClient.execute(httpGet);
      String strEntity = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
      Bundle data = new Bundle();
      data.putString("data", strEntity);
      Message msg = new Message();
      msg.setData(data);
      handler.sendMessage(msg);
    } catch (Exception e) {
    }
  }

  @Override
  public void run() {
    try {
      DefaultHttpClient mHttpClient;
      HttpParams params = new BasicHttpParams();
      // Socket and connection timeouts are both 6000 ms here, and redirects are not followed.
      HttpConnectionParams.setSoTimeout(params, 6000);
      HttpConnectionParams.setConnectionTimeout(params, 6000);
      HttpClientParams.setRedirecting(params, false);
      mHttpClient = new DefaultHttpClient(params);
      HttpGet httpGet = new HttpGet(VERSION_URL);
      HttpResponse httpResponse = mHttpClient.execute(httpGet);
      String strEntity = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
      HashMap<String, String> retMap = StringUtils.parseResponse(strEntity);
      String url = retMap.get(KEY_URL);
      String last_version = retMap.get(KEY_LASTVERSION);
      SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(mContext);
      // Written before the comparison, so needUpdate sees the server's version even when no
      // download happens.
      spf.edit().putString(NEW_VERSION, last_version).commit();
      if (!StringUtils.isEmpty(last_version) && versionCompare(last_version, News.getVersionName(
          mContext))) {
        if (downloadFile) {
          File apkFile = new File(LOCAL_FILE);
          File apkDirectory = apkFile.getParentFile();
          if (!apkDirectory.exists()) {
            apkDirectory.mkdirs();
          }
          // The old APK is deleted first, so installPackage never picks up a file left from an
          // earlier run.
          if (apkFile.exists()) {
            apkFile.delete();
          }
          // downloadFile rethrows URL and IO failures, so the catch below reports false and
          // installPackage is skipped.
          downloadFile(url, LOCAL_FILE);
          installPackage(mContext);
        }
      }
    } catch (Exception e) {
      if (downloadFile) {
        updateListener.updateFinish(false);
      }
      return;
    }
    // Reached only without an error, so the listener gets either false or true, never both.
    if (downloadFile) {
      updateListener.updateFinish(true);
    }
  }

  /**
   * 下载文件
   * 
   * @param connectURL url
   * @param fileSavePath 下载保存路径
   */
  public void downloadFile(String connectURL, String fileSavePath) {
    URL url = null;
    // Reads in chunks of up to 4096 bytes. Every 30th read adds 2 to size and posts it under
    // "size"; for example, 95 reads post 2, 4 and 6, and the final message posts 6 again.
    byte[] buf = new byte[4096];
    int size = 0;
    int count = 0;
    InputStream is = null;
    OutputStream fos = null;
    try {
      url = new URL(connectURL);
      URLConnection ucon = url.openConnection();
      ucon.connect();
      is = ucon.getInputStream(); // 下载文件
      if (is == null)
        throw new RuntimeException("stream is null");
      // 把数据存入本地文件
      fos = new FileOutputStream(fileSavePath);
      int numread;
      // Only the bytes actually read are written, so a short last chunk does not carry leftover
      // buffer contents.
      while ((numread = is.read(buf)) != -1) {
        fos.write(buf, 0, numread);
        count++;
        if (count == 30) {// 每读取30次更新一次进度
          count = 0;
          Message msg = mHandler.obtainMessage();
          size += 2;
          Bundle b = new Bundle();
          b.putInt("size", size);
          msg.setData(b);
          mHandler.sendMessage(msg);
        }
      }
      // 发送消息，通知刷新界面了
      Message msg = mHandler.obtainMessage();
      // Posted after the loop, so the handler always gets a final "size", which is 0 for a
      // download shorter than 30 reads.
      Bundle b = new Bundle();
      b.putInt("size", size);
      msg.setData(b);
      mHandler.sendMessage(msg);
      return;
    } catch (MalformedURLException e) {
      // URL and IO failures are passed on to run, which calls the listener with false.
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (Exception e) {
    } finally {
      // The streams are closed here whether the copy succeeded or threw, and errors from closing
      // are ignored.
      try {
        if (fos != null) {
          fos.flush();
          fos.close();
        }
        if (is != null) {
          is.close();
        }
      } catch (Exception ex) {
      }
    }
    return;
  }

  /**
   * 判断是否需要升级
   * 
   * @param new_version 新版本版本号
   * @param old_version 当前程序版本号
   * @return 新版本号大于当前版本号时返回true
   */
  public static boolean versionCompare(String new_version, String old_version) {
    // Compared part by part as whole numbers, so "1.10" is higher than "1.9".
    return UpdateCheck.versionCompare(new_version, old_version);
  }
}

/*
 * Downloads a URL into a local file over HTTP with up to four attempts, resuming an interrupted
 * transfer with a Range request that starts at the byte count already written. Both downloadFile
 * variants run the same loop: send the request, check the status, read the length headers from the
 * first accepted response and hand them to mHelper.saveDownloadInfo, then copy the body in
 * 4096-byte buffers while reporting progress through mHelper.updateProgress. The four-argument
 * variant can also continue a partial file left by an earlier call, guarding it with an If-Match
 * etag. cancel() may be called from another thread and stops the loop at its next check.
 */
package com.draratia.android.more.update;

import android.content.Context;
import android.util.Log;

import com.draratia.android.common.util.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Downloader {
	
    static final String TAG = "UpdateDownloader";

    /**
     * Receives the length and etag of each new download and a progress call after every buffer
     * written.
     */
    final UpdateHelper mHelper;
    /**
     * Used only to ask NetworkUtils whether a network is up, which decides between retrying and
     * giving up after an IOException.
     */
    final Context mContext;
    /**
     * Volatile so that a cancel() from another thread is seen by the loop that is running; it is
     * checked before each attempt, after the response arrives and after each buffer, and is never
     * reset, so one Downloader stops for good once cancelled.
     */
    volatile boolean mCanceled;

    public Downloader(UpdateHelper helper, Context context) {
        mHelper = helper;
        mContext = context;
        mCanceled = false;
    }

    /**
     * Only raises the flag; a download in progress ends at its next check, not at once.
     */
    public void cancel() {
        mCanceled = true;
    }

    /**
     * Always starts from byte zero and truncates filePath; returns true only when the body ended
     * with the byte count matching Content-Length (or any count for a chunked body). When the loop
     * ends without that, the file is deleted; an exception such as a non-numeric Content-Length is
     * only logged and returns false.
     */
    boolean downloadFile(String url, String filePath) {
        boolean result = false;

        // A new client is built for each call and shut down in the finally block, so no connection
        // outlives the call; both timeouts are 6 seconds.
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, 6000);
        HttpConnectionParams.setConnectionTimeout(params, 6000);
        HttpClientParams.setRedirecting(params, true);
        DefaultHttpClient mHttpClient = new DefaultHttpClient(params);

        int countRetry = 0;
        int byteSoFar = 0;
        int contentLength = 0;
        int bytesRead;
        byte[] buffer = new byte[4096];
        HttpGet get;
        HttpResponse response;
        FileOutputStream fos = null;
        boolean downloadSuccessful = false;
        try {
            File file = new File(filePath);
            fos = new FileOutputStream(file);
            // At most four requests: each retry path below uses up one, and the loop also stops as
            // soon as mCanceled is set.
            while (countRetry < 4 && !mCanceled) {
                countRetry++;
                get = new HttpGet(url);
                // After a failed read, e.g. with 3000 bytes already written, the next request asks
                // for "bytes=3000-" so the body continues where the file stops.
                if (byteSoFar > 0) {
                    get.addHeader("Range", "bytes=" + byteSoFar + "-");
                }
                try {
                	response = mHttpClient.execute(get);
                } catch (IOException ioe) {
                    // A failure with the network up counts as transient and is retried; with no
                    // network the download stops.
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        get.abort();
                        continue;
                    } else {
                        get.abort();
                        break;
                    }
                } catch (Exception e) {
                    get.abort();
                    break;
                }
                if (mCanceled) {
                    break;
                }
                int responseCode = response.getStatusLine().getStatusCode();
                // The first request must get 200 and a ranged one 206; a server that ignores Range
                // and answers 200 ends the download here instead of appending a full copy.
                if ((byteSoFar == 0 && responseCode != HttpStatus.SC_OK) ||
                        (byteSoFar > 0 && responseCode != HttpStatus.SC_PARTIAL_CONTENT)) {
                    Log.w(TAG, "download failed with code " + responseCode);
                    get.abort();
                    break;
                }
                // Headers are read only on the first accepted response, so contentLength stays the
                // full size across ranged retries and the mismatch check compares it with the
                // total bytes written.
                if (byteSoFar == 0) {
                    String contentLengthString = null;
                    String transferEncoding = null;
                    Header contentLengthHeader;
                    Header transferEncodingHeader;
                    transferEncodingHeader = response.getFirstHeader("Transfer-Encoding");
                    if (transferEncodingHeader != null) {
                        transferEncoding = transferEncodingHeader.getValue();
                    }
                    if (transferEncoding == null) {
                        contentLengthHeader = response.getFirstHeader("Content-Length");
                        if (contentLengthHeader != null) {
                            contentLengthString = contentLengthHeader.getValue();
                            contentLength = Integer.parseInt(contentLengthString);
                        }
                    } else {
                        // Any Transfer-Encoding makes the length unknown (-1); unless it is
                        // chunked, the check below then gives up.
                        contentLength = -1;
                    }
                    // Without a Content-Length the end of the body can only be recognised for a
                    // chunked body, so any other case is abandoned.
                    if (contentLengthString == null &&
                            (transferEncoding == null || !transferEncoding.equalsIgnoreCase("chunked"))) {
                        Log.w(TAG, "can not know content length, give up");
                        get.abort();
                        break;
                    }
                    mHelper.saveDownloadInfo(contentLength, "");
                }
                InputStream in = null;
                HttpEntity entity = response.getEntity();
                try {
                    in = entity.getContent();
                } catch (IOException ioe) {
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        Log.d(TAG, "IOException when getting enttity for "
                                + url + ": " + ioe);
                        get.abort();
                        continue;
                    } else {
                        get.abort();
                        break;
                    }
                }
                boolean readFailed = false;
                while (true) {
                    try {
                        bytesRead = in.read(buffer);
                    } catch (IOException e) {
                        Log.d(TAG, "read failed");
                        readFailed = true;
                        break;
                    }
                    if (bytesRead == -1) {
                        // With Content-Length 5000, a read failing at 3000 and a ranged retry
                        // delivering 2000 more, byteSoFar reaches 5000 and the download succeeds;
                        // for a chunked body contentLength is -1, so reaching end of stream is
                        // enough.
                        if (contentLength > 0 && contentLength != byteSoFar) {
                            Log.w(TAG, "content length mismatch");
                        } else {
                            downloadSuccessful = true;
                        }
                        break;
                    }
                    byteSoFar += bytesRead;
                    try {
                        fos.write(buffer, 0, bytesRead);
                    } catch (Exception e) {
                        Log.w(TAG, "can not write data: " + e);
                        break;
                    }
                    // Checked after the write, so the file may run up to one buffer past the limit
                    // before the loop stops without success.
                    if (byteSoFar > UpdateHelper.MAX_APK_SIZE) {
                        Log.w(TAG, "exceed max_apk_size: " + byteSoFar);
                        break;
                    }
                    // Progress is reported with the total so far, which includes bytes from
                    // earlier attempts.
                    if (!mCanceled) {
                        mHelper.updateProgress(byteSoFar, contentLength);
                    } else {
                        break;
                    }
                }
                // The written bytes stay in fos, so the retry's ranged body is appended after
                // them.
                if (readFailed) {
                    // retry from the current offset
                    try {
                        in.close();
                    } catch (Exception e) {
                        // ignore
                    }
                    get.abort();
                    continue;
                }
                // Any other exit from the read loop (end of stream, write failure, size limit,
                // cancel) ends all attempts.
                break;
            }
            fos.close();
            // Cleared so the finally block does not close the stream a second time.
            fos = null;
            if (downloadSuccessful) {
                result = true;
            } else {
                // Everything that is not a full download is removed, including a cancelled or
                // oversized one.
                file.delete();
            }
        } catch (Exception e) {
            Log.w(TAG, "download exception: " + e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    // ignore
                }
            }
            try {
                mHttpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                // ignore
            }
        }
        return result;
    }

    /**
     * Like the three-argument version, but a non-empty etag lets it append to a partial file at
     * filePath and send If-Match so the server refuses if the resource changed; contentLength is
     * the expected full size and is kept only when resuming. A failed download leaves the partial
     * file in place when canResume is true at the end, so a later call can continue it.
     */
    public boolean downloadFile(String url, String filePath, String etag,
            int contentLength) {
        boolean result = false;

		final HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(params, 6000);
		HttpConnectionParams.setConnectionTimeout(params, 6000);
		HttpClientParams.setRedirecting(params, true);
		DefaultHttpClient mHttpClient = new DefaultHttpClient(params);

        int countRetry = 0;
        int byteSoFar = 0;
        int bytesRead;
        byte[] buffer = new byte[4096];
        HttpGet get;
        boolean resume = false;
        HttpResponse response;
        FileOutputStream fos = null;
        boolean canResume = false;
        boolean downloadSuccessful = false;
        try {
            File file = new File(filePath);
            // A directory or other non-file at the path that cannot be removed makes the call
            // return false; the finally block still shuts the client down.
            if (file.exists() && !file.isFile() && !file.delete()) {
                // path exists, but is not a file and can not be deleted
                return false;
            } else {
                // Without an etag an old file cannot be matched to the server's copy, so it is
                // deleted and the download starts fresh.
                if (etag == null || etag.length() == 0) {
                    if (file.exists()) {
                        if (!file.delete()) {
                            return false;
                        }
                    }
                } else {
                    // resume a partial file modified within the last day
                    if (file.exists() && file.isFile()
                            && (System.currentTimeMillis() - file.lastModified()) < (24 * 3600 * 1000L)) {
                        // A file at or above MAX_APK_SIZE is never resumed; it is overwritten from
                        // zero.
                        long fileSize = file.length();
                        if (fileSize < UpdateHelper.MAX_APK_SIZE) {
                            byteSoFar = (int) fileSize;
                            resume = true;
                        }
                    }
                }
                if (resume) {
                    fos = new FileOutputStream(file, true);
                } else {
                    fos = new FileOutputStream(file);
                    // A fresh start must not send the caller's etag, since no bytes are being
                    // resumed.
                    etag = "";
                }
                // An existing but empty file counts as a fresh start, so the caller's
                // contentLength is dropped and the value from the response is used.
                resume = byteSoFar > 0;
                if (byteSoFar == 0) {
                    contentLength = -1;
                }
            }
            while (countRetry < 4 && !mCanceled) {
                // Reset on every attempt; it becomes true only when the failure so far leaves a
                // usable partial file.
                canResume = false;
                countRetry++;
                get = new HttpGet(url);
                if (byteSoFar > 0) {
                    if (etag != null && etag.length() > 0) {
                        get.addHeader("If-Match", etag);
                    }
                    get.addHeader("Range", "bytes=" + byteSoFar + "-");
                }
                try {
                    response = mHttpClient.execute(get);
                } catch (IOException ioe) {
                    // A request that failed before any response leaves the file as it was, so it
                    // is kept if the loop ends here.
                    canResume = true;
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        get.abort();
                        continue;
                    } else {
                        get.abort();
                        break;
                    }
                } catch (Exception e) {
                    get.abort();
                    break;
                }
                int responseCode = response.getStatusLine().getStatusCode();
                // 412 means the etag no longer matches: a resumed file is truncated and the
                // download restarts from zero, which uses one attempt; since resume is then false,
                // a second 412 ends the download.
                if (responseCode == HttpStatus.SC_PRECONDITION_FAILED) {
                    if (resume) {
                        fos.close();
                        fos = new FileOutputStream(file);
                        resume = false;
                        byteSoFar = 0;
                        etag = "";
                        get.abort();
                        continue;
                    }
                    get.abort();
                    break;
                } else if ((byteSoFar == 0 && responseCode != HttpStatus.SC_OK) ||
                        (byteSoFar > 0 && responseCode != HttpStatus.SC_PARTIAL_CONTENT)) {
                    Log.w(TAG, "download failed with code " + responseCode);
                    get.abort();
                    break;
                }
                // On a fresh start the etag and length come from the response and are handed to
                // mHelper before any body bytes are read.
                if (byteSoFar == 0) {
                    etag = "";
                    Header etagHeader = response.getFirstHeader("Etag");
                    if (etagHeader != null) {
                        etag = etagHeader.getValue();
                    }
                    String contentLengthString = null;
                    String transferEncoding = null;
                    Header contentLengthHeader;
                    Header transferEncodingHeader;
                    transferEncodingHeader = response.getFirstHeader("Transfer-Encoding");
                    if (transferEncodingHeader != null) {
                        transferEncoding = transferEncodingHeader.getValue();
                    }
                    if (transferEncoding == null) {
                        contentLengthHeader = response.getFirstHeader("Content-Length");
                        if (contentLengthHeader != null) {
                            contentLengthString = contentLengthHeader.getValue();
                            contentLength = Integer.parseInt(contentLengthString);
                        }
                    } else {
                        contentLength = -1;
                    }
                    Log.d(TAG, "header content-length: " + contentLengthString);
                    Log.d(TAG, "header Transfer-Encoding: " + transferEncoding);
                    Log.d(TAG, "header Etag: " + etag);
                    if (contentLengthString == null &&
                            (transferEncoding == null || !transferEncoding.equalsIgnoreCase("chunked"))) {
                        Log.w(TAG, "can not know content length, give up");
                        get.abort();
                        break;
                    }
                    mHelper.saveDownloadInfo(contentLength, etag);
                }
                // From here an interrupted read leaves valid bytes on disk, so the file is kept; a
                // write failure clears this again because the file's content is then uncertain.
                canResume = true;
                if (mCanceled) {
                    break;
                }
                InputStream in = null;
                HttpEntity entity = response.getEntity();
                try {
                    in = entity.getContent();
                } catch (IOException ioe) {
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        Log.d(TAG, "IOException when getting enttity for "
                                + url + ": " + ioe);
                        get.abort();
                        continue;
                    } else {
                        get.abort();
                        break;
                    }
                }
                boolean readFailed = false;
                while (true) {
                    try {
                        bytesRead = in.read(buffer);
                    } catch (IOException e) {
                        Log.d(TAG, "read failed");
                        readFailed = true;
                        break;
                    }
                    if (bytesRead == -1) {
                        if (contentLength > 0 && contentLength != byteSoFar) {
                            Log.w(TAG, "content length mismatch");
                        } else {
                            downloadSuccessful = true;
                        }
                        break;
                    }
                    byteSoFar += bytesRead;
                    try {
                        fos.write(buffer, 0, bytesRead);
                    } catch (Exception e) {
                        Log.w(TAG, "can not write data: " + e);
                        canResume = false;
                        break;
                    }
                    // Stops with canResume still true, so the oversized file is kept, though the
                    // size check above prevents it being resumed later.
                    if (byteSoFar > UpdateHelper.MAX_APK_SIZE) {
                        Log.w(TAG, "exceed max_apk_size: " + byteSoFar);
                        break;
                    }
                    if (!mCanceled) {
                        mHelper.updateProgress(byteSoFar, contentLength);
                    } else {
                        break;
                    }
                }
                if (readFailed) {
                    // retry from the current offset
                    try {
                        in.close();
                    } catch (Exception e) {
                        // ignore
                    }
                    get.abort();
                    continue;
                }
                // Any other exit from the read loop ends all attempts.
                break;
            }
            fos.close();
            fos = null;
            if (downloadSuccessful) {
                result = true;
            } else if (!canResume) {
                file.delete();
            }
        } catch (Exception e) {
            Log.w(TAG, "download exception: " + e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    // ignore
                }
            }
            try {
            	mHttpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                // ignore
            }
        }
        return result;
    }
}

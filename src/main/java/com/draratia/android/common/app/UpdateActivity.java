/*
 * Screen for an app update whose state lives in the shared UpdateHelper, not in this activity.
 * While the screen is resumed, a Handler calls refresh every half second, so the title, progress
 * and buttons follow a download that runs elsewhere; pausing stops that loop. The buttons only
 * call into the helper (start, cancel, exit) or hand the ready file to the package installer. On
 * each pass, refresh works out from the helper's flags which of four states to show.
 */
package com.draratia.android.common.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratia.android.more.R;
import com.draratia.android.more.update.DownloadInfo;
import com.draratia.android.more.update.UpdateHelper;

import java.io.File;

/**
 * Shows the state that UpdateHelper keeps (an update available, downloading with its progress,
 * ready to install, or none) and starts, stops or installs the download.
 */
public class UpdateActivity extends Activity {
	/**
	 * Milliseconds between refreshes while the screen is resumed.
	 */
	private static final int REFRESH_INTERVAL = 500;

	private UpdateHelper mHelper;
	private TextView mTitle;
	private View mProgressContainer;
	private ProgressBar mProgress;
	private TextView mProgressText;
	private View mWhatsNewContainer;
	private TextView mWhatsNew;
	private Button mUpdateBtn;
	private Button mInstallBtn;
	private Button mStopBtn;
	private Button mCancelBtn;
	private Button mBackBtn;
	private final Handler mHandler = new Handler();
	/**
	 * Posts itself again after each run, so it keeps looping until onPause removes it.
	 */
	private final Runnable mRefresh = new Runnable() {
		public void run() {
			refresh();
			mHandler.postDelayed(this, REFRESH_INTERVAL);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_activity);
		mHelper = UpdateHelper.getInstance();
		mTitle = (TextView) findViewById(R.id.update_title);
		mProgressContainer = findViewById(R.id.progress_container);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mProgressText = (TextView) findViewById(R.id.progress_text);
		mWhatsNewContainer = findViewById(R.id.whatsnew_container);
		mWhatsNew = (TextView) findViewById(R.id.whatsnew);
		mUpdateBtn = (Button) findViewById(R.id.update_btn);
		mInstallBtn = (Button) findViewById(R.id.install_btn);
		mStopBtn = (Button) findViewById(R.id.stop_btn);
		mCancelBtn = (Button) findViewById(R.id.cancel_btn);
		mBackBtn = (Button) findViewById(R.id.back_btn);

		mUpdateBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHelper.startDownload();
				// Refreshes at once, so the buttons change without waiting for the next tick.
				refresh();
			}
		});
		mInstallBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				File apk = mHelper.getUpdateReadyApk();
				// If the helper reports no ready file at the time of the tap, the tap does
				// nothing.
				if (apk != null) {
					// Clears the helper's ready notice before handing the file to the installer,
					// then closes this screen.
					mHelper.cancelNotifyReady();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					startActivity(intent);
					finish();
				}
			}
		});
		mStopBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHelper.cancelDownload();
			}
		});
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unlike Back, Cancel first calls onExit on the helper and then closes.
				mHelper.onExit();
				finish();
			}
		});
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the refresh loop with an immediate pass.
		mHandler.post(mRefresh);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removes the pending repost, so nothing refreshes while the screen is hidden.
		mHandler.removeCallbacks(mRefresh);
	}

	private void refresh() {
		String name = mHelper.getVerboseAppName();
		String version = mHelper.getLastVersion();
		boolean updating = mHelper.isUpdating();
		// The states exclude each other and are checked in this order: downloading, then a ready
		// file, then a newer version available, else none. For example, a ready file still shows
		// as ready even when isCurrentVersionOut is true.
		boolean ready = !updating && mHelper.getUpdateReadyApk() != null;
		boolean avail = !updating && !ready && mHelper.isCurrentVersionOut();

		if (updating) {
			mTitle.setText(getString(R.string.ssl_update_downloading_fmt, name, version));
			DownloadInfo info = new DownloadInfo();
			mHelper.getProgress(info);
			if (info.contentLength > 0) {
				// The product is computed in long, so the byte count times 100 cannot overflow
				// int. For example, 3,000,000 of 12,000,000 bytes gives 25.
				int percent = (int) ((long) info.byteSoFar * 100 / info.contentLength);
				mProgress.setIndeterminate(false);
				mProgress.setProgress(percent);
				mProgressText.setText(percent + "%");
			} else {
				mProgress.setIndeterminate(true);
				mProgressText.setText(R.string.ssl_update_unknown_size);
			}
		} else if (ready) {
			mTitle.setText(getString(R.string.ssl_update_ready_fmt, name, version));
			mUpdateBtn.setText(R.string.ssl_update_redownload);
		} else if (avail) {
			mTitle.setText(getString(R.string.ssl_update_avail_fmt, name, version));
			mUpdateBtn.setText(R.string.ssl_update_update);
		} else {
			mTitle.setText(getString(R.string.ssl_update_none, name));
		}
		// Turns each two-character backslash-n sequence in the helper's text into a real line
		// break.
		mWhatsNew.setText(mHelper.getWhatsNew().replace("\\n", "\n"));
		// Every view's visibility is set on each pass, so nothing from an earlier state stays on
		// screen. Back shows only in the ready and none states, when there is nothing to stop or
		// cancel.
		mWhatsNewContainer.setVisibility(updating || ready || avail ? View.VISIBLE : View.GONE);
		mProgressContainer.setVisibility(updating ? View.VISIBLE : View.GONE);
		mStopBtn.setVisibility(updating ? View.VISIBLE : View.GONE);
		mUpdateBtn.setVisibility(ready || avail ? View.VISIBLE : View.GONE);
		mInstallBtn.setVisibility(ready ? View.VISIBLE : View.GONE);
		mCancelBtn.setVisibility(updating || avail ? View.VISIBLE : View.GONE);
		mBackBtn.setVisibility(updating || avail ? View.GONE : View.VISIBLE);
	}
}

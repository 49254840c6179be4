/*
 * A WebViewClient is set so the page's links load in this same view, and its callbacks drive the
 * progress bar and the title.
 */
package com.draratia.android.news.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.news.R;

/**
 * Shows the web page of extra "weburl", with its title, a progress bar while it loads, and back.
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview_view);

		final TextView title = (TextView) findViewById(R.id.webview_title);
		final View progress = findViewById(R.id.web_view_progressbar);
		WebView webView = (WebView) findViewById(R.id.web_view);
		// JavaScript is off by default in a WebView, so pages that need scripts would not run
		// without this.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Shown again at every page start, including links followed inside the view.
				progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
				// A page without a title leaves the layout's own title text in place.
				if (view.getTitle() != null) {
					title.setText(view.getTitle());
				}
			}
		});
		findViewById(R.id.webview_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// getExtras() is read without a check, so the caller must pass a "weburl" extra.
		webView.loadUrl(getIntent().getExtras().getString("weburl"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobClickCombiner.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobClickCombiner.onPause(this);
	}
}

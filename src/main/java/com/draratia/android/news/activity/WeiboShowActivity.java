/*
 * Has two entries: the sign-in callback, whose data carries oauth_verifier, and a plain start that
 * shows the editor. The callback path trades the request token that signIn left in OAuthConstant
 * for an access token and posts the saved text without showing the editor, which is why the text
 * is saved before signing in. post sends on a worker thread and finishes the activity on the UI
 * thread in every outcome.
 */
package com.draratia.android.news.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.news.News;
import com.draratia.android.news.OAuthConstant;
import com.draratia.android.news.R;

import weibo4android.Weibo;

/**
 * Shares the text that the detail screen saved (News.getWeiboContent) to weibo, after the user
 * edits it: when not signed in, the sign-in comes back here through CALLBACK_URL and the saved
 * text is then posted.
 */
public class WeiboShowActivity extends Activity {
	public static final String CALLBACK_URL = "newsweibo://share";
	private static final int MAX_LENGTH = 140;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobClickCombiner.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weibo_show);

		Uri data = getIntent().getData();
		if (data != null && data.getQueryParameter("oauth_verifier") != null) {
			// Any failure here, a null request token included, ends in the sign-in error toast and
			// finishes the activity.
			try {
				OAuthConstant.getInstance().setAccessToken(OAuthConstant.getInstance().getRequestToken()
						.getAccessToken(data.getQueryParameter("oauth_verifier")));
				News.saveLogouStatus(this, News.FLAG_WEIBO_HAS_LONGIN);
				post(News.getWeiboContent(this));
			} catch (Exception e) {
				Toast.makeText(this, R.string.fail_login, Toast.LENGTH_SHORT).show();
				finish();
			}
			return;
		}

		final EditText content = (EditText) findViewById(R.id.content);
		content.setText(News.getWeiboContent(this));
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.sumbit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = content.getText().toString();
				// Checks run in order: empty, then more than 140 characters as counted by
				// String.length (141, for example, gives words_too_many), then the sign-in state.
				if (text.length() == 0) {
					Toast.makeText(WeiboShowActivity.this, R.string.error_can_not_be_empty,
							Toast.LENGTH_SHORT).show();
				} else if (text.length() > MAX_LENGTH) {
					Toast.makeText(WeiboShowActivity.this, R.string.words_too_many,
							Toast.LENGTH_SHORT).show();
				} else if (News.getLogouStatus(WeiboShowActivity.this) == News.FLAG_WEIBO_HAS_LONGIN
						&& OAuthConstant.getInstance().getToken() != null) {
					post(text);
				} else {
					// The edited text is saved so that the callback path can post it after
					// sign-in.
					News.saveWeiboContent(WeiboShowActivity.this, text);
					CommentLoginActivity.signIn(WeiboShowActivity.this, CALLBACK_URL);
				}
			}
		});
	}

	private void post(final String text) {
		final Weibo weibo = OAuthConstant.getInstance().getWeibo();
		weibo.setToken(OAuthConstant.getInstance().getToken(), OAuthConstant.getInstance().getTokenSecret());
		new Thread() {
			@Override
			public void run() {
				// result starts as success and is replaced only when updateStatus throws.
				int result = R.string.submit_success;
				try {
					weibo.updateStatus(text);
				} catch (Exception e) {
					result = R.string.weibo_server_error;
				}
				final int message = result;
				runOnUiThread(new Runnable() {
					public void run() {
						// A failed post marks the user signed out and resets OAuthConstant, so the
						// next submit goes through sign-in again.
						if (message != R.string.submit_success) {
							News.saveLogouStatus(WeiboShowActivity.this, News.FLAG_WEIBO_HAS_LONGOUT);
							OAuthConstant.getInstance().reset();
						}
						Toast.makeText(WeiboShowActivity.this, message, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
		}.start();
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

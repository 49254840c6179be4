package com.draratia.android.news.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.news.News;
import com.draratia.android.news.OAuthConstant;
import com.draratia.android.news.R;

import weibo4android.http.RequestToken;

/**
 * The weibo sign-in before a comment is posted: when signed in it goes straight on to
 * CommentSubmitActivity; otherwise it gets a request token and opens the authorisation page,
 * which comes back to CommentSubmitActivity through CALLBACK_URL.
 */
public class CommentLoginActivity extends Activity {
	public static final String CALLBACK_URL = "newsweibo://comment";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobClickCombiner.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weibo_login);
		// Sign-in is skipped only when the saved status says signed in and OAuthConstant still
		// holds a token; either one alone leads to a new sign-in.
		if (News.getLogouStatus(this) == News.FLAG_WEIBO_HAS_LONGIN
				&& OAuthConstant.getInstance().getToken() != null) {
			startActivity(new Intent(this, CommentSubmitActivity.class));
			// Finished so that back from CommentSubmitActivity does not land on this empty login
			// screen.
			finish();
			return;
		}
		signIn(this, CALLBACK_URL);
	}

	/**
	 * Gets a request token off the UI thread, then opens its authorisation URL and finishes the
	 * activity.
	 */
	static void signIn(final Activity activity, final String callbackUrl) {
		new Thread() {
			@Override
			public void run() {
				try {
					// This is a network request, which is why it runs on its own thread and not
					// the UI thread.
					final RequestToken token = OAuthConstant.getInstance().getWeibo()
							.getOAuthRequestToken(callbackUrl);
					OAuthConstant.getInstance().setRequestToken(token);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// Kept as signed out until the callback trades the request token for
							// an access token.
							News.saveLogouStatus(activity, News.FLAG_WEIBO_HAS_LONGOUT);
							activity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse(token.getAuthorizationURL())));
							activity.finish();
						}
					});
				} catch (final Exception e) {
					// Any failure of the token request shows fail_login and closes the calling
					// activity, whichever one it is.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity, R.string.fail_login, Toast.LENGTH_SHORT).show();
							activity.finish();
						}
					});
				}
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

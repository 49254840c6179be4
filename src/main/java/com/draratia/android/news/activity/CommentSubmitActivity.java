/*
 * Posts the Weibo text stored in News as a comment on the stored Weibo post, then records the
 * returned comment on the news server. init first finishes a pending OAuth exchange from the
 * callback URI and sets the token on the shared Weibo client. It then starts a worker thread that
 * shows a progress dialog and makes the network calls. The worker posts its result handling back
 * to the UI thread in a fixed order: record the comment, toast and maybe open CommentActivity,
 * then dismiss and finish. A failed Weibo call resets the OAuth state and marks the user as logged
 * out.
 */
package com.draratia.android.news.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.news.News;
import com.draratia.android.news.OAuthConstant;
import com.draratia.android.news.R;
import com.draratia.android.news.data.SubmitWeiboItem;
import com.draratia.android.news.network.ThreadHandler;
import com.draratia.android.news.thread.SubmitCommentThread;

import weibo4android.Comment;
import weibo4android.Weibo;
import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

public class CommentSubmitActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        MobClickCombiner.onError(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comment_sumbit);
		init();
	}
	
	private void init(){
		Intent intent = getIntent();
		String oauthVerifier;
		try {
			// 2: not yet authenticated, 1: authenticated
			if (News.FLAG_WEIBO_HAS_LONGOUT==News.getLogouStatus(this)) {
				RequestToken requestToken = OAuthConstant.getInstance().getRequestToken();
				// The verifier is read from the query of the callback URI that launched this
				// activity. If the intent carries no data, the exception lands in the catch below.
				oauthVerifier = intent.getData().getQueryParameter("oauth_verifier");
				AccessToken accessToken = requestToken.getAccessToken(oauthVerifier);
				OAuthConstant.getInstance().setAccessToken(accessToken);
				News.saveLogouStatus(this, News.FLAG_WEIBO_HAS_LONGIN);
			}
		} catch (Exception e) {
			// A failed exchange only records the logged-out status. The submit below still runs
			// with whatever token OAuthConstant already holds.
			News.saveLogouStatus(this, News.FLAG_WEIBO_HAS_LONGOUT);
		}
		final Weibo weibo = OAuthConstant.getInstance().getWeibo();
		// The token and secret are applied on every entry, so the client uses the pair just stored
		// by the exchange above or one kept from an earlier login.
		weibo.setToken(OAuthConstant.getInstance().getToken(), OAuthConstant.getInstance().getTokenSecret());
		final ProgressDialog dialog = new ProgressDialog(CommentSubmitActivity.this);
		Thread thread = new Thread(){
			@Override
			public void run() {
				// run executes off the main thread, so the dialog is shown through runOnUiThread.
				runOnUiThread(new Runnable() {
					public void run() {
						dialog.setMessage(getString(R.string.submitting));
						dialog.show();
					}
				});
				try {
					long commentId = News.getCommentId(CommentSubmitActivity.this);
					Comment comment = null;
					// A stored comment id of 0 or -1 makes this a new comment: the text is
					// reposted and then added as a top-level comment with a null reply id. Any
					// other id makes it a reply to that comment.
					if ((commentId==0)||(commentId==-1)) {
						weibo.repost(""+News.getWeiboId(CommentSubmitActivity.this), News.getWeiboContent(CommentSubmitActivity.this));
						comment = weibo.updateComment(News.getWeiboContent(CommentSubmitActivity.this),
								""+News.getWeiboId(CommentSubmitActivity.this),
								null);
					} else {
						comment = weibo.updateComment(News.getWeiboContent(CommentSubmitActivity.this),
								""+News.getWeiboId(CommentSubmitActivity.this),
								""+commentId);
					}
					final Comment postedComment = comment;
					runOnUiThread(new Runnable() {
						public void run() {
							if (postedComment!=null) {
								long weiboid = News.getWeiboId(CommentSubmitActivity.this);
								// the news id is XOR-masked before it is submitted
								long newsId = News.getCurrentNewsId(CommentSubmitActivity.this)^(0x5050505L);
								// Copies the fields of the returned comment and its author into
								// the record that SubmitCommentThread sends along with the masked
								// news id.
								SubmitWeiboItem item = new SubmitWeiboItem();
								item.weiboId = weiboid;
								item.commentId = postedComment.getId();
								item.userName = postedComment.getUser().getName();
								item.userProfileImageUrl = postedComment.getUser().getProfileImageURL().toString();
								item.userFollowersCount = postedComment.getUser().getFollowersCount();
								item.userId = postedComment.getUser().getId();
								item.text = postedComment.getText();
								item.createAt = postedComment.getCreatedAt();
								item.source = postedComment.getSource();
								if (postedComment.getUser().isVerified()) {
									// The verified flag is sent as the string "1" or "0", not as a
									// boolean.
									item.userVerified = "1";
								} else {
									item.userVerified  ="0";
								}
								SubmitCommentThread thread = new SubmitCommentThread(new ThreadHandler(), newsId, item);
								thread.start();
							}
						}
					});
					// This runnable is posted after the recording one, so the server record thread
					// starts before the toast and before the activity finishes.
					runOnUiThread(new Runnable() {
						public void run() {
							// Only a comment that weibo gave back counts as submitted.
							if (postedComment == null) {
								return;
							}
							Toast.makeText(CommentSubmitActivity.this, getString(R.string.submit_success) ,Toast.LENGTH_SHORT).show();
							// A stored comment id of -1 also opens the comment list for the
							// current news id and weibo id after a successful submit.
							if (News.getCommentId(CommentSubmitActivity.this)==-1) {
								Bundle bundle = new Bundle();
								bundle.putLong("id", News.getCurrentNewsId(CommentSubmitActivity.this));
								bundle.putLong("weibo_id", News.getWeiboId(CommentSubmitActivity.this));
								Intent intent = new Intent(CommentSubmitActivity.this, CommentActivity.class);
								intent.putExtras(bundle);
								startActivity(intent);
							}
							CommentSubmitActivity.this.finish();
						}
					});
				} catch (Exception e) {
			        // Any exception from the Weibo calls clears the OAuth state and marks the user
			        // as logged out, so the next submit goes through login again.
			        runOnUiThread(new Runnable() {
			            public void run() {
							Toast.makeText(CommentSubmitActivity.this, getString(R.string.weibo_server_error),Toast.LENGTH_SHORT).show();
							News.saveLogouStatus(CommentSubmitActivity.this, News.FLAG_WEIBO_HAS_LONGOUT);
							OAuthConstant.getInstance().reset();
			            }
			        });
				} 
				finally{
			        // The finally block runs on both paths, and its runnable is queued after the
			        // success or error runnables. So the dialog is dismissed, the commit flag is
			        // set and the activity finishes last.
			        runOnUiThread(new Runnable() {
			            public void run() {
			            	dialog.dismiss();
			            	News.isCommentCommit = true;
			            	CommentSubmitActivity.this.finish();
			            }
			        });
				}

			}
		};
		thread.start();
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

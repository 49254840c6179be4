/*
 * Lists a news item's comments and lets the user write one. Pages load on a CommentsThread that
 * reports back through a CommentHandler into refreshComment, which replaces the shown list with
 * everything the handler has collected so far. mIsLoading and mHasMore stop a page request from
 * starting while another runs or after the last page. Submitting saves the text and its targets
 * through News and hands over to CommentLoginActivity; when News flags a committed comment,
 * onResume starts the list over.
 */
package com.draratia.android.news.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.news.News;
import com.draratia.android.news.R;
import com.draratia.android.news.adapter.CommentAdapter;
import com.draratia.android.news.data.CommentItemInfo;
import com.draratia.android.news.handler.CommentHandler;
import com.draratia.android.news.thread.CommentsThread;

import java.util.ArrayList;

/**
 * All comments of a news item (extras "id" and "weibo_id"), a page at a time; writes a comment,
 * or replies to a tapped one, through the weibo sign-in, and reloads after a submit.
 */
public class CommentActivity extends Activity implements CommentHandler.CommentListener {
	private long mId;
	private long mWeiboId;
	/**
	 * Id of the comment being replied to; 0 means a new comment.
	 */
	private long mReplyId = 0;
	private CommentAdapter mAdapter;
	private CommentHandler mHandler;
	private ArrayList<CommentItemInfo> mList = new ArrayList<CommentItemInfo>();
	/**
	 * Set by loadPage and cleared by refreshComment, so footer taps during a load start nothing.
	 */
	private boolean mIsLoading = false;
	private boolean mHasMore = true;
	private ListView mListView;
	private TextView mLoadMore;
	private EditText mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobClickCombiner.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comment);
		Bundle b = getIntent().getExtras();
		mId = b.getLong("id");
		mWeiboId = b.getLong("weibo_id");

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mContent = (EditText) findViewById(R.id.comment_content);
		findViewById(R.id.sumbit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});

		mListView = (ListView) findViewById(R.id.list);
		View loadMoreView = LayoutInflater.from(this).inflate(R.layout.load_more_row, null);
		mLoadMore = (TextView) loadMoreView.findViewById(R.id.load_more);
		loadMoreView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The next page starts after the comments already shown; for example, with 20
				// listed it asks from offset 20.
				loadPage(mList.size());
			}
		});
		// The footer is added before setAdapter, because older ListViews accept footers only
		// before an adapter is set.
		mListView.addFooterView(loadMoreView);
		mAdapter = new CommentAdapter(this, false);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past the list size belong to the footer, which has its own click
				// listener.
				if (position < mList.size()) {
					confirmReply(mList.get(position));
				}
			}
		});
		reload();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobClickCombiner.onResume(this);
		// The flag is cleared before reloading, so each submit restarts the list only once.
		if (News.isCommentCommit) {
			News.isCommentCommit = false;
			reload();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobClickCombiner.onPause(this);
	}

	/**
	 * A new handler starts a new list, since a handler keeps every page it has parsed.
	 */
	private void reload() {
		mHandler = new CommentHandler(this, this);
		mHasMore = true;
		mIsLoading = false;
		// mIsLoading was reset above, so this first page starts even if an older request is still
		// out.
		loadPage(0);
	}

	private void loadPage(int offset) {
		if (mIsLoading || !mHasMore) {
			return;
		}
		mIsLoading = true;
		mLoadMore.setText(R.string.loading_more);
		new CommentsThread(mHandler, offset, mId, 0).start();
	}

	public void refreshComment(boolean isSuccess, ArrayList<CommentItemInfo> dataList, int commentNum) {
		mIsLoading = false;
		if (isSuccess) {
			// dataList holds every comment parsed so far, so more remain while fewer than the
			// reported total are listed. For example, 40 of 57 keeps the footer, and 57 of 57
			// hides it.
			mHasMore = dataList.size() < commentNum;
			// Copies the list, so later changes to the handler's list do not reach the adapter.
			mList = new ArrayList<CommentItemInfo>(dataList);
			mAdapter.refreshList(mList);
			mAdapter.notifyDataSetChanged();
			findViewById(R.id.no_comment_bg).setVisibility(mList.isEmpty() ? View.VISIBLE : View.GONE);
		} else {
			// On failure the list and mHasMore stay as they were, so the footer can try the page
			// again.
			Toast.makeText(this, R.string.error_load, Toast.LENGTH_SHORT).show();
		}
		mLoadMore.setText(R.string.click_to_load_more);
		mLoadMore.setVisibility(mHasMore ? View.VISIBLE : View.GONE);
	}

	private void confirmReply(final CommentItemInfo item) {
		new AlertDialog.Builder(this).setTitle(R.string.tip).setMessage(R.string.info_confirm_reply)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The reply target is set only after the user confirms. The hint then
						// names the comment's author, so the user can see which comment the reply
						// goes to.
						mReplyId = item.id;
						mContent.setHint(getString(R.string.reply_comment) + item.userName);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Saves what CommentSubmitActivity posts (0 as the comment id for a new comment, else the id
	 * replied to) and signs in first.
	 */
	private void submit() {
		String text = mContent.getText().toString();
		if (text.length() == 0) {
			Toast.makeText(this, R.string.error_can_not_be_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		// Only text shorter than 140 characters is sent; for example, 139 passes and 140 is
		// refused.
		if (text.length() >= 140) {
			Toast.makeText(this, R.string.words_too_many, Toast.LENGTH_SHORT).show();
			return;
		}
		// The post data is stored in News before the sign-in screen starts, because the intent
		// carries no extras.
		News.saveWeiboId(this, mWeiboId);
		News.saveCurrentNewsId(this, mId);
		News.saveCommentId(this, mReplyId);
		News.saveWeiboContent(this, text);
		mContent.setText("");
		// The form is reset at once, so a later comment starts as a new comment unless a reply is
		// confirmed again.
		mReplyId = 0;
		mContent.setHint(R.string.edit_hint_write_comment);
		startActivity(new Intent(this, CommentLoginActivity.class));
	}
}

/*
 * Drives the comment flow of news item 100001 through the running app. Each test starts at the
 * item's detail, opened from the first tab's list, and then follows the intents the app starts.
 * Submitting a comment or a reply goes through a login activity and then an authorisation intent;
 * the manifest routes that intent to the submit activity, and signInAndSubmit and startRouted
 * handle both steps. A post is checked on screen and also by reading the server's newest comment
 * over HTTP, so the server's comment list is state the tests share with the app.
 */
package com.draratia.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.draratia.android.news.activity.CommentActivity;
import com.draratia.android.news.activity.MainActivity;
import com.draratia.android.news.activity.NewsDetailActivity;
import com.draratia.android.news.activity.RecentActivity;
import com.draratia.android.news.adapter.CommentAdapter;
import com.draratia.android.news.data.CommentItemInfo;
import com.draratia.android.news.view.PullToRefreshListView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue [E]: the comment list of a news item, writing and replying after the Weibo sign-in, and
 * sharing to Weibo, all from the detail of 100001 (25 comments on the stand-in).
 */
public class CommentTest extends AppTestBase {
	private NewsDetailActivity detail;

	@Before
	public void openDetail() throws Exception {
		// signInAndSubmit expects the login activity to start next, so the shared OAuthConstant
		// instance is reset before every test rather than carried over from a test that already
		// signed in.
		OAuthConstant.getInstance().reset();
		MainActivity main = startApp();
		RecentActivity recent = tab(main, 0);
		ListView list = ((PullToRefreshListView) recent.findViewById(R.id.recent_list)).getAdapterView();
		// The list is wrapped in a HeaderViewListAdapter for its header, so the id of row 0 is
		// read from the wrapped adapter; the click below must wait until that row is item 100001.
		waitUntil(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItemId(0) == 100001);
		list.performItemClick(null, 2, 100001); // below the list's header and the date row
		detail = startNextActivity();
		waitUntil(() -> text(detail.findViewById(R.id.comment)).contains("25"));
	}

	@Test
	public void listShowsCommentsAndTheirNextPage() throws Exception {
		detail.findViewById(R.id.comment).performClick();
		CommentActivity comments = startNextActivity();
		CommentAdapter adapter = adapter(comments);
		waitUntil(() -> adapter.getCount() == 20);
		assertEquals(1, adapter.getItemId(0));
		// The first page holds 20 comments with ids from 1. The load-more label sits inside the
		// footer row, so its parent is the view clicked. Once the second page brings the total to
		// 25, the label is hidden.
		View more = comments.findViewById(R.id.load_more);
		assertEquals(View.VISIBLE, more.getVisibility());
		((View) more.getParent()).performClick();
		waitUntil(() -> adapter.getCount() == 25);
		assertEquals(25, adapter.getItemId(24));
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void commentWrittenOnTheDetailReachesTheServerAndTheList() throws Exception {
		View page = page();
		waitUntil(() -> page.findViewById(R.id.comment_layout).getVisibility() == View.VISIBLE);
		((EditText) page.findViewById(R.id.comment_content)).setText("首付比例会降吗");
		page.findViewById(R.id.comment_button).performClick();
		signInAndSubmit();
		// Reading the server rather than the screen shows that the comment was actually posted.
		waitUntil(() -> "首付比例会降吗".equals(newestOnServer()));
		// A comment written on the detail opens the list, which shows it first.
		CommentActivity comments = startNextActivity();
		waitUntil(() -> adapter(comments).getCount() == 20);
		assertEquals("首付比例会降吗", ((CommentItemInfo) adapter(comments).getItem(0)).text);
	}

	@Test
	public void replyCarriesTheCommentIdAndShowsInTheList() throws Exception {
		detail.findViewById(R.id.comment).performClick();
		// Built through a controller instead of startNextActivity, so the same instance can be
		// paused and resumed later.
		ActivityController<CommentActivity> controller = Robolectric.buildActivity(CommentActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		CommentActivity comments = controller.get();
		// Next, row 1 below the header (comment id 2) is clicked, and the dialog's positive button
		// chooses to reply, which sets the input's hint to that comment's author.
		waitUntil(() -> adapter(comments).getCount() == 20);
		((ListView) comments.findViewById(R.id.list)).performItemClick(null, 1, 2);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		EditText content = comments.findViewById(R.id.comment_content);
		waitUntil(() -> content.getHint().toString().equals("回复：网友2"));
		content.setText("同问");
		comments.findViewById(R.id.sumbit).performClick();
		// The reply target is held app-wide by News before the sign-in, so it lasts through the
		// login and submit activities; here it is 2, the clicked comment's id.
		assertEquals(2, News.getCommentId(app));
		signInAndSubmit();
		waitUntil(() -> "同问".equals(newestOnServer()));
		// A comment written on the detail opens the list, but a submitted reply starts no new
		// activity.
		assertNull(shadowOf(app).getNextStartedActivity());
		// Back on the list, which reloads after the submit.
		controller.pause().resume();
		waitUntil(() -> "同问".equals(((CommentItemInfo) adapter(comments).getItem(0)).text));
	}

	@Test
	public void shareOver140CharactersIsRefusedAndShorterIsPosted() throws Exception {
		detail.findViewById(R.id.share_imageview).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		Activity share = startNextActivity();
		EditText content = share.findViewById(R.id.content);
		assertTrue(text(content).contains("北京房价三月环比回落"));
		// Builds a string of 141 identical characters, one over the limit, so submit is refused
		// with a toast and nothing is started.
		content.setText(new String(new char[141]).replace('\0', '房'));
		share.findViewById(R.id.sumbit).performClick();
		assertEquals("评论须少于140字", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		content.setText("北京房价三月环比回落");
		share.findViewById(R.id.sumbit).performClick();
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		startRouted();
		waitUntil(() -> "发表成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** CommentLoginActivity signs in; the authorisation page comes back to CommentSubmitActivity. */
	private void signInAndSubmit() throws Exception {
		assertEquals("com.draratia.android.news.activity.CommentLoginActivity",
				shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
		startNextActivity();
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("CommentSubmitActivity", startRouted().getClass().getSimpleName());
		waitUntil(() -> "发表成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Starts the activity that the manifest routes the last started intent (a URL) to. */
	private Activity startRouted() throws Exception {
		// getNextStartedActivity removes the intent from Robolectric's queue, so a later
		// startNextActivity will not see it again.
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The name of the activity the manifest matches to the intent is set on the intent, so
		// Robolectric builds that class and hands it the same intent.
		String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		intent.setClassName(app, name);
		return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
	}

	/** The text of the newest comment of 100001 that the stand-in lists. */
	private static String newestOnServer() throws Exception {
		try (InputStream in = new URL("http://api.newsapp.example/news/1/comments?id=100001&offset=0").openStream()) {
			// Decodes the body as UTF-8 JSON and takes the text of entry 0 of its data array; an
			// empty array makes getJSONObject throw a JSONException.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
					.getJSONArray("data").getJSONObject(0).getString("text");
		}
	}

	private static CommentAdapter adapter(CommentActivity comments) {
		return (CommentAdapter) ((HeaderViewListAdapter) ((ListView) comments.findViewById(R.id.list))
				.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Returns the gallery child whose translationX is 0, the page not shifted sideways; throws
	 * AssertionError when no child is.
	 */
	private View page() {
		ViewGroup gallery = detail.findViewById(R.id.gallery_layout);
		for (int i = 0; i < gallery.getChildCount(); i++) {
			if (gallery.getChildAt(i).getTranslationX() == 0) {
				return gallery.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}
}

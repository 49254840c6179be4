/*
 * Starts the app under Robolectric with native graphics. One test waits for Recent's list to fill
 * and renders the window to a PNG. The other checks that a touch on the tab bar's last pixel
 * column still opens the fourth tab.
 */
package com.draratia.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.draratia.android.news.activity.MainActivity;
import com.draratia.android.news.activity.RecentActivity;
import com.draratia.android.news.view.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: the launcher shows the tab host, and Recent loads its first channel from the
 * server. Run alone (README) it is also the start command and leaves target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

	@Test
	public void startShowsTabHostAndRecentLoadsFirstChannel() throws Exception {
		MainActivity main = startApp();
		assertNotNull(main.findViewById(R.id.tab_host));
		final RecentActivity recent = tab(main, 0);
		assertNotNull(recent);
		// Unwrapping the HeaderViewListAdapter puts position 0 on the first news item rather than
		// on the list's header.
		final ListAdapter news = ((HeaderViewListAdapter) ((PullToRefreshListView) recent
				.findViewById(R.id.recent_list)).getAdapterView().getAdapter()).getWrappedAdapter();
		// The items arrive only after the request completes, so the test waits for a positive
		// first id before asserting.
		waitUntil(() -> news.getItemId(0) > 0);
		// The hot channel's first page: its 20 newest items.
		assertEquals(100001L, news.getItemId(0));
		assertEquals(100020L, news.getItemId(19));
		assertEquals(-1L, news.getItemId(20));
		screenshot(main.getWindow().getDecorView(), new File("target/start.png"));
	}

	private static void screenshot(View view, File file) throws Exception {
		// EXACTLY specs force 480×800 whatever the views ask for, and the bitmap has the same
		// size, so the drawing fills it.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	@Config(qualifiers = "w411dp")
	public void touchAtTheTabBarsRightEdgeShowsTheLastTab() throws Exception {
		MainActivity main = startApp();
		View bar = main.findViewById(R.id.tab_host);
		// Four tabs cannot split this width evenly: at 411 px, four 102 px tabs cover only 408 px,
		// so x = 410 would miss all of them.
		assertNotEquals(0, bar.getWidth() % 4);
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				bar.getWidth() - 1, bar.getHeight() / 2f, 0));
		assertNotNull(tab(main, 3));
	}
}

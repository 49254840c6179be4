package com.draratia.android.news;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draratia.android.common.ui.group.GroupHelperWhite;
import com.draratia.android.more.update.UpdateHelper;
import com.draratia.android.news.activity.MainActivity;
import com.draratia.android.news.db.BaseDB;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Host setup for the tests: the server stand-in with its store as the file gives it, the
 * manifest's permissions granted as an install does, and the process-wide singletons that an
 * earlier test in the same JVM left behind cleared. The app is started from its launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String STORE = "stubs/data/store.json";

	protected Application app;

	@Before
	public void setUpHost() throws Exception {
		// reset puts the store back to what the file gives, whatever an earlier test changed.
		StubServer.start(STORE);
		StubServer.reset();
		app = RuntimeEnvironment.getApplication();
		// Robolectric grants none of the manifest's permissions by itself.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Each field must be static, since it is set with a null target. The next getInstance then
		// builds a fresh instance bound to this test's application.
		clear("com.draratia.android.news.db.BaseDB", "instance");
		clear("com.draratia.android.common.MoreDBHelper", "sInstance");
		clear("com.draratia.android.news.data.LoadNewsIdManager", "manager");
		clear("com.draratia.android.news.data.LoadDiaryIdManager", "manager");
		clear("com.draratia.android.more.update.UpdateHelper", "mInstance");
		// Bound to this test's application at once, before a thread left over from an earlier
		// test can bind a new instance to that test's.
		BaseDB.getInstance().openDB(app);
		// Runs after its mInstance has been cleared above, so it starts from nothing.
		UpdateHelper.init(News.APPCONTEXT);
		// These statics outlive a test, so they go back to their start values.
		News.isCommentCommit = false;
		News.sNeedRefreshRecentForLocal = false;
		News.sNeedRefreshRecentForGuide = false;
	}

	private static void clear(String className, String fieldName) throws Exception {
		Field field = Class.forName(className).getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** A fresh copy of the store file's array under key, for a test to change and set. */
	protected static JSONArray stored(String key) throws Exception {
		// Read fresh on each call, so one test's changes never reach another. The path is relative
		// to the working directory.
		return new JSONObject(new String(Files.readAllBytes(Paths.get(STORE)),
				StandardCharsets.UTF_8)).getJSONArray(key);
	}

	/** Starts the activity that the manifest marks MAIN/LAUNCHER, as the app's start does. */
	protected MainActivity startApp() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		try {
			// Goes through the launcher intent, so the test fails if the manifest's launcher
			// changes. The cast fails if the launcher is not MainActivity.
			return (MainActivity) Robolectric.buildActivity(Class.forName(launch.getComponent()
					.getClassName()).asSubclass(Activity.class), launch).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps tab id of the tab host, as a user does, and gives its activity. */
	protected <T extends Activity> T showTab(MainActivity main, int id) {
		View bar = main.findViewById(R.id.tab_host);
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				bar.getWidth() * (2 * id + 1) / 8f, bar.getHeight() / 2f, 0));
		return tab(main, id);
	}

	/** The activity of tab id, as the tab host started it. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T tab(MainActivity main, int id) {
		return (T) GroupHelperWhite.getActivityById(main, id);
	}

	/** Runs the main looper until the condition holds, while the app's threads do their work. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Gives up after 15 s. Each round runs the main looper so that messages posted by the
		// app's threads are handled.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** As waitUntil, letting time pass for what the app posts with a short delay. */
	protected static void waitShown(Callable<Boolean> condition) throws Exception {
		waitUntil(() -> {
			// Each round moves the clock 10 ms, so messages posted with a delay come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			return condition.call();
		});
	}

	/** Lets the app's threads finish what they started, for a check that nothing more happens. */
	protected static void settle() throws Exception {
		// 25 rounds of 20 ms, about half a second of wall time.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Starts the activity that the app asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T startNextActivity() throws Exception {
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null) {
			// fail throws, so the lines below never see a null intent.
			fail("no activity started");
		}
		// Only an intent that names a component gives a class; any other leaves cls null.
		Class<? extends Activity> cls = intent.getComponent() != null
				? (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName())
				: null;
		return (T) Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The text of the view, for assertions. */
	protected static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	protected static int childCount(View view) {
		return ((ViewGroup) view).getChildCount();
	}
}

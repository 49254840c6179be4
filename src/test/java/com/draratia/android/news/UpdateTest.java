/*
 * Drives the update feature against StubServer: each test shapes the server's versions entry with
 * StubServer.set. It starts a check or download through the More tab, the background check,
 * UpdateHelper or UpdateThread, and reads the outcome from posted notifications, dialogs and
 * started activities. installedWithPublisherKey gives the app the certificate the server signs
 * APKs with.
 */
package com.draratia.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draratia.android.common.app.NotifyService;
import com.draratia.android.common.app.UpdateActivity;
import com.draratia.android.more.update.UpdateCheck;
import com.draratia.android.more.update.UpdateHelper;
import com.draratia.android.more.update.UpdateThread;
import com.draratia.android.news.activity.MainActivity;
import com.draratia.android.news.activity.MoreActivity;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Updates (issue [H]): the manual check from More, the background check and the download. */
@Config(shadows = ShadowApkSignatureVerifier.class)
public class UpdateTest extends AppTestBase {
	/**
	 * These are the ids notification() looks up: AVAIL follows a background check that found a
	 * version, READY a finished download, and FAIL a failed one.
	 */
	private static final int AVAIL = com.draratia.android.more.R.id.ssl_notify_update_avail;
	private static final int READY = com.draratia.android.more.R.id.ssl_notify_download_ok;
	private static final int FAIL = com.draratia.android.more.R.id.ssl_notify_download_fail;

	private Notification notification(int id) {
		// Robolectric gives null for an id nothing has posted, and the null checks below rely on
		// that.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** The app as installed from its publisher: signed with the key the stand-in signs with. */
	private void installedWithPublisherKey() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/data/update.jks")) {
			ks.load(in, "android".toCharArray());
		}
		// Overwrites the signatures on the PackageInfo the shadow package manager keeps, so later
		// signature lookups return the certificate from update.jks.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature(ks.getCertificate("update").getEncoded())};
	}

	/** The download after a check, as UpdateActivity starts it. */
	private static void download() {
		UpdateHelper.getInstance().checkUpdate();
		UpdateHelper.getInstance().startDownload();
	}

	private AlertDialog checkFromMore(MainActivity main) throws Exception {
		ViewGroup options = showTab(main, 3).findViewById(R.id.more_standard_option_layout);
		// Taken before the click so the wait can tell the new dialog from an old one; the wait
		// also skips the checking dialog, so the result dialog is returned.
		AlertDialog checking = ShadowAlertDialog.getLatestAlertDialog();
		options.getChildAt(2).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != checking
				&& !shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("正在检查更新…"));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void manualCheckSaysNoUpdateOrShowsWhatsNewAndDownloads() throws Exception {
		installedWithPublisherKey();
		StubServer.set("versions.version_code", "1");
		MainActivity main = startApp();
		assertEquals("当前已是最新版本", shadowOf(checkFromMore(main)).getMessage().toString());

		StubServer.set("versions.version_code", "2");
		// After Java and JSON unescaping, whats_new holds a backslash followed by n, not a line
		// break. The expected dialog text shows the app turning those two characters into one line
		// break, behind a leading space.
		StubServer.set("versions.whats_new", "\"1.new look\\\\n2.Android fix\"");
		AlertDialog whatsNew = checkFromMore(main);
		assertEquals(" 1.new look\n2.Android fix", shadowOf(whatsNew).getMessage().toString());
		whatsNew.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> notification(READY) != null);

		// The update row now carries the new version, marked red.
		ViewGroup options = showTab(startApp(), 3).findViewById(R.id.more_standard_option_layout);
		TextView row = (TextView) ((ViewGroup) options.getChildAt(2)).getChildAt(0);
		assertEquals("检查更新 (新版本 1.1)", text(row));
		assertEquals(Color.RED, row.getCurrentTextColor());
		// The red is the TextView's own color: no ForegroundColorSpan covers the four label
		// characters.
		assertEquals(0, ((Spanned) row.getText()).getSpans(0, 4, ForegroundColorSpan.class).length);
	}

	@Test
	public void backgroundCheckNotifiesAndUpdateActivityDownloadsToReady() throws Exception {
		installedWithPublisherKey();
		startApp();
		// Robolectric records the service start without running the service, so the test makes its
		// check call itself below.
		assertEquals(NotifyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// What the service does after its first wait.
		UpdateHelper.getInstance().startCheckUpdate();
		waitUntil(() -> notification(AVAIL) != null);
		notification(AVAIL).contentIntent.send();
		UpdateActivity update = startNextActivity();
		assertEquals("房讯速览 有新版本 1.1", text(update.findViewById(R.id.update_title)));
		update.findViewById(R.id.update_btn).performClick();
		assertEquals(View.VISIBLE, update.findViewById(R.id.progress_container).getVisibility());
		waitUntil(() -> notification(READY) != null);
		// Advances the main looper by a second so UI updates posted with a delay run before the
		// title is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("房讯速览 1.1 已下载完成，可以安装", text(update.findViewById(R.id.update_title)));
		update.findViewById(R.id.install_btn).performClick();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(UpdateHelper.getInstance().getUpdateReadyApk().getPath(), install.getData().getPath());
	}

	@Test
	public void downloadResumesWhereTheConnectionBroke() throws Exception {
		installedWithPublisherKey();
		// The server announces the whole length, sends 5000 bytes and closes; it answers a
		// following bytes=5000- Range with 206 and the remainder.
		StubServer.set("versions.cut_after", "5000");
		download();
		// The rest comes with a Range request and completes the package.
		waitUntil(() -> notification(READY) != null);
		assertNotNull(UpdateHelper.getInstance().getUpdateReadyApk());
	}

	@Test
	public void downloadFailuresNotify() throws Exception {
		// This app's package while the installed app has no publisher key, a file that is no
		// package, no file at all.
		for (String apk : new String[] {"\"target/resources.ap_\"", "\"pom.xml\"", "\"target/none.apk\""}) {
			StubServer.set("versions.apk", apk);
			((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
			download();
			waitUntil(() -> notification(FAIL) != null);
			assertNull(notification(READY));
			assertNull(UpdateHelper.getInstance().getUpdateReadyApk());
		}
	}

	@Test
	public void versionsCompareByTheirNumbers() {
		// These compare by numbers, not text: 10 beats 9 though "1.10" sorts first as text, an
		// extra part makes a version newer, and 1.2 is not newer than 1.2.0.
		assertTrue(UpdateCheck.versionCompare("1.10", "1.9"));
		assertTrue(UpdateCheck.versionCompare("1.2.3", "1.2"));
		assertFalse(UpdateCheck.versionCompare("1.2", "1.2.0"));
	}

	/** MoreHelper's older update thread: one result, true only when this app's whole package opens. */
	@Test
	public void updateThreadReportsOnceAndInstallsOnlyThisAppsWholePackage() throws Exception {
		installedWithPublisherKey();
		MoreActivity more = showTab(startApp(), 3);
		shadowOf(app).clearNextStartedActivities();
		// The check fails, the connection drops midway, the file is no package, all is well.
		String[][] stores = {{"versions", "0"}, {"versions.cut_after", "5000"}, {"versions.apk", "\"pom.xml\""}, {}};
		for (String[] store : stores) {
			StubServer.reset();
			if (store.length > 0) {
				StubServer.set(store[0], store[1]);
			}
			List<Boolean> results = new ArrayList<>();
			// Calling run() directly runs it on the test thread, so results are complete when it
			// returns.
			new UpdateThread(results::add, more, true, News.APPCONTEXT.getVersion(), News.APPCONTEXT.getAppName()).run();
			// Each round must report exactly one result, true only when the store is unchanged;
			// the message names the round's change.
			assertEquals(List.of(store).toString(), List.of(store.length == 0), results);
			assertEquals(store.length == 0, shadowOf(app).getNextStartedActivity() != null);
		}
	}
}

package com.BeldaRo.AudioStreaming1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.tempuri.AudioStreamService;

/** The splash screen, offline and online, and Categories. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** Offline, the service never answers: a port that takes requests and stays silent. */
	private static ServerSocket silent;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void launchStoresUpdatesThenCategoriesShowsThemAndStartsThePlayer() throws Exception {
		File data = folder.newFile("data.txt");
		// Each "update|…" line becomes one update. The & in the first line has to survive XML
		// escaping on both sides of the SOAP exchange to come back as "First & best".
		Files.write(data.toPath(), "update|First & best\nupdate|Second\n".getBytes("UTF-8"));
		AudioStreamService service = Host.serve(data);
		AudioStreaming app = (AudioStreaming) RuntimeEnvironment.getApplication();

		LoadingView loading = (LoadingView) Host.launch();
		// Robolectric only records the started activity. It is opened further down with Host.open,
		// after the launcher has finished.
		Intent next = Host.waitFor(() -> shadowOf(app).getNextStartedActivity());
		Host.waitFor(loading::isFinishing);
		assertEquals("First & best", app.getPopupSO().getProperty(0).toString());
		// Both getters return the very same SoapObject instance.
		assertSame(app.getPopupSO(), app.getSearchData());

		assertTrue(Host.open(next) instanceof Categories);
		assertEquals("First & best\nSecond", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Robolectric records the startService call from Categories without creating the service.
		assertEquals(StreamingMediaPlayer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		service.stop();
	}

	@Test
	public void anAnswerWithoutUpdatesStillOpensCategories() throws Exception {
		// An empty data file gives an answer with no updates, and the launcher must still move on
		// to Categories.
		AudioStreamService service = Host.serve(folder.newFile("data.txt"));
		Host.launch();
		Intent next = Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(Categories.class.getName(), next.getComponent().getClassName());
		service.stop();
	}

	@Test
	public void offlineLaunchAsksToConnectOnceAndExitCloses() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network makes the app see no connection, so the dialog appears at launch.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Port 0 lets the system pick a free port, with a backlog of 5. Nothing ever accepts from
		// this socket, so a request connects and then waits for an answer that never comes.
		silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		System.setProperty("audiostream.url", "http://127.0.0.1:" + silent.getLocalPort() + AudioStreamService.PATH);

		LoadingView loading = (LoadingView) Host.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.conn_failed), shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(R.string.pls_con_int), shadowOf(dialog).getMessage().toString());
		// Running the retry runnable while the dialog is still showing must not stack a second
		// dialog, so the count stays at 1.
		loading.netrunnable.run();
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		// The positive button keeps the activity open. The next run of the runnable shows a fresh
		// dialog, which makes two in total.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(loading.isFinishing());
		loading.netrunnable.run();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		// The negative button finishes the launcher.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(loading.isFinishing());
	}
}

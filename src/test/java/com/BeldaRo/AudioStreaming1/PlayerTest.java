/*
 * Tests the StreamingMediaPlayer service by talking to it only through broadcasts. Each request is
 * an ACTION_PLAYER_SERVICE intent with an ACTION_ID and value extras, and every reply the service
 * broadcasts under ACTION_RESPONSE_FILTER is added to answers. The setup serves a four-chapter
 * data file, opens Categories so that it asks for the service, then creates and starts that
 * service. answer() consumes replies in order through the read cursor: a reply skipped while
 * searching is lost to later calls. ShadowMediaPlayer records every MediaPlayer created, and the
 * tests idle the main looper so timed callbacks run.
 */
package com.BeldaRo.AudioStreaming1;

import static com.BeldaRo.AudioStreaming1.StreamingMediaPlayer.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.tempuri.AudioStreamService;

/** The player service, driven by broadcasts as its callers drive it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> answers = new ArrayList<>();
	/**
	 * Every MediaPlayer the service creates, oldest first. A seek or a finished download shows up
	 * here as a new entry.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	/**
	 * Index of the next reply in answers that answer() will look at. It only ever moves forward.
	 */
	private int read;
	private AudioStreamService service;

	@Before
	public void startPlayer() throws Exception {
		// Past the 2,400 KB the player waits for before it plays.
		Files.write(folder.newFile("audio.mp3").toPath(), new byte[2500000]);
		File data = folder.newFile("data.txt");
		// Each chapter line gives five ids that come back as the int array, seven texts that come
		// back as the string array (the file name becomes a URL under /audio/ on the service's
		// host) and two numbers that come back as the double array. Chapter 1003 leaves the fifth
		// text, the length and the last number empty. Chapter 2001 lies in another story and names
		// short.mp3, which only aFileBelowTheBufferPlaysOnceItIsIn creates next to data.txt.
		Files.write(data.toPath(), ("update|u\n"
				+ "chapter|1|11|101|1001|1|Tales|Sea|The Lighthouse|The Keeper|Lamp|audio.mp3|00:01:00|0.5|2500\n"
				+ "chapter|1|11|101|1002|2|Tales|Sea|The Lighthouse|The Storm|Wind|audio.mp3|00:01:00|0|2500\n"
				+ "chapter|1|11|101|1003|3|Tales|Sea|The Lighthouse|The Dawn||audio.mp3||0|\n"
				+ "chapter|1|12|201|2001|1|Tales|Wood|The Fox|The Den||short.mp3|00:00:10|0|100\n").getBytes("UTF-8"));
		service = Host.serve(data);
		// Every source reports 60000 ms and no preparation delay, which is the 60 s total that
		// streamPlaysReportsTimeAndNotifiesWithAWayBackToCategories expects.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Registered before the service starts, so no reply is missed.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, new IntentFilter(ACTION_RESPONSE_FILTER));
		Host.open(new Intent(app, Categories.class));
		// Opening Categories only records the startService. Host.start then creates the service
		// and delivers its start command.
		Host.start(shadowOf(app).getNextStartedService());
	}

	@After
	public void stopService() {
		service.stop();
	}

	private void send(int action, Intent values) {
		app.sendBroadcast(values.setAction(ACTION_PLAYER_SERVICE).putExtra(ACTION_ID, action));
	}

	private void send(int action) {
		send(action, new Intent());
	}

	/** The next answer with this action id (and this playing state, where given). */
	private Intent answer(int action, Boolean playing) throws InterruptedException {
		return Host.waitFor(() -> {
			while (read < answers.size()) {
				Intent answer = answers.get(read++);
				if (answer.getIntExtra(ACTION_ID, -1) == action
						&& (playing == null || playing == answer.getBooleanExtra(VALUE_IS_PLAYING, !playing)))
					return answer;
			}
			return null;
		});
	}

	private Intent answer(int action) throws InterruptedException {
		return answer(action, null);
	}

	private Intent open(int chapterId) throws InterruptedException {
		send(ACTION_OPEN_CHAPTER, new Intent().putExtra(VALUE_CHAPTER_ID, chapterId));
		return answer(ACTION_DID_CHANGED_MEDIA);
	}

	/** Opens the chapter, streams the file its details name, and waits until it plays. */
	private void play(int chapterId) throws InterruptedException {
		// For chapter 1001 this sends text[5] = ".../audio/audio.mp3", the size 2500.0 from
		// doubles[1] and the length "00:01:00" from text[6]. It then waits for the first
		// IS_PLAYING reply that reports true.
		Intent details = open(chapterId);
		String[] text = details.getStringArrayExtra(VALUE_CHAPTER_DETAIL_STRING_ARRAY);
		send(ACTION_START_STREAMING, new Intent().putExtra(VALUE_CHAPTER_ID, chapterId)
				.putExtra(VALUE_MEDIA_URL, text[5])
				.putExtra(VALUE_MEDIA_SIZE, details.getDoubleArrayExtra(VALUE_CHAPTER_DETAIL_DOUBLE_ARRAY)[1])
				.putExtra(VALUE_MEDIA_LENGTH, text[6]));
		answer(ACTION_IS_PLAYING, true);
	}

	private MediaPlayer player() {
		// Throws if no player has been created yet.
		return players.get(players.size() - 1);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void openChapterGivesDetailsAndFirstFlagWithIdsFromTheStory() throws Exception {
		Intent details = open(1001);
		assertArrayEquals(new int[] { 1, 11, 101, 1001, 1 }, details.getIntArrayExtra(VALUE_CHAPTER_DETAIL_INT_ARRAY));
		assertEquals("Tales|Sea|The Lighthouse|The Keeper|Lamp|" + service.url().replace(AudioStreamService.PATH, "")
				+ "/audio/audio.mp3|00:01:00", String.join("|", details.getStringArrayExtra(VALUE_CHAPTER_DETAIL_STRING_ARRAY)));
		assertArrayEquals(new double[] { 0.5, 2500 }, details.getDoubleArrayExtra(VALUE_CHAPTER_DETAIL_DOUBLE_ARRAY), 0);
		// Chapter 1001 is first in its story, so IS_FIRST is true. IS_LAST is left out altogether
		// rather than set to false.
		assertTrue(details.getBooleanExtra(VALUE_CHAPTER_IS_FIRST, false));
		assertFalse(details.hasExtra(VALUE_CHAPTER_IS_LAST));

		// Replies with a fresh DID_CHANGED_MEDIA for the chapter opened last.
		send(ACTION_GET_CURRENT_CHAPTER_DETAIL);
		assertEquals(1001, answer(ACTION_DID_CHANGED_MEDIA).getIntArrayExtra(VALUE_CHAPTER_DETAIL_INT_ARRAY)[3]);
	}

	@Test
	public void emptyFieldsAndUnknownChapterTakeDefaults() throws Exception {
		int[] ids = { 1001, 1002, 1003 };
		// With VALUE_CHAPTER_IDS given, 1003 is the last of the three ids, so the reply carries
		// IS_LAST.
		send(ACTION_OPEN_CHAPTER, new Intent().putExtra(VALUE_CHAPTER_ID, 1003).putExtra(VALUE_CHAPTER_IDS, ids));
		Intent details = answer(ACTION_DID_CHANGED_MEDIA);
		String[] text = details.getStringArrayExtra(VALUE_CHAPTER_DETAIL_STRING_ARRAY);
		// The empty fifth text stays "", the empty length becomes "00:00:00" and the empty size
		// becomes 0.
		assertEquals("", text[4]);
		assertEquals("00:00:00", text[6]);
		assertEquals(0, details.getDoubleArrayExtra(VALUE_CHAPTER_DETAIL_DOUBLE_ARRAY)[1], 0);
		assertTrue(details.getBooleanExtra(VALUE_CHAPTER_IS_LAST, false));

		send(ACTION_OPEN_CHAPTER, new Intent().putExtra(VALUE_CHAPTER_ID, 4242).putExtra(VALUE_CHAPTER_IDS, ids));
		details = answer(ACTION_DID_CHANGED_MEDIA);
		assertArrayEquals(new int[5], details.getIntArrayExtra(VALUE_CHAPTER_DETAIL_INT_ARRAY));
		// An unknown id gives five zero ids and seven texts: six empty ones and a zero length.
		// Joined, they make six separators before "00:00:00".
		assertEquals("||||||00:00:00", String.join("|", details.getStringArrayExtra(VALUE_CHAPTER_DETAIL_STRING_ARRAY)));
	}

	@Test
	public void streamPlaysReportsTimeAndNotifiesWithAWayBackToCategories() throws Exception {
		play(1001);
		assertTrue(player().isPlaying());
		// Idling one second lets the timed update post its reply. The 60 comes from the 60000 ms
		// that the media info provider gives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(60, answer(ACTION_DID_UPDATE_TIME).getIntExtra(VALUE_TOTAL_TIME, 0));

		Notification notification = notifications().get(0);
		assertEquals("The Lighthouse", shadowOf(notification).getContentTitle().toString());
		assertEquals("The Keeper", shadowOf(notification).getContentText().toString());
		// Sending the notification's content intent records a start of Categories marked as coming
		// from the notification.
		notification.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Categories.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra(VALUE_FROM_NOTIFICATION, false));
	}

	@Test
	public void aFileBelowTheBufferPlaysOnceItIsIn() throws Exception {
		// At 100,000 bytes, this file stays below the 2,400 KB mark, so play() returns only if
		// playing starts once the whole file has arrived.
		Files.write(new File(folder.getRoot(), "short.mp3").toPath(), new byte[100000]);
		play(2001);
		assertTrue(player().isPlaying());
	}

	@Test
	public void streamingAnotherChapterEndsTheDownloadStillRunning() throws Exception {
		// The first chapter's server sends a part, then the rest only after the second chapter is in.
		ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Semaphore rest = new Semaphore(0);
		// The server thread sends headers and 16,384 bytes, then blocks on the semaphore until the
		// second chapter is playing.
		Thread server = new Thread(() -> {
			try (Socket socket = slow.accept()) {
				OutputStream out = socket.getOutputStream();
				out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes("UTF-8"));
				out.write(new byte[16384]);
				out.flush();
				rest.acquire();
				out.write(new byte[16384]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		send(ACTION_START_STREAMING, new Intent().putExtra(VALUE_CHAPTER_ID, 1001)
				.putExtra(VALUE_MEDIA_URL, "http://127.0.0.1:" + slow.getLocalPort() + "/audio.mp3")
				.putExtra(VALUE_MEDIA_SIZE, 0d).putExtra(VALUE_MEDIA_LENGTH, "00:01:00"));
		File file = new File(app.getCacheDir(), "BeldaRo.mp3");
		// Waits until the first download has written its first bytes into the shared cache file.
		Host.waitFor(() -> file.length() > 0);
		play(1002);
		// A second player appears once the whole file of chapter 1002 is in, as in
		// continuePlayStreamsTheNextChapterWhenOneEnds. Only then is the slow download let go.
		Host.waitFor(() -> players.size() == 2);
		rest.release();
		server.join();
		// Waits until no thread is still inside downloadAudioIncrement, so the slow download has
		// ended.
		Host.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getMethodName().equals("downloadAudioIncrement"))));
		// The file must hold exactly the 2,500,000 bytes of chapter 1002 after the slow download
		// has ended.
		assertEquals(2500000, file.length());
		slow.close();
	}

	@Test
	public void reversePausesAndResumesAndStreamingTheSameChapterResumes() throws Exception {
		play(1001);
		// Each REVERSE flips between paused and playing and replies IS_PLAYING with the new state.
		send(ACTION_REVERSE);
		answer(ACTION_IS_PLAYING, false);
		send(ACTION_HAS_MEDIA_PLAYING);
		assertFalse(answer(ACTION_HAS_MEDIA_PLAYING).getBooleanExtra(VALUE_IS_PLAYING, true));
		// Pausing removes the notification.
		assertTrue(notifications().isEmpty());

		send(ACTION_REVERSE);
		answer(ACTION_IS_PLAYING, true);
		send(ACTION_HAS_MEDIA_PLAYING);
		assertTrue(answer(ACTION_HAS_MEDIA_PLAYING).getBooleanExtra(VALUE_IS_PLAYING, false));

		send(ACTION_REVERSE);
		answer(ACTION_IS_PLAYING, false);
		// START_STREAMING with only the id of the paused chapter resumes it, and the notification
		// comes back once.
		send(ACTION_START_STREAMING, new Intent().putExtra(VALUE_CHAPTER_ID, 1001));
		answer(ACTION_IS_PLAYING, true);
		assertEquals(1, notifications().size());
	}

	@Test
	public void stopEndsPlayDeletesTheFileAndCancelsTheNotification() throws Exception {
		play(1001);
		File file = new File(app.getCacheDir(), "BeldaRo.mp3");
		assertTrue(file.exists());
		MediaPlayer played = player();
		send(ACTION_STOP);
		// After a stop, the IS_PLAYING reply also reports that the player is gone.
		assertTrue(answer(ACTION_IS_PLAYING, false).getBooleanExtra(VALUE_PLAYER_IS_NULL, false));
		assertFalse(file.exists());
		assertTrue(notifications().isEmpty());
		// END is the state ShadowMediaPlayer reaches after release().
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
	}

	/** Sends a seek and gives the position of the player that it makes. */
	private int seek(int action) throws InterruptedException {
		// Counting players first lets the wait tell the player this seek made from older ones.
		int created = players.size();
		send(action);
		Host.waitFor(() -> players.size() > created);
		return player().getCurrentPosition();
	}

	@Test
	public void seekMoves20SecondsOrCancelsAtEitherEnd() throws Exception {
		play(1001);
		// A step back from near the start would go below 0, so the seek is cancelled and no player
		// is made.
		send(ACTION_BACKWARD);
		answer(ACTION_DID_CANCEL_LOADING);
		seek(ACTION_FORWARD);
		// Two steps forward from about 0 give about 40 s. The range allows for the time played
		// meanwhile.
		int position = seek(ACTION_FORWARD);
		assertTrue(position + "", position >= 40000 && position < 45000);
		// From about 40 s, another 20 s reaches the 60 s length, so this seek is cancelled too.
		send(ACTION_FORWARD);
		answer(ACTION_DID_CANCEL_LOADING);
		// One step back from about 40 s gives about 20 s.
		position = seek(ACTION_BACKWARD);
		assertTrue(position + "", position >= 20000 && position < 25000);
	}

	@Test
	public void nextAndPreviousOpenTheNeighbouringChapters() throws Exception {
		open(1001);
		send(ACTION_NEXT_MEDIA);
		Intent next = answer(ACTION_DID_CHANGED_MEDIA);
		assertEquals(1002, next.getIntArrayExtra(VALUE_CHAPTER_DETAIL_INT_ARRAY)[3]);
		// 1002 is not first in its story, so IS_FIRST is left out.
		assertFalse(next.hasExtra(VALUE_CHAPTER_IS_FIRST));
		send(ACTION_PREVIOUS_MEDIA);
		Intent previous = answer(ACTION_DID_CHANGED_MEDIA);
		assertEquals(1001, previous.getIntArrayExtra(VALUE_CHAPTER_DETAIL_INT_ARRAY)[3]);
		assertTrue(previous.getBooleanExtra(VALUE_CHAPTER_IS_FIRST, false));
	}

	@Test
	public void continuePlayStreamsTheNextChapterWhenOneEnds() throws Exception {
		send(ACTION_IS_CONTINUE_PLAY);
		// Continue play starts off, and REVERSE_CONTINUE_PLAY turns it on.
		assertFalse(answer(ACTION_IS_CONTINUE_PLAY).getBooleanExtra(VALUE_CONTINUE_PLAY, true));
		send(ACTION_REVERSE_CONTINUE_PLAY);
		assertTrue(answer(ACTION_IS_CONTINUE_PLAY).getBooleanExtra(VALUE_CONTINUE_PLAY, false));

		play(1001);
		// Once the whole file is in, the player it was handed to plays to the end.
		Host.waitFor(() -> players.size() == 2);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		// Idling 61 s runs past the 60 s length, so completion fires and the next chapter, 1002,
		// is opened and streamed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(1002, answer(ACTION_DID_CHANGED_MEDIA).getIntArrayExtra(VALUE_CHAPTER_DETAIL_INT_ARRAY)[3]);
		answer(ACTION_IS_PLAYING, true);
		// The notification now shows the title of chapter 1002.
		assertEquals("The Storm", shadowOf(notifications().get(0)).getContentText().toString());
	}

	@Test
	public void continuePlayAfterTheLastChapterAnswersNotPlaying() throws Exception {
		send(ACTION_REVERSE_CONTINUE_PLAY);
		// 1003 is the last chapter of its story. When it ends with continue play on, the reply is
		// IS_PLAYING false.
		play(1003);
		Host.waitFor(() -> players.size() == 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		answer(ACTION_IS_PLAYING, false);
	}

	@Test
	public void interruptPausesAndAnswersBuffering() throws Exception {
		play(1001);
		// An interrupt pauses the player and replies BUFFERING.
		send(ACTION_INTERRUPT);
		answer(ACTION_BUFFERING);
		assertFalse(player().isPlaying());
	}

	@Test
	public void ringingStopsPlayDeletesTheFileAndResetsContinuePlay() throws Exception {
		send(ACTION_REVERSE_CONTINUE_PLAY);
		play(1001);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call stops play, deletes the file and switches continue play back off, each
		// with its own reply.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		answer(ACTION_IS_PLAYING, false);
		answer(ACTION_DID_DELETE_FILE);
		assertFalse(answer(ACTION_IS_CONTINUE_PLAY).getBooleanExtra(VALUE_CONTINUE_PLAY, true));
		assertFalse(player().isPlaying());
	}
}

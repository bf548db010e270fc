/*
 * Plays chapter audio as a background Android service while the audio is still downloading.
 * Clients send commands as broadcasts that carry an integer action id, and the service answers
 * with broadcasts on a separate response action. A download thread writes the stream into one
 * local file. Through the handler it asks for that file to be copied to a cache file, which a
 * fresh MediaPlayer reopens whenever playback gets close to the end of the last copy. Chapter
 * details and the story's chapter id list come from a SOAP web service, fetched in AsyncTasks that
 * block on a retrying worker thread. Fields such as mMediaPlayer, file, isInterrupted and the byte
 * counters are shared by the download thread, the handler's thread and those tasks.
 */
package com.BeldaRo.AudioStreaming1;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Clients cannot bind to this service, so every interaction goes through the broadcasts defined
 * below.
 */
public class StreamingMediaPlayer extends Service {

	/**
	 * The receiver registered in onCreate listens only for this action and reads the command from
	 * the ACTION_ID extra.
	 */
	public final static String	ACTION_PLAYER_SERVICE	      = "com.BeldaRo.AudioStreaming1.StreamingMediaPlayer";
	/**
	 * Every reply and event the service sends uses this action, so clients filter on it.
	 */
	public final static String	ACTION_RESPONSE_FILTER	      = "com.BeldaRo.AudioStreaming1.response";

	/**
	 * Extra key for the integer command or event code; a missing extra reads as -1 in onReceive
	 * and matches no case.
	 */
	public final static String	ACTION_ID	                  = "ACTION_ID";

	/**
	 * Codes below 100 are commands handled in onReceive; 9, 10, 11 and 16 are also used to tag
	 * replies.
	 */
	public final static int	    ACTION_STOP	                  = 4;

	public final static int	    ACTION_FORWARD	              = 5;

	public final static int	    ACTION_BACKWARD	              = 6;

	public final static int	    ACTION_START_STREAMING	      = 8;

	public final static int	    ACTION_IS_PLAYING	          = 9;

	public final static int	    ACTION_HAS_MEDIA_PLAYING	  = 10;

	public final static int	    ACTION_BUFFERING	          = 11;

	public final static int	    ACTION_INTERRUPT	          = 12;

	public final static int	    ACTION_REVERSE	              = 13;

	public final static int	    ACTION_NEXT_MEDIA	          = 14;

	public final static int	    ACTION_PREVIOUS_MEDIA	      = 15;

	public final static int	    ACTION_IS_CONTINUE_PLAY	      = 16;

	public final static int	    ACTION_REVERSE_CONTINUE_PLAY  = 17;

	public final static int	    ACTION_OPEN_CHAPTER	          = 18;

	public final static int	    ACTION_GET_CURRENT_CHAPTER_DETAIL	  = 19;

	/**
	 * Codes from 101 upward are only sent as events and never handled by the receiver.
	 */
	public final static int	    ACTION_DID_UPDATE_TIME	  	  = 101;

	public final static int	    ACTION_DID_DELETE_FILE	      = 102;

	public final static int	    ACTION_DID_CHANGED_MEDIA	  = 103;

	public final static int	    ACTION_DID_CANCEL_LOADING	  = 104;

	public final static String	VALUE_MEDIA_URL	              = "VALUE_MEDIA_URL";

	public final static String	VALUE_MEDIA_SIZE	          = "VALUE_MEDIA_SIZE";

	public final static String	VALUE_MEDIA_LENGTH	          = "VALUE_MEDIA_LENGTH";

	public final static String	VALUE_CURRENT_TIME	          = "VALUE_CURRENT_TIME";

	public final static String	VALUE_TOTAL_TIME	          = "VALUE_TOTAL_TIME";

	public final static String	VALUE_IS_PLAYING	          = "VALUE_IS_PLAYING";

	public final static String	VALUE_PLAYER_IS_NULL	      = "VALUE_PLAYER_IS_NULL";

	public final static String	VALUE_HAS_MEDIA_PLAYING	      = "VALUE_HAS_MEDIA_PLAYING";

	public final static String	VALUE_CONTINUE_PLAY	          = "VALUE_CONTINUE_PLAY";

	public final static String	VALUE_FROM_NOTIFICATION	      = "VALUE_FROM_NOTIFICATION";

	public final static String	VALUE_CHAPTER_ID	          = "VALUE_CHAPTER_ID";

	public final static String	VALUE_CHAPTER_IDS	          = "VALUE_CHAPTER_IDS";

	public final static String	VALUE_CHAPTER_DETAIL_INT_ARRAY	  = "VALUE_CHAPTER_DETAIL_INT_ARRAY";

	public final static String	VALUE_CHAPTER_DETAIL_STRING_ARRAY	  = "VALUE_CHAPTER_DETAIL_STRING_ARRAY";

	public final static String	VALUE_CHAPTER_DETAIL_DOUBLE_ARRAY	  = "VALUE_CHAPTER_DETAIL_DOUBLE_ARRAY";

	public final static String	VALUE_CHAPTER_IS_FIRST	  	  = "VALUE_CHAPTER_IS_FIRST";

	public final static String	VALUE_CHAPTER_IS_LAST	  	  = "VALUE_CHAPTER_IS_LAST";

	/**
	 * Derived from totalBytesRead using 1000 bytes per KB and compared against INITIAL_KB_BUFFER
	 * before the first player is created.
	 */
	private int	                totalKbRead	                  = 0;

	/**
	 * Created during construction, so it posts to the thread that built the service; all player
	 * work in testMediaBuffer and the fire methods runs there.
	 */
	final private Handler	    handler	                      = new Handler();

	private int	                totalBytesRead	              = 0;

	/**
	 * Seek step in milliseconds for forward and backward, so 20000 moves 20 seconds.
	 */
	private int	                mInterval	                  = 20000;

	private Context	            mContext;

	/**
	 * Tracks whether notification 1 is showing, so controlNotification never posts it twice or
	 * cancels one that is absent.
	 */
	private boolean	            mHasNotification	        	= false;

	/**
	 * Chapter whose audio is loaded; forceStopPlayer sets it to -1 to mark that nothing is loaded.
	 */
	private int	                mCurrentPlayingChapterId;

	/**
	 * Chapter last chosen through getDetailByChapterId; it can differ from the playing one, which
	 * ACTION_REVERSE checks.
	 */
	private int	                mCurrentChapterId;

	private String	mCurrentStoryName;
	private String	mCurrentChapterName;

	/**
	 * When true, playerEnded moves on to the next chapter with autoplay; an incoming call turns it
	 * off.
	 */
	private boolean	            mContinuePlay	              = false;

	private BroadcastReceiver	mBroadcastReceiver;

	private PhoneStateListener	phoneStateListener;

	/**
	 * Written by the worker thread in callWithRetries and read by the tasks after that call
	 * returns.
	 */
	private SoapObject	        mResult	                      = null;

	/**
	 * Becomes non-null only after a soap call returns without throwing, which ends the retry loop.
	 */
	private String	            mProgressStringCheck	      = null;

	/**
	 * Filled by GetDetail and broadcast by didChangedMedia: ints are category, subcategory, story,
	 * chapter and rank; strings are category, subcategory, story, chapter name, description, URL
	 * and length; doubles are cost and file size.
	 */
	private int[]	            mChapterDetailInt	          = new int[5];
	private String[]	        mChapterDetailString	      = new String[7];
	private double[]	        mChapterDetailDouble	      = new double[2];

	/**
	 * Ordered chapter ids of the current story; next and previous step through it, and it is null
	 * until ACTION_OPEN_CHAPTER or GetChapters fills it.
	 */
	private int[]	            mChapterIds;

	/**
	 * False while a GetDetail task runs, which blocks next, previous and further detail loads
	 * until its onPostExecute.
	 */
	private boolean	            mAllowSwitchChapter	          = true;

	private final static String	NAMESPACE	                  = "http://tempuri.org/";
	/**
	 * Default endpoint; soap() uses the system property audiostream.url instead when it is set.
	 */
	private final static String	URL	                          = "http://service.example/TMWebService/AudioStream.asmx";

	// minimum downloaded KB before playback starts
	private static final int	INITIAL_KB_BUFFER	          = 2400;

	/**
	 * Restarts the byte count after each copy to the player and on stop, so counts always measure
	 * data since that point.
	 */
	private void resetData() {
		totalKbRead = 0;
		totalBytesRead = 0;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null makes the service unbindable.
		return null;
	}

	/**
	 * Download target; forceStopPlayer deletes it and sets it to null.
	 */
	private File	          file;
	/**
	 * Volatile so the download loop sees a replacement thread assigned from another thread and
	 * exits.
	 */
	private volatile Thread	  mDownloadThread;
	private MediaPlayer	      mMediaPlayer;
	private Double	          mediaLengthInKb;
	/**
	 * Sent as the total time in every progress broadcast.
	 */
	private long	          mediaLengthInSeconds;
	/**
	 * Set by stop, interrupt and chapter switches, and cleared only by startStreaming; a running
	 * download stops at its next check once it is true.
	 */
	private boolean	          isInterrupted;

	@Override
	public void onCreate() {
		super.onCreate();

		// Kept for the cache directory and notification building used later.
		mContext = this;

		mBroadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// A missing ACTION_ID extra gives -1, which no case handles, so such intents are
				// ignored.
				int action = intent.getIntExtra(ACTION_ID, -1);
				Log.v("ST onReceive StreamingMediaPlayer",
						action + "");
				switch (action) {
					case ACTION_BACKWARD:
						backward();
						break;
					case ACTION_FORWARD:
						forward();
						break;
					case ACTION_STOP:
						forceStopPlayer();
						break;
					case ACTION_START_STREAMING:
						// If the same chapter is already loaded but paused, it is resumed; any
						// other start request restarts the download from scratch.
						boolean canStart = true;

						int chapterId = intent.getIntExtra(VALUE_CHAPTER_ID, 0);
						// mCurrentChapterId comes from getDetailByChapterId, so resuming needs the
						// chapter to have been opened first; for example, opening chapter 7,
						// pausing, then starting 7 resumes instead of downloading again.
						if (mMediaPlayer != null && chapterId == mCurrentChapterId && !mMediaPlayer.isPlaying()) {
							resumePlayer();
							controlNotification(true);
							canStart = false;
						}

						if (canStart) {
							// VALUE_MEDIA_LENGTH must be in hh:mm:ss form because startStreaming
							// parses it by fixed positions.
							startStreaming(chapterId, intent.getStringExtra(VALUE_MEDIA_URL), intent.getDoubleExtra(VALUE_MEDIA_SIZE, 0), intent.getStringExtra(VALUE_MEDIA_LENGTH));
						}

						break;
					case ACTION_HAS_MEDIA_PLAYING:
						responseHasMediaPlaying();
						break;
					case ACTION_IS_PLAYING:
						responseIsPlaying();
						break;
					case ACTION_INTERRUPT:
						// The flag is set first, so validateNotInterrupted pauses the player and
						// reports buffering now, and the download loop also stops at its next
						// check.
						isInterrupted = true;
						validateNotInterrupted();
						break;
					case ACTION_REVERSE:
						if (mMediaPlayer != null) {
							// For the selected chapter this toggles pause and play; for a
							// different selected chapter the current player is dropped so the next
							// start streams the new one.
							if (mCurrentPlayingChapterId == mCurrentChapterId) {
								if (mMediaPlayer.isPlaying()) {
									// pause
									mMediaPlayer.pause();
									controlNotification(false);
								} else {
									// play
									mMediaPlayer.start();
									controlNotification(true);
								}
							} else {
								isInterrupted = true;
								if (mMediaPlayer.isPlaying()) {
									mMediaPlayer.stop();
								}
								mMediaPlayer.release();
								mMediaPlayer = null;
								controlNotification(false);
							}
						}
						// The state reply is sent even when there is no player, so the client can
						// update its controls.
						responseIsPlaying();

						break;
					case ACTION_NEXT_MEDIA:
						// Ignored while a detail load is pending; playback stops first, and the
						// next chapter's details are loaded without autoplay.
						if (mAllowSwitchChapter) {
							forceStopPlayer();
							goToNextMedia(false);
						}
						break;
					case ACTION_PREVIOUS_MEDIA:
						if (mAllowSwitchChapter) {
							forceStopPlayer();
							goToPreviousMedia(false);
						}
						break;
					case ACTION_IS_CONTINUE_PLAY:
						responseIsContinuePlay();
						break;
					case ACTION_REVERSE_CONTINUE_PLAY:
						// Toggles autoplay and echoes the new value back.
						mContinuePlay = !mContinuePlay;
						responseIsContinuePlay();
						break;
					case ACTION_OPEN_CHAPTER:
						// Replaces the chapter list from the intent; playback stops only when a
						// different chapter is opened, but details are always reloaded and
						// broadcast.
						mChapterIds = intent.getIntArrayExtra(VALUE_CHAPTER_IDS);
						int newChapterId = intent.getIntExtra(VALUE_CHAPTER_ID, 0);
						if (newChapterId != mCurrentChapterId) {
							forceStopPlayer();
						}
						getDetailByChapterId(newChapterId, false);
						break;
					case ACTION_GET_CURRENT_CHAPTER_DETAIL:
						// Rebroadcasts the cached details without calling the web service.
						didChangedMedia();
						break;
				}

			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_PLAYER_SERVICE);
		// Unregistered in onDestroy.
		registerReceiver(mBroadcastReceiver, intentFilter);

		// listener for telephone call
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				// Only the ringing state reacts; answering or hanging up changes nothing here.
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					// stop play
					forceStopPlayer();
					// notify that the file was deleted
					didDeleteFile();
					// reset autoplay
					mContinuePlay = false;
					responseIsContinuePlay();
				}
			}
		};
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void resumePlayer() {
		// forceStart makes playback begin even though the player was paused; with no player yet,
		// the call creates one instead.
		transferBufferToMediaPlayer(true);

	}

	/**
	 * Shows or removes notification 1, whose tap opens Categories flagged as coming from the
	 * notification. While it is already shown, a later show call does not refresh the story and
	 * chapter text.
	 */
	private void controlNotification(boolean show) {
		if (show) {
			if (!mHasNotification && mContext != null) {
				Intent notificationIntent = new Intent(mContext, Categories.class);
				notificationIntent.putExtra(VALUE_FROM_NOTIFICATION, true);
				// FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent
				// instead of creating another.
				PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext).setSmallIcon(
						R.drawable.icon).setContentTitle(mCurrentStoryName).setContentText(
						mCurrentChapterName).setContentIntent(contentIntent);
				Notification n = mBuilder.build();

				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				nm.notify(1, n);
				mHasNotification = true;
			}
		} else {
			if (mHasNotification) {
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				nm.cancel(1);
				mHasNotification = false;
			}
		}
	}

	private void startStreaming(int chapterId, final String mediaUrl, Double mediaSize, String mediaLength) {
		Log.d("ST","startStreaming mediaLength"+mediaLength);
				// Stopping sets isInterrupted and releases the old player and file; the flag is
				// cleared only afterwards, so the new download is not stopped by it.
				forceStopPlayer();
				mCurrentPlayingChapterId = chapterId;
				isInterrupted = false;
				
				// mediaLength needs at least eight characters in hh:mm:ss form; for example,
				// "01:02:03" gives h=1, m=2, s=3, which is 3723 seconds.
				long h = Long.parseLong(mediaLength.substring(0, 2));
				long m = Long.parseLong(mediaLength.substring(3, 5));
				long s = Long.parseLong(mediaLength.substring(6, 8));
				// A size of 1 or less is treated as unknown.
				if (mediaSize > 1) {
					Log.d("ST","startStreaming 1");
					mediaLengthInKb = mediaSize;
				} else {
					Log.d("ST","startStreaming 2");
					// default 5mb
					mediaLengthInKb = 5000000.0;
				}
				// A length of one second or less, such as the "00:00:00" default from GetDetail,
				// falls back to 600 seconds.
				if( (h*3600+m*60+s) > 1) {
					Log.d("ST","startStreaming 3");
					mediaLengthInSeconds = h*3600+m*60+s;
				} else {
					Log.d("ST","startStreaming 4");
					// default 10 mins
					mediaLengthInSeconds = 600;
				}

				Runnable r = new Runnable() {
					public void run() {
						try {
							downloadAudioIncrement(mediaUrl);
						} catch (IOException e) {
							Log.e(getClass().getName(), "Unable to initialize the MediaPlayer for fileUrl="
									+ mediaUrl, e);
						}
					}
				};
				// Assigning the new thread before starting it makes any older download thread fail
				// its identity check and stop.
				mDownloadThread = new Thread(r);
				mDownloadThread.start();
			
	}

	/**
	 * Download the url stream to a temporary location and then call the setDataSource for that local file
	 */
	private void downloadAudioIncrement(String mediaUrl) throws IOException {
		// Runs on the download thread started by startStreaming; IOExceptions go back to that
		// runnable, which logs them.
		URL url = new URL(mediaUrl);
		URLConnection cn = url.openConnection();
		cn.connect();

		InputStream stream = cn.getInputStream();
		if (stream == null) {
			Log.e(getClass().getName(), "Unable to create InputStream for mediaUrl:" + mediaUrl);

		}

		String externalStorageState = Environment.getExternalStorageState();
		System.out.println("SDCARD STATE :=" + externalStorageState);

		// Free internal space in MB is computed in long arithmetic before becoming a float:
		// 3,000,000 blocks of 4096 bytes gives 11718.
		java.io.File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();

		System.out.println("SPACE AVAILABEL :=" + availableBlocks);

		float i_memory_size = (availableBlocks * blockSize) / 1024 / 1024;
		FileOutputStream out;

		System.out.println("intenal Memory size:" + (i_memory_size));
		// Storage choice order: a folder on mounted external storage, else the app data directory
		// if more than 5 MB is free, else the cache directory.
		if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
			System.out.println("SDCARD STATE :=" + externalStorageState);
			String newFolder = "/BeldaRo";
			File myNewFolder = new File("/sdcard" + newFolder);
			myNewFolder.mkdir();

			String filename = "BeldaRo.mp3";
			file = new File(myNewFolder, filename);
			if (file.length() > 0) {
				file.delete();
			}
			out = new FileOutputStream(file);
		} else if (i_memory_size > 5.0) {

			System.out.println("intenal Memory :" + i_memory_size);
			file = new File("/data/data/com.BeldaRo.AudioStreaming1/" + "BeldaRo.mp3");
			if (file.length() > 0) {
				file.delete();
			}

			out = new FileOutputStream("/data/data/com.BeldaRo.AudioStreaming1/BeldaRo.mp3");
		} else {
			System.out.println("catch STATE :");
			file = new File(mContext.getCacheDir(), "BeldaRo.mp3");
			out = new FileOutputStream(file);
		}
		// Reads in 16 KB chunks, and each chunk posts one buffer check to the handler.
		byte buf[] = new byte[16384];
		// A newer stream ends this one: it runs in a thread that is no longer mDownloadThread.
		try {
			do {
				int numread = stream.read(buf);
				if (numread <= 0)
					break;
				out.write(buf, 0, numread);
				totalBytesRead += numread;
				// With 1000 bytes per KB, playback can start once 2,400,000 bytes have been
				// written.
				totalKbRead = totalBytesRead / 1000;

				testMediaBuffer();
			} while (Thread.currentThread() == mDownloadThread && validateNotInterrupted());
		} finally {
			out.close();
			stream.close();
		}

		// Only the current, uninterrupted download hands the finished file to the player, so the
		// tail after the last copy becomes playable.
		if (Thread.currentThread() == mDownloadThread && validateNotInterrupted()) {
			fireDataFullyLoaded();
		}
	}

	/**
	 * Returns true to keep downloading. On interrupt with a player present, it also pauses,
	 * removes the notification and broadcasts ACTION_BUFFERING as a side effect.
	 */
	private boolean validateNotInterrupted() {
		if (isInterrupted) {
			if (mMediaPlayer != null) {
				mMediaPlayer.pause();
				controlNotification(false);
				didBufferingMedia();
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Test whether we need to transfer buffered data to the MediaPlayer. Interacting with MediaPlayer on non-main UI thread can causes crashes to.
	 */
	private void testMediaBuffer() {
		// Runs on the handler's thread. With no player, it creates one once 2400 KB are in; with a
		// player, it recopies and reopens the file when 1000 ms or less of the copy remain. For
		// example, a duration of 300000 and a position of 299200 leave 800 ms and trigger a
		// transfer.
		Runnable updater = new Runnable() {
			public void run() {
				if (mMediaPlayer == null) {
					// Only create the MediaPlayer once we have the minimum buffered data
					if (totalKbRead >= INITIAL_KB_BUFFER) {
						try {
							startMediaPlayer();
						} catch (Exception e) {
							Log.e(getClass().getName(), "Error copying buffered conent.", e);
						}
					}
				} else if (mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition() <= 1000) {
					// The MediaPlayer has moved beyond the amount of the available data so transfer the file to the MediaPlayer
					// and start playing.
					// This will only happen if we are actively downloading the data

					transferBufferToMediaPlayer(false);
				}
			}
		};
		handler.post(updater);
	}

	/**
	 * Move the buffered media to a temporary location then transfer that file to the MediaPlayer
	 */
	private void startMediaPlayer() {
		// The download keeps writing to file while the player reads a separate copy in the cache
		// directory.
		try {

			File bufferedFile = new File(mContext.getCacheDir(), "playingMedia.mp3");
			moveFile(file, bufferedFile);
			Log.e("ST Player", "" + bufferedFile.length());
			Log.e("ST Player", bufferedFile.getAbsolutePath());
			// The counters restart after the copy; once a player exists, testMediaBuffer no longer
			// uses them as a threshold.
			resetData();

			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				public void onCompletion(MediaPlayer mp) {
					Log.i("ST", "onCompletion");
					playerEnded();
				}
			});
			FileInputStream fi = new FileInputStream(bufferedFile);
			mMediaPlayer.setDataSource(fi.getFD());
			fi.close();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// The prepare call is synchronous and blocks the handler's thread until the copy is
			// parsed.
			mMediaPlayer.prepare();

			// We have pre-loaded enough content and started the MediaPlayer so update the buttons & progress meters.
			fireDataPreloadComplete();
		} catch (IOException e) {
			Log.e(getClass().getName(), "Error initializing the MediaPlaer.", e);
		}
	}

	/**
	 * Transfer buffered data to the MediaPlayer.
	 */
	private void transferBufferToMediaPlayer(boolean forceStart) {

		Log.d("ST", "transferBufferToMediaPlayer");
		
		try {
			if (mMediaPlayer == null) {
				// The whole file is in before the initial buffer was reached, so no player exists yet.
				startMediaPlayer();
				return;
			}
			// First determine if we need to restart the player after
			// transferring data...e.g. perhaps the user pressed pause
			boolean wasPlaying = mMediaPlayer.isPlaying();
			int curPosition = mMediaPlayer.getCurrentPosition();

			mMediaPlayer.pause();

			File bufferedFile = new File(mContext.getCacheDir(), "playingMedia.mp3");
			// Recopies the whole file, so the new copy includes everything downloaded so far.
			moveFile(file, bufferedFile);

			// The old player is released and a new one opens the longer copy, then seeks back to
			// where the old one was.
			mMediaPlayer.release();
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					playerEnded();
				}
			});
			FileInputStream fi = new FileInputStream(bufferedFile);
			mMediaPlayer.setDataSource(fi.getFD());
			fi.close();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.prepare();

			mMediaPlayer.seekTo(curPosition);

			boolean atEndOfFile = false;
			// If the seek still leaves 1000 ms or less, playback is started even when it was
			// paused; for example, a position of 299500 in 300000 triggers a start.
			if (mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition() <= 1000) {
				atEndOfFile = true;
			}

			// If none of the three conditions hold, the new player stays prepared and paused at
			// the old position.
			if (wasPlaying || atEndOfFile || forceStart) {
				if (wasPlaying) {
					Log.e("ST", "wasPlaying");
				}
				if (atEndOfFile) {
					Log.e("ST", "atEndOfFile " + mMediaPlayer.getDuration() + " " + mMediaPlayer.getCurrentPosition());
				}
				if (forceStart) {
					Log.e("ST", "forceStart");
				}
				startPlayingMedia();
			}
		} catch (Exception e) {
			// Any failure, including a copy error, is only logged here.
			Log.e(getClass().getName(), "Error updating to newly loaded content.", e);
		}
	}

	/**
	 * Posted so that playback begins on the handler's thread after the setup message ends.
	 */
	private void fireDataPreloadComplete() {
		Runnable updater = new Runnable() {
			public void run() {
				startPlayingMedia();
			}
		};
		handler.post(updater);
	}

	/**
	 * Called from the download thread, so the final transfer is posted to the handler's thread
	 * where the player is handled.
	 */
	private void fireDataFullyLoaded() {
		Runnable updater = new Runnable() {
			public void run() {
				transferBufferToMediaPlayer(false);
			}
		};
		handler.post(updater);
	}

	/**
	 * Replies with the state and starts the progress loop even when there is no player; in that
	 * case the loop does not schedule.
	 */
	private void startPlayingMedia() {
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
			controlNotification(true);
		}
		responseIsPlaying();
		startPlayProgressUpdater();
	}

	/**
	 * Periodically check the player progress to update the seek bar
	 */
	private void startPlayProgressUpdater() {
		// Reschedules itself every 1000 ms until mMediaPlayer becomes null. Progress is sent only
		// while playing, as a position in milliseconds and a total in seconds.
		if (mMediaPlayer != null) {
			Runnable notification = new Runnable() {
				public void run() {
					if (mMediaPlayer != null) {
						startPlayProgressUpdater();

						if (mMediaPlayer.isPlaying()) {
							didUpdateProgress(mMediaPlayer.getCurrentPosition(), (int) mediaLengthInSeconds);
						}
					}
				}
			};
			handler.postDelayed(notification, 1000);
		}
	}

	/**
	 * Skips ahead mInterval only if the target stays more than 5000 ms before the end of the copy.
	 * For example, a position of 60000 with a duration of 100000 seeks to 80000, while 80000 would
	 * give 100000 and be cancelled.
	 */
	private void forward() {
		if (mMediaPlayer != null) {
			final int curPosition = mMediaPlayer.getCurrentPosition();
			if ((curPosition + mInterval) < (mMediaPlayer.getDuration() - 5000)) {
				Runnable forward = new Runnable() {
					public void run() {
						// wasPlaying is read when the runnable runs, while curPosition was
						// captured when forward was called.
						boolean wasPlaying = mMediaPlayer.isPlaying();
						mMediaPlayer.pause();
						mMediaPlayer.stop();
						mMediaPlayer.release();

						File bufferedFile = new File(mContext.getCacheDir(), "playingMedia.mp3");
						try {
							// Recopies the download so the seek target can reach newly downloaded
							// audio.
							moveFile(file, bufferedFile);
						} catch (IOException e) {
							e.printStackTrace();

						}
						mMediaPlayer = new MediaPlayer();
						mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								playerEnded();
							}
						});
						FileInputStream fiss = null;
						try {
							fiss = new FileInputStream(bufferedFile);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}

						try {
							mMediaPlayer.setDataSource(fiss.getFD());
							fiss.close();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						try {
							mMediaPlayer.prepare();
						} catch (IllegalStateException e1) {
							mMediaPlayer.reset();
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						// The target is the captured position plus the step, not the position at
						// the moment the runnable runs.
						mMediaPlayer.seekTo(curPosition + mInterval);

						boolean atEndOfFile = false;
						if (mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition() <= 1000) {
							atEndOfFile = true;
						}

						// The player restarts if it was playing or if it landed within 1000 ms of
						// the end.
						if (wasPlaying || atEndOfFile) {
							startPlayingMedia();
						}

					}
				};
				handler.post(forward);
			} else {
				// Tells the client that the seek was refused, so it can reset its loading state.
				responseCancelLoading();
			}
		} else {
			responseCancelLoading();
		}
	}

	/**
	 * Steps back mInterval only if the target stays above 1000 ms. For example, a position of
	 * 25000 seeks to 5000, while 20500 would give 500 and be cancelled.
	 */
	private void backward() {
		if (mMediaPlayer != null) {
			final boolean wasPlaying = mMediaPlayer.isPlaying();
			final int curPosition = mMediaPlayer.getCurrentPosition();

			if ((curPosition - mInterval) > 1000) {
				Runnable backward = new Runnable() {
					public void run() {
						mMediaPlayer.pause();
						mMediaPlayer.stop();
						mMediaPlayer.release();

						File bufferedFile = new File(mContext.getCacheDir(), "playingMedia.mp3");
						try {
							moveFile(file, bufferedFile);
						} catch (IOException e) {
							e.printStackTrace();

						}
						mMediaPlayer = new MediaPlayer();
						mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								playerEnded();
							}
						});
						FileInputStream fiss = null;
						try {
							fiss = new FileInputStream(bufferedFile);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}

						try {
							mMediaPlayer.setDataSource(fiss.getFD());
							fiss.close();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						try {
							// This sleep blocks the handler's thread for one second, delaying
							// progress updates and buffer checks queued behind it.
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						try {
							mMediaPlayer.prepare();
						} catch (IllegalStateException e1) {
							mMediaPlayer.reset();
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mMediaPlayer.seekTo(curPosition - mInterval);

						boolean atEndOfFile = false;
						if (mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition() <= 1000) {
							atEndOfFile = true;
						}

						if (wasPlaying || atEndOfFile) {
							startPlayingMedia();
						}
					}
				};

				handler.post(backward);
			} else {
				responseCancelLoading();
			}
		} else {
			responseCancelLoading();
		}
	}

	/**
	 * Copies rather than moves: the source stays so the download can keep appending, and the
	 * target is overwritten each time.
	 */
	private void moveFile(File oldLocation, File newLocation) throws IOException {

		if (!oldLocation.exists()) {
			throw new IOException("Old location does not exist when transferring " + oldLocation.getPath()
					+ " to " + newLocation.getPath());
		}

		BufferedInputStream reader = new BufferedInputStream(new FileInputStream(oldLocation));
		BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(newLocation, false));
		try {
			byte[] buff = new byte[8192];
			int numChars;
			while ((numChars = reader.read(buff, 0, buff.length)) != -1) {
				writer.write(buff, 0, numChars);
			}
		} catch (IOException ex) {
			// The new exception carries both paths but not the original cause.
			throw new IOException("IOException when transferring " + oldLocation.getPath() + " to "
					+ newLocation.getPath());
		} finally {
			if (reader != null) {
				try {

					// Closing the writer flushes the buffered bytes; close errors are ignored.
					writer.close();
					reader.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * False when there is no player.
	 */
	private boolean isPlaying() {
		return (mMediaPlayer != null && mMediaPlayer.isPlaying());
	}

	/**
	 * mChapterIds must be set before this is called. The loop stops before the last element, so
	 * the last chapter has no next. With ids {4, 9, 12}, current 9 loads 12, and current 12
	 * returns false.
	 */
	private boolean goToNextMedia(boolean autoPlay) {
		Log.v("ST", "goToNextMedia");
		for (int i = 0; i < mChapterIds.length - 1; i++) {
			if (mChapterIds[i] == mCurrentChapterId) {
				getDetailByChapterId(mChapterIds[i + 1], autoPlay);
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts at index 1, so the first chapter has no previous and the call does nothing quietly.
	 * With ids {4, 9, 12}, current 9 loads 4.
	 */
	private void goToPreviousMedia(boolean autoPlay) {
		for (int i = 1; i < mChapterIds.length; i++) {
			if (mChapterIds[i] == mCurrentChapterId) {
				getDetailByChapterId(mChapterIds[i - 1], autoPlay);
				return;
			}
		}
	}

	/**
	 * Completion callback for every player built in this class.
	 */
	private void playerEnded() {
		Log.w("ST", "playerEnded");
		controlNotification(false);

		if (mContinuePlay) {
			// With autoplay on, the next chapter's details load and then streaming starts; the
			// state reply is sent only when there is no next chapter.
			if (!goToNextMedia(true)) {
				responseIsPlaying();
			}
		} else {
			responseIsPlaying();
		}
	}

	/**
	 * Any running download stops at its next check because isInterrupted is set. The player is
	 * released before the file is deleted, and the state reply lets clients show that nothing is
	 * playing.
	 */
	private void forceStopPlayer() {
		mCurrentPlayingChapterId = -1;
		isInterrupted = true;
		if (mMediaPlayer != null) {

			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;

		}
		if (file != null) {
			try {
				file.delete();
				file = null;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		resetData();
		controlNotification(false);
		responseIsPlaying();
	}

	/**
	 * Blocks the calling thread, an AsyncTask worker, by polling every 100 ms until the SOAP
	 * thread ends, then leaves the outcome in mResult. The first success ends the retries; for
	 * example, a throw followed by a success makes two tries.
	 */
	private void callWithRetries(final String methodName, final String soapAction, final String key,
			final int value) {
		// Cleared first, so a result from an earlier call cannot be mistaken for this one.
		mResult = null;
		mProgressStringCheck = null;
		Runnable soapThread = new Runnable() {
			public void run() {
				// Three tries at most: a null result then tells the caller that the call failed.
				for (int tries = 0; tries < 3 && (mResult == null || mProgressStringCheck == null); tries++) {
					try {
						mResult = soap(methodName, soapAction, key, value);
						mProgressStringCheck = "notnull";
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		Thread worker = new Thread(soapThread);
		worker.start();

		while (worker.isAlive()) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A value of 0 sends the request with no parameter. The endpoint can be replaced through the
	 * audiostream.url system property.
	 */
	private SoapObject soap(final String methodName, final String soapAction, final String key, final int value)
			throws IOException, XmlPullParserException {
		SoapObject request = new SoapObject(NAMESPACE, methodName);
		if (value != 0) {
			request.addProperty(key, value);
		}
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.encodingStyle = "test";
		envelope.setOutputSoapObject(request);
		AndroidHttpTransport httpTransport = new AndroidHttpTransport(System.getProperty("audiostream.url", URL));
		httpTransport.debug = true;
		httpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		httpTransport.call(soapAction, envelope);
		return (SoapObject) envelope.getResponse();
	}

	/**
	 * Calls made while another load is pending are dropped. mCurrentChapterId changes at once,
	 * before the details arrive.
	 */
	private void getDetailByChapterId(final int newChapterId, final boolean autoPlay) {

		if (mAllowSwitchChapter) {
			mAllowSwitchChapter = false;

			mCurrentChapterId = newChapterId;

			final class GetDetail extends AsyncTask<String, String, String> {

				@Override
				protected String doInBackground(String... arg0) {

					callWithRetries("GetChapterDetails", "http://tempuri.org/GetChapterDetails",
							"ChapterId", newChapterId);

					int categoryId = 0;
					int subCategoryId = 0;
					int storyId = 0;
					int chapterId = 0;
					int chapterRank = 0;
					String categoryName = "";
					String subCategoryName = "";
					String storyName = "";
					String chapterName = "";
					String chapterDesc = "";
					String chapterUrl = "";
					String mediaLength = "00:00:00";
					double chapterCost = 0;
					double chapterFilesize = 0;
					try {
						// A StoryId of "0" means no chapter was found, and all defaults are kept.
						// If every try failed, mResult is null, and the exception caught below
						// also leaves the defaults.
						if (!mResult.getProperty("StoryId").toString().equals("0")) {

							categoryId = Integer.parseInt(mResult.getProperty("CategoryId")
									.toString());
							subCategoryId = Integer.parseInt(mResult.getProperty("SubCategoryId")
									.toString());
							storyId = Integer.parseInt(mResult.getProperty("StoryId").toString());
							chapterId = Integer.parseInt(mResult.getProperty("ChapterId").toString());
							chapterRank = Integer.parseInt(mResult.getProperty("ChapterRank")
									.toString());
							categoryName = mResult.getProperty("Category").toString();
							subCategoryName = mResult.getProperty("SubCategory").toString();
							storyName = mResult.getProperty("Story").toString();
							chapterName = mResult.getProperty("ChapterName").toString();
							chapterDesc = mResult.getProperty("ChapterDescription").toString();
							// "anyType{}" is the text an empty element gives in the response, so
							// it is treated as an empty description.
							if (chapterDesc.equals("anyType{}")) {
								chapterDesc = "";
							}
							chapterUrl = mResult.getProperty("ChapterUrl").toString();
							mediaLength = mResult.getProperty("ChapterTime").toString();

							Log.e("ST **", "mediaLength:" + mediaLength);

							// Missing or very short lengths become "00:00:00", which
							// startStreaming turns into its 600-second default.
							if (mediaLength.equals("anyType{}") || mediaLength.length()<2) {
								mediaLength = "00:00:00";
							}

							chapterCost = Double
									.parseDouble(mResult.getProperty("ChapterCost").toString());

							String cfs = mResult.getProperty("ChapterFileSize").toString();
							Log.e("ST **", "cfs:" + cfs);
							if (!cfs.equals("anyType{}")) {
								chapterFilesize = Double.parseDouble(mResult.getProperty(
										"ChapterFileSize").toString());
							}

							// Release soap´s result resource.
							mResult = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The arrays are overwritten even with defaults, so a failed lookup broadcasts
					// zeros and empty strings.
					mChapterDetailInt[0] = categoryId;
					mChapterDetailInt[1] = subCategoryId;
					mChapterDetailInt[2] = storyId;
					mChapterDetailInt[3] = chapterId;
					mChapterDetailInt[4] = chapterRank;

					mChapterDetailString[0] = categoryName;
					mChapterDetailString[1] = subCategoryName;
					mChapterDetailString[2] = storyName;
					mChapterDetailString[3] = chapterName;
					mChapterDetailString[4] = chapterDesc;
					mChapterDetailString[5] = chapterUrl;
					mChapterDetailString[6] = mediaLength;

					mChapterDetailDouble[0] = chapterCost;
					mChapterDetailDouble[1] = chapterFilesize;

					mCurrentStoryName = storyName;
					mCurrentChapterName = chapterName;
					return null;
				}

				@Override
				protected void onProgressUpdate(String... h) {
				}

				@Override
				protected void onPostExecute(String h) {

					// Re-enabled before branching, so the next detail load is accepted.
					mAllowSwitchChapter = true;

					// With no chapter list yet, the list is fetched by story id, and autoPlay is
					// not acted on in this branch.
					if (mChapterIds == null || mChapterIds.length == 0) {
						getChapterIdsByStoryId(mChapterDetailInt[2]);
					} else {
						// autoPlay is true only when playerEnded advances to the next chapter.
						if (autoPlay) {
							startStreaming(mChapterDetailInt[3], mChapterDetailString[5],
									mChapterDetailDouble[1], mChapterDetailString[6]);
						}
						didChangedMedia();
					}
				}

			}

			GetDetail getDetail = new GetDetail();
			getDetail.execute();
		}
	}

	/**
	 * Replaces mChapterIds with the ids in the response's chapterList. A parse failure midway
	 * leaves the remaining entries at 0, and a null result keeps the old list.
	 */
	private void getChapterIdsByStoryId(final int storyId) {
		final class GetChapters extends AsyncTask<String, String, String> {

			@Override
			protected String doInBackground(String... arg0) {

				callWithRetries("GetChaptersList", "http://tempuri.org/GetChaptersList", "StoryId",
						storyId);
				SoapObject r = mResult;
				try {
					if (r != null) {
						mResult = (SoapObject) mResult.getProperty("chapterList");
						int resultCount = mResult.getPropertyCount();
						mChapterIds = new int[resultCount];

						for (int i = 0; i < resultCount; i++) {
							SoapObject chapter = (SoapObject) mResult.getProperty(i);

							mChapterIds[i] = Integer.parseInt(chapter.getProperty("ChapterId")
									.toString());

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(String... h) {
			}

			@Override
			protected void onPostExecute(String h) {
				// Broadcasts the details again so the first and last flags reflect the new list.
				didChangedMedia();
			}
		}

		GetChapters getChapters = new GetChapters();
		getChapters.execute();

	}

	@Override
	public void onDestroy() {
		// Undoes the registrations made in onCreate.
		unregisterReceiver(mBroadcastReceiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener,
				PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	private void responseIsPlaying() {
		Intent intent = new Intent();
		intent.setAction(ACTION_RESPONSE_FILTER);
		intent.putExtra(ACTION_ID, ACTION_IS_PLAYING);
		intent.putExtra(VALUE_IS_PLAYING, isPlaying());
		if (mMediaPlayer == null) {
			// VALUE_PLAYER_IS_NULL is present only when there is no player, so receivers must
			// default it to false.
			intent.putExtra(VALUE_PLAYER_IS_NULL, true);
		}
		sendBroadcast(intent);
	}

	/**
	 * Sends the same playing flag as responseIsPlaying, but under ACTION_HAS_MEDIA_PLAYING.
	 */
	private void responseHasMediaPlaying() {
		Intent intent = new Intent();
		intent.setAction(ACTION_RESPONSE_FILTER);
		intent.putExtra(ACTION_ID, ACTION_HAS_MEDIA_PLAYING);
		intent.putExtra(VALUE_IS_PLAYING, isPlaying());
		sendBroadcast(intent);
	}

	private void didUpdateProgress(int currentTime, int totalTime) {
		Intent intent = new Intent();
		intent.setAction(ACTION_RESPONSE_FILTER);
		intent.putExtra(ACTION_ID, ACTION_DID_UPDATE_TIME);
		intent.putExtra(VALUE_CURRENT_TIME, currentTime);
		intent.putExtra(VALUE_TOTAL_TIME, totalTime);
		sendBroadcast(intent);
	}

	/**
	 * Sent only when a ringing call stops playback.
	 */
	private void didDeleteFile() {
		Intent intent = new Intent();
		intent.setAction(ACTION_RESPONSE_FILTER);
		intent.putExtra(ACTION_ID, ACTION_DID_DELETE_FILE);		
		sendBroadcast(intent);
	}

	private void didBufferingMedia() {
		Intent intent = new Intent();
		intent.setAction(ACTION_RESPONSE_FILTER);
		intent.putExtra(ACTION_ID, ACTION_BUFFERING);
		sendBroadcast(intent);
	}

	private void responseIsContinuePlay() {
		Intent intent = new Intent();
		intent.setAction(ACTION_RESPONSE_FILTER);
		intent.putExtra(ACTION_ID, ACTION_IS_CONTINUE_PLAY);
		intent.putExtra(VALUE_CONTINUE_PLAY, mContinuePlay);
		sendBroadcast(intent);
	}

	private void responseCancelLoading() {
		Intent intent = new Intent();
		intent.setAction(ACTION_RESPONSE_FILTER);
		intent.putExtra(ACTION_ID, ACTION_DID_CANCEL_LOADING);
		sendBroadcast(intent);
	}

	/**
	 * Before any detail load, the arrays hold zeros and nulls. The first and last flags are added
	 * only when a chapter list is known; a one-chapter list sets both.
	 */
	private void didChangedMedia() {
		Intent intent = new Intent();
		intent.setAction(ACTION_RESPONSE_FILTER);
		intent.putExtra(ACTION_ID, ACTION_DID_CHANGED_MEDIA);
		intent.putExtra(VALUE_CHAPTER_DETAIL_INT_ARRAY, mChapterDetailInt);
		intent.putExtra(VALUE_CHAPTER_DETAIL_STRING_ARRAY, mChapterDetailString);
		intent.putExtra(VALUE_CHAPTER_DETAIL_DOUBLE_ARRAY, mChapterDetailDouble);

		int chapterId = mChapterDetailInt[3];

		if (mChapterIds != null && mChapterIds.length > 0) {
			if (mChapterIds[0] == chapterId) {
				intent.putExtra(VALUE_CHAPTER_IS_FIRST, true);
			}
			if (mChapterIds[mChapterIds.length - 1] == chapterId) {
				intent.putExtra(VALUE_CHAPTER_IS_LAST, true);
			}
		}
		sendBroadcast(intent);
	}
}

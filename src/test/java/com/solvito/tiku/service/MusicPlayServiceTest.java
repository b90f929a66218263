/*
 * Drives MusicPlayService only by broadcasts, with ShadowMediaPlayer given one local file and two
 * remote URLs. A create listener keeps the newest player and its shadow, and a registered receiver
 * records every play-state, progress and buffering report in order. Progress comes from the
 * service's own worker thread, so some tests sleep in real time, while preparation and playback
 * advance only when the main looper is idled; workThread and isLooper are read by reflection to
 * check the worker ends.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import com.solvito.newer.tiku.tools.GlobalConsts;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String LOCAL = "/sdcard/wantiku/lesson.mp3";
	private static final String REMOTE = "http://127.0.0.1/lesson.mp3";
	private static final String SECURE = "https://127.0.0.1/lesson.mp3";
	private Application app;
	private MediaPlayer mediaPlayer;
	private ShadowMediaPlayer player;
	private ServiceController<MusicPlayService> controller;
	private final List<Intent> reports = new ArrayList<Intent>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// MediaInfo takes duration then preparation delay: the local file lasts 3000 ms and is
		// ready at once, the remote ones last 5000 ms and need 100 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(5000, 100));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECURE), new ShadowMediaPlayer.MediaInfo(5000, 100));
		// Each new player replaces the kept one, so after a second play the test checks the
		// newest.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> {
			mediaPlayer = created;
			player = shadow;
		});
		IntentFilter filter = new IntentFilter(GlobalConsts.ACTION_PLAY_STATE);
		filter.addAction(GlobalConsts.ACTION_UPDATE_PROGRESS);
		filter.addAction(GlobalConsts.ACTION_CURRENT_MUSIC_CHANGED);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reports.add(intent);
			}
		}, filter);
		// Only created; every command reaches the service as a broadcast.
		controller = Robolectric.buildService(MusicPlayService.class).create();
	}

	@After
	public void tearDown() {
		// a worker left running would go on reporting into later tests
		if (ReflectionHelpers.<Boolean>getField(controller.get(), "isLooper"))
			controller.destroy();
	}

	/**
	 * Idling after each broadcast lets the service finish handling it before the next assertion.
	 */
	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(String path) {
		send(new Intent(GlobalConsts.ACTION_PLAY).putExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH, path));
	}

	private void seek(int millis) {
		send(new Intent(GlobalConsts.ACTION_SEEKTO).putExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS, millis));
	}

	/** What the device's decoder reports while it buffers a stream. */
	private void buffered(int percent) {
		// Calls the listener the service registered, read from MediaPlayer's private field, as the
		// decoder would.
		ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(mediaPlayer, "mOnBufferingUpdateListener")
				.onBufferingUpdate(mediaPlayer, percent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Intent> reports(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : reports)
			if (intent.getAction().equals(action))
				found.add(intent);
		return found;
	}

	/**
	 * A local file starts at once. Real sleep lets the worker thread report progress at least
	 * twice; idling 3000 ms of looper time then runs the player past its end, and the last state
	 * report carries 4.
	 */
	@Test
	public void localFilePlaysReportsProgressAndEnd() throws InterruptedException {
		play(LOCAL);
		assertEquals(State.STARTED, player.getState());
		Thread.sleep(1800);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(reports(GlobalConsts.ACTION_UPDATE_PROGRESS).size() >= 2);
		assertTrue(reports(GlobalConsts.ACTION_UPDATE_PROGRESS).get(0).hasExtra("currentProgress"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		List<Intent> states = reports(GlobalConsts.ACTION_PLAY_STATE);
		assertEquals(4, states.get(states.size() - 1).getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));
	}

	/**
	 * A remote URL stays PREPARING until 100 ms of looper time pass; the first state report
	 * carries 1 and the 5000 ms duration, and 40 percent buffered is passed on as secondary
	 * progress.
	 */
	@Test
	public void remoteFileIsPreparedAsynchronouslyAndReportsBuffering() {
		play(REMOTE);
		assertEquals(State.PREPARING, player.getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(State.STARTED, player.getState());
		Intent playing = reports(GlobalConsts.ACTION_PLAY_STATE).get(0);
		assertEquals(1, playing.getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));
		assertEquals(5000, playing.getIntExtra(GlobalConsts.EXTRA_PLAY_DURATION, 0));

		buffered(40);
		assertEquals(40, reports(GlobalConsts.ACTION_CURRENT_MUSIC_CHANGED).get(0)
				.getIntExtra(GlobalConsts.EXTRA_CURRENT_SECONDARYPROGRESS, 0));

		// An https URL is prepared asynchronously too.
		play(SECURE);
		assertEquals(State.PREPARING, player.getState());
	}

	/**
	 * An analysis play seeks to its start, 1500 ms, and its first state report omits the duration.
	 */
	@Test
	public void analysisPlaybackStartsAtItsOffset() {
		send(new Intent(GlobalConsts.ACTION_PLAY).putExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH, REMOTE)
				.putExtra(GlobalConsts.EXTRA_FROM_ANALY, true).putExtra(GlobalConsts.EXTRA_PLAY_DURATION, 2000)
				.putExtra(GlobalConsts.EXTRA_PLAY_STARTMILLS, 1500));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(State.STARTED, player.getState());
		assertEquals(1500, player.getCurrentPositionRaw());
		Intent playing = reports(GlobalConsts.ACTION_PLAY_STATE).get(0);
		assertEquals(1, playing.getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));
		assertFalse(playing.hasExtra(GlobalConsts.EXTRA_PLAY_DURATION));
	}

	@Test
	public void pauseResumeAndStop() {
		play(LOCAL);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		send(new Intent(GlobalConsts.ACTION_PAUSE));
		assertEquals(State.PAUSED, player.getState());
		int position = player.getCurrentPositionRaw();
		// EXTRA_NEW_MEDIA false resumes the paused player where it stopped rather than loading a
		// path.
		send(new Intent(GlobalConsts.ACTION_PLAY).putExtra(GlobalConsts.EXTRA_NEW_MEDIA, false));
		assertEquals(State.STARTED, player.getState());
		assertEquals(position, player.getCurrentPositionRaw());
		send(new Intent(GlobalConsts.ACTION_STOP));
		assertEquals(State.STOPPED, player.getState());
	}

	/**
	 * Refused seeks leave the position unchanged: 3000 is the local file's full length and -1 is
	 * negative. A seek while paused also restarts playback. For the stream, 40 percent of 5000 ms
	 * is 2000 ms buffered, so 2500 is refused and 1500 taken.
	 */
	@Test
	public void seekStaysWithinWhatIsBufferedAndResumes() {
		play(LOCAL);
		seek(2000);
		assertEquals(2000, player.getCurrentPositionRaw());
		seek(3000);
		seek(-1);
		assertEquals(2000, player.getCurrentPositionRaw());
		send(new Intent(GlobalConsts.ACTION_PAUSE));
		seek(500);
		assertEquals(State.STARTED, player.getState());
		assertEquals(500, player.getCurrentPositionRaw());

		play(REMOTE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		buffered(40);
		seek(2500);
		assertEquals(0, player.getCurrentPositionRaw());
		seek(1500);
		assertEquals(1500, player.getCurrentPositionRaw());
	}

	/**
	 * STOP_SERVICE makes the service stop itself; after destroy no receiver nested in
	 * MusicPlayService stays registered, and the worker exits within 2 s.
	 */
	@Test
	public void stopServiceEndsWorkerAndReceiver() throws InterruptedException {
		send(new Intent(GlobalConsts.ACTION_STOP_SERVICE));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
			assertFalse(wrapper.getBroadcastReceiver().getClass().getName().startsWith(MusicPlayService.class.getName() + "$"));
		Thread worker = ReflectionHelpers.getField(controller.get(), "workThread");
		worker.join(2000);
		assertFalse(worker.isAlive());
	}

	/**
	 * Destroying mid-playback, after 300 ms of the worker running, also lets the worker thread
	 * end.
	 */
	@Test
	public void destroyWhilePlayingEndsWorker() throws InterruptedException {
		play(LOCAL);
		Thread.sleep(300);
		controller.destroy();
		Thread worker = ReflectionHelpers.getField(controller.get(), "workThread");
		worker.join(2000);
		assertFalse(worker.isAlive());
	}
}

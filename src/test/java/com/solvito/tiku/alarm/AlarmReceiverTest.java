/*
 * Drives AlarmReceiver under Robolectric: each test sets the static state on ExamApplication
 * (alarm lists, screen flags, preferences) and the top task, calls onReceive with an empty intent
 * and drains the main looper, then checks the ringing player, the vibrator, the started activity,
 * posted notifications and broadcasts. setUp resets every static the tests touch, since statics
 * outlive a single test, and aligns to a whole second so the receiver's clock reading falls in the
 * same second and minute the test computed.
 */
package com.solvito.tiku.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.newer.tiku.live_activity.PlayerLiveActivity;
import com.solvito.newer.tiku.test_activity.TestGodActivity;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.info.MoKaoInfo;
import com.solvito.tiku.info.TimerAlarm;
import com.solvito.tiku.live.LivePlayInfo;
import com.solvito.wantiku.R;

import java.util.Calendar;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	private ExamApplication app;
	private AlarmReceiver receiver;

	/**
	 * HadEntry true with the other flags false is the state in which the mock-exam test expects
	 * its broadcast; tests that flip a flag depend on this reset.
	 */
	@Before
	public void setUp() throws InterruptedException {
		app = (ExamApplication) RuntimeEnvironment.getApplication();
		ExamApplication.listAlarm.clear();
		ExamApplication.listLaterAlarm.clear();
		ExamApplication.mediaPlayer = null;
		ExamApplication.UserInPlay = ExamApplication.IsInMokaoConutDown = ExamApplication.IsInMoKaoPaper = false;
		ExamApplication.HadEntry = true;
		AlarmReceiver.mNotificationManager = null;
		// ShadowMediaPlayer rejects a data source it has no media info for, so the raw ring tone
		// gets one: 1000 ms long, prepared with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ app.getPackageName() + "/" + R.raw.wantiku1), new ShadowMediaPlayer.MediaInfo(1000, 0));
		receiver = new AlarmReceiver();
		// the receiver reads the clock after the test: start at the beginning of a second
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
	}

	/**
	 * The ActivityManager shadow reports one task whose top activity is in the given package; the
	 * app's own package plays the foreground case and "com.other.app" the background.
	 */
	private void topActivityOf(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, "Top");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/**
	 * An alarm for the current hour and minute with seconds 0; sound becomes state, where true
	 * rings and false vibrates.
	 */
	private TimerAlarm alarmNow(boolean sound) {
		TimerAlarm alarm = new TimerAlarm();
		alarm.Hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		alarm.Minute = Calendar.getInstance().get(Calendar.MINUTE);
		alarm.isAlarm = true;
		alarm.state = sound;
		return alarm;
	}

	/**
	 * Idling the main looper runs whatever the receiver posted there before the test asserts.
	 */
	private void receive() {
		receiver.onReceive(app, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Background case: the ring plays looped, tAlarm is cleared, AlarmWelecome is started and
	 * notification 1 points at it; closing that screen then releases the player.
	 */
	@Test
	public void studyAlarmInBackgroundRingsOpensScreenAndNotifies() {
		topActivityOf("com.other.app");
		ExamApplication.listAlarm.add(alarmNow(true));
		ExamApplication.settAlarm(alarmNow(true));
		receive();

		assertTrue(ExamApplication.mediaPlayer.isPlaying());
		assertTrue(ExamApplication.mediaPlayer.isLooping());
		assertNull(ExamApplication.tAlarm);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmWelecome.class.getName(), started.getComponent().getClassName());
		// Starting an activity from the application context rather than an Activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(started.getBooleanExtra("State", false));
		Notification notification = shadowOf(notifications()).getNotification(1);
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("亲，再不学习就老了！", shadowOf(notification).getContentText());
		assertEquals(AlarmWelecome.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		AlarmWelecome screen = Robolectric.buildActivity(AlarmWelecome.class, started).setup().get();
		screen.findViewById(R.id.alarm_close).performClick();
		assertNull(ExamApplication.mediaPlayer);
		assertTrue(screen.isFinishing());
	}

	/**
	 * With state false nothing plays; the vibrator repeats its pattern from index 0 until the
	 * close button cancels it.
	 */
	@Test
	public void vibrationAlarmVibratesUntilTheScreenStopsIt() {
		topActivityOf("com.other.app");
		ExamApplication.listAlarm.add(alarmNow(false));
		receive();

		assertNull(ExamApplication.mediaPlayer);
		assertTrue(shadowOf(ExamApplication.mVibrator).isVibrating());
		assertEquals(0, shadowOf(ExamApplication.mVibrator).getRepeat());
		Intent started = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(AlarmWelecome.class, started).setup().get()
				.findViewById(R.id.alarm_close).performClick();
		assertFalse(shadowOf(ExamApplication.mVibrator).isVibrating());
	}

	/**
	 * With the app's own task on top the alarm only posts notification 1: no player and no screen.
	 */
	@Test
	public void studyAlarmInForegroundOnlyNotifies() {
		topActivityOf(app.getPackageName());
		ExamApplication.listAlarm.add(alarmNow(true));
		receive();

		assertNull(ExamApplication.mediaPlayer);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, shadowOf(notifications()).size());
		assertTrue(shadowOf(notifications()).getNotification(1) != null);
	}

	/**
	 * A listLaterAlarm entry rings once and is removed; when a listAlarm entry matches the same
	 * minute, the later one is still dropped and the regular one's state, here vibration, decides.
	 */
	@Test
	public void delayedAlarmRingsOnceAndGivesWayToARegularOne() {
		topActivityOf("com.other.app");
		ExamApplication.listLaterAlarm.add(alarmNow(true));
		receive();
		assertTrue(ExamApplication.mediaPlayer.isPlaying());
		assertEquals(AlarmWelecome.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ExamApplication.listLaterAlarm.isEmpty());

		// a regular alarm at the same minute rings instead, with its own state
		ExamApplication.mediaPlayer = null;
		ExamApplication.listAlarm.add(alarmNow(false));
		ExamApplication.listLaterAlarm.add(alarmNow(true));
		receive();
		assertTrue(ExamApplication.listLaterAlarm.isEmpty());
		assertNull(ExamApplication.mediaPlayer);
		assertTrue(shadowOf(ExamApplication.mVibrator).isVibrating());
	}

	/**
	 * Stores the start in seconds under the key PreUserManger.getMoKaoInfo reads for the current
	 * subject.
	 */
	private void storeMoKao(long beginDate) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("MoKaoBeginDate" + ExamApplication.getSubjectID(), beginDate).commit();
	}

	private int moKaoBroadcasts() {
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (GlobalConsts.ACTION_MoKao_Match.equals(intent.getAction()))
				count++;
		return count;
	}

	/**
	 * The stored start is the current second, which setUp's alignment keeps current when receive
	 * runs, so exactly one broadcast carries it back as MoKaoInfo.
	 */
	@Test
	public void mockExamStartIsBroadcastAtItsSecond() {
		topActivityOf(app.getPackageName());
		long now = System.currentTimeMillis() / 1000;
		storeMoKao(now);
		receive();

		assertEquals(1, moKaoBroadcasts());
		Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(now, ((MoKaoInfo) broadcast.getSerializableExtra("MoKaoInfo")).BeginDate);
	}

	/**
	 * Six receives, each with one condition unmet and the previous one restored: a start 60 s
	 * ahead, then the paper open, play on, the countdown shown, no entry, and the app in the
	 * background.
	 */
	@Test
	public void mockExamStartIsNotBroadcastOtherwise() {
		topActivityOf(app.getPackageName());
		storeMoKao(System.currentTimeMillis() / 1000 + 60);
		receive();
		storeMoKao(System.currentTimeMillis() / 1000);
		ExamApplication.IsInMoKaoPaper = true;
		receive();
		ExamApplication.IsInMoKaoPaper = false;
		ExamApplication.UserInPlay = true;
		receive();
		ExamApplication.UserInPlay = false;
		ExamApplication.IsInMokaoConutDown = true;
		receive();
		ExamApplication.IsInMokaoConutDown = false;
		ExamApplication.HadEntry = false;
		receive();
		ExamApplication.HadEntry = true;
		topActivityOf("com.other.app");
		receive();

		assertEquals(0, moKaoBroadcasts());
	}

	/**
	 * Writes the last bless time as a millisecond string; 1.6 hours is 1.6 × 3,600,000 = 5,760,000
	 * ms before now.
	 */
	private void blessedHoursAgo(double hours) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(
				"lastBlessTime" + ExamApplication.getSubjectID(),
				"" + (System.currentTimeMillis() - (long) (hours * 3600 * 1000))).commit();
	}

	/**
	 * Frequency 1.5 hours with the last bless 1.6 hours ago is overdue, so notification 3 opens
	 * TestGodActivity and the frequency is set back to "0".
	 */
	@Test
	public void testGodReminderFiresOnceItsHoursHavePassed() {
		ExamApplication.setFrequency(ExamApplication.getSubjectID(), "1.5");
		blessedHoursAgo(1.6);
		receive();

		Notification notification = shadowOf(notifications()).getNotification(3);
		assertEquals("拜考神时间到了！", shadowOf(notification).getContentTitle());
		assertEquals(TestGodActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("0", ExamApplication.getFrequency(ExamApplication.getSubjectID()));
	}

	/**
	 * 1.4 hours is short of 1.5, so nothing fires and the frequency stays; "0" then means off even
	 * after 100 hours, leaving no notification at all.
	 */
	@Test
	public void testGodReminderWaitsAndStaysOff() {
		ExamApplication.setFrequency(ExamApplication.getSubjectID(), "1.5");
		blessedHoursAgo(1.4);
		receive();
		assertEquals("1.5", ExamApplication.getFrequency(ExamApplication.getSubjectID()));
		ExamApplication.setFrequency(ExamApplication.getSubjectID(), "0");
		blessedHoursAgo(100);
		receive();
		assertEquals(0, shadowOf(notifications()).size());
	}

	/**
	 * A study alarm notice followed by a live notice leaves one notification, id 2, showing the
	 * slogan with a fixed suffix and opening PlayerLiveActivity with the LivePlayInfo under
	 * "liveinfo".
	 */
	@Test
	public void liveNoticeReplacesOtherNotificationsAndOpensThePlayer() {
		receive();
		receiver.setNotify(app, alarmNow(true));
		LivePlayInfo info = new LivePlayInfo();
		info.setShortSlogan("数学冲刺");
		receiver.setNotify(app, info);

		assertEquals(1, shadowOf(notifications()).size());
		Notification notification = shadowOf(notifications()).getNotification(2);
		assertEquals("数学冲刺直播马上开始~", shadowOf(notification).getContentText());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PlayerLiveActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("数学冲刺", ((LivePlayInfo) opens.getSerializableExtra("liveinfo")).getShortSlogan());
	}
}

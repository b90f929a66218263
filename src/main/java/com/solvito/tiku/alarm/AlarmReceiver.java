/*
 * Runs on each broadcast it receives and checks the current hour, minute and second against the
 * app's static lists of regular and delayed study alarms, then against the mock-exam start time
 * and the test-god reminder interval. A matching alarm starts looping sound or vibration when the
 * app is not in front. It then hands a message to the Handler, which opens the alarm screen or
 * only posts a notification, depending on the same foreground check. The mock-exam and test-god
 * checks run on every call, whether or not an alarm matched. All notifications share one static
 * NotificationManager and use fixed ids 1, 2 and 3.
 */
package com.solvito.tiku.alarm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.newer.tiku.live_activity.PlayerLiveActivity;
import com.solvito.newer.tiku.test_activity.TestGodActivity;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.info.TimerAlarm;
import com.solvito.tiku.live.LivePlayInfo;
import com.solvito.tiku.util.PreUserManger;
import com.solvito.wantiku.R;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
	private TimerAlarm tAlarm = null;
	private Context context;
	public static NotificationManager mNotificationManager;
	/**
	 * Bound to the Looper of the thread that constructs the receiver, so each message runs after
	 * onReceive queues it; what 0 means the app is in the background, 1 means it is in front, and
	 * 273 rebroadcasts a LivePlayInfo.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Background case: opens the alarm screen with the alarm's hour, minute and sound
			// flag, posts the study notification, then clears the application's stored alarm.
			case 0:
				Intent intent = new Intent(ExamApplication.getInstance(),
						AlarmWelecome.class);
				TimerAlarm tAlarm = (TimerAlarm) msg.obj;
				intent.putExtra("Hour", tAlarm.Hour);
				intent.putExtra("Minute", tAlarm.Minute);
				intent.putExtra("State", tAlarm.state);
				// A new task is required because the activity is started from the application
				// context, not from an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ExamApplication.getInstance().startActivity(intent);
				setNotify(ExamApplication.getInstance(), tAlarm);
				ExamApplication.settAlarm(null);
				break;
			case 1:
				setNotify(ExamApplication.getInstance(), (TimerAlarm) msg.obj);
				break;
			// Forwards the LivePlayInfo as a Serializable extra under the key LivePlayInfo so
			// receivers for ACTION_LIVE can read it; it uses the context field, which only
			// onReceive sets.
			case 273:
				Intent intentResever = new Intent();
				intentResever.setAction(GlobalConsts.ACTION_LIVE);
				LivePlayInfo livePlayInfo = (LivePlayInfo) msg.obj;
				Bundle bundle = new Bundle();
				bundle.putSerializable("LivePlayInfo", livePlayInfo);
				intentResever.putExtras(bundle);
				context.sendBroadcast(intentResever);

				break;
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		// Kept for the Handler and the live-notification overload, which run later and have no
		// context of their own.
		this.context = context;

		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int minute = Calendar.getInstance().get(Calendar.MINUTE);
		int secends = Calendar.getInstance().get(Calendar.SECOND);
		// Builds a probe alarm from the current time; contains and indexOf rely on TimerAlarm's
		// equals, and the stored entry, not this probe, decides sound versus vibration.
		tAlarm = new TimerAlarm();
		tAlarm.Hour = hour;
		tAlarm.Minute = minute;
		tAlarm.Seconds = secends;
		tAlarm.isAlarm = true;
		tAlarm.state = true;
		if (ExamApplication.listAlarm.contains(tAlarm)) {// 如果当前时间点是设置了闹钟和提示
			// A regular alarm at this time takes over, so any equal delayed alarm is dropped from
			// the delayed list.
			if (ExamApplication.listLaterAlarm.contains(tAlarm))// 如果列表中有延时闹钟
			{
				ExamApplication.listLaterAlarm.remove(tAlarm);
			}
			TimerAlarm timerAlarm = ExamApplication.listAlarm
					.get(ExamApplication.listAlarm.indexOf(tAlarm));
			// Sound or vibration starts only when another app is in front; when this app is
			// already in front, only the notification is posted.
			if (!isRunningForeground(context)) {
				if (timerAlarm.state) {
					// Any exception from creating or starting the player is swallowed, so the
					// Handler message below is still sent.
					try {
						ExamApplication.mediaPlayer = MediaPlayer.create(
								context, R.raw.wantiku1);
						ExamApplication.mediaPlayer.setLooping(true);
						ExamApplication.mediaPlayer.start();
					} catch (Exception e) {

					}
				} else {
					// The pattern alternates wait and vibrate times in milliseconds (300 off, 200
					// on, 300 off and so on); repeat index 0 loops the whole pattern until
					// cancelled.
					ExamApplication.mVibrator.vibrate(new long[] { 300, 200,
							300, 200, 200, 100 }, 0);
				}
			}
			// The foreground check runs again to pick the Handler case: 1 only notifies, 0 also
			// opens the alarm screen.
			Message msg = new Message();
			if (isRunningForeground(context))
				msg.what = 1;
			else
				msg.what = 0;
			msg.obj = timerAlarm;
			mHandler.sendMessage(msg);
		} else if (ExamApplication.listLaterAlarm.contains(tAlarm))// 如果是延时闹钟
		{
			TimerAlarm timerAlarm = ExamApplication.listLaterAlarm
					.get(ExamApplication.listLaterAlarm.indexOf(tAlarm));
			// Summarizes every delayed alarm as Hour:Minute:isAlarm:state plus a comma; for
			// example, one alarm at 8:30 with both flags true gives 8:30:true:true,
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ExamApplication.listLaterAlarm.size(); i++) {
				sb.append(ExamApplication.listLaterAlarm.get(i).Hour + ":"
						+ ExamApplication.listLaterAlarm.get(i).Minute + ":"
						+ ExamApplication.listLaterAlarm.get(i).isAlarm + ":"
						+ ExamApplication.listLaterAlarm.get(i).state + ",");

			}
			String alarmListText = sb.toString();
			if (alarmListText.length() > 1)
				alarmListText.substring(0, alarmListText.length() - 1);

			if (!isRunningForeground(context)) {
				if (timerAlarm.state) {
					try {
						ExamApplication.mediaPlayer = MediaPlayer.create(
								context, R.raw.wantiku1);
						ExamApplication.mediaPlayer.setLooping(true);
						ExamApplication.mediaPlayer.start();
					} catch (Exception e) {

					}
				} else {
					ExamApplication.mVibrator.vibrate(new long[] { 300, 200,
							300, 200, 200, 100 }, 0);
				}
			}
			Message msg = new Message();
			if (isRunningForeground(context))
				msg.what = 1;
			else
				msg.what = 0;
			msg.obj = timerAlarm;
			mHandler.sendMessage(msg);
			// Removed after the message is queued so a delayed alarm fires once; the Handler
			// already holds the stored entry through msg.obj.
			ExamApplication.listLaterAlarm.remove(tAlarm);
		}

		// Logs the mock-exam start in seconds and the seconds left; for example, BeginDate 5000 at
		// 4,990,500 ms gives 5000 − 4990 = 10.
		if (PreUserManger.getPreUserManger().getMoKaoInfo(
				ExamApplication.getSubjectID() + "") != null) {
			Log.v("AlarmDount",
					"BeginDate :: "
							+ PreUserManger.getPreUserManger().getMoKaoInfo(
									ExamApplication.getSubjectID() + "").BeginDate);
			Log.v("AlarmDount",
					"currentTimeMillis :: " + System.currentTimeMillis() / 1000);
			Log.v("AlarmDount",
					"alarmDount :: "
							+ (PreUserManger.getPreUserManger().getMoKaoInfo(
									ExamApplication.getSubjectID() + "").BeginDate
									- System.currentTimeMillis() / 1000));
		}

		// 如果不是空
		if (PreUserManger.getPreUserManger().getMoKaoInfo(
				ExamApplication.getSubjectID() + "") != null
				&& PreUserManger.getPreUserManger().getMoKaoInfo(
						ExamApplication.getSubjectID() + "").BeginDate == System
						.currentTimeMillis() / 1000) {
			// 如果应用处于前台并且不处于播放
			if (isRunningForeground(context)
					&& !ExamApplication.UserInPlay
					&& !ExamApplication.IsInMokaoConutDown
					&& !ExamApplication.IsInMoKaoPaper) {
				// Reached only when BeginDate equals the current time in whole seconds (BeginDate
				// 5000 matches 5,000,000 to 5,000,999 ms) and the app is in front with no
				// playback, countdown or mock paper open.
				if (ExamApplication.HadEntry) {
					// Clears every JPush notification, then broadcasts ACTION_MoKao_Match carrying
					// the current subject's MoKaoInfo.
					JPushInterface.clearAllNotifications(context);
					Intent intentExtraInfo = new Intent(
							GlobalConsts.ACTION_MoKao_Match);
					Bundle mokaoBundle = new Bundle();
					mokaoBundle.putSerializable("MoKaoInfo",
							PreUserManger.getPreUserManger().getMoKaoInfo(
									ExamApplication.getSubjectID() + ""));
					intentExtraInfo.putExtras(mokaoBundle);
					context.sendBroadcast(intentExtraInfo);
				}
			}
		}

		// 拜考神
		if (!ExamApplication.getFrequency(ExamApplication.getSubjectID())
				.equals("0")) {
			// Frequency is a string of hours and the string 0 skips this check; for example, 1.5
			// gives 1.5 × 3,600,000 = 5,400,000 ms that must pass since lastBlessTime; a
			// non-numeric value makes parsing throw out of onReceive.
			double dFrequency = Double.parseDouble(ExamApplication
					.getFrequency(ExamApplication.getSubjectID()));
			long lastBlessTime = Long.parseLong(ExamApplication
					.getLastBlessTime(ExamApplication.getSubjectID()));

			Log.v("Frequency", "Frequency Diff :: "
					+ (System.currentTimeMillis() - lastBlessTime));

			Log.v("Frequency", "dFrequency * 60 * 60 * 1000 :: " + dFrequency
					* 60 * 60 * 1000);

			if (System.currentTimeMillis() - lastBlessTime >= dFrequency * 60
					* 60 * 1000) {
				// Resetting the frequency to 0 makes the reminder fire once; later broadcasts skip
				// it until a new frequency is stored.
				ExamApplication.setFrequency(ExamApplication.getSubjectID(), "0");
				Log.v("Frequency",
						"getFrequency-time :: "
								+ ExamApplication.getFrequency(ExamApplication
										.getSubjectID()));

				setTestGodNotify(ExamApplication.getInstance());
			}
		}
	}

	private void livePlay() {

	}

	// 判断当前应用程序处于前台
	private boolean isRunningForeground(Context context) {
		// Compares the package of the most recent task's top activity to this app's package; an
		// empty package name counts as background.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		if (!TextUtils.isEmpty(currentPackageName)
				&& currentPackageName.equals(context.getPackageName()))
			return true;
		return false;
	}

	/**
	 * Posts the test-god reminder that opens TestGodActivity, clearing any activities above it,
	 * under id 3 without cancelling other notifications.
	 */
	public void setTestGodNotify(Context context) {
		String ns = Context.NOTIFICATION_SERVICE;
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) context
					.getSystemService(ns);
		}
		CharSequence contentTitle = "拜考神时间到了！"; // message title
		CharSequence contentText = "考神庇佑，考试必过~";
		Intent notificationIntent = new Intent(context, TestGodActivity.class);
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// All notifications here use request code 0; their PendingIntents stay distinct because
		// each targets a different activity class.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		Notification.Builder mBuilder = new Notification.Builder(context);
		mBuilder.setTicker(contentTitle);
		mBuilder.setContentTitle(contentTitle);// 设置通知栏标题
		mBuilder.setContentText(contentText);// 设置通知栏显示内容
		mBuilder.setWhen(System.currentTimeMillis());// 通知产生的时间，会在通知信息里显示
		mBuilder.setDefaults(Notification.DEFAULT_ALL);// 设置默认的三色灯与振动器
		mBuilder.setSmallIcon(R.drawable.ic_launcher);// 设置通知小ICON
		mBuilder.setContentIntent(contentIntent);
		Notification notification = mBuilder.getNotification();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		int notificationId = 3;
		mNotificationManager.notify(notificationId, notification);
	}

	/**
	 * Posts the study alarm notification; cancelAll also removes the id 2 and 3 notifications, and
	 * FLAG_UPDATE_CURRENT refreshes the existing PendingIntent's extras so a tap shows the latest
	 * hour and minute.
	 */
	public void setNotify(Context context, TimerAlarm tAlarm) {
		String ns = Context.NOTIFICATION_SERVICE;
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) context
					.getSystemService(ns);
		}
		mNotificationManager.cancelAll();
		CharSequence contentTitle = context.getResources().getString(
				R.string.app_name);
		CharSequence contentText = "亲，再不学习就老了！";
		Intent notificationIntent = new Intent(context, AlarmWelecome.class);
		notificationIntent.putExtra("Hour", tAlarm.Hour);
		notificationIntent.putExtra("Minute", tAlarm.Minute);
		notificationIntent.putExtra("State", tAlarm.state);
		notificationIntent.putExtra("isFromNotify", false);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder mBuilder = new Notification.Builder(context);

		mBuilder.setTicker(contentTitle);
		mBuilder.setContentTitle(contentTitle);// 设置通知栏标题
		mBuilder.setContentText(contentText);// 设置通知栏显示内容
		mBuilder.setWhen(System.currentTimeMillis());// 通知产生的时间，会在通知信息里显示
		mBuilder.setDefaults(Notification.DEFAULT_ALL);// 设置默认的三色灯与振动器
		mBuilder.setContentIntent(contentIntent);// 设置通知被点击时的Intent
		mBuilder.setSmallIcon(R.drawable.ic_launcher);// 设置通知小ICON
		mBuilder.setContentIntent(contentIntent);

		Notification notification = mBuilder.getNotification();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;// 点击后自动清除

		int notificationId = 1;
		mNotificationManager.notify(notificationId, notification);
	}

	/**
	 * Posts the live-start notification; it reads the context field for services and resources, so
	 * onReceive must have run on this receiver first.
	 */
	protected void setNotify(ExamApplication instance,
			LivePlayInfo livePlayInfo) {
		String ns = Context.NOTIFICATION_SERVICE;
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) context
					.getSystemService(ns);
		}
		mNotificationManager.cancelAll();
		CharSequence contentTitle = context.getResources().getString(
				R.string.app_name);
		CharSequence contentText = livePlayInfo.getShortSlogan() + "直播马上开始~";
		Intent notificationIntent = new Intent();
		notificationIntent.putExtra("liveinfo", livePlayInfo);
		notificationIntent.setClass(context, PlayerLiveActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_CANCEL_CURRENT discards any earlier PendingIntent for PlayerLiveActivity so a tap
		// delivers this LivePlayInfo under the key liveinfo.
		PendingIntent contentIntent = PendingIntent.getActivity(
				context,
				0,
				notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		Notification.Builder mBuilder = new Notification.Builder(context);

		mBuilder.setTicker(contentTitle);
		mBuilder.setContentTitle(contentTitle);// 设置通知栏标题
		mBuilder.setContentText(contentText);// 设置通知栏显示内容
		mBuilder.setWhen(System.currentTimeMillis());// 通知产生的时间，会在通知信息里显示
		mBuilder.setDefaults(Notification.DEFAULT_ALL);// 设置默认的三色灯与振动器
		mBuilder.setSmallIcon(R.drawable.ic_launcher);// 设置通知小ICON
		mBuilder.setContentIntent(contentIntent);

		Notification notification = mBuilder.getNotification();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;// 点击后自动清除

		int notificationId = 2;
		mNotificationManager.notify(notificationId, notification);
	}
}

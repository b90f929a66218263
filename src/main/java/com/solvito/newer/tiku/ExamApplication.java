package com.solvito.newer.tiku;

import android.app.Application;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.solvito.tiku.info.TimerAlarm;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: the alarms that are set, the ringing alarm, the state flags the screens keep
 * and the per-subject settings in the app's SharedPreferences.
 */
public class ExamApplication extends Application {
	private static ExamApplication instance;
	public static List<TimerAlarm> listAlarm = new ArrayList<TimerAlarm>();
	public static List<TimerAlarm> listLaterAlarm = new ArrayList<TimerAlarm>();
	public static TimerAlarm tAlarm;
	public static MediaPlayer mediaPlayer;
	public static Vibrator mVibrator;
	public static boolean UserInPlay, IsInMokaoConutDown, IsInMoKaoPaper, HadEntry;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	}

	public static ExamApplication getInstance() {
		return instance;
	}

	public static void settAlarm(TimerAlarm alarm) {
		tAlarm = alarm;
	}

	private static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(instance);
	}

	public static int getSubjectID() {
		return preferences().getInt("subjectID", 0);
	}

	/** 拜考神 reminder frequency in hours; "0" is off. */
	public static String getFrequency(int subject) {
		return preferences().getString("frequency" + subject, "0");
	}

	public static void setFrequency(int subject, String hours) {
		preferences().edit().putString("frequency" + subject, hours).commit();
	}

	/** Milliseconds since the epoch of the last 拜考神. */
	public static String getLastBlessTime(int subject) {
		return preferences().getString("lastBlessTime" + subject, "0");
	}
}

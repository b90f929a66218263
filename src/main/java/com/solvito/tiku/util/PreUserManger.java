package com.solvito.tiku.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.info.MoKaoInfo;

/** The user's data kept in the app's SharedPreferences. */
public class PreUserManger {
	private static final PreUserManger preUserManger = new PreUserManger();

	public static PreUserManger getPreUserManger() {
		return preUserManger;
	}

	/** The mock exam stored for that subject (its BeginDate under "MoKaoBeginDate" + subject), or null. */
	public MoKaoInfo getMoKaoInfo(String subject) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(ExamApplication.getInstance());
		if (!preferences.contains("MoKaoBeginDate" + subject))
			return null;
		MoKaoInfo info = new MoKaoInfo();
		info.BeginDate = preferences.getLong("MoKaoBeginDate" + subject, 0);
		return info;
	}
}

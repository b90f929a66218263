/*
 * Shows the alarm's time as two-digit hours and minutes from the Hour and Minute extras (7 and 5
 * become "07:05"), and its close button stops and releases the shared ringing player, cancels
 * vibration and finishes the screen.
 */
package com.solvito.tiku.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.wantiku.R;

/** The screen a study alarm opens: its time, and a button that stops the ring and closes it. */
public class AlarmWelecome extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_welecome);
		((TextView) findViewById(R.id.alarm_time)).setText(String.format("%02d:%02d",
				getIntent().getIntExtra("Hour", 0), getIntent().getIntExtra("Minute", 0)));
		findViewById(R.id.alarm_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Vibration alarms leave no player, so it may be null here.
				if (ExamApplication.mediaPlayer != null) {
					ExamApplication.mediaPlayer.stop();
					ExamApplication.mediaPlayer.release();
					ExamApplication.mediaPlayer = null;
				}
				ExamApplication.mVibrator.cancel();
				finish();
			}
		});
	}
}

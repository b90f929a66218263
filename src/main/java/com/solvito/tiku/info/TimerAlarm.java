package com.solvito.tiku.info;

/**
 * A study alarm. state true rings, false vibrates. Two alarms are the same when hour, minute and
 * isAlarm match, whatever their second and state.
 */
public class TimerAlarm {
	public int Hour, Minute, Seconds;
	public boolean isAlarm, state;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TimerAlarm))
			return false;
		TimerAlarm other = (TimerAlarm) o;
		return Hour == other.Hour && Minute == other.Minute && isAlarm == other.isAlarm;
	}

	@Override
	public int hashCode() {
		return (Hour * 60 + Minute) * 2 + (isAlarm ? 1 : 0);
	}
}

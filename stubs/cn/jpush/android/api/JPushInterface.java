/*
 * Stand-in for JPush's Android client, which no registry here serves. No push service runs here,
 * so there are no push notifications to clear.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static void clearAllNotifications(Context context) {
	}
}

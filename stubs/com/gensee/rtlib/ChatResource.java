/*
 * Stand-in for Gensee's chat resources, which no registry here serves. They serve a chat that no
 * job here shows, so there is nothing to load.
 */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {

	public static void initChatResource(Context context) {
	}
}

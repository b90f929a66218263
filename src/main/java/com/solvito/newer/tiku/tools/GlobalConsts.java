/*
 * Holds the shared string keys and integer codes that parts of the app use to talk through
 * broadcast Intents. These are action names for playback control, progress updates, live sessions,
 * chapter list refresh and mock-exam matching. Alongside them sit the extra keys that carry
 * values, and the numeric play modes and play states.
 */
package com.solvito.newer.tiku.tools;

public class GlobalConsts {

	/**
	 * Action strings are matched by exact text between the sender and each IntentFilter, so
	 * changing one value stops delivery unless every registration changes with it.
	 */
	public static final String ACTION_PLAY = "com.solvito.WTKjiaoshi.tiku.action.PLAY";
	public static final String ACTION_PAUSE = "com.solvito.WTKjiaoshi.tiku.action.PAUSE";
	public static final String ACTION_STOP = "com.solvito.WTKjiaoshi.tiku.action.STOP";
	public static final String ACTION_CURRENT_MUSIC_CHANGED = "com.solvito.WTKjiaoshi.tiku.action.CURRENT_MUSIC_CHANGED";
	public static final String ACTION_PLAY_STATE = "com.solvito.WTKjiaoshi.tiku.action.PLAY_STATE";
	public static final String ACTION_UPDATE_PROGRESS = "com.solvito.WTKjiaoshi.tiku.action.PLAY_UPDATE_PROGRESS";
	public static final String ACTION_STOP_SERVICE = "com.solvito.WTKjiaoshi.tiku.action.PLAY_STOP_SERVICE";
	public static final String ACTION_SEEKTO="com.solvito.WTKjiaoshi.tiku.action.SEEKTO";
		public static final String EXTRA_PLAY_MODE = "playMode";
			public static final String ACTION_ACTIVITY_STARTED = "com.solvito.WTKjiaoshi.tiku.action.ACTIVITY_STARTED";
		public static final String ACTION_ACTIVITY_STOP = "com.solvito.WTKjiaoshi.tiku.action.ACTIVITY_STOP";
	/**
	 * The three play mode codes are distinct values from 0 to 2, so they can be switched on
	 * directly.
	 */
	public static final int PLAY_MODE_LOOP = 0;
	public static final int PLAY_MODE_RAND = 1;
	public static final int PLAY_MODE_single = 2;
	public static final String EXTRA_PLAY_STATE = "playState";
	public static final String ACTION_LIVE="com.solvito.WTKjiaoshi.tiku.live.live";
		public static final String EXTRA_CURRENT_PROGRESS = "currentProgress";
		public static final String EXTRA_CURRENT_SECONDARYPROGRESS = "secondaryProgress";
		
		/**
		 * Chapter list refresh action, kept apart from the live list refresh actions below by its
		 * own distinct string.
		 */
		public static final String ACTION_CHAPTER_NOTIFYLIST="com.solvito.WTKjiaoshi.tiku.chapter.folder.notifyKJlist";//分章
		
		//直播
		public static final String ACTION_LIVE_ADD = "com.solvito.WTKjiaoshi.tiku.live.vod.add";
		public static final String ACTION_LIVE_BEGIN = "com.solvito.WTKjiaoshi.tiku.live.vod.begin";
		public static final String ACTION_LIVE_STOP = "com.solvito.WTKjiaoshi.tiku.live.vod.stop";
		public static final String ACTION_LIVE_DELETE = "com.solvito.WTKjiaoshi.tiku.live.vod.delete";
		public static final String ACTION_LIVE_NOTIFYLIST = "com.solvito.WTKjiaoshi.tiku.live.vod.notifyWTKlist";
		public static final String ACTION_LIVE_NOTIFYLIST_SERVICE="com.solvito.WTKjiaoshi.tiku.live.vod.notifylist.service";
		
		public static final String EXTRA_PLAY_DURATION = "playduration";
		public static final String EXTRA_PLAY_STARTMILLS = "playstartmills";
		public static final String EXTRA_FROM_ANALY = "fromanaly";
		/**
		 * Play state codes run from 1 to 4, so the value 0 matches no state.
		 */
		public static final int STATE_PLAYING = 1;
		public static final int STATE_PAUSE = 2;
		public static final int STATE_OTHERS = 3;//出去正在播放和暂停的状态：可能是加载之类的
		public static final int STATE_OVER= 4;
		public static final String EXTRA_NEW_MEDIAPATH = "newmediapath";
		public static final String EXTRA_NEW_MEDIA = "newmedia";
		
	/**
	 *  模考匹配
	 */
	public static final String ACTION_MoKao_Match = "com.solvito.WTKjiaoshi.tiku.MoKao_Match";
}

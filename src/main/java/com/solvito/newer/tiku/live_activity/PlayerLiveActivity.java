package com.solvito.newer.tiku.live_activity;

import android.app.Activity;

/** The live player of the larger app, opened by the live notice with the LivePlayInfo under "liveinfo". */
public class PlayerLiveActivity extends Activity {
}

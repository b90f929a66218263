/*
 * SQLite helper for "wantiku.db", version 1, whose one table LiveVod is keyed by vodId;
 * queryByVodId reads a row's status and localPath into a LiveVod, and UpdateVodId writes both back
 * to an existing row.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/** The app's database; its LiveVod table keeps each VOD's download status and local file. */
public class DatabaseUtil extends SQLiteOpenHelper {

	public DatabaseUtil(Context context) {
		super(context, "wantiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE LiveVod (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The row of that VOD, or null. */
	public LiveVod queryByVodId(String vodId) {
		// Only two columns are selected, so status is index 0 and localPath index 1.
		Cursor cursor = getReadableDatabase().query("LiveVod",
				new String[] { "status", "localPath" }, "vodId = ?",
				new String[] { vodId }, null, null, null);
		try {
			if (!cursor.moveToFirst())
				return null;
			LiveVod vod = new LiveVod();
			vod.status = cursor.getString(0);
			vod.localPath = cursor.getString(1);
			return vod;
		} finally {
			// Runs on both the not-found and the found path.
			cursor.close();
		}
	}

	public void UpdateVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("status", vod.status);
		values.put("localPath", vod.localPath);
		// An update, not an insert: an id with no row changes nothing.
		getWritableDatabase().update("LiveVod", values, "vodId = ?",
				new String[] { vodId });
	}
}

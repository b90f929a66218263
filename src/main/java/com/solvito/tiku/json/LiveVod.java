package com.solvito.tiku.json;

/** A VOD row of the database: its download status code and the downloaded file. */
public class LiveVod {
	public String status, localPath;
}

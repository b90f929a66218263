package com.solvito.tiku.live.vod;

import java.io.Serializable;

/** A copy of one download's state, as LiveDownloadService broadcasts it. */
public class VodDownEntity implements Serializable {
	public int getnStatus;
	public String getVodSubject;
	public int getnPercent;
	public String getDownloadId;
	public long getnLength;
}

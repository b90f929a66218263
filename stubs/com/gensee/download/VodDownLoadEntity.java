/* Stand-in for Gensee's download entry, which no registry here serves: one VodDownLoader download. */
package com.gensee.download;

import java.io.Serializable;

public class VodDownLoadEntity implements Serializable {
	final String downLoadId;
	int nStatus, nPercent;
	long nLength;

	VodDownLoadEntity(String downLoadId) {
		this.downLoadId = downLoadId;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public int getnStatus() {
		return nStatus;
	}

	public int getnPercent() {
		return nPercent;
	}

	/** Bytes of the recording, -1 while unknown. */
	public long getnLength() {
		return nLength;
	}

	/** A recording is a file named by its id, so its id is its subject. */
	public String getVodSubject() {
		return downLoadId;
	}

	/** A folder of recordings names no presenter. */
	public String getNickName() {
		return null;
	}
}

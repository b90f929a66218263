/*
 * Serializable, so it can travel as an intent extra; it holds only the lesson's short slogan.
 */
package com.solvito.tiku.live;

import java.io.Serializable;

/** A live lesson. */
public class LivePlayInfo implements Serializable {
	private String shortSlogan;

	public String getShortSlogan() {
		return shortSlogan;
	}

	public void setShortSlogan(String shortSlogan) {
		this.shortSlogan = shortSlogan;
	}
}

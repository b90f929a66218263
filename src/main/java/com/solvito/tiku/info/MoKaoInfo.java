package com.solvito.tiku.info;

import java.io.Serializable;

/** A mock exam; BeginDate is its start in seconds since the epoch. */
public class MoKaoInfo implements Serializable {
	public long BeginDate;
}

package com.rallatec.comm;

/**
 * A time of day when the ad may show, as "begin_end" in the displaytime setting.
 */
public class TimeRange {
	/**
	 * Both ends are kept as text, as they came, and are never parsed here.
	 */
	private String begin;
	private String end;

	public void setBegin(String begin) {
		this.begin = begin;
	}
	public void setEnd(String end) {
		this.end = end;
	}
}

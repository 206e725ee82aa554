/*
 * Holds one bookmark's values as given to the constructor; only word, begin and time can be read
 * back, and begin is what MarkDialog sends on a tap.
 */
package com.android.acehk.ebook.acebook20140102105319763;

/**
 * A bookmark as the bookmark list shows it.
 */
public class MarkVo {
	private String word;
	private int page;
	private int size;
	private int begin;
	private String time;
	private String path;

	public MarkVo(String word, int page, int size, int begin, String time, String path) {
		this.word = word;
		this.page = page;
		this.size = size;
		this.begin = begin;
		this.time = time;
		this.path = path;
	}

	public String getWord() {
		return word;
	}
	public int getBegin() {
		return begin;
	}
	public String getTime() {
		return time;
	}
}

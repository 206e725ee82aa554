/*
 * Keeps shared state in static fields, so every screen reads and writes the same values without
 * passing them around, and the values last only as long as the process. Fields without an
 * initializer start at zero, false or null until a screen sets them.
 */
package com.rallatec.comm;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The GrobalVar class holds the values that the screens share: screen metrics, the book's
 * charset and index state, and the ad settings and status.
 */
public class GrobalVar {

	// Zero-based index of the chapter being read
	public static int mCurItem = 0;
	// Ad status from the server, "1" shows the recommendations
	public static String adBookFlag = "";
	/**
	 * Starts as an empty string, like adBookFlag.
	 */
	public static String baiduFlag = "";

	/**
	 * Zero until a screen records the metrics.
	 */
	private static int screenWidth;
	private static int screenheight;
	private static float screenSize;
	private static int statusBarHigh;
	/**
	 * Must be set before a book is opened: BookPageFactory.openbook decodes the whole file with
	 * it, and its offsets assume two bytes per character.
	 */
	private static String charsetName;
	private static String indexName;
	/**
	 * Starts true; only setNoIndex changes it.
	 */
	private static boolean noIndex = true;
	private static int loginTag = 0;
	private static int mPayBegin;
	private static SharedPreferences sp;

	/**
	 * Ad settings; each holds the last value set, and nothing here checks them or combines them.
	 */
	private static String adtype;
	private static String adStyle;
	private static String url;
	private static int height;
	private static int position;
	private static int hasAd;
	private static int delayTime;
	private static String adname;
	private static String adId;
	/**
	 * Created with the class, so getTimeRanges never returns null, even before any range is added.
	 */
	private static List<TimeRange> timeRanges = new ArrayList<TimeRange>();

	public static int getScreenWidth() {
		return screenWidth;
	}
	public static void setScreenWidth(int screenWidth) {
		GrobalVar.screenWidth = screenWidth;
	}
	public static int getScreenheight() {
		return screenheight;
	}
	public static void setScreenheight(int screenheight) {
		GrobalVar.screenheight = screenheight;
	}
	public static float getScreenSize() {
		return screenSize;
	}
	public static void setScreenSize(float screenSize) {
		GrobalVar.screenSize = screenSize;
	}
	public static int getStatusBarHigh() {
		return statusBarHigh;
	}
	public static void setStatusBarHigh(int statusBarHigh) {
		GrobalVar.statusBarHigh = statusBarHigh;
	}
	public static String getCharsetName() {
		return charsetName;
	}
	public static void setCharsetName(String charsetName) {
		GrobalVar.charsetName = charsetName;
	}
	public static void setIndexName(String indexName) {
		GrobalVar.indexName = indexName;
	}
	public static void setNoIndex(boolean noIndex) {
		GrobalVar.noIndex = noIndex;
	}
	public static int getLoginTag() {
		return loginTag;
	}
	public static void setLoginTag(int loginTag) {
		GrobalVar.loginTag = loginTag;
	}
	public static void setmPayBegin(int mPayBegin) {
		GrobalVar.mPayBegin = mPayBegin;
	}
	public static void setSp(SharedPreferences sp) {
		GrobalVar.sp = sp;
	}
	public static void setAdtype(String adtype) {
		GrobalVar.adtype = adtype;
	}
	public static void setAdStyle(String adStyle) {
		GrobalVar.adStyle = adStyle;
	}
	public static void setUrl(String url) {
		GrobalVar.url = url;
	}
	public static void setHeight(int height) {
		GrobalVar.height = height;
	}
	public static void setPosition(int position) {
		GrobalVar.position = position;
	}
	public static void setHasAd(int hasAd) {
		GrobalVar.hasAd = hasAd;
	}
	public static void setDelayTime(int delayTime) {
		GrobalVar.delayTime = delayTime;
	}
	public static void setAdname(String adname) {
		GrobalVar.adname = adname;
	}
	public static void setAdId(String adId) {
		GrobalVar.adId = adId;
	}
	public static List<TimeRange> getTimeRanges() {
		// Hands out the list itself, not a copy, so a range that a caller adds is seen by every
		// later reader.
		return timeRanges;
	}
}

/*
 * Stores two cached replies in the private cacheData preferences, each as a JSON string together
 * with the wall-clock time of its last success. getCurrentTimeMillis uses the same clock as the
 * stored times, so an age is their difference. A time reads 0 and a reply reads as an empty string
 * when nothing has been stored.
 */
package com.utils.ace;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last good replies of the recommendation list and of the ad status, with the time
 * each was fetched, in shared preferences.
 */
public class GetCachedData {
	private static final String CACHE = "cacheData";
	private static final String NET_DATA_TIME = "netDataSuccessTime";
	private static final String NET_DATA_JSON = "netDataJSON";
	private static final String AD_STATUS_TIME = "adStatusSuccessTime";
	private static final String AD_STATUS_JSON = "adStatusJSON";

	private SharedPreferences sp;

	public GetCachedData(Context context) {
		sp = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
	}

	public long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	public long getNetDataSuccessTime() {
		return sp.getLong(NET_DATA_TIME, 0);
	}

	public void putNetDataSuccessTime(long time) {
		// commit writes synchronously, so a get right after sees the new value. Each put is its
		// own write, so a time and its JSON are stored separately.
		sp.edit().putLong(NET_DATA_TIME, time).commit();
	}

	public String getCacheJSONData() {
		return sp.getString(NET_DATA_JSON, "");
	}

	public void putCacheJSONData(String json) {
		sp.edit().putString(NET_DATA_JSON, json).commit();
	}

	public long getAdStatusSuccessTime() {
		return sp.getLong(AD_STATUS_TIME, 0);
	}

	public void putAdStatusSuccessTime(long time) {
		sp.edit().putLong(AD_STATUS_TIME, time).commit();
	}

	public String getAdStatusCacheJSONData() {
		return sp.getString(AD_STATUS_JSON, "");
	}

	public void putAdStatusCacheJSONData(String json) {
		sp.edit().putString(AD_STATUS_JSON, json).commit();
	}
}

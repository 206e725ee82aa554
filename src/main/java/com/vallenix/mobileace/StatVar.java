/*
 * Two kinds of state sit side by side: the statistics values are plain static fields, set by
 * callers and lost when the process ends. The registration status is kept in the config_info
 * preferences under regStatus, so it survives restarts. RegDialog sets the status to true after a
 * successful registration.
 */
package com.vallenix.mobileace;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * StatVar holds the device, network and payment values that AceStat reports, and the user's
 * registration status.
 */
public class StatVar {
	/**
	 * The preferences file and key that hold the registration flag; changing either one loses
	 * every stored registration.
	 */
	private static final String CONFIG = "config_info";
	private static final String REG_STATUS = "regStatus";

	/**
	 * Device and SIM values are null until a caller sets them.
	 */
	private static String deviceId;
	private static String simCountryIso;
	private static String simOperatorName;
	private static String simSerialNumber;
	/**
	 * Starts as an empty string, as channelId does; the other strings start null until set.
	 */
	private static String networkOperatorName = "";
	private static String networkType;
	private static String networkName;
	private static String appVer;
	private static String appId;
	private static String channelId = "";
	private static String phoneVer;
	private static String androidVer;
	/**
	 * The payment values start at zero until set.
	 */
	private static double cost = 0;
	private static int paychannel = 0;
	private static int payed = 0;

	public static String getDeviceId() {
		return deviceId;
	}
	public static void setDeviceId(String deviceId) {
		StatVar.deviceId = deviceId;
	}
	public static String getSimCountryIso() {
		return simCountryIso;
	}
	public static void setSimCountryIso(String simCountryIso) {
		StatVar.simCountryIso = simCountryIso;
	}
	public static String getSimOperatorName() {
		return simOperatorName;
	}
	public static void setSimOperatorName(String simOperatorName) {
		StatVar.simOperatorName = simOperatorName;
	}
	public static String getSimSerialNumber() {
		return simSerialNumber;
	}
	public static void setSimSerialNumber(String simSerialNumber) {
		StatVar.simSerialNumber = simSerialNumber;
	}
	public static String getNetworkOperatorName() {
		return networkOperatorName;
	}
	public static String getNetworkType() {
		return networkType;
	}
	public static void setNetworkType(String networkType) {
		StatVar.networkType = networkType;
	}
	public static String getNetworkName() {
		return networkName;
	}
	public static void setNetworkName(String networkName) {
		StatVar.networkName = networkName;
	}
	public static String getAppVer() {
		return appVer;
	}
	public static void setAppVer(String appVer) {
		StatVar.appVer = appVer;
	}
	public static String getAppId() {
		return appId;
	}
	public static void setAppId(String appId) {
		StatVar.appId = appId;
	}
	public static String getChannelId() {
		return channelId;
	}
	public static void setChannelId(String channelId) {
		StatVar.channelId = channelId;
	}
	public static String getPhoneVer() {
		return phoneVer;
	}
	public static void setPhoneVer(String phoneVer) {
		StatVar.phoneVer = phoneVer;
	}
	public static String getAndroidVer() {
		return androidVer;
	}
	public static void setAndroidVer(String androidVer) {
		StatVar.androidVer = androidVer;
	}
	public static double getCost() {
		return cost;
	}
	public static void setCost(double cost) {
		StatVar.cost = cost;
	}
	public static int getPaychannel() {
		return paychannel;
	}
	public static void setPaychannel(int paychannel) {
		StatVar.paychannel = paychannel;
	}
	public static int getPayed() {
		return payed;
	}
	public static void setPayed(int payed) {
		StatVar.payed = payed;
	}

	/** True once a registration has succeeded on this device. */
	public static boolean getRegSatus(Context context) {
		// Reads the preferences on each call, so it sees a change made from any screen; a device
		// that never registered gets false.
		return context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE).getBoolean(REG_STATUS, false);
	}

	public static void setRegSatus(Context context, boolean registered) {
		SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
		// commit writes before returning, so a getRegSatus right after reads the new value. The
		// flag is written whatever the argument, so passing false clears a registration.
		config.edit().putBoolean(REG_STATUS, registered).commit();
	}
}

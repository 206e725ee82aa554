package com.chinaMobile;

import android.content.Context;

/**
 * Stand-in for the carrier's analytics SDK, which is outside code that can't be had here. It
 * only lets the reader's calls run; it reports nothing.
 */
public class MobileAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}

package com.android.acehk.ebook.acebook20140102105319763;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rallatec.comm.GrobalVar;

import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.StubServer;

/**
 * Shared set-up: the stand-in server runs, background tasks run in place and their results are
 * delivered when the main looper idles, and the shared holders start as on a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	@Before
	public void setUpApp() throws Exception {
		StubServer.start();
		StubServer.setDown(false);
		StubServer.setCut(false);
		StubServer.clearRequests();
		// Background work now runs on the calling thread as soon as a task starts. Results still
		// wait on the main looper, so tests call idle() after each action.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// These holders are static and outlive a test, so each test clears them here. Otherwise a
		// test would see the flags, login tag and time ranges left by the one before.
		GrobalVar.adBookFlag = "";
		GrobalVar.baiduFlag = "";
		GrobalVar.setLoginTag(0);
		GrobalVar.getTimeRanges().clear();
		// Other tests depend on these sizes: 320 wide gives a 48-character description and a
		// starting font size of 16.
		GrobalVar.setScreenWidth(320);
		GrobalVar.setScreenheight(470);
	}

	/** The last request the stand-in server had on this path, or null. */
	static Map<String, String> lastRequest(String path) {
		Map<String, String> found = null;
		for (Map<String, String> request : StubServer.requests()) {
			// The loop keeps going to the end so the latest match wins. Every recorded request
			// must carry a path entry.
			if (request.get("path").equals(path)) {
				found = request;
			}
		}
		return found;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Cover's first-run set-up: the book copied to private storage and its chapters indexed. */
	static Cover setUpBook() {
		Cover cover = Robolectric.buildActivity(Cover.class).setup().get();
		// Lets Cover's queued set-up results land before a test reads the prefs or the chapter
		// index.
		idle();
		return cover;
	}
}

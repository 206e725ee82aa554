/*
 * Follows the launch from the launcher intent through Welcome to Cover, and checks the ad status
 * request that Welcome sends. Welcome fills in the GrobalVar screen size and time ranges and the
 * StatVar channel id. After two seconds on the main looper it starts Cover and finishes. The ad
 * status test launches Welcome three times. Between launches it changes the cached answer and its
 * success time, then counts the requests StubServer recorded.
 */
package com.android.acehk.ebook.acebook20140102105319763;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rallatec.comm.GrobalVar;
import com.vallenix.mobileace.StatVar;
import com.utils.ace.GetCachedData;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.StubServer;

public class LaunchTest extends AppTestSupport {

	/** The start as Android makes it: the launcher intent, the splash, then Cover's set-up. */
	@Test
	public void launchOpensCoverAfterSplash() {
		// Taken from the package manager, so Welcome gets the same intent a launcher sends.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Welcome welcome = Robolectric.buildActivity(Welcome.class, launch).setup().get();
		assertEquals(320, GrobalVar.getScreenWidth());
		assertEquals(2, GrobalVar.getTimeRanges().size());
		assertEquals("channel01", StatVar.getChannelId());

		// Runs the main looper through two seconds of clock time, which lets the splash's delayed
		// start of Cover fire.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Cover.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		// Cover is built from the intent Welcome sent, so that intent's extras reach it.
		Cover cover = Robolectric.buildActivity(Cover.class, next).setup().get();
		idle();
		TextView name = cover.findViewById(R.id.bookName);
		TextView intro = cover.findViewById(R.id.introduct);
		// These prints are only for whoever reads the test output; no assertion depends on them.
		System.out.println("Cover: " + name.getText());
		System.out.println("Description: " + intro.getText());
		for (int id : new int[] { R.id.btn_start_reading, R.id.btn_start_reading2, R.id.btn_index }) {
			TextView button = cover.findViewById(id);
			if (button.getVisibility() == View.VISIBLE) {
				System.out.println("Button: " + button.getText());
			}
		}
		assertEquals(View.VISIBLE, cover.findViewById(R.id.btn_start_reading).getVisibility());
		assertEquals(View.VISIBLE, cover.findViewById(R.id.btn_index).getVisibility());
	}

	/** A splash that is left, or recreated on rotation, opens Cover once at most. */
	@Test
	public void splashLeftOrRecreatedOpensCoverOnce() {
		// A splash that is destroyed before its delay ends must not start Cover when the looper
		// runs later.
		Robolectric.buildActivity(Welcome.class).setup().pause().stop().destroy();
		// recreate tears the activity down and builds a new one; rotated refers to the new
		// instance.
		Welcome rotated = Robolectric.buildActivity(Welcome.class).setup().recreate().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// Robolectric records started activities for the whole application, so the null on the
		// next read shows that no other splash instance started Cover as well.
		assertEquals(Cover.class.getName(), shadowOf(rotated).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(rotated).getNextStartedActivity());
	}

	/** The ad status comes from the server with no cache or one older than 24 h, else from the cache. */
	@Test
	public void adStatusIsCachedForADay() {
		GetCachedData cache = new GetCachedData(RuntimeEnvironment.getApplication());
		// With no cache yet there is one request, and the server's answer sets adBookFlag to "1".
		assertEquals(1, adStatusRequestsOnLaunch());
		assertEquals("1", GrobalVar.adBookFlag);

		cache.putAdStatusCacheJSONData("{\"adBookFlag\":\"0\",\"baiduFlag\":\"0\"}");
		// A success one hour ago is inside the 24 h window, so the cached "0" is used and nothing
		// is sent.
		cache.putAdStatusSuccessTime(System.currentTimeMillis() - 3600000L);
		assertEquals(0, adStatusRequestsOnLaunch());
		assertEquals("0", GrobalVar.adBookFlag);

		// A success 25 hours ago is stale, so the server is asked again and its "1" replaces the
		// cached flag.
		cache.putAdStatusSuccessTime(System.currentTimeMillis() - 25 * 3600000L);
		assertEquals(1, adStatusRequestsOnLaunch());
		assertEquals("1", GrobalVar.adBookFlag);
	}

	private static int adStatusRequestsOnLaunch() {
		// Cleared first, so the count covers this launch only.
		StubServer.clearRequests();
		Robolectric.buildActivity(Welcome.class).setup();
		// The background task runs inline, but its result reaches Welcome only when the looper
		// idles.
		idle();
		int count = 0;
		for (Map<String, String> request : StubServer.requests()) {
			if (request.get("path").equals("/ace/queryDistrFlag.action")) {
				count++;
			}
		}
		return count;
	}
}

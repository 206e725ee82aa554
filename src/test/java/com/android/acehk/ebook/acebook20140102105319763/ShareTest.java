/*
 * Tests the reader's share, the registration it leads to, and the start and quit reports, all
 * checked through the requests StubServer records. openReader gives the phone a device id, sets up
 * the book, and holds back the reader's start-up tasks until setup has returned. It then runs them
 * and idles so their results arrive. tapMenu opens the menu and clicks the id in whichever window
 * of the activity holds it. StatVar.getRegSatus tells whether registration succeeded, and it
 * decides whether a return from sharing asks the user to register.
 */
package com.android.acehk.ebook.acebook20140102105319763;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.vallenix.mobileace.StatVar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import server.StubServer;

/** Share, registration and the usage statistics, from the reader. */
public class ShareTest extends AppTestSupport {

	/**
	 * The reader opened on a set-up book, on a phone with a device id. Its start's tasks run once
	 * the main thread has moved on, as on a device.
	 */
	private static ActivityController<AppPageActivity> openReader() {
		Context app = RuntimeEnvironment.getApplication();
		// The same device id must appear in the share key, the share report and the start report.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		setUpBook();
		List<Runnable> later = new ArrayList<Runnable>();
		// Queues the tasks instead of running them inline during setup.
		ShadowPausedAsyncTask.overrideExecutor(later::add);
		ActivityController<AppPageActivity> reader = Robolectric.buildActivity(AppPageActivity.class).setup();
		// Inline running is restored before the queue runs, so any tasks those tasks start also
		// run at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		later.forEach(Runnable::run);
		// Delivers the queued tasks' results on the main looper.
		idle();
		return reader;
	}

	/** Opens the reader's menu and taps the view with this id in its popups. */
	private static void tapMenu(Activity read, int id) {
		read.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// Searches every window the activity's window manager holds and clicks each match.
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(read.getWindowManager())).getViews()) {
			if (root.findViewById(id) != null) {
				root.findViewById(id).performClick();
			}
		}
		idle();
	}

	@Test
	public void shareSendsLinkReportsItThenRegistrationIsAsked() {
		Read read = openReader().get();
		tapMenu(read, R.id.shareBtn);
		IntentForResult send = shadowOf(read).getNextStartedActivityForResult();
		// The key is toMD5Str of the device id joined with "&" to the app id; both the link and
		// the report must use it.
		String key = read.toMD5Str("860000000000001&YOUR_APP_ID");
		assertEquals(Intent.ACTION_SEND, send.intent.getAction());
		assertEquals("http://www.appshare.example/getShare/" + key + ".htm",
				send.intent.getStringExtra(Intent.EXTRA_TEXT));
		Map<String, String> report = lastRequest("/AppShare.action");
		assertEquals(key, report.get("UrlKey"));
		assertEquals("860000000000001", report.get("DeviceId"));

		// back from sharing: asked to register
		shadowOf(read).receiveResult(send.intent, Activity.RESULT_OK, null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		// The positive button opens RegDialog.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		RegDialog reg = (RegDialog) ShadowDialog.getLatestDialog();
		((EditText) reg.findViewById(R.id.reg_username_edit)).setText("reader");
		((EditText) reg.findViewById(R.id.reg_psw_edit)).setText("secret");
		reg.findViewById(R.id.reg_ok).performClick();
		idle();
		// A successful register sends the user name, marks StatVar as registered and closes the
		// dialog.
		assertEquals("reader", lastRequest("/ace/register.action").get("userName"));
		assertTrue(StatVar.getRegSatus(read));
		assertFalse(reg.isShowing());

		// registered: the next share asks no more
		int shown = ShadowDialog.getShownDialogs().size();
		shadowOf(read).receiveResult(send.intent, Activity.RESULT_OK, null);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void shareWithoutNetworkOpensNetworkSettings() {
		Read read = openReader().get();
		// No active network: share shows a toast, opens wireless settings and sends no report.
		shadowOf((ConnectivityManager) read.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tapMenu(read, R.id.shareBtn);
		assertEquals("网络不给力啊，亲", ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(read).getNextStartedActivity().getAction());
		assertNull(lastRequest("/AppShare.action"));
	}

	@Test
	public void registrationRefusesEmptyFieldAndServerFailure() {
		Activity activity = Robolectric.buildActivity(bookIndex.class).setup().get();
		RegDialog reg = new RegDialog(activity, R.style.dialog);
		reg.show();
		((EditText) reg.findViewById(R.id.reg_username_edit)).setText("reader");
		// With the password empty, the dialog refuses before making any request.
		reg.findViewById(R.id.reg_ok).performClick();
		idle();
		assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(StubServer.requests().isEmpty());

		((EditText) reg.findViewById(R.id.reg_psw_edit)).setText("secret");
		// With the server down: a failure toast, no registration, and the dialog stays open for
		// another try.
		StubServer.setDown(true);
		reg.findViewById(R.id.reg_ok).performClick();
		idle();
		assertEquals("注册失败，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertFalse(StatVar.getRegSatus(activity));
		assertTrue(reg.isShowing());
	}

	@Test
	public void readerReportsStartAndQuitWithDeviceFields() {
		ActivityController<AppPageActivity> reader = openReader();
		Map<String, String> start = lastRequest("/ace/channelStart.action");
		assertEquals("860000000000001", start.get("DeviceId"));
		// The start report carries the model, the release joined to the SDK level, the app
		// version, and firActive 1 on the first start.
		assertEquals(Build.MODEL, start.get("phoneVer"));
		assertEquals(Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT, start.get("androidVer"));
		assertEquals("1.0", start.get("appVer"));
		assertEquals("1", start.get("firActive"));
		assertEquals("https", start.get("scheme"));

		// A pause and resume sends start again with firActive 0, and no quit yet.
		reader.pause().resume();
		assertEquals("0", lastRequest("/ace/channelStart.action").get("firActive"));
		assertNull(lastRequest("/ace/channelQuit.action"));
		// Only a full close sends quit.
		reader.pause().stop().destroy();
		assertEquals("860000000000001", lastRequest("/ace/channelQuit.action").get("DeviceId"));
	}
}

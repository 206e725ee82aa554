/*
 * Tests the bookstore side. It covers the ad status fetched at launch, the paged book list with
 * its footer, the details screen and the APK download, and the three recommendations in the
 * reader's menu. Server answers come from files under stubs/server, which read loads so the tests
 * can compare them with what the app cached or saved. GetCachedData holds the cached list and ad
 * status with their success times, and the tests write to it directly to choose between a network
 * load and a cached one. StubServer.setDown and setCut make requests fail or break off.
 */
package com.android.acehk.ebook.acebook20140102105319763;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallatec.comm.GrobalVar;
import com.utils.ace.GetCachedData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import server.StubServer;

public class StoreTest extends AppTestSupport {

	/** Launch asks the bookstore for the ad status: the flags follow the answer, which is cached. */
	@Test
	public void adStatusFromServerSetsFlagsAndIsCached() throws Exception {
		// Launches Welcome alone; the idle lets the ad status result arrive.
		Robolectric.buildActivity(Welcome.class).setup();
		idle();
		assertEquals("1", GrobalVar.adBookFlag);
		assertEquals("0", GrobalVar.baiduFlag);
		GetCachedData ccd = new GetCachedData(RuntimeEnvironment.getApplication());
		// The cache keeps the server's answer text exactly as received.
		assertEquals(read("stubs/server/adstatus.json"), ccd.getAdStatusCacheJSONData());
		assertTrue(ccd.getAdStatusSuccessTime() > 0);
		// The request carries the channel id that the launch set.
		assertEquals("channel01", lastRequest("/ace/queryDistrFlag.action").get("channelId"));
	}

	/** The first page, the next one on a drag at the end of the list, then the end of the list. */
	@Test
	public void bookListLoadsPagesToTheEnd() {
		BookListActivity activity = Robolectric.buildActivity(BookListActivity.class).setup().get();
		idle();
		ListView list = activity.findViewById(R.id.book_list);
		// The loading layout hides once the first page arrives.
		assertEquals(View.GONE, activity.findViewById(R.id.load_list_layout).getVisibility());
		assertEquals(5 + 1, list.getCount()); // a page of five books and the footer
		View row = list.getChildAt(0);
		assertEquals("港口灯火", text(row, R.id.book_name));
		assertEquals("林远舟", text(row, R.id.book_author));
		assertNotNull(((ImageView) row.findViewById(R.id.list_item_image)).getDrawable());

		drag(list);
		// A drag at the end asks for pageIndex 1.
		assertEquals("1", lastRequest("/ace/recommendEbkList.action").get("pageIndex"));
		// The second page adds one book, giving six rows plus the footer, and the footer invites
		// more scrolling.
		assertEquals(6 + 1, list.getCount());
		assertEquals(activity.getString(R.string.load_more_book_scroll), text(list, R.id.load_more_message));

		int requests = StubServer.requests().size();
		// The next drag sends no request, and the footer switches to the finished text.
		drag(list);
		assertEquals(requests, StubServer.requests().size());
		assertEquals(activity.getString(R.string.load_more_finish), text(list, R.id.load_more_message));
	}

	/** A failed first page shows the failure text, or the cached page when there is one. */
	@Test
	public void failedFirstPageShowsFailureOrCache() throws Exception {
		// With the server down and no cache, the loading layout stays visible with the failure
		// message.
		StubServer.setDown(true);
		Activity activity = Robolectric.buildActivity(BookListActivity.class).setup().get();
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.load_list_layout).getVisibility());
		assertEquals(activity.getString(R.string.load_list_failed),
				text(activity.getWindow().getDecorView(), R.id.load_list_message));

		// A cache with totalItem 6 and the six books from books.json fills the list even though
		// the server is still down.
		new GetCachedData(RuntimeEnvironment.getApplication()).putCacheJSONData(
				"{\"totalItem\":6,\"recommendEbkList\":" + read("stubs/server/books.json") + "}");
		activity = Robolectric.buildActivity(BookListActivity.class).setup().get();
		idle();
		assertEquals(View.GONE, activity.findViewById(R.id.load_list_layout).getVisibility());
		assertEquals(6 + 1, ((ListView) activity.findViewById(R.id.book_list)).getCount());
	}

	/** A row opens the details; download saves the file and opens the installer, once. */
	@Test
	public void detailsShowBookAndDownloadOnce() throws Exception {
		BookListActivity activity = Robolectric.buildActivity(BookListActivity.class).setup().get();
		idle();
		ListView list = activity.findViewById(R.id.book_list);
		// Clicking the first row starts the details for that book.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		BookDetailActivity details = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
		idle();
		View root = details.getWindow().getDecorView();
		assertEquals("港口灯火", text(root, R.id.details_name));
		assertEquals("作者：林远舟", text(root, R.id.details_author));
		assertEquals("价格：2.00", text(root, R.id.details_price));
		assertNotNull(((ImageView) details.findViewById(R.id.details_img)).getDrawable());

		// The file the download should write; the finally deletes it and its folder so later runs
		// start without it.
		File file = new File("/sdcard/adEbook/harbour-lights.apk");
		try {
			// a download that the network cuts off partway leaves no file behind
			StubServer.setCut(true);
			details.findViewById(R.id.download_btn).performClick();
			idle();
			assertFalse(file.exists());
			StubServer.setCut(false);

			details.findViewById(R.id.download_btn).performClick();
			idle();
			// A full download matches the server's file; both are read as UTF-8 text.
			assertEquals(read("stubs/server/ebook/harbour-lights.apk"), read(file.getPath()));
			assertEquals(details.getString(R.string.download_apk_success), ShadowToast.getTextOfLatestToast());
			Intent install = shadowOf(details).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			// The installer intent views the saved file by its file URI.
			assertEquals(Uri.fromFile(file), install.getData());

			// A third click finds the file already there and shows a different toast instead of
			// downloading again.
			details.findViewById(R.id.download_btn).performClick();
			idle();
			assertEquals(details.getString(R.string.download_apk_alread), ShadowToast.getTextOfLatestToast());
		} finally {
			file.delete();
			file.getParentFile().delete();
		}
	}

	/** With the ad flag on, the reader menu shows three books; a cover opens its details, "more" the list. */
	@Test
	public void readerMenuRecommendsThreeBooks() {
		Cover cover = setUpBook();
		// Turned on just before the reader opens, replacing the "" that setUpApp set.
		GrobalVar.adBookFlag = "1";
		cover.findViewById(R.id.btn_start_reading).performClick();
		// The reader is built from the intent that Cover started.
		Read read = (Read) Robolectric.buildActivity(AppPageActivity.class,
				shadowOf(cover).getNextStartedActivity()).setup().get();
		idle();
		read.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		idle();
		// The menu asks the server for three books.
		assertEquals("3", lastRequest("/ace/recommendEbkList.action").get("limit"));
		View menu = null;
		// The menu panel is the window that holds the first cover; the loop keeps the last match.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(read.getWindowManager())).getViews()) {
			if (view.findViewById(R.id.book_cover1) != null) {
				menu = view;
			}
		}
		int[] covers = { R.id.book_cover1, R.id.book_cover2, R.id.book_cover3 };
		int[] names = { R.id.book_name_tx1, R.id.book_name_tx2, R.id.book_name_tx3 };
		String[] books = { "港口灯火", "山间茶事", "雨巷书店" };
		for (int i = 0; i < 3; i++) {
			assertEquals(books[i], text(menu, names[i]));
			assertNotNull(((ImageView) menu.findViewById(covers[i])).getDrawable());
		}

		// The second cover opens the details with its book name as an extra.
		menu.findViewById(R.id.book_cover2).performClick();
		Intent details = shadowOf(read).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("山间茶事", details.getStringExtra("bookName"));
		menu.findViewById(R.id.more_ebook_layout).performClick();
		assertEquals(BookListActivity.class.getName(),
				shadowOf(read).getNextStartedActivity().getComponent().getClassName());
	}

	/** Too few recommendations, or a failed request, leave the menu without books and cache no failure. */
	@Test
	public void readerMenuWithoutRecommendations() throws Exception {
		setUpBook();
		GrobalVar.adBookFlag = "1";
		GetCachedData cache = new GetCachedData(RuntimeEnvironment.getApplication());
		JSONArray books = new JSONArray(read("stubs/server/books.json"));
		// A cache of just two books with a success time of now, so the menu uses the cache and
		// finds fewer than three.
		cache.putCacheJSONData(new JSONObject().put("totalItem", 2)
				.put("recommendEbkList", new JSONArray().put(books.get(0)).put(books.get(1))).toString());
		cache.putNetDataSuccessTime(System.currentTimeMillis());
		Read read = ReaderTest.open();
		ReaderTest.menu(read);
		idle();
		// The menu still opens: its share button is found.
		assertNotNull(ReaderTest.find(R.id.shareBtn));
		// Closes the menu.
		ReaderTest.menu(read);

		// a share answered 200, then the book list request gets no answer
		cache.putCacheJSONData("");
		// An empty cache and a success time of 0 force a request on the next menu open.
		cache.putNetDataSuccessTime(0);
		read = ReaderTest.open();
		// The request from this menu open is cut off.
		StubServer.setCut(true);
		ReaderTest.menu(read);
		idle();
		StubServer.setCut(false);
		// The share goes through while the server answers normally.
		ReaderTest.click(R.id.shareBtn);
		idle();
		ReaderTest.menu(read);
		// The menu closes, then opens again with the request cut off.
		StubServer.setCut(true);
		ReaderTest.menu(read);
		idle();
		// No failed request left anything in the cache.
		assertEquals("", cache.getCacheJSONData());
	}

	/** A touch drag on the list, which starts at its last row. */
	private static void drag(ListView list) {
		// Scrolls to the footer first, so the drag happens at the end of the list.
		list.setSelection(list.getCount() - 1);
		idle();
		long t = SystemClock.uptimeMillis();
		int x = list.getWidth() / 2;
		// The drag moves up by 100 px to the middle of the first visible row, with events 10 ms
		// apart.
		int y = list.getChildAt(0).getHeight() / 2;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y + 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String read(String path) throws Exception {
		// Files are compared as UTF-8 text, including the APK.
		return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
	}
}

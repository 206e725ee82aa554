package com.android.acehk.ebook.acebook20140102105319763;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The cover's first-run set-up, the contents and the copyright page. */
public class CoverTest extends AppTestSupport {

	/**
	 * The preferences where the tests find the book path, the init flag and the saved chapter
	 * begins.
	 */
	private static SharedPreferences config() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ebConfig", Context.MODE_PRIVATE);
	}

	@Test
	public void firstRunCopiesTheBookAndIndexesItsChapters() throws Exception {
		Cover cover = setUpBook();
		// The path of the book's private copy; if it were never recorded, the File constructor
		// below would throw on null and fail the test.
		String path = config().getString("path", null);
		assertTrue(new File(path).length() > 0);
		assertTrue(config().getBoolean("isInit", false));

		// The index holds one row per chapter, with the chapter's byte offset in begin and its
		// title in word.
		Cursor cur = new IndexHelper(cover).getReadableDatabase()
				.query("indexhelper", new String[] { "begin", "word" }, null, null, null, null, null);
		assertEquals(10, cur.getCount());
		// Row 1 is the second chapter, so the rows follow chapter order.
		cur.moveToPosition(1);
		assertEquals("第二章 木箱", cur.getString(1));
		// the offset is the title line's first byte, every line end counted as 2 bytes
		String book = new String(Files.readAllBytes(new File(path).toPath()), Charset.forName("UTF-16BE"));
		// The decoded text has two bytes per char, so a char index times 2 gives the byte offset;
		// a title at char 500 would begin at byte 1000.
		assertEquals(book.indexOf("####第二章") * 2, cur.getInt(0));
		cur.close();

		// First run shows the start and contents buttons and hides the second start button.
		assertEquals(View.VISIBLE, cover.findViewById(R.id.btn_start_reading).getVisibility());
		assertEquals(View.VISIBLE, cover.findViewById(R.id.btn_index).getVisibility());
		assertEquals(View.GONE, cover.findViewById(R.id.btn_start_reading2).getVisibility());
		// at 320 px wide the description is cut to 48 characters
		String intro = ((TextView) cover.findViewById(R.id.introduct)).getText().toString();
		assertEquals(cover.getString(R.string.discription).substring(0, 48) + "……", intro);
	}

	@Test
	public void contentsOpenFreeChaptersAtTheirStartAndLockTheEighth() throws Exception {
		setUpBook();
		// Built after setUpBook, so the list reads the chapters that were just indexed.
		bookIndex index = Robolectric.buildActivity(bookIndex.class).setup().get();
		ListView list = index.findViewById(R.id.indexId);
		assertEquals(10, list.getAdapter().getCount());

		// Position 1 is a free chapter: the tap saves its byte begin under path plus "begin" and
		// starts AppPageActivity.
		list.performItemClick(null, 1, 1);
		assertEquals(AppPageActivity.class.getName(),
				shadowOf(index).getNextStartedActivity().getComponent().getClassName());
		String path = config().getString("path", null);
		int begin = config().getInt(path + "begin", -1);
		byte[] book = Files.readAllBytes(new File(path).toPath());
		// Decoding from begin gives the title only if begin is even and falls on the title's first
		// byte.
		String atBegin = new String(Arrays.copyOfRange(book, begin, book.length), Charset.forName("UTF-16BE"));
		assertTrue(atBegin.startsWith("####第二章"));

		// Position 7, the eighth chapter, is locked while unpaid and opens PayMethord instead.
		list.performItemClick(null, 7, 7);
		assertEquals(PayMethord.class.getName(),
				shadowOf(index).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuKeyOpensTheCopyrightPage() {
		// Both Cover and the contents answer the menu key; onKeyUp is called directly rather than
		// dispatched.
		Activity[] screens = { setUpBook(), Robolectric.buildActivity(bookIndex.class).setup().get() };
		for (Activity screen : screens) {
			screen.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
			assertEquals(copyright.class.getName(),
					shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
		copyright page = Robolectric.buildActivity(copyright.class).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(page.getString(R.string.copyrightcontent), ((TextView) root.getChildAt(1)).getText().toString());
	}
}

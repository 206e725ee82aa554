/*
 * Drives the reader through AppPageActivity, which open returns as Read. Pages are read back from
 * the text Robolectric records on Read's static mCurPageCanvas and mNextPageCanvas. tap sends a
 * down and an up on the page view. drawn collects and then clears a canvas's text history. saved
 * reads the byte offset stored under the book path plus "begin". Together these show where a turn
 * landed (from preferences) and what the page shows (from the canvases). Menu panels are popup
 * windows, so find searches every window root.
 */
package com.android.acehk.ebook.acebook20140102105319763;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The reader as a user meets it: the page turns and their messages, the menu's settings and the
 * bookmarks. The pages are read from the texts drawn on Read's page canvases.
 */
public class ReaderTest extends AppTestSupport {

	@Test
	public void opensAtTheSavedPlaceWithHelpThatATapCloses() throws Exception {
		setUpBook();
		// The saved place is set to chapter three's title byte before the reader opens, so the
		// first page must begin there.
		prefs().edit().putInt(path() + "begin", book().indexOf("####第三章") * 2).commit();
		open();
		// Text 0 is the title each page draws, so the page's first line is at index 1.
		assertEquals("####第三章 潮汐", drawn(Read.mCurPageCanvas).get(1));
		// The help dialog shows when the reader opens; a click on its content root closes it.
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help instanceof Readhelp);
		((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertFalse(help.isShowing());
	}

	@Test
	public void turnsToTheNextPageAndBack() throws Exception {
		setUpBook();
		Read read = open();
		List<String> first = drawn(Read.mCurPageCanvas);
		// x 300 is in the right half of the 320-wide page, so the tap turns forward and draws on
		// the next-page canvas.
		tap(read, 300);
		List<String> second = drawn(Read.mNextPageCanvas);
		String book = book();
		int begin = saved();
		// the second page goes on from the first page's last line
		assertTrue(book.substring(0, begin / 2).endsWith(first.get(first.size() - 1) + "\n"));
		assertTrue(book.substring(begin / 2).trim().startsWith(firstText(second)));
		// x 20 turns back; going back from page two returns to offset 0 and redraws the first
		// page.
		tap(read, 20);
		assertEquals(0, saved());
		assertEquals(first, drawn(Read.mNextPageCanvas));
	}

	@Test
	public void firstTurnBackFromMidBookShowsThePageBefore() throws Exception {
		setUpBook();
		prefs().edit().putInt(path() + "begin", book().indexOf("####第五章") * 2).commit();
		Read read = open();
		tap(read, 20);
		// The canvases are labelled so the frame drawn below shows which page lands where.
		shadowOf(Read.mCurPageCanvas).appendDescription("the page turned from");
		shadowOf(Read.mNextPageCanvas).appendDescription("the page before");
		View page = ((ViewGroup) read.findViewById(R.id.readlayout)).getChildAt(0);
		// Moving the clock forward one second lets the page's scroller finish, so computeScroll
		// reaches the end of the slide.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		page.computeScroll();
		Canvas screen = new Canvas();
		page.draw(screen);
		// When the back turn finishes, the page turned from sits off the right edge at x 320, and
		// the page before is drawn last.
		assertTrue(shadowOf(screen).getDescription().contains("the page turned from at (320,0)"));
		assertTrue(shadowOf(screen).getDescription().endsWith("the page before"));
	}

	@Test
	public void pageTurnsOnAfterHelpFromTheMenu() {
		setUpBook();
		Read read = open();
		menu(read);
		click(R.id.booktop3);
		Dialog help = ShadowDialog.getLatestDialog();
		((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0).performClick();
		tap(read, 300);
		// After help is closed from the menu, a forward tap still turns, so saved moves past 0.
		assertTrue(saved() > 0);
	}

	@Test
	public void pageViewShowsThePageTurnedToOnceItHasSlidIn() {
		// Built directly at 320 by 470 with no activity, to test the slide on its own.
		PageWidget view = new PageWidget(RuntimeEnvironment.getApplication(), 320, 470);
		view.setBitmaps(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
				Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		for (float x : new float[] { 300, 20 }) {
			// 300 lies right of the 160 midline and 20 lies left, which decides the expected x
			// below.
			view.calcCornerXY(x, 100);
			view.doTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0));
			view.doTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 100, 0));
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			view.computeScroll();
			Canvas screen = new Canvas();
			view.draw(screen);
			// the page turned from has slid off, to the left for a turn on, to the right for one back
			assertEquals("Bitmap (1 x 1) at (" + (x > 160 ? -320 : 320) + ",0)\nBitmap (2 x 2)",
					shadowOf(screen).getDescription());
		}
	}

	/** Narrow pages of two short lines that break paragraphs: a turn back lands where a turn on began. */
	@Test
	public void pagesTurnedBackBeginWhereTheyBeganTurnedOn() throws Exception {
		setUpBook();
		BookPageFactory pages = new BookPageFactory(45, 100);
		pages.setM_fontSize(16);
		// Opening at offset 0 with such a small page gives many page boundaries to compare.
		pages.openbook(path(), 0);
		String book = book();
		List<Integer> begins = new ArrayList<Integer>();
		do {
			Canvas page = new Canvas();
			pages.onDraw(page);
			// Each page's first text must occur in the book at char begin/2, which proves that
			// begin is the right byte offset.
			assertTrue(book.startsWith(drawn(page).get(0), pages.getM_mbBufBegin() / 2));
			begins.add(pages.getM_mbBufBegin());
			pages.nextPage();
		} while (!pages.islastPage());
		// More than 50 pages, so the walk back crosses many paragraph breaks.
		assertTrue(begins.size() > 50);
		// Each prePage must land exactly on a begin recorded on the way forward, in reverse order,
		// down to index 0.
		for (int i = begins.size() - 2; i >= 0; i--) {
			pages.prePage();
			assertEquals(begins.get(i), (Integer) pages.getM_mbBufBegin());
		}
		// One more turn back ends on the first page.
		pages.prePage();
		assertTrue(pages.isfirstPage());
	}

	@Test
	public void saysSoAtTheFirstAndTheLastPage() throws Exception {
		setUpBook();
		// PayStatus 1 unlocks the later chapters, so forward taps can reach the end without
		// stopping at payment.
		prefs().edit().putInt("PayStatus", 1).commit();
		Read read = open();
		// A back tap on the first page shows a toast instead of turning.
		tap(read, 20);
		assertEquals("当前是第一页", ShadowToast.getTextOfLatestToast());
		// Reset so that the first-page toast does not end the loop at once.
		ShadowToast.reset();
		List<String> page = null;
		// Makes up to 20 forward taps and stops once any toast shows.
		for (int i = 0; i < 20 && ShadowToast.shownToastCount() == 0; i++) {
			List<String> next = drawn(Read.mNextPageCanvas);
			// A tap that draws nothing keeps the previous page, so page holds the last page shown.
			page = next.isEmpty() ? page : next;
			tap(read, 300);
		}
		assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());
		// The last line of that page is the end of the book.
		assertTrue(book().trim().endsWith(page.get(page.size() - 1)));
	}

	@Test
	public void fontSizeIsSetAndKeptWhenItsPanelOpensAgain() {
		setUpBook();
		Read read = open();
		menu(read);
		click(R.id.bookBtn1);
		SeekBar bar = (SeekBar) find(R.id.seekBar1);
		// 320 pixels wide: the size starts at 16
		assertEquals(1, bar.getProgress());
		bar.setProgress(10);
		// Setting progress 10 stores size 25 and redraws the next page at that text size.
		assertEquals(25, prefs().getInt("size", 0));
		assertEquals(25f, shadowOf(Read.mNextPageCanvas).getDrawnTextEvent(1).paint.getTextSize(), 0);
		// Closing and reopening the panel must restore the bar from the stored size.
		click(R.id.bookBtn1);
		click(R.id.bookBtn1);
		assertEquals(10, bar.getProgress());
		assertEquals(25, prefs().getInt("size", 0));
	}

	@Test
	public void nightModeDrawsGreyOnTheNightBackgroundAndIsKept() {
		setUpBook();
		Read read = open();
		menu(read);
		click(R.id.bookBtn2);
		click(R.id.imageBtn2);
		assertNight(Read.mNextPageCanvas);
		// open builds a new reader, which shows that the night setting persisted.
		open();
		assertNight(Read.mCurPageCanvas);
	}

	@Test
	public void backgroundIsDrawnAndKept() {
		setUpBook();
		Read read = open();
		menu(read);
		click(R.id.bookBtn5);
		// The canvas description names the drawable drawn, which shows the chosen background.
		click(R.id.stylebg3);
		assertTrue(shadowOf(Read.mNextPageCanvas).getDescription().contains("drawable/bg3"));
		open();
		assertTrue(shadowOf(Read.mCurPageCanvas).getDescription().contains("drawable/bg3"));
	}

	@Test
	public void bookmarkIsAddedOnceListedAndJumpedTo() {
		setUpBook();
		Read read = open();
		// The second page is the one marked, not the first.
		tap(read, 300);
		List<String> marked = drawn(Read.mNextPageCanvas);
		menu(read);
		click(R.id.bookBtn3);
		click(R.id.imageBtn3_1);
		assertEquals("书签添加成功", ShadowToast.getTextOfLatestToast());
		click(R.id.bookBtn3);
		// Adding the same page again is refused with a different toast.
		click(R.id.imageBtn3_1);
		assertEquals("该书签已存在", ShadowToast.getTextOfLatestToast());
		// Closes the menu, then turns on a page, so the jump back has somewhere to come from.
		menu(read);
		tap(read, 300);

		menu(read);
		click(R.id.bookBtn3);
		click(R.id.imageBtn3_2);
		Dialog marks = ShadowDialog.getLatestDialog();
		ListView list = (ListView) marks.findViewById(R.id.markid);
		// Only one row, so the duplicate add was not stored.
		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The row shows the marked page's first body line.
		assertEquals(firstText(marked), ((TextView) row.findViewById(R.id.markText1)).getText());
		// Clears the history so that the check after the jump sees only what the jump drew.
		drawn(Read.mNextPageCanvas);
		shadowOf(list).performItemClick(0);
		idle();
		assertFalse(marks.isShowing());
		assertEquals(marked, drawn(Read.mNextPageCanvas));
		click(R.id.bookBtn3);
		click(R.id.imageBtn3_2);
		marks = ShadowDialog.getLatestDialog();
		// Back closes the list and leaves the page where the jump put it.
		marks.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertFalse(marks.isShowing());
		assertEquals(marked, drawn(Read.mNextPageCanvas));
	}

	@Test
	public void keepScreenOnLastsUntilTheReaderCloses() {
		setUpBook();
		// With soLight on, the reader holds a wake lock while it is open.
		prefs().edit().putBoolean("soLight", true).commit();
		ActivityController<AppPageActivity> reader = Robolectric.buildActivity(AppPageActivity.class).setup();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// A full close of the reader releases the lock.
		reader.pause().stop().destroy();
		assertFalse(lock.isHeld());
	}

	static void assertNight(Canvas canvas) {
		ShadowCanvas page = shadowOf(canvas);
		// Grey 128,128,128 text on main_bg; text event 1 is the first body line, after the title.
		assertEquals(Color.rgb(128, 128, 128), page.getDrawnTextEvent(1).paint.getColor());
		assertTrue(page.getDescription().contains("drawable/main_bg"));
	}

	static Read open() {
		return Robolectric.buildActivity(AppPageActivity.class).setup().get();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ebConfig", 0);
	}

	static String path() {
		return prefs().getString("path", null);
	}

	/**
	 * -1 when no place has been saved for this book.
	 */
	static int saved() {
		return prefs().getInt(path() + "begin", -1);
	}

	/**
	 * UTF-16BE gives two bytes per char, which is why the tests halve saved offsets and double
	 * char indexes.
	 */
	static String book() throws Exception {
		return new String(Files.readAllBytes(new File(path()).toPath()), "UTF-16BE");
	}

	/**
	 * Skips index 0 (the title) and any empty lines; returns "" when the page has no text after
	 * its title.
	 */
	static String firstText(List<String> page) {
		for (String line : page.subList(1, page.size())) {
			if (line.length() > 0) return line;
		}
		return "";
	}

	/** A tap on the page away from the middle (which opens the menu): left half back, right half on. */
	static void tap(Read read, float x) {
		// Both canvases are cleared first, so drawn sees only what this tap drew.
		shadowOf(Read.mCurPageCanvas).resetCanvasHistory();
		shadowOf(Read.mNextPageCanvas).resetCanvasHistory();
		View page = ((ViewGroup) read.findViewById(R.id.readlayout)).getChildAt(0);
		// The same position and times for down and up make this a tap, not a drag.
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 100, 0));
	}

	static void menu(Read read) {
		// The tests call this a second time to close the menu again.
		read.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
	}

	/** The texts drawn on a page canvas since the last look: the chapter's title, then the lines. */
	static List<String> drawn(Canvas canvas) {
		ShadowCanvas page = shadowOf(canvas);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < page.getTextHistoryCount(); i++) {
			texts.add(page.getDrawnTextEvent(i).text);
		}
		// Clearing the history means the next call returns only text drawn after this one.
		page.resetCanvasHistory();
		return texts;
	}

	/** A view of the menu's panels, which are popup windows. */
	static View find(int id) {
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		// Popups are separate windows, so every root is searched; returns null if no root has the
		// id.
		for (String name : windows.getViewRootNames()) {
			View view = windows.getRootView(name).findViewById(id);
			if (view != null) return view;
		}
		return null;
	}

	static void click(int id) {
		// If no open window has the id, find returns null and this call throws, failing the test
		// at the missing panel.
		find(id).performClick();
	}
}

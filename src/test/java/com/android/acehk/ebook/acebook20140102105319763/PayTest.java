/*
 * Covers the locked eighth chapter. Both the contents and the reader send an unpaid user to
 * PayMethord, and the tests check what each payment outcome does to the stored PayStatus and to
 * the report sent to the server. Purchase.setPaysForTest picks the billing outcome. It is reset
 * after each test so that a paid result cannot carry over into the next one. PayStatus in
 * "ebConfig" is the flag that later taps read: 0 keeps chapter 7 locked, and 1 lets it open in
 * AppPageActivity.
 */
package com.android.acehk.ebook.acebook20140102105319763;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import mm.purchasesdk.Purchase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


public class PayTest extends AppTestSupport {

	@After
	public void billingUnpaidAgain() {
		Purchase.setPaysForTest(false);
	}

	/** Taps a chapter in the contents and returns what that opens. */
	private static Intent tapChapter(int position) {
		// A fresh contents screen on each call, so every tap sees the current PayStatus.
		bookIndex index = Robolectric.buildActivity(bookIndex.class).setup().get();
		((ListView) index.findViewById(R.id.indexId)).performItemClick(null, position, position);
		return shadowOf(index).getNextStartedActivity();
	}

	private static PayMethord payFrom(Intent intent) {
		assertEquals(PayMethord.class.getName(), intent.getComponent().getClassName());
		PayMethord pay = Robolectric.buildActivity(PayMethord.class, intent).setup().get();
		// Pressing recharge runs the purchase; the idle that follows delivers its result to the
		// screen.
		pay.findViewById(R.id.btnRecharge).performClick();
		idle();
		return pay;
	}

	private static int payStatus() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ebConfig", 0).getInt("PayStatus", 0);
	}

	@Test
	public void unpaidLeavesEighthChapterLocked() {
		setUpBook();
		PayMethord pay = payFrom(tapChapter(7));
		assertEquals("价格：2.2元", ((TextView) pay.findViewById(R.id.tvPice)).getText().toString());
		assertEquals("付费未成功，后续章节仍未开启", ShadowToast.getTextOfLatestToast());
		// Unpaid: the screen stays open, PayStatus stays 0 and no payment report is sent.
		assertFalse(pay.isFinishing());
		assertEquals(0, payStatus());
		assertEquals(null, lastRequest("/ace/channelPay.action"));
		// Tapping the chapter again still leads to payment.
		assertEquals(PayMethord.class.getName(), tapChapter(7).getComponent().getClassName());
	}

	@Test
	public void paidOpensEighthChapterAndReportsPayment() {
		setUpBook();
		Purchase.setPaysForTest(true);
		PayMethord pay = payFrom(tapChapter(7));
		// Paid: the pay screen finishes itself and PayStatus becomes 1.
		assertTrue(pay.isFinishing());
		assertEquals(1, payStatus());
		Map<String, String> report = lastRequest("/ace/channelPay.action");
		// The report sends cost, channel and the paid flag as separate request fields.
		assertEquals("2.2", report.get("cost"));
		assertEquals("1", report.get("paychannel"));
		assertEquals("1", report.get("payed"));

		Intent read = tapChapter(7);
		assertEquals(AppPageActivity.class.getName(), read.getComponent().getClassName());
		// The reader receives the chapter position under the extra key "indexNUm"; any other
		// spelling would read -1.
		assertEquals(7, read.getIntExtra("indexNUm", -1));
	}

	/** Turning pages into the 8th chapter unpaid opens the pay screen, and the place stays before it. */
	@Test
	public void turningIntoEighthChapterUnpaidOpensPay() throws Exception {
		setUpBook();
		String book = ReaderTest.book();
		// The reader starts at the byte of chapter seven's title (char index times 2), one chapter
		// before the lock.
		ReaderTest.prefs().edit().putInt(ReaderTest.path() + "begin", book.indexOf("####第七章") * 2).commit();
		Read read = ReaderTest.open();
		Intent next = null;
		// Makes up to ten forward taps and stops at the first activity started.
		for (int i = 0; i < 10 && next == null; i++) {
			ReaderTest.tap(read, 300);
			next = shadowOf(read).getNextStartedActivity();
		}
		assertEquals(PayMethord.class.getName(), next.getComponent().getClassName());
		// The saved place stays before chapter eight's first byte, so the locked text never became
		// the reading place.
		assertTrue(ReaderTest.saved() < book.indexOf("####第八章") * 2);
	}
}

package com.android.acehk.ebook.acebook20140102105319763;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.rallatec.comm.GrobalVar;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Lays out the book as pages that fit the screen at the font size, and draws them. Offsets are
 * byte offsets into the book file, which is in GrobalVar's charset, a UTF-16 one: every
 * character takes two bytes, so offset b is character b / 2 (an odd offset falls back to the
 * character it is in).
 */
public class BookPageFactory {
	/**
	 * Decoded text of the whole book; pageDown and pageUp index it by character, never by byte.
	 */
	private String m_strText = "";
	/**
	 * Byte length of the file, the bound every offset is clamped to or checked against.
	 */
	private int m_mbBufLen = 0;
	// The page shown runs from m_mbBufBegin up to m_mbBufEnd.
	private int m_mbBufBegin = 0;
	private int m_mbBufEnd = 0;
	// Where the page before the last turn began.
	private int m_mbBufPre = 0;
	private Vector<String> m_lines = new Vector<String>();
	private int m_fontSize = 24;
	// Drawn when no background bitmap is set.
	private int m_backColor = 0xfff5efdc;
	private Bitmap m_book_bg = null;
	private int marginWidth = 15;
	private int marginHeight = 20;
	private int mWidth;
	private int mHeight;
	private int mLineCount;
	private boolean m_isfirstPage, m_islastPage;
	private Paint mPaint;
	private Paint mTitlePaint;
	// The chapters' starts and titles; the page's chapter is shown above its lines.
	private ArrayList<Integer> m_ilist = null;
	private ArrayList<String> m_slist = null;

	public BookPageFactory(int w, int h) {
		mWidth = w;
		mHeight = h;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTitlePaint.setTextSize(12);
		// This also sets mLineCount from mHeight, so mHeight has to be assigned before this call.
		setM_fontSize(m_fontSize);
		setM_textColor(Color.BLACK);
	}

	public void openbook(String path, int begin) throws IOException {
		// The whole file is read into memory at once, sized by its length in bytes.
		byte[] buf = new byte[(int) new File(path).length()];
		DataInputStream in = new DataInputStream(new FileInputStream(path));
		in.readFully(buf);
		in.close();
		m_strText = new String(buf, GrobalVar.getCharsetName());
		m_mbBufLen = buf.length;
		m_mbBufBegin = begin;
		m_mbBufEnd = begin;
	}

	/**
	 * Lays out the page that starts at m_mbBufBegin: paragraph by paragraph, each broken into
	 * lines that fit the width, until the page is full; m_mbBufEnd is set after its last
	 * character.
	 */
	private void pageDown() {
		m_lines.clear();
		// Here i is a character index; the page ends at the character where i stops.
		int i = m_mbBufBegin / 2;
		while (m_lines.size() < mLineCount && i < m_strText.length()) {
			int end = m_strText.indexOf('\n', i);
			if (end < 0) {
				end = m_strText.length();
			}
			// A line end right at i is an empty paragraph; it still takes one blank line on the
			// page.
			if (i == end) {
				m_lines.add("");
			}
			// A paragraph too long for the page stops midway, and the next page begins inside it
			// at i.
			while (i < end && m_lines.size() < mLineCount) {
				int j = lineEnd(i, end);
				m_lines.add(m_strText.substring(i, j));
				i = j;
			}
			// A paragraph laid out to its end is passed with its line end.
			if (i == end) {
				i++;
			}
		}
		// For the last paragraph with no line end, i passes the text by one. For example, in a
		// 100-byte file of 50 characters, i ends at 51 and 102 is clamped to 100.
		m_mbBufEnd = Math.min(i * 2, m_mbBufLen);
	}

	/**
	 * Where the line that starts at character i of a paragraph ending at end ends: as many
	 * characters as fit the width, and at least one.
	 */
	private int lineEnd(int i, int end) {
		// Starting at i + 1 takes at least one character, even one wider than the line, so
		// pageDown always moves forward.
		int j = i + 1;
		// This measures characters i to j inclusive. With a width of 480 and a margin of 15, a
		// line holds up to 450 pixels.
		while (j < end && mPaint.measureText(m_strText, i, j + 1) <= mWidth - marginWidth * 2) {
			j++;
		}
		return j;
	}

	/**
	 * Moves m_mbBufBegin back one page: the paragraphs before it are broken into lines as
	 * pageDown would, last paragraph first, and the page begins a page of lines back.
	 */
	private void pageUp() {
		int i = m_mbBufBegin / 2;
		Vector<Integer> starts = new Vector<Integer>();
		while (starts.size() < mLineCount && i > 0) {
			// If the character before i is a line end, the paragraph before ends there. Otherwise
			// the page began inside a paragraph, which is cut at i.
			int end = m_strText.charAt(i - 1) == '\n' ? i - 1 : i;
			// When no line end is found, lastIndexOf gives -1, so start falls to 0 at the book's
			// start.
			int start = m_strText.lastIndexOf('\n', end - 1) + 1;
			Vector<Integer> para = new Vector<Integer>();
			int j = start;
			// The do-while gives an empty paragraph one line start, as pageDown gives it one blank
			// line.
			do {
				para.add(j);
				j = lineEnd(j, end);
			} while (j < end);
			starts.addAll(0, para);
			i = start;
		}
		// For example, with 20 lines per page and 23 starts collected, the page begins at
		// starts[3]. With fewer, the book's start was reached and the page begins at i.
		m_mbBufBegin = starts.size() > mLineCount ? starts.get(starts.size()
				- mLineCount) * 2 : i * 2;
	}

	public void onDraw(Canvas c) {
		// Lines are laid out on demand, after setM_mbBufBegin clears them or before the first
		// turn.
		if (m_lines.size() == 0) {
			pageDown();
		}
		if (m_book_bg == null) {
			c.drawColor(m_backColor);
		} else {
			c.drawBitmap(m_book_bg, null, new Rect(0, 0, mWidth, mHeight), null);
		}
		if (m_slist != null) {
			// Finds the last chapter starting at or before the page. It stops at 0, so text before
			// the first chapter shows its title.
			int item = m_ilist.size() - 1;
			while (item > 0 && m_ilist.get(item) > m_mbBufBegin) {
				item--;
			}
			c.drawText(m_slist.get(item), marginWidth, marginHeight - 4, mTitlePaint);
		}
		int y = marginHeight;
		for (String line : m_lines) {
			// Each line is one and a half font sizes high, the same step setM_fontSize divides the
			// height by.
			y += m_fontSize * 3 / 2;
			c.drawText(line, marginWidth, y, mPaint);
		}
	}

	public void nextPage() throws IOException {
		if (m_mbBufEnd >= m_mbBufLen) {
			m_islastPage = true;
			return;
		}
		m_islastPage = false;
		m_mbBufPre = m_mbBufBegin;
		m_mbBufBegin = m_mbBufEnd;
		pageDown();
	}

	public void prePage() throws IOException {
		if (m_mbBufBegin <= 0) {
			m_isfirstPage = true;
			return;
		}
		m_isfirstPage = false;
		// In both directions m_mbBufPre keeps the begin turned from.
		m_mbBufPre = m_mbBufBegin;
		// pageUp moves only the begin; pageDown then lays out the lines and sets m_mbBufEnd.
		pageUp();
		pageDown();
	}

	public void currentPage() throws IOException {
		pageDown();
	}

	public boolean isfirstPage() {
		return m_isfirstPage;
	}

	public boolean islastPage() {
		return m_islastPage;
	}

	public int getM_mbBufBegin() {
		return m_mbBufBegin;
	}

	/** Moves the page to begin; it is laid out from there when it is next drawn or turned. */
	public void setM_mbBufBegin(int begin) {
		m_mbBufBegin = begin;
		m_lines.clear();
	}

	public void setM_mbBufEnd(int end) {
		m_mbBufEnd = end;
	}

	public int getM_mbBufPre() {
		return m_mbBufPre;
	}

	public int getM_mbBufLen() {
		return m_mbBufLen;
	}

	/** The page's first line that has text, which a bookmark keeps as its word. */
	public String getFirstLineText() {
		for (String line : m_lines) {
			if (line.trim().length() > 0) {
				return line;
			}
		}
		return "";
	}

	public void setM_fontSize(int size) {
		m_fontSize = size;
		mPaint.setTextSize(size);
		// For example, a height of 800 with margins of 20 at size 24 gives 760 / 36 = 21 lines,
		// rounded down.
		mLineCount = (mHeight - marginHeight * 2) / (size * 3 / 2);
	}

	public void setM_textColor(int color) {
		mPaint.setColor(color);
		mTitlePaint.setColor(color);
	}

	public void setBgBitmap(Bitmap bg) {
		m_book_bg = bg;
	}

	public void setIlist(ArrayList<Integer> ilist) {
		m_ilist = ilist;
	}

	public void setSlist(ArrayList<String> slist) {
		m_slist = slist;
	}
}

package com.android.acehk.ebook.acebook20140102105319763;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.IOException;
import java.util.ArrayList;

// SKELETON: to be written
public class BookPageFactory {
	public BookPageFactory(int w, int h) {
	}
	public void openbook(String path, int begin) throws IOException {
	}
	public void onDraw(Canvas c) {
	}
	public void nextPage() throws IOException {
	}
	public void prePage() throws IOException {
	}
	public void currentPage() throws IOException {
	}
	public boolean isfirstPage() {
		return false;
	}
	public boolean islastPage() {
		return false;
	}
	public int getM_mbBufBegin() {
		return 0;
	}
	public void setM_mbBufBegin(int begin) {
	}
	public void setM_mbBufEnd(int end) {
	}
	public int getM_mbBufPre() {
		return 0;
	}
	public int getM_mbBufLen() {
		return 0;
	}
	public String getFirstLineText() {
		return "";
	}
	public void setM_fontSize(int size) {
	}
	public void setM_textColor(int color) {
	}
	public void setBgBitmap(Bitmap bg) {
	}
	public void setIlist(ArrayList<Integer> ilist) {
	}
	public void setSlist(ArrayList<String> slist) {
	}
}

package com.android.acehk.ebook.acebook20140102105319763;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

// SKELETON: to be written
public class PageWidget extends View {
	public PageWidget(Context context, int w, int h) {
		super(context);
	}
	public boolean doTouchEvent(MotionEvent event) {
		return false;
	}
	public void calcCornerXY(float x, float y) {
	}
	public boolean DragToRight() {
		return false;
	}
	public void abortAnimation() {
	}
	public void setBitmaps(Bitmap cur, Bitmap next) {
	}
}

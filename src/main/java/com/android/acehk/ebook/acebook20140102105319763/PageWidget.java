package com.android.acehk.ebook.acebook20140102105319763;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * The page view. It shows the page turned to; a turn slides the page turned from off the screen,
 * to the left for a turn forward and to the right for a turn back, with the page turned to
 * beside it, and a release finishes the slide.
 */
public class PageWidget extends View {
	private int mWidth;
	private Bitmap mCurPageBitmap = null;
	private Bitmap mNextPageBitmap = null;
	// Where the touch began.
	private float mTouchX = 0;
	// How far the page turned from has slid: 0 as a turn begins, -width or width once it is done.
	private int mSlideX;
	// True from the press that began a turn to its release.
	private boolean mTurning = false;
	private Scroller mScroller;

	public PageWidget(Context context, int w, int h) {
		super(context);
		mWidth = w;
		// This starts as a finished forward turn, with the current bitmap off screen to the left
		// and the next one in place.
		mSlideX = -w;
		mScroller = new Scroller(context);
	}

	/**
	 * Follows a turn that the caller has begun with a press: the page slides with the finger, only
	 * the way of the turn, and the release lets it slide the rest of the way.
	 */
	public boolean doTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mTurning = true;
			mSlideX = 0;
		} else if (mTurning) {
			// The offset runs from the touch start and is clamped so the page moves only the
			// turn's way.
			mSlideX = (int) (event.getX() - mTouchX);
			mSlideX = DragToRight() ? Math.max(0, mSlideX) : Math.min(0, mSlideX);
			if (event.getAction() != MotionEvent.ACTION_MOVE) {
				mTurning = false;
				// This slides from where the finger let go to plus or minus the width over 300 ms,
				// and computeScroll follows it frame by frame.
				mScroller.startScroll(mSlideX, 0, (DragToRight() ? mWidth : -mWidth)
						- mSlideX, 0, 300);
			}
		}
		postInvalidate();
		return true;
	}

	@Override
	public void computeScroll() {
		// This is false once the slide is finished, which ends the redraws.
		if (mScroller.computeScrollOffset()) {
			mSlideX = mScroller.getCurrX();
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(mCurPageBitmap, mSlideX, 0, null);
		// The next bitmap sits against the current one on the side it comes in from; at a slide of
		// 0 it is a width off screen to the right.
		canvas.drawBitmap(mNextPageBitmap, mSlideX > 0 ? mSlideX - mWidth : mSlideX + mWidth, 0,
				null);
	}

	public void calcCornerXY(float x, float y) {
		mTouchX = x;
	}

	/** A touch that began on the left half turns back. */
	public boolean DragToRight() {
		// For example, with a width of 480, a touch at x of 240 or less turns back.
		return mTouchX <= mWidth / 2;
	}

	/** Ends a running slide at its end, the page turned to in place. */
	public void abortAnimation() {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
			// This jumps to the slide's end, so a new turn starts from a finished page.
			mSlideX = mScroller.getFinalX();
		}
	}

	public void setBitmaps(Bitmap cur, Bitmap next) {
		mCurPageBitmap = cur;
		mNextPageBitmap = next;
	}
}

package com.android.acehk.ebook.acebook20140102105319763;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenix.mobileace.AceStat;
import com.vallenix.mobileace.StatVar;
import com.chinaMobile.MobileAgent;
import com.rallatec.comm.BillKey;
import com.rallatec.comm.GrobalVar;
import com.utils.ace.GetCachedData;
import com.utils.ace.ImageDownloader;
import com.utils.ace.OnImageDownload;
import com.utils.ace.Util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import mm.purchasesdk.Purchase;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class Read extends Activity implements OnClickListener,
		OnSeekBarChangeListener {
	private static final String TAG = "Read2";
	public static Purchase purchase;
	protected int jumpPage;
	/**
	 * Static, and replaced in each onCreate with canvases over this activity's two page bitmaps:
	 * onDraw calls paint the page being left into the first and the page being turned to into the
	 * second.
	 */
	public static Canvas mCurPageCanvas, mNextPageCanvas;
	/**
	 * toolIndex is the bottom-menu tab just tapped (1 to 5); setToolPop compares it with
	 * lastToolIndex to tell a repeated tap, which toggles the tool row, from a switch to another
	 * tab.
	 */
	private int toolIndex = 0;
	private int lastToolIndex = 0;
	private String ccc = null;
	protected long count = 1;
	/**
	 * Buffer offset of the first character of the page on screen, copied from the factory after
	 * every move; it is static, so it is shared by every instance of this activity and survives
	 * between them in the same process.
	 */
	private static int begin = 0;
	/**
	 * First line of the current page, refreshed together with begin and stored as the text of a
	 * new bookmark.
	 */
	private static String word = "";
	private MarkDialog mDialog = null;
	private Readhelp helpDialog = null;
	private SharedPreferences.Editor editor;
	private Context mContext = null;
	protected int PAGE = 1;
	/**
	 * True while the menu popups are up; in that state a touch outside the centre box is swallowed
	 * and does not turn the page.
	 */
	private Boolean show = false;

	/**
	 * Font size handed to the factory; onCreate replaces it with the stored "size" value, and
	 * setSize stores the size already multiplied by the width factor.
	 */
	private int size = 30;

	/**
	 * slist and ilist are parallel lists of index titles and their start offsets in the book
	 * buffer, in query order; both stay null until queryItem finds at least one row.
	 */
	private ArrayList<String> slist = null;
	private ArrayList<Integer> ilist = null;
	private PowerManager powerManager = null;
	private WakeLock wakeLock = null;
	int screenWidth;
	/**
	 * Default font size scaled from a 480-pixel-wide reference: a 720-pixel-wide screen gives 720
	 * * 25 / 480 = 37.
	 */
	int defaultSize = 0;
	/**
	 * Cached payment flag; 1 means paid, and every gate rereads "PayStatus" before testing it so a
	 * purchase made elsewhere takes effect at once.
	 */
	private int isPayed = 0;
	/**
	 * Set once a recommended-book JSON string has been handed to the parser, whether or not it
	 * parsed; while true, showEbookAd neither reads the cache nor sends a request, and a failed
	 * load sets it back to false.
	 */
	private boolean requestSuccess = false;
	/**
	 * Recommended books parsed from the JSON list; entries are only appended here, and the menu
	 * uses the first three.
	 */
	private List<AdBookInfo> adBookList = new ArrayList<AdBookInfo>();

	private View adMenuLayout;
	private View moreEbook;
	private View moreEbookTx;
	private ImageView eBook1;
	private ImageView eBook2;
	private ImageView eBook3;
	private TextView bookNameTx1;
	private TextView bookNameTx2;
	private TextView bookNameTx3;
	/**
	 * Cycle position 0 to 3, chosen before each ad popup display to pick its animation style, and
	 * advanced by changeColor to pick the next background image.
	 */
	private int changeColor = 0;
	/**
	 * HTTP status of the last share post, written on the worker thread in postShare and read in
	 * onPostExecute.
	 */
	private int statusCode = 0;
	/**
	 * Measured height of the bottom menu, used as the y offset so the ad popup sits directly above
	 * it.
	 */
	private int showHeight = 0;
	private GetCachedData ccd;
	private String apkName = "";
	/**
	 * Copied from GrobalVar.adBookFlag when the popups are built; the ad popup is shown or hidden
	 * only when it equals "1".
	 */
	private String bookBannerFlag = "";
	AceStat aceStat = null;
	String sharecontent = "";
	String shareString = "";
	/**
	 * Guards the share button so that a second tap does nothing until ShareAppTask.onPostExecute
	 * clears it.
	 */
	boolean isSharing = false;
	boolean isSuccessReg = false;

	/**
	 * Reads the chapter index from the "indexhelper" table into slist and ilist. The single column
	 * string is placed as written into the SELECT list, so each row returns both the word and
	 * begin columns.
	 */
	public void queryItem() {
		IndexHelper indexHelper = new IndexHelper(this);
		SQLiteDatabase db = indexHelper.getReadableDatabase();
		String[] col = { "word,begin" };
		Cursor cur = db.query("indexhelper", col, null, null, null, null, null);
		int num = cur.getCount();
		// Rows are read in query order, which is assumed to be chapter order; the lists stay null
		// when the table is empty, so later lookups such as getItemIndex depend on at least one row
		// existing.
		if (num != 0) {
			int indexNum = 0;
			slist = new ArrayList<String>();
			ilist = new ArrayList<Integer>();
			String indexWord;
			int indexBegin;
			while (cur.moveToNext()) {
				indexNum += 1;
				indexWord = cur.getString(cur.getColumnIndex("word"));
				indexBegin = cur.getInt(cur.getColumnIndex("begin"));
				slist.add(indexWord);
				ilist.add(indexBegin);

				// The start offset of the eighth index row is published as the global pay
				// boundary; a book with fewer than eight rows never reaches this call.
				if (indexNum == 8) {
					GrobalVar.setmPayBegin(indexBegin);
				}
			}
		}
		db.close();
		cur.close();
	}

	/**
	 * Reading height equals the screen height; touches below readHeight are ignored by the
	 * page-turn handler.
	 */
	int screenHeight;
	int readHeight;

	RelativeLayout rlayout;

	/**
	 * Builds the reading screen: two page bitmaps and the curl widget, every popup, and the touch
	 * handler. It then restores font size, brightness, night mode, background and the saved page
	 * from "ebConfig", opens the book at that offset, and shows the help overlay on first use. The
	 * order matters: sp must be loaded before getSize and getLight, and queryItem must finish
	 * before the factory receives the index lists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView, which runs further down.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is only created here; it is acquired only while the "soLight" preference is
		// true, and each acquisition carries a 600000 ms (ten minute) timeout.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"My Lock");

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mContext = this;

		// Screen dimensions come from values stored in GrobalVar rather than from the current
		// display metrics.
		screenWidth = GrobalVar.getScreenWidth();
		screenHeight = GrobalVar.getScreenheight();
		readHeight = screenHeight;
		defaultSize = (screenWidth * 25) / 480;
		// Each ARGB_8888 bitmap takes four bytes per pixel, so a 480 x 800 screen costs 1,536,000
		// bytes per page.
		mCurPageBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
				Bitmap.Config.ARGB_8888);
		mNextPageBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
				Bitmap.Config.ARGB_8888);
		mCurPageCanvas = new Canvas(mCurPageBitmap);
		mNextPageCanvas = new Canvas(mNextPageBitmap);

		// The widget is added to the inflated layout by code, so it has to be attached after
		// setContentView.
		mPageWidget = new PageWidget(this, screenWidth, readHeight);
		setContentView(R.layout.read);
		rlayout = (RelativeLayout) findViewById(R.id.readlayout);
		rlayout.addView(mPageWidget);
		sp = this.getSharedPreferences("ebConfig", MODE_PRIVATE);
		bookPath = sp.getString("path", null);
		isPayed = sp.getInt("PayStatus", 0);

		// setPop creates every PopupWindow and its inflated view; nothing may show or dismiss a
		// popup before this call.
		setPop();

		// Both sides start on the current page, because no turn has been drawn yet.
		mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
		mPageWidget.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				boolean ret = false;
				// Centre box test on touch-down, sized from 800 x 480 reference fractions: on a
				// 480 x 800 screen it spans y 260 to 540 and x 160 to 320. A hit toggles the menus
				// and skips the page turn.
				if (e.getAction() == MotionEvent.ACTION_DOWN
						&& e.getY() > screenHeight / 2 - screenHeight * 140
								/ 800
						&& e.getY() < screenHeight / 2 + screenHeight * 140
								/ 800 && e.getX() > screenWidth / 2 - screenWidth
						* 80 / 480 && e.getX() < screenWidth / 2 + screenWidth
						* 80 / 480) {
					showPopWindow();
				} else {
					if (v == mPageWidget) {

						// The empty branch makes every touch outside the box return false while
						// the menus are open.
						if (show) {
						} else {
							if (e.getAction() == MotionEvent.ACTION_DOWN) {

								if (e.getY() > readHeight)
									return ret;

								// Any running curl is stopped, the drag corner is taken from the
								// touch point, and the page being left is drawn before the factory
								// moves, so the current bitmap still holds the old page.
								mPageWidget.abortAnimation();
								mPageWidget.calcCornerXY(e.getX(), e.getY());
								pagefactory.onDraw(mCurPageCanvas);

								// DragToRight, derived from the corner just computed, selects a
								// backward turn; every other touch-down turns forward.
								if (mPageWidget.DragToRight()) {

									boolean soLight = sp.getBoolean("soLight",
											false);
									if (soLight) {

										// Releasing and reacquiring restarts the ten-minute
										// keep-awake timeout on every page turn.
										if (wakeLock.isHeld()) {
											wakeLock.release();
										}
										if (!wakeLock.isHeld()) {
											wakeLock.acquire(600000);
										}
									}

									try {
										// begin and word are taken from the factory even when
										// prePage could not move, so they describe whatever page
										// it reports after the call.
										pagefactory.prePage();
										begin = pagefactory.getM_mbBufBegin();
										word = pagefactory.getFirstLineText();
									} catch (IOException e1) {
										Log.e(TAG, "onTouch->prePage error", e1);
									}
									// On the first page the toast replaces the animation and the
									// touch is not consumed.
									if (pagefactory.isfirstPage()) {
										Toast.makeText(mContext, "当前是第一页",
												Toast.LENGTH_SHORT).show();
										return ret;
									}

									pagefactory.onDraw(mNextPageCanvas);

									// Pay gate for backward turns: with an index list of offsets,
									// getItemIndex(begin) returning 7 or more (8 <= 7 + 1) opens
									// the payment screen and cancels the animation. Unlike
									// checkPay, this path leaves the factory on the page it moved
									// to.
									isPayed = sp.getInt("PayStatus", 0);
									if (isPayed != 1) {
										GrobalVar.mCurItem = getItemIndex(begin);
										if (8 <= GrobalVar.mCurItem + 1) {
											dialog();
											return ret;
										}
									}
									mPageWidget.setBitmaps(mCurPageBitmap,
											mNextPageBitmap);
								} else {

									boolean soLight = sp.getBoolean("soLight",
											false);
									if (soLight) {
										if (wakeLock.isHeld()) {
											wakeLock.release();
										}
										if (!wakeLock.isHeld()) {
											wakeLock.acquire(600000);
										}
									}

									try {

										pagefactory.nextPage();
										begin = pagefactory.getM_mbBufBegin();
										word = pagefactory.getFirstLineText();

									} catch (IOException e1) {
										Log.e(TAG, "onTouch->nextPage error", e1);
									}
									// islastPage is asked after nextPage, so reaching the end
									// shows the toast and skips the animation.
									if (pagefactory.islastPage()) {
										Toast.makeText(mContext, "已经是最后一页了",
												Toast.LENGTH_SHORT).show();
										return ret;
									}
									// checkPay both opens the payment screen and moves the factory
									// back to the previous page start before the turn is
									// cancelled.
									if (checkPay(begin)) {
										return ret;
									}
									pagefactory.onDraw(mNextPageCanvas);
									mPageWidget.setBitmaps(mCurPageBitmap,
											mNextPageBitmap);

								}
							}
							// Every event that gets this far is saved under bookPath + "begin",
							// including the move and up events of a drag, which skip the block
							// above.
							sp.edit().putInt(bookPath + "begin", begin)
									.commit();
							// The widget runs the curl from the sequence of touch events; its
							// return value tells the system whether this touch was consumed.
							ret = mPageWidget.doTouchEvent(e);
						}

					}
				}
				return ret;
			}
		});
		// This single editor is shared by setLight, setSize, bkg and the night toggle; each of
		// them commits its own writes.
		editor = sp.edit();
		getSize();
		getLight();

		count = sp.getLong(bookPath + "count", 1);
		lp = getWindow().getAttributes();
		// Brightness is light / 10 with a floor of 0.01: light 5 gives 0.5, and light 0 gives 0.01
		// rather than a black screen.
		lp.screenBrightness = ((float) light) / 10.0f < 0.01f ? 0.01f
				: ((float) light) / 10.0f;
		getWindow().setAttributes(lp);
		// The factory lays out pages for the same width and height as the bitmaps it will draw
		// into.
		pagefactory = new BookPageFactory(screenWidth, readHeight);
		// The index lists must be loaded before the factory receives them, and before the first
		// page turn calls getItemIndex.
		queryItem();
		pagefactory.setIlist(ilist);
		pagefactory.setSlist(slist);
		// isNight is the Boolean loaded by getLight above and is unboxed here; night mode always
		// uses the same dark background with grey text.
		if (isNight) {
			pagefactory.setBgBitmap(BitmapFactory.decodeResource(
					this.getResources(), R.drawable.main_bg));
			pagefactory.setM_textColor(Color.rgb(128, 128, 128));
		} else {
			// Stored background index 0 to 8 picks one drawable; any other value leaves the
			// factory's own default background.
			int bkg = sp.getInt("bkg", 0);

			switch (bkg) {
			case 0:
				pagefactory.setBgBitmap(BitmapFactory.decodeResource(
						this.getResources(), R.drawable.bg));
				break;
			case 1:
				pagefactory.setBgBitmap(BitmapFactory.decodeResource(
						this.getResources(), R.drawable.bg1));
				break;
			case 2:
				pagefactory.setBgBitmap(BitmapFactory.decodeResource(
						this.getResources(), R.drawable.bg2));
				break;
			case 3:
				pagefactory.setBgBitmap(BitmapFactory.decodeResource(
						this.getResources(), R.drawable.bg3));
				break;
			case 4:
				pagefactory.setBgBitmap(BitmapFactory.decodeResource(
						this.getResources(), R.drawable.bg4));
				break;
			case 5:
				pagefactory.setBgBitmap(BitmapFactory.decodeResource(
						this.getResources(), R.drawable.bg5));
				break;
			case 6:
				pagefactory.setBgBitmap(BitmapFactory.decodeResource(
						this.getResources(), R.drawable.bg6));
				break;
			case 7:
				pagefactory.setBgBitmap(BitmapFactory.decodeResource(
						this.getResources(), R.drawable.bg7));
				break;
			case 8:
				pagefactory.setBgBitmap(BitmapFactory.decodeResource(
						this.getResources(), R.drawable.bg8));
				break;

			}

			pagefactory.setM_textColor(Color.rgb(28, 28, 28));
		}
		// The saved offset for this book, or 0 the first time it is opened.
		begin = sp.getInt(bookPath + "begin", 0);
		try {
			pagefactory.openbook(bookPath, begin);
			// The font size is set after openbook and before the first draw, so the first page is
			// laid out at the stored size.
			pagefactory.setM_fontSize(size);
			pagefactory.onDraw(mCurPageCanvas);

		} catch (IOException e1) {
			Log.e(TAG, "打开电子书失败", e1);
			Toast.makeText(this, "打开电子书失败", Toast.LENGTH_SHORT).show();
		}

		markhelper = new MarkHelper(this);// 书签的sql数据库
		// The help overlay shows only while "isHelp" is still true, and the flag is cleared
		// straight after, so it appears on the first launch only.
		boolean isHelp = sp.getBoolean("isHelp", true);

		if (isHelp) {
			helpDialog = new Readhelp(this, R.style.no_title_full_screen);
			Window window = helpDialog.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.alpha = 0.7f; // 透明度
			window.setAttributes(lp);
			helpDialog.setCancelable(false);
			helpDialog.show();
		}
		sp.edit().putBoolean("isHelp", false).commit();
		boolean soLight = sp.getBoolean("soLight", false);
		// Applies the stored keep-screen-on choice at start: acquire with the ten-minute timeout,
		// or release a lock still held.
		if (soLight) {

			if (!wakeLock.isHeld()) {
				wakeLock.acquire(600000);
			}
		} else {

			if (wakeLock.isHeld()) {
				wakeLock.release();
			}

		}

		// AceStat is created last; onResume, which uses it, runs after onCreate returns.
		aceStat = new AceStat(this);

	}

	private void initScreenDisplay() {

		// Stores the display size in GrobalVar together with the diagonal in inches, which is the
		// pixel diagonal divided by 160 * density. For example, 480 x 800 at density 1.5 gives
		// about 933 / 240 = 3.89.
		DisplayMetrics dMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dMetrics);

		int width = dMetrics.widthPixels;
		GrobalVar.setScreenWidth(width);
		float density = dMetrics.density;
		int height = dMetrics.heightPixels;
		GrobalVar.setScreenheight(height);
		float screenSize = (float) (Math.sqrt(Math.pow(width, 2)
				+ Math.pow(height, 2)) / (160 * density));
		GrobalVar.setScreenSize(screenSize);
		getWindow().setFormat(PixelFormat.RGBA_8888);

	}

	/**
	 * Returns true, after opening the payment screen, when the reader has not paid and
	 * special_begin lies in the eighth index entry or later. In that case begin is rewound to the
	 * previous page start (getM_mbBufPre) and written back into the factory, so the locked page
	 * does not become the current position; otherwise it returns false and changes nothing.
	 */
	public boolean checkPay(int special_begin) {
		isPayed = sp.getInt("PayStatus", 0);

		if (isPayed != 1) {
			GrobalVar.mCurItem = getItemIndex(special_begin);
			if (8 <= GrobalVar.mCurItem + 1) {
				dialog();
				begin = pagefactory.getM_mbBufPre();
				pagefactory.setM_mbBufBegin(begin);
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps a buffer offset to the zero-based index entry containing it, using ilist, which must be
	 * non-null. The loop stops at the first later entry whose start is at or past the position,
	 * and the check after the loop takes the entry before it. For starts [0, 100, 200], position
	 * 150 stops at i = 2 and returns 1; position 250 runs the loop to i = 3 and returns 2;
	 * position 0 breaks at i = 0 and returns 0.
	 */
	public int getItemIndex(int position) {
		int i;
		int preIndex = 0;
		for (i = 0; i < ilist.size(); i++) {
			if (ilist.get(0) >= position) {
				preIndex = 0;
				break;
			} else {
				if (ilist.get(i) >= position && i != 0) {
					preIndex = i;
					break;
				} else {
					preIndex = 0;
				}
			}
		}
		if (i > 0) {
			if (position >= ilist.get(i - 1)) {
				preIndex = i - 1;
			}
		}
		return preIndex;
	}

	/**
	 * Releases the page bitmaps' pixel memory and the wake lock when the activity is torn down;
	 * the isRecycled checks keep a bitmap from being recycled twice.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		pagefactory = null;
		mPageWidget = null;
		if (!mCurPageBitmap.isRecycled()) {
			mCurPageBitmap.recycle();
		}
		if (!mNextPageBitmap.isRecycled()) {
			mNextPageBitmap.recycle();
		}
		// keep-screen-on ends with the reader
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		// AceStat receives its pause call here rather than in onPause.
		aceStat.onPause();
		this.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Android Report
		MobileAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Android Report
		MobileAgent.onResume(this);
		aceStat.onResume();
	}

	/**
	 * Back closes the menus if they are open, and otherwise finishes the reader.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 特殊处理，处理退出
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (ccc == null) {
				// With the menus up, Back clears the not-fullscreen flag and dismisses every
				// popup, including the tool rows and the ad popup, instead of leaving.
				if (show) {

					popDismiss();
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					show = false;
					mleftWindow.dismiss();
					mtopWindow.dismiss();
					mPopupWindow.dismiss();
					hideEbookAd();
				} else {
					finish();
				}
			} else if (ccc.equals("ccc")) {
				finish();
			} else {
				if (show) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					show = false;
					mleftWindow.dismiss();
					mtopWindow.dismiss();
					mPopupWindow.dismiss();
					popDismiss();
					hideEbookAd();
				} else {
					finish();
				}
			}
		}

		// Back is consumed here; every other key goes on to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * The hardware menu key toggles the same popup set as a centre tap; showing it adds
	 * FLAG_FORCE_NOT_FULLSCREEN, which brings the status bar back while the menus are open.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (show) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				show = false;
				mleftWindow.dismiss();
				mtopWindow.dismiss();
				mPopupWindow.dismiss();
				popDismiss();
				hideEbookAd();
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				show = true;
				pop();

			}

		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Hides every menu popup, returns to plain fullscreen and marks the menus as closed; used by
	 * the jump buttons and before the help overlay.
	 */
	private void clear() {
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		show = false;
		mleftWindow.dismiss();
		mtopWindow.dismiss();
		mPopupWindow.dismiss();
		hideEbookAd();
		popDismiss();
	}

	private void getLight() {// 从配置中获取保存的亮度与夜间模式
		// Brightness defaults to 5 on the 1-based scale, and night mode defaults to off.
		light = sp.getInt("light", 5);
		isNight = sp.getBoolean("night", false);
	}

	private void getSize() {// 字体数据
		// Before the font panel has been used, the width-scaled defaultSize applies.
		size = sp.getInt("size", defaultSize);
	}

	/**
	 * Toggles the menus on each call, using show as the single record of whether they are open.
	 */
	public void showPopWindow() {
		if (show) {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			show = false;
			mleftWindow.dismiss();
			mtopWindow.dismiss();
			mPopupWindow.dismiss();
			popDismiss();
			hideEbookAd();
		} else {

			getWindow()
					.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			show = true;
			pop();
		}
	}

	/**
	 * Single click dispatcher for the bottom tabs, background swatches, night switch, bookmark
	 * buttons, jump buttons and top night icon; ids outside these cases are ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		// Each tab only records its number and lets setToolPop decide whether to open, switch or
		// close the tool row.
		case R.id.bookBtn1:
			toolIndex = 1;
			setToolPop(toolIndex);
			break;
		case R.id.bookBtn2:
			toolIndex = 2;
			setToolPop(toolIndex);
			break;

		case R.id.bookBtn3:
			toolIndex = 3;
			setToolPop(toolIndex);
			break;
		case R.id.bookBtn4:

			toolIndex = 4;
			setToolPop(toolIndex);
			break;
		case R.id.bookBtn5:

			toolIndex = 5;
			setToolPop(toolIndex);
			break;

		// Each background swatch sets day text colour, stores its index in "bkg", then calls
		// bkg(), which also forces day mode and redraws from the current offset.
		case R.id.stylebg:
			pagefactory.setM_textColor(Color.rgb(28, 28, 28));
			pagefactory.setBgBitmap(BitmapFactory.decodeResource(
					this.getResources(), R.drawable.bg));
			sp.edit().putInt("bkg", 0).commit();

			bkg();
			break;
		case R.id.stylebg1:
			pagefactory.setM_textColor(Color.rgb(28, 28, 28));
			pagefactory.setBgBitmap(BitmapFactory.decodeResource(
					this.getResources(), R.drawable.bg1));
			sp.edit().putInt("bkg", 1).commit();

			bkg();
			break;
		case R.id.stylebg2:
			pagefactory.setM_textColor(Color.rgb(28, 28, 28));
			pagefactory.setBgBitmap(BitmapFactory.decodeResource(
					this.getResources(), R.drawable.bg2));
			sp.edit().putInt("bkg", 2).commit();
			bkg();

			break;
		case R.id.stylebg3:
			pagefactory.setM_textColor(Color.rgb(28, 28, 28));
			pagefactory.setBgBitmap(BitmapFactory.decodeResource(
					this.getResources(), R.drawable.bg3));
			sp.edit().putInt("bkg", 3).commit();

			bkg();
			break;
		case R.id.stylebg4:
			pagefactory.setM_textColor(Color.rgb(28, 28, 28));
			pagefactory.setBgBitmap(BitmapFactory.decodeResource(
					this.getResources(), R.drawable.bg4));

			sp.edit().putInt("bkg", 4).commit();

			bkg();
			break;
		case R.id.stylebg5:
			pagefactory.setM_textColor(Color.rgb(28, 28, 28));
			pagefactory.setBgBitmap(BitmapFactory.decodeResource(
					this.getResources(), R.drawable.bg5));

			sp.edit().putInt("bkg", 5).commit();

			bkg();
			break;
		case R.id.stylebg6:
			pagefactory.setM_textColor(Color.rgb(28, 28, 28));

			pagefactory.setBgBitmap(BitmapFactory.decodeResource(
					this.getResources(), R.drawable.bg6));
			sp.edit().putInt("bkg", 6).commit();

			bkg();
			break;
		case R.id.stylebg7:
			pagefactory.setM_textColor(Color.rgb(28, 28, 28));
			pagefactory.setBgBitmap(BitmapFactory.decodeResource(
					this.getResources(), R.drawable.bg7));
			sp.edit().putInt("bkg", 7).commit();

			bkg();
			break;
		case R.id.stylebg8:
			pagefactory.setM_textColor(Color.rgb(28, 28, 28));
			pagefactory.setBgBitmap(BitmapFactory.decodeResource(
					this.getResources(), R.drawable.bg8));
			sp.edit().putInt("bkg", 8).commit();
			bkg();
			break;

		case R.id.imageBtn2:

			// The night switch in the brightness row flips isNight and the matching icons; the
			// setLight call below stores the new night flag together with the brightness.
			if (isNight) {
				pagefactory.setM_textColor(Color.rgb(28, 28, 28));
				imageBtn2.setImageResource(R.drawable.reader_switch_off);
				top1 = (ImageView) topWindow.findViewById(R.id.booktop1);

				top1.setImageResource(R.drawable.moon);
				isNight = false;

				int bkg = sp.getInt("bkg", 0);

				switch (bkg) {
				case 0:
					pagefactory.setBgBitmap(BitmapFactory.decodeResource(
							this.getResources(), R.drawable.bg));
					break;
				case 1:
					pagefactory.setBgBitmap(BitmapFactory.decodeResource(
							this.getResources(), R.drawable.bg1));
					break;
				case 2:
					pagefactory.setBgBitmap(BitmapFactory.decodeResource(
							this.getResources(), R.drawable.bg2));
					break;
				case 3:
					pagefactory.setBgBitmap(BitmapFactory.decodeResource(
							this.getResources(), R.drawable.bg3));
					break;
				case 4:
					pagefactory.setBgBitmap(BitmapFactory.decodeResource(
							this.getResources(), R.drawable.bg4));
					break;
				case 5:
					pagefactory.setBgBitmap(BitmapFactory.decodeResource(
							this.getResources(), R.drawable.bg5));
					break;
				case 6:
					pagefactory.setBgBitmap(BitmapFactory.decodeResource(
							this.getResources(), R.drawable.bg6));
					break;
				case 7:
					pagefactory.setBgBitmap(BitmapFactory.decodeResource(
							this.getResources(), R.drawable.bg7));
					break;
				case 8:
					pagefactory.setBgBitmap(BitmapFactory.decodeResource(
							this.getResources(), R.drawable.bg8));
					break;

				}

			} else {
				pagefactory.setM_textColor(Color.rgb(128, 128, 128));
				imageBtn2.setImageResource(R.drawable.reader_switch_on);
				top1 = (ImageView) topWindow.findViewById(R.id.booktop1);
				top1.setImageResource(R.drawable.sunshine);
				isNight = true;
				pagefactory.setBgBitmap(BitmapFactory.decodeResource(
						this.getResources(), R.drawable.main_bg));

			}
			setLight();

			// Setting both buffer start and end to begin makes postInvalidateUI lay the page out
			// again from the same offset, so new colours show without moving the reader.
			pagefactory.setM_mbBufBegin(begin);
			pagefactory.setM_mbBufEnd(begin);
			postInvalidateUI();
			break;

		case R.id.imageBtn3_1:

			// Adds a bookmark row for the current book, offset, first line and time. An
			// SQLException is reported as an existing bookmark and any other failure as a general
			// error; the database is closed in every case.
			SQLiteDatabase db = markhelper.getWritableDatabase();
			try {
				SimpleDateFormat sf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm ss");
				String time = sf.format(new java.util.Date());

				db.execSQL(
						"insert into markhelper (path ,begin,word,time) values (?,?,?,?)",
						new String[] { bookPath, begin + "", word, time });
				Toast.makeText(this, "书签添加成功", Toast.LENGTH_SHORT).show();
			} catch (SQLException e) {
				Toast.makeText(this, "该书签已存在", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(this, "添加书签失败", Toast.LENGTH_SHORT).show();
			} finally {
				db.close();
			}
			mToolpop.dismiss();
			mToolpop3.dismiss();

			break;

		case R.id.imageBtn3_2:

			// Lists this book's bookmarks. Each MarkVo gets a fixed page 0 and size 10, and
			// mHandler is passed to the dialog; a message with what 0 and an offset in arg1 makes
			// the handler jump there.
			SQLiteDatabase dbSelect = markhelper.getReadableDatabase();
			String[] col = { "begin", "word", "time" };
			Cursor cur = dbSelect.query("markhelper", col, "path = ?",
					new String[] { String.valueOf(bookPath) }, null, null, null);
			int num = cur.getCount();
			if (num != 0) {

				String markWord;
				String markTime;
				int markBegin;
				ArrayList<MarkVo> markList = new ArrayList<MarkVo>();
				while (cur.moveToNext()) {
					markWord = cur.getString(cur.getColumnIndex("word"));
					markTime = cur.getString(cur.getColumnIndex("time"));
					markBegin = cur.getInt(cur.getColumnIndex("begin"));

					int markPage = 0;
					int markSize = 10;
					MarkVo mv = new MarkVo(markWord, markPage, markSize,
							markBegin, markTime, bookPath);
					markList.add(mv);

				}

				mDialog = new MarkDialog(this, markList, mHandler,
						R.style.FullHeightDialog);
				mDialog.setCancelable(false);
				mDialog.setTitle("我的书签");
				mDialog.show();

			} else {
				Toast.makeText(this, "您还没有书签", Toast.LENGTH_SHORT).show();

			}
			dbSelect.close();
			cur.close();
			mToolpop.dismiss();
			mToolpop3.dismiss();
			break;

		// Both jump buttons only close the menus; the jump itself was applied when the percentage
		// slider was released.
		case R.id.imageBtn4_1:
			clear();

			break;
		case R.id.imageBtn4_2:
			clear();

			break;
		// The night icon on the top bar toggles the same mode as the switch, but writes "night"
		// straight to the preferences and leaves the stored brightness alone; it also updates the
		// switch image in the brightness row.
		case R.id.booktop1:
			if (isNight) {// true为暗 白天

				pagefactory.setM_textColor(Color.rgb(28, 28, 28));
				top1.setImageResource(R.drawable.moon);

				isNight = false;
				editor.putBoolean("night", false).commit();
				imageBtn2 = (ImageButton) toolpop2.findViewById(R.id.imageBtn2);
				imageBtn2.setImageResource(R.drawable.reader_switch_off);

				int bkg = sp.getInt("bkg", 0);

				switch (bkg) {
				case 0:
					pagefactory.setBgBitmap(BitmapFactory.decodeResource(
							this.getResources(), R.drawable.bg));
					break;
				case 1:
					pagefactory.setBgBitmap(BitmapFactory.decodeResource(
							this.getResources(), R.drawable.bg1));
					break;
				case 2:
					pagefactory.setBgBitmap(BitmapFactory.decodeResource(
							this.getResources(), R.drawable.bg2));
					break;
				case 3:
					pagefactory.setBgBitmap(BitmapFactory.decodeResource(
							this.getResources(), R.drawable.bg3));
					break;
				case 4:
					pagefactory.setBgBitmap(BitmapFactory.decodeResource(
							this.getResources(), R.drawable.bg4));
					break;
				case 5:
					pagefactory.setBgBitmap(BitmapFactory.decodeResource(
							this.getResources(), R.drawable.bg5));
					break;
				case 6:
					pagefactory.setBgBitmap(BitmapFactory.decodeResource(
							this.getResources(), R.drawable.bg6));
					break;
				case 7:
					pagefactory.setBgBitmap(BitmapFactory.decodeResource(
							this.getResources(), R.drawable.bg7));
					break;
				case 8:
					pagefactory.setBgBitmap(BitmapFactory.decodeResource(
							this.getResources(), R.drawable.bg8));
					break;

				}

			} else {// false为亮
				pagefactory.setM_textColor(Color.rgb(128, 128, 128));
				top1.setImageResource(R.drawable.sunshine);
				imageBtn2 = (ImageButton) toolpop2.findViewById(R.id.imageBtn2);
				imageBtn2.setImageResource(R.drawable.reader_switch_on);
				isNight = true;
				editor.putBoolean("night", true).commit();

				pagefactory.setBgBitmap(BitmapFactory.decodeResource(
						this.getResources(), R.drawable.main_bg));

			}

			// Same redraw from the unchanged offset as after the switch above.
			pagefactory.setM_mbBufBegin(begin);
			pagefactory.setM_mbBufEnd(begin);
			postInvalidateUI();
			break;

		default:
			break;

		}
	}

	/**
	 * Forces day mode after a background is picked: moon icon, "night" stored as false, then a
	 * redraw from the current offset.
	 */
	private void bkg() {

		isNight = false;

		top1 = (ImageView) topWindow.findViewById(R.id.booktop1);

		top1.setImageResource(R.drawable.moon);

		editor.putBoolean("night", false).commit();

		pagefactory.setM_mbBufBegin(begin);
		pagefactory.setM_mbBufEnd(begin);
		postInvalidateUI();

	}

	/**
	 * Live slider handling. The font slider maps progress p to size p + 15, times the width
	 * factor; for example p = 10 on a 720-wide screen gives 25 * 2 = 50. The brightness slider
	 * applies at once, and the jump slider only updates its label.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		switch (seekBar.getId()) {
		case R.id.seekBar1:

			// setSize recomputes size from the same progress and multiplies it by the width
			// factor, so the value passed to the factory is the scaled one.
			size = seekBar1.getProgress() + 15;
			setSize();
			pagefactory.setM_fontSize(size);

			pagefactory.setM_mbBufBegin(begin);
			pagefactory.setM_mbBufEnd(begin);
			postInvalidateUI();
			break;

		case R.id.seekBar2:
			// Progress p maps to light p + 1, capped at the slider maximum: with a maximum of 10,
			// p = 9 and p = 10 both give 10, or a brightness of 1.0.
			light = seekBar2.getProgress() + 1;
			if (light > seekBar2.getMax()) {
				light = seekBar2.getMax();
			}
			setLight();
			lp.screenBrightness = ((float) light) / 10.0f < 0.01f ? 0.01f
					: ((float) light) / 10.0f;

			getWindow().setAttributes(lp);
			break;
		case R.id.seekBar4:
			// While dragging, only the label follows; the page moves when the finger is lifted.
			int percent = seekBar4.getProgress();
			markEdit4.setText(percent + "%");
			break;

		default:
			break;
		}

	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * On release of the jump slider, the percentage becomes an offset of length * percent / 100,
	 * which changeBegin rounds down to a multiple of 4 and which is saved for the book. For
	 * example, length 100003 at 37 percent gives 37001, which becomes 37000.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.seekBar4:
			int percent = seekBar4.getProgress();
			markEdit4.setText(percent + "%");
			begin = (pagefactory.getM_mbBufLen() * percent) / 100;
			begin = changeBegin(begin);
			sp.edit().putInt(bookPath + "begin", begin).commit();

			pagefactory.setM_mbBufBegin(begin);
			pagefactory.setM_mbBufEnd(begin);
			// At 100 percent the offset equals the buffer length, so prePage steps back one page
			// to show the last full page.
			if (percent == 100) {

				try {
					pagefactory.prePage();
					begin = pagefactory.getM_mbBufBegin();

					pagefactory.setM_mbBufBegin(begin);
					pagefactory.setM_mbBufEnd(begin);
				} catch (IOException e) {
					Log.e(TAG, "onProgressChanged seekBar4-> IOException error", e);
				}
			}
			postInvalidateUI();
			postInvalidateUI();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the top bar, below the status bar, and the bottom bar. The left index window is shown
	 * only when "noIndex" has been stored as false, and it is raised 78 percent of the screen
	 * height above the widget's bottom edge, e.g. 624 pixels on an 800-pixel screen.
	 */
	public void pop() {

		boolean noIndex = sp.getBoolean("noIndex", true);

		int height = GrobalVar.getScreenheight();
		int yoff = (int) (height * 0.78);

		if (!noIndex) {
			mleftWindow.showAsDropDown(mPageWidget, 0, -yoff);
		}

		mtopWindow.showAtLocation(mPageWidget, Gravity.TOP, 0,
				GrobalVar.getStatusBarHigh());

		mPopupWindow.showAtLocation(mPageWidget, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
		mPopupWindow.setAnimationStyle(R.style.AnimationFade);
		mtopWindow.setAnimationStyle(R.style.yAnimationFade);
		mleftWindow.setAnimationStyle(R.style.XAnimationFade);

		// Views are looked up and listeners attached again on every opening; the inflated views
		// themselves are the ones created once in setPop.
		bookBtn1 = (TextView) popupWindow.findViewById(R.id.bookBtn1);
		bookBtn2 = (TextView) popupWindow.findViewById(R.id.bookBtn2);
		bookBtn3 = (TextView) popupWindow.findViewById(R.id.bookBtn3);
		bookBtn4 = (TextView) popupWindow.findViewById(R.id.bookBtn4);
		bookBtn5 = (TextView) popupWindow.findViewById(R.id.bookBtn5);

		bookIndex = (TextView) leftWindow.findViewById(R.id.bookIndex);
		shareBtn = (TextView) leftWindow.findViewById(R.id.shareBtn);
		top1 = (ImageView) topWindow.findViewById(R.id.booktop1);
		top2 = (ImageView) topWindow.findViewById(R.id.booktop2);
		top3 = (ImageView) topWindow.findViewById(R.id.booktop3);
		top4 = (ImageView) topWindow.findViewById(R.id.booktop4);
		top5 = (ImageView) topWindow.findViewById(R.id.booktop5);

		bookBtn1.setOnClickListener(this);
		bookBtn2.setOnClickListener(this);
		bookBtn3.setOnClickListener(this);
		bookBtn4.setOnClickListener(this);
		bookBtn5.setOnClickListener(this);

		// The top night icon shows the mode a tap would switch to: sun while in night mode, moon
		// during the day.
		if (isNight) {
			top1.setImageResource(R.drawable.sunshine);
		} else {
			top1.setImageResource(R.drawable.moon);
		}

		top1.setOnClickListener(this);

		// Quick bookmark from the top bar, with the same insert and error messages as the bookmark
		// tool row.
		top2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				SQLiteDatabase db = markhelper.getWritableDatabase();
				try {
					SimpleDateFormat sf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm ss");
					String time = sf.format(new java.util.Date());

					db.execSQL(
							"insert into markhelper (path ,begin,word,time) values (?,?,?,?)",
							new String[] { bookPath, begin + "", word, time });
					Toast.makeText(Read.this, "书签添加成功", Toast.LENGTH_SHORT)
							.show();
				} catch (SQLException e) {
					Toast.makeText(Read.this, "该书签已存在", Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e) {
					Toast.makeText(Read.this, "添加书签失败", Toast.LENGTH_SHORT)
							.show();
				} finally {
					db.close();
				}
				mToolpop.dismiss();
				mToolpop3.dismiss();

			}
		});

		// Closes all menus first so the semi-transparent help overlay is not covered by popups.
		top3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				clear();

				helpDialog = new Readhelp(Read.this,
						R.style.no_title_full_screen);
				Window window = helpDialog.getWindow();
				WindowManager.LayoutParams lp1 = window.getAttributes();
				lp1.alpha = 0.7f;
				window.setAttributes(lp1);
				helpDialog.setCancelable(false);
				helpDialog.show();

			}
		});

		// Opens the index screen, sets a result carrying "close" = "closelastindex" for whichever
		// activity started this one, and finishes the reader.
		bookIndex.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent it = new Intent();
				it.setClass(Read.this, bookIndex.class);
				startActivity(it);
				Bundle bundle = new Bundle();
				bundle.putString("close", "closelastindex");// 封装java对象
				Intent intent1 = new Intent();
				intent1.putExtras(bundle);
				setResult(RESULT_OK, intent1);

				Read.this.finish();

			}
		});

		TextView tv = new TextView(this);
		tv.setVisibility(View.GONE);

		tv.setText(R.string.bookname);
		String desc = "书名:" + tv.getText().toString().trim();
		tv.setText(R.string.author);
		desc = desc + " " + tv.getText().toString().trim();
		tv.setText(R.string.discription);

		// Without a connected network, this shows a toast and opens the wireless settings.
		// Otherwise, unless a share is already running, it builds the link from the key returned
		// by getShareUrl, which also starts posting that key, and opens the share chooser.
		shareBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!checkNetwork()) {
					Toast.makeText(Read.this, "网络不给力啊，亲", Toast.LENGTH_SHORT)
							.show();
					Intent intent = new Intent(
							android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					startActivity(intent);
				} else {
					if (!isSharing) {
						isSharing = true;
						String baseUrl = "http://www.appshare.example/getShare/";
						shareString = baseUrl + getShareUrl() + ".htm";
						gotoShareChoice();
					}
				}
			}
		});

		// The keep-screen-on icon reflects the stored choice, and a tap flips the preference and
		// acquires or releases the lock to match.
		boolean soLight = sp.getBoolean("soLight", false);
		if (soLight) {
			top4.setImageResource(R.drawable.light2);
		} else {
			top4.setImageResource(R.drawable.light);
		}
		top4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean soLight = sp.getBoolean("soLight", false);
				if (soLight) {
					top4.setImageResource(R.drawable.light);
					sp.edit().putBoolean("soLight", false).commit();
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
					Toast.makeText(Read.this, "屏幕随系统设置关闭", Toast.LENGTH_SHORT)
							.show();
				} else {
					top4.setImageResource(R.drawable.light2);
					sp.edit().putBoolean("soLight", true).commit();

					if (!wakeLock.isHeld()) {
						wakeLock.acquire(600000);
					}
					Toast.makeText(Read.this, "屏幕保持常亮", Toast.LENGTH_SHORT)
							.show();
				}

			}
		});

		top5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows a cancelable spinner, so Back dismisses it.
				showProgressDialog("加载中...");

			}
		});

		// The ad popup is requested last, after the bottom bar is showing, because its position
		// depends on the bar's measured height.
		showEbookAd();
	}

	/**
	 * The key is the MD5 hex of deviceId + "&" + appId, so the same device and app always get the
	 * same link. The post runs in the background, and the key is returned without waiting for it.
	 */
	private String getShareUrl() {
		String deviceId = StatVar.getDeviceId();
		String packageName = StatVar.getAppId();
		String md5Key = toMD5Str(deviceId + "&" + packageName);
		String shareUrl = "http://www.appshare.example/AppShare.action?/";
		new ShareAppTask(md5Key).execute(shareUrl);
		return md5Key;
	}

	/**
	 * Hex-encodes the MD5 of the UTF-8 bytes. Each byte is masked to 0 to 255 and padded to two
	 * digits, so 0x0A gives "0a" and -1 gives "ff", and the 16-byte digest always yields 32
	 * lowercase characters.
	 */
	public String toMD5Str(String str) {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException caught!");
			System.exit(-1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] byteArray = messageDigest.digest();
		StringBuffer md5StrBuff = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(
						Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}
		return md5StrBuff.toString();
	}

	/**
	 * Only an active network that reports itself connected counts; no active network at all
	 * returns false.
	 */
	private boolean checkNetwork() {
		ConnectivityManager conn = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = conn.getActiveNetworkInfo();
		if (net == null || !net.isConnected()) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Starts the chooser with request code 0x1, which onActivityResult matches. If no activity can
	 * handle the intent, an alert is shown instead of an exception; a null intent does nothing.
	 */
	private void launchIntent(Intent intent) {
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			Log.d(TAG, "Launching intent: " + intent + " with extras: "
					+ intent.getExtras());
			try {
				startActivityForResult(intent, 0x1);
			} catch (ActivityNotFoundException e) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.msg_intent_failed);
				builder.setPositiveButton(R.string.button_ok, null);
				builder.show();
			}
		}
	}

	/**
	 * Hides the five tool rows and the background picker, leaving the top and bottom bars alone.
	 */
	public void popDismiss() {

		mToolpop.dismiss();
		mToolpop1.dismiss();
		mToolpop2.dismiss();
		mToolpop3.dismiss();
		mToolpop4.dismiss();
		mreadBkg.dismiss();

	}

	/**
	 * lp is the window attributes object read in onCreate and reused by every brightness change;
	 * light is on the 1-based slider scale.
	 */
	private WindowManager.LayoutParams lp;
	private int light;

	/**
	 * Stores brightness from the slider and the current night flag in one commit. seekBar2 is
	 * assigned when the brightness row first opens; before that the call throws, only the log line
	 * is written, and nothing is stored.
	 */
	private void setLight() {
		try {
			light = seekBar2.getProgress() + 1;
			if (light > seekBar2.getMax()) {
				light = seekBar2.getMax();
			}
			editor.putInt("light", light);

			if (isNight) {
				editor.putBoolean("night", true);
			} else {
				editor.putBoolean("night", false);
			}

			editor.commit();
		} catch (Exception e) {
			Log.e(TAG, "setLight-> Exception error", e);

		}

	}

	/**
	 * Inflates every menu layout once and wraps each in a PopupWindow; later show calls reuse
	 * these views, so state set on them, such as slider positions, carries over between openings.
	 */
	private void setPop() {
		// popmenu
		popupWindow = this.getLayoutInflater()
				.inflate(R.layout.bookpop, null);
		mPopupWindow = new PopupWindow(popupWindow, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		// 底端四个分类封装
		toolpop = getLayoutInflater().inflate(R.layout.toolpop, null);
		mToolpop = new PopupWindow(toolpop, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// 底端一栏 目录 字体
		toolpop1 = getLayoutInflater().inflate(R.layout.tool11, null);
		mToolpop1 = new PopupWindow(toolpop1, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// 底端二栏 白天黑夜 亮度
		toolpop2 = getLayoutInflater().inflate(R.layout.tool22, null);
		mToolpop2 = new PopupWindow(toolpop2, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// 底端三栏 书签
		toolpop3 = getLayoutInflater().inflate(R.layout.tool33, null);
		mToolpop3 = new PopupWindow(toolpop3, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// 底端四栏 跳转
		toolpop4 = getLayoutInflater().inflate(R.layout.tool44, null);
		mToolpop4 = new PopupWindow(toolpop4, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		// 正文目录
		leftWindow = getLayoutInflater().inflate(R.layout.leftwindow, null);
		mleftWindow = new PopupWindow(leftWindow, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// topWindow.
		topWindow = getLayoutInflater().inflate(R.layout.topwindow, null);
		mtopWindow = new PopupWindow(topWindow, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		readBkg = getLayoutInflater().inflate(R.layout.readbkg, null);
		mreadBkg = new PopupWindow(readBkg, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		initAdMenuPopWindow();
	}

	private void setSize() {
		try {

			// For example, progress 10 on a 720-wide screen stores 25 * 2 = 50.
			size = seekBar1.getProgress() + 15;
			// The factor is screenWidth / 480 rounded up: 1 up to 480 pixels wide, 2 up to 960.
			size *= Math.ceil(screenWidth / 480.0);
			editor.putInt("size", size);
			editor.commit();
		} catch (Exception e) {
			Log.e(TAG, "setSize-> Exception error", e);

		}

	}

	/**
	 * Opens the tool row for a tab. Tapping the same tab again closes the rows if they are
	 * showing, or reopens them. A different tab first closes any open rows and then opens the new
	 * one. Rows sit (screenWidth * 45) / 320 above the bottom, 67 pixels on a 480-wide screen.
	 */
	public void setToolPop(int index) {

		if (index == lastToolIndex && index != 0) {

			if (mToolpop.isShowing()) {
				popDismiss();
			} else {

				mToolpop.showAtLocation(mPageWidget, Gravity.BOTTOM, 0,
						(screenWidth * 45) / 320);
				if (index == 1) {

					mToolpop1.showAtLocation(mPageWidget, Gravity.BOTTOM, 0,
							(screenWidth * 45) / 320);
					seekBar1 = (SeekBar) toolpop1.findViewById(R.id.seekBar1);

					// Example: a stored size of 50 on a 720-wide screen gives progress 50 / 2 - 15
					// = 10.
					size = sp.getInt("size", defaultSize);
					// Progress is the size over setSize's factor, less the 15 that the seek bar
					// listener adds back.
					seekBar1.setProgress(size / (int) Math.ceil(screenWidth / 480.0) - 15);

					seekBar1.setOnSeekBarChangeListener(this);

				}

				if (index == 2) {
					mToolpop2.showAtLocation(mPageWidget, Gravity.BOTTOM, 0,
							(screenWidth * 45) / 320);
					seekBar2 = (SeekBar) toolpop2.findViewById(R.id.seekBar2);
					imageBtn2 = (ImageButton) toolpop2.findViewById(R.id.imageBtn2);
					top1 = (ImageView) topWindow.findViewById(R.id.booktop1);
					getLight();
					// The reverse of the slider's progress + 1 with a cap: light 5 sets progress
					// 4, while light at the maximum sets progress to the maximum.
					if (light == seekBar2.getMax()) {
						seekBar2.setProgress(light);
					} else {
						seekBar2.setProgress(light - 1);
					}

					if (isNight) {
						imageBtn2.setImageResource(R.drawable.reader_switch_on);

						top1.setImageResource(R.drawable.sunshine);

					} else {
						top1.setImageResource(R.drawable.moon);
						imageBtn2.setImageResource(R.drawable.reader_switch_off);
					}
					imageBtn2.setOnClickListener(this);
					seekBar2.setOnSeekBarChangeListener(this);

				}

				if (index == 3) {
					mToolpop3.showAtLocation(mPageWidget, Gravity.BOTTOM, 0,
							(screenWidth * 45) / 320);

					imageBtn3_1 = (ImageButton) toolpop3
							.findViewById(R.id.imageBtn3_1);
					imageBtn3_2 = (ImageButton) toolpop3
							.findViewById(R.id.imageBtn3_2);

					imageBtn3_1.setOnClickListener(this);
					imageBtn3_2.setOnClickListener(this);

				}

				if (index == 4) {

					// The jump row is for paid readers only; the early return also skips updating
					// lastToolIndex.
					isPayed = sp.getInt("PayStatus", 0);
					if (isPayed != 1) {
						Toast.makeText(this, "付费用后,才可激活该功能！", Toast.LENGTH_LONG).show();
						return;
					}
					mToolpop4.showAtLocation(mPageWidget, Gravity.BOTTOM, 0,
							(screenWidth * 45) / 320);

					imageBtn4_1 = (ImageButton) toolpop4
							.findViewById(R.id.imageBtn4_1);
					imageBtn4_2 = (ImageButton) toolpop4
							.findViewById(R.id.imageBtn4_2);
					seekBar4 = (SeekBar) toolpop4.findViewById(R.id.seekBar4);
					markEdit4 = (TextView) toolpop4
							.findViewById(R.id.markEdit4);
					// Position is shown as a whole percent of the buffer length, rounded by
					// DecimalFormat; for example, begin 37000 of 100003 shows "37%" and sets
					// progress 37.
					float fPercent = (float) (begin * 1.0 / pagefactory
							.getM_mbBufLen());
					DecimalFormat df = new DecimalFormat("#0");
					String strPercent = df.format(fPercent * 100) + "%";
					markEdit4.setText(strPercent);
					seekBar4.setProgress(Integer.parseInt(df
							.format(fPercent * 100)));

					seekBar4.setOnSeekBarChangeListener(this);

					imageBtn4_1.setOnClickListener(this);
					imageBtn4_2.setOnClickListener(this);
				}

				// The background picker is anchored to its own content view, unlike the other
				// rows, which use the page widget.
				if (index == 5) {
					mreadBkg.showAtLocation(readBkg, Gravity.BOTTOM, 0,
							(screenWidth * 45) / 320);

					style = (ImageView) readBkg.findViewById(R.id.stylebg);
					style1 = (ImageView) readBkg.findViewById(R.id.stylebg1);
					style2 = (ImageView) readBkg.findViewById(R.id.stylebg2);
					style3 = (ImageView) readBkg.findViewById(R.id.stylebg3);
					style4 = (ImageView) readBkg.findViewById(R.id.stylebg4);
					style5 = (ImageView) readBkg.findViewById(R.id.stylebg5);
					style6 = (ImageView) readBkg.findViewById(R.id.stylebg6);
					style7 = (ImageView) readBkg.findViewById(R.id.stylebg7);
					style8 = (ImageView) readBkg.findViewById(R.id.stylebg8);

					style.setOnClickListener(this);
					style1.setOnClickListener(this);
					style2.setOnClickListener(this);
					style3.setOnClickListener(this);
					style4.setOnClickListener(this);
					style5.setOnClickListener(this);
					style6.setOnClickListener(this);
					style7.setOnClickListener(this);
					style8.setOnClickListener(this);
				}
			}
		} else {

			if (mToolpop.isShowing()) {
				popDismiss();
			}
			mToolpop.showAtLocation(mPageWidget, Gravity.BOTTOM, 0,
					(screenWidth * 45) / 320);
			if (index == 1) {

				mToolpop1.showAtLocation(mPageWidget, Gravity.BOTTOM, 0,
						(screenWidth * 45) / 320);
				seekBar1 = (SeekBar) toolpop1.findViewById(R.id.seekBar1);
				size = sp.getInt("size", defaultSize);
				seekBar1.setProgress(size / (int) Math.ceil(screenWidth / 480.0) - 15);
				seekBar1.setOnSeekBarChangeListener(this);

			}

			if (index == 2) {
				mToolpop2.showAtLocation(mPageWidget, Gravity.BOTTOM, 0,
						(screenWidth * 45) / 320);
				seekBar2 = (SeekBar) toolpop2.findViewById(R.id.seekBar2);
				imageBtn2 = (ImageButton) toolpop2.findViewById(R.id.imageBtn2);

				getLight();

				if (light == seekBar2.getMax()) {
					seekBar2.setProgress(light);
				} else {
					seekBar2.setProgress(light - 1);
				}

				// Opening the brightness row from another tab reapplies the current mode's
				// background to the factory; it appears at the next redraw, since no redraw is
				// requested here.
				if (isNight) {
					pagefactory.setBgBitmap(BitmapFactory.decodeResource(
							this.getResources(), R.drawable.main_bg));

				} else {

					int bkg = sp.getInt("bkg", 0);

					switch (bkg) {
					case 0:
						pagefactory.setBgBitmap(BitmapFactory.decodeResource(
								this.getResources(), R.drawable.bg));
						break;
					case 1:
						pagefactory.setBgBitmap(BitmapFactory.decodeResource(
								this.getResources(), R.drawable.bg1));
						break;
					case 2:
						pagefactory.setBgBitmap(BitmapFactory.decodeResource(
								this.getResources(), R.drawable.bg2));
						break;
					case 3:
						pagefactory.setBgBitmap(BitmapFactory.decodeResource(
								this.getResources(), R.drawable.bg3));
						break;
					case 4:
						pagefactory.setBgBitmap(BitmapFactory.decodeResource(
								this.getResources(), R.drawable.bg4));
						break;
					case 5:
						pagefactory.setBgBitmap(BitmapFactory.decodeResource(
								this.getResources(), R.drawable.bg5));
						break;
					case 6:
						pagefactory.setBgBitmap(BitmapFactory.decodeResource(
								this.getResources(), R.drawable.bg6));
						break;
					case 7:
						pagefactory.setBgBitmap(BitmapFactory.decodeResource(
								this.getResources(), R.drawable.bg7));
						break;
					case 8:
						pagefactory.setBgBitmap(BitmapFactory.decodeResource(
								this.getResources(), R.drawable.bg8));
						break;

					}

				}

				if (isNight) {
					imageBtn2.setImageResource(R.drawable.reader_switch_on);
				} else {
					imageBtn2.setImageResource(R.drawable.reader_switch_off);
				}
				imageBtn2.setOnClickListener(this);
				seekBar2.setOnSeekBarChangeListener(this);

			}

			if (index == 3) {
				mToolpop3.showAtLocation(mPageWidget, Gravity.BOTTOM, 0,
						(screenWidth * 45) / 320);

				imageBtn3_1 = (ImageButton) toolpop3
						.findViewById(R.id.imageBtn3_1);
				imageBtn3_2 = (ImageButton) toolpop3
						.findViewById(R.id.imageBtn3_2);

				imageBtn3_1.setOnClickListener(this);
				imageBtn3_2.setOnClickListener(this);

			}

			if (index == 4) {

				isPayed = sp.getInt("PayStatus", 0);
				if (isPayed != 1) {
					Toast.makeText(this, "付费用后,才可激活该功能！", Toast.LENGTH_LONG).show();
					return;
				}
				mToolpop4.showAtLocation(mPageWidget, Gravity.BOTTOM, 0,
						(screenWidth * 45) / 320);

				imageBtn4_1 = (ImageButton) toolpop4
						.findViewById(R.id.imageBtn4_1);
				imageBtn4_2 = (ImageButton) toolpop4
						.findViewById(R.id.imageBtn4_2);
				seekBar4 = (SeekBar) toolpop4.findViewById(R.id.seekBar4);
				markEdit4 = (TextView) toolpop4.findViewById(R.id.markEdit4);
				float fPercent = (float) (begin * 1.0 / pagefactory
						.getM_mbBufLen());
				DecimalFormat df = new DecimalFormat("#0");
				String strPercent = df.format(fPercent * 100) + "%";
				markEdit4.setText(strPercent);
				seekBar4.setProgress(Integer
						.parseInt(df.format(fPercent * 100)));

				seekBar4.setOnSeekBarChangeListener(this);

				imageBtn4_1.setOnClickListener(this);
				imageBtn4_2.setOnClickListener(this);
			}

			if (index == 5) {
				mreadBkg.showAtLocation(readBkg, Gravity.BOTTOM, 0,
						(screenWidth * 45) / 320);

				style = (ImageView) readBkg.findViewById(R.id.stylebg);
				style1 = (ImageView) readBkg.findViewById(R.id.stylebg1);
				style2 = (ImageView) readBkg.findViewById(R.id.stylebg2);
				style3 = (ImageView) readBkg.findViewById(R.id.stylebg3);
				style4 = (ImageView) readBkg.findViewById(R.id.stylebg4);
				style5 = (ImageView) readBkg.findViewById(R.id.stylebg5);
				style6 = (ImageView) readBkg.findViewById(R.id.stylebg6);
				style7 = (ImageView) readBkg.findViewById(R.id.stylebg7);
				style8 = (ImageView) readBkg.findViewById(R.id.stylebg8);

				style.setOnClickListener(this);
				style1.setOnClickListener(this);
				style2.setOnClickListener(this);
				style3.setOnClickListener(this);
				style4.setOnClickListener(this);
				style5.setOnClickListener(this);
				style6.setOnClickListener(this);
				style7.setOnClickListener(this);
				style8.setOnClickListener(this);
			}

		}

		// Recorded only after the row has been handled, so the next tap can tell a repeated tab.
		lastToolIndex = index;

	}

	/**
	 * Rounds an offset down to a multiple of 4, e.g. 37001 and 37003 both become 37000, so a jump
	 * lands on a 4-aligned position in the buffer.
	 */
	public int changeBegin(int begin) {
		if (begin % 4 == 1) {
			begin = begin - 1;
		} else if (begin % 4 == 2) {
			begin = begin - 2;
		} else if (begin % 4 == 3) {
			begin = begin - 3;
		}
		return begin;
	}

	private TextView bookBkg;
	private ImageButton imageBtn3_1;
	private ImageButton imageBtn3_2;
	private ImageButton imageBtn2;
	private ImageButton imageBtn4_1;
	private ImageButton imageBtn4_2;

	private TextView bookIndex;
	private TextView shareBtn;

	private ImageView style;
	private ImageView style1;
	private ImageView style2;
	private ImageView style3;
	private ImageView style4;
	private ImageView style5;
	private ImageView style6;
	private ImageView style7;
	private ImageView style8;

	private View readBkg;
	private PopupWindow mreadBkg;

	// 翻页实现
	public void postInvalidateUI() {
		// Redraws from the factory's current start offset, which callers set first. The page being
		// left is drawn, currentPage lays out the page and updates begin and word, the new page is
		// drawn into the second bitmap, and postInvalidate schedules the widget's redraw.
		mPageWidget.abortAnimation();
		pagefactory.onDraw(mCurPageCanvas);

		try {
			pagefactory.currentPage();
			begin = pagefactory.getM_mbBufBegin();
			word = pagefactory.getFirstLineText();
		} catch (IOException e1) {
			Log.e(TAG, "postInvalidateUI->IOException error", e1);

		}
		pagefactory.onDraw(mNextPageCanvas);
		mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
		mPageWidget.postInvalidate();

	}

	private Bitmap mCurPageBitmap, mNextPageBitmap;

	private PageWidget mPageWidget;
	private BookPageFactory pagefactory;
	private PopupWindow mPopupWindow, mleftWindow, mtopWindow;
	private PopupWindow mToolpop, mToolpop1, mToolpop2, mToolpop3, mToolpop4;

	/**
	 * ************************ 付费界面
	 */
	protected void dialog() {
		// Only starts the payment screen; callers cancel the page turn themselves.
		Intent it = new Intent();
		it.setClass(this, PayMethord.class);
		startActivity(it);
	}

	public void savePayStatus() {
		// Storing 1 under "PayStatus" unlocks every pay gate, since each one rereads that
		// preference.
		isPayed = 1;
		sp.edit().putInt("PayStatus", 1).commit();
	}

	/**
	 * Runs on the thread that created the activity. A message with what 0 jumps to the offset in
	 * arg1, what 1 redraws from the current offset, and any other value is ignored.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				begin = msg.arg1;
				pagefactory.setM_mbBufBegin(begin);
				pagefactory.setM_mbBufEnd(begin);

				postInvalidateUI();
				break;
			case 1:

				pagefactory.setM_mbBufBegin(begin);
				pagefactory.setM_mbBufEnd(begin);

				postInvalidateUI();
				break;
			default:
				break;
			}
		}

	};

	private View popupWindow;
	private View toolpop;
	private TextView bookBtn1;
	private TextView bookBtn2;
	private TextView bookBtn3;
	private TextView bookBtn4;
	private TextView bookBtn5;
	private TextView markEdit4;
	private View toolpop1;
	private View toolpop2;
	private View toolpop3;
	private View toolpop4;
	private SeekBar seekBar1;
	private SeekBar seekBar2;
	private SeekBar seekBar4;
	private View leftWindow;

	// bookpath
	private String bookPath;
	private MarkHelper markhelper;
	private SharedPreferences sp;

	// top view
	private View topWindow;
	private ImageView top1;
	private ImageView top2;
	private ImageView top3;
	private ImageView top4;
	private ImageView top5;
	/**
	 * A Boolean object that stays null until getLight runs in onCreate; every later test unboxes
	 * it.
	 */
	private Boolean isNight;

	private void initAdMenuPopWindow() {
		// The ad popup spans the full display width, and the flag is copied once here, so later
		// changes to GrobalVar.adBookFlag do not affect this activity.
		bookBannerFlag = GrobalVar.adBookFlag;
		adMenuLayout = getLayoutInflater().inflate(R.layout.menu_layout, null);
		popAdMenu = new PopupWindow(adMenuLayout, getWindowManager()
				.getDefaultDisplay().getWidth(), LayoutParams.WRAP_CONTENT);
		apkName = BillKey.apkName;
	}

	/**
	 * Looks up the three cover and title views plus the "more" area inside the ad layout; done on
	 * each display, before any content is set.
	 */
	private void initAdMenuItem() {
		eBook1 = (ImageView) adMenuLayout.findViewById(R.id.book_cover1);
		eBook2 = (ImageView) adMenuLayout.findViewById(R.id.book_cover2);
		eBook3 = (ImageView) adMenuLayout.findViewById(R.id.book_cover3);
		bookNameTx1 = (TextView) adMenuLayout.findViewById(R.id.book_name_tx1);
		bookNameTx2 = (TextView) adMenuLayout.findViewById(R.id.book_name_tx2);
		bookNameTx3 = (TextView) adMenuLayout.findViewById(R.id.book_name_tx3);
		moreEbook = adMenuLayout.findViewById(R.id.more_ebook_layout);
		moreEbookTx = adMenuLayout
				.findViewById(R.id.more_ebook_layout_tx);
	}

	/**
	 * Shows the recommended-books popup when the flag is "1". A one-shot layout listener waits
	 * until the bottom bar has a measured height and then places the popup just above it. Book
	 * data comes from the cache unless there is no earlier success or it is more than a day old;
	 * for example, a success 25 hours ago triggers a new request, and an empty cache also falls
	 * back to a request.
	 */
	private void showEbookAd() {
		if (bookBannerFlag.equals("1")) {
			// The animation style is chosen from changeColor before the popup is shown, so it
			// applies to this display.
			changeAnimation();

			ViewTreeObserver vto = popupWindow.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					showHeight = popupWindow.getHeight();
					popupWindow.getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);

					popAdMenu.showAtLocation(mPageWidget, Gravity.BOTTOM, 0,
							showHeight);
				}
			});
			initAdMenuItem();

			if (!requestSuccess) {
				if (ccd == null) {
					ccd = new GetCachedData(getApplicationContext());
				}
				// 首次加载或距上次成功请求超过24小时则重新请求
				if ((ccd.getCurrentTimeMillis() - ccd.getNetDataSuccessTime()) > DateUtils.DAY_IN_MILLIS) {
					Log.i("load_book", "first time or 24 hours later");
					LoadBookListAsyncTask task = new LoadBookListAsyncTask();
					task.execute(Util.REQUEST_URL);
				} else {
					Log.i("load_book", "get cacheData");
					String json = ccd.getCacheJSONData();
					if (json.equals("")) {
						LoadBookListAsyncTask task = new LoadBookListAsyncTask();
						task.execute(Util.REQUEST_URL);
					} else {
						setJSONDataToList(json);
						setMenuItemContent();
					}
				}

			}
			// ccd is non-null here, because requestSuccess only turns true after the branch above
			// has created it; the background rotates only once some JSON has been cached.
			if (!ccd.getCacheJSONData().equals("")) {
				changeColor();
			}
		}
	}

	/**
	 * Mirrors showEbookAd: the popup only exists in use when the flag is "1".
	 */
	private void hideEbookAd() {
		if (bookBannerFlag.equals("1")) {
			popAdMenu.dismiss();
		}
	}

	/**
	 * Posts the share key with the device and app ids as form fields. The response text is not
	 * used; onPostExecute only clears isSharing, whatever the status.
	 */
	private class ShareAppTask extends AsyncTask<String, Void, String> {

		String md5Key = "";

		public ShareAppTask(String md5) {
			md5Key = md5;
		}

		@Override
		protected void onPostExecute(String result) {
			isSharing = false;
			if (statusCode != 200) {

			} else {

			}
		}

		@Override
		protected String doInBackground(String... urls) {
			try {

				// Any exception becomes a fixed message string; the caller never reads it.
				return postShare(urls[0]);
			} catch (Exception e) {
				e.printStackTrace();
				return "Unable to retrieve web page. URL may be invalid.";
			}
		}

		/**
		 * Sends DeviceId, packageName and UrlKey as a UTF-8 form with 60-second connect and read
		 * timeouts, and records the HTTP status in the outer statusCode. A failure returns "Fail:
		 * " plus the exception message.
		 */
		private String postShare(String uriAPI) throws Exception {

			HttpPost httpPost = new HttpPost(uriAPI);

			int timeoutConnection = 60000;
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);

			int timeoutSocket = 60000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

			String result = null;

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("DeviceId", StatVar
					.getDeviceId()));
			params.add(new BasicNameValuePair("packageName", StatVar.getAppId()));
			params.add(new BasicNameValuePair("UrlKey", md5Key));
			Log.i("report", "{DeviceId-" + StatVar.getDeviceId() + "}"
					+ "{appId-" + StatVar.getAppId() + "}" + "{md5key-"
					+ md5Key + "}");
			try {
				httpPost.setHeader("User-Agent", "Mozilla/4.5");
				httpPost
						.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

				HttpResponse httpResponse = new DefaultHttpClient(httpParams)
						.execute(httpPost);
				// statusCode is set on the worker thread; AsyncTask runs onPostExecute after
				// doInBackground returns, so the value is visible there.
				statusCode = httpResponse.getStatusLine().getStatusCode();
				result = retrieveInputStream(httpResponse.getEntity());

			} catch (Exception e) {
				Log.e("AceStat", e.getMessage());
				result = "Fail: " + e.getMessage().toString();
			} finally {
				// abort in finally releases the connection on success and on failure alike.
				httpPost.abort();
			}
			return result;
		}

		/**
		 * Reads the whole body as UTF-8 in chunks of at most length characters, so the body itself
		 * is not limited to the buffer size. For example, a declared length of 2500 gives
		 * 2500-character reads, and an unknown length (-1) gives 10000. Read errors are logged and
		 * whatever was read so far is returned.
		 */
		protected String retrieveInputStream(HttpEntity httpEntity) {

			long contentLength = httpEntity.getContentLength();
			// The read buffer is capped at 10000 characters, and unknown or larger lengths use the
			// cap; reads fill at most length characters each time.
			int length = (contentLength < 0 || contentLength > 10000) ? 10000
					: (int) contentLength;
			StringBuffer stringBuffer = new StringBuffer(length);

			try {
				InputStreamReader inputStreamReader = new InputStreamReader(
						httpEntity.getContent(), HTTP.UTF_8);
				char buffer[] = new char[length];
				int count;
				while ((count = inputStreamReader.read(buffer, 0, length)) > 0)
					stringBuffer.append(buffer, 0, count);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage());
			} catch (IllegalStateException e) {
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
			return stringBuffer.toString();
		}

	}

	/**
	 * Expects a JSON object holding the array "recommendEbkList" and builds one AdBookInfo per
	 * element, prefixing cover and download paths with fixed base addresses. requestSuccess is set
	 * before parsing, and a failure part-way keeps the books already appended and drops the rest.
	 */
	private void setJSONDataToList(String result) {

		requestSuccess = true;

		try {
			JSONArray appList = new JSONObject(result)
					.getJSONArray("recommendEbkList");
			for (int i = 0; i < appList.length(); i++) {
				JSONObject jobj = appList.getJSONObject(i);
				AdBookInfo adbook = new AdBookInfo();

				adbook.setBookCoverUrl(Util.HOME_URL_BOOK_COVER
						+ jobj.getString("bookcover"));
				adbook.setBookname(jobj.getString("bookname"));
				adbook.setBookDetails(jobj.getString("bookDes"));
				adbook.setPbTime(jobj.getString("createTime"));
				adbook.setBookauthor(jobj.getString("bookauthor"));
				adbook.setBookSize(jobj.getString("bookSize"));
				adbook.setBookDownloadCount(jobj.getString("purchaseCount"));
				adbook.setBookPrice(jobj.getString("price"));
				adbook.setBookUploader(jobj.getString("creater"));
				adbook.setBookDownloadUrl(Util.DOWNLOAD_APK_PREFIX_URL
						+ jobj.getString("bookUrl"));

				adBookList.add(adbook);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void setImageforMenu() {
		ImageDownloader mDownloader = new ImageDownloader();
		String path = "/adEbook/coverCache";
		// The callback puts each downloaded cover into the ImageView it was requested for; covers
		// are cached under the given path.
		OnImageDownload download = new OnImageDownload() {

			@Override
			public void onDownloadSucc(Bitmap bitmap, String url,
					ImageView imageView) {
				imageView.setImageBitmap(bitmap);
			}
		};
		// This needs at least three parsed books, which setMenuItemContent checks. The tag holds
		// the URL used by the downloader.
		eBook1.setTag(adBookList.get(0).getBookCoverUrl());
		eBook2.setTag(adBookList.get(1).getBookCoverUrl());
		eBook3.setTag(adBookList.get(2).getBookCoverUrl());
		mDownloader.imageDownload(adBookList.get(0).getBookCoverUrl(), eBook1,
				path, this, download);
		mDownloader.imageDownload(adBookList.get(1).getBookCoverUrl(), eBook2,
				path, this, download);
		mDownloader.imageDownload(adBookList.get(2).getBookCoverUrl(), eBook3,
				path, this, download);
	}

	/**
	 * Copies one recommended book's fields into extras for BookDetailActivity; index must be 0, 1
	 * or 2, which setMenuItemContent guarantees by checking for three books.
	 */
	private void setIntentExtra(Intent intent, int index) {

		intent.putExtra("bookName", adBookList.get(index).getBookname());
		intent.putExtra("bookDes", adBookList.get(index).getBookDetails());
		intent.putExtra("bookauthor", adBookList.get(index).getBookauthor());
		intent.putExtra("bookPbTime", adBookList.get(index).getPbTime());
		intent.putExtra("imageUrl", adBookList.get(index).getBookCoverUrl());
		intent.putExtra("bookDownloadUrl", adBookList.get(index)
				.getBookDownloadUrl());
		intent.putExtra("bookPrice", adBookList.get(index).getBookPrice());
		intent.putExtra("bookDownloadCount", adBookList.get(index)
				.getBookDownloadCount());
		intent.putExtra("bookSize", adBookList.get(index).getBookSize());

		intent.setClass(Read.this, BookDetailActivity.class);

	}

	private void setBookName() {
		// Titles come from the first three books; books parsed after those are not shown.
		bookNameTx1.setText(adBookList.get(0).getBookname());
		bookNameTx2.setText(adBookList.get(1).getBookname());
		bookNameTx3.setText(adBookList.get(2).getBookname());
	}

	/**
	 * Fills the ad popup with the first three books, makes each cover open its detail screen, and
	 * sets the background and the "more" link to BookListActivity.
	 */
	private void setMenuItemContent() {
		// with fewer than three books (or none that parsed) the menu stays without books
		if (adBookList.size() < 3) {
			return;
		}
		setImageforMenu();
		setBookName();

		eBook1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				setIntentExtra(intent, 0);
				startActivity(intent);
			}
		});
		eBook2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				setIntentExtra(intent, 1);
				startActivity(intent);
			}
		});
		eBook3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				setIntentExtra(intent, 2);
				startActivity(intent);
			}
		});
		adMenuLayout.setBackgroundResource(R.drawable.recommend_bg3);
		moreEbookTx.setBackgroundResource(R.drawable.recommend_more);
		moreEbook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(Read.this, BookListActivity.class);
				startActivity(intent);

			}
		});

	}

	/**
	 * Fetches up to three recommended books. On HTTP 200 it stores the fetch time and the raw JSON
	 * in the cache before parsing, so the next opening within a day reuses them.
	 */
	public class LoadBookListAsyncTask extends AsyncTask<String, Void, String> {

		// this request's own status, which no share request writes
		private int statusCode = 0;

		@Override
		protected void onPostExecute(String result) {
			// Any status other than 200, including 0 for a failed request, clears requestSuccess
			// so the next menu opening retries, blanks the ad backgrounds and makes "more" do
			// nothing.
			if (statusCode != 200) {
				requestSuccess = false;
				adMenuLayout.setBackgroundResource(0);
				moreEbookTx.setBackgroundColor(Color.TRANSPARENT);
				moreEbook.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});

			} else {

				ccd.putNetDataSuccessTime(System.currentTimeMillis());
				ccd.putCacheJSONData(result);

				setJSONDataToList(result);
				setMenuItemContent();

			}
		}

		@Override
		protected String doInBackground(String... urls) {

			try {

				// The exception message is replaced by a fixed string, and statusCode keeps
				// whatever value it had.
				return postLoadMenu(urls[0]);
			} catch (Exception e) {
				e.printStackTrace();
				return "Unable to retrieve web page. URL may be invalid.";
			}
		}

		/**
		 * Posts pageIndex 0, limit 3 and the app id as a UTF-8 form with 5-second connect and read
		 * timeouts; a failure returns "Fail: " plus the message.
		 */
		private String postLoadMenu(String uriAPI) throws Exception {

			HttpPost httpPost = new HttpPost(uriAPI);

			int timeoutConnection = 5000;
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);

			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

			String result = null;

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("pageIndex", "0"));
			params.add(new BasicNameValuePair("limit", "3"));
			params.add(new BasicNameValuePair("appGuid", "" + apkName));
			try {
				httpPost
						.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

				HttpResponse httpResponse = new DefaultHttpClient(httpParams)
						.execute(httpPost);
				statusCode = httpResponse.getStatusLine().getStatusCode();
				result = retrieveInputStream(httpResponse.getEntity());

			} catch (Exception e) {
				// a request whose body could not be read is no 200
				statusCode = 0;
				result = "Fail: " + e.getMessage().toString();
			} finally {
				httpPost.abort();
			}

			return result;
		}

		/**
		 * Same chunked UTF-8 read as the share task's, except that an IOException propagates to
		 * postLoadMenu while an IllegalStateException yields the text read so far.
		 */
		protected String retrieveInputStream(HttpEntity httpEntity) throws IOException {

			long contentLength = httpEntity.getContentLength();
			int length = (contentLength < 0 || contentLength > 10000) ? 10000
					: (int) contentLength;
			StringBuffer stringBuffer = new StringBuffer(length);

			try {
				InputStreamReader inputStreamReader = new InputStreamReader(
						httpEntity.getContent(), HTTP.UTF_8);
				char buffer[] = new char[length];
				int count;
				while ((count = inputStreamReader.read(buffer, 0, length)) > 0) {
					stringBuffer.append(buffer, 0, count);
				}
			} catch (IllegalStateException e) {

			} catch (IOException e) {
				// thrown on, so that a cut-off body is not taken for a whole one
				throw e;
			}
			return stringBuffer.toString();
		}

	}

	/**
	 * Chooses one of four ad popup animations from the current changeColor value; values outside 0
	 * to 3 keep the previous style.
	 */
	private void changeAnimation() {
		switch (changeColor) {
		case 0:
			popAdMenu.setAnimationStyle(R.style.BookAd);
			break;
		case 1:
			popAdMenu.setAnimationStyle(R.style.BookAd1);
			break;
		case 2:
			popAdMenu.setAnimationStyle(R.style.BookAd2);
			break;
		case 3:
			popAdMenu.setAnimationStyle(R.style.BookAd3);
			break;

		default:
			break;
		}
	}

	private PopupWindow popAdMenu;

	/**
	 * Advances the ad background cycle 0 to 1 to 2 to 3 and back to 0, setting bg3, bg4, bg5 and
	 * bg2 in that order.
	 */
	private void changeColor() {
		switch (changeColor) {
		case 0:
			adMenuLayout.setBackgroundResource(R.drawable.recommend_bg3);
			changeColor = 1;
			break;
		case 1:
			adMenuLayout.setBackgroundResource(R.drawable.recommend_bg4);
			changeColor = 2;
			break;
		case 2:
			adMenuLayout.setBackgroundResource(R.drawable.recommend_bg5);
			changeColor = 3;
			break;
		case 3:
			adMenuLayout.setBackgroundResource(R.drawable.recommend_bg2);
			changeColor = 0;
			break;

		default:
			break;
		}
	}

	/**
	 * 显示ProgessDialog
	 */
	private ProgressDialog mpDialog;

	/**
	 * Any earlier spinner is dismissed first, so repeated taps do not stack dialogs.
	 */
	public void showProgressDialog(String msg) {
		DismissProgressDialog();

		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(msg);
		mpDialog.setIndeterminate(false);

		mpDialog.setCancelable(true);
		mpDialog.show();
	}

	/**
	 * 关闭ProgressDialog
	 */
	public void closeProgressDialog() {
		// Unlike DismissProgressDialog, this checks isShowing first and does nothing when the
		// dialog is not visible.
		if (mpDialog != null) {
			if (mpDialog.isShowing()) {
				mpDialog.dismiss();
			}
		}
	}

	/**
	 * 销毁ProgressDialog
	 */
	public void DismissProgressDialog() {
		// Dismisses any dialog created so far without checking whether it is showing; the
		// reference is kept.
		if (mpDialog != null) {
			mpDialog.dismiss();
		}
	}

	private void gotoShareChoice() {
		// Plain-text send intent; the second EXTRA_TEXT put replaces the first, so the shared text
		// is sharecontent followed by the link.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, "电子书推荐");
		intent.putExtra(Intent.EXTRA_TEXT, "电子书推荐");
		intent.putExtra(Intent.EXTRA_TEXT, sharecontent + shareString);
		intent.setType("text/plain");
		launchIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whatever the chooser returns, a device that StatVar does not report as registered is
		// offered the registration dialog; "取消" just closes the prompt.
		if (requestCode == 0x1) {
			isSuccessReg = StatVar.getRegSatus(this);
			if (!isSuccessReg) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("亲，注册可以领取积分；分享成功将获得更多意外积分哦！");
				builder.setTitle("提示");
				builder.setPositiveButton("注册", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new RegDialog(Read.this, R.style.dialog).show();
					}
				});

				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();
			}
		}
	}
}

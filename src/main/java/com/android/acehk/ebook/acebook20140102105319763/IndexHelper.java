package com.android.acehk.ebook.acebook20140102105319763;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The book's chapters: the title (word) and the byte offset (begin) where each starts, in file
 * order.
 */
public class IndexHelper extends SQLiteOpenHelper {

	public IndexHelper(Context context) {
		// onUpgrade does nothing, so raising the version keeps the old table unchanged.
		super(context, "index.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table indexhelper (id integer primary key autoincrement, path text, begin integer, word text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

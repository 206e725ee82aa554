package com.android.acehk.ebook.acebook20140102105319763;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The bookmarks: one a place (path and begin) of a book, with the first line's text and the time
 * it was added.
 */
public class MarkHelper extends SQLiteOpenHelper {

	public MarkHelper(Context context) {
		super(context, "mark.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// unique (path, begin) allows one bookmark per place; a plain insert of the same place
		// fails the constraint.
		db.execSQL("create table markhelper (id integer primary key autoincrement, path text, begin integer, word text, time text, unique (path, begin))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

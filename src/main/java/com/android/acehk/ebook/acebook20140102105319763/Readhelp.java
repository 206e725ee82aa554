package com.android.acehk.ebook.acebook20140102105319763;

import android.app.Dialog;
import android.content.Context;

// SKELETON: to be written
public class Readhelp extends Dialog {
	public Readhelp(Context context, int theme) {
		super(context, theme);
	}
}

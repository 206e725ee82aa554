package com.android.acehk.ebook.acebook20140102105319763;

import android.app.Dialog;
import android.content.Context;

// SKELETON: to be written
public class RegDialog extends Dialog {
	public RegDialog(Context context, int theme) {
		super(context, theme);
	}
}

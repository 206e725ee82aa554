package com.android.acehk.ebook.acebook20140102105319763;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

// SKELETON: to be written
public class MarkDialog extends Dialog {
	public MarkDialog(Context context, ArrayList<MarkVo> marks, Handler handler, int theme) {
		super(context, theme);
	}
}

package com.android.acehk.ebook.acebook20140102105319763;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * The help overlay: how to open the menu and turn pages. It is shown not cancelable, so a tap
 * anywhere on it closes it.
 */
public class Readhelp extends Dialog {
	public Readhelp(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener sits on the inflated root view, which is the whole content of the dialog.
		View help = getLayoutInflater().inflate(R.layout.readhelp, null);
		help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(help);
	}
}

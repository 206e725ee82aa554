package com.android.acehk.ebook.acebook20140102105319763;

import android.app.Activity;
import android.os.Bundle;

/**
 * The copyright page, opened by the menu key on the cover and on the contents.
 */
public class copyright extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A static page: it shows the layout and handles no input of its own.
		setContentView(R.layout.copyright);
	}
}

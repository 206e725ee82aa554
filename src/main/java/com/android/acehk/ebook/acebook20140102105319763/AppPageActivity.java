/*
 * An activity that takes all its behaviour from Read and adds nothing beyond the superclass
 * onCreate.
 */
package com.android.acehk.ebook.acebook20140102105319763;

import android.os.Bundle;

public class AppPageActivity extends Read {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}

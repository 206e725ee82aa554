package com.android.acehk.ebook.acebook20140102105319763;

import android.app.Activity;

// SKELETON: to be written
public class PayMethord extends Activity {
}

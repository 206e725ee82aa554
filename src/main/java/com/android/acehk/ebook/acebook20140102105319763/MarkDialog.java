/*
 * Builds the bookmark list in onCreate: one row of word and time per MarkVo, in the order of
 * m_marks, bound to the two text views of item_mark by a SimpleAdapter. A tapped row's position
 * therefore indexes m_marks directly, so the list must keep its order while the dialog is open.
 */
package com.android.acehk.ebook.acebook20140102105319763;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the bookmarks, each with its word and the time it was added. A tap sends what 0 with the
 * bookmark's begin in arg1 to the handler, Back sends what 1; either closes the list.
 */
public class MarkDialog extends Dialog {
	private ArrayList<MarkVo> m_marks;
	private Handler m_handler;

	public MarkDialog(Context context, ArrayList<MarkVo> marks, Handler handler, int theme) {
		super(context, theme);
		m_marks = marks;
		m_handler = handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mymark);
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for (MarkVo mark : m_marks) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("word", mark.getWord());
			row.put("time", mark.getTime());
			rows.add(row);
		}
		ListView list = (ListView) findViewById(R.id.markid);
		list.setAdapter(new SimpleAdapter(getContext(), rows, R.layout.item_mark,
				new String[] { "word", "time" }, new int[] { R.id.markText1, R.id.markText2 }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// obtainMessage(what, arg1, arg2): what is 0, arg1 is the mark's begin, arg2 is 0;
				// the handler gets it before the dialog closes.
				m_handler.obtainMessage(0, m_marks.get(position).getBegin(), 0).sendToTarget();
				dismiss();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			m_handler.sendEmptyMessage(1);
			dismiss();
			// Returning true consumes Back, so the dialog closes only through the dismiss here,
			// after what 1 has been sent.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

package com.android.acehk.ebook.acebook20140102105319763;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

// SKELETON: to be written
public class ListAdapter extends BaseAdapter {
	public ListAdapter(Context context, List<AdBookInfo> books, Activity activity, ListView listView) {
	}
	public int getCount() {
		return 0;
	}
	public Object getItem(int position) {
		return position;
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
}

/*
 * Feeds the book list: getView reuses a row view when the list hands one back, fills it from the
 * AdBookInfo at that position and starts a cover download for it. One ImageDownloader serves every
 * row, and the address tag set on each cover is how a late download finds out whether its row
 * still shows the same book.
 */
package com.android.acehk.ebook.acebook20140102105319763;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.utils.ace.ImageDownloader;
import com.utils.ace.OnImageDownload;

import java.util.List;

/**
 * The rows of the book list: each shows the book's cover, name and author.
 */
public class ListAdapter extends BaseAdapter {

	private Context mContext;
	private List<AdBookInfo> list;
	private Activity activity;
	/**
	 * One downloader for the adapter's life; each imageDownload call starts its own background
	 * task.
	 */
	private ImageDownloader mDownloader = new ImageDownloader();

	public ListAdapter(Context context, List<AdBookInfo> books, Activity activity, ListView listView) {
		mContext = context;
		list = books;
		this.activity = activity;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// Positions double as ids, so an id means something only while the list is unchanged.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when none comes back for reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.book_list_item, null);
		}
		AdBookInfo book = list.get(position);
		ImageView cover = (ImageView) convertView.findViewById(R.id.list_item_image);
		((TextView) convertView.findViewById(R.id.book_name)).setText(book.getBookname());
		((TextView) convertView.findViewById(R.id.book_author)).setText(book.getBookauthor());

		// A recycled row drops the old cover; the tag tells the downloader which row the new one
		// is for.
		cover.setImageDrawable(null);
		cover.setTag(book.getBookCoverUrl());
		mDownloader.imageDownload(book.getBookCoverUrl(), cover, "/adEbook/coverCache", activity,
				new OnImageDownload() {
					public void onDownloadSucc(Bitmap bitmap, String c_url, ImageView imageView) {
					}
				});
		return convertView;
	}
}

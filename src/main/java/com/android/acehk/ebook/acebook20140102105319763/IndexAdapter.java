/*
 * Supplies chapter titles to a list view, reusing one row layout per title through a ViewHolder
 * kept in the view tag. Each row trims its title to a length based on screen width, highlights the
 * row whose position equals GrobalVar.getLoginTag(), and shows a VIP icon from the eighth row on.
 */
package com.android.acehk.ebook.acebook20140102105319763;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallatec.comm.GrobalVar;

import java.util.ArrayList;

public class IndexAdapter extends BaseAdapter {

	LayoutInflater inflater;
	/**
	 * holder, buttonLayout and buttonText refer only to the row bound last.
	 */
	ViewHolder holder;
	View view;
	private Context mContext;
	private ArrayList<String> list = null;
	RelativeLayout buttonLayout = null;
	TextView buttonText = null;
	public IndexAdapter(Context c, ArrayList<String> list) {
		mContext = c;
		this.list = list;
	}

	public Object getItem(int position) {
		// Returns the position itself, not the title.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_index, null);
			holder = new ViewHolder();
			holder.text1 = (TextView) convertView.findViewById(R.id.indexText);
			holder.buttonLayout = (RelativeLayout) convertView.findViewById(R.id.LinearLayoutButton);
			holder.vip_image =(ImageView) convertView.findViewById(R.id.vip_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String word = list.get(position);
		// The limit scales with width: 16 characters at 480 pixels, 24 at 720; e.g. a 20-character
		// title on a 480-wide screen shows 16 characters plus "...".
		if (word.length() > GrobalVar.getScreenWidth()*16/480) {
			holder.text1.setText(word.substring(0, GrobalVar.getScreenWidth()*16/480) + "...");
		} else {
			holder.text1.setText(word);
		}
		buttonLayout=holder.buttonLayout;
		buttonText=holder.text1;
		if (GrobalVar.getLoginTag()==position) {
			buttonText.setSelected(true);
			buttonText.setPressed(true);
			buttonLayout.setBackgroundColor(Color.rgb(255, 245, 214));
		}else{
			// Non-selected rows are reset explicitly because a recycled view may still carry the
			// highlight.
			buttonText.setSelected(false);
			buttonText.setPressed(false);
			buttonLayout.setBackgroundColor(Color.TRANSPARENT);
		}
		// Position 7 is the eighth row, so the first seven rows never show the icon.
		if(7 <=position){
			holder.vip_image.setVisibility(View.VISIBLE);
		}else{
			holder.vip_image.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView text1;
		ImageView vip_image;
		RelativeLayout buttonLayout;
	}

	public int getCount() {
		return list.size();
	}

	
}

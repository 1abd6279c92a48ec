/*
 * Feeds lists of strings to the pop-up pickers. Each row is the inflated TextView itself. In
 * setting mode, one row chosen by the caller through notifyDataSetChanged(int) is drawn white with
 * green text, and the rest use the table colours. Otherwise rows keep the look of their layout.
 */
package com.app.waiguo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.waiguo.R;

import java.util.ArrayList;

/**
 * Rows of plain strings for the pop-up pickers. isSetting selects the row layout of the
 * country/state/city picker, where the row at selectIndex is highlighted.
 */
public class PopWindowAdapter extends BaseAdapter {

	private ArrayList<String> list;
	private LayoutInflater mInflater;
	private boolean isSetting;
	/**
	 * -1 means no row is highlighted, since positions start at 0.
	 */
	private int selectIndex = -1;

	public PopWindowAdapter(ArrayList<String> list, Context context, boolean isSetting) {
		this.list = list;
		this.isSetting = isSetting;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Highlights the row at selectIndex.
	 */
	public void notifyDataSetChanged(int selectIndex) {
		this.selectIndex = selectIndex;
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return null != list ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(isSetting ? R.layout.adapter_pop_stting_item : R.layout.adapter_pop_item,
					parent, false);
		}
		// Both row layouts must have a TextView as their root, or this cast fails.
		TextView textView = (TextView) convertView;
		textView.setText(list.get(position));
		if (isSetting) {
			// Both branches set the background and the text colour, so a recycled row never keeps
			// an old highlight.
			if (position == selectIndex) {
				textView.setBackgroundResource(android.R.color.white);
				textView.setTextColor(parent.getResources().getColor(R.color.green_color));
			} else {
				textView.setBackgroundResource(R.color.table_background_color);
				textView.setTextColor(parent.getResources().getColor(R.color.text_default_color));
			}
		}
		return convertView;
	}
}

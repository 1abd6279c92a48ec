/*
 * Feeds the grid of app languages, each cell showing an icon resource and a name. One position is
 * selected at a time. A tap, or the caller's setSelectIndex, stores the position and redraws. The
 * selected cell gets the highlight drawable, and every other cell has its background cleared.
 */
package com.app.waiguo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.waiguo.R;
import com.app.waiguo.data.SystemLanguage;

import java.util.List;

/**
 * Grid of app languages with their icons; tapping a cell makes it the single selection.
 */
public class SystemLanguageAdapter extends BaseAdapter {

	private List<SystemLanguage> list;
	private LayoutInflater mInflater;
	/**
	 * Defaults to 0, so the first cell is selected until the caller sets another.
	 */
	private int selectIndex;

	public SystemLanguageAdapter(List<SystemLanguage> list, Context context) {
		this.list = list;
		mInflater = LayoutInflater.from(context);
	}

	public int getSelectIndex() {
		return selectIndex;
	}

	/**
	 * Redraws at once. The caller reads the choice back with getSelectIndex.
	 */
	public void setSelectIndex(int selectIndex) {
		this.selectIndex = selectIndex;
		notifyDataSetChanged();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		SystemLanguage language = list.get(position);
		ViewHolder holder = null;
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.system_language_item, parent, false);
			holder = new ViewHolder();
			holder.language_icon = (ImageView) convertView.findViewById(R.id.language_icon);
			holder.language_name = (TextView) convertView.findViewById(R.id.language_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// getResId must return a drawable resource id.
		holder.language_icon.setImageResource(language.getResId());
		holder.language_name.setText(language.getLanguage());
		if (position == selectIndex) {
			convertView.setBackgroundResource(R.drawable.sys_language_select);
		} else {
			// Resource 0 removes the background, which a recycled cell may still have from when it
			// was selected.
			convertView.setBackgroundResource(0);
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectIndex(position);
			}
		});
		return convertView;
	}

	private class ViewHolder {
		public ImageView language_icon;
		public TextView language_name;
	}
}

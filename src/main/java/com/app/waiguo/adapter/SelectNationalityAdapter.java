/*
 * Feeds the nationality list, one row per entity, showing both names and a tick icon. The selected
 * position lives in the adapter. It starts from the constructor, moves when a row is tapped
 * (followed by a redraw), and is read back by the activity through getSelectIndex. Building any
 * row also calls the activity's showCatalog.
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
import com.app.waiguo.activity.SelectNationalityActivity;
import com.app.waiguo.data.NationalityEntity;

import java.util.List;

/**
 * Nationalities with their English and Chinese names; tapping a row makes it the single
 * selection, marked by its icon.
 */
public class SelectNationalityAdapter extends BaseAdapter {

	private List<NationalityEntity> list;
	private LayoutInflater mInflater;
	/**
	 * Must be a SelectNationalityActivity, because getView casts it.
	 */
	private Context context;
	/**
	 * A position, not an id. A value outside 0 to count - 1 leaves every icon hidden.
	 */
	private int selectIndex;

	public SelectNationalityAdapter(List<NationalityEntity> list, Context context, int selectIndex) {
		this.list = list;
		this.context = context;
		this.selectIndex = selectIndex;
		mInflater = LayoutInflater.from(context);
	}

	public int getSelectIndex() {
		return selectIndex;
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
		NationalityEntity entity = list.get(position);
		ViewHolder holder = null;
		// A view without the holder tag is inflated again instead of being reused.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.adapter_nationality_item, parent, false);
			holder = new ViewHolder();
			holder.english_name = (TextView) convertView.findViewById(R.id.english_name);
			holder.chinese_name = (TextView) convertView.findViewById(R.id.chinese_name);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.english_name.setText(entity.getEnglish());
		holder.chinese_name.setText(entity.getChinese());
		// INVISIBLE, not GONE, keeps the icon's space, so the row does not shift when the tick
		// moves.
		holder.icon.setVisibility(position == selectIndex ? View.VISIBLE : View.INVISIBLE);

		// Set again on each bind, so a recycled view reports the position it now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectIndex = position;
				notifyDataSetChanged();
			}
		});
		// Rows are built as the list scrolls, so the floating letter follows the first visible row.
		((SelectNationalityActivity) context).showCatalog();
		return convertView;
	}

	private class ViewHolder {
		public TextView english_name;
		public TextView chinese_name;
		public ImageView icon;
	}
}

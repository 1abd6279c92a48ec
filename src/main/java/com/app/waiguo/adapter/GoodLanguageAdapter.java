/*
 * Backs the list where the user ticks the languages they speak well. The selection is a set of row
 * positions. It is seeded from goodMap as rows are drawn, and row taps toggle it up to maxSize
 * picks. Each change is reported to GoodLanguageActivity. With maxSize 3, a ticked row shows its
 * level label, taken from the row's type if set and otherwise from goodMap. Tapping that label
 * asks the activity to open the level picker for the row.
 */
package com.app.waiguo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.waiguo.R;
import com.app.waiguo.activity.GoodLanguageActivity;
import com.app.waiguo.data.SystemLanguage;
import com.app.waiguo.util.Util;

import java.util.HashMap;
import java.util.List;

/**
 * Lists system languages the user can mark as spoken well, allowing at most maxSize picks. With
 * maxSize 3 a selected row shows its level, and tapping the level opens the level picker.
 */
public class GoodLanguageAdapter extends BaseAdapter {

	/**
	 * Items are changed in place: changeType and deselection write their type field.
	 */
	private List<SystemLanguage> mLanguages = null;
	private LayoutInflater mInflater = null;
	/**
	 * Must be a GoodLanguageActivity, because taps cast it to call selectItem and
	 * startLanguageType.
	 */
	private Context context;
	/**
	 * Used as a set of selected row positions; the stored value is always 0.
	 */
	private HashMap<Integer, Integer> hashMap = new HashMap<Integer, Integer>();
	/**
	 * 3 turns on the level labels and the several-picks toast. Any other value hides the levels
	 * and uses the single-pick toast.
	 */
	private int maxSize = 3;
	/**
	 * Language id to level, for languages chosen earlier; rows whose id is in it render as
	 * selected.
	 */
	private HashMap<Integer, Integer> goodMap;

	public GoodLanguageAdapter(List<SystemLanguage> languages, Context context, int maxSize) {
		this.mLanguages = languages;
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.maxSize = maxSize;
	}

	/**
	 * Swaps in the saved levels and redraws. Rows whose language id is found in the map join the
	 * selection during getView.
	 */
	public void notifyDataSetChanged(HashMap<Integer, Integer> goodMap) {
		this.goodMap = goodMap;
		super.notifyDataSetChanged();
	}

	/**
	 * Shows type as the level of the row at index.
	 */
	public void changeType(int index, String type) {
		// The index must not be negative. An index at or past the end is ignored.
		if (index < mLanguages.size()) {
			mLanguages.get(index).type = type;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return null != mLanguages ? mLanguages.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mLanguages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SystemLanguage language = mLanguages.get(position);
		ViewHolder holder = null;

		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.adapter_language_item, parent, false);
			holder = new ViewHolder();
			holder.textView_name = (TextView) convertView.findViewById(R.id.textView_name);
			holder.text_select_type = (TextView) convertView.findViewById(R.id.text_select_type);
			holder.select_icon = (ImageView) convertView.findViewById(R.id.select_icon);
			holder.clever_item = (RelativeLayout) convertView.findViewById(R.id.clever_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.textView_name.setText(language.language);

		// Alternating backgrounds: even rows gray, odd rows white.
		if (position % 2 == 0) {
			holder.clever_item.setBackgroundResource(R.color.select_language_gray);
		} else {
			holder.clever_item.setBackgroundResource(android.R.color.white);
		}

		holder.clever_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles first, then redraws every row, so the icons, colours and level labels
				// follow the new selection.
				selectIndex(position, language.getId());
				notifyDataSetChanged();
			}
		});

		// The label is only visible on selected rows when maxSize is 3. It passes the row position
		// and the saved level (1 if none) to the activity.
		holder.text_select_type.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GoodLanguageActivity) context).startLanguageType(position, getLevel(language.getId()));
			}
		});

		if (null != goodMap && goodMap.containsKey(language.getId())) {
			// Lets a later tap on this row deselect it.
			hashMap.put(position, 0);
		}
		if (hashMap.containsKey(position)) {
			holder.select_icon.setVisibility(View.VISIBLE);
			holder.textView_name.setTextColor(context.getResources().getColorStateList(R.color.select_language_color));
			if (maxSize == 3) {
				holder.text_select_type.setVisibility(View.VISIBLE);
				// A level picked during this session, kept in type, wins over the saved one from
				// goodMap.
				if (!TextUtils.isEmpty(language.type)) {
					holder.text_select_type.setText(language.type);
				} else {
					holder.text_select_type.setText(Util.getLangLevelName(context, getLevel(language.getId())));
				}
			} else {
				holder.text_select_type.setVisibility(View.GONE);
			}
		} else {
			holder.textView_name.setTextColor(context.getResources().getColorStateList(R.color.text_default_color));
			holder.select_icon.setVisibility(View.GONE);
			holder.text_select_type.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * The chosen level of a language, 1 when none is known.
	 */
	private int getLevel(int languageId) {
		// Looks up by language id, not by row position as the selection set does.
		if (null != goodMap && goodMap.containsKey(languageId)) {
			return goodMap.get(languageId);
		}
		return 1;
	}

	/**
	 * Toggles a row and tells the activity. Selecting is refused once maxSize rows are held.
	 */
	private void selectIndex(int position, int languageId) {
		// Deselecting also clears type, so a later reselect falls back to goodMap's level or to 1.
		// Example: with maxSize 3 and three rows already held, a fourth tap only shows the
		// more_select toast.
		if (hashMap.containsKey(position)) {
			hashMap.remove(position);
			mLanguages.get(position).type = null;
			((GoodLanguageActivity) context).selectItem(position);
		} else if (hashMap.size() < maxSize) {
			hashMap.put(position, 0);
			((GoodLanguageActivity) context).selectItem(position);
		} else if (maxSize == 3) {
			Util.showToast(context, context.getString(R.string.more_select));
		} else {
			Util.showToast(context, context.getString(R.string.more_select_one));
		}
	}

	private class ViewHolder {
		public TextView textView_name;
		public TextView text_select_type;
		public ImageView select_icon;
		public RelativeLayout clever_item;
	}
}

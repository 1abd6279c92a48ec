/*
 * Lists SystemLanguage rows the user picks as languages to learn, up to maxSize picks, on
 * alternating row backgrounds. Picks are tracked by row position in hashMap, and selectIndex also
 * records language ids in arrayList. Languages found in learnMap, which is passed through
 * notifyDataSetChanged(HashMap), also show as picked, with their first objective's name as the
 * type text. Row taps go through selectIndex, which toggles a pick, reports it to the hosting
 * LearnLanguageActivity through selectItem and shows a toast when the cap is hit. When maxSize is
 * 3, the type text and type icon open the activity's picker through startLanguageType, and
 * changeType writes the chosen type back and redraws.
 */
package com.app.waiguo.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.waiguo.R;
import com.app.waiguo.activity.LearnLanguageActivity;
import com.app.waiguo.data.Info;
import com.app.waiguo.data.Learning;
import com.app.waiguo.data.SystemLanguage;
import com.app.waiguo.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LearnLanguageAdapter extends BaseAdapter {
		
		private List<SystemLanguage> mLanguages = null;
		private LayoutInflater mInflater = null;
		private Context context;
		/**
		 * Keys are picked row positions. Every put stores 0, so only key membership matters, and
		 * the key count is what selectIndex checks against maxSize.
		 */
		private HashMap<Integer,Integer> hashMap = new HashMap<Integer, Integer>();
		/**
		 * selectIndex adds and removes language ids here as strings. The hashMap keys that getView
		 * adds from learnMap, and those added by a tap on the type text, add nothing to this list.
		 */
		private ArrayList<String> arrayList = new ArrayList<String>();
		/**
		 * Caps how many picks selectIndex allows; the value 3 also turns on the type text, the
		 * type icon and the more_select toast.
		 */
		private int maxSize = 3;
		/**
		 * Keyed by language id and null until notifyDataSetChanged(HashMap) is called; selectIndex
		 * removes an entry when its pick is undone.
		 */
		private HashMap<Integer, Learning> learnMap;
		
		public LearnLanguageAdapter(List<SystemLanguage> languages,Context context,int maxSize){
			this.mLanguages = languages;
			mInflater = LayoutInflater.from(context);
			this.context = context;
			this.maxSize = maxSize;
		}
		
		public ArrayList<String> getArrayList() {
			return arrayList;
		}
		/**
		 * Keeps a reference to the given map and redraws; the no-argument notifyDataSetChanged
		 * keeps whatever map was set before.
		 */
		public void notifyDataSetChanged(HashMap<Integer, Learning> learnMap) {
			this.learnMap = learnMap;
			super.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return null != mLanguages && !mLanguages.isEmpty() ? mLanguages.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mLanguages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * An index past the end is ignored. The type is stored on the SystemLanguage itself, so
		 * every later getView shows it as the type text.
		 */
		public void changeType(int index,String type){
			if(index < mLanguages.size()){
				SystemLanguage systemLanguage = mLanguages.get(index);
				systemLanguage.type = type;
				this.notifyDataSetChanged();
			}
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final SystemLanguage selectLanguage = mLanguages.get(position);
			ViewHolder holder = null;
			
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.adapter_learn_item,
						parent, false);

				holder = new ViewHolder();
				holder.textView_name = (TextView) convertView.findViewById(R.id.textView_name);
				holder.text_select_type = (TextView) convertView.findViewById(R.id.text_select_type);
				holder.select_icon = (ImageView) convertView.findViewById(R.id.select_icon);
				holder.image_select_type = (ImageView) convertView.findViewById(R.id.image_select_type);
				holder.clever_item = (RelativeLayout) convertView.findViewById(R.id.clever_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.textView_name.setText(selectLanguage.language);
			String type = selectLanguage.type;
			// An empty type leaves whatever text the view already had; the unpicked branch below
			// resets it to the prompt.
			if(!TextUtils.isEmpty(type)){
				holder.text_select_type.setText(type);
			}
			
			// Even positions are gray and odd ones white; for example, row 0 is gray and row 1 is
			// white.
			if(position % 2 == 0){
				holder.clever_item.setBackgroundResource(R.color.select_language_gray);
			}else{
				holder.clever_item.setBackgroundResource(android.R.color.white);
			}
			
			// Listeners are set again on every bind because they capture position and
			// selectLanguage, and a recycled view would otherwise act on its previous row.
			holder.clever_item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectIndex(position,selectLanguage.getId());
					notifyDataSetChanged();
				}
			});
			
			holder.image_select_type.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This only acts when maxSize is 3. It selects the row as a tap on it does (refused
					// past maxSize) before the activity opens the type picker, and context must be a
					// LearnLanguageActivity.
					if(maxSize == 3){
						if(!hashMap.containsKey(position)){
							selectIndex(position,selectLanguage.getId());
						}
						if(hashMap.containsKey(position)){
							notifyDataSetChanged();
							((LearnLanguageActivity)context).startLanguageType(position);
						}
					}
				}
			});
			
			// Marks the row picked in hashMap directly instead of going through selectIndex, then
			// opens the type picker for this position.
			holder.text_select_type.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hashMap.put(position, 0);
					notifyDataSetChanged();
					((LearnLanguageActivity)context).startLanguageType(position);
				}
			});
			
			// The language id string goes through Integer.valueOf for learnMap lookups, so it must
			// be numeric or a NumberFormatException is thrown.
			String languageId = selectLanguage.getLanguageId();
			// A row shows as picked when its position is in hashMap or its language id is in
			// learnMap.
			if(hashMap.containsKey(position) || (null != learnMap && learnMap.containsKey(Integer.valueOf(languageId)))){
				holder.select_icon.setVisibility(View.VISIBLE);
				if(maxSize == 3){
					holder.text_select_type.setVisibility(View.VISIBLE);
				}else{
					holder.text_select_type.setVisibility(View.GONE);
				}
				
				// The learned entry must have at least one objective, because get(0) is read. For
				// example, objectives [A, B] show "A…". Adding the position to hashMap here makes
				// the row count toward maxSize in selectIndex.
				if(null != learnMap && learnMap.containsKey(Integer.valueOf(languageId))){
					Learning learning = learnMap.get(Integer.valueOf(languageId));
					ArrayList<Info> objectives = learning.getObjectives();
					Info info = objectives.get(0);
					String name = info.getName();
					hashMap.put(position, 0);
					if(objectives.size() > 1){
						holder.text_select_type.setText(name + "…");
					}else{
						holder.text_select_type.setText(name);
					}
				}
				ColorStateList colorStateList = context.getResources().getColorStateList(R.color.select_language_color);
				if(null != colorStateList){
					holder.textView_name.setTextColor(colorStateList);
				}
				String textObjectives = holder.text_select_type.getText().toString();
				if(TextUtils.isEmpty(textObjectives)){
					holder.text_select_type.setText(textObjectives);
				}
			}else{
				// Unpicked rows take the default color, hide the icon and type text, and reset the
				// text to the select_objectives prompt so a recycled view shows no earlier type.
				ColorStateList colorStateList = context.getResources().getColorStateList(R.color.text_default_color);
				if(null != colorStateList){
					holder.textView_name.setTextColor(colorStateList);
				}
				holder.select_icon.setVisibility(View.GONE);
				holder.text_select_type.setVisibility(View.GONE);
				holder.text_select_type.setText(R.string.select_objectives);
			}
			return convertView;
		}
		
		/**
		 * Toggles a pick. If the row is picked by position, or its id is in learnMap, the
		 * position, the id string and the learnMap entry are all removed. Otherwise the pick is
		 * added only while hashMap holds fewer than maxSize keys. For example, with maxSize 3 and
		 * three picks, a fourth is refused with the more_select toast; any other maxSize uses
		 * more_select_one. selectItem runs only when something changed.
		 */
		private void selectIndex(int position,int languageId){
			if(hashMap.containsKey(position) || (null != learnMap && learnMap.containsKey(languageId))){
				hashMap.remove(position);
				// String.valueOf makes this remove(Object), which drops the first matching id
				// string; passing the int would call remove(int index) instead.
				arrayList.remove(String.valueOf(languageId));
				if(null != learnMap && learnMap.containsKey(languageId)){
					learnMap.remove(languageId);
				}
				((LearnLanguageActivity)context).selectItem(position);
			}else{
				if(hashMap.size() < maxSize){
					hashMap.put(position, 0);
					arrayList.add(String.valueOf(languageId));
					((LearnLanguageActivity)context).selectItem(position);				
				}else{
					if(maxSize == 3){
						Util.showToast(context,context.getString(R.string.more_select));
					}else{
						Util.showToast(context,context.getString(R.string.more_select_one));
					}
				}
			}
		}
		
		private class ViewHolder{
			public TextView textView_name;
			public TextView text_select_type;
			public ImageView select_icon;
			public ImageView image_select_type;
			public RelativeLayout clever_item;
		}
		
	}

/*
 * Builds the list rows for recommended friends, each showing the name, city, avatar, country flag
 * and a strip of coloured labels. getView binds one FriendEntity to a recycled or newly inflated
 * row. putLabel turns the friend's languages, education and career into typed LabelEntity items,
 * and showLabel rebuilds the label strip from them. Tapping the row or the label strip opens
 * HomePageActivity for that user, passing the id as a string "uid" and "isMySelf" as false. Images
 * load through the per-adapter ImageLoader made in the constructor.
 */
package com.app.waiguo.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.app.waiguo.R;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.activity.HomePageActivity;
import com.app.waiguo.data.FriendEntity;
import com.app.waiguo.data.GoodLanguage;
import com.app.waiguo.data.LabelEntity;
import com.app.waiguo.data.LearningLang;
import com.app.waiguo.util.BitmapCache;
import com.app.waiguo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class RecommendFriendAdapter extends BaseAdapter {

	private List<FriendEntity> mFriendEntities = null;

	private LayoutInflater mInflater = null;

	private Context context;
	
	public RecommendFriendAdapter(List<FriendEntity> friendEntities, Context context) {
		this.mFriendEntities = friendEntities;
		this.mInflater = LayoutInflater.from(context);
		
		// Each adapter instance builds its own BitmapCache on the app's request queue, so cached
		// images are not shared with other adapters.
		RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();  
        mImageLoader = new ImageLoader(mQueue, new BitmapCache());
        this.context = context;
	}

	@Override
	public int getCount() {
		// A null or empty list both give zero rows, so getView never indexes a missing list.
		return (mFriendEntities != null && !mFriendEntities.isEmpty()) ? mFriendEntities.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mFriendEntities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private ImageLoader mImageLoader;
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final FriendEntity friendEntity = mFriendEntities.get(position);
		
		ViewHolder holder;
		
		// A recycled view without a holder tag is inflated again, as though no view were passed.
		if (convertView == null || convertView.getTag() == null) {
			
			convertView = this.mInflater.inflate(R.layout.my_friend_item, parent, false);
			
			holder = new ViewHolder();
			
			holder.name =  (TextView) convertView.findViewById(R.id.name);

			holder.head_icon = (NetworkImageView) convertView.findViewById(R.id.head_icon);
			
			holder.city_icon =  (ImageView) convertView.findViewById(R.id.city_icon);
			holder.country_icon =  (ImageView) convertView.findViewById(R.id.country_icon);
			holder.city =  (TextView) convertView.findViewById(R.id.city);
			holder.linear_layout =  (LinearLayout) convertView.findViewById(R.id.linear_layout);
			
			convertView.setTag(holder);
		} else {
		
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The listener is set on every bind, not only at inflation, because it captures this
		// position's friendEntity; reusing an old one would open the wrong user.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

	        	Intent intent = new Intent(context, HomePageActivity.class);
	        	intent.putExtra("uid", String.valueOf(friendEntity.getId())); 
	        	intent.putExtra("isMySelf", false); 
	        	context.startActivity(intent); 
			}
		});
		
		// The label strip gets the same listener as the whole row, so a tap on the labels opens
		// the same profile page.
		holder.linear_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

	        	Intent intent = new Intent(context, HomePageActivity.class);
	        	intent.putExtra("uid", String.valueOf(friendEntity.getId())); 
	        	intent.putExtra("isMySelf", false); 
	        	context.startActivity(intent); 
			}
		});
		
		holder.name.setText(friendEntity.getName());
		
		String city =friendEntity.getCity();
		// With an empty city, the icon is hidden and the text is cleared, so a recycled row does
		// not keep the previous user's city.
		if(TextUtils.isEmpty(city)){
			holder.city_icon.setVisibility(View.GONE);
			holder.city.setText("");
		} else {
			holder.city_icon.setVisibility(View.VISIBLE);
			holder.city.setText(friendEntity.getCity());
		}
		
		String avatar = friendEntity.getAvatar();

		if(!TextUtils.isEmpty(avatar)){
			holder.head_icon.setImageUrl(avatar, mImageLoader);
		} else {
			// A null URL clears the recycled row's old avatar.
			holder.head_icon.setImageUrl(null, mImageLoader);
		}
		
		String country =friendEntity.getCountry();
		// The flag is looked up only by country name here.
		String countryIcon = Util.getCountryIcon(context, country);
		// The flag still loading for the row's previous user is dropped, and the old flag cleared.
		if(holder.countryRequest != null){
			holder.countryRequest.cancelRequest();
		}
		holder.country_icon.setImageDrawable(null);
		if(!TextUtils.isEmpty(countryIcon)){			
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(
					holder.country_icon, 0, 0);
			// The container is kept so a later bind can cancel this request if the row is reused
			// before it completes.
			holder.countryRequest = mImageLoader.get(countryIcon, listener);
		}
		
		// The labels are rebuilt from the entity on every bind; none are cached between binds.
		ArrayList<LabelEntity> list = putLabel(friendEntity);	
		showLabel(holder.linear_layout, list);
		
		return convertView;
	}

	// Label types: 1 = good at language, 2 = learning language, 3 = education/career
	private ArrayList<LabelEntity> putLabel(FriendEntity fEntity){
		// The label list keeps a fixed order. Example: 5 good-at languages, 2 learning languages,
		// and non-empty education and career give 3 type-1 labels, then 2 type-2, then 2 type-3,
		// for 7 in all.
		ArrayList<GoodLanguage> goodAt = fEntity.getGoodAt();
		int size;
		ArrayList<LabelEntity> labels = new ArrayList<LabelEntity>();
		if(goodAt != null && !goodAt.isEmpty()){			
			size = goodAt.size();
			// At most the first three entries of each language list become labels.
			if(size > 3){
				size = 3;
			}
			for(int i = 0; i < size; i++){
				GoodLanguage lang = goodAt.get(i);
				String lang_name = lang.getLang_name();
				LabelEntity label = new LabelEntity();
				label.setName(lang_name);
				label.setType(1);
				labels.add(label);
			}
		} 
		
		ArrayList<LearningLang> learningLangs = fEntity.getLearningLang();
		if(learningLangs != null && !learningLangs.isEmpty()){			
			size = learningLangs.size();
			if(size > 3){
				size = 3;
			}
			for(int i = 0; i < size; i++){
				LearningLang lang = learningLangs.get(i);
				String lang_name = lang.getLang_name();
				LabelEntity label = new LabelEntity();
				label.setName(lang_name);
				label.setType(2);
				labels.add(label);
			}
		} 
		
		// Education and career share type 3, so they get the same blue style, and each is added
		// only when non-empty.
		String edu = fEntity.getEdu();
		if(!TextUtils.isEmpty(edu)){
			LabelEntity label = new LabelEntity();
			label.setName(edu);
			label.setType(3);
			labels.add(label);
		}
		
		String carrer = fEntity.getCarrer();
		if(!TextUtils.isEmpty(carrer)){
			LabelEntity label = new LabelEntity();
			label.setName(carrer);
			label.setType(3);
			labels.add(label);
		}		
		
		return labels;
	}
	
	/**
	 * Builds one single-line TextView per label, styled by type: 1 green, 2 red background with
	 * welcom_name_color text, 3 blue. Any other type keeps the default TextView look.
	 */
	private void showLabel(LinearLayout mLayout, ArrayList<LabelEntity> labels){
		int count = labels.size();
		String name;
		// The recycled strip still holds the previous row's labels, so they are removed first or
		// labels would pile up.
		mLayout.removeAllViews();
		
		for(int i = 0; i < count; i++){
			LabelEntity label = labels.get(i);
			
			TextView textView = new TextView(context);
			name = label.getName();
			switch(label.getType()){
			case 1:
				textView.setBackgroundResource(R.drawable.shape_textview_cart_green);	
				ColorStateList csl = context.getResources().getColorStateList(R.color.green_color);  
				if(csl!=null){
					textView.setTextColor(csl);  
				}
				break;
			case 2:
				textView.setBackgroundResource(R.drawable.shape_textview_cart_red);	
				ColorStateList csl1 = context.getResources().getColorStateList(R.color.welcom_name_color);  
				if(csl1!=null){
					textView.setTextColor(csl1);  
				}
				break;
			case 3:
				textView.setBackgroundResource(R.drawable.shape_textview_cart_blue);	
				ColorStateList csl2 = context.getResources().getColorStateList(R.color.blue_color);  
				if(csl2!=null){
					textView.setTextColor(csl2);  
				}
				break;
			}
			// 8dp is used both as the horizontal text padding and as the gap to the next label.
			// Each label fills the strip's height and is centred in it.
			int padding = Util.dip2px(context, 8);
	    	LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.FILL_PARENT);
	    	params.rightMargin =padding;
	    	params.gravity = Gravity.CENTER;
	    	textView.setText(name);
	    	textView.setSingleLine(true);
	    	textView.setPadding(padding, 0, padding, 0);
	    	textView.setLayoutParams(params);
	    	
			mLayout.addView(textView);
		}
		
	}
	
	/**
	 * Holds one row's child views and its pending flag request between binds.
	 */
	private class ViewHolder {
	
		public LinearLayout linear_layout;
	
		public NetworkImageView head_icon;
		
		public TextView name;

		public ImageView country_icon;
		/**
		 * Null until this row first requests a flag. It is not reset when a later user has no flag
		 * icon.
		 */
		public ImageLoader.ImageContainer countryRequest;
		
		public ImageView city_icon;
		
		public TextView city;

	}
}

/*
 * Builds the list rows for incoming friend requests, each showing the sender's name, request
 * message, avatar, country flag and an accept button. getView inflates a row only when no recycled
 * row with a holder is available, and keeps its child views in a ViewHolder stored as the row's
 * tag. Avatars and flags load through the ImageLoader built in the constructor. Taps on the accept
 * button are passed back by position to the hosting NewFriendActivity, so the context given to the
 * constructor must be that activity for the cast to succeed.
 */
package com.app.waiguo.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.app.waiguo.R;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.activity.NewFriendActivity;
import com.app.waiguo.data.NewFriendEntity;
import com.app.waiguo.util.BitmapCache;
import com.app.waiguo.util.Util;

import java.util.List;

public class NewFriendAdapter extends BaseAdapter {

	private List<NewFriendEntity> mNewFriends = null;

	private LayoutInflater mInflater = null;

	private Context context;
	
	public NewFriendAdapter(List<NewFriendEntity> newFriends, Context context) {
		this.mNewFriends = newFriends;
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		
		// Each adapter instance builds its own BitmapCache on the app's request queue, so cached
		// avatars and flags are not shared with other adapters.
		RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();  
        mImageLoader = new ImageLoader(mQueue, new BitmapCache());
	}

	@Override
	public int getCount() {
		// A null or empty list both give zero rows, so getView is not called for them; getItem and
		// getView index the list directly and rely on this.
		return (mNewFriends != null && !mNewFriends.isEmpty()) ? mNewFriends.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mNewFriends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private ImageLoader mImageLoader;
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		NewFriendEntity entity = mNewFriends.get(position);
		
		ViewHolder holder;
		
		// A recycled view without a holder tag is treated like a missing one and inflated again.
		if (convertView == null || convertView.getTag() == null) {
			
			convertView = this.mInflater.inflate(R.layout.new_friend_item, parent, false);
			
			holder = new ViewHolder();
			
			holder.name =  (TextView) convertView.findViewById(R.id.name);

			holder.head_icon = (NetworkImageView) convertView.findViewById(R.id.head_icon);
			
			holder.country =  (ImageView) convertView.findViewById(R.id.country);

			holder.user_desc =  (TextView) convertView.findViewById(R.id.user_desc);
			
			holder.ok_button =  (TextView) convertView.findViewById(R.id.ok_button);
			
			holder.clever_item  =  (RelativeLayout) convertView.findViewById(R.id.clever_item);
			
			convertView.setTag(holder);
		} else {
		
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.name.setText(entity.getUsername());
		holder.user_desc.setText(entity.getRequest_msg());
		
		final String icon = entity.getIcon();
		int country_id = entity.getCountry_id();
		String country = entity.getCountry();
		String countryIcon;
		// A positive country id is looked up first; an id of 0 or less falls back to looking up by
		// the country name string.
		if(country_id > 0){
			countryIcon = Util.getCountryIcon(context, country_id);
		} else {
			countryIcon = Util.getCountryIcon(context, country);
		}
		
		if(!TextUtils.isEmpty(icon)){
			holder.head_icon.setImageUrl(icon, mImageLoader);
		} else {
			// Passing null still matters on a recycled row: it clears the previous user's avatar
			// instead of leaving it in place.
			holder.head_icon.setImageUrl(null, mImageLoader);
		}
		
		// The flag still loading for the row's previous request is dropped, and the old flag cleared.
		if(holder.countryRequest != null){
			holder.countryRequest.cancelRequest();
		}
		holder.country.setImageDrawable(null);
		if(!TextUtils.isEmpty(countryIcon)){			
			// Default and error resources are 0, so the flag view stays empty until the bitmap
			// arrives.
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(
					holder.country, 0, 0);
			// The container is kept so the next bind of this row can cancel the request before it
			// fills the flag view with another user's flag.
			holder.countryRequest = mImageLoader.get(countryIcon, listener);
		}

		int status = entity.getStatus();
		// A status of 1 shows grey, unbacked already_add text; any other status shows the tappable
		// agree button.
		if(status == 1){
			
			ColorStateList csl = context.getResources().getColorStateList(R.color.default_background_color);  
			if(csl!=null){
				holder.ok_button.setTextColor(Color.parseColor("#CCCCCE"));  
			}
			holder.ok_button.setBackgroundDrawable(null);
			holder.ok_button.setText(context.getString(R.string.already_add));	
			// Clearing the listener stops a recycled row from keeping the agree action of the row
			// it showed before.
			holder.ok_button.setOnClickListener(null);
		} else {
			ColorStateList csl = context.getResources().getColorStateList(R.color.white);  
			if(csl!=null){
				holder.ok_button.setTextColor(csl);  
			}
			holder.ok_button.setBackgroundResource(R.drawable.shape_textview_round_fill);
			// The padding is set after the background, since setting a background can replace the
			// view's padding; 10dp gives 10dp on the sides and 5dp above and below.
			int padding = Util.dip2px(context, 10);
			holder.ok_button.setPadding(padding, padding/2, padding, padding/2);
			holder.ok_button.setText(context.getString(R.string.agree));	
			// The final position is captured here, so clickAdd receives the index of this row in
			// the adapter's list.
			holder.ok_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					((NewFriendActivity)context).clickAdd(position);			
				}
			});
		}
		
		return convertView;
	}

	/**
	 * Holds one row's child views, plus its pending flag request, so binding avoids repeated
	 * findViewById lookups.
	 */
	private class ViewHolder {
	
		public RelativeLayout clever_item;
	
		public NetworkImageView head_icon;
		
		public TextView name;

		public ImageView country;
		/**
		 * Null until the first flag request on this row; it is left unchanged when a later user
		 * has no flag icon.
		 */
		public ImageLoader.ImageContainer countryRequest;
		public TextView user_desc;
		public TextView ok_button;
		
	}
}

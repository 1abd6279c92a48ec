/*
 * Feeds a list of FriendEntity rows, each showing a name, a saying, an avatar, a formatted update
 * time and a country flag. getView inflates lately_browse_item only when it has no usable recycled
 * view, and keeps the children in a ViewHolder stored as the view's tag. It then rebinds every
 * shown field from the entity at that position. Avatars load through NetworkImageView and flags
 * through an ImageListener, and both share the one ImageLoader built in the constructor. The list
 * is kept by reference, so callers change it and then call notifyDataSetChanged.
 */
package com.app.waiguo.adapter;

import android.content.Context;
import android.text.TextUtils;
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
import com.app.waiguo.data.FriendEntity;
import com.app.waiguo.util.BitmapCache;
import com.app.waiguo.util.Util;

import java.util.List;

public class LatelyBrowseAdapter extends BaseAdapter {
		
		private List<FriendEntity> mFriendEntities = null;
		private LayoutInflater mInflater = null;
		private ImageLoader mImageLoader;
		private Context context;
		public LatelyBrowseAdapter(List<FriendEntity> friendEntities,Context context){
			this.mFriendEntities = friendEntities;
			mInflater = LayoutInflater.from(context);
			// Every instance builds a BitmapCache-backed ImageLoader on the app's request queue,
			// used for both avatars and flags.
			RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
			mImageLoader = new ImageLoader(mQueue, new BitmapCache());
			this.context = context;
		}
		
		@Override
		public int getCount() {
			// A null or empty list counts as zero rows; getItem and getView index the list
			// directly and rely on the list view asking only for positions below this count.
			return null != mFriendEntities && !mFriendEntities.isEmpty() ? mFriendEntities.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mFriendEntities.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position itself, so ids do not follow an entity when the list is
			// reordered.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FriendEntity entity = mFriendEntities.get(position);
			ViewHolder holder = null;
			
			// A recycled view without a tag is inflated again rather than cast, because its
			// ViewHolder lookup would fail.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.lately_browse_item,
						parent, false);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.head_icon = (NetworkImageView) convertView.findViewById(R.id.head_icon);
				holder.country_icon = (ImageView) convertView.findViewById(R.id.country_icon);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				
				holder.user_desc = (TextView) convertView.findViewById(R.id.user_desc);
				holder.linear_layout = (LinearLayout) convertView.findViewById(R.id.linear_layout);
				convertView.setTag(holder);
			} else {
				holder = (LatelyBrowseAdapter.ViewHolder) convertView.getTag();
			}

			holder.name.setText(entity.getName());
			holder.user_desc.setText(entity.getSaying());
			String icon = entity.getAvatar();
			// An empty avatar URL clears what a recycled row showed.
			if(!TextUtils.isEmpty(icon)){
				holder.head_icon.setImageUrl(icon, mImageLoader);
			}else{
				holder.head_icon.setImageUrl(null, mImageLoader);
			}
			String updated_at = entity.getUpdated_at();
			String formatTime = Util.formatTime(context,updated_at);
			holder.time.setText(formatTime);
			String countryIcon = "";
			int country_id = entity.getCountry_id();
			String country = entity.getCountry();
			// A positive country_id picks the flag by id; zero or a negative id falls back to a
			// lookup by the country name string.
			if(country_id > 0){
				countryIcon = Util.getCountryIcon(context,country_id);
			}else{
				countryIcon = Util.getCountryIcon(context,country);
			}
			// With 0 for both default and error images, the listener leaves the ImageView
			// unchanged until a bitmap arrives. When no flag URL is found, the drawable is cleared
			// so a recycled row drops its old flag.
			if(!TextUtils.isEmpty(countryIcon)){
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.country_icon, 0, 0);
				mImageLoader.get(countryIcon, listener);
			}else{
				holder.country_icon.setImageDrawable(null);
			}
			return convertView;
		}
		/**
		 * Holds the row's child views so findViewById runs only when a row is inflated.
		 */
		private class ViewHolder{
			public TextView name;
			public NetworkImageView head_icon;
			public ImageView country_icon;
			public TextView time;
			public TextView user_desc;
			public LinearLayout linear_layout;
		}
		
	}

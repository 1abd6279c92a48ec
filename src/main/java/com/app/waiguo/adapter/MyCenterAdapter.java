/*
 * Drives the personal-center menu list. Each MyCenterEntity supplies a label and an icon resource.
 * After changeData supplies a MyCenter, fixed positions get live data: position 0 becomes a
 * profile header with the user's name, ID, avatar and a larger layout, and positions 2, 3 and 4
 * show the friend, new-friend and visitor counts. Rows are recycled through a ViewHolder stored as
 * the view's tag, and the avatar loads through an ImageLoader made in the constructor.
 */
package com.app.waiguo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.app.waiguo.R;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.MyCenter;
import com.app.waiguo.data.MyCenterEntity;
import com.app.waiguo.data.Userinfo;
import com.app.waiguo.util.BitmapCache;
import com.app.waiguo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class MyCenterAdapter extends BaseAdapter {

	private List<MyCenterEntity> mCenterEntities = null;
	private LayoutInflater mInflater = null;
	private Context context;
	private ImageLoader mImageLoader;
	private MyCenter mCenter;
	public MyCenterAdapter(ArrayList<MyCenterEntity> list, Context context) {
		this.mCenterEntities = list;
		mInflater = LayoutInflater.from(context);
		this.context = context;
		RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
		mImageLoader = new ImageLoader(mQueue, new BitmapCache());
	}

	/**
	 * Keeps a reference to the given MyCenter and redraws. Until this is called mCenter is null,
	 * so rows show only the entity's name and icon.
	 */
	public void changeData(MyCenter myCenter){
		this.mCenter = myCenter;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return null != mCenterEntities && !mCenterEntities.isEmpty() ? mCenterEntities
				.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mCenterEntities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MyCenterEntity centerEntity = mCenterEntities.get(position);
		ViewHolder holder = null;

		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.my_center_item, parent,
					false);

			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.id = (TextView) convertView.findViewById(R.id.id);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			holder.head_icon = (ImageView) convertView
					.findViewById(R.id.head_icon);
			holder.linear_layout = (LinearLayout) convertView
					.findViewById(R.id.linear_layout);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
			holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(centerEntity.getName());
		// The entity's icon resource is set on every bind; on the header row it shows until the
		// avatar request delivers a bitmap.
		holder.head_icon.setImageResource(centerEntity.getIcon_id());
		
		// While mCenter is null the count view is not touched, so it keeps whatever visibility the
		// layout or a recycled row gave it.
		if(null != mCenter){
			// Counts are tied to positions, so the entity list order must put the friend,
			// new-friend and visitor items at indexes 2, 3 and 4.
			switch (position) {
			case 2:
				int friendCount = mCenter.getFriendCount();
				holder.count.setText(String.valueOf(friendCount));
				holder.count.setVisibility(View.VISIBLE);
				break;
			case 3:
				int newFriendCount = mCenter.getNewFriendCount();
				holder.count.setText(String.valueOf(newFriendCount));
				holder.count.setVisibility(View.VISIBLE);
				break;
			case 4:
				int visitorCount = mCenter.getVisitorCount();
				holder.count.setText(String.valueOf(visitorCount));
				holder.count.setVisibility(View.VISIBLE);
				break;

			default:
				holder.count.setVisibility(View.GONE);
				break;
			}
		}
		
		// mCenter.getUserInfo() is read without a null check, so a MyCenter passed to changeData
		// must carry a Userinfo.
		if(position == 0 && mCenter != null){
			Userinfo userInfo = mCenter.getUserInfo();
			String avatar = userInfo.getAvatar();
			String name = userInfo.getName();
			int id = userInfo.getId();
			holder.id.setVisibility(View.VISIBLE);
			holder.id.setText("ID "+String.valueOf(id));
			holder.name.setText(name);
			// The header name is 18dip; the else branch sets every other row back to 14dip so a
			// recycled header view shrinks again.
			holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
			if(!TextUtils.isEmpty(avatar)){
				// With 0 for both default and error images, the listener changes head_icon only
				// when a bitmap arrives.
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.head_icon, 0, 0);
				mImageLoader.get(avatar, listener);
			}
			
			// The header row gets a height from Util.dip2px(context, 100), and head_icon a square
			// from Util.dip2px(context, 60) with a left margin and vertical centering. The text
			// block is placed to the right of head_icon, which is why its id is used in RIGHT_OF.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.height = Util.dip2px(context,100);
			holder.relativeLayout.setLayoutParams(layoutParams);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			params.width = Util.dip2px(context,60);
			params.height = Util.dip2px(context,60);
			
			params.leftMargin = Util.dip2px(context,10);
			params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
			
			params2.addRule(RelativeLayout.RIGHT_OF,R.id.head_icon);
			params2.leftMargin = Util.dip2px(context,10);
			params2.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
			
			holder.head_icon.setLayoutParams(params);
			holder.layout.setLayoutParams(params2);
		}else{
			holder.id.setVisibility(View.GONE);
			holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
		}
		return convertView;
	}

	/**
	 * Holds the row's child views so findViewById runs only when a row is inflated.
	 */
	private class ViewHolder {
		public TextView name;
		public TextView id;
		public ImageView head_icon;
		public LinearLayout linear_layout;
		public LinearLayout layout;
		public TextView count;
		public RelativeLayout relativeLayout;
	}

}

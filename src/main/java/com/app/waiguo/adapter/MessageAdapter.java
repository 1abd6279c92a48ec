/*
 * Binds MessageEntity rows into a conversation list, each with a title, an avatar, an unread
 * count, a send time and a preview line. getView fills each field through a chain of fallbacks.
 * formatTime turns the send time into a clock time or a months, days or years ago label. Rows are
 * recycled through a ViewHolder stored as the view's tag, and avatars load through one ImageLoader
 * made in the constructor.
 */
package com.app.waiguo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.app.waiguo.R;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.MessageEntity;
import com.app.waiguo.data.Userinfo;
import com.app.waiguo.util.BitmapCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageAdapter extends BaseAdapter {
		
		private List<MessageEntity> mMessageEntities = null;
		private LayoutInflater mInflater = null;
		private Context context;
		private ImageLoader mImageLoader;
		
		public MessageAdapter(List<MessageEntity> messageEntities,Context context){
			this.mMessageEntities = messageEntities;
			mInflater = LayoutInflater.from(context);
			this.context = context;
			RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
			mImageLoader = new ImageLoader(mQueue, new BitmapCache());
		}
		
		
		@Override
		public int getCount() {
			return null != mMessageEntities && !mMessageEntities.isEmpty() ? mMessageEntities.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mMessageEntities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			MessageEntity messageEntity = mMessageEntities.get(position);
			int type = messageEntity.getType();
			Userinfo userInfo = null;
			int uid = messageEntity.getUid();
			// The attached Userinfo is used only when the message's uid differs from
			// WaiGuoApplication.uid; otherwise it stays null and title and icon come from the
			// entity alone.
			if(uid != WaiGuoApplication.uid){
				userInfo = messageEntity.getUserInfo();
			}
			ViewHolder holder = null;
			
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.adapter_message_item,
						parent, false);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.head_icon = (NetworkImageView) convertView.findViewById(R.id.head_icon);
				holder.user_desc = (TextView) convertView.findViewById(R.id.user_desc);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.count = (TextView) convertView.findViewById(R.id.count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// A non-null userInfo replaces the entity title even if that title is set. If the
			// result is empty, getUserName is the last fallback.
			String title = messageEntity.getTitle();
			if(null != userInfo){
				title = userInfo.getName();
			}
			if(TextUtils.isEmpty(title)){
				title = messageEntity.getUserName();
			}
			holder.name.setText(title);
			
			// The icon is tried in this order: the entity's own icon, the userInfo avatar, then
			// the friendInfo avatar.
			String icon = messageEntity.getIcon();
			if(TextUtils.isEmpty(icon) && null != userInfo){
				icon = userInfo.getAvatar();
			}
			if(TextUtils.isEmpty(icon)){
				Userinfo friendInfo = messageEntity.getFriendInfo();
				if(null != friendInfo){
					icon = friendInfo.getAvatar();
				}
			}
			// Types 100 and 101 show fixed drawables, other rows none. An empty URL makes
			// NetworkImageView drop any earlier request and show its default image.
			switch (type) {
			case 100:
				holder.head_icon.setDefaultImageResId(R.drawable.friend_icon);
				holder.head_icon.setImageUrl("", mImageLoader);
				break;
			case 101:
				holder.head_icon.setDefaultImageResId(R.drawable.lately);
				holder.head_icon.setImageUrl("", mImageLoader);
				break;
			default:
				// Clearing the default image removes the fixed drawable that a recycled type 100
				// or 101 row may have left.
				holder.head_icon.setDefaultImageResId(0);
				if(!TextUtils.isEmpty(icon)){
					holder.head_icon.setImageUrl(icon, mImageLoader);
				}else{
					holder.head_icon.setImageUrl("", mImageLoader);
				}
				break;
			}
			int count = messageEntity.getCount();
			// The badge shows only for a positive count; zero or a negative count hides it.
			if(count > 0){
				holder.count.setText(count + "");
				holder.count.setVisibility(View.VISIBLE);
			}else{
				holder.count.setVisibility(View.GONE);
			}
			
			String time = messageEntity.getSendtime();
			
			if(!TextUtils.isEmpty(time)){
				holder.time.setText(formatTime(time));
			}else{
				holder.time.setText("");
			}
			
			// msgType goes through Integer.parseInt, so a non-numeric value throws. Types 2 and 3
			// show fixed strings, and any other number shows the latest message.
			if(!TextUtils.isEmpty(messageEntity.getMsgType())){
				int msgType = Integer.parseInt(messageEntity.getMsgType());
				switch (msgType) {
				case 2:
						holder.user_desc.setText(context.getString(R.string.msgType2));
					break;
				case 3:
						holder.user_desc.setText(context.getString(R.string.msgType3));
					break;

				default:
					String msg = messageEntity.getLatestMsg();
					if(!TextUtils.isEmpty(msg)){
						holder.user_desc.setText(msg);
					}else{
						holder.user_desc.setText("");
					}
					break;
				}
			}else{
				// Without a msgType, content wins and the latest message is the fallback. If both
				// are empty, user_desc is cleared.
				String content = messageEntity.getContent();
				if(TextUtils.isEmpty(content)){
					String msg = messageEntity.getLatestMsg();
					if(!TextUtils.isEmpty(msg)){
						holder.user_desc.setText(msg);
					}else{
						holder.user_desc.setText("");
					}
				}else{
					holder.user_desc.setText(content);
				}
			}
			return convertView;
		}
		
		/**
		 * Parses the time as yyyy-MM-dd HH:mm:ss and compares it with now. Under a day, or for a
		 * time in the future, it shows HH:mm; 1 to 29 days show days_ago; 30 days or more show
		 * days/30 with month_ago. Twelve months or more are replaced by years. For example, 400
		 * days gives month 13, then years 1, so "1" plus years_ago. A parse failure returns an
		 * empty string.
		 */
		private String formatTime(String updated_at){
			String time = "";
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			try {
				Date d1 = new Date(); 
				Date d2 = df.parse(updated_at); 
				//得到两个日期之间的差值，如2天，则是得到两个日期之间的差值，然后除以1天所拥有的毫秒数
				long diff = d1.getTime() - d2.getTime(); 
				long days = diff / (1000 * 60 * 60 * 24); 
				// hours and minutes feed only the printed line below; the label uses days alone.
				long hours = (diff-days*(1000 * 60 * 60 * 24))/(1000* 60 * 60); 
		        long minutes = (diff-days*(1000 * 60 * 60 * 24)-hours*(1000* 60 * 60))/(1000* 60);  
		        System.out.println(""+days+"天"+hours+"小时"+minutes+"分");  
		        // month stays 0 when days is not positive, which skips the years check below.
		        int month = 0;
				if(days > 0){
					month = (int) (days / 30);
					if(month > 0){
						time = month + context.getString(R.string.month_ago);
					}else{
						time = days + context.getString(R.string.days_ago);
					}
				}else {
					time = sdf.format(d2);
				}
				if(month > 0){
					int years = month / 12;
					if(years > 0){
						time = years + context.getString(R.string.years_ago);
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return time;
		}
		
		private class ViewHolder{
			public NetworkImageView head_icon;
			public TextView user_desc;
			public TextView name;
			public TextView time;
			public TextView count;
		}
		
	}

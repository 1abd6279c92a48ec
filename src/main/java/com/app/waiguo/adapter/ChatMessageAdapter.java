/*
 * Binds a list of ChatEntity rows to two chat bubble layouts and wires their touch actions. Rows
 * whose uid matches WaiGuoApplication.uid, and rows without userinfo, use the right layout; all
 * other rows use the left layout. getView picks the layout for each row, reuses or inflates the
 * row view, then fills in text, image or voice content according to the entity type. Voice bubbles
 * share one MediaPlayer and one running AnimationDrawable through playRecord, pauseRecord and
 * stopRecord, and playing a clip also posts a read update through updateVoiceTime. Text bubbles
 * open a copy/translate popup whose translate action fetches a translation, stores it on the
 * entity and redraws. The owning screen must call onDestroy so the player is released.
 */
package com.app.waiguo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.app.waiguo.R;
import com.app.waiguo.activity.BrowsePictureActivity;
import com.app.waiguo.activity.ChatActivity;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.ChatEntity;
import com.app.waiguo.data.TranslateEntity;
import com.app.waiguo.data.TranslateResponse;
import com.app.waiguo.data.Userinfo;
import com.app.waiguo.util.BitmapCache;
import com.app.waiguo.util.MD5Util;
import com.app.waiguo.util.PreferenceUtil;
import com.app.waiguo.util.Util;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Suppresses the API-level lint check; View.setBackground, used in the completion listener, needs
 * API 16.
 */
@SuppressLint("NewApi")
public class ChatMessageAdapter extends BaseAdapter {
	/**
	 * One player shared by every voice bubble. stopRecord releases it and sets it to null, and
	 * playRecord creates a fresh one on the next tap.
	 */
	private MediaPlayer mPlayer = new MediaPlayer();
	/**
	 * True when no clip is loaded or the last clip finished or was stopped; playRecord then
	 * reloads the source instead of resuming it.
	 */
	private boolean isFinish = true;
	private LayoutInflater mInflater;
	private Context context;
	/**
	 * Held by reference, so changes made here to msgType, read status and translation are visible
	 * to the owner. Changes the owner makes need notifyDataSetChanged before they show.
	 */
	private ArrayList<ChatEntity> list;
	/**
	 * Application-wide Volley queue, shared by image loading, translate and updateVoiceTime.
	 */
	private RequestQueue mQueue;
	private ImageLoader mImageLoader;
	/**
	 * Target language for translations. It is read from preferences once, in the constructor, with
	 * zh as the default, so a later preference change is not seen by this adapter.
	 */
	private String to;
	private TextView time;
	private View settingView;

	/**
	 * Animation of the most recently tapped voice bubble. The click handlers stop it when another
	 * bubble is tapped, and the completion listener stops it when a clip ends.
	 */
	private AnimationDrawable animDrawable;
	/**
	 * Icon of the last tapped voice bubble and the side it is on; the completion listener uses
	 * both to put a freshly loaded animation back on that icon.
	 */
	public ImageView current_anim_play;
	public int current_msgType;

	/**
	 * Values stored in ChatEntity.msgType and used as adapter view types: 0 picks the right-hand
	 * layout and 1 the left-hand layout.
	 */
	public interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}

	public ChatMessageAdapter(Context _context, ArrayList<ChatEntity> list) {
		context = _context;
		this.list = list;
		mInflater = LayoutInflater.from(context);
		mQueue = WaiGuoApplication.getInstance().getRequestQueue();
		// Each adapter gets its own ImageLoader and BitmapCache, running over the shared queue.
		mImageLoader = new ImageLoader(mQueue, new BitmapCache());
		// 获取用户点击翻译国家
		to = PreferenceUtil.getString("language", "zh");
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the type stored on the entity, which getView recomputes and writes back on every
	 * bind. It must stay 0 or 1 to fit the two types declared by getViewTypeCount.
	 */
	public int getItemViewType(int position) {
		ChatEntity entity = list.get(position);
		return entity.getMsgType();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RightViewHolder rightViewHolder = null;
		LeftViewHolder leftViewHolder = null;
		ChatEntity entity = list.get(position);
		int id = entity.getUid();
		Userinfo userinfo = entity.getUserInfo();
		
	
		//define msgType 0:right_hand  1:left_hand
		if (id!=WaiGuoApplication.uid&&userinfo!=null) {  //left
			entity.setMsgType(IMsgViewType.IMVT_TO_MSG);
		}else {//right
			entity.setMsgType(IMsgViewType.IMVT_COM_MSG);
		}
		//own messages and entries without userinfo (the keyboard row) use the right layout
		
		int msgType = entity.getMsgType();
		// The type tag holds a boxed Integer that the cast unboxes. A recycled view from the other
		// side is discarded and a new one inflated, so a holder is never cast to the wrong class.
		if (convertView==null||(int)convertView.getTag(R.id.tag_key_chat_item_type)!=msgType) {
			if (msgType==IMsgViewType.IMVT_COM_MSG) {//right
				//加载右边布局
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
				rightViewHolder = new RightViewHolder();
				rightViewHolder.tvUserName = (TextView) convertView.findViewById(R.id.name);
				rightViewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
				rightViewHolder.tv_translate= (TextView) convertView.findViewById(R.id.tv_translate);
				rightViewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				rightViewHolder.head_icon = (NetworkImageView) convertView.findViewById(R.id.head_icon);
				rightViewHolder.language = (ImageView) convertView.findViewById(R.id.language);
				rightViewHolder.image = (NetworkImageView) convertView.findViewById(R.id.image);
				rightViewHolder.hint_cancel = (ImageView) convertView.findViewById(R.id.hint_cancel);
				rightViewHolder.unread = (ImageView) convertView.findViewById(R.id.unread);
				rightViewHolder.duration= (TextView) convertView.findViewById(R.id.duration);
				rightViewHolder.chat_hint= (RelativeLayout) convertView.findViewById(R.id.chat_hint);
				rightViewHolder.layout_chatcontent=(LinearLayout) convertView.findViewById(R.id.layout_chatcontent);
				rightViewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
				rightViewHolder.loading_bar = (ProgressBar) convertView.findViewById(R.id.loading_bar);
				rightViewHolder.translateing = (TextView) convertView.findViewById(R.id.translateing);
				rightViewHolder.failure_hint = (TextView) convertView.findViewById(R.id.failure_hint);
				rightViewHolder.failure = (ImageView) convertView.findViewById(R.id.failure);
				rightViewHolder.line=convertView.findViewById(R.id.line);
				rightViewHolder.anim_play=(ImageView) convertView.findViewById(R.id.anim_play);
				rightViewHolder.setting_keyboard_view=convertView.findViewById(R.id.setting_keyboard_view);
				rightViewHolder.time=(TextView) convertView.findViewById(R.id.time);
				rightViewHolder.msgType=msgType;
				 convertView.setTag(R.id.tag_key_chat_item_view, rightViewHolder);
			}else{
				//加载左边布局
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
				leftViewHolder = new LeftViewHolder();
				leftViewHolder.tvUserName = (TextView) convertView.findViewById(R.id.name);
				leftViewHolder.tv_translate= (TextView) convertView.findViewById(R.id.tv_translate);
				leftViewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
				leftViewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				leftViewHolder.head_icon = (NetworkImageView) convertView.findViewById(R.id.head_icon);
				leftViewHolder.language = (ImageView) convertView.findViewById(R.id.language);
				leftViewHolder.image = (NetworkImageView) convertView.findViewById(R.id.image);
				leftViewHolder.hint_cancel = (ImageView) convertView.findViewById(R.id.hint_cancel);
				leftViewHolder.unread = (ImageView) convertView.findViewById(R.id.unread);
				leftViewHolder.duration= (TextView) convertView.findViewById(R.id.duration);
				leftViewHolder.chat_hint= (RelativeLayout) convertView.findViewById(R.id.chat_hint);
				leftViewHolder.layout_chatcontent=(LinearLayout) convertView.findViewById(R.id.layout_chatcontent);
				leftViewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
				leftViewHolder.translateing = (TextView) convertView.findViewById(R.id.translateing);
				leftViewHolder.anim_play=(ImageView) convertView.findViewById(R.id.anim_play);
				leftViewHolder.line=convertView.findViewById(R.id.line);
				leftViewHolder.msgType=msgType;
				 convertView.setTag(R.id.tag_key_chat_item_view, leftViewHolder);
			}
		
			convertView.setTag(R.id.tag_key_chat_item_type, msgType);
		}else if(msgType==IMsgViewType.IMVT_COM_MSG){  //the msgType is same
			// Same side as the recycled view, so its cached holder is reused without any
			// findViewById calls.
			rightViewHolder = (RightViewHolder) convertView.getTag(R.id.tag_key_chat_item_view);
		}else {
			leftViewHolder = (LeftViewHolder) convertView.getTag(R.id.tag_key_chat_item_view);
		}
		

		if (msgType==IMsgViewType.IMVT_COM_MSG) {  //If the right layout
			// A row without userinfo is shown as the keyboard-settings row, stamped with the
			// current date from Util.getDate. None of the message fields are bound for it.
			if (userinfo == null) {
				String updated_at = Util.getDate();
				rightViewHolder.time.setText(Util.formatTime(context, updated_at));
				rightViewHolder.setting_keyboard_view.setVisibility(View.VISIBLE);
			}else {
				rightViewHolder.setting_keyboard_view.setVisibility(View.GONE);
				
			String name = userinfo.getName();
			String msg = entity.getMsg();
			rightViewHolder.tvUserName.setText(name);
			rightViewHolder.tvContent.setText(msg);
			String updated_at = entity.getUpdated_at();
			rightViewHolder.tvTime.setText(Util.formatTime(context, updated_at));
			String country = userinfo.getCountry();
			String avatar = userinfo.getAvatar();
			String voice_time=entity.getVoice_time();
			String translate=entity.getTranslate();
			
			// A non-empty stored translation appears under the message with a divider line. The
			// image and voice branches below hide both again.
			if (!TextUtils.isEmpty(translate)) {
				rightViewHolder.tv_translate.setVisibility(View.VISIBLE);
				rightViewHolder.tv_translate.setText(translate);
				rightViewHolder.line.setVisibility(View.VISIBLE);
			}else{
				rightViewHolder.tv_translate.setVisibility(View.GONE);
				rightViewHolder.line.setVisibility(View.GONE);
			}

			
			if (entity.isLoading()) {
				rightViewHolder.loading_bar.setVisibility(View.VISIBLE);
			}else{
				rightViewHolder.loading_bar.setVisibility(View.GONE);
			}
			// The hint belongs to the first row only until its cancel icon is tapped. After that,
			// isHideHint stays true for the adapter's lifetime and every rebind hides chat_hint.
			if (position==0&&!isHideHint) {
				rightViewHolder.hint_cancel.setOnClickListener(new OnClickListener() {			
					@Override
					public void onClick(View v) {
							isHideHint=true;
							notifyDataSetChanged();
					}
				});
			}else{
				rightViewHolder.chat_hint.setVisibility(View.GONE);
			}
			
			
			
			// Failure state 1 selects the failure_hint text; any other state, including 0, selects
			// image_failure. On success the failure icon is INVISIBLE rather than GONE, so it
			// keeps its space.
			if (!entity.isSucceed()) {
				rightViewHolder.failure.setVisibility(View.VISIBLE);
				rightViewHolder.failure_hint.setVisibility(View.VISIBLE);
				int failureState = entity.getFailureState();
				if (failureState==1) {
					rightViewHolder.failure_hint.setText(context.getText(R.string.failure_hint));
				}else{
					rightViewHolder.failure_hint.setText(context.getText(R.string.image_failure));
				}
			
			}else{
				rightViewHolder.failure.setVisibility(View.INVISIBLE);
				rightViewHolder.failure_hint.setVisibility(View.GONE);
			}

			// An empty avatar leaves whatever image the recycled view already shows.
			if (!TextUtils.isEmpty(avatar)) {
				rightViewHolder.head_icon.setImageUrl(avatar, mImageLoader);
			}
			
			String countryIcon = Util.getCountryIcon(context, country);
			if (!TextUtils.isEmpty(countryIcon)) {
				// Resource ids of 0 mean no placeholder and no error image. The flag icon is
				// fetched through the same loader and cache as the avatars.
				ImageListener listener = ImageLoader.getImageListener(rightViewHolder.language, 0, 0);
		        mImageLoader.get(countryIcon, listener);
			}

			int type = entity.getType();
			// Image rows hide the text bubble with INVISIBLE, which keeps its layout space, and
			// hide the translation, divider and voice icon.
			if (type==ChatActivity.IMAGE) {   //the image
				 final String imagePath=entity.getMsg();
				 rightViewHolder.image.setOnClickListener(new OnClickListener() {			
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(context, BrowsePictureActivity.class);
							intent.putExtra("imagePath", imagePath);
							context.startActivity(intent);
						}
					});
				 
				
				// With an empty msg, the picture comes from the local path in getImagePath via
				// setImageURI; otherwise msg is loaded as a URL. In both cases the viewer intent
				// receives the msg value.
				if (TextUtils.isEmpty(imagePath)) {
					String imagePath2 = entity.getImagePath();
					if (!TextUtils.isEmpty(imagePath2)) {
						rightViewHolder.image.setImageURI(Uri.parse(imagePath2));
						
					}
				}else{
				 rightViewHolder.image.setImageUrl(imagePath, mImageLoader);
				}
				 rightViewHolder.image.setVisibility(View.VISIBLE);
				 rightViewHolder.layout_chatcontent.setVisibility(View.INVISIBLE);
				 rightViewHolder.line.setVisibility(View.GONE);
				 rightViewHolder.tv_translate.setVisibility(View.GONE);
				 rightViewHolder.anim_play.setVisibility(View.GONE);
			}else {
				 if (type==ChatActivity.VOICE) {   //the voice
					 rightViewHolder.anim_play.setVisibility(View.VISIBLE);
					 final ImageView anim_play=rightViewHolder.anim_play;
					 // Tapping toggles playback. If this bubble's animation is running, playback
					 // pauses and the animation stops. Otherwise the clip at msg plays, the entity
					 // is marked read locally and on the server, the animation starts and the list
					 // redraws. With an empty msg, the tap only records this bubble as current.
					 rightViewHolder.tvContent.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							 // animDrawable and current_anim_play always refer to the most
							 // recently tapped voice bubble, which is the one the completion
							 // listener resets. The bubble tapped before stops animating.
							 if (animDrawable != null && animDrawable != anim_play.getBackground()) {
								 animDrawable.stop();
							 }
							 animDrawable = (AnimationDrawable)anim_play.getBackground();
							 //首先记录上次播放，然后停止和开始
								current_anim_play=anim_play;
								current_msgType=IMsgViewType.IMVT_COM_MSG;
							if (animDrawable.isRunning()) {
								pauseRecord();
								animDrawable.stop();
							}else {
								if (!TextUtils.isEmpty(msg)) {
									playRecord(msg);
									entity.setRead_status(1);
									updateVoiceTime(entity.getId());
								animDrawable.start();
								notifyDataSetChanged();
								}
								System.out.println("playRecord---rightViewHolder");
							}
						}
					});
					 
					 // The duration is shown with '' after the seconds, and the text is cleared so
					 // the bubble shows only the play icon.
					 rightViewHolder.duration.setText(voice_time+"''");
					 rightViewHolder.tvContent.setText("");  
					 // Bubble width grows with duration: the screen width minus 85 dp, split into
					 // 60 steps, times the seconds, with 15 steps as the minimum. If dip2px gives
					 // 255 px on a 1080 px screen, v is 825/60 = 13. A 5-second clip then gets
					 // 15*13 = 195 px and a 40-second clip gets 520 px.
					 int dip2px = Util.dip2px(context, 10+75);
					 int v = (Util.getScreenWidth(context)-dip2px)/60;
					 // voice_time must be a plain decimal integer. A null or non-numeric value
					 // makes Integer.parseInt throw here, during layout.
					 int iTime = Integer.parseInt(voice_time);
					 int width=v*iTime;
					 if (iTime<15) {
						width=v*15;
					}
					 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	                        LinearLayout.LayoutParams.WRAP_CONTENT,
	                        LinearLayout.LayoutParams.WRAP_CONTENT
						);  
					 params.width = width;
					 rightViewHolder.tvContent.setLayoutParams(params);
					 rightViewHolder.line.setVisibility(View.GONE);
					 rightViewHolder.tv_translate.setVisibility(View.GONE);
					 
					} else 
						if(type==ChatActivity.TEXT){
						 //the text setCompoundDrawables
						 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		                        LinearLayout.LayoutParams.WRAP_CONTENT,
		                        LinearLayout.LayoutParams.WRAP_CONTENT
							);  
						 // Text rows reset the width to wrap_content and clear compound drawables,
						 // undoing what a recycled voice row may have set.
						 rightViewHolder.tvContent.setLayoutParams(params);
						 rightViewHolder.anim_play.setVisibility(View.GONE);
						 rightViewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
						 
						 // Both the bubble and its text open the copy/translate popup anchored to
						 // the tapped view. auto is passed as the source language, but the zh
						 // argument never reaches the request, because the popup's translate
						 // action uses the preference language.
						 rightViewHolder.layout_chatcontent.setOnClickListener(new OnClickListener() {	
							public void onClick(View view) {
								showPopupWindow(msg, "auto", "zh", view, entity);
							}
						});
						 rightViewHolder.tvContent.setOnClickListener(new OnClickListener() {
							public void onClick(View view) {
								showPopupWindow(msg, "auto", "zh", view, entity);
							}
						});
					}
				 // Text and voice rows show the bubble and hide the image with INVISIBLE.
				 rightViewHolder.layout_chatcontent.setVisibility(View.VISIBLE);
				 rightViewHolder.image.setVisibility(View.INVISIBLE);
			}
			
				// In this layout msgType is IMVT_COM_MSG, so voice rows keep the unread mark
				// hidden and show only the duration and play icon.
				if (type==ChatActivity.VOICE) {   //the voice
					if (msgType==IMsgViewType.IMVT_COM_MSG) {
						rightViewHolder.unread.setVisibility(View.INVISIBLE);
					} else if(entity.getRead_status()==0){
						rightViewHolder.unread.setVisibility(View.VISIBLE);
					}else{
						rightViewHolder.unread.setVisibility(View.INVISIBLE);
					}
					rightViewHolder.duration.setVisibility(View.VISIBLE);
					rightViewHolder.anim_play.setVisibility(View.VISIBLE);
				}else {
					rightViewHolder.unread.setVisibility(View.INVISIBLE);
					rightViewHolder.duration.setVisibility(View.INVISIBLE);
					rightViewHolder.anim_play.setVisibility(View.GONE);
				}
			
			}
		}else {
			// Only reached with a non-null userinfo, because the left type is chosen only when
			// userinfo exists.
			String name = userinfo.getName();
			String msg = entity.getMsg();
			leftViewHolder.tvUserName.setText(name);
			leftViewHolder.tvContent.setText(msg);
			String updated_at = entity.getUpdated_at();
			leftViewHolder.tvTime.setText(Util.formatTime(context, updated_at));
			String country = userinfo.getCountry();
			String avatar = userinfo.getAvatar();
			String voice_time=entity.getVoice_time();
			String translate=entity.getTranslate();
			if (!TextUtils.isEmpty(translate)) {
				leftViewHolder.tv_translate.setVisibility(View.VISIBLE);
				leftViewHolder.tv_translate.setText(translate);
				leftViewHolder.line.setVisibility(View.VISIBLE);
			}else{
				leftViewHolder.tv_translate.setVisibility(View.GONE);
				leftViewHolder.line.setVisibility(View.GONE);
			}
			if (position==0&&!isHideHint) {
				leftViewHolder.hint_cancel.setOnClickListener(new OnClickListener() {			
					@Override
					public void onClick(View v) {
							isHideHint=true;
							notifyDataSetChanged();
					}
				});
			}else{
				leftViewHolder.chat_hint.setVisibility(View.GONE);
			}
		
			if (!TextUtils.isEmpty(avatar)) {
				leftViewHolder.head_icon.setImageUrl(avatar, mImageLoader);
			}
			
			// Tapping the avatar casts context to ChatActivity, so the adapter must be built with
			// that activity as its context.
			leftViewHolder.head_icon.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((ChatActivity)context).gotoHomePage();
					
				}
			});
			
			String countryIcon = Util.getCountryIcon(context, country);
			if (!TextUtils.isEmpty(countryIcon)) {
				ImageListener listener = ImageLoader.getImageListener(leftViewHolder.language, 0, 0);
		        mImageLoader.get(countryIcon, listener);
		    }
		
			final int type = entity.getType();
			if (type==ChatActivity.IMAGE) {   //the image
				final String imagePath=entity.getMsg();
				 leftViewHolder.image.setOnClickListener(new OnClickListener() {			
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(context, BrowsePictureActivity.class);
							intent.putExtra("imagePath", imagePath);
							context.startActivity(intent);
						}
					});
				
				// Left-hand image rows always load msg as a URL; they have no local-path fallback.
				leftViewHolder.image.setImageUrl(imagePath, mImageLoader);
				leftViewHolder.image.setVisibility(View.VISIBLE);
				leftViewHolder.layout_chatcontent.setVisibility(View.INVISIBLE);
				leftViewHolder.line.setVisibility(View.GONE);
				leftViewHolder.tv_translate.setVisibility(View.GONE);
				leftViewHolder.anim_play.setVisibility(View.GONE);
			}else {
				 if (type==ChatActivity.VOICE) {   //the voice
					 leftViewHolder.anim_play.setVisibility(View.VISIBLE);
					 final ImageView anim_play=leftViewHolder.anim_play;
					 leftViewHolder.tvContent.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							 // Same toggle as on the right. The left type is recorded so that
							 // completion restores play_record_r on this icon.
							 if (animDrawable != null && animDrawable != anim_play.getBackground()) {
								 animDrawable.stop();
							 }
							 animDrawable = (AnimationDrawable)anim_play.getBackground();  
							//首先记录上次播放，然后停止和开始
							 current_anim_play=anim_play;
								current_msgType=IMsgViewType.IMVT_TO_MSG;
							if (animDrawable.isRunning()) {
								pauseRecord();
								animDrawable.stop();
							}else {
								
								if (!TextUtils.isEmpty(msg)) {
									playRecord(msg);
									entity.setRead_status(1);
									updateVoiceTime(entity.getId());
									animDrawable.start();
									notifyDataSetChanged();
									System.out.println("playRecord---leftViewHolder");
								}
							}
						}
					});
					 
					 leftViewHolder.duration.setText(voice_time+"''");
					 leftViewHolder.tvContent.setText("");  
					 int dip2px = Util.dip2px(context, 10+75);
					 int v = (Util.getScreenWidth(context)-dip2px)/60;
					 // Same width rule as the right-hand voice row, and the same requirement that
					 // voice_time parse as an integer.
					 int iTime = Integer.parseInt(voice_time);
					 int width=v*iTime;
					 if (iTime<15) {
						width=v*15;
					}
					 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	                        LinearLayout.LayoutParams.WRAP_CONTENT,
	                        LinearLayout.LayoutParams.WRAP_CONTENT
						);  
					 params.width = width;
					 leftViewHolder.tvContent.setLayoutParams(params);
					 leftViewHolder.line.setVisibility(View.GONE);
					 leftViewHolder.tv_translate.setVisibility(View.GONE);
					} else 
						if(type==ChatActivity.TEXT){
						 //the text
						 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		                        LinearLayout.LayoutParams.WRAP_CONTENT,
		                        LinearLayout.LayoutParams.WRAP_CONTENT
							);  
						 leftViewHolder.tvContent.setLayoutParams(params);	
						 leftViewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
						 
						leftViewHolder.layout_chatcontent.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								showPopupWindow(msg, "auto", "zh", v, entity);
							}
						});
						leftViewHolder.tvContent.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								showPopupWindow(msg, "auto", "zh", v, entity);
							}
						});
					}
				 leftViewHolder.layout_chatcontent.setVisibility(View.VISIBLE);
				 leftViewHolder.image.setVisibility(View.INVISIBLE);
			}

				// In this layout msgType is IMVT_TO_MSG, so the unread mark shows while
				// read_status is 0, that is, until the clip has been played once here. Non-voice
				// rows hide these views with GONE.
				if (type==ChatActivity.VOICE) {   //the voice
					if (msgType==IMsgViewType.IMVT_COM_MSG) {
						leftViewHolder.unread.setVisibility(View.INVISIBLE);
					}else if (entity.getRead_status()==0) {
						leftViewHolder.unread.setVisibility(View.VISIBLE);
					}else{
						leftViewHolder.unread.setVisibility(View.INVISIBLE);
					}
					leftViewHolder.duration.setVisibility(View.VISIBLE);
					leftViewHolder.anim_play.setVisibility(View.VISIBLE);
				}else {
					leftViewHolder.unread.setVisibility(View.GONE);
					leftViewHolder.duration.setVisibility(View.GONE);
					leftViewHolder.anim_play.setVisibility(View.GONE);
				}
		}
		
		return convertView;
	}

	
/**
 * Reports a played voice message by id with a POST carrying the session token plus the fields
 * Util.putMap adds. The reply body is ignored and no error listener is given, so a failed request
 * leaves only the local read_status change made by the caller.
 */
private void updateVoiceTime(final int msgId) {
		
		// The request goes on the app's one queue, the same one translate() uses.
		mQueue = WaiGuoApplication.getInstance().getRequestQueue();
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.chatapp.example/chat/updatevoicetime",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

					}
				}, null){
			// Volley calls getParams when it builds the form body, so the token is read at send
			// time.
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", WaiGuoApplication.token);
				map.put("msgId", String.valueOf(msgId));
				Util.putMap(map);
				return map;
			};
		};
		mQueue.add(stringRequest);
	}


/**
 * Set once the first-row hint is dismissed and never reset, so the hint stays hidden until a new
 * adapter is created.
 */
private boolean isHideHint=false;



/**
 * Views of the left-hand layout, looked up once at inflate time. It has no loading bar, failure
 * marks, keyboard row or time view.
 */
static class LeftViewHolder {
	 public int msgType;
	 public TextView tvUserName;
	 public TextView tvContent;
	 public TextView tv_translate;
	 public TextView tvTime;
	 public NetworkImageView head_icon;
	 public ImageView language;
	 public NetworkImageView image;
	 public ImageView hint_cancel;
	 public ImageView unread;
	 public TextView duration;
	 public RelativeLayout chat_hint;
	 public LinearLayout layout_chatcontent;
	 public ProgressBar progressBar;
	 public TextView translateing;
	 public ImageView anim_play;
	 public View line;
}

/**
 * Views of the right-hand layout, which also holds the send-state widgets and the
 * keyboard-settings row.
 */
static class RightViewHolder {
	 public int msgType;
	 public TextView tvUserName;
	 public TextView tvContent;
	 public TextView tv_translate;
	 public TextView tvTime;
	 public NetworkImageView head_icon;
	 public ImageView language;
	 public NetworkImageView image;
	 public ImageView hint_cancel;
	 public ImageView unread;
	 public TextView duration;
	 public RelativeLayout chat_hint;
	 public LinearLayout layout_chatcontent;
	 public ProgressBar progressBar;
	 public ProgressBar loading_bar;
	 public TextView translateing;
	 public TextView failure_hint;
	 public ImageView failure;
	 public View line;
	 public ImageView anim_play;
	 public View setting_keyboard_view;
	 public TextView time;
}



//音频播放：

private void playRecord(String recordPatch) {

    // Plays the file or URL at recordPatch. A clip that is already playing is stopped and marked
    // finished first, so switching bubbles always starts the new clip from the beginning.
    // Exceptions from setDataSource, prepare or start are printed and not rethrown.
    try {
        // The player is null after stopRecord or onDestroy has released the previous one.
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        }

        if (mPlayer.isPlaying()) {
            mPlayer.stop();
            isFinish = true;
        }

        // A paused player holding the same path skips reset and prepare, so start() resumes where
        // it paused. A finished or stopped clip or a different path reloads from the beginning.
        if (isFinish || !TextUtils.equals(this.recordPatch, recordPatch)) {
            mPlayer.reset();//重置为初始状态
            mPlayer.setDataSource(recordPatch);
            mPlayer.prepare();//缓冲
        }

        mPlayer.start();//开始或恢复播放

        // The listener is set again on every play. On completion it stops the animation, puts a
        // freshly loaded drawable on the last tapped icon and releases the player, so the next
        // play builds a new one.
        mPlayer.setOnCompletionListener(new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
            	if (animDrawable!=null) {
            		animDrawable.stop(); 
            		notifyDataSetChanged();
				}
            	//每次播放完成，再去更改当前的图
            	if (current_msgType==IMsgViewType.IMVT_COM_MSG) {
            		// Right-hand rows get play_record_l and left-hand rows get play_record_r,
            		// replacing the stopped animation with a newly loaded drawable.
            		Drawable drawable = context.getResources().getDrawable(R.anim.play_record_l);
            		current_anim_play.setBackground(drawable);
				}else{
					Drawable drawable = context.getResources().getDrawable(R.anim.play_record_r);
		            		current_anim_play.setBackground(drawable);
				}
            	
                stopRecord();
                isFinish = true;
            }
        });

        // Set after start, so the next tap on the same path after a pause resumes instead of
        // reloading.
        isFinish = false;
        this.recordPatch = recordPatch;

    } catch (Exception e) {
        e.printStackTrace();
    }
}
/**
 * Path of the clip last loaded into the player. The next request is compared against it to choose
 * between resuming and reloading.
 */
private String recordPatch;
/**
 * The owner must call this when its screen goes away, so the native player is released.
 */
public void onDestroy() {
    stopRecord();
}
/**
 * Stops, releases and clears the player, so later calls find no player and playRecord creates a
 * new one.
 */
private void stopRecord() {

    if (mPlayer != null) {
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
    }
}
/**
 * Pausing keeps the loaded source and leaves isFinish false, so the next playRecord with the same
 * path resumes from the paused position.
 */
private void pauseRecord() {
    if (mPlayer != null) {
        mPlayer.pause();//暂停播放
    }
}




/**
 * Builds a signed GET for the translation service from a random salt, the URL-encoded text as q,
 * and sign, the MD5 of appid, raw text, salt and key concatenated. On success, the first result's
 * dst is stored on the entity and the list redraws, showing it under the bubble.
 */
private void translate(final String src, final String from, final String to,final View view, final ChatEntity entity){
	
	String url = "https://api.fanyi.baidu.com/api/trans/vip/translate";
	Map<String, String> map = new HashMap<String, String>();
	
	
	Random random = new Random();
	// nextInt can return a negative value. The same decimal string goes into both the salt
	// parameter and the signature, so the two match.
	int salt = random.nextInt();
	String secretKey="YOUR_SECRET_KEY";
	String q=src;
	String tempQ=null;
	try {
		// Every JVM must support UTF-8, so this catch is not reached in practice. The signature is
		// computed over the unencoded q.
		tempQ = URLEncoder.encode(q,"utf-8");
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	}
	String appid = "YOUR_APP_ID";
	
	map.put("from", from);
	map.put("to", to);
	map.put("appid", appid);
	map.put("salt", String.valueOf(salt));
	map.put("q", tempQ);
	String md5 = MD5Util.MD5(appid+q+salt+secretKey);
	map.put("sign", md5);
	
	
	// The map is appended to the base URL in the form Util.getParams builds.
	url = url +Util.getParams(map); 
	StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					
					Gson gson = new Gson();
					// Volley delivers this callback on the main thread, so updating the entity and
					// calling notifyDataSetChanged here is allowed.
					TranslateResponse translateResponse = gson.fromJson(response, TranslateResponse.class);
					// Only the first translation result is used. A reply without trans_result
					// entries (an error reply) changes nothing.
					if (translateResponse.getTrans_result() == null || translateResponse.getTrans_result().isEmpty()) {
						return;
					}
					TranslateEntity translateEntity = translateResponse.getTrans_result().get(0);
					String dst = translateEntity.getDst();
					entity.setTranslate(dst);
					notifyDataSetChanged();
				}
			}, null);
	mQueue.add(stringRequest);
}

/**
 * Shows a small copy/translate menu at the tapped bubble. The to parameter is not passed on;
 * translation uses the adapter's preference language instead.
 */
private void showPopupWindow(final String src, final String from, final String to,final View view, final ChatEntity entity){
	View contentView = LayoutInflater.from(context).inflate(R.layout.translate_pop_window, null);
	
	int width = Util.dip2px(context, 140);
	int height = Util.dip2px(context, 40);
	// The popup is 140 by 40 dp. The third argument makes it focusable, so it takes focus while
	// shown.
	final PopupWindow popupWindow = new PopupWindow(contentView, width, height ,true);
	popupWindow.setTouchable(true);
	popupWindow.setOutsideTouchable(true);
	popupWindow.setTouchInterceptor(new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.i("PopupTouch", "onTouch : ");

			return false;
			//这里如果返回true的话，touch事件将被拦截
			//拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
		}
	});
	TextView copy = (TextView) contentView.findViewById(R.id.copy);
	TextView translate = (TextView) contentView.findViewById(R.id.translate);
	copy.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Copies the original text, not the translation.
			Util.copy(src, context);
			popupWindow.dismiss();
		}
	});
	translate.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// translate into the language stored in preferences
			translate(src, from, ChatMessageAdapter.this.to, view, entity);
			popupWindow.dismiss();
		}
	});
	// On older platform versions, a background drawable is needed before a touch outside the popup
	// dismisses it; an empty BitmapDrawable serves that purpose.
	popupWindow.setBackgroundDrawable(new BitmapDrawable());
	int yoff = Util.dip2px(context, 90);
	int xoff = Util.dip2px(context, 10);
	// The offsets move the popup 10 dp left and 90 dp up from the anchor's bottom-left corner.
	// Because the popup is 40 dp tall, its bottom edge sits 50 dp above the anchor's bottom, which
	// clears bubbles shorter than 50 dp.
	popupWindow.showAsDropDown(view, -xoff, -yoff);
}
}

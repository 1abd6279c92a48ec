/*
 * Runs a one-to-one chat screen, or a notification list when started with the isNotification
 * extra: it loads history, sends text, voice and image messages, and offers friend actions through
 * Volley POST requests. Every Volley success goes into onResponse, which branches on the shared
 * requestType field. Each success lambda sets requestType again before calling onResponse, because
 * another request may have changed the field while this one was in flight. The first history load
 * starts a chain: update the read time, fetch the own profile into userInfo, then fetch the friend
 * status. Outgoing messages are shown at once as pending rows and patched when the send or upload
 * result arrives.
 */
package com.app.waiguo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.waiguo.R;
import com.app.waiguo.adapter.ChatMessageAdapter;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.BaseResponse;
import com.app.waiguo.data.ChatEntity;
import com.app.waiguo.data.ChatRequestResponse;
import com.app.waiguo.data.ChatResponse;
import com.app.waiguo.data.MyCenter;
import com.app.waiguo.data.MyCenterResponse;
import com.app.waiguo.data.StatusEntity;
import com.app.waiguo.data.StatusResponse;
import com.app.waiguo.data.Userinfo;
import com.app.waiguo.pulldown.PullDownView;
import com.app.waiguo.util.MD5Util;
import com.app.waiguo.util.Util;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the click, Volley success, Volley error and pull-down listener interfaces itself, so
 * one onResponse and one onErrorResponse serve every Volley request started here.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, Response.Listener<String>, Response.ErrorListener ,PullDownView.OnPullDownListener {

	/**
	 * Chat partner uid from the "friendId" extra, sent as toUid or friendUid in most requests.
	 */
	private String friendId;
	private PullDownView mPullDownView;
	private ChatMessageAdapter mAdapter;
	/**
	 * The most recent pending row built by sendSucceed; send and upload results always update this
	 * row, not an earlier one.
	 */
	private ChatEntity chatEntity;
	private ListView mListView;
	private EditText mEditTextContent;
	private ImageView mBtnBack;
	private Button record_button;
	private Button back_keyboard;
	private Context mContext;
	private Userinfo userInfo;
	/**
	 * Message type codes, stored in ChatEntity and posted as msgType; VOICE also adds a duration
	 * field to the request.
	 */
	public final static int TEXT = 1;
	public final static int VOICE = 2;
	public final static int IMAGE = 3;
	private RelativeLayout btn_bottom;
	private LinearLayout keyboard_setting;
	private View record_layout;
	private RelativeLayout  rl_bottom;
	private LinearLayout send_image;
	private Button add_image_button;
	private View add_image_layout;
	private boolean isAddImage = false;
	private View quit_view;
	private View select_image_view;
	private View delete_friend_view;
	private Button photo_album_button;
	private Button camera_button;
	private Button cancel_button;
	private ImageView record_player;
	private AnimationDrawable animationDrawable;
	/**
	 * True while a voice recording is running; onPlayerClick flips it, and record_cancel resets it
	 * to false.
	 */
	private boolean isPlayer = false;
	private Button to_home_page;
	private Button add_blacklist;
	private Button delete_cancel;
	private Button quit_button;
	private Button quit_cancel;
	/**
	 * Single fixed output file for voice notes; initializeAudio deletes and rewrites it for every
	 * recording.
	 */
	private String recordPatch = Util.getSDPath() + "/peipei.amr";
	private MediaRecorder recorder;
	private long startTime;
	private long endTime;
	/**
	 * Request codes that onActivityResult and sendImage use to tell gallery results from camera
	 * results.
	 */
	private static final int CODE_GALLERY_REQUEST = 0xa0;
	private static final int CODE_CAMERA_REQUEST = 0xa1;
	private boolean isGroup;
	/**
	 * File being uploaded as an image: the camera output target, or the file resolved from a
	 * gallery pick.
	 */
	private File tempFile;
	private String title;
	/**
	 * Selects the onResponse branch: 0 read-time update, 1 history, 2 send, 3 blacklist, 4 own
	 * profile, 5 friend status.
	 */
	private int requestType = 0;
	private Button record_cancel;
	private TextView record_hint;
	private boolean isNotification = false;
	/**
	 * Backing list shared with ChatMessageAdapter, oldest row first; older pages are inserted at
	 * index 0.
	 */
	private ArrayList<ChatEntity> list = new ArrayList<ChatEntity>();
	/**
	 * Page number posted only in notification mode; onRefresh increments it and onMore resets it
	 * to 1.
	 */
	private int page = 1;
	private MyBroadcastReceiver receiver;
	/**
	 * Direction of the pending history load: isUp prepends results and isDown appends them. isUp
	 * starts true, so the very first load prepends into the empty list.
	 */
	private boolean isUp=true;
	private boolean isDown=false;
	/**
	 * Stops overlapping pull loads; it is cleared when a history response or any Volley error
	 * arrives.
	 */
	private boolean isLoading;
	private RequestQueue mQueue;
	private View loading_failure;
	private ProgressBar progressBar;
	private Button load_button;
	private ImageView title_right;
	/**
	 * Friend status from the status request; the value -2 changes the menu label and skips the
	 * blacklist request.
	 */
	private int status;
	protected String url;
	Handler handler = new Handler() {
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WaiGuoApplication.getInstance().addActivity(this);
		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chat);
		mContext = this;
		receiver = new MyBroadcastReceiver();
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Reads the extras before initView, which puts title into the title bar.
		friendId = getIntent().getStringExtra("friendId");
		isNotification = getIntent().getBooleanExtra("isNotification",false);
		title = getIntent().getStringExtra("name");
		initView();
		requestType=1;
		mQueue=WaiGuoApplication.getInstance().getRequestQueue();
		 // The first history load; requestType is set again inside getData.
		 getData(page,0,0);
		// Retry after a failed load. onErrorResponse leaves isUp and isDown untouched, so the
		// retried results go in the same direction as the failed request.
		load_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getData(page,0,0);
				progressBar.setVisibility(View.VISIBLE);
			}
		});
		handler.sendEmptyMessageDelayed(0, 1000 * 60);
		
	}

	  @Override
	    protected void onStart() {
	        super.onStart();
	        // Creates the receiver again if needed. Registering here and unregistering in onStop
	        // limits the "ACTION_MESSAGE_CHANGED" refreshes to the time the activity is started.
	        if (receiver == null) {
	            receiver = new MyBroadcastReceiver();
	        }
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("ACTION_MESSAGE_CHANGED");
	        registerReceiver(receiver, intentFilter);
	    }

	    @Override
	    protected void onStop() {
	        super.onStop();
	        //注销广播
	        if (receiver != null) {
	            unregisterReceiver(receiver);
	        }
	    }
	
	private void reClock(){
	}
	/**
	 * Posts the history request. Notification mode sends the page. Chat mode sends toUid, plus
	 * upId (the first row's id on pull-down) or downId (the last row's id on pull-up), and leaves
	 * out either one when it is zero. The page argument shadows the field and is ignored in chat
	 * mode.
	 */
	private void getData(final int page,final int upId,final int downId) {
		requestType=1;
		if(isNotification){
			StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.chatapp.example/notice/get",
			        response -> { requestType = 1; onResponse(response); }, this){
			            @Override
			            protected Map<String, String> getParams() throws AuthFailureError {
			                Map<String, String> map = new HashMap<String, String>();
			                map.put("token", WaiGuoApplication.token);
			                map.put("page",String.valueOf(page));
			                Util.putMap(map);
			                return map;
			            }
			       };
			mQueue.add(stringRequest);
		}else{
			StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.chatapp.example/chat/get",
			        response -> { requestType = 1; onResponse(response); }, this){
			            @Override
			            protected Map<String, String> getParams() throws AuthFailureError {
			                Map<String, String> map = new HashMap<String, String>();
			                map.put("token", WaiGuoApplication.token);
			                map.put("toUid",friendId);
			                if(upId!=0){
			                	 map.put("upId", String.valueOf(upId));
			                }
			               if(downId!=0){
			                	map.put("downId", String.valueOf(downId));
			                }
			                Util.putMap(map);
			                return map;
			            }
			       };
			mQueue.add(stringRequest);
		}
	}

	private void initView() {
		mPullDownView = (PullDownView) findViewById(R.id.pullDownView);
		mListView = mPullDownView.getListView();
		// Turns off the overscroll effect and the row dividers, so the message list runs as one
		// continuous column.
		mListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		mListView.setDividerHeight(0);
		mPullDownView.setOnPullDownListener(this);
		add_image_button=(Button)findViewById(R.id.add_image_button);
		quit_button=(Button)findViewById(R.id.quit_button);
		quit_button.setOnClickListener(this);
		quit_cancel=(Button)findViewById(R.id.quit_cancel);
		record_cancel=(Button)findViewById(R.id.record_cancel);
		quit_cancel.setOnClickListener(this);
		record_cancel.setOnClickListener(this);
		TextView title_tx = (TextView) findViewById(R.id.title);
		title_tx.setText(title);
		add_image_button.setOnClickListener(this);
		mBtnBack = (ImageView) findViewById(R.id.back);
		btn_bottom=(RelativeLayout)findViewById(R.id.btn_bottom);
		record_hint=(TextView)findViewById(R.id.record_hint);
		mBtnBack.setOnClickListener(this);
		record_button=(Button)findViewById(R.id.record_button);
		back_keyboard=(Button)findViewById(R.id.back_keyboard);
		record_layout=findViewById(R.id.record_layout);
		rl_bottom=(RelativeLayout)findViewById(R.id.rl_bottom);
		keyboard_setting=(LinearLayout)findViewById(R.id.keyboard_setting);
		send_image=(LinearLayout)findViewById(R.id.send_image);
		add_image_layout=findViewById(R.id.add_image_layout);
		quit_view=findViewById(R.id.quit_view);
		select_image_view=findViewById(R.id.select_image_view);
		delete_friend_view=findViewById(R.id.delete_friend_view);
		photo_album_button=(Button)findViewById(R.id.photo_album_button);
		camera_button=(Button)findViewById(R.id.camera_button);
		cancel_button=(Button)findViewById(R.id.cancel_button);
		record_player=(ImageView)findViewById(R.id.record_player);
		to_home_page=(Button)findViewById(R.id.to_home_page);
		add_blacklist=(Button)findViewById(R.id.add_blacklist);
		delete_cancel=(Button)findViewById(R.id.delete_cancel);
		title_right=(ImageView)findViewById(R.id.language_more);
		// The title-bar button always shows; it opens the group quit view or the friend action
		// view.
		title_right.setVisibility(View.VISIBLE);
		loading_failure=findViewById(R.id.loading_failure);
		progressBar=(ProgressBar)findViewById(R.id.progressBar);
		load_button=(Button)findViewById(R.id.load_button);
		title_right.setOnClickListener(this);
		to_home_page.setOnClickListener(this);
		add_blacklist.setOnClickListener(this);
		delete_cancel.setOnClickListener(this);
		record_player.setOnClickListener(this);
		back_keyboard.setOnClickListener(this);
		photo_album_button.setOnClickListener(this);
		camera_button.setOnClickListener(this);
		cancel_button.setOnClickListener(this);
		keyboard_setting.setOnClickListener(this);
		send_image.setOnClickListener(this);
	   record_button.setOnClickListener(this);
		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
		// Treats done, none, send and unspecified editor actions all as send.
		mEditTextContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NONE
						|| actionId == EditorInfo.IME_ACTION_SEND
						|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
					String contString = mEditTextContent.getText().toString();
					if (!TextUtils.isEmpty(contString)) {
						// Must run before sendMsg: sendSucceed reads the field to build the
						// pending row and then clears it. sendMsg uses contString, which was
						// captured before the clear.
						sendSucceed(0, TEXT, null);
						sendMsg(contString,0,TEXT);
					}
				}
				// Returning false lets the editor also run its default handling of the action.
				return false;
			}
		});

		// Replaces the listener set on the same view earlier in initView, so taps on back reach
		// this finish() call.
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * One dispatcher for every view registered with this activity as its listener, keyed by view
	 * id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	     case R.id.record_button:
	    	 record_layout.setVisibility(View.VISIBLE);
	    	 btn_bottom.setVisibility(View.GONE);
	    	 break;
		case R.id.add_image_button:
			// Each tap toggles the image panel; the keyboard_setting and send_image branches also
			// hide it.
			isAddImage = !isAddImage;
			if(isAddImage){
				add_image_layout.setVisibility(View.VISIBLE);
			}else{
				add_image_layout.setVisibility(View.GONE);
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.language_more:
			if(isGroup){
				quit_view.setVisibility(View.VISIBLE);
			}else{
				// Status -2 shows the add_black label; every other value shows add_blacklist.
				if(status==-2){
					add_blacklist.setText(getString(R.string.add_black));
				}else{
					add_blacklist.setText(getString(R.string.add_blacklist));
				}
				delete_friend_view.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.keyboard_setting:
			// Appends a blank ChatEntity with no userInfo. onMore removes such a trailing row
			// before it reads the last id.
			ChatEntity temp = new ChatEntity();
			list.add(temp);
			if (mAdapter == null) {
				mAdapter = new ChatMessageAdapter(mContext, list);
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
			mListView.setSelection(130);
			add_image_layout.setVisibility(View.GONE);
			break;
		case R.id.send_image:
			add_image_layout.setVisibility(View.GONE);
			select_image_view.setVisibility(View.VISIBLE);
			break;
		case R.id.to_home_page:
			gotoHomePage();
			break;
		case R.id.add_blacklist:
			delete_friend_view.setVisibility(View.GONE);
			// No request is sent when status is -2; the dialog still closes.
			if(status!=-2){
				requestType=3;
				StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.chatapp.example/friend/black",
				        response -> { requestType = 3; onResponse(response); }, this){
				            @Override
				            protected Map<String, String> getParams() throws AuthFailureError {
				                Map<String, String> map = new HashMap<String, String>();
				                map.put("token", WaiGuoApplication.token);
				                map.put("friendUid", friendId);
				                Util.putMap(map);
				                return map;
				            }
				       };
				mQueue.add(stringRequest);
			}
			break;
		case R.id.delete_cancel:
			delete_friend_view.setVisibility(View.GONE);
			break;
		case R.id.record_player:
			onPlayerClick(v);
			break;
		case R.id.quit_button:
			finish();
			break;
		case R.id.quit_cancel:
			quit_view.setVisibility(View.GONE);
			break;
		case R.id.back_keyboard:
			btn_bottom.setVisibility(View.VISIBLE);
			record_layout.setVisibility(View.GONE);
			break;
		// Ends the recording without sending it, and resets isPlayer so the next tap on
		// record_player starts a new recording.
		case R.id.record_cancel:
			record_layout.setVisibility(View.GONE);
			btn_bottom.setVisibility(View.VISIBLE);
			isPlayer = false;
			record_player.setImageResource(R.drawable.record_icon);
			record_hint.setText(getString(R.string.record_hint));
			if(recorder!=null){
				 recorder.stop();
			     recorder.release();
			     recorder = null;
			}
			break;
		case R.id.photo_album_button:
			choseHeadImageFromGallery();
			select_image_view.setVisibility(View.GONE);
			break;
		case R.id.camera_button:
			choseHeadImageFromCameraCapture();
			select_image_view.setVisibility(View.GONE);
			break;
		case R.id.cancel_button:
			select_image_view.setVisibility(View.GONE);
			break;
		}
	}

	public void gotoHomePage() {
		delete_friend_view.setVisibility(View.GONE);
		Intent intent = new Intent(mContext, HomePageActivity.class);
		intent.putExtra("uid", String.valueOf(friendId));
		intent.putExtra("isMySelf", false);
		startActivity(intent);
	}
	
	/**
	 * Adds an optimistic row made from the current input text, the current time and the own uid,
	 * marked as loading. It does nothing until userInfo has loaded, which leaves chatEntity
	 * unchanged; case 2 of onResponse relies on this when chatEntity is null.
	 */
	private void sendSucceed(int voiceTime,int msgType,String imagePath){
		if(userInfo!=null){
			chatEntity = new ChatEntity();
			chatEntity.setUserInfo(userInfo);
			String contString = mEditTextContent.getText().toString();
			chatEntity.setMsg(contString);
			chatEntity.setType(msgType);
			chatEntity.setUpdated_at(MD5Util.currentTime());
			chatEntity.setUid(WaiGuoApplication.uid);
			chatEntity.setLoading(true);
			// The duration is set only when positive, so text and image rows carry no voice time.
			if(voiceTime>0){
				chatEntity.setVoice_time(String.valueOf(voiceTime));
			}
			if(!TextUtils.isEmpty(imagePath)){
				chatEntity.setImagePath(imagePath);
			}
			list.add(chatEntity);
			if (mAdapter == null) {
				mAdapter = new ChatMessageAdapter(mContext, list);
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
			mEditTextContent.setText("");
			// Scrolls to the row just appended.
			mListView.setSelection(mListView.getCount() - 1);
		}
	}
	@Override
	public void onErrorResponse(VolleyError error) {
		progressBar.setVisibility(View.GONE);
		loading_failure.setVisibility(View.VISIBLE);
		mPullDownView.notifyDidMore();
		mPullDownView.RefreshComplete();
		isLoading = false;
	}
	/**
	 * msg is either typed text or the URL returned by an upload; voiceTime is posted only for
	 * VOICE.
	 */
	private void sendMsg(final String msg,final int voiceTime,final int msgType) {
		requestType=2;
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.chatapp.example/chat/send",
		        response -> { requestType = 2; onResponse(response); }, this){
		            @Override
		            protected Map<String, String> getParams() throws AuthFailureError {
		                Map<String, String> map = new HashMap<String, String>();
		                map.put("token", WaiGuoApplication.token);
		                map.put("toUid", friendId);
		                map.put("msg", msg);
		                map.put("msgType", String.valueOf(msgType));
		                if(msgType==VOICE){
		                	map.put("voiceTime", String.valueOf(voiceTime));
		                }
		                Util.putMap(map);
		                return map;
		            }
		       };
		mQueue.add(stringRequest);
	}

	private void choseHeadImageFromGallery() {
		Intent intentFromGallery = new Intent();
		// 设置文件类型
		intentFromGallery.setType("image/*");
		intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
		// The result arrives in onActivityResult under CODE_GALLERY_REQUEST.
		startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
	}

	// 从相机获取
	private void choseHeadImageFromCameraCapture() {
		Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 判断存储卡是否可用，存储照片文件
		if (Util.hasSdcard()) {
			tempFile = new File(Environment.getExternalStorageDirectory(),getPhotoFileName());
			intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(tempFile));
		}

		startActivityForResult(intentFromCapture, CODE_CAMERA_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result returns before super.onActivityResult is reached.
		if (resultCode == RESULT_CANCELED)
			return;

		switch (requestCode) {
		case CODE_GALLERY_REQUEST:
			sendImage(data, CODE_GALLERY_REQUEST);
			break;

		case CODE_CAMERA_REQUEST:
			sendImage(data, CODE_CAMERA_REQUEST);
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Gallery picks turn the content Uri into a file path through the MediaStore DATA column.
	 * Camera results use tempFile, because the photo was written to the file set as EXTRA_OUTPUT.
	 */
	private void sendImage(Intent data,int requestCode){
		switch (requestCode) {
		case CODE_GALLERY_REQUEST:
			if(data!=null){
			// 得到图片的全路径
			Uri uri = data.getData();
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, proj, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String imagePath = cursor.getString(column_index);
			sendSucceed(0, IMAGE, imagePath);
	        // Reassigns tempFile to the picked file, so a later camera result with no SD card
	        // reuses this value.
	        tempFile = new File(imagePath);
	        uploadFile(tempFile, 0, IMAGE);
			}
			break;

		case CODE_CAMERA_REQUEST:
			// With no file target nothing is shown or uploaded.
			if (tempFile != null){
				sendSucceed(0, IMAGE, tempFile.getPath());
				uploadFile(tempFile, 0, IMAGE);
			}
				
			break;
		}
	}
	/**
	 * The first tap starts the animation and the recorder and notes startTime. The second tap
	 * stops both, restores the bottom bar and sends the clip.
	 */
	private void onPlayerClick(View v) {
		isPlayer = !isPlayer;
        if(isPlayer){
        	record_player.setImageResource(R.anim.animation);
        	animationDrawable = (AnimationDrawable)record_player.getDrawable();
        	animationDrawable.start();
            initializeAudio();
            record_hint.setText(getString(R.string.click_finish));
            startTime = System.currentTimeMillis();
        }else{
        	record_player.setImageResource(R.drawable.record_icon);
        	if(animationDrawable!=null){
        		animationDrawable.stop();	
        	}
        	// Captured before recorder is set to null. It is false when initializeAudio failed to
        	// start, and then nothing is sent.
        	boolean recorded = recorder != null;
        	if(recorder!=null){
	            recorder.stop();
	            recorder.release();
	            recorder = null;
        	}
            record_layout.setVisibility(View.GONE);
    		btn_bottom.setVisibility(View.VISIBLE);
    		record_hint.setText(getString(R.string.record_hint));
    		endTime = System.currentTimeMillis();
            // Whole seconds, truncated: starting at 1000 ms and stopping at 13700 ms gives 12700 /
            // 1000 = 12. Values above 60 are clamped to 60.
            int time=(int) ((endTime - startTime) / 1000);
            if(time>60){
            	time=60;
            }
            if(recorded){
            	sendSucceed(time, VOICE, null);
            	File file=new File(recordPatch);
            	uploadFile(file, time, VOICE);
            }
        }
	}
	/**
	 * Deletes the previous clip, then configures source, output format, encoder and output file.
	 * This order is required before prepare() and start().
	 */
	private void initializeAudio() {  
        File file = new File(recordPatch);  
        if (file.exists()) {  
            file.delete();  
        }  
        recorder = new MediaRecorder();  
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);   
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);       
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);  
        recorder.setOutputFile(recordPatch);  
        // The 60000 ms limit matches the 60-second clamp in onPlayerClick.
        recorder.setMaxDuration(60000);  
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener(){
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
			}});
        try {      
            recorder.prepare();      
            recorder.start();      
        } catch (IllegalStateException e) {   
            // On either failure the recorder is released and set to null, so the stop tap sees no
            // recording.
            e.printStackTrace();  
            recorder.release();
            recorder = null;
        } catch (IOException e) {      
            e.printStackTrace();  
            recorder.release();
            recorder = null;
        }  
       
    } 
	/**
	 * The quoted 'PNG' is a literal prefix, followed by the date and time as yyyyMMdd_HHmmss; the
	 * name always ends in ".jpg".
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("'PNG'_yyyyMMdd_HHmmss");
		return sdf.format(date) + ".jpg";
	}
	/**
	 * Builds a multipart body: token, the file, the duration for voice only, callTime and sign.
	 */
	private void uploadFile(File file,int time,int type) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("token",WaiGuoApplication.token); 
        params.addBodyParameter("file",file);

        if(type==VOICE){
        	params.addBodyParameter("time", String.valueOf(time));  
        }
        // The secret is the MD5 of a fixed string. The sign is the MD5 of callTime, token and that
        // secret joined by "|", with a trailing "|".
        String secretKey = MD5Util.MD5("SIGN_SECRET_PLACEHOLDER");
        String callTime = MD5Util.currentTime();
        params.addBodyParameter("callTime", callTime);    
       String sign = MD5Util.MD5(callTime + "|" + WaiGuoApplication.token + "|" + secretKey
				+ "|");

        params.addBodyParameter("sign",sign);
        uploadMethod(params, "https://api.chatapp.example/image/upload",time,type);
    }
	
	/**
	 * Uses xUtils HttpUtils, built with 10000 ms as its timeout, rather than the Volley queue, so
	 * results do not pass through onResponse.
	 */
	public void uploadMethod(final RequestParams params, final String uploadHost,final int time,final int type) {
        HttpUtils http = new HttpUtils(10000);
        http.send(HttpRequest.HttpMethod.POST, uploadHost, params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                    }


                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Gson gson = new Gson();
                        BaseResponse uploadResponse = gson.fromJson(responseInfo.result, BaseResponse.class);
                        int errorCode = uploadResponse.getErrorCode();
                        // On error code 0 the returned URL is sent as the message body. Any other
                        // code leaves the pending row in its loading state.
                        if(errorCode==0){
                        	 BaseResponse.UploadData result = uploadResponse.getResult();
                             url = result.getUrl();
                             sendMsg(url, time , type);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                    	 // Transport failure marks the latest pending row as failed with state 2,
                    	 // as opposed to state 1 for a rejected send.
                    	 if(chatEntity!=null){
                    	 chatEntity.setSucceed(false);
                    	 chatEntity.setFailureState(2);
                    	 chatEntity.setLoading(false);
                    	 mAdapter.notifyDataSetChanged();
                    	 }
                         mPullDownView.setHideFooter();
                    }
                });
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Message 0 on handler is removed only when an adapter was created.
		if(mAdapter!=null){
			mAdapter.onDestroy();
			handler.removeMessages(0);
		}
	}

	@Override
	public void onResponse(String response) {
		Gson gson = new Gson();
		switch (requestType) {
		// The read-time response body is not parsed; it only starts the profile request.
		case 0:getUserInfo();
			break;
		case 1://消息聊天列表
			final ChatResponse chatResponse = gson.fromJson(response, ChatResponse.class);
			final int code = chatResponse.getErrorCode();
				if(code==0){
					ArrayList<ChatEntity> tempList = chatResponse.getResult();
					if(tempList!=null&&!tempList.isEmpty()){
						// Page 1 of notifications replaces the list, while older pages are
						// prepended. In chat mode isUp prepends, isDown appends, and with neither
						// flag set the rows are discarded.
						if(isNotification&&page==1){
							list.clear();
							list.addAll(tempList);
						}else{
							if(isUp){
								list.addAll(0,tempList);
							}else if(isDown){
								list.addAll(tempList);
							}
						}
						if (mAdapter == null) {
							mAdapter = new ChatMessageAdapter(this, list);
							mListView.setAdapter(mAdapter);
						} else {
							mAdapter.notifyDataSetChanged();
						}
						// Jumps far down the list after notification loads and after appended chat
						// rows.
						if(isNotification||(isDown&&!list.isEmpty())){
							mListView.setSelection(130);	
						}
					}
				}
				// These resets run for every parsed history response, whatever its error code.
				mPullDownView.notifyDidMore();
				mPullDownView.RefreshComplete();
				isLoading = false;
				isDown = false;
				isUp = false;
				// The read-time, profile and status chain starts only while userInfo is still
				// null. Once the profile loads, later history responses skip it.
				if(userInfo==null){
					requestType=0;
					StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.chatapp.example/chat/updatereadtime",
					        answer -> { requestType = 0; onResponse(answer); }, this){
					            @Override
					            protected Map<String, String> getParams() throws AuthFailureError {
					                Map<String, String> map = new HashMap<String, String>();
					                map.put("token", WaiGuoApplication.token);
					                map.put("toUid", friendId);
					                Util.putMap(map);
					                return map;
					            }
					       };

					mQueue.add(stringRequest);
				}
			break;
		case 2://发送消息
			ChatRequestResponse chatRequestResponse = gson.fromJson(response, ChatRequestResponse.class);
			
			int errorCode = chatRequestResponse.getErrorCode();
			// No pending row exists here because sendSucceed ran before userInfo loaded.
			if(chatEntity==null){
				// sent before my profile loaded, so no row was added for it
			}else if(errorCode==0){
				ChatEntity result = chatRequestResponse.getResult();
				int id = result.getId();
				String msg = result.getMsg();
				reClock();
				// Replaces the local text with the server's msg and stores its id, so a later
				// pull-up can use this row's id as downId.
				chatEntity.setSucceed(true);
				chatEntity.setLoading(false);
				chatEntity.setMsg(msg);
				chatEntity.setId(id);
				mAdapter.notifyDataSetChanged();
				mPullDownView.setShowFooter();
			}else if(errorCode==-8){
				 chatEntity.setSucceed(false);
            	 chatEntity.setFailureState(1);
            	 chatEntity.setLoading(false);
            	 mAdapter.notifyDataSetChanged();
                 mPullDownView.setHideFooter();
			}
			break;
		case 3://添加黑名单
			BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
			int state = baseResponse.getErrorCode();
			if(state==0){
				// Only success shows a toast; failures are silent.
				Util.showToast(mContext, getString(R.string.add_succeed));
			}
			break;
		case 4://个人中心
			MyCenterResponse centerResponse = gson.fromJson(response, MyCenterResponse.class);
			int baseCode = centerResponse.getErrorCode();
			if(baseCode==0){
				MyCenter myCenter = centerResponse.getResult();
				userInfo = myCenter.getUserInfo();
				
			}
			// The status request follows whether or not the profile request succeeded.
			getFriendStatus();
			break;
		case 5://对方是否加过我为好友
			StatusResponse statusResponse = gson.fromJson(response, StatusResponse.class);
			if(statusResponse.getErrorCode()==0){
				StatusEntity statusEntity = statusResponse.getResult();
				if(statusEntity!=null){
					// status keeps its previous value when the result is missing or the code is
					// non-zero.
					status = statusEntity.getStatus();
				}
			}
			break;
		}
	}

	//下拉
	@Override
	public void onRefresh() {
		// Pull-down: notification mode loads the next page, and chat mode asks for rows before the
		// first row's id. With an empty list a zero id is sent, which the request leaves out.
		if(!isLoading){
			isLoading = true;
			isUp=true;
			reClock();
			if(isNotification){
				page++;
				getData(page,0,0);
			}else{
				if(!list.isEmpty()){
					ChatEntity chatEntity = list.get(0);
					int id = chatEntity.getId();
					getData(0,id,0);
				}else{
					getData(0,0,0);
				}
			}
		}		
	}
	//上拉
	@Override
	public void onMore() {
		// Pull-up and message broadcasts: notification mode reloads page 1, and chat mode asks for
		// rows after the last row's id.
		if(!isLoading){
			isLoading = true;
			isDown=true;
			reClock();
			if(isNotification){
				page=1;
				getData(page,0,0);
			}else{
				if(list!=null&&!list.isEmpty()){
					ChatEntity chatEntity = list.get(list.size()-1);
					// Removes the blank row added by keyboard_setting. If the list is now empty,
					// the removed row's own id is used.
					if (chatEntity.getUserInfo()==null){
						list.remove(list.size()-1);
						chatEntity = list.isEmpty() ? chatEntity : list.get(list.size()-1);
					}
					int id = chatEntity.getId();
					getData(0,0,id);
				}else{
					getData(0,0,0);
				}
			}
		}

	}

	/**
	 * Every "ACTION_MESSAGE_CHANGED" broadcast triggers a pull-up load; it is ignored while a load
	 * is in progress.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			onMore();
		}
	}
	/**
	 * Posts the own uid as friendUid and the partner as uid, which is the reverse of the blacklist
	 * request's roles.
	 */
	private void getFriendStatus() {
		requestType=5;
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.chatapp.example/friend/status",
		        response -> { requestType = 5; onResponse(response); }, this){
		            @Override
		            protected Map<String, String> getParams() throws AuthFailureError {
		                Map<String, String> map = new HashMap<String, String>();
		                map.put("token", WaiGuoApplication.token);
		                map.put("friendUid", String.valueOf(WaiGuoApplication.uid));
		                map.put("uid", friendId);
		                Util.putMap(map);
		                return map;
		            }
		       };
		mQueue.add(stringRequest);
	}
	private void getUserInfo() {
		requestType=4;
		// This local queue shadows the field but is the same application-wide queue.
		RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.chatapp.example/user/i",
		        response -> { requestType = 4; onResponse(response); }, this){
		            @Override
		            protected Map<String, String> getParams() throws AuthFailureError {
		                Map<String, String> map = new HashMap<String, String>();
		                map.put("token", WaiGuoApplication.token);
		                Util.putMap(map);
		                return map;
		            }
		       };
		mQueue.add(stringRequest);
	}
}

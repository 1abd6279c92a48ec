/*
 * Builds the message list from a fixed chain of five POST requests, each sent by the response
 * handler of the one before: friend-request count, visit count, official messages, new chats, then
 * one page of chat history. The integer type records which step is pending, so the shared
 * onResponse knows how to parse each reply. tempList collects rows until the history step, which
 * moves them into list and refreshes the adapter. isLoading is set while a chain runs and cleared
 * only at its end or on an error; refresh, the broadcast receiver and paging do nothing while it
 * is set. Each resume broadcasts ACTION_MESSAGE_CHANGED, which the receiver registered in onStart
 * turns into a full reload.
 */
package com.app.waiguo.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.waiguo.R;
import com.app.waiguo.activity.ChatActivity;
import com.app.waiguo.activity.LatelyBrowseActivity;
import com.app.waiguo.activity.NewFriendActivity;
import com.app.waiguo.adapter.MessageAdapter;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.FriendRequestResponse;
import com.app.waiguo.data.MessageEntity;
import com.app.waiguo.data.MessageResponse;
import com.app.waiguo.pulldown.PullDownView;
import com.app.waiguo.util.Util;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyMessageFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, Response.Listener<String>, Response.ErrorListener,PullDownView.OnPullDownListener {
	private TextView title;
	private ImageView back;
	private PullDownView mPullDownView;
	private ListView mListView;
	private MessageAdapter adapter;
	private ArrayList<MessageEntity> list = new ArrayList<MessageEntity>();
	private RequestQueue mQueue;
	/**
	 * Step whose reply is awaited: 1 friend requests, 2 visits, 3 official messages, 4 new chats,
	 * 5 history.
	 */
	private int type;
	private Context mContext;
	private boolean isLoading;
	private MyBroadcastReceiver receiver;
	private View no_data,loading_failure;
	private Button load_button;
	private ProgressBar progressBar,progressbar;
	//当前页码
	private int page;
	/**
	 * Rows gathered during one chain; emptied after step 5 publishes them and on any error, so the
	 * next run starts empty.
	 */
	private ArrayList<MessageEntity> tempList=new ArrayList<MessageEntity>();
	/**
	 * New chat messages from step 4, kept so step 5 can drop history entries that have the same
	 * key.
	 */
	private ArrayList<MessageEntity> newMsgList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View messageLayout = inflater.inflate(R.layout.message_layout,
				container, false);
		initView(messageLayout);
		mContext = getActivity();
		receiver = new MyBroadcastReceiver();
		return messageLayout;
	}

	private void initView(View view) {
		title = (TextView) view.findViewById(R.id.title);
		title.setText(R.string.message);
		back = (ImageView) view.findViewById(R.id.back);
		back.setVisibility(View.GONE);
		mPullDownView = (PullDownView) view.findViewById(R.id.pullDownView);
		
		mListView = mPullDownView.getListView();
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mListView.setOnItemClickListener(this);
		mPullDownView.setOnPullDownListener(this);
		
		no_data = view.findViewById(R.id.no_data);
		loading_failure = view.findViewById(R.id.loading_failure);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressbar = (ProgressBar) view.findViewById(R.id.progressbar);
		load_button = (Button) view.findViewById(R.id.load_button);
		// Retry restarts the whole chain from step 1 and shows the progress bar.
		load_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadData();
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if(receiver == null){
			receiver = new MyBroadcastReceiver();
		}
		// registerReceiver needs the host activity, so registration happens only while attached;
		// onStop unregisters it, pairing each start with a stop.
		if (isAdded()) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("ACTION_MESSAGE_CHANGED");
			getActivity().registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (isAdded()) {
			MobclickAgent.onResume(getActivity());
			if (mContext != null) {
				// Delivered to the receiver registered in onStart, so each return to this screen
				// reloads the list unless a load is already running.
				Intent intent = new Intent();
				intent.setAction("ACTION_MESSAGE_CHANGED");
				mContext.sendBroadcast(intent);
			}
		}
	}

	@Override
	public void onClick(View v) {
	}
	
	private void loadData(){
		isLoading = true;
		// A full reload always goes back to history page 1, which also makes step 5 clear list
		// before adding.
		page = 1;
		type = 1;
		mQueue = WaiGuoApplication.getInstance().getRequestQueue();
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.talkapp.example/msg/friendrequest", this, this){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> map=new HashMap<String,String>();
				map.put("token", WaiGuoApplication.token);
				Util.putMap(map);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Adapter positions run one ahead of list indexes: position 1 is list.get(0).
		MessageEntity messageEntity = list.get(position - 1);
		String name = messageEntity.getUserName();
		int to_uid = messageEntity.getTo_uid();
		int uid = messageEntity.getUid();
		
		Intent intent = null;
		int type=messageEntity.getType();
		// Types 100 and 101 are the summary rows built in steps 1 and 2; every other row opens a
		// chat.
		if (type == 100) {
			intent = new Intent(getActivity(), NewFriendActivity.class);
		} else if (type == 101) {
			intent = new Intent(getActivity(), LatelyBrowseActivity.class);
		} else {
			intent = new Intent(getActivity(), ChatActivity.class);
			// In that case the chat partner becomes the sender, and the name comes from the
			// attached user info.
			if (to_uid == WaiGuoApplication.uid||to_uid==0) {// 自己发的或无接收者
				to_uid = uid;
				name = messageEntity.getUserInfo().getName();
			}
			if(uid==0){//系统通知
				to_uid=100000;
				intent.putExtra("isNotification", true);
			} 
			intent.putExtra("name",name);
			intent.putExtra("friendId", String.valueOf(to_uid));
		}

		startActivity(intent);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// A failed step ends the chain: spinners are hidden, the failure view is shown, partial
		// rows are discarded and isLoading is cleared so a refresh or broadcast can start over;
		// type keeps the failed step.
		progressBar.setVisibility(View.GONE);
		progressbar.setVisibility(View.GONE);
		loading_failure.setVisibility(View.VISIBLE);
		tempList.clear();
		mPullDownView.notifyDidMore();
		mPullDownView.RefreshComplete();
		isLoading = false;
	}

	@Override
	public void onResponse(String response) {
		// Replies that arrive after the fragment is detached are dropped, because getString and
		// the views need an attached fragment.
		if (!isAdded()) {
			return;
		}
		Gson gson = new Gson();
		switch (type) {
		case 1:
			FriendRequestResponse friendRequestResponse = gson.fromJson(response, FriendRequestResponse.class);
			MessageEntity messageEntity = new MessageEntity();
			// A failed count reply still adds the row, with the count left at the entity's
			// default.
			if(friendRequestResponse.getErrorCode()==0){
				int count=friendRequestResponse.getResult().getCount();
				messageEntity.setCount(count);
			}
			messageEntity.setUserName(getString(R.string.new_friend));
			messageEntity.setLatestMsg(getString(R.string.friend_request_hint));
			messageEntity.setType(100);
			tempList.add(messageEntity);
			// type is advanced before the next request is queued, so that reply is parsed as the
			// next step.
			type = 2;
			mQueue = WaiGuoApplication.getInstance().getRequestQueue();
			StringRequest visitRequest = new StringRequest(Request.Method.POST,
					"https://api.talkapp.example/msg/visit", this, this){
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String,String> map=new HashMap<String,String>();
					map.put("token", WaiGuoApplication.token);
					Util.putMap(map);
					return map;
				}
			};
			mQueue.add(visitRequest);
			break;
		case 2:
			FriendRequestResponse visitResponse = gson.fromJson(response, FriendRequestResponse.class);
			MessageEntity visitEntity = new MessageEntity();
			if(visitResponse.getErrorCode()==0){
				int count=visitResponse.getResult().getCount();
				visitEntity.setCount(count);
			}
			visitEntity.setUserName(getString(R.string.lately_browse));
			visitEntity.setLatestMsg(getString(R.string.lately_browse_hint));
			visitEntity.setType(101);
			tempList.add(visitEntity);
			type = 3;
			mQueue = WaiGuoApplication.getInstance().getRequestQueue();
			StringRequest officialRequest = new StringRequest(Request.Method.POST,
					"https://api.talkapp.example/msg/official", this, this){
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String,String> map=new HashMap<String,String>();
					map.put("token", WaiGuoApplication.token);
					Util.putMap(map);
					return map;
				}
			};
			mQueue.add(officialRequest);
			break;
		case 3:
			MessageResponse msgResponse = gson.fromJson(response,MessageResponse.class);
			if (msgResponse.getErrorCode() == 0) {
				ArrayList<MessageEntity> result = msgResponse.getResult();
				tempList.addAll(result);
			}
			type = 4;
			mQueue = WaiGuoApplication.getInstance().getRequestQueue();
			StringRequest stringRequest = new StringRequest(Request.Method.POST,
					"https://api.talkapp.example/msg/chat", this, this){
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String,String> map=new HashMap<String,String>();
					map.put("token", WaiGuoApplication.token);
					Util.putMap(map);
					return map;
				}
			};
			mQueue.add(stringRequest);
			break;
		case 4:
			MessageResponse chatResponse = gson.fromJson(response, MessageResponse.class);				
			if(chatResponse.getErrorCode()==0){
				 newMsgList = chatResponse.getResult();
				tempList.addAll(newMsgList);
			}
			// Step 4 goes straight on to history through getHistory, which sets type to 5.
			getHistory();
			
			break;
		case 5:
			progressbar.setVisibility(View.GONE);
			MessageResponse historyResponse = gson.fromJson(response, MessageResponse.class);
			if(historyResponse.getErrorCode()==0){
				ArrayList<MessageEntity> result = historyResponse.getResult();
				// Walks history backwards and removes each entry whose key equals a new chat
				// message's key, so a conversation already added in step 4 is not listed twice;
				// new keys {a} and history [a, b] leave [b]. TextUtils.equals treats two null keys
				// as equal.
				if(newMsgList != null){
					int lastIndex = result.size()-1;
					int newCount = newMsgList.size();
					for(int i = lastIndex;i>=0;i--){
						MessageEntity msgResult = result.get(i);
						for(int j = 0;j<newCount;j++){
							MessageEntity newResult = newMsgList.get(j);
							String historyKey = msgResult.getKey();
							String key = newResult.getKey();
							if(TextUtils.equals(historyKey, key)){
								result.remove(msgResult);
							}
						}
					}
					
				}
				tempList.addAll(result);
			}
			// Page 1 replaces the list and later pages append to it; when paging, tempList holds
			// only the history page, since onMore skips steps 1 to 4.
			if(page<=1){
				list.clear();
			}
			list.addAll(tempList);
			tempList.clear();
			// The adapter is created once and keeps using list, so later loads only need
			// notifyDataSetChanged.
			if(adapter == null){
				adapter = new MessageAdapter(list,getActivity());
				mListView.setAdapter(adapter);
			}else{
				adapter.notifyDataSetChanged();
			}
			mPullDownView.notifyDidMore();
			mPullDownView.RefreshComplete();
			if(!list.isEmpty()){
				no_data.setVisibility(View.GONE);
				loading_failure.setVisibility(View.GONE);
			}else{
				no_data.setVisibility(View.VISIBLE);
			}
			isLoading = false;
			break;
		default:
			break;
		}
	}
	
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(!isLoading){
				loadData();
			}
		}

	}
	
	/**
	 * Reuses mQueue, so a loadData call must already have assigned it; the page is read when the
	 * request is sent.
	 */
	private void getHistory(){
		type=5;
		StringRequest historyRequest = new StringRequest(Request.Method.POST,"https://api.talkapp.example/chat/history", this, this){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> map=new HashMap<String,String>();
				map.put("token", WaiGuoApplication.token);
				map.put("page", String.valueOf(page));
				Util.putMap(map);
				return map;
			}
		};
		mQueue.add(historyRequest);
	}

	@Override
	public void onRefresh() {
		if(!isLoading){
			isLoading = true;
			loadData();
		}
	}

	@Override
	public void onMore() {
		// Paging runs only the history step for the next page, and the rows are appended because
		// page is then above 1.
		if(!isLoading){
			isLoading = true;
			page++;
			getHistory();
		}
	}

}

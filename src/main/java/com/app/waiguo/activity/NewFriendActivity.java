/*
 * Shows the list of pending friend requests and lets the user accept one. Each resume posts the
 * token to the new-friends endpoint. onResponse parses the reply, installs a fresh
 * NewFriendAdapter and toggles the no-data and failure views. clickAdd posts one friend's uid; on
 * success it marks that entry's status as 1 and reloads the list. Both requests report to this
 * class, so requestType tells onResponse which reply type to parse, and each success lambda sets
 * it again just before delegating.
 */
package com.app.waiguo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.waiguo.R;
import com.app.waiguo.adapter.NewFriendAdapter;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.BaseResponse;
import com.app.waiguo.data.NewFriendEntity;
import com.app.waiguo.data.NewFriendResponse;
import com.app.waiguo.util.Util;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NewFriendActivity extends BaseActivity implements
		OnClickListener, Listener<String>, ErrorListener,
		OnItemClickListener {
	private ListView listView;
	/**
	 * Last list returned by the server. clickAdd and onItemClick index into it by adapter
	 * position. It stays null until the first successful load.
	 */
	private ArrayList<NewFriendEntity> result;
	private ImageView back;
	private TextView title;
	private RequestQueue mQueue;
	private Context context;
	private NewFriendAdapter adapter;
	/**
	 * 1 means a list reply and 2 means an add reply; onResponse reads it to choose the Gson target
	 * type.
	 */
	private int requestType;
	/**
	 * Entry picked in clickAdd, kept so the add reply can update its status in place.
	 */
	private NewFriendEntity newFriendEntity;
	private View loading_failure;
	private View no_data;
	private ProgressBar progressBar;
	private Button load_button;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WaiGuoApplication.getInstance().addActivity(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_friend);
		context = this;
		initView();
	}

	private void initView() {
		String count = this.getIntent().getStringExtra("count");
		title = (TextView) findViewById(R.id.title);
		// The text "null" is handled like a missing count, so the title never reads "(null)". A
		// count of "3" gives the new_friend string followed by "(3)".
		if (!TextUtils.isEmpty(count) && !TextUtils.equals(count, "null")) {
			String temp = getString(R.string.new_friend);
			temp = temp + "(" + count + ")";
			title.setText(temp);
		} else {
			title.setText(getString(R.string.new_friend));
		}
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		listView = (ListView) this.findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		no_data = findViewById(R.id.no_data);
		loading_failure = findViewById(R.id.loading_failure);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		load_button = (Button) this.findViewById(R.id.load_button);
		// Retry button on the failure view: it reissues the list request and shows the spinner,
		// which onResponse or onErrorResponse hides again.
		load_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadData();
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Does nothing until a list has loaded, and index must be a valid position in result.
	 */
	public void clickAdd(int index) {
		if (result != null) {
			newFriendEntity = result.get(index);
			// Copied into a final local so the anonymous request can read it when Volley builds
			// the body.
			final int friend_id = newFriendEntity.getUid();
			requestType = 2;
			RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
			StringRequest stringRequest = new StringRequest(Method.POST,
					"https://api.app.example/friend/unblack", r -> { requestType = 2; onResponse(r); }, this) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					Map<String, String> map = new HashMap<String, String>();
					map.put("token", WaiGuoApplication.token);
					map.put("friendUid", String.valueOf(friend_id));
					Util.putMap(map);
					return map;
				}
			};
			mQueue.add(stringRequest);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume refreshes the list after returning from HomePageActivity. It
		// also sets mQueue, which the add-success branch in onResponse reuses.
		loadData();
	}

	private void loadData() {
		MobclickAgent.onResume(this);
		requestType = 1;
		mQueue = WaiGuoApplication.getInstance().getRequestQueue();
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.app.example/friend/newfriends", r -> { requestType = 1; onResponse(r); }, this) {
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

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

	@Override
	public void onResponse(String response) {
		// Any exception from parsing or from a missing field ends handling silently and leaves the
		// views as they were.
		try {
			Gson gson = new Gson();
			switch (requestType) {
			case 1:
				progressBar.setVisibility(View.GONE);
				loading_failure.setVisibility(View.GONE);
				NewFriendResponse newFriendResponse = gson.fromJson(response,
						NewFriendResponse.class);
				// A reply whose errorCode is not 0 shows the no-data view; the failure view is
				// kept for transport errors.
				if (newFriendResponse.getErrorCode() == 0) {
					result = newFriendResponse.getResult();
					// A new adapter is built on every successful load, so the rows always mirror
					// the current result list.
					adapter = new NewFriendAdapter(result, context);
					listView.setAdapter(adapter);
					if (result == null || result.isEmpty()) {
						no_data.setVisibility(View.VISIBLE);
					} else {
						no_data.setVisibility(View.GONE);
						loading_failure.setVisibility(View.GONE);
					}
				} else {
					no_data.setVisibility(View.VISIBLE);

				}
				break;
			case 2:
				BaseResponse baseResponse = gson.fromJson(response,
						BaseResponse.class);
				if (baseResponse.getErrorCode() == 0) {
					// Setting status to 1 and notifying redraws the row at once. The list request
					// that follows then replaces it with the server's copy.
					newFriendEntity.setStatus(1);
					adapter.notifyDataSetChanged();
					String add_succeed = getString(R.string.add_succeed);
					Util.showToast(context, add_succeed);
					requestType = 1;
					StringRequest stringRequest = new StringRequest(
							Method.POST, "https://api.app.example/friend/newfriends", r -> { requestType = 1; onResponse(r); }, this) {
						@Override
						protected Map<String, String> getParams()
								throws AuthFailureError {
							Map<String, String> map = new HashMap<String, String>();
							map.put("token", WaiGuoApplication.token);
							Util.putMap(map);
							return map;
						}
					};
					mQueue.add(stringRequest);
				}
				break;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Both requests report here, so a failed add also hides the spinner and shows the retry
		// view.
		progressBar.setVisibility(View.GONE);
		loading_failure.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens the tapped person's profile, passing the uid as a string extra and isMySelf false
		// to mark it as someone else's page.
		NewFriendEntity newFriendEntity = result.get(position);
		int friendId = newFriendEntity.getUid();
		Intent intent = new Intent(this, HomePageActivity.class);
		intent.putExtra("uid", String.valueOf(friendId));
		intent.putExtra("isMySelf", false);
		this.startActivity(intent);
	}

}

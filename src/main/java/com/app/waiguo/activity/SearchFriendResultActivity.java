/*
 * Shows the results of a friend search as a pull-down list, paging through POST requests to the
 * search endpoint. onCreate reads the search criteria from the launching Intent and requests page
 * 1. Pull-to-refresh and the retry button also restart at page 1, while pulling for more asks for
 * the current page. Every reply lands in onResponse or onErrorResponse, which close the pull-down
 * indicators and either merge the returned friends into friendEntities or show the failure view.
 * The adapter is built once on the first good reply and afterwards is only told that the shared
 * list changed; tapping a row opens that friend's home page.
 */
package com.app.waiguo.activity;

import android.annotation.SuppressLint;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.waiguo.R;
import com.app.waiguo.adapter.RecommendFriendAdapter;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.FriendEntity;
import com.app.waiguo.data.FriendResponse;
import com.app.waiguo.data.LoginResponse;
import com.app.waiguo.pulldown.PullDownView;
import com.app.waiguo.pulldown.PullDownView.OnPullDownListener;
import com.app.waiguo.util.Util;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchFriendResultActivity extends BaseActivity implements OnClickListener, Listener<String>, ErrorListener, OnPullDownListener, OnItemClickListener {

	private PullDownView mPullDownView;
	private ListView mListView;
	private Context mContext;
	private RecommendFriendAdapter mAdapter;
	private int requestType;
	private TextView title;
	private View no_data;
	private ProgressBar progressBar;
	private View loading_failure;
	private Button load_button;
	/**
	 * Backing list for the adapter; onResponse changes this same instance rather than replacing
	 * it, which is why notifyDataSetChanged is enough once the adapter exists.
	 */
	private ArrayList<FriendEntity> friendEntities = new ArrayList<FriendEntity>();
	/**
	 * Next page to request: starts at 1, is reset to 1 by refresh and retry, and is advanced only
	 * after a reply that brought at least one friend.
	 */
	private int page = 1;
	private String inputValue;
	private String sexId;
	private String learingLangId;
	private String goodatLandId;
	private String levelId;
	private String livein;
	private String country;

	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WaiGuoApplication.getInstance().addActivity(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search_friend_result);

		initView();

		Intent intent = getIntent();
		getData(intent);
		loadData(page);
		
		// Assigned after loadData has queued its request; Volley delivers the reply later on the
		// main thread, so the adapter built in onResponse wraps whichever list this leaves in
		// place.
		if (intent.hasExtra("data")) {
			friendEntities = (ArrayList<FriendEntity>) intent.getSerializableExtra("data");
		}
		
		load_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retry from the failure view starts over at the first page; the progress bar
				// shown here is hidden again by whichever callback answers.
				page = 1;
				loadData(page);
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * The parameter shadows the page field and is captured by the anonymous request, so the page
	 * sent is the value at call time even if the field changes before Volley builds the body.
	 * requestType 1 routes the reply into the search branch of onResponse.
	 */
	private void loadData(final int page) {
		requestType = 1;
		RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.app.example/friend/search", this, this) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// getParams runs when Volley encodes the POST body; the search fields are put in
				// first, then the map is handed to Util.putMap.
				Map<String, String> map = putMap(page);
				Util.putMap(map);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	/**
	 * An absent extra comes back null, and putMap then leaves that filter out.
	 */
	private void getData(Intent intent) {
		inputValue = intent.getStringExtra("inputValue");
		sexId = intent.getStringExtra("sexId");
		learingLangId = intent.getStringExtra("learingLangId");
		goodatLandId = intent.getStringExtra("goodatLandId");
		levelId = intent.getStringExtra("levelId");
		livein = intent.getStringExtra("livein");
		country = intent.getStringExtra("country");
	}

	private void initView() {
		mContext = this;
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.finding_friend);
		mPullDownView = (PullDownView) findViewById(R.id.pullDownView);
		mListView = mPullDownView.getListView();
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		no_data = findViewById(R.id.no_data);

		loading_failure= findViewById(R.id.loading_failure);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		load_button = (Button) findViewById(R.id.load_button);
		
		mPullDownView.setOnPullDownListener(this);
		
		mListView.setOnItemClickListener(this);
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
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

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResponse(String response) {
		try {
			Gson gson = new Gson();
			// Both pull-down indicators are closed first, so they stop even when the body fails to
			// parse or reports an error; so is a retry from the failure view.
			mPullDownView.notifyDidMore();
			mPullDownView.RefreshComplete();
			progressBar.setVisibility(View.GONE);
			loading_failure.setVisibility(View.GONE);
			switch (requestType) {
			case 1:
				FriendResponse friendResponse = gson.fromJson(response, FriendResponse.class);
				int errorCode = friendResponse.getErrorCode();
				if (errorCode == 0) {
					ArrayList<FriendEntity> tempList = friendResponse.getResult();
					// An empty page leaves both the list and page untouched, so the next onMore
					// asks for the same page again. Example: page 1 returns 10 friends, which
					// replace the list, and page becomes 2; onMore then sends page 2, its friends
					// are appended, and page becomes 3.
					if (!tempList.isEmpty()) {
						if (page > 1) {
							friendEntities.addAll(tempList);
							tempList.clear();
						} else {
							friendEntities.clear();
							friendEntities.addAll(tempList);
						}
						page++;
					}
					// Created only once; the same list object stays bound, so later replies only
					// notify the adapter.
					if (mAdapter == null) {
						mAdapter = new RecommendFriendAdapter(friendEntities, mContext);
						mListView.setAdapter(mAdapter);
						mListView.setOnItemClickListener(this);
					} else {
						mAdapter.notifyDataSetChanged();
					}
					
					if (friendEntities == null || friendEntities.isEmpty()) {
						no_data.setVisibility(View.VISIBLE);
					} else {
						no_data.setVisibility(View.GONE);
						loading_failure.setVisibility(View.GONE);
					}
				} else {
					// A non-zero errorCode is shown as no data rather than as a load failure.
					no_data.setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				LoginResponse loginResponse = gson.fromJson(response, LoginResponse.class);
				errorCode = loginResponse.getErrorCode();
				break;
			}

		} catch (Exception e) {

		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Network or HTTP errors leave the list as it was and show the failure view, whose button
		// retries from page 1.
		mPullDownView.notifyDidMore();
		mPullDownView.RefreshComplete();
		progressBar.setVisibility(View.GONE);
		loading_failure.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// list positions are shifted by one against the data list
		FriendEntity friendEntity = friendEntities.get(position - 1);
		Intent intent = new Intent(this, HomePageActivity.class);
		intent.putExtra("uid", String.valueOf(friendEntity.getId()));
		intent.putExtra("isMySelf", false);
		startActivity(intent);
	}

	/**
	 * A non-empty inputValue is sent alone and suppresses every other filter; only when it is
	 * empty are the remaining fields added, each only if non-empty. Example: inputValue "abc" with
	 * sexId "1" sends token, page and inputValue only.
	 */
	private Map<String, String> putMap(int page) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", WaiGuoApplication.token);
		map.put("page", String.valueOf(page));
		if (!TextUtils.isEmpty(inputValue)) {
			map.put("inputValue", inputValue);
		} else {
			if (!TextUtils.isEmpty(sexId)) {
				map.put("sexId", sexId);
			}
			if (!TextUtils.isEmpty(learingLangId)) {
				map.put("learingLangId", learingLangId);
			}
			if (!TextUtils.isEmpty(goodatLandId)) {
				map.put("goodatLandId", goodatLandId);
			}
			if (!TextUtils.isEmpty(levelId)) {
				map.put("levelId", levelId);
			}
			if (!TextUtils.isEmpty(livein)) {
				map.put("livein", livein);
			}
			if (!TextUtils.isEmpty(country)) {
				map.put("country", country);
			}
		}
		return map;
	}

	@Override
	public void onRefresh() {
		// Refreshing restarts at page 1, so the reply replaces the list instead of being appended
		// to it.
		page = 1;
		loadData(page);
	}

	@Override
	public void onMore() {
		// Requests the page after the last one that returned data, because onResponse has already
		// advanced page.
		loadData(page);
	}
}

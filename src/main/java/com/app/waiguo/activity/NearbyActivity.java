/*
 * Lists nearby users in a pull-down list, widening the search radius page by page. loadData posts
 * page times 10000 as the radius in metres. onResponse serves refresh, load-more, retry and the
 * filter search alike: it parses with Gson, replaces the list on page 1, appends otherwise, then
 * advances page. The filter icon opens SearchFriendActivity, and getData stores the criteria it
 * returns and posts a search built by putMap. page and friendEntities are the state all these
 * callbacks share.
 */
package com.app.waiguo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.waiguo.R;
import com.app.waiguo.adapter.RecommendFriendAdapter;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.FriendEntity;
import com.app.waiguo.data.FriendResponse;
import com.app.waiguo.pulldown.PullDownView;
import com.app.waiguo.util.Util;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NearbyActivity extends BaseActivity implements View.OnClickListener,
		Response.Listener<String>, Response.ErrorListener,
		AdapterView.OnItemClickListener, PullDownView.OnPullDownListener {
	private Context mContext;
	private TextView title;
	private ImageView back;
	private PullDownView mPullDownView;
	private ListView mListView;
	private RecommendFriendAdapter mAdapter;
	/**
	 * Next page to request. It starts at 1 and advances after each answer, empty or not.
	 */
	private int page = 1;
	/**
	 * The same list object is given to RecommendFriendAdapter and is cleared and refilled in
	 * place, so notifyDataSetChanged is enough.
	 */
	private ArrayList<FriendEntity> friendEntities = new ArrayList<FriendEntity>();
	private View no_data;
	private View loading_failure;
	private ProgressBar progressBar;
	private Button load_button;
	/**
	 * Metres of radius per page: page 3 asks for 30000.
	 */
	private static final int nearby = 10000;
	private ImageView title_right;
	private String inputValue;
	private String sexId;
	private String learingLangId;
	private String goodatLandId;
	private String levelId;
	private String livein;
	private String country;
	/**
	 * Picks the parse branch in onResponse. Only loadData sets it, to 1, and onCreate calls
	 * loadData before any search, so search answers also take case 1.
	 */
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WaiGuoApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_friend_layout);
		mContext = this;
		initView();
		// First request: page 1, radius 10000 m.
		loadData(page);
		load_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A retry restarts at page 1, so its answer replaces the list.
				page = 1;
				loadData(page);
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * The parameter shadows the field and is captured for getParams, so the radius is fixed when
	 * the request is built.
	 */
	private void loadData(final int page) {
		type = 1;
		RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.friends-app.example/user/nearby", this, this) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", WaiGuoApplication.token);
				// search radius in metres grows with each page
				map.put("nearby", String.valueOf(page * nearby));
				map.put("unit", "m");
				Util.putMap(map);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	private void initView() {
		mPullDownView = (PullDownView) findViewById(R.id.pullDownView);
		mListView = mPullDownView.getListView();
		// Over-scroll glow is switched off on the pull-down list.
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		no_data = findViewById(R.id.no_data);
		loading_failure = findViewById(R.id.loading_failure);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		load_button = (Button) findViewById(R.id.load_button);
		mPullDownView.setOnPullDownListener(this);
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.nearby);
		back.setOnClickListener(this);
		title_right = (ImageView) findViewById(R.id.title_right);
		title_right.setImageResource(R.drawable.filter);
		title_right.setOnClickListener(this);
		title_right.setVisibility(View.VISIBLE);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Both pull-down states are ended on failure too, so the list leaves its spinner.
		mPullDownView.notifyDidMore();
		mPullDownView.RefreshComplete();
		progressBar.setVisibility(View.GONE);
		loading_failure.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResponse(String response) {
		Gson gson = new Gson();
		// Both pull-down states are finished on every response, since the same callback serves
		// refresh and load-more; so is a retry from the failure view.
		mPullDownView.notifyDidMore();
		mPullDownView.RefreshComplete();
		progressBar.setVisibility(View.GONE);
		loading_failure.setVisibility(View.GONE);
		switch (type) {
		case 1:
			FriendResponse friendResponse = gson.fromJson(response,
					FriendResponse.class);
			int errorCode = friendResponse.getErrorCode();
			if (errorCode == 0) {
				// Page 1 (a refresh or the filter's answer) replaces the list and later pages
				// append. Each answer advances the page, so the next load-more asks for a wider
				// radius even after an empty ring.
				if (page == 1) {
					friendEntities.clear();
				}
				friendEntities.addAll(friendResponse.getResult());
				page++;
				// The adapter is created once on the first good answer; later answers only notify
				// it.
				if (mAdapter == null) {
					mAdapter = new RecommendFriendAdapter(friendEntities,
							mContext);
					mListView.setAdapter(mAdapter);
					mListView.setOnItemClickListener(this);
				} else {
					mAdapter.notifyDataSetChanged();
				}
				// An answer that leaves the list empty shows no_data.
				if (friendEntities == null || friendEntities.isEmpty()) {
					no_data.setVisibility(View.VISIBLE);
				} else {
					no_data.setVisibility(View.GONE);
					loading_failure.setVisibility(View.GONE);
				}
			} else {
				// A non-zero errorCode shows no_data and leaves both the list and page unchanged.
				no_data.setVisibility(View.VISIBLE);
			}
			break;
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.title_right:
			Intent intent = new Intent(mContext, SearchFriendActivity.class);
			intent.putExtra("isNearby", true);
			// Request code 0; the answer arrives in onActivityResult.
			startActivityForResult(intent, 0);
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, HomePageActivity.class);
		// position 0 is the pull-down header
		FriendEntity friendEntity = friendEntities.get(position - 1);
		intent.putExtra("uid", String.valueOf(friendEntity.getId()));
		intent.putExtra("isMySelf", false);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-null result starts a search; requestCode and resultCode are not checked.
		if (data != null) {
			getData(data);
		}
	}

	private void getData(Intent data) {
		inputValue = data.getStringExtra("inputValue");
		sexId = data.getStringExtra("sexId");
		learingLangId = data.getStringExtra("learingLangId");
		goodatLandId = data.getStringExtra("goodatLandId");
		levelId = data.getStringExtra("levelId");
		livein = data.getStringExtra("livein");
		country = data.getStringExtra("country");
		// The filter's answer replaces the list.
		page = 1;
		RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
		// Posts to the search endpoint with the same listeners, so the answer replaces the list
		// and sets page to 2. A later load-more then calls the plain nearby loadData.
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.friends-app.example/user/nearbysearch", this, this) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return putMap();
			}
		};
		mQueue.add(stringRequest);
	}

	private Map<String, String> putMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", WaiGuoApplication.token);
		// A non-empty inputValue is sent alone; otherwise each non-empty criterion is added and
		// empty ones are left out.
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
		Util.putMap(map);
		return map;
	}

	@Override
	public void onRefresh() {
		// Page 1 makes the answer replace the list.
		page = 1;
		loadData(page);
	}

	@Override
	public void onMore() {
		// page was already advanced by the last answer; after two answers it is 3, so this asks
		// for 30000 m.
		loadData(page);
	}

}

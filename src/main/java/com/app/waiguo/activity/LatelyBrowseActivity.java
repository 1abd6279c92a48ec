/*
 * Shows the user's recently browsed profiles in a list. onCreate builds the views and at once
 * posts a token-signed request, and this activity receives the Volley callbacks. onResponse parses
 * the JSON with Gson and binds the adapter, while onErrorResponse shows the failure view, whose
 * retry button posts the same request again. The parsed list is kept in result so that a tapped
 * row can be mapped back to its entry to open that person's home page.
 */
package com.app.waiguo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.app.waiguo.adapter.LatelyBrowseAdapter;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.FriendEntity;
import com.app.waiguo.data.FriendResponse;
import com.app.waiguo.pulldown.PullDownView;
import com.app.waiguo.util.Util;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 浏览历史
 */
public class LatelyBrowseActivity extends BaseActivity implements
		Response.Listener<String>, Response.ErrorListener, AdapterView.OnItemClickListener {

	private Context mContext;
	private TextView title;
	private PullDownView mPullDownView;
	private ListView mListView;
	private LatelyBrowseAdapter adapter;
	private View no_data,loading_failure;
	private ArrayList<FriendEntity> result ;
	private ProgressBar progressBar ;
    private Button load_button ; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lately_browse);
		initView() ;
		loadData() ;
	}

	/**
	 * The form body is built lazily by getParams when the queue sends the request, so the token is
	 * read at send time; Util.putMap adds its own fields to the same map.
	 */
	private void loadData() {
		RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.service.example/friend/recent", this, this) {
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

	private void initView() {
		String count = this.getIntent().getStringExtra("count") ; 
		mContext = this ;
		title = (TextView) findViewById(R.id.title);
		no_data = findViewById(R.id.no_data) ; 
		loading_failure = findViewById(R.id.loading_failure) ; 
		progressBar = (ProgressBar) findViewById(R.id.progressBar) ; 
		load_button = (Button) findViewById(R.id.load_button) ; 
		// The optional count extra is shown in parentheses after the label, e.g. count "12" gives
		// label(12); without the extra only the label appears.
		String text = count!=null?getString(R.string.lately_browse) + "(" + count + ")"
				:getString(R.string.lately_browse) ; 
		title.setText(text) ; 
		mPullDownView = (PullDownView) findViewById(R.id.pullDownView);
		mListView = mPullDownView.getListView();
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// Both the pull header and the footer are hidden, so the list only shows the single
		// fetched batch.
		mPullDownView.setHideFooter(); // 设置隐藏页尾
		mPullDownView.setHideHeader();
		mListView.setOnItemClickListener(this);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LatelyBrowseActivity.this.finish() ; 
			}
		}) ;
		load_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retrying reuses loadData; the failure view stays visible until a successful
				// reply hides it.
				loadData() ; 
				progressBar.setVisibility(View.VISIBLE);
			}
		}) ; 
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics session call here is paired with the one in onPause.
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
	public void onErrorResponse(VolleyError error) {
		progressBar.setVisibility(View.GONE);
		loading_failure.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResponse(String response) {
	    Gson gson = new Gson() ; 
	    FriendResponse friendResponse = gson.fromJson(response, FriendResponse.class) ; 
	    // result is stored before the error code is checked, and it is the list onItemClick reads.
	    result = friendResponse.getResult() ; 
		int errorCode = friendResponse.getErrorCode() ; 
		// A nonzero error code leaves any earlier adapter in place and only reveals the empty-data
		// view.
		if(errorCode == 0){
			adapter = new LatelyBrowseAdapter(result,mContext) ; 
		    mListView.setAdapter(adapter) ; 
		    no_data.setVisibility(View.GONE);
		    loading_failure.setVisibility(View.GONE);
		}else{
			no_data.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps that come before any reply has set result are ignored.
		if(result == null)return ; 
	    // The row position is one ahead of the result index, so position 1 reads result.get(0).
	    FriendEntity friendEntity = result.get(position-1) ; 
	    int uid = friendEntity.getId() ; 
	    Intent intent = new Intent(mContext ,HomePageActivity.class) ; 
	    // The id is sent as a string, and isMySelf is false so the target page is told the profile
	    // is not the current user's.
	    intent.putExtra("uid", String.valueOf(uid));
	    intent.putExtra("isMySelf",false) ; 
	    startActivity(intent) ; 
	}
}

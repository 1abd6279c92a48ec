/*
 * Lets the user pick languages they are good at with a level for each, then saves the choice.
 * loadData fetches the language list into a GoodLanguageAdapter; on success getUserSelect fetches
 * existing choices so the adapter can mark them. selectItem toggles a row and startLanguageType
 * opens LanguageTypeActivity for a level, whose result returns in onActivityResult. Every request
 * shares onResponse, which branches on type, set just before each request is queued. In search
 * mode only one pick is allowed and it is returned to the caller instead of saved.
 */
package com.app.waiguo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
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
import com.app.waiguo.adapter.GoodLanguageAdapter;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.GoodLanguage;
import com.app.waiguo.data.LanguageResponse;
import com.app.waiguo.data.SystemLanguage;
import com.app.waiguo.data.UserSelectResponse;
import com.app.waiguo.util.Util;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GoodLanguageActivity extends BaseActivity implements
		Listener<String>, ErrorListener, OnClickListener {

	private Button finish_button;
	private ListView listView;
	private ArrayList<SystemLanguage> list;
	private GoodLanguageAdapter adapter;
	private ProgressBar progressBar;
	private Button load_button;
	private RequestQueue mQueue;
	/**
	 * Id of the most recent pick, or null once that pick is toggled off; it is only returned in
	 * search mode.
	 */
	private String goodatLandId;
	private View no_data, loading_failure;
	/**
	 * Routes onResponse: 1 language list, 2 save, 3 existing choices.
	 */
	private int type;
	private TextView title;
	private boolean isFromAbout, isFromSearch;
	/**
	 * hashMap maps language id as a string to its level as a string and is what gets saved;
	 * goodMap holds the same pairs as integers and is handed to the adapter.
	 */
	private HashMap<String, String> hashMap = new HashMap<String, String>();
	/**
	 * Passed to GoodLanguageAdapter; 3 normally and 1 when isFromSearch is set.
	 */
	private int maxSize = 3;
	private HashMap<Integer, Integer> goodMap = new HashMap<Integer, Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WaiGuoApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_clever);
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("isFromAbout")) {
			isFromAbout = intent.getBooleanExtra("isFromAbout", false);
		}
		if (intent != null && intent.hasExtra("isFromSearch")) {
			isFromSearch = intent.getBooleanExtra("isFromSearch", false);
			// Search mode also hides the finish button and skips loading the user's existing
			// choices.
			maxSize = 1;
		}
		initView();
	}

	private void initView() {
		no_data = findViewById(R.id.no_data);
		loading_failure = findViewById(R.id.loading_failure);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		load_button = (Button) findViewById(R.id.load_button);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.select_clever_title);
		listView = (ListView) findViewById(R.id.listView);
		finish_button = (Button) findViewById(R.id.finish_button);
		finish_button.setOnClickListener(this);
		if (isFromSearch) {
			finish_button.setVisibility(View.GONE);
		}
		loadData();
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		load_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadData();
				// Retry reloads the list and shows the spinner again; the failure view is hidden
				// only when the list loads successfully.
				progressBar.setVisibility(View.VISIBLE);
			}
		});

	}

	private void loadData() {
		type = 1;
		mQueue = WaiGuoApplication.getInstance().getRequestQueue();
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.langapp.example/config/languages",
				this, this) {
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

	/**
	 * Requested only after the list loads, since onResponse case 3 hands its results to the
	 * adapter built in case 1.
	 */
	private void getUserSelect() {
		type = 3;
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.langapp.example/user/select", this,
				this) {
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

	/**
	 * requestCode doubles as the list position: onActivityResult uses it to index list, so callers
	 * must pass the row index.
	 */
	public void startLanguageType(int requestCode, int lang_level) {
		Intent intent = new Intent(this, LanguageTypeActivity.class);
		intent.putExtra("lang_level", lang_level);
		startActivityForResult(intent, requestCode);
	}

	public void selectItem(int position) {
		if (list != null) {

			SystemLanguage systemLanguage = list.get(position);
			int id = systemLanguage.getId();
			// Toggles a row: a picked id is removed from both maps, otherwise added with level 1.
			// Example: tapping id 5 twice leaves both maps without 5 and goodatLandId null.
			if (hashMap.containsKey(String.valueOf(id))) {
				hashMap.remove(String.valueOf(id));
				if (goodMap != null) {
					goodMap.remove(id);
				}
				goodatLandId = null;
			} else {
				hashMap.put(String.valueOf(id), "1");
				if (goodMap != null) {
					goodMap.put(id, 1);
				}
				goodatLandId = String.valueOf(id);
			}
			if (isFromSearch) {
				// In search mode a single tap ends the screen through the finish handler,
				// returning that id if it was just picked.
				onClick(finish_button);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 100 closes this screen as well.
		if (resultCode == 100) {
			finish();
		} else {
			if (data != null) {
				// data carries key, handed to the adapter for that row, and id, the chosen level,
				// stored for the language at position requestCode; a non-numeric id makes
				// Integer.valueOf throw NumberFormatException.
				adapter.changeType(requestCode, data.getStringExtra("key"));

				String subId = data.getStringExtra("id");
				if (list != null) {
					SystemLanguage systemLanguage = list.get(requestCode);
					int id = systemLanguage.getId();
					StringBuffer stringBuffer = new StringBuffer();
					StringBuffer append = stringBuffer.append("|" + id + "_"
							+ subId);
					hashMap.put(String.valueOf(id), subId);
					goodMap.put(id, Integer.valueOf(subId));
					System.out.println("append==>" + append);
				}
			}
		}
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
	public void onErrorResponse(VolleyError error) {
		// Any failed request, including the save and the existing-choice fetch, hides the spinner
		// and shows the failure view.
		progressBar.setVisibility(View.GONE);
		loading_failure.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResponse(String response) {
		progressBar.setVisibility(View.GONE);
		Gson gson = new Gson();
		switch (type) {
		case 1:

			LanguageResponse languageResponse = gson.fromJson(response,
					LanguageResponse.class);
			if (languageResponse.getErrorCode() == 0) {
				list = languageResponse.getResult();
				// A new adapter is built on each successful load, so a retry resets the rows while
				// the two maps keep earlier picks.
				adapter = new GoodLanguageAdapter(list, this, maxSize);
				listView.setAdapter(adapter);
				no_data.setVisibility(View.GONE);
				loading_failure.setVisibility(View.GONE);
				if (!isFromSearch) {
					getUserSelect();
				}
			} else {
				// A nonzero error code shows the empty view without replacing list or adapter.
				no_data.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			languageResponse = gson.fromJson(response, LanguageResponse.class);
			if (languageResponse.getErrorCode() == 0) {
				// After a successful save LearnLanguageActivity opens with isInvisible and the
				// isFromAbout flag; a later result of 100 closes this screen through
				// onActivityResult.
				Intent intent = new Intent(this, LearnLanguageActivity.class);
				intent.putExtra("isInvisible", true);
				intent.putExtra("isFromAbout", isFromAbout);
				startActivityForResult(intent, 0);
			}
			break;
		case 3:
			UserSelectResponse userSelectResponse = gson.fromJson(response,
					UserSelectResponse.class);

			ArrayList<GoodLanguage> goodat = userSelectResponse.getGoodat();
			int size = goodat.size();
			for (int i = 0; i < size; i++) {
				GoodLanguage goodLanguage = goodat.get(i);
				int lang_id = goodLanguage.getLang_id();
				int lang_level = goodLanguage.getLang_level();
				// Existing levels overwrite same-id entries in both maps, so a saved level
				// replaces a default 1 set by an earlier tap.
				goodMap.put(lang_id, lang_level);
				hashMap.put(String.valueOf(lang_id), String.valueOf(lang_level));
				System.out.println("goodMap==>" + lang_id);
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged(goodMap);
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onClick(View view) {
		// Search mode returns the last picked id with result code 0, or no data if nothing is
		// picked, and never saves.
		if (isFromSearch) {
			if (!TextUtils.isEmpty(goodatLandId)) {
				Intent data = new Intent();
				data.putExtra("goodatLandId", goodatLandId);
				setResult(0, data);
			}
			finish();
		} else {
			// Saving needs at least one pick; the request sends the token and the formatParams
			// string.
			if (!hashMap.isEmpty()) {
				type = 2;
				RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
				StringRequest stringRequest = new StringRequest(
						Request.Method.POST,
						"https://api.langapp.example/goodat/add",
						this, this) {
					@Override
					protected Map<String, String> getParams()
							throws AuthFailureError {
						Map<String, String> map = new HashMap<String, String>();
						map.put("token", WaiGuoApplication.token);
						map.put("goodat", formatParams());
						Util.putMap(map);
						return map;
					}
				};
				mQueue.add(stringRequest);
			} else {
				Util.showToast(this, getString(R.string.unselected_good));
			}
		}
	}

	// Builds "|id_level|id_level..." from the selected languages
	private String formatParams() {
		// Example: hashMap {3=2, 7=1} gives |3_2|7_1; entries follow HashMap iteration order, so
		// ids are not sorted, and an empty map gives an empty string.
		StringBuffer stringBuffer = new StringBuffer();
		Set<Map.Entry<String, String>> entrySet = hashMap.entrySet();
		Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> next = iterator.next();
			String id = next.getKey();
			String subId = next.getValue();
			System.out.println("key= " + next.getKey() + " and value= "
					+ next.getValue());
			stringBuffer.append("|" + id + "_" + subId);
		}
		System.out.println("append==>" + stringBuffer.toString());
		return stringBuffer.toString();
	}

}

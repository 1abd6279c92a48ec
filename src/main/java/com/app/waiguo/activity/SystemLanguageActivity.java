/*
 * Shows a grid of interface languages and applies the one the user picks. Each grid item pairs the
 * label in select_language with the image at the same position in actions_images, and
 * getSimpleName turns a grid position into the code passed to BaseActivity.switchLanguage. On
 * entry, the code saved under the "language" preference preselects its cell. The confirm button
 * applies the selected code, then either opens the welcome screen when started with isFromAbout or
 * moves on to the login hint.
 */
package com.app.waiguo.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.app.waiguo.R;
import com.app.waiguo.adapter.SystemLanguageAdapter;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.LanguageResponse;
import com.app.waiguo.data.SystemLanguage;
import com.app.waiguo.util.PreferenceUtil;
import com.app.waiguo.util.Util;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class SystemLanguageActivity extends BaseActivity implements Listener<String>, ErrorListener, OnItemClickListener {

	private Button button;
	private GridView gridView;
	private SystemLanguageAdapter adapter;
	private boolean isFromAbout;
	private ArrayList<SystemLanguage> list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WaiGuoApplication.getInstance().addActivity(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_language);

		initView();
	}

	/**
	 * Goes through getSimpleName, so positions outside the mapped range apply "zh".
	 */
	private void switchLanguage(int position) {
		String language = getSimpleName(position);
		super.switchLanguage(language);
	}

	/**
	 * Maps positions 0–8 to their codes; any other position falls through to the default "zh". The
	 * preselection loop relies on this order lining up with the labels in select_language.
	 */
	private String getSimpleName(int position) {
		String language = "zh";
		switch (position) {
		case 0:
			language = "zh";
			break;
		case 1:
			language = "en";
			break;
		case 2:
			language = "spa";
			break;
		case 3:
			language = "fra";
			break;
		case 4:
			language = "jp";
			break;
		case 5:
			language = "kor";
			break;
		case 6:
			language = "de";
			break;
		case 7:
			language = "ru";
			break;
		case 8:
			language = "cht";
			break;
		default:
			break;
		}
		return language;
	}

	@SuppressLint("InflateParams")
	private void initView() {
		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setOnItemClickListener(this);
		button = (Button) findViewById(R.id.button);
		isFromAbout = getIntent().getBooleanExtra("isFromAbout", false);
		TypedArray ar = getResources().obtainTypedArray(R.array.actions_images);
		// The image array sets the item count, so select_language needs at least as many entries
		// or language[i] throws.
		final int len = ar.length();
		final int[] resIds = new int[len];
		list = new ArrayList<SystemLanguage>();
		String[] language = getResources().getStringArray(R.array.select_language);
		for (int i = 0; i < len; i++) {
			resIds[i] = ar.getResourceId(i, 0);
			SystemLanguage selectLanguage = new SystemLanguage(language[i], resIds[i]);
			list.add(selectLanguage);
		}
		ar.recycle();

		adapter = new SystemLanguageAdapter(list, this);
		gridView.setAdapter(adapter);
		
		
		// A null or unknown saved code matches no position, and setSelectIndex is not called.
		// Because the loop stops at the first match, "zh" always selects position 0, even though
		// later positions outside the mapped range also return "zh".
		String savedLanguage = PreferenceUtil.getString("language", null);
		for(int i=0;i<language.length;i++){
			String simpleName = getSimpleName(i);
			if(TextUtils.equals(savedLanguage, simpleName)){
				adapter.setSelectIndex(i);
				break;
			}
		}
		
		
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// switchLanguage is called before either navigation branch runs.
				final int selectIndex = adapter.getSelectIndex();
				switchLanguage(selectIndex);
				if (isFromAbout) {
					if (list != null && adapter != null) {
						SystemLanguage systemLanguage = list.get(adapter.getSelectIndex());
						// The returned language extra holds the item's label, not its code, and
						// the result code is 0.
						final String language = systemLanguage.getLanguage();
						Intent intent = new Intent(SystemLanguageActivity.this, WelcomeActivity.class);
						startActivity(intent);
						intent.putExtra("language", language);
						setResult(0, intent);
						finish();
						Util.showToast(getApplicationContext(), getString(R.string.setting_language_succeed));
					}

				} else {
					// Outside the about flow, the result code is 100 and carries no data.
					Intent intent = new Intent(SystemLanguageActivity.this, LoginHintActivity.class);
					startActivity(intent);
					setResult(100);
					finish();
				}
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
	public void onResponse(String response) {
		Gson gson = new Gson();
		LanguageResponse languageResponse = gson.fromJson(response, LanguageResponse.class);
		// The list field is assigned before errorCode is checked, but the grid gets a new adapter
		// only when errorCode is 0.
		list = languageResponse.getResult();
		int errorCode = languageResponse.getErrorCode();
		if (errorCode == 0) {
			adapter = new SystemLanguageAdapter(list, this);
			gridView.setAdapter(adapter);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
		}
	}
}

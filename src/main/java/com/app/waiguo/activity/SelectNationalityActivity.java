/*
 * Lets the user pick a nationality from a list read from the bundled nationality.json asset,
 * sorted after each entry is tagged with an upper-case sort letter taken from its English name.
 * The incoming selectIndex extra marks the preselected row and sets the initial scroll position.
 * The confirm button returns the chosen entity and its index in the sorted list with result code
 * 100, while back closes without setting a result.
 */
package com.app.waiguo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.app.waiguo.R;
import com.app.waiguo.adapter.SelectNationalityAdapter;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.city.FileUtil;
import com.app.waiguo.data.NationalityEntity;
import com.app.waiguo.data.NationalityResponse;
import com.app.waiguo.util.CharacterParser;
import com.app.waiguo.util.PinyinComparator;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectNationalityActivity extends BaseActivity implements OnClickListener, Listener<String>, ErrorListener {

	private List<NationalityEntity> filledData;
	private PinyinComparator pinyinComparator;
	private CharacterParser characterParser;
	private TextView catalog;
	private ImageView back;
	private ListView listView;
	private Button button;
	private SelectNationalityAdapter adapter;
	private int selectIndex;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WaiGuoApplication.getInstance().addActivity(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_nationality);
		
		context=this;

		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		
		// A position in the sorted list, not in the asset's order; it is 0 when the extra is
		// absent.
		selectIndex = getIntent().getIntExtra("selectIndex", 0);

		initView();
	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.select_nationality);
		catalog = (TextView) findViewById(R.id.catalog);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		button = (Button) findViewById(R.id.button);
		button.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listView);
		
		// Read and parsed on the main thread during onCreate, so the full list exists before the
		// adapter is built.
		String response = FileUtil.readAssets(context, "nationality.json");
		Gson gson = new Gson();
		NationalityResponse nationalityResponse = gson.fromJson(response, NationalityResponse.class);
		ArrayList<NationalityEntity> result = nationalityResponse.getResult();
		filledData = filledData(result);
		// 根据a-z进行排序源数据
		Collections.sort(filledData, pinyinComparator);
		adapter = new SelectNationalityAdapter(filledData, this,selectIndex);
		listView.setAdapter(adapter);
		
		// Scrolls so that the row above the selected one sits at the top, keeping the selection in
		// view with one row above it; an index of 0 stays at 0 rather than becoming -1.
		if(selectIndex>0){
			listView.setSelection(selectIndex-1);
		}else{
			listView.setSelection(selectIndex);
		}
		
	}
	
	public void showCatalog() {
		if (catalog != null) {
			// This index matches filledData because the adapter was built on the same sorted list.
			int location = listView.getFirstVisiblePosition();
			NationalityEntity nationalityEntity = filledData.get(location);
			String sortLetters = nationalityEntity.getSortLetters();
			catalog.setText(sortLetters);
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
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.button:
			if(adapter!=null){
				// The adapter's index points into filledData, so the returned entity and index use
				// the same sorted order that the incoming extra was applied to.
				selectIndex = adapter.getSelectIndex();
				
				NationalityEntity nationalityEntity = filledData.get(selectIndex);
			    intent = new Intent();
				intent.putExtra("data", nationalityEntity);
				intent.putExtra("selectIndex", selectIndex);
				setResult(100, intent);				
			}
			finish();
			break;
		case R.id.back:
			// Finishing without setResult gives the caller the default cancelled result.
			finish();
			break;
		}

	}

	@Override
	public void onResponse(String response) {
		
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		
	}
	
	/**
	 * Tags each entry with the first character of the string CharacterParser returns for its
	 * English name, upper-cased. A letter A–Z becomes the sort letter and anything else becomes
	 * "#". Example: a string starting with "f" gives "F", and one starting with a digit gives "#".
	 * The parsed objects are changed in place and collected, in their original order, into a new
	 * list.
	 */
	private ArrayList<NationalityEntity> filledData(ArrayList<NationalityEntity> result) {
		ArrayList<NationalityEntity> mSortList =new ArrayList<NationalityEntity> ();
		int size = result.size();
		for (int i = 0; i < size; i++) {
			NationalityEntity nationalityEntity = result.get(i);
			String sortString = characterParser.getSelling(nationalityEntity.getEnglish()).substring(0, 1).toUpperCase();
			if (sortString.matches("[A-Z]")) {
				nationalityEntity.setSortLetters(sortString.toUpperCase());
			} else {
				nationalityEntity.setSortLetters("#");
			}

			mSortList.add(nationalityEntity);
		}
		return mSortList;
	}
}

/*
 * Lets the user pick learning objectives for one language and returns the picks to the caller.
 * onCreate records the ids of objectives already chosen, and initView posts a fetch for the
 * language's objectives. onResponse, steered by the type field, either loads that list or appends
 * a new objective typed into the edit box. Every tap toggles an entity's select flag and
 * selectArrayList, then onWindowFocusChanged rebuilds the container as rows of tags that wrap when
 * the next tag would not fit. The header's right button hands selectArrayList back under "idList"
 * and closes the screen.
 */
package com.app.waiguo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.waiguo.R;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.AddTargetResponse;
import com.app.waiguo.data.Info;
import com.app.waiguo.data.LearnTargetEntity;
import com.app.waiguo.data.LearnTargetResponse;
import com.app.waiguo.data.Learning;
import com.app.waiguo.util.Util;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LearnTargetActivity extends BaseActivity implements Response.Listener<String>, Response.ErrorListener,
		View.OnClickListener {
	private EditText editText;
	private TextView title;
	private TextView text_right;
	private Context context;
	private TextView[] textViews;
	private String langId;
	/**
	 * Both margins are pixels converted from 10dp in initView; itemMargins is the right margin
	 * between tags in a row and lineMargins the top margin of every row after the first.
	 */
	int itemMargins;// item之间的间隔
	int lineMargins;// 行间的间隔
	/**
	 * Objectives from the server, null until the first reply; an item view's id is its index here,
	 * so onClick can look the entity up, and new objectives are only ever appended.
	 */
	private ArrayList<LearnTargetEntity> list;
	/**
	 * Entities currently picked, in pick order; this is what finishLearnTarget returns.
	 */
	private ArrayList<LearnTargetEntity> selectArrayList = new ArrayList<LearnTargetEntity>();
	/**
	 * Used as a set of ids chosen before this screen opened (key and value are the same id); while
	 * an id stays in it, every relayout forces that entity selected again.
	 */
	private HashMap<Integer, Integer> hashMap = new HashMap<Integer, Integer>();
	private ViewGroup container = null;
	/**
	 * Both requests share this activity as listener, so onResponse reads this field to tell which
	 * reply it is parsing; it is set just before each request is queued.
	 */
	private int type;// 1：获取学习目标,2:添加学习目标
	private String addName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WaiGuoApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_learn_target);
		Intent intent = getIntent();
		// Language id sent with both the fetch and the add request.
		langId = intent.getStringExtra("id");
		// Only the ids of the passed-in objectives are kept; they are applied to the entities once
		// the list arrives.
		if (intent.hasExtra("learning")) {
			Learning learning = (Learning) intent.getSerializableExtra("learning");
			ArrayList<Info> objectives = learning.getObjectives();
			int size = objectives.size();
			for (int i = 0; i < size; i++) {
				Info info = objectives.get(i);
				int id = info.getId();
				hashMap.put(id, id);
			}

		}
		context = this;
		initView();
	}

	private void initView() {
		editText = (EditText) findViewById(R.id.editText);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.select_learn_objectives);
		text_right = (TextView) findViewById(R.id.text_right);
		text_right.setVisibility(View.VISIBLE);
		text_right.setOnClickListener(this);
		container = (ViewGroup) findViewById(R.id.container);
		itemMargins = Util.dip2px(context, 10);
		lineMargins = Util.dip2px(context, 10);
		type = 1;
		RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
		// Fetches the objectives for langId with the global token; the params map also passes
		// through Util.putMap before it is sent.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.langapp.example/target/get", this, this) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("token", WaiGuoApplication.token);
				map.put("langId", langId);
				Util.putMap(map);
				return map;
			}
		};
		mQueue.add(stringRequest);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Several editor actions count as submit, so the keyboard's action key sends the
				// text whatever action it reports; returning false leaves the default handling in
				// place.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NONE
						|| actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
					String string = editText.getText().toString();
					// A new target joins the list, so it waits until the list has come.
					if (!TextUtils.isEmpty(string) && list != null) {
						addName = string;
						addTarget(string);
					}

				}
				return false;
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
	}

	public void startLanguageType(int requestCode) {
		Intent intent = new Intent(this, LanguageTypeActivity.class);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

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
	}

	@Override
	public void onResponse(String response) {
		Gson gson = new Gson();
		switch (type) {
		case 1:
			// The reply's result becomes list; addTargetToView then marks preselected entities and
			// seeds selectArrayList before the tags are laid out.
			LearnTargetResponse objectivesResponse = gson.fromJson(response, LearnTargetResponse.class);
			list = objectivesResponse.getResult();
			addTargetToView();
			onWindowFocusChanged();
			break;
		case 2:
			AddTargetResponse baseResponse = gson.fromJson(response, AddTargetResponse.class);
			int errorCode = baseResponse.getErrorCode();
			// Only errorCode 0 adds anything: the created entity is appended to list, so its tag
			// id becomes the new last index, it starts selected, and the edit box is cleared.
			if (errorCode == 0) {
				LearnTargetEntity learnObjectivesEntity = baseResponse.getResult();
				learnObjectivesEntity.setSelect(true);
				selectArrayList.add(learnObjectivesEntity);
				list.add(learnObjectivesEntity);
				editText.setText("");
				onWindowFocusChanged();
			}
			break;
		default:
			break;
		}

	}

	private void addTargetToView() {

		// Marks each entity whose id is in hashMap as selected, adds selected entities to
		// selectArrayList and removes the rest; the visible tags are built later by
		// onWindowFocusChanged, not from the TextViews made here.
		int size = list.size();
		textViews = new TextView[size];
		for (int i = 0; i < size; i++) {
			LearnTargetEntity learnObjectivesEntity = list.get(i);
			int id = learnObjectivesEntity.getId();
			if (hashMap.containsKey(id)) {
				learnObjectivesEntity.setSelect(true);
			}
			String name = learnObjectivesEntity.getName();
			boolean select = learnObjectivesEntity.isSelect();
			TextView child = new TextView(context);
			textViews[i] = child;
			child.setOnClickListener(this);
			child.setId(i);
			child.setText(name);
			int dip2px = Util.dip2px(context, 6);
			child.setTextSize(dip2px);
			if (select) {
				ColorStateList csl = getBaseContext().getResources().getColorStateList(R.color.white);
				if (csl != null) {
					child.setTextColor(csl);
				}
				child.setBackgroundResource(R.drawable.shape_textview_fill);
				selectArrayList.add(learnObjectivesEntity);
			} else {
				ColorStateList csl = getBaseContext().getResources().getColorStateList(R.color.green_color);
				if (csl != null) {
					child.setTextColor(csl);
				}
				child.setBackgroundResource(R.drawable.shape_textview_cart_green);
				selectArrayList.remove(learnObjectivesEntity);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Resource ids go to their own cases; any other id is an item view whose id is its index
		// in list.
		int id = v.getId();
		switch (id) {
		case R.id.text_right:
			finishLearnTarget();
			break;

		default:
			if (list != null) {
				LearnTargetEntity learnObjectivesEntity = list.get(id);
				boolean select = learnObjectivesEntity.isSelect();
				if (!select) {
					selectArrayList.add(learnObjectivesEntity);
				} else {
					// Unselecting also drops the id from hashMap; otherwise the next relayout
					// would find it there and select it again.
					selectArrayList.remove(learnObjectivesEntity);
					int targetId = learnObjectivesEntity.getId();
					if (hashMap.containsKey(targetId)) {
						hashMap.remove(targetId);
					}
				}
				learnObjectivesEntity.setSelect(!select);
				onWindowFocusChanged();
			}
			break;
		}

	}

	private void addTarget(final String string) {
		// Switches onResponse to the add branch before the request is queued, since the reply can
		// only be told apart by this field.
		type = 2;
		RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.langapp.example/target/add", this, this) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", WaiGuoApplication.token);
				map.put("langId", langId);
				map.put("name", string);
				Util.putMap(map);
				return map;
			}
		};
		mQueue.add(stringRequest);

	}

	private void finishLearnTarget() {

		Intent intent = new Intent();
		// The caller gets the picked entities under "idList"; selectArrayList is put into the
		// intent as a list extra.
		intent.putExtra("idList", selectArrayList);
		setResult(0, intent);
		finish();
	}

	private void onWindowFocusChanged() {
		// Does nothing until list has loaded; each call clears the container and rebuilds every
		// row from the current select flags.
		if (list != null) {
			container.removeAllViews();
			// Usable row width is the measured width minus horizontal padding; before the
			// container is measured this is 0, so the first row stays empty and every tag gets its
			// own row.
			int containerWidth = container.getMeasuredWidth() - container.getPaddingRight() - container.getPaddingLeft();

			LayoutInflater inflater = getLayoutInflater();
			// 用于计算TextView的文本宽度
			Paint paint = new Paint();
			// This template is inflated only to read the item padding and text size used to
			// measure tags.
			TextView textView = (TextView) inflater.inflate(R.layout.item_textview_select, null);
			int itemPadding = textView.getCompoundPaddingLeft() + textView.getCompoundPaddingRight(); // item的左右padding
			LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			tvParams.setMargins(0, 0, itemMargins, 0);
			paint.setTextSize(textView.getTextSize());
			// 创建第一个LinearLayout
			ViewGroup tempViewGroup = null;
			LinearLayout ll = null;
			ll = new LinearLayout(this);
			ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			ll.setOrientation(LinearLayout.HORIZONTAL);
			tempViewGroup = ll;
			container.addView(ll);
			int lineWidth = containerWidth;
			String str;
			float itemWidth = 0;
			int i = 0;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, lineMargins, 0, 0);
			int size = list.size();
			for (i = 0; i < size; i++) {
				LearnTargetEntity learnObjectivesEntity = list.get(i);
				int id = learnObjectivesEntity.getId();
				if (hashMap.containsKey(id)) {
					learnObjectivesEntity.setSelect(true);
				}
				boolean select = learnObjectivesEntity.isSelect();
				str = learnObjectivesEntity.getName();
				// Worked example: containerWidth 300, itemMargins 20, tags 100 wide: 300 > 100
				// adds the first and leaves 180, 180 > 100 adds the second and leaves 60, 60 > 100
				// fails so the third starts a new row.
				itemWidth = paint.measureText(str) + itemPadding;
				if (lineWidth > itemWidth) {
					addItemView(inflater, tempViewGroup, tvParams, str, select, i);
				} else {
					// The full row loses its trailing margin before a new row, with lineMargins on
					// top, takes this tag and the width resets.
					resetTextViewMarginsRight(tempViewGroup);
					ll = new LinearLayout(this);
					ll.setLayoutParams(params);
					ll.setOrientation(LinearLayout.HORIZONTAL);
					tempViewGroup = ll;
					addItemView(inflater, tempViewGroup, tvParams, str, select, i);
					container.addView(ll);
					lineWidth = containerWidth;
				}
				// Subtracts the tag width rounded to the nearest pixel plus the gap that follows
				// it.
				lineWidth = (int) (lineWidth - itemWidth + 0.5F) - itemMargins;
			}
			resetTextViewMarginsRight(tempViewGroup);
		}
	}

	/**
	 * Replaces the last tag's params with plain WRAP_CONTENT ones so a row does not end with
	 * itemMargins of empty space; an empty row gives getChildAt(-1), which returns null, hence the
	 * check.
	 */
	private void resetTextViewMarginsRight(ViewGroup viewGroup) {
		// 取最后一个TextView
		TextView tempTextView = (TextView) viewGroup.getChildAt(viewGroup.getChildCount() - 1);
		if (tempTextView != null) {
			tempTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Picks the selected or unselected item layout by isSelect and sets the view id to its list
	 * index, so onClick can map a tap back to the entity.
	 */
	private void addItemView(LayoutInflater inflater, ViewGroup tempViewGroup, ViewGroup.LayoutParams params, String str,
			boolean isSelect, int id) {
		if (isSelect) {
			TextView tvItem = (TextView) inflater.inflate(R.layout.item_textview_select, null);
			tvItem.setText(str);
			tempViewGroup.addView(tvItem, params);
			tvItem.setId(id);
			tvItem.setOnClickListener(this);
		} else {
			TextView tvItem = (TextView) inflater.inflate(R.layout.item_textview_unselect, null);
			tvItem.setText(str);
			tempViewGroup.addView(tvItem, params);
			tvItem.setId(id);
			tvItem.setOnClickListener(this);
		}

	}

}

/*
 * Shows the user's friends in an expandable list, grouped under the nine ids in keys. onCreate
 * builds an ImageLoader on the shared request queue, and initView wires the views and calls
 * loadData, which posts the token. onResponse turns the result object into one friend list per key
 * plus a header entity per key, then installs ExpandInfoAdapter. The adapter and both click
 * listeners read the outer group and child fields directly, by the same positions, so both are
 * filled before the adapter is set. Tapping a friend opens HomePageActivity for that id, and
 * tapping a header flips its arrow.
 */
package com.app.waiguo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.app.waiguo.R;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.MyFriendEntity;
import com.app.waiguo.data.MyFriendResponse;
import com.app.waiguo.util.BitmapCache;
import com.app.waiguo.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFriendActivity extends BaseActivity implements View.OnClickListener,
		Response.Listener<String>, Response.ErrorListener {

	private Context context;
	private TextView title;
	private ExpandableListView listView;
	private View no_data;
	private View loading_failure;
	private ProgressBar progressBar;
	private Button load_button;
	/**
	 * Result keys read in this order; a key's index becomes its group position and its index into
	 * child. The "999" group is labelled with more instead of a language name.
	 */
	private String[] keys = { "1", "2", "3", "4", "5", "6", "7", "8", "999" };
	private ImageLoader mImageLoader;
	/**
	 * Header entities, appended in onResponse at the same positions as the lists in child.
	 */
	public ArrayList<MyFriendEntity> group = new ArrayList<MyFriendEntity>();
	/**
	 * Null until the first successful answer; the adapter, and so any click, exists only after it
	 * is assigned.
	 */
	public ArrayList<ArrayList<MyFriendEntity>> child;
	public ExpandInfoAdapter adapter;
	/**
	 * Label for the id 999 group, read when headers are drawn.
	 */
	private String more;
	private ImageView back;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WaiGuoApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_friend);
		context = this;
		// This BitmapCache serves every avatar and icon load in the adapter; they and the list
		// request share the app's request queue.
		RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
		mImageLoader = new ImageLoader(mQueue, new BitmapCache());
		initView();
		setListViewOnChildClickListener();
	}


	private void initView() {
		// Optional friend count for the title; "12" gives the my_friend string followed by "(12)".
		String count = getIntent().getStringExtra("count");
		title = (TextView) findViewById(R.id.title);
		no_data = findViewById(R.id.no_data);
		loading_failure = findViewById(R.id.loading_failure);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		load_button = (Button) findViewById(R.id.load_button);
		String titleString;
		if (count != null) {
			titleString = getString(R.string.my_friend) + "(" + count + ")";
		} else {
			titleString = getString(R.string.my_friend);
		}
		title.setText(titleString);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		listView = (ExpandableListView) findViewById(R.id.expandable_list_view);
		// The request is sent before more is assigned below. Volley delivers the answer on the
		// main thread after onCreate returns, so more is set before any header is drawn.
		loadData();
		load_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retry after a failure; onErrorResponse hides the progress bar again if this also
				// fails.
				loadData();
				progressBar.setVisibility(View.VISIBLE);
			}
		});
		// the last entry of center_names is the label for the "other" group (id 999)
		String[] names = getResources().getStringArray(R.array.center_names);
		more = names[names.length - 1];

	}

	private void loadData() {
		RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
		// Volley hands the answer to this activity's onResponse or onErrorResponse.
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.friends-app.example/friend/get", this, this) {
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


	public void setListViewOnChildClickListener() {

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Intent intent = new Intent(context, HomePageActivity.class);
				// Same group-then-child indexing as the adapter.
				MyFriendEntity friendEntity = child.get(groupPosition).get(
						childPosition);
				intent.putExtra("uid", String.valueOf(friendEntity.getId()));
				intent.putExtra("isMySelf", false);
				startActivity(intent);
				// Returning true marks the click as handled.
				return true;
			}
		});

		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				MyFriendEntity entity = group.get(groupPosition);
				// The open flag only picks the arrow in getGroupViewStub. Returning false below
				// lets the list expand or collapse the group itself, so flag and expansion flip
				// together on each tap.
				entity.setOpen(!entity.isOpen());
				adapter.notifyDataSetChanged();
				return false;
			}
		});

	}


	/**
	 * Holds a recycled friend row's views and its pending flag request, so reuse can cancel that
	 * request.
	 */
	static class ViewHolder {
		TextView name;
		NetworkImageView head_icon;
		TextView user_desc;
		ImageView sex;
		TextView city;
		ImageLoader.ImageContainer countryRequest;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics agent's resume here is paired with its pause in onPause.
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
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onResponse(String response) {
		// Collects the per-key lists in key order; getArrayList returns them as child.
		MyFriendResponse myFriendResponse = new MyFriendResponse();
		try {
			JSONObject object = new JSONObject(response);
			// optInt gives 0 when errorCode is missing, so a missing code with a result object
			// counts as success.
			int errorCode = object.optInt("errorCode");
			JSONObject resultObject = object.optJSONObject("result");
			if (errorCode == 0 && resultObject != null) {
				for (int i = 0; i < keys.length; i++) {
					// A missing key yields null and the inner loop is skipped, so that group still
					// gets an empty list with count 0.
					JSONArray friendArray = resultObject.optJSONArray(keys[i]);
					ArrayList<MyFriendEntity> list = new ArrayList<MyFriendEntity>();
					for (int j = 0; friendArray != null && j < friendArray.length(); j++) {
						JSONObject friendObject = friendArray
								.optJSONObject(j);
						MyFriendEntity myFriendEntity = new MyFriendEntity(
								friendObject);
						list.add(myFriendEntity);
					}
					myFriendResponse.addArrayList(list);
					MyFriendEntity entity = new MyFriendEntity(
							Integer.parseInt(keys[i]), list.size());
					group.add(entity);
				}
				child = myFriendResponse.getArrayList();
				// Created only now, after child and group are complete.
				adapter = new ExpandInfoAdapter(this);
				listView.setAdapter(adapter);
				no_data.setVisibility(View.GONE);
				loading_failure.setVisibility(View.GONE);
			} else {
				no_data.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			// A malformed answer is only printed; the views stay as they were.
			e.printStackTrace();
		}

	}

	@Override
	public void onErrorResponse(VolleyError error) {
		progressBar.setVisibility(View.GONE);
		loading_failure.setVisibility(View.VISIBLE);
	}

	/**
	 * One header per entry of group and one row per friend in child, both read from the activity's
	 * fields.
	 */
	public class ExpandInfoAdapter extends BaseExpandableListAdapter {
		Activity activity;
		LayoutInflater mInflater;
		Bitmap mIcon1;

		public ExpandInfoAdapter(Activity act) {
			activity = act;
			mInflater = LayoutInflater.from(activity);
			mIcon1 = BitmapFactory.decodeResource(activity.getResources(),
					R.drawable.ic_launcher);
		}

		public Object getChild(int groupPosition, int childPosition) {
			return child.get(groupPosition).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, matching hasStableIds returning false.
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			return child.get(groupPosition).size();
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			return getView(groupPosition, childPosition, convertView, parent);
		}
		
		/**
		 * Inflates my_friend_sub_item once per recycled row and caches its views in a ViewHolder
		 * tag.
		 */
		public View getView(int groupPosition, int childPosition,
				View convertView, ViewGroup parent){
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.my_friend_sub_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.head_icon = (NetworkImageView) convertView.findViewById(R.id.head_icon);
				holder.sex = (ImageView) convertView.findViewById(R.id.sex);
				holder.user_desc = (TextView) convertView.findViewById(R.id.user_desc);
				holder.city = (TextView) convertView.findViewById(R.id.city);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MyFriendEntity myFriendEntity = child.get(groupPosition).get(childPosition);
			String name = myFriendEntity.getName();
			holder.name.setText(name);
			String avatar = myFriendEntity.getAvatar();
			String saying = myFriendEntity.getSaying();
			String city = myFriendEntity.getCity();
			// A saying whose text is the literal word "null" is shown as empty.
			if (!TextUtils.equals(saying, "null")) {
				holder.user_desc.setText(saying);
			} else {
				holder.user_desc.setText("");
			}
			holder.city.setText(city);
			// An empty avatar starts no image request for head_icon and clears it.
			if (!TextUtils.isEmpty(avatar)) {
				holder.head_icon.setImageUrl(avatar, mImageLoader);
			} else {
				holder.head_icon.setImageUrl(null, mImageLoader);
			}
			int country_id = myFriendEntity.getCountry_id();
			String countryIcon = Util.getCountryIcon(context, country_id);
			// With no icon for country_id, the lookup is retried with the entity's count value as
			// the id.
			if (TextUtils.isEmpty(countryIcon)) {
				countryIcon = Util.getCountryIcon(context, myFriendEntity.getCount());
			}
			// The flag still loading for the row's previous friend is dropped, and the old flag cleared.
			if (holder.countryRequest != null) {
				holder.countryRequest.cancelRequest();
			}
			holder.sex.setImageDrawable(null);
			// The new request is kept in the holder so the next reuse of this row can cancel it;
			// the 0, 0 arguments set no default or error image.
			if (!TextUtils.isEmpty(countryIcon)) {
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(
						holder.sex, 0,0);
				holder.countryRequest = mImageLoader.get(countryIcon, listener);
			}
			return convertView;
		};

		public MyFriendEntity getGroup(int groupPosition) {
			return group.get(groupPosition);
		}

		public int getGroupCount() {
			return group.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// convertView is ignored; each header is inflated fresh.
			return getGroupViewStub(getGroup(groupPosition));
		}

		public View getGroupViewStub(MyFriendEntity entity) {
			View view = mInflater.inflate(R.layout.activity_friend_title_item,
					null);
			ImageView lang_icon = (ImageView) view.findViewById(R.id.lang_icon);
			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
			if (entity.isOpen()) {
				imageView.setImageResource(R.drawable.my_friend_arrows_down);
			} else {
				imageView.setImageResource(R.drawable.my_friend_arrows);
			}
			TextView name = (TextView) view.findViewById(R.id.name);
			TextView count = (TextView) view.findViewById(R.id.count);
			int id = entity.getId();
			// Id 999 uses more; every other id is named by Util.getLanguageName.
			if (id == 999) {
				name.setText(more);
			} else {
				String languageName = Util.getLanguageName(context, id);
				name.setText(languageName);
			}
			count.setText("(" + entity.getCount() + ")");
			String languageIcon = Util.getLanguageIcon(context, id);
			if (!TextUtils.isEmpty(languageIcon)) {
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(
						lang_icon, 0, 0);
				// The request is not kept, because the header view is new on each call.
				mImageLoader.get(languageIcon, listener);
			}
			return view;
		}

		public void onGroupCollapsed(int groupPosition) {
		}

		public void onGroupExpanded(int groupPosition) {
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}

		public boolean hasStableIds() {
			return false;
		}
	}

}

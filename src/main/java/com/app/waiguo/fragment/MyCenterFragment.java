/*
 * Shows the personal-center menu: a list whose first row is a blank entry, followed by one row per
 * icon and name pair from the resources, where each tap opens a matching screen. Every resume
 * posts the session token to the user endpoint. A successful JSON reply is stored in result and
 * handed to the adapter. Its counts are then passed as "count" extras when the friend, new-friend
 * and browse screens open. The row position doubles as the request code, so onActivityResult can
 * re-fetch after the new-friend screen returns.
 */
package com.app.waiguo.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.waiguo.R;
import com.app.waiguo.activity.GoodLanguageActivity;
import com.app.waiguo.activity.HomePageActivity;
import com.app.waiguo.activity.LatelyBrowseActivity;
import com.app.waiguo.activity.MoreActivity;
import com.app.waiguo.activity.MyAccountActivity;
import com.app.waiguo.activity.MyFriendActivity;
import com.app.waiguo.activity.NewFriendActivity;
import com.app.waiguo.activity.UserInfoActivity;
import com.app.waiguo.adapter.MyCenterAdapter;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.MyCenter;
import com.app.waiguo.data.MyCenterEntity;
import com.app.waiguo.data.MyCenterResponse;
import com.app.waiguo.util.Util;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyCenterFragment extends Fragment implements AdapterView.OnItemClickListener,
		Response.Listener<String>, Response.ErrorListener {
	private TextView title;
	private ListView mListView;
	private Context context;
	private MyCenterAdapter adapter;
	private ArrayList<MyCenterEntity> myCenterEntities;
	/**
	 * Last successfully parsed summary; it stays null until the first good reply, so the click
	 * handler adds count extras only once it is set.
	 */
	private MyCenter result;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View centerLayout = inflater.inflate(R.layout.my_center_layout, container,
				false);
		context = getActivity();
		initView(centerLayout);
		return centerLayout;
	}

	private void initView(View view) {
		title = (TextView) view.findViewById(R.id.title);
		mListView =(ListView) view.findViewById(R.id.listView);
		title.setText(R.string.my_center);
		
		view.findViewById(R.id.back).setVisibility(View.GONE);
		// Row 0 is an empty entity added ahead of the resource rows, so list position i (i ≥ 1)
		// shows names[i-1] with icon i-1; with 7 icons the list has 8 rows, matching click
		// positions 0 to 7.
		TypedArray ar = getResources().obtainTypedArray(R.array.center_images);
		int len = ar.length();
		int[] resIds = new int[len];
		myCenterEntities = new ArrayList<MyCenterEntity>();
		MyCenterEntity entity = new MyCenterEntity();
		myCenterEntities.add(entity);
		// names is indexed by the icon count, so center_names must hold at least as many entries
		// as center_images or the loop throws.
		String[] names = getResources().getStringArray(R.array.center_names);
		for (int i = 0; i < len; i++) {
			resIds[i] = ar.getResourceId(i, 0);
			MyCenterEntity centerEntity = new MyCenterEntity();
			centerEntity.setName(names[i]);
			centerEntity.setIcon_id(resIds[i]);
			myCenterEntities.add(centerEntity);
		}
		
		adapter=new MyCenterAdapter(myCenterEntities, context);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
		// Recycled only after every resource id has been read, since a recycled TypedArray must
		// not be used again.
		ar.recycle();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-fetches on every resume, so counts changed in child screens show when the user comes
		// back.
		request();
	}
	
	private void request(){
		 RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
		 // The fragment is both the success and the error listener; Volley calls getParams when
		 // the request is sent, so the body carries the token current at that moment.
		 StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.talkapp.example/user/i",this ,this){
			 @Override
	    		protected Map<String, String> getParams() throws AuthFailureError {
	    			Map<String,String> map = new HashMap<String,String>();
	    			map.put("token", WaiGuoApplication.token);
	    			Util.putMap(map);
	    			return map;
	    		}
		 };
		 mQueue.add(stringRequest);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Positions count the blank row at 0, so resource row k is at position k+1.
		switch (position) {
		case 0:
			Intent intent = new Intent(context, UserInfoActivity.class);
			startActivity(intent);
			break;
			
		case 1:
			intent = new Intent(context,HomePageActivity.class);
			intent.putExtra("uid", String.valueOf(WaiGuoApplication.uid));
			intent.putExtra("isMySelf", true); 
			startActivity(intent);
			break;
		
		case 2:
			intent = new Intent(context,MyFriendActivity.class);
			if(result != null){
				intent.putExtra("count", String.valueOf(result.getFriendCount())); 
			}
			startActivity(intent); 
			break;
			
		case 3:
			intent = new Intent(context,NewFriendActivity.class);
			if(result != null){
				intent.putExtra("count",String.valueOf(result.getNewFriendCount())); 
			}
			// The request code equals the position (3), which is what makes onActivityResult
			// re-request the counts when this screen closes.
			startActivityForResult(intent,position);
			break;
			
		case 4:
			intent = new Intent(context,LatelyBrowseActivity.class);
			if(result != null){
				intent.putExtra("count",String.valueOf(result.getVisitorCount())); 
			}
			startActivity(intent);
			break;
		case 5:
			intent = new Intent(context,GoodLanguageActivity.class);
			intent.putExtra("isFromAbout", true);
			startActivity(intent);
			break;
		case 6:
			intent = new Intent(context,MyAccountActivity.class);
			startActivity(intent); 
			break;
		case 7:
			intent = new Intent(context,MoreActivity.class);
			startActivityForResult(intent, position);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3) {
			request();
		}
		// Any child screen that returns result code 101 closes the host activity, whichever
		// request started it.
		if (resultCode == 101) {
			getActivity().finish();
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		
		
	}

	@Override
	public void onResponse(String response) {
		// Malformed JSON is ignored and keeps the previous result; a null parse, as Gson gives for
		// an empty body, or a non-zero error code also leaves result and the adapter unchanged.
		Gson gson = new Gson();
		MyCenterResponse centerResponse;
		try {
			centerResponse= gson.fromJson(response, MyCenterResponse.class);
		} catch (JsonSyntaxException e) {
			return;
		}
		if(centerResponse != null && centerResponse.getErrorCode()==0){
			result=centerResponse.getResult();
			adapter.changeData(result);
		}
	}

}

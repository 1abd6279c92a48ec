/*
 * Lets the user choose languages to learn and learning targets for each one, then uploads the
 * choice. Three requests share the type field, which picks how onResponse parses a reply: 1 loads
 * the language list, 3 then loads the user's saved choices (skipped in search mode), and 2 posts
 * the selection when finish is tapped. hashMap and learnMap hold the selection keyed by language
 * id. startLanguageType opens LearnTargetActivity for a row, and onActivityResult writes the
 * returned targets into both maps and the row text.
 */
package com.app.waiguo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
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
import com.app.waiguo.adapter.LearnLanguageAdapter;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.BaseResponse;
import com.app.waiguo.data.Info;
import com.app.waiguo.data.LanguageResponse;
import com.app.waiguo.data.LearnTargetEntity;
import com.app.waiguo.data.Learning;
import com.app.waiguo.data.SystemLanguage;
import com.app.waiguo.data.UserSelectResponse;
import com.app.waiguo.util.Util;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 选择想学语言页面
 */
public class LearnLanguageActivity extends BaseActivity implements Response.Listener<String>, Response.ErrorListener, View.OnClickListener{
	
	private TextView title;
	private ListView listView ; 
	private Button finish_button  ;
	/**
	 * The key is the language id as a string and the value is its comma-separated target ids, or
	 * null for a language picked without targets yet; onClick will not upload while any value is
	 * null.
	 */
	private HashMap<String, String> hashMap = new HashMap<String, String>();
	/**
	 * Selects the onResponse branch: 1 is the language list, 2 the upload reply, 3 the user's
	 * saved choices.
	 */
	private int type ; 
	/**
	 * Maps a language id to a Learning holding its chosen targets as Info objects; it is handed to
	 * the target page and to the adapter.
	 */
	private HashMap<Integer, Learning> learnMap = new HashMap<Integer, Learning>();
	/**
	 * The language id of the row last opened by startLanguageType; onActivityResult uses it to
	 * find and store that language's Learning.
	 */
	private int id;
	private boolean isFromAbout;
	private boolean isFromSearch;
	private boolean isInvisible ; //不显示右边更多图标
	private ArrayList<SystemLanguage> list ; 
	private LearnLanguageAdapter adapter ; 
	private boolean isOnlySetting ; 
	private Context context;
	private View no_data,loading_failure ;
	private ProgressBar progressBar ;
	private Button load_button ; 
	private ImageView title_right ; 
	/**
	 * Passed to the adapter as its selection limit; search mode lowers it to 1.
	 */
	private int maxSize = 3 ; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WaiGuoApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_learn);
		initView();
	}

	private void initView() {
		context = this;
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("isFromAbout")) {
			isFromAbout = intent.getBooleanExtra("isFromAbout", false);
		}
		if (intent != null && intent.hasExtra("isFromSearch")) {
			isFromSearch = intent.getBooleanExtra("isFromSearch", false);
			maxSize = 1 ; // 在搜索页面学习目标只能选择一个
		}
		if (intent.hasExtra("isOnlySetting")) {
			isOnlySetting = intent.getBooleanExtra("isOnlySetting", false);
		}
		if(intent.hasExtra("isInvisible")){
			isInvisible = intent.getBooleanExtra("isInvisible", false) ; 
		}
		title_right = (ImageView) findViewById(R.id.language_more);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.select_learn_title);
		listView = (ListView) findViewById(R.id.listView);
		finish_button = (Button) findViewById(R.id.finish_button);
		finish_button.setOnClickListener(this);
		title_right.setOnClickListener(this);
		no_data = findViewById(R.id.no_data) ; 
		loading_failure = findViewById(R.id.loading_failure) ; 
		progressBar = (ProgressBar) findViewById(R.id.progressBar) ; 
		load_button = (Button) findViewById(R.id.load_button) ; 
		// In search mode the finish button is hidden because selectItem finishes the page as soon
		// as a row is picked.
		if(!isFromSearch){
			title_right.setVisibility(View.VISIBLE) ; 
		}else{
			finish_button.setVisibility(View.GONE); 
		}
		if(isInvisible){
			title_right.setVisibility(View.GONE);
		}
		loadData(); 
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LearnLanguageActivity.this.finish() ; 
			}
		}) ;
		load_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadData() ; 
				progressBar.setVisibility(View.VISIBLE);
			}
		}) ; 
	}

	private void loadData() {
		// type is set before queueing so the reply is parsed as the language list.
		type = 1 ; 
		RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
		StringRequest stringRequest = new StringRequest(Method.POST, "https://api.service.example/config/languages",this, LearnLanguageActivity.this) {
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

	public void startLanguageType(int position) {
		Intent i = new Intent(this, LearnTargetActivity.class);
		SystemLanguage systemLanguage = list.get(position) ; 
	    id = systemLanguage.getId();
		i.putExtra("id", String.valueOf(id));
		// Any Learning already stored for this language goes along, so the target page receives
		// the targets chosen so far.
		Learning learning = learnMap.get(id);
    	if(learning!=null){
    		i.putExtra("learning", learning) ; 
    	}
		// The row position is used as the request code, so onActivityResult knows which adapter
		// row to relabel and which list entry to key on.
		startActivityForResult(i, position);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result of 100 is passed up with the same code and this page closes, so a chain of
		// pages can finish together; the about-mode upload path returns the same code.
		if(resultCode == 100){
			Intent intent = new Intent() ; 
			setResult(100, intent) ; 
			this.finish() ; 
			return;
		}else if(data!=null){
			@SuppressWarnings("unchecked")
			ArrayList<LearnTargetEntity> idList = (ArrayList<LearnTargetEntity>) data
					.getSerializableExtra("idList");
			int size = idList.size() ; 
		   if(size >0){
			    StringBuffer stringBuffer = new StringBuffer();
			    // This lookup uses the field id set in startLanguageType; the loop's local id
			    // below shadows it only inside the loop body.
			    Learning learning = learnMap.get(id);
			    ArrayList<Info> tempArrayList = new ArrayList<Info>() ; 
			    for (int i = 0; i < size; i++) {
					LearnTargetEntity learnObjectivesEntity = idList.get(i);
					int id = learnObjectivesEntity.getId();
					stringBuffer.append(id).append(",");
					
					Info info = new Info() ; 
					info.setId(learnObjectivesEntity.getId()) ; 
					info.setName(learnObjectivesEntity.getName()) ; 
					tempArrayList.add(info) ; 
				}
			    if(learning!=null){
			    	learning.setObjectives(tempArrayList) ; 
			    }else{
			    	 Learning entity = new Learning() ; 
					 entity.setObjectives(tempArrayList) ; 
			    	 learnMap.put(id, entity)  ; 
			    }
			    // The row text is the first target's name, with an ellipsis when more follow, e.g.
			    // targets A and B give "A…".
			    LearnTargetEntity learnObjectivesEntity = idList.get(0) ; 
			    String text = size>1?learnObjectivesEntity.getName()+"…":learnObjectivesEntity.getName();
				adapter.changeType(requestCode,text );
			    // Drops the trailing comma, e.g. "3,7," becomes "3,7".
			    String substring = stringBuffer.substring(0,stringBuffer.length()-1);
			    SystemLanguage systemLanguage = list.get(requestCode) ;
				hashMap.put(String.valueOf(systemLanguage.id), substring) ;
			}else{ // 删除所有
				hashMap.remove(String.valueOf(id)) ; 
				learnMap.remove(id)   ; 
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
		progressBar.setVisibility(View.GONE);
        loading_failure.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResponse(String response) {
		// The progress bar is hidden for every reply type before parsing.
		progressBar.setVisibility(View.GONE);
		Gson gson = new Gson();
		switch (type) {
		case 1: // 获取语言列表
		{
			LanguageResponse languageResponse = gson.fromJson(response,LanguageResponse.class);
            int errorCode = languageResponse.getErrorCode() ; 
			if(errorCode == 0){
				 list = languageResponse.getResult();
				 adapter = new LearnLanguageAdapter(list,
						this,maxSize);
				 listView.setAdapter(adapter);
				 no_data.setVisibility(View.GONE);
				 loading_failure.setVisibility(View.GONE);
			}else{
				no_data.setVisibility(View.VISIBLE);
			}
           
			// Because this runs after the list branch, the adapter already exists when saved
			// choices arrive on success; the null check in case 3 covers the error case.
			if(!isFromSearch){
				getUserSelect() ; //获取用户当前的学习目标,没有从搜索页面进来才能调用
			}
		}
			break;
		case 2: // 上传当前选中的状态
         {
        	BaseResponse response1 = gson.fromJson(response, BaseResponse.class) ;
			if (response1.getErrorCode() == 0) {
				// About mode returns code 100 and closes. Otherwise full setup goes on to
				// SettingsUserInfoActivity, while isOnlySetting returns the adapter's names with
				// code 0.
				if(!isFromAbout){
					if(!isOnlySetting){
						 Intent intent = new Intent(context,SettingsUserInfoActivity.class) ; 
						 startActivityForResult(intent, 0);
					}else{
						 Intent intent = new Intent(context, SearchFriendActivity.class) ;
						 ArrayList<String> arrayList = adapter.getArrayList() ; 
						 intent.putStringArrayListExtra("name", arrayList) ;
						 setResult(0,intent) ; 
						 this.finish() ; 
					}
				}else{
					Intent intent = new Intent() ; 
					setResult(100, intent) ; 
					this.finish() ; 
				}
			}
        }
			break;
		  case 3: // 获取当前登录状态下的用户触发当前的学习语言
		  {
       	  
       	  UserSelectResponse baseResponse = gson.fromJson(response, UserSelectResponse.class) ; 
       	  ArrayList<Learning> learVos = baseResponse.getLearning() ; 
       	  // The reply is a flat list of language-target pairs, and this loop groups them by
       	  // language. For example, with [(1,t3),(2,t4),(1,t5)], at i=0 language 1 collects t3 and
       	  // t5, index 2 is removed and size drops from 3 to 2, giving "1"→"3,5"; at i=1 language 2
       	  // gives "2"→"4".
       	  int size = learVos.size();
       	  for (int i = 0; i < size ; i++) {
       		Learning learningVo = learVos.get(i) ; 
       		int id = learningVo.getLang_id() ; //用户学习的语言
       		Learning learning1 = new Learning() ; 
       		ArrayList<Info> temp = new ArrayList<Info>() ; 
       		learning1.setLang_id(id) ; 
       		temp.clear() ; 
       		temp.add(learningVo.getTargetInfo()) ; 
       		StringBuffer b = new StringBuffer() ; 
       		int targetId = learningVo.getTargetInfo().getId();
       		b.append(String.valueOf(targetId)).append(",");
       		for (int j = i+1; j < size; j++) {
       			Learning learningVo2 = learVos.get(j) ; 
       			int otherLangId = learningVo2.getLang_id() ; 
       			if (id == otherLangId) {
       				temp.add(learningVo2.getTargetInfo()) ; 
       				int otherTargetId = learningVo2.getTargetInfo().getId();
       				b.append(String.valueOf(otherTargetId)).append(",");
       				learVos.remove(j--) ; // taken; entries of other languages between stay for the outer loop
       				size-- ; 
				}
			}
       		learning1.setObjectives(temp) ; 
       		learnMap.put(id, learning1) ; 
       		// Drops the trailing comma so the value has the same form onActivityResult stores.
       		String targetIds = b.substring(0,b.length()-1);
       		hashMap.put(String.valueOf(id),targetIds) ;
       		if(adapter!=null){
       			// The adapter is refreshed with the whole map after each language is grouped.
       			adapter.notifyDataSetChanged(learnMap);
       		}
			
		  }
		}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finish_button: 
			if (isFromSearch) { // 搜索好友页面的"完成"操作
				Intent data = new Intent();
				ArrayList<String> arrayList = adapter.getArrayList() ; 
				// If nothing is selected, the page finishes without setting a result.
				if(arrayList.size()>0){
					String string = arrayList.get(0) ; 
					data.putExtra("learingLangId",string);
					setResult(0, data);
				}
				this.finish();
			} else { // 设置中"完成"操作
				// Uploads only when at least one language is chosen and every chosen language has
				// targets; an empty map and a null value get different toasts.
				if (!hashMap.isEmpty() && !hashMap.containsValue(null)) {
					type = 2 ; 
					RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
					StringRequest stringRequest = new StringRequest(
							Method.POST, "https://api.service.example/learning/add",
							response -> { type = 2 ; onResponse(response) ; }, this) {
						@Override
						protected Map<String, String> getParams()
								throws AuthFailureError {
							Map<String, String> map = new HashMap<String, String>();
							map.put("token", WaiGuoApplication.token);
							// formatParams runs when the request is sent, so it reads the map as
							// it is at that moment.
							map.put("targets", formatParams());
							Util.putMap(map);
							return map;
						}
					};
					mQueue.add(stringRequest);
				} else if(hashMap.isEmpty()){
					Util.showToast(this,getString(R.string.unselected_learn));
				}else{
					Util.showToast(this, getString(R.string.unselected_tagert));
				}
			}
			break;

		case R.id.language_more:
			{
			    Intent intent = new Intent(context, GoodLanguageActivity.class);
			    // The language page is opened with isFromAbout set to true.
			    intent.putExtra("isFromAbout", true) ; 
			    startActivity(intent) ; 
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 拼接为 "语言id_目标id,目标id|语言id_目标id" 格式
	 */
	private String formatParams() {
		StringBuffer stringBuffer = new StringBuffer();
		String append = null;
		// For example, {"2":"3,7","5":"9"} gives "2_3,7|5_9"; the order follows HashMap iteration,
		// not the order of selection.
		for (Map.Entry<String, String> entry : hashMap.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			System.out.println("key= " + entry.getKey() + " and value= "
					+ entry.getValue());
			stringBuffer.append(key).append("_").append(value).append("|");
		}
		// With an empty map, append stays null; onClick only reaches this with a nonempty map.
		if(!TextUtils.isEmpty(stringBuffer)){
			append = stringBuffer.substring(0, stringBuffer.length()-1) ;
		}
		System.out.println("append==>" + append);
		return append;
	}
	
	/**
	 * 列表选中的item
	 * @param position
	 */
	public void selectItem(int position) {
		if(list !=null){
			SystemLanguage systemLanguage = list.get(position) ; 
			int id = systemLanguage.getId() ; 
			// Toggles the language: a selected one is removed, and an unselected one is added with
			// null until targets arrive. Either way its stored Learning is dropped, so its targets
			// must be picked again.
			if(hashMap.containsKey(String.valueOf(id))){
			   hashMap.remove(String.valueOf(id)) ; 
			   }else{
			    hashMap.put(String.valueOf(id),null) ;
			   }
			if(learnMap.containsKey(id)){
				learnMap.remove(id) ; 
			}
			// In search mode a tap works like pressing finish and returns the first selected name
			// at once.
			if(isFromSearch){
				onClick(finish_button) ;
			}
		}
	}
	
	private void getUserSelect(){
		      // type is set here and again in the lambda, so the reply is parsed as saved choices.
		      type = 3 ; 
              RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
			  StringRequest stringRequest = new StringRequest(
						Method.POST, "https://api.service.example/user/select",
						response -> { type = 3 ; onResponse(response) ; },LearnLanguageActivity.this) {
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
}

/*
 * Shows the signed-in user's profile and sends each edit to the server as soon as it is made.
 * onCreate posts for the profile, and onResponse fills the views through setView. Later edits go
 * out through update or updateNationality. Every Volley reply comes back to onResponse, which
 * picks its parser from the shared requestType field. The avatar flow runs from the chooser panel
 * through the gallery or camera, cropRawPhoto, setImageToHeadView and an upload, and the returned
 * URL is then saved with update. Residence is picked in a three-column popup built from regions
 * parsed per language, and a layout listener submits the focused text field when the keyboard
 * closes.
 */
package com.app.waiguo.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.StringRequest;
import com.app.waiguo.R;
import com.app.waiguo.adapter.PopWindowAdapter;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.BaseResponse;
import com.app.waiguo.data.BaseResponse.UploadData;
import com.app.waiguo.data.City;
import com.app.waiguo.data.CountryRegion;
import com.app.waiguo.data.NationalityEntity;
import com.app.waiguo.data.State;
import com.app.waiguo.data.UserInfoEntity;
import com.app.waiguo.data.UserinfoResponse;
import com.app.waiguo.util.BitmapCache;
import com.app.waiguo.util.MD5Util;
import com.app.waiguo.util.ParseUtils;
import com.app.waiguo.util.PreferenceUtil;
import com.app.waiguo.util.Util;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own Volley success and error listener, and its own click, editor-action and
 * layout-change listener, so one instance receives every callback on this screen.
 */
public class UserInfoActivity extends BaseActivity implements Listener<String>, ErrorListener, OnClickListener, OnEditorActionListener, android.view.View.OnLayoutChangeListener
{
	private Context context;
	private TextView title;
	private TextView birthday;
	private TextView nationality;
	private EditText autograph;
	private EditText user_name;
	private EditText profession;
	private EditText school;
	private RadioButton radio_man,radio_woman;
	private RadioGroup radioGroup;
	private TextView country_tv;

	private RelativeLayout autograph_layout,name_layout,gender_layout,birthday_layout,nationality_layout,apartment_layout
	,profession_layout,school_layout;
	
	/**
	 * Parsed in onCreate from the file named after the language preference plus ".xml" ("zh.xml"
	 * when none is stored), and read by the residence popup.
	 */
	private ArrayList<CountryRegion> countryRegions;
	private Button photo_album_button,camera_button,cancel_button;//上传头像
	private RelativeLayout head_icon_layout;//头像
	private RequestQueue mQueue;
	private ImageLoader mImageLoader;
	private UserInfoEntity userInfoEntity;
	private Intent intent;
	private CountryRegion countryRegion;
	private State currentState;
	/** 选择国家 */
	private int selectCountry = 0;
	/** 选择洲或者省 */
	private int selectState = 0;
	/** 选择城市 */
	private int selectCity = 0;
	/**
	 * Names chosen in the popup. An empty string means that level has no choice, and the save
	 * button uses this to decide how much of the label to build.
	 */
	private String city_name="",state_name="",country_name="";
	/**
	 * Written by notification, where it ends as true unless the last state it walks has a name; it
	 * also stays true when a country has no states at all.
	 */
	private boolean isStateNull;//改国家是否有洲
	private static final String IMAGE_FILE_NAME = "head_image.jpg";
	/**
	 * One fixed file on external storage serves as the camera's output target, the place the
	 * cropped bitmap is written, and the file that uploadFile sends.
	 */
	private File tempFile = new File(Environment.getExternalStorageDirectory(),IMAGE_FILE_NAME);
	private ImageView head_icon;//头像控件
	private View select_image_view;
	private String url;
	/** 请求:拍照、相册、裁剪 */
	private static final int CODE_CAMERA_REQUEST = 0xa1;
	private static final int CODE_GALLERY_REQUEST = 0xa0;
	private static final int CODE_RESULT_REQUEST = 0xa2;

	/** 图像的高和宽 */
	private static int output_X = 120;
	private static int output_Y = 120;
	private static final int DATE_DIALOG_ID = 0;  
	private int mYear;  
	private int mMonth;  
	private int mDay;  
	/**
	 * Read by onResponse to choose the reply type: 1 for the profile fetch, 2 for the update
	 * calls. Each request's listener sets it again right before parsing, so the value matches the
	 * reply being handled.
	 */
	private int requestType;
	private View activityRootView;
	private int screenHeight = 0;//屏幕高度  
	private int keyHeight = 0; //软件盘弹起后所占高度阀值  
	private NationalityEntity selectEntity;
	/**
	 * Passed to SelectNationalityActivity and read back from its result, so the list can reopen at
	 * the last pick; it is 0 before any pick.
	 */
	private int  selectIndex;
    /**
     * The date picker's callback stores the chosen date, and updateDisplay then both shows it and
     * sends it to the server.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =  
			new DatePickerDialog.OnDateSetListener() {  
				public void onDateSet(DatePicker view, int year, int monthOfYear,  
						int dayOfMonth) {  
					mYear = year;  
					mMonth = monthOfYear;  
					mDay = dayOfMonth;  
					updateDisplay();  
				}  
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WaiGuoApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_info);
		// The date fields start at today, so the first date dialog opens there; the month comes
		// from Calendar and so is zero-based.
		final Calendar c = Calendar.getInstance();  
		mYear = c.get(Calendar.YEAR);  
		mMonth = c.get(Calendar.MONTH);  
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mQueue = WaiGuoApplication.getInstance().getRequestQueue();
		// This loader, backed by BitmapCache, is used only to fetch the avatar URL into head_icon.
		mImageLoader = new ImageLoader(mQueue, new BitmapCache());

		// This must run before the region parsing below, because initView assigns context, which
		// getCountryRegions receives.
		initView();
		
		// Its listener sets this again as the response arrives, so it parses as a UserinfoResponse.
		requestType = 1;
		StringRequest request = new StringRequest(Method.POST, "https://api.app.example/user/getUserinfo",
				response -> { requestType = 1; onResponse(response); }, this){

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", WaiGuoApplication.token);
				Util.putMap(map);
				return map;
			}

		};
		mQueue.add(request);
		String language = PreferenceUtil.getString("language", "zh");
		ParseUtils parseUtils = new ParseUtils();
		 countryRegions = parseUtils.getCountryRegions(context,language+".xml");
		 // The threshold is a fifth of the display height; on a 1920-pixel display, for example,
		 // the root view must grow by more than 384 pixels before the keyboard counts as closed.
		 screenHeight = this.getWindowManager().getDefaultDisplay().getHeight(); //获取屏幕高度    
	     keyHeight = screenHeight/5;//弹起高度为屏幕高度的1/5   
	     activityRootView = findViewById(R.id.root_layout);  
	}
	 
	 /**
	  * Sends one profile field with the token. Its listener sets requestType to requestCode as the
	  * response arrives, so the response is parsed by its own type.
	  */
	 private void update(final String key,final String value,int requestCode){
		 // The field is set right away as well as in the listener; the listener's copy is the one
		 // that counts when several requests are in flight.
		 this.requestType = requestCode;
		 StringRequest request = new StringRequest(Method.POST, "https://api.app.example/user/updateUserinfo",
				 response -> { requestType = requestCode; onResponse(response); }, this){
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> map = new HashMap<String, String>();
					map.put("token", WaiGuoApplication.token);
					map.put(key, value);
					Util.putMap(map);
					return map;
				}
			};
			mQueue.add(request);
	 }
	 
	/**
	 * Looks up every view and registers this activity as the click listener for the rows, the
	 * residence text and the chooser buttons. It also registers this activity for IME actions on
	 * the four text fields, which then reach onEditorAction.
	 */
	private void initView()
	{
		context = this;
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.user_info);
		head_icon_layout = (RelativeLayout) findViewById(R.id.head_icon_layout);
		head_icon_layout.setOnClickListener(this);
		
		autograph = (EditText) findViewById(R.id.autograph);
		user_name = (EditText) findViewById(R.id.user_name);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radio_man = (RadioButton) findViewById(R.id.radio_man);
		radio_woman = (RadioButton) findViewById(R.id.radio_woman);
		birthday = (TextView) findViewById(R.id.birthday);
		nationality = (TextView) findViewById(R.id.nationality);
		country_tv = (TextView) findViewById(R.id.apartment);
		country_tv.setOnClickListener(this);
		profession = (EditText) findViewById(R.id.profession);

		select_image_view = findViewById(R.id.select_image_view);
		photo_album_button = (Button) findViewById(R.id.photo_album_button);
		camera_button = (Button) findViewById(R.id.camera_button);
		cancel_button = (Button) findViewById(R.id.cancel_button);
		photo_album_button.setOnClickListener(this);
		camera_button.setOnClickListener(this);
		cancel_button.setOnClickListener(this);
		
		school_layout = (RelativeLayout) findViewById(R.id.school_layout);
		autograph_layout = (RelativeLayout)findViewById(R.id.autograph_layout);
		autograph_layout.setOnClickListener(this);
		name_layout = (RelativeLayout) findViewById(R.id.name_layout);
		name_layout.setOnClickListener(this);
		gender_layout = (RelativeLayout) findViewById(R.id.gender_layout);
		gender_layout.setOnClickListener(this);
		birthday_layout = (RelativeLayout) findViewById(R.id.birthday_layout);
		birthday_layout.setOnClickListener(this);
		nationality_layout = (RelativeLayout) findViewById(R.id.nationality_layout);
		nationality_layout.setOnClickListener(this);
		apartment_layout = (RelativeLayout) findViewById(R.id.apartment_layout);
		apartment_layout.setOnClickListener(this);
		profession_layout = (RelativeLayout) findViewById(R.id.profession_layout);
		profession_layout.setOnClickListener(this);
		
		school = (EditText) findViewById(R.id.school);
		school_layout.setOnClickListener(this);
		head_icon = (ImageView) findViewById(R.id.head_icon);
		autograph.setOnEditorActionListener(this);
		user_name.setOnEditorActionListener(this);
		profession.setOnEditorActionListener(this);
		school.setOnEditorActionListener(this);
		head_icon.setOnClickListener(this);
		
		// The back arrow only closes the screen; it does not save anything first.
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
		 // The layout listener is registered here so that onLayoutChange can watch the root view
		 // for the keyboard closing.
		 activityRootView.addOnLayoutChangeListener(this); 
	 }  
	 
	 @Override
	 public void onPause()
	 {
		 super.onPause();
		 MobclickAgent.onPause(this);
	 }
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	@Override
	public void onErrorResponse(VolleyError error) {
	}

	
	/**
	 * All Volley requests on this screen hand their responses to this listener, each after setting
	 * requestType to its own type: 1 parses a UserinfoResponse and any other value a BaseResponse.
	 */
	@Override
	public void onResponse(String response)
	{
		Gson gson = new Gson();
		switch (requestType)
		{
		// On errorCode 0, the profile entity is kept for later local edits and shown. A non-empty
		// avatar URL is then loaded with 0 for both placeholder images, so nothing is shown until
		// the image arrives.
		case 1:
			UserinfoResponse userinfoResponse = gson.fromJson(response, UserinfoResponse.class);
			int errorCode = userinfoResponse.getErrorCode();
			
			if (0 == errorCode){
				userInfoEntity = userinfoResponse.getResult();
					setView(userInfoEntity);
					String avatar = userInfoEntity.getAvatar();
					if (!TextUtils.isEmpty(avatar)){
						ImageListener listener = ImageLoader.getImageListener(head_icon,
								0,0);
						mImageLoader.get(avatar, listener);
					}
			}
			break;
		default:
			// Every update request arrives here, and a success toast appears only when errorCode
			// is 0.
			BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
			int errorCode1 = baseResponse.getErrorCode();
			
			if (0 == errorCode1){
				Util.showToast(context,getString(R.string.change_succeed));
			}
			break;
		}
	}

	/**
	 * Copies the entity into the views. Sex 1 checks the male button, and any other value, 0
	 * included, checks the female button.
	 */
	private void setView(UserInfoEntity userInfoEntity)
	{
		autograph.setText(userInfoEntity.getSaying());
		user_name.setText(userInfoEntity.getName());
		int sex = userInfoEntity.getSex();
		if (1 == sex){
			radio_man.setChecked(true);
		}else{
			radio_woman.setChecked(true);
		}
		String birthdatString = userInfoEntity.getBirthday();
		if (!TextUtils.isEmpty(birthdatString)){
			// Only the first ten characters are kept, which is the date part of a value that
			// starts yyyy-MM-dd.
			birthdatString = birthdatString.substring(0,10);
			birthday.setText(birthdatString);
		}
		nationality.setText(userInfoEntity.getCountry());
		country_tv.setText(userInfoEntity.getCity());
		profession.setText(userInfoEntity.getCarrer());
		school.setText(userInfoEntity.getEdu());
		
		// The listener is attached after the buttons are set, so filling the views the first time
		// does not send a sex update. Later calls set a button that is already checked, which
		// fires no change.
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId)
				{
				case R.id.radio_man:
					// Male is sent as "1" and female as "2", matching the values that setView
					// reads back.
					update("sex", "1", 2);
					break;
				case R.id.radio_woman:
					update("sex", "2", 2);
					break;
				}
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// Both the row and the image itself open the chooser panel.
		case R.id.head_icon_layout://上传头像
		case R.id.head_icon:
			showAnimation();
			break;
		case R.id.birthday_layout:
			// With DATE_DIALOG_ID, the managed-dialog call reaches onCreateDialog, which builds
			// the picker at the stored mYear, mMonth and mDay.
			showDialog(DATE_DIALOG_ID); 
			break;
		case R.id.nationality_layout:
			Intent intent = new Intent(this,SelectNationalityActivity.class);
			intent.putExtra("selectIndex", selectIndex);
			// The row's view id is used as the request code, so the nationality_layout case in
			// onActivityResult matches this result.
			startActivityForResult(intent, R.id.nationality_layout);
			break;
		case R.id.apartment_layout:
		case R.id.apartment:
			// The residence text is passed as the anchor, and the popup's height is worked out
			// from its position.
			showPopupWindow(country_tv,countryRegions);
			break;
		case R.id.photo_album_button://选择图片
			choseHeadImageFromGallery();
			// The panel is hidden once the gallery or camera has been started.
			select_image_view.setVisibility(View.GONE);
			break;
		case R.id.camera_button://拍照
			choseHeadImageFromCameraCapture();
			select_image_view.setVisibility(View.GONE);
			break;
		case R.id.cancel_button:
			select_image_view.setVisibility(View.GONE);
			break;
		}
		
	}
	
	/**
	 * Opens the text editor screen with a title and the current text. Its result comes back under
	 * resquestCode and is read from the "text" extra in onActivityResult.
	 */
	private void gotoSetting(String title,String text,int resquestCode){
		this.intent = new Intent(context,EditUserInfoActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		
		this.startActivityForResult(intent, resquestCode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{ 
		// 拍照后裁剪图片  
		if (requestCode == CODE_CAMERA_REQUEST && resultCode == RESULT_OK && Util.hasSdcard())  
		{  
			// This runs before the data check below. With EXTRA_OUTPUT set, the camera result
			// usually carries no data Intent, so the photo is read back from the fixed file
			// instead, once the camera reports a photo taken.
			File tempFile = new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME);  
			cropRawPhoto(Uri.fromFile(tempFile)); 
		}  
		// A camera result with no data Intent skips the switch, because it was already handled
		// above.
		if (data != null)  
		{  
			// Any other result is handled by the switch.
			if(resultCode == RESULT_CANCELED)  
				return;  
			// The "text" extra is read once for every case; the image results carry none, so it is
			// null there.
			String text = data.getStringExtra("text");
			switch (requestCode)
			{
			case CODE_GALLERY_REQUEST:  
				// The picked image's Uri goes to the crop screen, whose result returns as
				// CODE_RESULT_REQUEST.
				cropRawPhoto(data.getData());  
				break;  
			case CODE_RESULT_REQUEST: 
				if(data != null)  
				{  
					setImageToHeadView(data);  
				}
				break;
			// These edit-screen results change only the local entity and redraw the views from it.
			case R.id.name_layout:
				userInfoEntity.setName(text);
				setView(userInfoEntity);
				break;
			case R.id.autograph_layout:
				userInfoEntity.setSaying(text);
				setView(userInfoEntity);
				break;
			case R.id.nationality_layout:
				// The chosen entity and its index come back together. The English name is shown,
				// and then sent with its id as "country" and "country_id" in a single request.
				selectEntity = (NationalityEntity) data.getSerializableExtra("data");
				selectIndex = data.getIntExtra("selectIndex",0);
				String countryname = selectEntity.getEnglish();
				int country_id = selectEntity.getId();
				nationality.setText(countryname);
				updateNationality("country",countryname,"country_id",String.valueOf(country_id),2);
				break;
			case R.id.profession_layout:
				userInfoEntity.setProfessional(text);
				setView(userInfoEntity);
				break;
			case R.id.school_layout:
				userInfoEntity.setEdu(text);
				setView(userInfoEntity);
				break;
			}
		}
	     super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * One is added to the month because the picker's months are zero-based. Days and months are
	 * not zero-padded, and the text ends with a space; that exact text is what gets sent as
	 * "birthday".
	 */
	private void updateDisplay() {  
		birthday.setText(   new StringBuilder().append(mYear).append("-")  
				.append(mMonth + 1).append("-").append(mDay).append(" "));  
		update("birthday",birthday.getText().toString(),2);
	}  
	/**
	 * Only DATE_DIALOG_ID builds a dialog; any other id returns null.
	 */
	@Override  
	protected Dialog onCreateDialog(int id) {  
		switch (id) {  
		case DATE_DIALOG_ID:  
			return   
			new DatePickerDialog(this,mDateSetListener,mYear, mMonth, mDay);  
		}  
		return null;  
	}
	/**
	 * Sends the field's current text under its own key and returns false, so the keyboard's
	 * default action still runs. Every action id, and the calls from onLayoutChange with id 0 and
	 * a null event, lead to a send.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		switch (v.getId())
		{
		case R.id.profession:
			update("carrer",v.getText().toString(),2);
			break;
		case R.id.autograph:
			update("saying", v.getText().toString(), 2);
			break;
		case R.id.user_name:
			update("name",v.getText().toString(),2);
			break;
		case R.id.school:
			update("edu",v.getText().toString(),2);
			break;
		}
		return false;
	}
	
	 /**
	  * Works like update but puts two key-value pairs into one request, so the name and the id are
	  * stored together.
	  */
	 private void  updateNationality(final String key,final String value,final String key2,final String value2,int requestCode){
		 this.requestType = requestCode;
		 StringRequest request = new StringRequest(Method.POST, "https://api.app.example/user/updateUserinfo",
				 response -> { requestType = requestCode; onResponse(response); }, this){
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> map = new HashMap<String, String>();
					map.put("token", WaiGuoApplication.token);
					map.put(key, value);
					map.put(key2, value2);
					Util.putMap(map);
					return map;
				}
			};
			mQueue.add(request);
	 }
	 
	 
	 /**
	  * Builds the residence picker. Column one lists every country, and notification fills the
	  * state and city columns for the current selection. The three select fields outlive the
	  * popup, so it reopens on the last choice. The height runs from the anchor's top to the
	  * screen bottom, minus 30dp; for example, on a 1920-pixel screen with the anchor at y 600 and
	  * 30dp equal to 90 px, the height is 1230.
	  */
	 private void showPopupWindow(View parent,ArrayList<CountryRegion>countryRegions){
		 ArrayList<String> list1 = new ArrayList<String>();
		 ArrayList<String> list2 = new ArrayList<String>();
		 ArrayList<String> list3 = new ArrayList<String>();
		 isStateNull = false;
		 int[] location = new int[2]; 
		 parent.getLocationInWindow(location);
		for (CountryRegion countryRegion : countryRegions){
			String name = countryRegion.getName();
			list1.add(name);
		}
		// countryRegion must be set before notification, which reads its states; selectCountry has
		// to be a valid index into countryRegions.
		countryRegion = countryRegions.get(selectCountry);
		notification(list2,list3);
		LayoutInflater mLayoutInflater = LayoutInflater.from(context);  
	   	 View contentView = mLayoutInflater.inflate(R.layout.setting_pop_window, null);
	   	 ListView listView1 = (ListView) contentView.findViewById(R.id.listView1);
	   	 ListView listView2 = (ListView) contentView.findViewById(R.id.listView2);
	   	 ListView listView3 = (ListView) contentView.findViewById(R.id.listView3);
	   	 PopWindowAdapter adapter1 = new PopWindowAdapter(list1,context,true);
	   	 PopWindowAdapter adapter2 = new PopWindowAdapter(list2,context,true);
	   	 PopWindowAdapter adapter3 = new PopWindowAdapter(list3,context,true);
	   	 adapter1.notifyDataSetChanged(selectCountry);
	   	 adapter2.notifyDataSetChanged(selectState);
	   	 adapter3.notifyDataSetChanged(selectCity);
	   	 listView1.setAdapter(adapter1);
	   	 listView2.setAdapter(adapter2);
	   	 listView3.setAdapter(adapter3);
	   	 listView1.setSelection(selectCountry);
	   	 listView2.setSelection(selectState);
	   	 listView3.setSelection(selectCity);

	   	 Button cancel =(Button) contentView.findViewById(R.id.cancel);
	   	 Button save = (Button) contentView.findViewById(R.id.save);
	   	 
	   	 int height = Util.getScreenHeight(context) - location[1] - Util.dip2px(context, 30);
	   	 // The last argument makes the popup focusable, so it receives key events and outside
	   	 // touches.
	   	 final PopupWindow popupWindow = new PopupWindow(contentView,LayoutParams.MATCH_PARENT,height,true);  
	   	popupWindow.setTouchable(true); 

	   	popupWindow.setOutsideTouchable(true); 
	   	   
	   	popupWindow.setTouchInterceptor(new OnTouchListener() {  

	            @Override  
	           public boolean onTouch(View v, MotionEvent event) {  
	                   Log.i("popup", "onTouch : ");  

	                   return false;  

	                   //这里如果返回true的话，touch事件将被拦截  
	                   //拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss  
	           }   
	   	   });  
	  
	   	   	 listView1.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Tapping the country that is already selected does nothing. A new country
					// resets the state and city to the first entry and rebuilds both lists.
					if (selectCountry != position)
					{
						countryRegion = countryRegions.get(position);
						country_name = list1.get(position);
						ArrayList<State> states = countryRegion.getStates();
						selectCountry = position;
						selectState = 0;
						selectCity = 0;
						notification(list2,list3);
						adapter1.notifyDataSetChanged(selectCountry);
						adapter2.notifyDataSetChanged(selectState);
						adapter3.notifyDataSetChanged(selectCity);
						listView2.setSelection(selectState);
						listView3.setSelection(selectCity);
						// When the country has unnamed states, list2 holds city names directly and
						// there is no third column, so no separate city is kept.
						if (isStateNull){
							city_name = "";
						}
						
						// For a country with states, the names are taken from the first entries.
						// For a stateless country, the state is the first list2 entry (a city name
						// in the unnamed case) and the city stays empty. A country whose state
						// list is empty or null clears both names.
						if (states != null && !states.isEmpty()){
							if (!list2.isEmpty()){
								state_name = list2.get(selectState);
							}
							if (!list3.isEmpty()){
								city_name = list3.get(selectCity);
							}
						}else{
							state_name = "";
							city_name = "";
						}
					}
				}
			});
	   	 
	   	 listView2.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A new state resets the city to the first entry, and notification rebuilds
					// list3 for that state.
					if (selectState != position)
					{
						selectState = position;
						selectCity = 0;
						state_name = list2.get(position);
						notification(list2,list3);
						adapter2.notifyDataSetChanged(selectState);
						adapter3.notifyDataSetChanged(selectCity);
						listView3.setSelection(selectCity);
						if (isStateNull){
							city_name = "";
						}
						if (!list3.isEmpty()){
							city_name = list3.get(selectCity);
						}
					}
				}
			});
	   	 
	   	 listView3.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Picking a city does not rebuild any list; it only moves the highlight.
					selectCity = position;
					city_name = list3.get(position);
					adapter3.notifyDataSetChanged(selectCity);
				}
			});
	   	 
	   	 cancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
	   	 
	   	 // Names are re-read from the current indices, and the label is built to the deepest
	   	 // non-empty level. Country A with state B and no city gives "A•B", while a city C gives
	   	 // "A•B•C". That label is sent as "livein"; the popup closes in every case.
	   	 save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!list1.isEmpty()){
					country_name = list1.get(selectCountry);
					if (!list2.isEmpty()){
						state_name = list2.get(selectState);
					}
					if (!list3.isEmpty()){
						city_name = list3.get(selectCity);
					}
					if (!TextUtils.isEmpty(city_name)){
						country_tv.setText(country_name+"•"+state_name+"•"+city_name);
					}else if (!TextUtils.isEmpty(state_name)){
						country_tv.setText(country_name+"•"+state_name);
					}else if (!TextUtils.isEmpty(country_name)){
						country_tv.setText(country_name);
					}
					update("livein", country_tv.getText().toString(), 2);
				}
				popupWindow.dismiss();
			}
		});
	   		 
	   	 
	   	 
	   	 // The background drawable is set so that outside touches reach the popup and close it.
	   	 popupWindow.setBackgroundDrawable(new BitmapDrawable());  
	   	 popupWindow.showAsDropDown(parent);
	 }
	 
	 /**
	  * Refills the state and city lists for countryRegion. An unnamed state adds its cities
	  * straight to list2, while a named state adds its own name. For example, states S1 with
	  * cities [a, b] and S2 with [c], at selectState 1, give list2 [S1, S2] and list3 [c]. One
	  * unnamed state with [x, y] gives list2 [x, y] and an empty list3.
	  */
	 private void notification(ArrayList<String> list2,ArrayList<String> list3){
		 ArrayList<State> states = countryRegion.getStates();
		list2.clear();
		list3.clear();
		isStateNull = true;
		for (State state : states){
			String name_state = state.getName();
			if (TextUtils.isEmpty(name_state)){
				isStateNull = true;
				ArrayList<City> cities = state.getCities();
				for(City city : cities){
					String name_city = city.getName();
					list2.add(name_city);
				}
				continue;
			}else{
				list2.add(name_state);
				isStateNull = false;
			}
		}
		 if (!isStateNull){
			 // selectState must be a valid index into this country's states, and list3 is filled
			 // from that state's cities.
			 currentState = states.get(selectState);
			 ArrayList<City> cities = currentState.getCities();
			 for (City city : cities){
				 String name_city = city.getName();
				 list3.add(name_city);
			 }
		 }
	 }
	 
	 	//上传头像
		private void showAnimation(){
			// The slide-in runs only when the panel is hidden, so repeat taps while it shows do
			// nothing.
			if (select_image_view.getVisibility() == View.GONE){
				Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.select_image_anim_in);
				select_image_view.startAnimation(slideIn);
				select_image_view.setVisibility(View.VISIBLE);
			}

		}
		
		/* 从相册中取图片 */
		private void choseHeadImageFromGallery()
		{
			Intent intentFromGallery = new Intent();
			// 设置文件类型
			intentFromGallery.setType("image/*");
			intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
			// The chosen image's Uri comes back in the result data under CODE_GALLERY_REQUEST.
			startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
		}

		/* 用户拍照得到图片 */
		private void choseHeadImageFromCameraCapture()
		{
			Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 判断存储卡是否可以用，可用进行存储
			if (Util.hasSdcard())
			{
				// The output Uri is added only when external storage is present, and
				// onActivityResult reads the file back only under the same check.
				intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME)));
			}
			startActivityForResult(intentFromCapture, CODE_CAMERA_REQUEST);
		}
		// 裁剪图片
		public void cropRawPhoto(Uri uri)  
		{  
			// Asks for a square crop scaled to output_X by output_Y, 120 by 120, with return-data
			// set, so the bitmap comes back in the "data" extra that setImageToHeadView reads.
			Intent intent = new Intent("com.android.camera.action.CROP");  
			intent.setDataAndType(uri, "image/*");  

			// 设置裁剪  
			intent.putExtra("crop", "true");  

			// aspectX aspectY 是宽高的比例  
			intent.putExtra("aspectX", 1);  
			intent.putExtra("aspectY", 1);  

			// outputX,outputY 是剪裁图片的宽高  
			intent.putExtra("outputX", output_X);  
			intent.putExtra("outputY", output_Y);  
			intent.putExtra("return-data", true);  

			startActivityForResult(intent, CODE_RESULT_REQUEST);  
		}  
		
		/**
		 * Shows the cropped bitmap at once, then writes it as PNG to tempFile and starts the
		 * upload from that file; for PNG the quality value of 100 has no effect on size.
		 */
		private void setImageToHeadView(Intent intent)
		{
			Bundle extras = intent.getExtras();
			if (extras!=null) {
				Bitmap photo = extras.getParcelable("data");
				head_icon.setImageBitmap(photo);
				FileOutputStream out=null;
				try {
					out = new FileOutputStream(tempFile);
					photo.compress(Bitmap.CompressFormat.PNG, 100, out);
					uploadFile();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		/**
		 * The form carries the token, the image file, a call time, and a sign: the MD5 of
		 * "time|token|MD5(key)|", joined with pipes, a trailing pipe included.
		 */
		private void uploadFile(){
			RequestParams params = new RequestParams();
			params.addBodyParameter("token", WaiGuoApplication.token);
			params.addBodyParameter("file", tempFile);
			
			String key = MD5Util.MD5("YOUR_SIGN_KEY");
			String time = MD5Util.currentTime();
			params.addBodyParameter("callTime", time);
			String sign = MD5Util.MD5(time+"|"+WaiGuoApplication.token+"|"+key+"|");
			
			params.addBodyParameter("sign", sign);
			uploadMethod(params,"https://api.app.example/image/upload");
		}
		
		public void uploadMethod(RequestParams params, String uploadHost) {

			// The number is the HTTP connection timeout in milliseconds, which is ten seconds.
			HttpUtils httpUtils = new HttpUtils(10000);
			httpUtils.send(HttpRequest.HttpMethod.POST,uploadHost,params,new RequestCallBack<String>() {

				@Override
				public void onStart() {
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					Gson gson = new Gson();
					BaseResponse baseResponse = gson.fromJson(responseInfo.result, BaseResponse.class);
					int errorCode = baseResponse.getErrorCode();
					// On errorCode 0, the returned URL is kept in url and then saved as the
					// profile's "avatar" field, whose reply comes back to onResponse with
					// requestType 2.
					if (0 == errorCode){
						UploadData uploadData = baseResponse.getResult();
							url = uploadData.getUrl();
							update("avatar", url, 2);
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {

				}
			});
		}

		@Override
		@SuppressLint("NewApi")
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
		{
			// Both bottoms must be non-zero, so layouts where either edge is zero never count. A
			// rise above keyHeight counts as the keyboard closing; for example, with keyHeight
			// 384, a bottom moving from 1100 to 1800 (a rise of 700) submits the focused field.
			// Only the first focused one is sent, checked in the order written.
			if (0 != oldBottom && 0 != bottom && bottom-oldBottom > keyHeight)  
			{  
				if (autograph.isFocused()){
					onEditorAction(autograph, 0, null);
				}else if (user_name.isFocused()){
					onEditorAction(user_name, 0, null);
				}else if (profession.isFocused()){
					onEditorAction(profession, 0, null);
				}else if (school.isFocused()){
					onEditorAction(school, 0, null);
				}
			} 	
		}
}

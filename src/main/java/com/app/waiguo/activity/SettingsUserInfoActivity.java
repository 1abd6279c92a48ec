/*
 * Collects a new user's profile (avatar, name, gender, nationality, place of residence, school and
 * a date) and submits it in two network steps. Tapping the finish button validates the fields and
 * uploads the cropped avatar file in a signed multipart request. Only when that upload returns a
 * URL are the profile fields posted as a form, together with that URL and the last coordinates
 * from the location client. The avatar goes from gallery or camera through the system crop
 * activity into a round preview and a file on external storage, which the upload later reads.
 * Residence is picked in a three-column country/state/city popup built from a language-specific
 * region file, nationality comes back from a separate selection activity, and the isPosting flag
 * keeps the profile from being posted twice.
 */
package com.app.waiguo.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.waiguo.R;
import com.app.waiguo.adapter.PopWindowAdapter;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.BaseResponse;
import com.app.waiguo.data.City;
import com.app.waiguo.data.CountryRegion;
import com.app.waiguo.data.NationalityEntity;
import com.app.waiguo.data.State;
import com.app.waiguo.util.MD5Util;
import com.app.waiguo.util.ParseUtils;
import com.app.waiguo.util.PreferenceUtil;
import com.app.waiguo.util.Util;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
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
import java.util.Iterator;
import java.util.Map;

/**
 * Acts as the Volley listener and error listener for the profile post, and as the single click
 * listener for every view wired in initView.
 */
public class SettingsUserInfoActivity extends BaseActivity implements Response.Listener<String>, Response.ErrorListener, View.OnClickListener{
	private EditText birthday,editText_name,editText_school;
	private TextView title,nationality,country_tv;
	private TextView textView_city_hint;
	private TextView city_ok;
	private RadioGroup radioGroup;
	private Button cancel_button;
	private TextView head_icon_hint;
	private Button photo_album_button,camera_button;
	/**
	 * Starts at 1, so a user who never touches the radio group is sent as 1.
	 */
	private int gender = 1;
	private RelativeLayout linearLayout4,linearLayout5;
	private Context context;
	private Button finish_button;
	private View select_image_view,loading;
	private ImageView headImage,city_select,city_location;
	private LinearLayout location_layout;
	/**
	 * onCreateDialog builds the date picker only for this id and returns null for any other.
	 */
	static final int DATE_DIALOG_ID = 0;
    // 相片的临时文件名
    private static final String IMAGE_FILE_NAME = "head_image.jpg";
    // 请求码
    private static final int CODE_GALLERY_REQUEST = 160;// 相册
    private static final int CODE_CAMERA_REQUEST = 161;// 相机
    private static final int CODE_RESULT_REQUEST = 162;// 裁切相片
    /**
     * Set only when a crop result with extras arrives; checkInfoCompletion refuses to submit while
     * it is false.
     */
    private boolean isSettingHeadIcon;//判断是否已经设置头像
    /**
     * Crop output size in pixels; the equal width and height match the 1:1 aspect ratio requested
     * in cropRawPhoto.
     */
    private static int output_X = 120;
    private static int output_Y = 120;
    /**
     * The same external-storage path the camera is told to write to; setImageToHeadView overwrites
     * it with the cropped bitmap and uploadFile sends this file.
     */
    private File tempFile = new File(Environment.getExternalStorageDirectory(),
            IMAGE_FILE_NAME);
    
    
    
	private LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;	
	public Vibrator mVibrator;
	/**
	 * Both stay 0.0 until the first location callback, and postInfo sends whatever values are
	 * current when it runs.
	 */
	private double longitude , latitude;
	/*选择国家和地区*/
	private CountryRegion countryRegion;
	private ArrayList<CountryRegion> countryRegions;
	/**
	 * Indexes into the popup's three lists; they live in fields so reopening the popup restores
	 * the previous choice.
	 */
	private int selectCountry = 0;
	private int selectState = 0;	
	private int selectCity = 0;
	
	/**
	 * Parts joined into the residence text when the popup's save button is pressed.
	 */
	private String city_name = "",state_name = "",country_name = "";
	private State currentState ;
	private NationalityEntity selectEntity;
	/**
	 * Sent to the nationality picker so it can mark the earlier choice, and updated from its
	 * result.
	 */
	private int selectIndex;
	/**
	 * Set by notification: true when the last state of the country has an empty name, in which
	 * case that state's city names fill the state column and the city column stays empty.
	 */
	private boolean isStateNull;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WaiGuoApplication.getInstance().addActivity(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout must be set before initView looks up its views.
		this.setContentView(R.layout.activity_settings_userinfo);
		context = this;
		initView();
		mLocationClient = new LocationClient(getApplicationContext());     //声明LocationClient类
		mMyLocationListener = new MyLocationListener();
		// The listener is registered and the options are applied before start, so the first fix
		// reaches the listener with those options.
		mLocationClient.registerLocationListener( mMyLocationListener );    //注册监听函数
		mVibrator =(Vibrator)getApplicationContext().getSystemService(Service.VIBRATOR_SERVICE);
		initLocation();
		mLocationClient.start();
		mLocationClient.requestLocation();
		
		// The stored language picks the region file, so a stored "en" reads "en.xml", and with
		// nothing stored "zh.xml" is read.
		String language = PreferenceUtil.getString("language", "zh");
		ParseUtils parseUtils = new ParseUtils();
		countryRegions = parseUtils.getCountryRegions(context, language + ".xml");
	}
    
    /**
     * 检查个人信息是否填写完整
     */
    private boolean checkInfoCompletion(){
    	// Checks run in a fixed order (avatar first), and only the first missing item is reported
    	// by toast; true is returned only when every check passes.
    	boolean isCompletion = false;
    	String sEitText_name = editText_name.getText().toString();
    	String sNationality = nationality.getText().toString();
    	String sCountry_name = country_tv.getText().toString();
    	String sEditText_school = editText_school.getText().toString();
    	String sBirthday = birthday.getText().toString();

    	if(!isSettingHeadIcon){
    		Util.showToast(context, getString(R.string.setting_user_hint));
    	}else if(TextUtils.isEmpty(sEitText_name)){
    		Util.showToast(context, getString(R.string.setting_user_name_hint));
    	}else if(TextUtils.isEmpty(sNationality)){
    		Util.showToast(context, getString(R.string.setting_nationality_hint));
    	}else if(TextUtils.isEmpty(sCountry_name)){
    		Util.showToast(context, getString(R.string.setting_city_hint));
    	}else if(TextUtils.isEmpty(sEditText_school)){
    		Util.showToast(context, getString(R.string.setting_user_school_hint));
    	}else if(TextUtils.isEmpty(sBirthday)){
    		Util.showToast(context, getString(R.string.setting_profession_hint));
    	}else{
    		isCompletion = true;
    	}
    	return isCompletion;
    }
    
    /**
     * Caches every view this screen uses and routes all clickable ones to onClick.
     */
    private void initView(){
    	title = (TextView)findViewById(R.id.title);
        title.setText(R.string.setting_user_title);
        birthday = (EditText)findViewById(R.id.textView_birthday);
        country_tv = (TextView)findViewById(R.id.textView_country_name);
        findViewById(R.id.back).setVisibility(View.GONE);
        city_location = (ImageView)findViewById(R.id.city_location);
        nationality = (TextView)findViewById(R.id.nationality);
        head_icon_hint = (TextView)findViewById(R.id.head_icon_hint);
        textView_city_hint = (TextView)findViewById(R.id.textView_city_hint);
        city_ok = (TextView)findViewById(R.id.city_ok);
    	finish_button = (Button)findViewById(R.id.finish_button);
    	photo_album_button = (Button)findViewById(R.id.photo_album_button);
    	camera_button = (Button)findViewById(R.id.camera_button);
    	cancel_button = (Button)findViewById(R.id.cancel_button);
    	editText_name = (EditText)findViewById(R.id.editText_name);
    	editText_school = (EditText)findViewById(R.id.editText_school);
    	headImage = (ImageView)findViewById(R.id.head_icon);
    	select_image_view = findViewById(R.id.select_image_view);
    	loading = findViewById(R.id.loading);
    	city_select = (ImageView)findViewById(R.id.city_select);
    	radioGroup = (RadioGroup)findViewById(R.id.radioGroup);
    	linearLayout4 = (RelativeLayout)findViewById(R.id.linearLayout4);
    	linearLayout5 = (RelativeLayout)findViewById(R.id.linearLayout5);
    	location_layout = (LinearLayout)findViewById(R.id.location_layout);
    	
    	location_layout.setOnClickListener(this);
    	linearLayout4.setOnClickListener(this);
    	finish_button.setOnClickListener(this);
    	headImage.setOnClickListener(this);
    	country_tv.setOnClickListener(this);
    	city_location.setOnClickListener(this);
    	birthday.setOnClickListener(this);
    	city_ok.setOnClickListener(this);
    	city_select.setOnClickListener(this);
    	photo_album_button.setOnClickListener(this);
    	camera_button.setOnClickListener(this);
    	cancel_button.setOnClickListener(this);
    	// Seeds the date fields with today so the picker first opens on the current date; Calendar
    	// months are 0-based, which updateDisplay corrects.
    	final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        // Any checked id other than the man button maps to 2.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.radio_man){
					gender = 1;
				}else{
					gender = 2;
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
        // The analytics agent's resume and pause calls are paired so each visit is counted as one
        // session.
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
		// Unregisters and stops the location client so its callbacks no longer write into this
		// finished screen.
		mLocationClient.unRegisterLocationListener(mMyLocationListener);
		mLocationClient.stop();
	}
	
    private int mYear;
    private int mMonth;
    private int mDay;

    /**
     * Stores the picked date, then rewrites the birthday text from the stored fields.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
		@Override
        public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
        	mYear = year;
        	mMonth = monthOfYear;
        	mDay = dayOfMonth;
        	updateDisplay();
        }
    };

	@Override
	public void onErrorResponse(VolleyError error) {
		// Clears isPosting so a later finish tap can upload and post again; no toast is shown
		// here.
		loading.setVisibility(View.GONE);
		isPosting = false;
	}

	@Override
	public void onResponse(String response) {
		Gson gson = new Gson();
		BaseResponse languageResponse = gson.fromJson(response,BaseResponse.class);
        // Gson maps the JSON body onto BaseResponse, and only its error code is read.
        int errorCode = languageResponse.getErrorCode();
        loading.setVisibility(View.GONE);
        switch (errorCode) {
		case 0:
			// Error code 0 opens the main screen, sets result code 100 for whoever started this
			// screen, and finishes; any other code only clears isPosting, with the loading view
			// already hidden above.
			Intent intent = new Intent(this,MainActivity.class);
			startActivity(intent);
			this.setResult(100, intent);
			finish();
			break;
		default:
			isPosting = false;
			break;
		}
	}
	
	/**
	 * Avatar URL from the upload; getParams in postInfo reads it when Volley builds the request
	 * body.
	 */
	private String url;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_icon:
			// The finish button stays hidden while the image-source panel is up; the album, camera
			// and cancel buttons show it again.
			finish_button.setVisibility(View.GONE);
			showAnimation();
			break;
		case R.id.location_layout:
		case R.id.city_select:
		case R.id.textView_country_name:
			//选择国家
			showPopupWindow(country_tv,countryRegions);
			break;
		case R.id.finish_button:
			//完成按钮
			if(checkInfoCompletion()){
				loading.setVisibility(View.VISIBLE);
				uploadFile();
			}
			break;
		case R.id.nationality:
		case R.id.linearLayout4:
		case R.id.city_location:
			Intent intent = new Intent(this,SelectNationalityActivity.class);
			intent.putExtra("selectIndex", selectIndex);
			// The view id doubles as the request code, and onActivityResult matches the same
			// constant to read the nationality.
			startActivityForResult(intent,R.id.linearLayout4);
			break;
		case R.id.city_ok:
			city_select.setVisibility(View.VISIBLE);
			city_ok.setVisibility(View.GONE);
			textView_city_hint.setVisibility(View.GONE);
			// Lays linearLayout5 out 50dp high below line4 with 10dp side margins once the city
			// step is confirmed.
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp1.height = Util.dip2px(getApplicationContext(), 50);
			lp1.addRule(RelativeLayout.BELOW, R.id.line4);
			lp1.leftMargin = Util.dip2px(getApplicationContext(), 10);
			lp1.rightMargin = Util.dip2px(getApplicationContext(), 10);
			linearLayout5.setLayoutParams(lp1);
			finish_button.setVisibility(View.VISIBLE);
			break;
		case R.id.photo_album_button:
			choseHeadImageFromGallery();
			select_image_view.setVisibility(View.GONE);
			finish_button.setVisibility(View.VISIBLE);
			break;
		case R.id.camera_button:
			choseHeadImageFromCameraCapture();
			select_image_view.setVisibility(View.GONE);
			finish_button.setVisibility(View.VISIBLE);
			break;
		case R.id.cancel_button:
			select_image_view.setVisibility(View.GONE);
			finish_button.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	// updates the date in the TextView
    private void updateDisplay() {
        // Month index 0 prints as 1; the trailing space is removed by trim in postInfo.
        birthday.setText(
            new StringBuilder()
        		.append(mYear).append("-")
                    // Month is 0 based so add 1
                    .append(mMonth + 1).append("-")
                    .append(mDay).append(" "));
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DATE_DIALOG_ID:
            dialog = new DatePickerDialog(this,
                        mDateSetListener,
                        mYear, mMonth, mDay);
            break;
        }
        return dialog;
    }
    
    /**
     * 从相册获取
     */
    private void choseHeadImageFromGallery() {
        // ACTION_GET_CONTENT with an image type returns the picked item's URI in the result data,
        // which onActivityResult passes to the cropper.
        Intent intentFromGallery = new Intent();
        // 设置文件类型
        intentFromGallery.setType("image/*");
        intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
    }
    
    /**
     * 从相机获取
     */
    private void choseHeadImageFromCameraCapture() {
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
 
        // 判断存储卡是否可以用，可用进行存储
        if (Util.hasSdcard()) {
            // The output path is given only when storage is available, and onActivityResult crops
            // from the same path only under the same check, so without storage the camera result
            // is not cropped.
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(Environment
                            .getExternalStorageDirectory(), IMAGE_FILE_NAME)));
        }
        startActivityForResult(intentFromCapture, CODE_CAMERA_REQUEST);
    }
    
    /**
     * 处理相册、相机、裁剪及国籍选择的返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	// 用户没有进行有效的设置操作，返回
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
        case CODE_GALLERY_REQUEST:
            cropRawPhoto(data.getData());
            break;
 
        case CODE_CAMERA_REQUEST:
            if (Util.hasSdcard()) {
                File tempFile = new File(
                        Environment.getExternalStorageDirectory(),
                        IMAGE_FILE_NAME);
                cropRawPhoto(Uri.fromFile(tempFile));
            }
            break;
 
        case CODE_RESULT_REQUEST:
            if (data != null) {
                // A crop result without data leaves the avatar unchanged.
                setImageToHeadView(data);
            }
            break;
        case R.id.linearLayout4:
        	// The whole entity is kept because postInfo sends its id, while only its English name
        	// is shown.
        	selectEntity = (NationalityEntity)data.getSerializableExtra("data");
        	selectIndex = data.getIntExtra("selectIndex",0);
        	String english = selectEntity.getEnglish();
        	nationality.setText(english);
        	
        	break;
        }
        // The superclass is called only for results that were not cancelled.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * 裁剪原始的图片
     */
    public void cropRawPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
         // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
 
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", output_X);
        intent.putExtra("outputY", output_Y);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, CODE_RESULT_REQUEST);
    }
    
    /**
     * The rounded copy is only shown; the square bitmap from the cropper is what is written to
     * tempFile for upload.
     */
    private void setImageToHeadView(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
        	isSettingHeadIcon = true;
        	Bitmap photo = extras.getParcelable("data");
        	Bitmap roundBitmap = toRoundBitmap(photo);
        	headImage.setImageBitmap(roundBitmap);
        	head_icon_hint.setVisibility(View.GONE);
        	FileOutputStream outputStream = null;
        	try {
				outputStream = new FileOutputStream(tempFile);
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				photo.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}finally{
				if(outputStream != null){
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
        }
    }
    
    /**
     * 将头像转化为圆形
     * @param bitmap
     * @return
     */
    public Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float roundPx;
        float left,top,right,bottom,dst_left,dst_top,dst_right,dst_bottom;
        // For a tall or square image the top square is kept, not the centre: for 120x200, src is
        // (0,0,120,120).
        if (width <= height) {
            roundPx = width / 2;
            
            left = 0;
            top = 0;
            right = width;
            bottom = width;
            
            height = width;
            
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
        } else {
            // For a wide image the square is centred: for 200x120, roundPx is 60, clip is 40, src
            // is (40,0,160,120) and dst is 120x120; the division is on ints, so 201x120 gives clip
            // 40 and a 121-wide src scaled into the 120-wide dst.
            roundPx = height / 2;
            
            float clip = (width - height) / 2;
            
            left = clip;
            right = width - clip;
            top = 0;
            bottom = height;
            width = height;
            
            dst_left = 0;
            dst_top = 0;
            dst_right = height;
            dst_bottom = height;
        }
        
        Bitmap output = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
 
        final Paint paint = new Paint();
        final Rect src = new Rect((int)left, (int)top, (int)right, (int)bottom);
        final Rect dst = new Rect((int)dst_left, (int)dst_top, (int)dst_right, (int)dst_bottom);
        final RectF rectF = new RectF(dst);
 
        paint.setAntiAlias(true);// 设置画笔无锯齿
 
        // Clears the canvas to transparent so the corners outside the circle stay transparent.
        canvas.drawARGB(0, 0, 0, 0); // 填充整个Canvas
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);// 画圆角矩形,第一个参数为图形显示区域,第二个参数和第三个参数分别是水平圆角半径和垂直圆角半径。
        // SRC_IN keeps bitmap pixels only where the circle was already drawn, so the next draw
        // comes out round.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint); //以Mode.SRC_IN模式合并bitmap和已经draw了的Circle
        return output;
    }
    
    
    /**
     * Set to true just before postInfo and cleared on a Volley error or a non-zero error code; on
     * success the screen finishes instead.
     */
    private boolean isPosting = false;
    /**
     * Reads the fields when called and captures them as finals for getParams: the residence text
     * goes as "livein", the birthday text as "carrer" and the nationality text as "country"; the
     * map then passes through Util.putMap before it is returned.
     */
    private void postInfo(){
    	final String username = editText_name.getText().toString().trim();
    	final String education = editText_school.getText().toString().trim();
    	final String livein = country_tv.getText().toString().trim();
    	final String carrer = birthday.getText().toString().trim();
    	final String country = nationality.getText().toString().trim();
    	// selectEntity is assigned by the nationality result, and checkInfoCompletion requires the
    	// nationality text to be non-empty before this runs.
    	final int country_id = selectEntity.getId();
    	RequestQueue mQueue = WaiGuoApplication.getInstance().getRequestQueue();
    	StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.app-backend.example/user/updateUserinfo",this, this){
    		@Override
    		protected Map<String, String> getParams() throws AuthFailureError {
    			Map<String, String> map = new HashMap<String, String>();
    			map.put("token", WaiGuoApplication.token);
    			map.put("name", username);
    			map.put("sex", String.valueOf(gender));
    			map.put("country", country);
    			map.put("country_id", String.valueOf(country_id));
    			map.put("livein", livein);
    			map.put("edu", education);
    			map.put("carrer", carrer);
    			map.put("avatar", url);
    			// String.valueOf of a double gives "0.0" if no location fix has arrived.
    			map.put("longitude", String.valueOf(longitude));
    			map.put("latitude", String.valueOf(latitude));
    			Util.putMap(map);
    			return map;
    		}
    	};
    	mQueue.add(stringRequest);
    }
    
    /**
     * 上传头像
     */
    private void uploadFile(){
    	// Builds a multipart body with the token, the avatar file, a call time and a signature.
    	RequestParams params = new RequestParams();
    	params.addBodyParameter("token",WaiGuoApplication.token);
    	params.addBodyParameter("file", tempFile);
    	String secretKey = MD5Util.MD5("SIGN_SALT_PLACEHOLDER");
        String currentTime = MD5Util.currentTime();
        params.addBodyParameter("callTime", currentTime);
        // The sign is the MD5 of callTime, token and the hashed key joined by "|" with a trailing
        // "|"; order and separators are part of the hashed string, so changing either changes the
        // sign.
        String sign = MD5Util.MD5(currentTime + "|" + WaiGuoApplication.token + "|" + secretKey + "|");
        params.addBodyParameter("sign", sign);
    	uploadMethod(params,"https://api.app-backend.example/image/upload");
    }
    
    public void uploadMethod(RequestParams params,String uploadHost) {
        // 10000 is passed to the xUtils client as its timeout in milliseconds.
        HttpUtils http = new HttpUtils(10000);
        http.send(HttpRequest.HttpMethod.POST,
                uploadHost,
                params,
                new RequestCallBack<String>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
            	Gson gson = new Gson();
            	// An empty body, a non-zero error code or no URL hides the loading view and tells
            	// of the failure, as a failed upload does.
            	if(!TextUtils.isEmpty(responseInfo.result)){
                	BaseResponse fromJson = gson.fromJson(responseInfo.result, BaseResponse.class);
                	int errorCode = fromJson.getErrorCode();
                	if(errorCode == 0){
                		BaseResponse.UploadData result = fromJson.getResult();
                		url = result.getUrl();
                		if(!TextUtils.isEmpty(url)){
                			// The flag is set before posting, so a second success while a post is
                			// in flight does nothing and the loading view stays up until the post
                			// responds.
                			if(!isPosting){
                				isPosting = true;
                				postInfo();
                			}
                		}else{
                			loading.setVisibility(View.GONE);
                			Util.showToast(context, getString(R.string.image_send_failure));
                		}
                		// Returning here skips the shared failure toast below, which is reached
                		// only on an empty body or a non-zero error code.
                		return;
                	}
                }
                loading.setVisibility(View.GONE);
                Util.showToast(context, getString(R.string.image_send_failure));
            }

            @Override
            public void onFailure(HttpException error, String msg) {
            	System.out.println("msg--->"+msg);
            	// Transport failures take the same visible path as a rejected upload: loading
            	// hidden and the failure toast shown.
            	loading.setVisibility(View.GONE);
            	Util.showToast(context, getString(R.string.image_send_failure));
            }
        });
    }
    
    private void showAnimation(){
    	// Starts the slide-in only when the panel is hidden, so repeated taps on the avatar do not
    	// restart it.
    	if(select_image_view.getVisibility() == View.GONE){
    		Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.select_image_anim_in);
    		select_image_view.startAnimation(slideIn);
    		select_image_view.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Fills the country column from every region in file order and the other two columns through
     * notification for the stored indexes, then drops the popup below the anchor view. Item taps
     * update the index and name fields at once, so cancel closes without writing the residence
     * text but keeps those choices for the next opening.
     */
    private void showPopupWindow(View view,final ArrayList<CountryRegion> countryRegions) {
		 //一个自定义的布局，作为显示的内容
		final ArrayList<String> countryList = new ArrayList<String>();
		final ArrayList<String> stateList = new ArrayList<String>();
		final ArrayList<String> cityList = new ArrayList<String>();
		// Reset here and then recomputed by notification for the current country.
		isStateNull = false;
		int[] location = new int[2];
		view.getLocationInWindow(location);
		Iterator<CountryRegion> iterator = countryRegions.iterator();
		while(iterator.hasNext()){
			CountryRegion country = iterator.next();
			countryList.add(country.getName());
		}
		
		// Needs a non-empty region list, since selectCountry starts at 0.
		countryRegion = countryRegions.get(selectCountry);
		notification(stateList, cityList);
		
		View contentView = LayoutInflater.from(context).inflate(R.layout.setting_pop_window, null);
		final ListView listView1 = (ListView)contentView.findViewById(R.id.listView1);
		final ListView listView2 = (ListView)contentView.findViewById(R.id.listView2);
		final ListView listView3 = (ListView)contentView.findViewById(R.id.listView3);
		
		final PopWindowAdapter adapter1 = new PopWindowAdapter(countryList, context,true);
		final PopWindowAdapter adapter2 = new PopWindowAdapter(stateList, context,true);
		final PopWindowAdapter adapter3 = new PopWindowAdapter(cityList, context,true);
		
		// Each adapter receives the stored index for its column, and each list is then scrolled to
		// that row.
		adapter1.notifyDataSetChanged(selectCountry);
		adapter2.notifyDataSetChanged(selectState);
		adapter3.notifyDataSetChanged(selectCity);
		
		listView1.setAdapter(adapter1);
		listView2.setAdapter(adapter2);
		listView3.setAdapter(adapter3);
		
		listView1.setSelection(selectCountry);
		listView2.setSelection(selectState);
		listView3.setSelection(selectCity);
		
		Button cancel = (Button)contentView.findViewById(R.id.cancel);
		Button save = (Button)contentView.findViewById(R.id.save);
		
		// Fills the space from the anchor's top down to 30dp above the screen bottom: with a
		// 1920px screen, the anchor at y 600 and 30dp converting to 90px, the height is 1230.
		int height = Util.getScreenHeight(context) - location[1] - Util.dip2px(context, 30);
		// 创建一个PopupWindow
		// 参数1：contentView 指定PopupWindow的内容
		// 参数2：width 指定PopupWindow的width
		// 参数3：height 指定PopupWindow的height
		final PopupWindow popupWindow = new PopupWindow(contentView, RelativeLayout.LayoutParams.MATCH_PARENT, height, true);
		
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i("popup", "onTouch : ");
				//这里如果返回true的话，touch事件将被拦截
				//拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
				return false;
			}
		});
		
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Choosing a different country resets state and city to the first rows and
				// rebuilds both lists; a country with no states clears both names.
				if(selectCountry != position){
					countryRegion = countryRegions.get(position);
					country_name = countryList.get(position);
					ArrayList<State> states = countryRegion.getStates();
					selectCountry = position;
					selectState = 0;
					selectCity = 0;
					notification(stateList, cityList);
					adapter1.notifyDataSetChanged(selectCountry);
					adapter2.notifyDataSetChanged(selectState);
					adapter3.notifyDataSetChanged(selectCity);
					listView2.setSelection(selectState);
					listView3.setSelection(selectCity);
					// When the state column holds city names, the city name is cleared and
					// state_name takes the first of those city names.
					if(isStateNull){
						city_name = "";
					}
					if(states!=null&&!states.isEmpty()){
						if(!stateList.isEmpty()){
							state_name = stateList.get(selectState);
						}
						if(!cityList.isEmpty()){
							city_name = cityList.get(selectCity);
						}
					}else{
						state_name = "";
						city_name = "";
					}
				}
			}

			
		});
		
		listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A new state resets the city to the first row and rebuilds the city list; tapping
				// the current state changes nothing.
				if(selectState != position){
					selectState = position;
					selectCity = 0;
					state_name = stateList.get(position);
					notification(stateList, cityList);
					adapter2.notifyDataSetChanged(selectState);
					adapter3.notifyDataSetChanged(selectCity);
					listView3.setSelection(selectCity);
					if(isStateNull){
						city_name = "";
					}
					if(!cityList.isEmpty()){
						city_name = cityList.get(selectCity);
					}
				}
			}
		});
		
		listView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Unlike the other columns, a tap on the already selected city still rewrites the
				// name and the adapter's index.
				selectCity = position;
				city_name = cityList.get(position);
				adapter3.notifyDataSetChanged(selectCity);
			}
		});
		
		//设置取消/保存按钮点击事件
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Names are re-read from the current indexes; the text keeps only the non-empty
				// tail, so country A, state B and city C give "A•B•C", while a country whose
				// single state is unnamed gives "A•X", with X taken from the state column.
				if(!countryList.isEmpty()){
					country_name = countryList.get(selectCountry);
					if(!stateList.isEmpty()){
						state_name = stateList.get(selectState);
					}
					if(!cityList.isEmpty()){
						city_name = cityList.get(selectCity);
					}
					if(!TextUtils.isEmpty(city_name)){
						country_tv.setText(country_name + "•" + state_name + "•" + city_name);
					}else if(!TextUtils.isEmpty(state_name)){
						country_tv.setText(country_name + "•" + state_name);
					}else if(!TextUtils.isEmpty(country_name)){
						country_tv.setText(country_name);
					}
				}
				popupWindow.dismiss();
			}
		});
		
		// A background drawable is set so that outside touches and the back key dismiss the window
		// on platform versions that need one for this.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		
		// 设置好参数之后再show
		popupWindow.showAsDropDown(view);
	}
    
    /**
     * Rebuilds both lists from countryRegion in place, so the adapters that hold these same lists
     * see the new contents. Unnamed states add their cities to the state column, and only when the
     * last state is named is the city column filled from the state at selectState.
     */
    private void notification(final ArrayList<String> stateList,final ArrayList<String> cityList){
		ArrayList<State> states = countryRegion.getStates();
		stateList.clear();
		cityList.clear();
		isStateNull = true;
		Iterator<State> iterator;
		
		// Needs getStates to return a list; an empty list leaves both columns empty and
		// isStateNull true.
		iterator = states.iterator();
		while(iterator.hasNext()){
			State state = iterator.next();
			String stateName = state.getName();
			if (TextUtils.isEmpty(stateName)) {
				isStateNull = true;
				ArrayList<City> cities = state.getCities();
				Iterator<City> iterator2 = cities.iterator();
				while(iterator2.hasNext()){
					City citie = iterator2.next();
					String citieName = citie.getName();
					stateList.add(citieName);
				}
			}else{
				stateList.add(stateName);
				isStateNull = false;
			}
		}
		if(!isStateNull){
			// selectState indexes the full states list, so it must be in range for this country;
			// callers reset it to 0 on every country change.
			currentState = states.get(selectState);
			ArrayList<City> cities = currentState.getCities();
			Iterator<City> iterator2= cities.iterator();
			while(iterator2.hasNext()){
				City citie = iterator2.next();
				String citieName = citie.getName();
				cityList.add(citieName);
			}
		}
	}
    
    private void initLocation(){
    	LocationClientOption option = new LocationClientOption();
    	// The later setIsNeedAddress(true) overrides this false, so address data is requested.
    	option.setIsNeedAddress(false);
    	option.setOpenGps(true);//启动GPS数据
    	option.setLocationNotify(true);//设置GPS坐标提醒
    	option.setIgnoreKillProcess(true);
    	option.setIsNeedAddress(true);	//反编码地址信息
    	mLocationClient.setLocOption(option);
    }
  //实现BDLocationListener接口，接收异步返回的定位结果
  public class MyLocationListener implements BDLocationListener {
      @Override
      public void onReceiveLocation(BDLocation location) {
    	  latitude = location.getLatitude();
    	  longitude = location.getLongitude();
    	  String country = location.getCountry();
    	  String city = location.getCity();
    	  if(country_tv != null){
    		  country_tv.setText(country + "•" + city);
    	  }
      }
  }
}

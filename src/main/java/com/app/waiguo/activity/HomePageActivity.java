/*
 * Shows a user's profile page: onCreate posts a homepage request, and its JSON reply fills the
 * header fields, the learning and spoken language rows, and rows of visitor and friend avatars.
 * Every Volley reply goes to the single onResponse, which picks its branch from the shared type
 * field; each request's success lambda sets type first so the matching branch runs. On another
 * user's page the replies chain: homepage, then friend status, then a recent-visit post, and the
 * status drives the add button. The record icon either opens an upload dialog on one's own page or
 * toggles MediaPlayer playback of the stored voice URL.
 */
package com.app.waiguo.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.BaseResponse;
import com.app.waiguo.data.GoodLanguage;
import com.app.waiguo.data.HomeFriendsEntity;
import com.app.waiguo.data.HomePageEntity;
import com.app.waiguo.data.HomePageResponse;
import com.app.waiguo.data.Info;
import com.app.waiguo.data.Learning;
import com.app.waiguo.data.StatusEntity;
import com.app.waiguo.data.StatusResponse;
import com.app.waiguo.data.VisitsEntity;
import com.app.waiguo.data.VisitsUserinfoEntity;
import com.app.waiguo.util.BitmapCache;
import com.app.waiguo.util.Util;
import com.app.waiguo.view.MyCustomDialog;
import com.app.waiguo.view.MyCustomDialog.OnCustomDialogListener;
import com.app.waiguo.view.RoundAngleImageView;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("ResourceAsColor")
public class HomePageActivity extends BaseActivity implements Listener<String>,
		ErrorListener, OnClickListener {

	private ImageView country_icon;
	private TextView country;
	private TextView city;

	private ImageView head_icon;
	private TextView name;
	private TextView sex;
	private TextView saying;
	private TextView profession;
	private TextView education;

	private RelativeLayout visits_title;
	private RelativeLayout friends_title;
	private LinearLayout visits;
	private LinearLayout friends;
	private LinearLayout groups;

	private LinearLayout learn_layout1;
	private LinearLayout learn_layout2;
	private LinearLayout learn_layout3;
	/**
	 * The three learning rows, filled by index in setDataByUI; at most three distinct languages
	 * are shown because the loop is capped at this array's length.
	 */
	private LinearLayout[] learnViews = new LinearLayout[3];

	private HorizontalScrollView learn_scrollView1;
	private HorizontalScrollView learn_scrollView2;
	private HorizontalScrollView learn_scrollView3;
	/**
	 * Parallel to learnViews: index i scroll view is made visible only when row i gets content, so
	 * unused rows stay as the layout defines them.
	 */
	private HorizontalScrollView[] learnScrollViews = new HorizontalScrollView[3];

	private TextView text_good1;
	private TextView text_good2;
	private TextView text_good3;
	/**
	 * Spoken-language names and their level labels below share indices, so goodViews[i] and
	 * typeViews[i] always describe the same language.
	 */
	private TextView[] goodViews = new TextView[3];

	private TextView text_type1;
	private TextView text_type2;
	private TextView text_type3;
	private TextView[] typeViews = new TextView[3];

	/**
	 * Kept after rendering so onClick can map a tapped avatar's view id (its list index) back to
	 * the user entry.
	 */
	private ArrayList<VisitsEntity> visits2;
	private ArrayList<HomeFriendsEntity> friends2;

	private RequestQueue mQueue;
	private ImageLoader mImageLoader;
	/**
	 * Used both as the tag on avatar views and as a type value; VISITS equals 1, which is the
	 * homepage branch of onResponse.
	 */
	public final int VISITS = 1;
	public final int FRIENDS = 2;
	/**
	 * Selects the onResponse branch: 1 homepage, 2 friend request sent, 3 friend status, 4 agree
	 * reply, 0 and 5 match no case so those replies are not processed.
	 */
	private int type;
	/**
	 * Set by the homepage reply; click handlers return early while it is null, since every
	 * follow-up request reads its id, name or voice.
	 */
	private HomePageEntity homePageEntity;
	private Context context;
	private boolean isMySelf;
	private String friendUid;

	/**
	 * Friend status code from the status reply, read by updataButtonStatus and by the add button's
	 * click branch; it stays 0 until a status arrives.
	 */
	private int status;

	private TextView browse_more;
	private TextView group_more;
	private TextView friend_more;

	private Button add_button;
	private ImageView record_play_icon;
	private MediaPlayer mPlayer;
	/**
	 * True only between a successful start and stop; stop dereferences mPlayer, so callers check
	 * this flag before calling it.
	 */
	private boolean isPlay;
	private ImageView imageView_friend_more;
	private ImageView imageView_browse_more;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WaiGuoApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home_page);
		context = this;
		// When the uid extra is present it names the profile to show; isMySelf is derived by
		// comparing it with the logged-in uid.
		if (getIntent().hasExtra("uid")) {
			friendUid = getIntent().getStringExtra("uid");
		}
		if (WaiGuoApplication.uid == Integer.parseInt(friendUid)) 
			isMySelf = true;
		
		// The homepage lambda also sets type, so this only matters for the initial state.
		type = VISITS;
		mQueue = WaiGuoApplication.getInstance().getRequestQueue();
		mImageLoader = new ImageLoader(mQueue, new BitmapCache());
		// Runs after isMySelf is known because initView hides the see-more links on other users'
		// pages.
		initView();
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://api.langapp.example/user/homepage", response -> { type = VISITS; onResponse(response); }, this) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				// Own page sends the logged-in uid, another page sends friendUid; if neither holds
				// only Util.putMap adds entries. Util.putMap runs last so it sees every other
				// parameter.
				if (isMySelf) {
					map.put("token", WaiGuoApplication.token);
					map.put("uid", String.valueOf(WaiGuoApplication.uid));
				} else if (!TextUtils.isEmpty(friendUid)) {
					map.put("uid", friendUid);
					map.put("token", WaiGuoApplication.token);
				}
				Util.putMap(map);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	private void initView() {

		record_play_icon = (ImageView) findViewById(R.id.record_play_icon);

		city = (TextView) findViewById(R.id.city);
		country = (TextView) findViewById(R.id.country);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.homepage_title);
		findViewById(R.id.back).setOnClickListener(this);
		country_icon = (ImageView) findViewById(R.id.country_icon);
		head_icon = (ImageView) findViewById(R.id.head_icon);
		name = (TextView) findViewById(R.id.name);
		sex = (TextView) findViewById(R.id.sex);
		saying = (TextView) findViewById(R.id.saying);
		profession = (TextView) findViewById(R.id.profession);
		education = (TextView) findViewById(R.id.education);
		visits_title = (RelativeLayout) findViewById(R.id.visits_title);
		friends_title = (RelativeLayout) findViewById(R.id.friends_title);
		visits = (LinearLayout) findViewById(R.id.visits);
		friends = (LinearLayout) findViewById(R.id.friends);
		groups = (LinearLayout) findViewById(R.id.groups);
		add_button = (Button) findViewById(R.id.add_button);
		add_button.setOnClickListener(this);
		record_play_icon.setOnClickListener(this);

		// 学习语言
		learn_layout1 = (LinearLayout) findViewById(R.id.learn_layout1);
		learn_layout2 = (LinearLayout) findViewById(R.id.learn_layout2);
		learn_layout3 = (LinearLayout) findViewById(R.id.learn_layout3);
		learnViews[0] = learn_layout1;
		learnViews[1] = learn_layout2;
		learnViews[2] = learn_layout3;
		learn_scrollView1 = (HorizontalScrollView) findViewById(R.id.learn_scrollView1);
		learn_scrollView2 = (HorizontalScrollView) findViewById(R.id.learn_scrollView2);
		learn_scrollView3 = (HorizontalScrollView) findViewById(R.id.learn_scrollView3);

		learnScrollViews[0] = learn_scrollView1;
		learnScrollViews[1] = learn_scrollView2;
		learnScrollViews[2] = learn_scrollView3;

		// 擅长语言
		text_good1 = (TextView) findViewById(R.id.text_good1);
		text_good2 = (TextView) findViewById(R.id.text_good2);
		text_good3 = (TextView) findViewById(R.id.text_good3);
		goodViews[0] = text_good1;
		goodViews[1] = text_good2;
		goodViews[2] = text_good3;

		// 语言水平
		text_type1 = (TextView) findViewById(R.id.text_type1);
		text_type2 = (TextView) findViewById(R.id.text_type2);
		text_type3 = (TextView) findViewById(R.id.text_type3);
		typeViews[0] = text_type1;
		typeViews[1] = text_type2;
		typeViews[2] = text_type3;

		// 查看更多
		browse_more = (TextView) findViewById(R.id.browse_more);
		browse_more.setOnClickListener(this);
		friend_more = (TextView) findViewById(R.id.friend_more);
		friend_more.setOnClickListener(this);
		group_more = (TextView) findViewById(R.id.group_more);
		group_more.setOnClickListener(this);
		imageView_friend_more = (ImageView) findViewById(R.id.imageView_friend_more);
		imageView_browse_more = (ImageView) findViewById(R.id.imageView_browse_more);

		// On another user's page the recent-visitor and friend lists cannot be opened, so both
		// links and their arrow icons are removed.
		if (!isMySelf) {
			browse_more.setVisibility(View.GONE);
			friend_more.setVisibility(View.GONE);
			imageView_friend_more.setVisibility(View.GONE);
			imageView_browse_more.setVisibility(View.GONE);
		}

	}

	// 数据
	private void setDataByUI(HomePageEntity homePageEntity) {
		// A user cannot befriend themselves, so the add button is hidden on one's own page.
		if (isMySelf) {
			add_button.setVisibility(View.GONE);
		}
		String country1 = homePageEntity.getCountry();
		String countryIcon = Util.getCountryIcon(context, country1);

		// 国家icon
		if (!TextUtils.isEmpty(countryIcon)) {
			// Zero default and error resources mean the view shows nothing until the image arrives
			// and stays unchanged if loading fails.
			ImageListener listener = ImageLoader.getImageListener(country_icon,
					0, 0);
			mImageLoader.get(countryIcon, listener);
		}
		// 头像
		String avatar = homePageEntity.getAvatar();
		if (!TextUtils.isEmpty(avatar)) {
			ImageListener listener = ImageLoader.getImageListener(head_icon, 0,
					0);
			mImageLoader.get(avatar, listener);
		}

		// 姓名
		name.setText(homePageEntity.getName());
		// 签名
		String saying1 = homePageEntity.getSaying();
		// Empty or missing signatures fall back to a default string resource rather than leaving
		// the line blank.
		if (TextUtils.isEmpty(saying1)) {
			saying1 = context.getString(R.string.saying);
		}
		saying.setText(saying1);
		// 职业
		profession.setText(homePageEntity.getCarrer());
		// 教育程度
		education.setText(homePageEntity.getEdu());
		city.setText(homePageEntity.getCity());
		country.setText(country1);
		int sex1 = homePageEntity.getSex();
		// Only 1 maps to the male label; every other value, including 0, shows the female label.
		if (sex1 == 1) {
			sex.setText(getString(R.string.setting_user_man));
		} else {
			sex.setText(getString(R.string.setting_user_woman));
		}
		// 学习语言和语言水平
		ArrayList<Learning> learningLang = homePageEntity.getLearningLang();

		// Groups the flat list by lang_id: each entry in learnings holds one language and all its
		// Info objectives. Example with ids [2,3,2]: at i=0 the inner loop finds index 2, adds its
		// Info, removes it and steps j back, so size drops to 2; result is [2:{info0,info2},
		// 3:{info1}]. The removal changes the list held by homePageEntity.
		ArrayList<Learning> learnings = new ArrayList<Learning>();// 处理后学习语言
		if (learningLang != null) {

			int size = learningLang.size();
			for (int i = 0; i < size; i++) {
				Learning learning1 = learningLang.get(i);
				int lang_id1 = learning1.getLang_id();

				Learning temp = new Learning();
				ArrayList<Info> objectives = new ArrayList<Info>();

				temp.setLang_id(lang_id1);

				objectives.clear();
				objectives.add(learning1.getInfo());

				for (int j = i + 1; j < size; j++) {
					Learning learning2 = learningLang.get(j);
					int lang_id2 = learning2.getLang_id();
					if (lang_id1 == lang_id2) {

						objectives.add(learning2.getInfo());

						// Removing at j shifts later entries left, so j-- revisits the same index
						// and size-- keeps both loops inside the shrunk list.
						learningLang.remove(j--);
						size--;
					}
				}
				temp.setObjectives(objectives);

				learnings.add(temp);
			}

			// 计算后
			int size3 = learnings.size();
			if (size3 > learnViews.length) {
				size3 = learnViews.length;
			}

			for (int i = 0; i < size3; i++) {

				// One params object serves the language label and all its target labels in this
				// row, each getting a 5dp right margin.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				int right = Util.dip2px(context, 5);
				params.rightMargin = right;

				Learning learning2 = learnings.get(i);
				int language_id = learning2.getLang_id();
				String languageName = Util.getLanguageName(context, language_id);
				ArrayList<Info> infos = learning2.getObjectives();

				int infosSize = infos.size();

				TextView languageLabel = new TextView(context);
				languageLabel.setText(languageName);
				languageLabel.setBackgroundResource(R.drawable.shape_textview_cart_red);
				languageLabel.setLayoutParams(params);
				languageLabel.setPadding(right, 0, right, 0);
				languageLabel.setTextColor(Color.parseColor("#F36E6F"));

				// Row i shows the language name in red outline followed by one white label per
				// objective; views are only added, so calling this method twice would duplicate
				// them.
				learnScrollViews[i].setVisibility(View.VISIBLE);
				learnViews[i].addView(languageLabel);

				for (int j = 0; j < infosSize; j++) {

					Info info = infos.get(j);

					TextView targetLabel = new TextView(context);
					targetLabel.setText(info.getName());
					targetLabel.setBackgroundResource(R.drawable.my_language_frame3);
					targetLabel.setLayoutParams(params);
					targetLabel.setPadding(right, 0, right, 0);
					targetLabel.setTextColor(Color.parseColor("#ffffff"));

					learnViews[i].addView(targetLabel);

				}
			}
		}

		// 擅长语言
		ArrayList<GoodLanguage> goodAt = homePageEntity.getGoodAt();
		if (goodAt != null) {

			int size = goodAt.size();

			// Only the first three spoken languages are shown; extra entries are ignored.
			if (size > goodViews.length) {
				size = goodViews.length;
			}

			for (int i = 0; i < size; i++) {
				GoodLanguage goodLanguage = goodAt.get(i);
				int lang_id = goodLanguage.getLang_id();
				int lang_level = goodLanguage.getLang_level();
				String languageName = Util.getLanguageName(context, lang_id);
				String langLevel = Util.getLangLevelName(context, lang_level);

				goodViews[i].setText(languageName);
				typeViews[i].setText(langLevel);
				goodViews[i].setVisibility(View.VISIBLE);
				typeViews[i].setVisibility(View.VISIBLE);
			}

		}

		// 最近访问用户
		visits2 = homePageEntity.getVisits();

		// Visitors become 40dp round avatars with a 5dp gap; an empty list hides both the row and
		// its title.
		if (!visits2.isEmpty()) {
			for (int i = 0; i < visits2.size(); i++) {

				VisitsEntity visitsEntity = visits2.get(i);
				VisitsUserinfoEntity userinfo = visitsEntity.getUserinfo();
				String avatar2 = userinfo.getAvatar();
				RoundAngleImageView visit_head_icon = new RoundAngleImageView(
						context);
				LayoutParams layoutParams = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				int iconSize = Util.dip2px(context, 40);
				int margin = Util.dip2px(context, 5);

				layoutParams.width = iconSize;
				layoutParams.height = iconSize;
				layoutParams.rightMargin = margin;

				if (!TextUtils.isEmpty(avatar2)) {
					ImageListener listener = ImageLoader.getImageListener(
							visit_head_icon, 0, 0);
					// Passing iconSize as max width and height lets the loader scale the bitmap
					// down to the avatar size.
					mImageLoader.get(avatar2, listener, iconSize, iconSize);
				}
				visit_head_icon.setLayoutParams(layoutParams);
				visits.addView(visit_head_icon);
				// The view id is the list index and the tag marks the list, so onClick's default
				// branch can find the entry; these ids are not resource ids.
				visit_head_icon.setId(i);
				visit_head_icon.setTag(VISITS);
				visit_head_icon.setOnClickListener(this);

			}
		} else {
			visits.setVisibility(View.GONE);
			visits_title.setVisibility(View.GONE);
		}
		// 我的好友
		friends2 = homePageEntity.getFriends();

		// Same layout as the visitor row, but tagged FRIENDS so a tap looks up friends2 instead of
		// visits2.
		if (!friends2.isEmpty()) {
			for (int i = 0; i < friends2.size(); i++) {
				HomeFriendsEntity homeFriendsEntity = friends2.get(i);
				VisitsUserinfoEntity userinfo = homeFriendsEntity.getUserinfo();
				String avatar2 = userinfo.getAvatar();
				RoundAngleImageView visit_head_icon = new RoundAngleImageView(
						context);
				LayoutParams layoutParams = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

				int iconSize = Util.dip2px(context, 40);
				int margin = Util.dip2px(context, 5);

				layoutParams.width = iconSize;
				layoutParams.height = iconSize;
				layoutParams.rightMargin = margin;

				if (!TextUtils.isEmpty(avatar2)) {
					ImageListener listener = ImageLoader.getImageListener(
							visit_head_icon, 0, 0);
					mImageLoader.get(avatar2, listener, iconSize, iconSize);
				}
				visit_head_icon.setLayoutParams(layoutParams);
				friends.addView(visit_head_icon);
				visit_head_icon.setId(i);
				visit_head_icon.setTag(FRIENDS);
				visit_head_icon.setOnClickListener(this);
			}
		} else {
			friends.setVisibility(View.GONE);
			friends_title.setVisibility(View.GONE);
		}

	}

	/**
	 * Maps status to the add button: -5 shows it as is, -2 a grey unclickable blacklist label, 0 a
	 * grey unclickable applied label, 1 a red send-message label, 9 a green agree label. Any other
	 * value leaves the button untouched.
	 */
	private void updataButtonStatus() {
		switch (status) {
		case -5:// 无操作过或拒绝
			add_button.setVisibility(View.VISIBLE);
			break;
		case -2:// 加入黑名单
			add_button.setText(getString(R.string.add_black));
			add_button.setBackgroundColor(Color.parseColor("#BEBEBE"));
			add_button.setVisibility(View.VISIBLE);

			add_button.setClickable(false);
			break;
		case 0:// 申请好友
			add_button.setText(getString(R.string.has_application));
			add_button.setBackgroundColor(Color.parseColor("#BEBEBE"));
			add_button.setClickable(false);
			add_button.setVisibility(View.VISIBLE);
			break;
		case 1:// 已经是好友 ---发消息，聊天

			add_button.setText(getString(R.string.send_msg));
			add_button.setBackgroundColor(Color.parseColor("#F36E6F"));
			add_button.setVisibility(View.VISIBLE);

			break;
		case 9:// 等待同意
			add_button.setText(getString(R.string.agree));
			add_button.setBackgroundColor(Color.parseColor("#57BCA1"));
			add_button.setVisibility(View.VISIBLE);
			break;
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
		// stop dereferences mPlayer, so it is only called while playback is active.
		if (isPlay)
			stop();
	}

	@Override
	public void onErrorResponse(VolleyError error) {

	}

	@Override
	public void onResponse(String response) {
		Gson gson = new Gson();
		switch (type) {
		case 1:// 主页信息
			// Any parse or rendering exception here is caught and dropped, which also skips the
			// status request below.
			try {
				HomePageResponse homePageResponse = gson.fromJson(response,
						HomePageResponse.class);
				homePageEntity = homePageResponse.getResult();
				int errorCode = homePageResponse.getErrorCode();
				if (errorCode == 0)
					setDataByUI(homePageEntity);
				// The status request sends the logged-in uid as friendUid and the viewed user as
				// uid; its reply lands in case 3.
				if (!isMySelf) {
					type = 3;
					StringRequest statusRequest = new StringRequest(
							Method.POST, "https://api.langapp.example/friend/status", answer -> { type = 3; onResponse(answer); }, this) {
						@Override
						protected Map<String, String> getParams()
								throws AuthFailureError {
							Map<String, String> map = new HashMap<String, String>();
							map.put("token", WaiGuoApplication.token);
							map.put("friendUid",
									String.valueOf(WaiGuoApplication.uid));
							map.put("uid", friendUid);

							Util.putMap(map);
							return map;
						}
					};
					mQueue.add(statusRequest);
				}
			} catch (Exception e) {
			}
			break;
		case 2:// set好友
			BaseResponse baseResponse = gson.fromJson(response,
					BaseResponse.class);
			int errorCode2 = baseResponse.getErrorCode();
			// A successful friend request turns the button into the same grey, unclickable applied
			// state as status 0.
			if (errorCode2 == 0) {
				add_button.setText(getString(R.string.has_application));
				add_button.setBackgroundColor(Color.parseColor("#BEBEBE"));
				add_button.setVisibility(View.VISIBLE);
				add_button.setClickable(false);
			}
			break;
		case 3:// 好友状态
			StatusResponse statusResponse = gson.fromJson(response,
					StatusResponse.class);
			int errorCode = statusResponse.getErrorCode();
			if (errorCode == 0) {
				StatusEntity statusEntity = statusResponse.getResult();
				if (statusEntity != null) {
					status = statusEntity.getStatus();
					// A pending request (0) is split by who the entity's uid names: if it is the
					// logged-in uid the status becomes 9 and the button offers agreement,
					// otherwise it stays 0 and shows applied.
					if (status == 0) {
						int from = statusEntity.getUid();
						if (from == WaiGuoApplication.uid) {// 他人申请
							status = 9;
						} else {
							status = 0;// 自己申请
						}
					}
					updataButtonStatus();
				}
			}

			// After the status, the visit is recorded with the viewed user's id as vid; type 0 has
			// no branch, so that reply is not processed.
			if (!isMySelf) {
				type = 0;
				StringRequest friendsRequest = new StringRequest(Method.POST,
						"https://api.langapp.example/friend/addrecent", answer -> { type = 0; onResponse(answer); }, this) {
					@Override
					protected Map<String, String> getParams()
							throws AuthFailureError {
						Map<String, String> map = new HashMap<String, String>();
						map.put("token", WaiGuoApplication.token);
						int id = homePageEntity.getId();
						map.put("vid", String.valueOf(id));
						Util.putMap(map);
						return map;
					}
				};
				mQueue.add(friendsRequest);
			}
			break;
		case 4:// unblack
			BaseResponse baseResponse3 = gson.fromJson(response,
					BaseResponse.class);
			int errorCode3 = baseResponse3.getErrorCode();
			// A successful agree call makes the users friends, so the button switches to the
			// send-message state.
			if (errorCode3 == 0) {
				status = 1;
				updataButtonStatus();
			}
			break;


		}

	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.add_button:
			if (homePageEntity == null)
				break;
			// Status 1 opens chat, 9 sends the agree request (reply in case 4), and every other
			// value, including -5, -2 and 0, sends a new friend request whose reply lands in case
			// 2.
			switch (status) {
			case 1:
				intent = new Intent(context, ChatActivity.class);
				intent.putExtra("friendId", friendUid);
				intent.putExtra("name", homePageEntity.getName());
				startActivity(intent);
				break;
			case 9:// agree
				type = 4;
				StringRequest friendsRequest = new StringRequest(Method.POST,
						"https://api.langapp.example/friend/unblack", response -> { type = 4; onResponse(response); }, this) {
					@Override
					protected Map<String, String> getParams()
							throws AuthFailureError {
						Map<String, String> map = new HashMap<String, String>();
						int id = homePageEntity.getId();
						map.put("token", WaiGuoApplication.token);
						map.put("friendUid", String.valueOf(id));
						Util.putMap(map);
						return map;
					}
				};
				mQueue.add(friendsRequest);
				break;
			default:// 申请为好友 0
				type = 2;
				StringRequest set = new StringRequest(Method.POST,
						"https://api.langapp.example/friend/set", response -> { type = 2; onResponse(response); }, this) {
					@Override
					protected Map<String, String> getParams()
							throws AuthFailureError {
						Map<String, String> map = new HashMap<String, String>();
						int id = homePageEntity.getId();
						map.put("token", WaiGuoApplication.token);
						map.put("friendId", String.valueOf(id));
						map.put("msg", getString(R.string.msg));
						Util.putMap(map);
						return map;
					}
				};
				mQueue.add(set);
				break;
			}
			break;

		case R.id.record_play_icon:// 播放录音
			if (homePageEntity == null)
				break;
			// On one's own page the icon opens a dialog seeded with the current voice URL; the
			// dialog's callback posts the new URL, and its type 5 reply has no branch.
			if (isMySelf) {// 上传
				MyCustomDialog dialog = new MyCustomDialog(this,
						new OnCustomDialogListener() {
							@Override
							public void back(final String url) {
								type = 5;
								StringRequest voiceRequest = new StringRequest(
										Method.POST,
										"https://api.langapp.example/user/updateUserinfo",
										response -> { type = 5; onResponse(response); },
										HomePageActivity.this) {
									@Override
									protected Map<String, String> getParams()
											throws AuthFailureError {
										Map<String, String> map = new HashMap<String, String>();
										map.put("token",
												WaiGuoApplication.token);
										map.put("voice", url);
										Util.putMap(map);
										return map;
									}
								};
								mQueue.add(voiceRequest);

							}
						}, homePageEntity.getVoice());

				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.show();
			} else {// 播放
				String voice = homePageEntity.getVoice();
				if (!TextUtils.isEmpty(voice)) {
					// On another user's page the icon toggles: start when idle, stop when playing;
					// an empty voice URL only shows a toast.
					if (!isPlay) {
						start(homePageEntity.getVoice());
					} else {
						stop();
					}
				} else {
					Util.showToast(context, getString(R.string.no_record));
				}

			}
			break;

		case R.id.browse_more:// 查看更多
			intent = new Intent(context, LatelyBrowseActivity.class);
			startActivity(intent);
			break;
		case R.id.group_more:// 查看更多

			break;
		case R.id.friend_more:// 查看更多
			intent = new Intent(context, MyFriendActivity.class);
			startActivity(intent);
			break;
		case R.id.back:// 返回
			finish();
			break;

		default:
			// Only the avatar views added in setDataByUI reach this branch; their Integer tag
			// picks the list and their id is the index. Each tap opens a new HomePageActivity for
			// that user, which derives isMySelf from uid and does not read the isMySelf extra.
			int tag = (Integer) v.getTag();
			switch (tag) {
			case VISITS:
				VisitsEntity visitsEntity = visits2.get(v.getId());
				VisitsUserinfoEntity userinfo = visitsEntity.getUserinfo();
				int id = userinfo.getId();
				intent = new Intent(this, HomePageActivity.class);
				intent.putExtra("uid", String.valueOf(id));
				intent.putExtra("isMySelf", false);
				startActivity(intent);
				break;
			case FRIENDS:
				HomeFriendsEntity homeFriendsEntity = friends2.get(v.getId());
				VisitsUserinfoEntity h_userinfo = homeFriendsEntity
						.getUserinfo();

				int h_id = h_userinfo.getId();
				intent = new Intent(this, HomePageActivity.class);
				intent.putExtra("uid", String.valueOf(h_id));
				intent.putExtra("isMySelf", false);
				startActivity(intent);
				break;
			}

			break;
		}
	}

	/**
	 * 播放录音
	 */
	public void start(String recordPatch) {
		try {
			// mPlayer is null here whenever isPlay is false because stop releases and clears it,
			// so each playback gets a fresh player.
			if (mPlayer == null) {
				mPlayer = new MediaPlayer();
			}
			mPlayer.setDataSource(recordPatch);
			// prepare loads the stream synchronously on the calling thread before start; any
			// failure is swallowed, leaving isPlay false and the icon unchanged.
			mPlayer.prepare();
			mPlayer.start();
			isPlay = true;
			record_play_icon.setImageResource(R.drawable.playing_now);
			// On completion the player is released through stop, so the next tap builds a new one.
			mPlayer.setOnCompletionListener(new OnCompletionListener() {
				// 播放完成关闭
				@Override
				public void onCompletion(MediaPlayer mp) {
					record_play_icon.setImageResource(R.drawable.record_play_icon);
					stop();
					isPlay = false;
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * 停止录音播放
	 */
	public void stop() {
		record_play_icon.setImageResource(R.drawable.record_play_icon);
		// Requires a live mPlayer; after release the field is cleared so start creates a new
		// player.
		mPlayer.stop();
		mPlayer.release();
		mPlayer = null;
		isPlay = false;
	}

}

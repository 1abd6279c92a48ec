/*
 * A search-filter screen for finding friends. The user either types free text or picks languages
 * to learn and speak well, a language level, a gender, a nationality and a country/state/city
 * location. Language and nationality picks come back from other screens through onActivityResult;
 * level and gender use a one-column popup; location uses a three-column popup built from regions
 * parsed from LocList.xml. The location popup and notification share countryRegion, the
 * selectCountry/selectState/selectCity indexes and the name fields. putData turns whatever fields
 * are set into intent extras, either for the results screen or, in isNearby mode, as a result with
 * code 100.
 */
package com.app.waiguo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.app.waiguo.R;
import com.app.waiguo.adapter.PopWindowAdapter;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.City;
import com.app.waiguo.data.CountryRegion;
import com.app.waiguo.data.NationalityEntity;
import com.app.waiguo.data.State;
import com.app.waiguo.util.ParseUtils;
import com.app.waiguo.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class SearchFriendActivity extends BaseActivity implements View.OnClickListener,Response.Listener<String>, Response.ErrorListener {

	private EditText editText;
	private RelativeLayout edit_layout;
	private ImageView city_select;
	private TextView title;
	private TextView sex_type;
	private TextView language_level;
	private Button search_button;
	private Context context;
	/**
	 * Read from the launching intent; when true, the text box and location row are hidden and the
	 * search button returns a result instead of opening the results screen.
	 */
	private boolean isNearby;
	private RelativeLayout item1,item2,item3,item4,item5,item6;
	private View line5;
	private TextView select_learn_language,select_be_good_at_language,
			select_language_level,select_gender,select_nationality;
	/**
	 * Ids returned by the language pickers; they stay null until a pick is made, and putData then
	 * leaves them out.
	 */
	private String learingLangId;
	private String goodatLandId;
	private ArrayList<String> levelList;
	/**
	 * One-based position in levelList (the first entry gives 1). Zero means nothing picked, and
	 * putData skips it.
	 */
	private int levelId;
	private ArrayList<String> sexList;
	/**
	 * One-based position in sexList, with 0 meaning unset, like levelId.
	 */
	private int sexId;
	/**
	 * Index returned by the nationality screen and handed back to it on the next launch.
	 */
	private int selectIndex;
	/**
	 * Copy of the location label text after Save, sent as the "livein" extra.
	 */
	private String city_string;
	private NationalityEntity selectEntity;
	/**
	 * English and Chinese names joined with no separator, sent as the "country" extra.
	 */
	private String country;
	/**
	 * The country whose states notification reads; it must be set before each notification call.
	 */
	private CountryRegion countryRegion;
	private ArrayList<CountryRegion> countryRegions;
	/**
	 * Indexes into the country, state and city columns. They persist between popup openings, and a
	 * column's index is reset to 0 when its parent changes.
	 */
	private int selectCountry = 0;
	private int selectState = 0;
	private int selectCity = 0;
	private TextView country_tv;
	private State currentState;
	/**
	 * Set by notification; true when the country has no states or its last state entry has an
	 * empty name, in which case the second column holds city names.
	 */
	private boolean isStateNull;
	/**
	 * Start as empty strings so the label concatenation in Save never shows "null".
	 */
	private String city_name ="";
	private String state_name = "";
	private String country_name = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WaiGuoApplication.getInstance().addActivity(this);
		
		// Must run before setContentView; requesting a window feature after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search_friend);
		// Read before initView, which uses it to hide rows.
		isNearby = getIntent().getBooleanExtra("isNearby", false);

		initView();
		// Runs after initView because initView is what assigns context.
		ParseUtils utils = new ParseUtils();
		countryRegions = utils.getCountryRegions(context, "LocList.xml");
	}

	private void initView() {
		// Assigned first because the picker intents, popups and parser all use context.
		context = this;
		search_button = (Button) findViewById(R.id.search_button);
		search_button.setOnClickListener(this);
		
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.finding_friend);
		
		language_level = (TextView) findViewById(R.id.language_level);
		select_learn_language = (TextView) findViewById(R.id.select_learn_language);
		select_be_good_at_language = (TextView) findViewById(R.id.select_be_good_at_language);
		select_language_level = (TextView) findViewById(R.id.select_language_level);
		select_gender = (TextView) findViewById(R.id.select_gender);
		country_tv = (TextView) findViewById(R.id.select_loaction);
		select_nationality = (TextView) findViewById(R.id.select_nationality);
		sex_type = (TextView) findViewById(R.id.sex_type);
		
		editText = (EditText) findViewById(R.id.editText);
		city_select = (ImageView) findViewById(R.id.city_select);
		
		edit_layout = (RelativeLayout) findViewById(R.id.edit_layout);
		line5 = findViewById(R.id.line5);
		
		item1 = (RelativeLayout) findViewById(R.id.item1);
		item2 = (RelativeLayout) findViewById(R.id.item2);
		item3 = (RelativeLayout) findViewById(R.id.item3);
		item4 = (RelativeLayout) findViewById(R.id.item4);
		item5 = (RelativeLayout) findViewById(R.id.item5);
		item6 = (RelativeLayout) findViewById(R.id.item6);
		
		item1.setOnClickListener(this);
		item2.setOnClickListener(this);
		item3.setOnClickListener(this);
		item4.setOnClickListener(this);
		item5.setOnClickListener(this);
		item6.setOnClickListener(this);
		city_select.setOnClickListener(this);
		levelList = new ArrayList<String>();
		
		// The string arrays are copied into lists for PopWindowAdapter; a tapped position plus one
		// becomes levelId or sexId.
		Resources resources = getResources();
		String[] type_name = resources.getStringArray(R.array.type_name);
		for(int i = 0;i < type_name.length; i++){
			levelList.add(type_name[i]);
		}
		
		sexList = new ArrayList<String>();
		
		String[] sex_type = resources.getStringArray(R.array.sex_type);
		for(int i = 0; i < sex_type.length; i++){
			sexList.add(sex_type[i]);
		}
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Nearby mode drops the free-text box and the location row, so only language, level,
		// nationality and gender filters apply.
		if(isNearby){
			edit_layout.setVisibility(View.GONE);
			item5.setVisibility(View.GONE);
			line5.setVisibility(View.INVISIBLE);
			title.setText(R.string.screen);
			search_button.setText(R.string.screen);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so the analytics library can measure time on this
		// screen.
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
		switch(v.getId()){
		case R.id.search_button:
			if(isNearby){
				Intent data = new Intent();
				putData(data);
				// Result code 100 carries the same extras putData would give the results screen
				// back to the caller.
				setResult(100, data);
				finish();
			}else{
			Intent intent = new Intent(this,SearchFriendResultActivity.class);
			putData(intent);
			startActivity(intent);
			}
			break;
		case R.id.item1:
            Intent intent1 = new Intent(context, LearnLanguageActivity.class);
            intent1.putExtra("isFromSearch", true);
            // Each request code is the row's view id, so onActivityResult can switch on the same
            // ids.
            startActivityForResult(intent1, R.id.item1);
            break;
        case R.id.item2:
            Intent intent2 = new Intent(context, GoodLanguageActivity.class);
            intent2.putExtra("isFromSearch", true);
            startActivityForResult(intent2, R.id.item2);
            break;
        case R.id.item3:
            // true marks the level list, so a tap writes levelId; item6 passes false so a tap
            // writes sexId.
            showPopupWindow(language_level,levelList, true);
            break;
        case R.id.item4:
            Intent intent4 = new Intent(context,SelectNationalityActivity.class);
            intent4.putExtra("selectIndex", selectIndex);
            startActivityForResult(intent4, R.id.item4);
            break;
        case R.id.item5:
        // The location row and its arrow open the same picker.
        case R.id.city_select:
            showPopupWindow(country_tv, countryRegions); ;
            break;
        case R.id.item6:
            showPopupWindow(sex_type,sexList, false);
            break;
		}
	}
	
	 
	@Override
	public void onResponse(String response) {
	}

	@Override
	public void onErrorResponse(VolleyError error) {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // resultCode is not checked; any returned Intent is applied, and a null one (picker closed
	    // without data) changes nothing.
	    if(data!=null){
		   switch(requestCode){
		   case R.id.item1:
			    learingLangId = data.getStringExtra("learingLangId");
			    // The returned extra must be a numeric string. A missing or non-numeric value
			    // makes Integer.parseInt throw.
			    String languageName = Util.getLanguageName(context, Integer.parseInt(learingLangId));
			    select_learn_language.setText(languageName);
			    break;
		   
		   case R.id.item2:
			    goodatLandId = data.getStringExtra("goodatLandId");
			    String name = Util.getLanguageName(context, Integer.parseInt(goodatLandId));
			    select_be_good_at_language.setText(name);
			    break;
		   case R.id.item4:
			    // The nationality screen must return a non-null entity under "data", or getEnglish
			    // throws.
			    selectEntity = (NationalityEntity) data.getSerializableExtra("data");
			    selectIndex = data.getIntExtra("selectIndex", 0);
			    String english = selectEntity.getEnglish();
			    String chinese = selectEntity.getChinese();
			    // With English "France" and Chinese "X", country becomes "FranceX" while the label
			    // shows "France(X)".
			    country = english + chinese;
			    select_nationality.setText(english + "("+ chinese + ")");
			    break;
		   }
		}
	}
	
	private void showPopupWindow(View view,final ArrayList<String> list,final boolean isLevel) {
		// 利用layoutInflater获得View
		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(R.layout.pop_window, null);
		ListView listView = (ListView) contentView.findViewById(R.id.listView);
		listView.setAdapter(new PopWindowAdapter(list, context, false));
		// Forty dp per row, so three entries give a 120 dp popup, converted to pixels by
		// Util.dip2px.
		final int height = Util.dip2px(context,list.size()*40);
		final PopupWindow popupWindow = new PopupWindow(contentView,
				LayoutParams.MATCH_PARENT, height, true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);

		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i("PopupTouch", "onTouch : ");

				// 这里如果返回true的话，touch事件将被拦截
				// 拦截后 PoppWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
				return false;
			}
		});

		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The flag captured from the caller picks which field this tap sets; position 0
				// stores id 1.
				if(isLevel){
					levelId = position + 1;
					select_language_level.setText(list.get(position));
					
				}else{
					sexId = position + 1;
					select_gender.setText(list.get(position));
				}
				popupWindow.dismiss();
			}
		});
		// 设置好参数之后再show
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAsDropDown(view);
		
	}

	private void putData(Intent intent){
		// The token is always sent, whichever branch below runs.
		intent.putExtra("token", WaiGuoApplication.token);
		String input = editText.getText().toString();
		
		// Free text wins: when anything is typed, only inputValue is sent and every picked filter
		// is ignored.
		if(!TextUtils.isEmpty(input)){
			intent.putExtra("inputValue", input);
		}else{
			// Numeric ids are sent as strings, matching the string language ids.
			if(sexId > 0){
				intent.putExtra("sexId", String.valueOf(sexId));
			}
			if(!TextUtils.isEmpty(learingLangId)){
				intent.putExtra("learingLangId", learingLangId);
			}
			if(!TextUtils.isEmpty(goodatLandId)){
				intent.putExtra("goodatLandId", goodatLandId);
			}
			
			if(levelId > 0){
				intent.putExtra("levelId", String.valueOf(levelId));
			}
			if(!TextUtils.isEmpty(city_string)){
				intent.putExtra("livein", city_string);
			}
			if(!TextUtils.isEmpty(country)){
				intent.putExtra("country", country);
			}
		}
	}

    /**
     * Builds the three-column country/state/city picker. Column taps only move the indexes and
     * names; the label and city_string change only on Save.
     */
    private void showPopupWindow(View view,final ArrayList<CountryRegion> countryRegions) {
        final ArrayList<String> countryList = new ArrayList<String>();
        final ArrayList<String> stateList = new ArrayList<String>();
        final ArrayList<String> cityList = new ArrayList<String>();
        
        // Cleared here and then recomputed by notification for the current country.
        isStateNull = false;
        
        int[] location = new int[2];
        // The anchor's top position in the window is used below to size the popup.
        view.getLocationInWindow(location);
        for(CountryRegion entity : countryRegions){
            countryList.add(entity.getName());
        }
        // countryRegions must not be empty, or this get throws; the saved selectCountry reopens
        // the last chosen country.
        countryRegion = countryRegions.get(selectCountry);
        // Fills the state and city lists for the saved indexes before the adapters wrap them.
        notification(stateList, cityList);
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.setting_pop_window, null);
        ListView listView1 = (ListView) contentView.findViewById(R.id.listView1);
        final ListView listView2 = (ListView) contentView.findViewById(R.id.listView2);
        final ListView listView3 = (ListView) contentView.findViewById(R.id.listView3);
        
        final PopWindowAdapter adapter1 = new PopWindowAdapter(countryList, context,true);
        final PopWindowAdapter adapter2 = new PopWindowAdapter(stateList, context,true);
        final PopWindowAdapter adapter3 = new PopWindowAdapter(cityList, context,true);
        
        // Passes each column's selected index to its adapter.
        adapter1.notifyDataSetChanged(selectCountry);
        adapter2.notifyDataSetChanged(selectState);
        adapter3.notifyDataSetChanged(selectCity);
        
        listView1.setAdapter(adapter1);
        listView2.setAdapter(adapter2);
        listView3.setAdapter(adapter3);
        
        // Scrolls each column to its saved selection.
        listView1.setSelection(selectCountry);
        listView2.setSelection(selectState);
        listView3.setSelection(selectCity);
        
        Button cancel = (Button) contentView.findViewById(R.id.cancel);
        Button save = (Button) contentView.findViewById(R.id.save);
        // Fills the space below the anchor minus 30 dp. For example, a 1920 px screen, an anchor
        // at y=600 and 30 dp at 90 px give 1230 px.
        final int height = Util.getScreenHeight(context) -location[1] - Util.dip2px(context, 30);
        final PopupWindow popupWindow = new PopupWindow(contentView,LayoutParams.MATCH_PARENT, height, true);
        
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("PopupTouch", "onTouch : ");
                return false;
            }
        });
        
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                
                // Tapping the country already selected does nothing.
                if(selectCountry != position){
                    countryRegion = countryRegions.get(position);
                    country_name = countryList.get(position);
                    ArrayList<State> states = countryRegion.getStates();
                    selectCountry = position;
                    // Both child indexes are reset before notification, which reads
                    // states.get(selectState); an index kept from a larger country could be out of
                    // range.
                    selectState = 0;
                    selectCity = 0;
                    notification(stateList, cityList);
                    adapter1.notifyDataSetChanged(selectCountry);
                    adapter2.notifyDataSetChanged(selectState);
                    adapter3.notifyDataSetChanged(selectCity);
                    listView2.setSelection(selectState);
                    listView3.setSelection(selectCity);
                    
                    /**
                     * 如果该国家没有State按照新西兰
                     */
                    if(isStateNull){
                        city_name = "";
                    }
                    /**
                     * 如果该国家压根没有州
                     */
                    if(states==null || states.isEmpty()){
                        state_name = "";
                        city_name = "";
                        
                    }else{
                        // Guards keep get(0) from throwing when the new country yields empty
                        // lists.
                        if(!stateList.isEmpty()){
                            state_name = stateList.get(selectState);
                        }
                        if(!cityList.isEmpty()){
                            city_name = cityList.get(selectCity);
                        }
                    }
                }
            }
        });
        
        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                
                // Re-tapping the current state is ignored; otherwise the city column is rebuilt
                // from the newly selected state.
                if(selectState != position){
                    selectState = position;
                    selectCity = 0;
                    state_name = stateList.get(position);
                    // When isStateNull, the second column holds city names, so state_name takes a
                    // city name and cityList comes back empty.
                    notification(stateList, cityList);
                    adapter2.notifyDataSetChanged(selectState);
                    adapter3.notifyDataSetChanged(selectCity);
                    listView3.setSelection(selectCity);
                    
                    // Clears a city name left over from a previous state; the non-empty check
                    // below may set it again.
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
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // No same-index check here; each tap simply records the city and refreshes the
                // highlight.
                selectCity = position;
                city_name = cityList.get(position);
                adapter3.notifyDataSetChanged(selectCity);
            }
        });
        
        cancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        
        save.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // With no countries, Save just closes the popup and keeps the previous label.
                if(!countryList.isEmpty()){
                    // Names are reread from the indexes so the label matches what the columns
                    // show.
                    country_name = countryList.get(selectCountry);
                    if(!stateList.isEmpty()){
                        state_name = stateList.get(selectState);
                    }
                    if(!cityList.isEmpty()){
                        city_name = cityList.get(selectCity);
                    }
                    
                    // Country "A", state "B" and city "C" give "A•B•C"; with no city the label is
                    // "A•B".
                    if(!TextUtils.isEmpty(city_name)){
                        country_tv.setText(country_name+ "\u2022" + state_name + "\u2022" + city_name);
                    }else{
                        country_tv.setText(country_name + "\u2022" + state_name);
                    }
                    city_string = country_tv.getText().toString();
                }
                popupWindow.dismiss();
            }
        });
        
        
        // 设置好参数之后再show
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(view);
        
    }

    private void notification(final ArrayList<String> stateList,
            final ArrayList<String> cityList) {
        // getStates must return a non-null list here, or the loop below throws.
        ArrayList<State> states = countryRegion.getStates();
        stateList.clear();
        cityList.clear();
        // Starts true so a country with no states leaves the city list empty.
        isStateNull = true;
        for(State state : states){
            String state_name_string = state.getName();
            // A nameless state has its cities listed directly in the second column, and the third
            // column stays empty.
            if(TextUtils.isEmpty(state_name_string)){
                isStateNull = true;
                /**
                 * 如果向新西兰没有洲，则默认按市处理
                 */
                ArrayList<City> citys = state.getCities();
                for(City city : citys){
                    String city_name_string = city.getName();
                    stateList.add(city_name_string);
                }
            }else{
                stateList.add(state_name_string);
                isStateNull = false;
            }
        }
        // Cities are listed only when the last state entry had a name; selectState must be within
        // the states list.
        if(!isStateNull){
            currentState = states.get(selectState);
            ArrayList<City> cities = currentState.getCities();
            for(City city : cities){
                String city_name_string = city.getName();
                cityList.add(city_name_string);
            }
        }
    }
}

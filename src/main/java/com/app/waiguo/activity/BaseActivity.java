/*
 * Applies the user's saved interface language before a subclass builds its views: onCreate reads
 * the stored code from PreferenceUtil, switchLanguage maps it to a Locale, pushes it into this
 * activity's resources and stores the code back. Subclasses must call super.onCreate before
 * setContentView so their layouts inflate with the chosen locale.
 */
package com.app.waiguo.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.app.waiguo.util.PreferenceUtil;

import java.util.Locale;

public  class BaseActivity extends Activity {
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceUtil.init(this);
		String language = PreferenceUtil.getString("language",null);
		switchLanguage(language);
	}
	
	/**
	 * Unknown codes and null, the default when nothing is stored, fall to Simplified Chinese, yet
	 * the raw value is saved unchanged, so a null stays null.
	 */
	protected void switchLanguage(String language){
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		if (TextUtils.equals(language, "zh")) {
			config.locale = Locale.SIMPLIFIED_CHINESE;
		} else if (TextUtils.equals(language, "en")) {
			config.locale = Locale.ENGLISH;
		} else if (TextUtils.equals(language, "spa")) {
			config.locale = new Locale("es","ES");
		} else if (TextUtils.equals(language, "fra")) {
			config.locale = Locale.FRENCH;
		} else if (TextUtils.equals(language, "jp")) {
			config.locale = Locale.JAPAN;
		} else if (TextUtils.equals(language, "kor")) {
			config.locale = Locale.KOREAN;
		} else if (TextUtils.equals(language, "de")) {
			config.locale = Locale.GERMANY;
		} else if (TextUtils.equals(language, "ru")) {
			config.locale = new Locale("ru", "RU");
		} else if (TextUtils.equals(language, "cht")) {
			config.locale = Locale.TRADITIONAL_CHINESE;
		} else {
			config.locale = Locale.SIMPLIFIED_CHINESE;
		}
		resources.updateConfiguration(config, dm);
		// Drops cached layouts so views inflated afterwards pick up the new locale.
		resources.flushLayoutCache();
		// 保存设置语言的类型
		PreferenceUtil.commitString("language", language);
	}
}

/*
 * Settings menu with entries for app language, about, and log out. Logging out clears the saved
 * token and the static session fields, then finishes with result 101. Coming back from the
 * language picker with data finishes with the same result, so the caller treats both cases alike.
 */
package com.app.waiguo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.app.waiguo.R;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.util.Util;
import com.umeng.analytics.MobclickAgent;

/**
 * More: app language, about us and log out. Logging out, or choosing a language, returns result
 * 101, which closes the main screen (MyCenterFragment.onActivityResult).
 */
public class MoreActivity extends BaseActivity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WaiGuoApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more);
		((TextView) findViewById(R.id.title)).setText(R.string.more);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.language_setting).setOnClickListener(this);
		findViewById(R.id.layout1).setOnClickListener(this);
		findViewById(R.id.exit_button).setOnClickListener(this);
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.language_setting:
			Intent intent = new Intent(this, SystemLanguageActivity.class);
			intent.putExtra("isFromAbout", true);
			// onActivityResult does not check the request code. Any result that carries data
			// closes this screen.
			startActivityForResult(intent, 0);
			break;
		case R.id.layout1:
			startActivity(new Intent(this, AboutUsActivity.class));
			break;
		case R.id.exit_button:
			// Empty strings overwrite both saved values, and then the in-memory token and login
			// flag are reset, all before result 101 is sent.
			Util.saveToken(getApplicationContext(), "", "");
			WaiGuoApplication.token = null;
			WaiGuoApplication.isWXLogin = false;
			// 101 is the code the caller checks. finish follows straight away, so the result is
			// delivered.
			setResult(101);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker answers with the chosen language once it has started a new welcome screen in
		// it: this screen and the old main screen close, as on logging out.
		if (data != null) {
			setResult(101);
			finish();
		}
	}
}

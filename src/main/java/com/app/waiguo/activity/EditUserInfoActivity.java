/*
 * Lets the user change one text value and hands it back to the caller. The caller's title and
 * current text fill the header and the field. Save and back both finish the screen, but only save
 * sets a result, so on back the caller gets RESULT_CANCELED and no data.
 */
package com.app.waiguo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.app.waiguo.R;
import com.app.waiguo.application.WaiGuoApplication;
import com.umeng.analytics.MobclickAgent;

/**
 * Edits one text value: extras "title" and "text" (the current value); save returns the edited
 * text as extra "text".
 */
public class EditUserInfoActivity extends BaseActivity implements OnClickListener {

	private EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WaiGuoApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_user_info);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.title)).setText(intent.getStringExtra("title"));
		editText = (EditText) findViewById(R.id.editText);
		editText.setText(intent.getStringExtra("text"));
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.save_button).setOnClickListener(this);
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

	/**
	 * Both buttons end here. setResult has to come before finish, or the caller would not receive
	 * the edited text.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.save_button) {
			Intent intent = new Intent();
			intent.putExtra("text", editText.getText().toString());
			setResult(RESULT_OK, intent);
		}
		finish();
	}
}

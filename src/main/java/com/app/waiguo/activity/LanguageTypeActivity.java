/*
 * Offers four language levels as radio buttons and returns the one the user taps. The incoming
 * level is checked before the listener is attached, so that preselection does not itself close the
 * screen. Any later change of the checked button finishes the screen with that button's label and
 * its 1-based position.
 */
package com.app.waiguo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.app.waiguo.R;
import com.app.waiguo.application.WaiGuoApplication;
import com.umeng.analytics.MobclickAgent;

/**
 * Picks the level of a spoken language. Extra "lang_level" (1-based, 0 for none) marks the
 * current level; the result carries the level name as "key" and its id as "id".
 */
public class LanguageTypeActivity extends BaseActivity {

	/**
	 * Order matters: index i is level i + 1, both for the incoming extra and for the returned id.
	 * For example, radio_master is index 2, which is level 3.
	 */
	private static final int[] radioIds = { R.id.radio_common, R.id.radio_proficiency,
			R.id.radio_master, R.id.mother_tongue };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WaiGuoApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_type);
		((TextView) findViewById(R.id.title)).setText(R.string.select_type_title);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		int lang_level = getIntent().getIntExtra("lang_level", 0);
		// Levels out of range, including the default 0, leave no button checked.
		if (lang_level > 0 && lang_level <= radioIds.length) {
			radioGroup.check(radioIds[lang_level - 1]);
		}
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < radioIds.length; i++) {
					if (radioIds[i] == checkedId) {
						RadioButton radioButton = (RadioButton) findViewById(checkedId);
						Intent intent = new Intent();
						intent.putExtra("key", radioButton.getText().toString());
						// The id goes back as a String, not an int, so callers must read it with
						// getStringExtra.
						intent.putExtra("id", String.valueOf(i + 1));
						setResult(RESULT_OK, intent);
						finish();
						break;
					}
				}
			}
		});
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
}

/*
 * Hosts the bottom tab bar. Two tabs swap fragments inside one container. Each fragment is created
 * the first time its tab is used and afterwards is only hidden and shown, so its state survives
 * tab switches. The other two tabs start separate activities and leave the current fragment in
 * place. The tab icons are switched at the same time as the fragments.
 */
package com.app.waiguo.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import com.app.waiguo.R;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.fragment.MyCenterFragment;
import com.app.waiguo.fragment.MyMessageFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * Main screen: a bottom bar with messages, nearby people, my centre and search. Messages and my
 * centre are fragments shown in R.id.content; nearby and search are their own screens, started on
 * top.
 */
public class MainActivity extends BaseActivity implements OnClickListener {

	/**
	 * Icons of the two fragment tabs. Only these two switch between their selected and unselected
	 * images.
	 */
	private ImageView message_image, news_image;
	/**
	 * Null until its tab is first shown. setTabSelection uses null to choose between adding the
	 * fragment and showing it.
	 */
	private MyMessageFragment messageFragment;
	private MyCenterFragment centerFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WaiGuoApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		message_image = (ImageView) findViewById(R.id.message_image);
		news_image = (ImageView) findViewById(R.id.news_image);
		findViewById(R.id.message_layout).setOnClickListener(this);
		findViewById(R.id.contacts_layout).setOnClickListener(this);
		findViewById(R.id.news_layout).setOnClickListener(this);
		findViewById(R.id.search_layout).setOnClickListener(this);
		// Opens on the messages tab. This call comes after the icon views are found, because
		// setTabSelection sets their images.
		setTabSelection(0);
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
		case R.id.message_layout:
			setTabSelection(0);
			break;
		case R.id.contacts_layout:
			startActivity(new Intent(this, NearbyActivity.class));
			break;
		case R.id.news_layout:
			setTabSelection(2);
			break;
		case R.id.search_layout:
			startActivity(new Intent(this, SearchFriendActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the messages (0) or my centre (2) fragment, creating it on first use.
	 */
	private void setTabSelection(int index) {
		// Both fragments are hidden first, then the wanted one is added or shown, all in one
		// transaction, so after commit only one of them is visible.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		hide(transaction, messageFragment);
		hide(transaction, centerFragment);
		// Any index other than 0 selects the centre tab. onClick and onCreate only ever pass 0 or
		// 2.
		if (index == 0) {
			message_image.setImageResource(R.drawable.message_selected);
			news_image.setImageResource(R.drawable.news_unselected);
			if (messageFragment == null) {
				messageFragment = new MyMessageFragment();
				transaction.add(R.id.content, messageFragment);
			} else {
				transaction.show(messageFragment);
			}
		} else {
			message_image.setImageResource(R.drawable.message_unselected);
			news_image.setImageResource(R.drawable.news_selected);
			if (centerFragment == null) {
				centerFragment = new MyCenterFragment();
				transaction.add(R.id.content, centerFragment);
			} else {
				transaction.show(centerFragment);
			}
		}
		transaction.commit();
	}

	/**
	 * Skips a fragment that has not been created yet.
	 */
	private void hide(FragmentTransaction transaction, Fragment fragment) {
		if (fragment != null) {
			transaction.hide(fragment);
		}
	}
}

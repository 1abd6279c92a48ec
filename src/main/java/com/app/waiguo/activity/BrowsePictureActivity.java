/*
 * Shows one remote picture full screen until it is tapped. The picture's address comes in as an
 * intent extra and goes to a NetworkImageView. The view fetches it through the application's
 * shared request queue, with a BitmapCache in front. The analytics session is resumed and paused
 * together with the screen.
 */
package com.app.waiguo.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.app.waiguo.R;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.util.BitmapCache;
import com.umeng.analytics.MobclickAgent;

/**
 * Shows a chat picture (extra "imagePath", its address) full screen; a tap closes it.
 */
public class BrowsePictureActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WaiGuoApplication.getInstance().addActivity(this);
		// Must run before setContentView, because the framework refuses window features once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_browse_picture);
		NetworkImageView imageView = (NetworkImageView) findViewById(R.id.imageView);
		ImageLoader imageLoader = new ImageLoader(WaiGuoApplication.getInstance().getRequestQueue(), new BitmapCache());
		imageView.setImageUrl(getIntent().getStringExtra("imagePath"), imageLoader);
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below, so the analytics agent can time each visit to
		// this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}

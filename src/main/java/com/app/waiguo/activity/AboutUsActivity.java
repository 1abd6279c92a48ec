/*
 * Shows an about screen with a title and the installed app version, read from the package manager,
 * and closes when the back image is tapped. Visits are reported to Umeng analytics in onResume and
 * onPause.
 */
package com.app.waiguo.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.waiguo.R;
import com.app.waiguo.application.WaiGuoApplication;
import com.umeng.analytics.MobclickAgent;

public class AboutUsActivity extends BaseActivity implements OnClickListener{

	private TextView title,version_name;
	private ImageView back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about_us);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.about_us);
		version_name = (TextView) findViewById(R.id.version_name);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		// The version label keeps its layout text when getVersion returns null or an empty string.
		String version = getVersion();
		if(!TextUtils.isEmpty(version)){
			version_name.setText(version);
		}
		WaiGuoApplication.getInstance().addActivity(this);
	}
	
	@Override
    public void onResume() {
    super.onResume();
    // Paired with MobclickAgent.onPause below so analytics can time the visit.
    MobclickAgent.onResume(this);
    }
 
    @Override
    public void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
    }

	@Override
	public void onClick(View view) {
		finish();
	}
	
	public String getVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            // Prefixes the version_name string resource to versionName; a NameNotFoundException
            // yields null instead.
            return this.getString(R.string.version_name)+version;

        } catch (NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
	}
}

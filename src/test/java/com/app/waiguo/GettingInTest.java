package com.app.waiguo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.app.waiguo.activity.SystemLanguageActivity;
import com.app.waiguo.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 1–6: launch, app language, register, log in, forgotten password, QQ and WeChat sign-in. */
public class GettingInTest extends ServerTestBase {

	@Test
	public void firstLaunchOpensTheLanguagePicker() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent next = nextStarted(welcome);
		assertEquals(SystemLanguageActivity.class.getName(), next.getComponent().getClassName());
	}
}

/*
 * Drives first launch, language choice, registration, login, password reset and QQ and WeChat
 * sign-in end to end under Robolectric. Each test builds a real activity, clicks its views, takes
 * the intent it started next and asserts the target class, a toast, a stored preference or what
 * the server now reports. Accounts and setup steps are made by posting straight to the server, so
 * the screens start from a known server state. The server is never reset here, so every address
 * and QQ openid is made unique. launchWith saves the token before welcome() runs, because the
 * welcome screen routes by the stored token and the server's setup state.
 */
package com.app.waiguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.app.waiguo.activity.ForgetPasswordActivity;
import com.app.waiguo.activity.GoodLanguageActivity;
import com.app.waiguo.activity.LearnLanguageActivity;
import com.app.waiguo.activity.LoginActivity;
import com.app.waiguo.activity.LoginHintActivity;
import com.app.waiguo.activity.MainActivity;
import com.app.waiguo.activity.RegisterActivity;
import com.app.waiguo.activity.ResetPasswordActivity;
import com.app.waiguo.activity.SettingsUserInfoActivity;
import com.app.waiguo.activity.SystemLanguageActivity;
import com.app.waiguo.activity.WelcomeActivity;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.server.StubServer;
import com.app.waiguo.util.MD5Util;
import com.app.waiguo.util.PreferenceUtil;
import com.app.waiguo.util.Util;
import com.app.waiguo.wxapi.WXEntryActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Launch, app language, register, log in, forgotten password, QQ and WeChat sign-in. */
public class GettingInTest extends ServerTestBase {
	/**
	 * Shared by email() and the QQ openid; pairing it with System.nanoTime keeps two accounts made
	 * in one run from colliding even if nanoTime repeats.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();

	@Test
	public void firstLaunchOpensTheLanguagePicker() {
		// setup() runs create, start and resume. With no language stored, the first screen the
		// welcome activity starts is the picker.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent next = nextStarted(welcome);
		assertEquals(SystemLanguageActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void chosenLanguageIsStoredThenLoginHintAndLaterLaunchesSkipThePicker() throws Exception {
		SystemLanguageActivity picker = launch(nextStarted(welcome()));
		GridView grid = (GridView) picker.findViewById(R.id.gridView);
		// The seventh entry of the grid is the one the assertions below tie to the stored code
		// "de" and the German button labels.
		grid.getChildAt(6).performClick();
		picker.findViewById(R.id.button).performClick();
		Intent next = nextStarted(picker);
		assertOpens(LoginHintActivity.class, next);
		assertEquals("de", PreferenceUtil.getString("language", null));
		LoginHintActivity hint = launch(next);
		assertEquals("Anmelden", ((TextView) hint.findViewById(R.id.login_button)).getText().toString());
		assertEquals("Registrieren", ((TextView) hint.findViewById(R.id.register_button)).getText().toString());
		// A second launch after a language was stored skips the picker and goes straight to the
		// login hint.
		assertOpens(LoginHintActivity.class, nextStarted(welcome()));
	}

	@Test
	public void pickerFromMoreKeepsTheStoredLanguageSelectedAndReturnsToWelcome() throws Exception {
		// Stores a language as an earlier choice would. Coming from More (isFromAbout), confirming
		// without touching the grid keeps "fra" and returns to Welcome rather than the login hint.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("language", "fra").commit();
		Intent fromMore = new Intent(context(), SystemLanguageActivity.class).putExtra("isFromAbout", true);
		SystemLanguageActivity picker = launch(fromMore);
		picker.findViewById(R.id.button).performClick();
		assertOpens(WelcomeActivity.class, nextStarted(picker));
		assertEquals("fra", PreferenceUtil.getString("language", null));
	}

	@Test
	public void newUserRegistersAndIsSentToTheFirstSetupStepAlsoOnRelaunch() throws Exception {
		LoginHintActivity hint = launch(new Intent(context(), LoginHintActivity.class));
		hint.findViewById(R.id.register_button).performClick();
		RegisterActivity register = launch(nextStarted(hint));
		String email = email();
		fillRegister(register, email, "secret1", "secret1");
		// Registering opens GoodLanguageActivity and finishes the register screen, so back does
		// not return to the form.
		assertOpens(GoodLanguageActivity.class, nextStarted(register));
		assertTrue(register.isFinishing());
		// errorCode 0 from "step" with the stored token shows that the session registration saved
		// is valid on the server.
		assertEquals(0, post("step", "token", Util.getToken(context())).get("errorCode").getAsInt());
		assertEquals(email, Util.getUserName(context()));
		// No setup step has been done, so a relaunch with the token lands on the same first step.
		assertOpens(GoodLanguageActivity.class, nextStarted(welcome()));
	}

	@Test
	public void registrationRejectsEmptyBadShortUnequalAndTakenEmails() throws Exception {
		RegisterActivity register = launch(new Intent(context(), RegisterActivity.class));
		// Each fillRegister retypes all three fields before clicking, so every case is checked on
		// its own. The local checks toast at once; only the taken address needs waitFor, since the
		// server answers it later.
		fillRegister(register, "", "secret1", "secret1");
		assertEquals(register.getString(R.string.email_null_hint), latestToast());
		fillRegister(register, "a@b.cn", "", "secret1");
		assertEquals(register.getString(R.string.password_null_hint), latestToast());
		fillRegister(register, "not-an-email", "secret1", "secret1");
		assertEquals(register.getString(R.string.register_name_hint), latestToast());
		fillRegister(register, "a@b.cn", "short", "short");
		assertEquals(register.getString(R.string.register_password_hint), latestToast());
		fillRegister(register, "a@b.cn", "secret1", "secret2");
		assertEquals(register.getString(R.string.register_password_hint2), latestToast());
		String taken = email();
		// Made directly on the server so that the address is already taken when the form submits
		// it.
		createAccount(taken, "secret1");
		fillRegister(register, taken, "secret1", "secret1");
		waitFor(() -> register.getString(R.string.email_registered).equals(latestToast()));
		assertEquals(register.getString(R.string.email_registered), latestToast());
		// None of the rejections starts another screen.
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void loginOpensTheNextSetupStep() throws Exception {
		String email = email();
		String token = createAccount(email, "secret1");
		// With the languages spoken already set, login skips that step and opens the learning
		// step.
		post("goodat/add", "token", token, "goodat", "|1_4");
		LoginHintActivity hint = launch(new Intent(context(), LoginHintActivity.class));
		hint.findViewById(R.id.login_button).performClick();
		Intent toLogin = nextStarted(hint);
		LoginActivity login = launch(toLogin);
		fillLogin(login, email, "secret1");
		assertOpens(LearnLanguageActivity.class, nextStarted(login));
		assertEquals(token, Util.getToken(context()));
		// Feeding the login screen's result back to the hint screen must finish it, so the hint is
		// not left under the next screen.
		shadowOf(hint).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		assertTrue(hint.isFinishing());
	}

	@Test
	public void loginReportsWrongPasswordAndUnknownEmail() throws Exception {
		String email = email();
		createAccount(email, "secret1");
		LoginActivity login = launch(new Intent(context(), LoginActivity.class));
		fillLogin(login, email, "secret2");
		waitFor(() -> login.getString(R.string.login_password_hint).equals(latestToast()));
		assertEquals(login.getString(R.string.login_password_hint), latestToast());
		fillLogin(login, "nobody" + email, "secret1");
		waitFor(() -> login.getString(R.string.login_name_hint).equals(latestToast()));
		assertEquals(login.getString(R.string.login_name_hint), latestToast());
		// Neither failed attempt stores a token.
		assertNull(Util.getToken(context()));
	}

	@Test
	public void launchWithTokenOpensTheFirstSetupStepStillZeroInOrder() throws Exception {
		// Each launchWith account has made two of the three setup posts; Welcome must open the one
		// still missing. Here goodat is missing, so GoodLanguageActivity opens; once it is added
		// to the same account, all three are done and MainActivity opens.
		String first = launchWith("learning/add", "targets", "2_1", "user/updateUserinfo", "name", "Ann");
		assertOpens(GoodLanguageActivity.class, nextStarted(welcome()));
		post("goodat/add", "token", first, "goodat", "|1_4");
		assertOpens(MainActivity.class, nextStarted(welcome()));
		// Learning languages missing: LearnLanguageActivity opens with isInvisible set.
		launchWith("goodat/add", "goodat", "|1_4", "user/updateUserinfo", "name", "Ann");
		Intent learn = nextStarted(welcome());
		assertOpens(LearnLanguageActivity.class, learn);
		assertTrue(learn.getBooleanExtra("isInvisible", false));
		// Name missing: the user info settings screen opens.
		launchWith("goodat/add", "goodat", "|1_4", "learning/add", "targets", "2_1");
		assertOpens(SettingsUserInfoActivity.class, nextStarted(welcome()));
		// A token the server does not know sends the user back to the login hint.
		Util.saveToken(context(), "no-such-token", "");
		assertOpens(LoginHintActivity.class, nextStarted(welcome()));
		// start() hands back the running stub, as it is used throughout; failing "step" must also
		// send the user to the login hint rather than further in.
		StubServer.start().fail("step");
		assertOpens(LoginHintActivity.class, nextStarted(welcome()));
	}

	@Test
	public void forgottenPasswordIsResetByMailedCodeAndLogsIn() throws Exception {
		String email = email();
		createAccount(email, "secret1");
		LoginActivity login = launch(new Intent(context(), LoginActivity.class));
		login.findViewById(R.id.forget_password).performClick();
		ForgetPasswordActivity forget = launch(nextStarted(login));
		((EditText) forget.findViewById(R.id.editText_email)).setText(email);
		forget.findViewById(R.id.get_code).performClick();
		TextView getCode = (TextView) forget.findViewById(R.id.get_code);
		// code_hint shows only after the server has answered the mail request; at that moment the
		// button shows the 60 second countdown.
		waitFor(() -> forget.findViewById(R.id.code_hint).getVisibility() == View.VISIBLE);
		assertTrue(getCode.getText().toString().contains("60s"));
		// Running the main looper 61 seconds ahead plays every tick of the countdown, after which
		// the button offers to resend.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(forget.getString(R.string.afresh_code), getCode.getText().toString());
		// Reads the code the stub mailed for this address, as the user would from the mail.
		String code = StubServer.start().lastMailCode(email);
		((EditText) forget.findViewById(R.id.editText_password)).setText(code);
		forget.findViewById(R.id.next_button).performClick();
		ResetPasswordActivity reset = launch(nextStarted(forget));
		((EditText) reset.findViewById(R.id.editText_password)).setText("newpass1");
		((EditText) reset.findViewById(R.id.editText_repleat)).setText("newpass1");
		reset.findViewById(R.id.register_button).performClick();
		assertOpens(MainActivity.class, nextStarted(reset));
		// Logging in with the new password, hashed as createAccount hashes it, returns errorCode
		// 0, so the reset reached the server.
		assertEquals(0, post("user/login", "email", email, "pwd", MD5Util.MD5("newpass1")).get("errorCode").getAsInt());
	}

	@Test
	public void codeCountdownGoesOnAfterTheUserWasAwayReadingTheMail() throws Exception {
		String email = email();
		createAccount(email, "secret1");
		// The controller is kept so the test can pause, stop and resume the same activity.
		ActivityController<ForgetPasswordActivity> controller = Robolectric.buildActivity(ForgetPasswordActivity.class).setup();
		ForgetPasswordActivity forget = controller.get();
		((EditText) forget.findViewById(R.id.editText_email)).setText(email);
		forget.findViewById(R.id.get_code).performClick();
		waitFor(() -> forget.findViewById(R.id.code_hint).getVisibility() == View.VISIBLE);
		// Five seconds stopped stands for the user reading the mail. After resuming, 61 more
		// seconds must still end the countdown and bring back the resend text.
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		controller.start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(forget.getString(R.string.afresh_code), ((TextView) forget.findViewById(R.id.get_code)).getText().toString());
	}

	@Test
	public void passwordResetTellsOfAStaleCodeAndOfAFailedRequest() throws Exception {
		String email = email();
		createAccount(email, "secret1");
		// Opens the reset screen as the code screen would, but with a code that was never mailed
		// for this address, so the server refuses it as wrong.
		ResetPasswordActivity reset = launch(new Intent(context(), ResetPasswordActivity.class).putExtra("email", email)
				.putExtra("code", "000000"));
		((EditText) reset.findViewById(R.id.editText_password)).setText("newpass1");
		((EditText) reset.findViewById(R.id.editText_repleat)).setText("newpass1");
		reset.findViewById(R.id.register_button).performClick();
		waitFor(() -> reset.getString(R.string.code_erro).equals(latestToast()));
		assertEquals(reset.getString(R.string.code_erro), latestToast());
		// The same request now fails outright, which must show loading_fail instead of code_erro.
		StubServer.start().fail("user/changepassword");
		reset.findViewById(R.id.register_button).performClick();
		waitFor(() -> reset.getString(R.string.loading_fail).equals(latestToast()));
		assertEquals(reset.getString(R.string.loading_fail), latestToast());
		assertNull(shadowOf(reset).getNextStartedActivity());
	}

	@Test
	public void resetCodeIsRefusedForUnknownEmailEmptyOrWrongCode() throws Exception {
		String email = email();
		createAccount(email, "secret1");
		ForgetPasswordActivity forget = launch(new Intent(context(), ForgetPasswordActivity.class));
		EditText mail = (EditText) forget.findViewById(R.id.editText_email);
		EditText code = (EditText) forget.findViewById(R.id.editText_password);
		TextView error = (TextView) forget.findViewById(R.id.code_error_hint);
		mail.setText("nobody" + email);
		forget.findViewById(R.id.get_code).performClick();
		waitFor(() -> forget.getString(R.string.email_unregister).equals(latestToast()));
		assertEquals(forget.getString(R.string.email_unregister), latestToast());
		mail.setText(email);
		forget.findViewById(R.id.next_button).performClick();
		// An empty code is refused on the screen itself, shown in the error view and not as a
		// toast.
		assertEquals(forget.getString(R.string.code_null_hint), error.getText().toString());
		forget.findViewById(R.id.get_code).performClick();
		waitFor(() -> forget.findViewById(R.id.code_hint).getVisibility() == View.VISIBLE);
		// Takes whichever of two fixed codes differs from the mailed one, so the entered code is
		// wrong whatever the stub mailed.
		code.setText("000000".equals(StubServer.start().lastMailCode(email)) ? "111111" : "000000");
		forget.findViewById(R.id.next_button).performClick();
		waitFor(() -> forget.getString(R.string.code_erro).equals(error.getText().toString()));
		assertEquals(forget.getString(R.string.code_erro), error.getText().toString());
		assertEquals(View.VISIBLE, error.getVisibility());
		assertNull(shadowOf(forget).getNextStartedActivity());
	}

	@Test
	public void qqSignInWithoutTheAppToastsAndWithItLogsInThroughThirdLogin() throws Exception {
		LoginHintActivity hint = launch(new Intent(context(), LoginHintActivity.class));
		hint.findViewById(R.id.qq_button).performClick();
		assertEquals(hint.getString(R.string.qq_login_failure), latestToast());
		// Registers the package with Robolectric's package manager so the app sees QQ as
		// installed.
		installPackage("com.tencent.mobileqq");
		hint.findViewById(R.id.qq_button).performClick();
		Intent toQQ = nextStarted(hint);
		assertEquals("com.tencent.mobileqq", toQQ.getPackage());
		String openId = "qq" + SEQ.incrementAndGet() + System.nanoTime();
		// A QQ answer carrying a fresh openid, so third login makes a new account that lands on
		// the first setup step.
		Intent answer = new Intent().putExtra("key_response",
				"{\"ret\":0,\"access_token\":\"at\",\"openid\":\"" + openId + "\",\"expires_in\":7776000}");
		shadowOf(hint).receiveResult(toQQ, Activity.RESULT_OK, answer);
		assertOpens(GoodLanguageActivity.class, nextStarted(hint));
		String token = Util.getToken(context());
		// The stub names a QQ user "user_" followed by the openid, which ties the account to this
		// answer.
		assertEquals("user_" + openId, post("user/getUserinfo", "token", token).getAsJsonObject("result")
				.get("qq_name").getAsString());
	}

	@Test
	public void weChatSignInToastsWithoutTheAppAndLogsInThroughWeChatsAnswer() throws Exception {
		LoginHintActivity hint = launch(new Intent(context(), LoginHintActivity.class));
		hint.findViewById(R.id.weixin_button).performClick();
		assertEquals(hint.getString(R.string.weixin_login_failure), latestToast());
		assertNull(shadowOf(hint).getNextStartedActivity());
		installPackage("com.tencent.mm");
		hint.findViewById(R.id.weixin_button).performClick();
		Intent toWeChat = nextStarted(hint);
		assertEquals("com.tencent.mm", toWeChat.getPackage());
		assertEquals("snsapi_userinfo", toWeChat.getStringExtra("scope"));

		String code = "c" + System.nanoTime();
		// Starts WXEntryActivity with WeChat's answer; a new WeChat account is sent to the first
		// setup step and the entry screen finishes.
		WXEntryActivity entry = answerWeChat(code);
		assertOpens(GoodLanguageActivity.class, nextStarted(entry));
		assertTrue(entry.isFinishing());
		String token = Util.getToken(context());
		JsonObject info = post("user/getUserinfo", "token", token).getAsJsonObject("result");
		assertEquals("wechat", info.get("login_type").getAsString());
		assertEquals("WeChat " + code, info.get("wechat_name").getAsString());
		// Resuming the hint screen after a WeChat login must finish it, so the user does not come
		// back to it.
		hint.onResume();
		assertTrue(hint.isFinishing());

		// With the token cleared, the same code signs into the same account, shown by the restored
		// token.
		Util.saveToken(context(), "", "");
		nextStarted(answerWeChat(code));
		assertEquals(token, Util.getToken(context()));
		// A null code stands for a cancelled sign-in, which must only close the entry screen.
		assertTrue(answerWeChat(null).isFinishing());
		// The flag is static and outlives this test, so it is cleared before the next one.
		WaiGuoApplication.isWXLogin = false; // as logging out does
	}

	/** Stores the token of a new account that has made the two given posts (path, key, value each). */
	private static String launchWith(String... posts) throws Exception {
		// Each call makes a new account, so earlier tests' setup state never leaks in.
		String token = createAccount(email(), "secret1");
		// Posts come in triples of path, key and value; a length that is not a multiple of three
		// throws ArrayIndexOutOfBoundsException. For ("goodat/add", "goodat", "|1_4",
		// "learning/add", "targets", "2_1") the loop runs with i = 0 and i = 3.
		for (int i = 0; i < posts.length; i += 3) {
			post(posts[i], "token", token, posts[i + 1], posts[i + 2]);
		}
		// Saved after the posts, so the next welcome() sees the account in its final setup state.
		Util.saveToken(context(), token, "");
		return token;
	}

	private static WelcomeActivity welcome() {
		return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	/** Starts WXEntryActivity as WeChat does with its answer: signed in with the code, or cancelled. */
	private static WXEntryActivity answerWeChat(String code) throws Exception {
		// errCode is 0 with a code and -2 without one, and the code extra is then null.
		return launch(new Intent(context(), WXEntryActivity.class).putExtra("errCode", code == null ? -2 : 0)
				.putExtra("code", code));
	}

	private static void assertOpens(Class<?> expected, Intent intent) {
		// An intent's component holds the class name as a string, so names are compared rather
		// than classes.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}

	private static String email() {
		// For example, the seventh call gives "user7.<nanoTime>@mail.example"; the counter and the
		// clock together keep the address unused.
		return "user" + SEQ.incrementAndGet() + "." + System.nanoTime() + "@mail.example";
	}

	private static void fillRegister(Activity a, String email, String password, String repeat) {
		((EditText) a.findViewById(R.id.editText_email)).setText(email);
		((EditText) a.findViewById(R.id.editText_password)).setText(password);
		((EditText) a.findViewById(R.id.editText_repleat)).setText(repeat);
		// The click triggers the screen's checks in order; which toast appears shows the first
		// rule broken.
		a.findViewById(R.id.register_button).performClick();
	}

	private static void fillLogin(Activity a, String email, String password) {
		((EditText) a.findViewById(R.id.editText_email)).setText(email);
		((EditText) a.findViewById(R.id.editText_password)).setText(password);
		a.findViewById(R.id.login_button).performClick();
	}

	private static void installPackage(String name) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		// Only the package name is set; that is enough for the package manager to report the app
		// as installed.
		shadowOf(context().getPackageManager()).installPackage(info);
	}

	/** Creates an account on the server; returns its token. */
	private static String createAccount(String email, String password) throws Exception {
		// The password is hashed with MD5Util before sending, as the login check at the end of the
		// reset test does; the token is read from result.token.
		return post("user/create", "email", email, "pwd", MD5Util.MD5(password)).getAsJsonObject("result")
				.get("token").getAsString();
	}

}

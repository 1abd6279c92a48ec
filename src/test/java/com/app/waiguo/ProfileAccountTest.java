/*
 * Robolectric tests that drive the profile screen (UserInfoActivity) and the account screen
 * (MyAccountActivity), then check what the server stored. Each test first calls signUp, which
 * creates a fresh user and puts its token in the static WaiGuoApplication.token that both the app
 * and the field helper read, so signUp must run before any screen is opened. The tests touch
 * views, wait with waitFor until the asynchronous answers have been taken in, and read values back
 * with field, which posts user/getUserinfo. Screens that an action starts are found with
 * nextStarted and launched with launch, and their results are fed back to the caller with
 * returnResult.
 */
package com.app.waiguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.waiguo.activity.EditUserInfoActivity;
import com.app.waiguo.activity.ForgetPasswordActivity;
import com.app.waiguo.activity.MyAccountActivity;
import com.app.waiguo.activity.ResetPasswordActivity;
import com.app.waiguo.activity.SelectNationalityActivity;
import com.app.waiguo.activity.UserInfoActivity;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.NationalityEntity;
import com.app.waiguo.server.StubServer;
import com.app.waiguo.util.MD5Util;
import com.app.waiguo.wxapi.WXEntryActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Edit my profile; my account (email, phone, password, QQ and WeChat binding). */
public class ProfileAccountTest extends ServerTestBase {

	@Test
	public void editedNameIsShownAgainAfterReopening() throws Exception {
		signUp("name");
		UserInfoActivity screen = openProfile();
		EditText name = screen.findViewById(R.id.user_name);
		name.setText("Mia");
		// Only the done action submits the name; setText alone sends nothing, which the next test
		// relies on when it leaves the school edit unsubmitted.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The update travels asynchronously, so the server is polled, with the main looper idled
		// between polls, until it holds the new name.
		waitFor(() -> "Mia".equals(field("name")));
		assertEquals("Mia", field("name"));
		// A new activity instance fills its views from the server's answer, so this proves the
		// name was stored and not only left in the old screen's field.
		assertEquals("Mia", text(openProfile(), R.id.user_name));
	}

	@Test
	public void eachEditedFieldIsTheOnlyOneSent() throws Exception {
		signUp("fields");
		// Seeds s0, c0 and e0 under saying, carrer and edu so each later check can tell whether
		// that field was sent.
		post("user/updateUserinfo", "token", WaiGuoApplication.token, "saying", "s0", "carrer", "c0", "edu", "e0");
		UserInfoActivity screen = openProfile();
		EditText saying = screen.findViewById(R.id.autograph);
		EditText career = screen.findViewById(R.id.profession);
		EditText school = screen.findViewById(R.id.school);
		saying.setText("s1");
		// The school text is changed here but not submitted yet.
		school.setText("e1");
		saying.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> "s1".equals(field("saying")));
		assertEquals("s1", field("saying"));
		// edu is still e0 after saying was submitted, so the pending school text was not sent
		// along with it.
		assertEquals("e0", field("edu"));
		career.setText("c1");
		career.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> "c1".equals(field("carrer")));
		// Submitting school later sends e1, typed before the career edit.
		school.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> "e1".equals(field("edu")));
		assertEquals("c1", field("carrer"));
		assertEquals("e1", field("edu"));
		// All three now hold the edited values, so the career and school updates did not undo the
		// earlier saying update.
		assertEquals("s1", field("saying"));
	}

	@Test
	public void aFieldEditedBeforeTheProfileArrivesLeavesTheProfileShown() throws Exception {
		signUp("early");
		// Seeds saying s0 so the profile answer, when it lands, carries a value the screen must
		// show.
		post("user/updateUserinfo", "token", WaiGuoApplication.token, "saying", "s0");
		// resumed without idling the main looper: the profile's answer is not yet taken in
		UserInfoActivity screen = Robolectric
				.buildActivity(UserInfoActivity.class, new Intent(context(), UserInfoActivity.class)).create().start()
				.resume().get();
		// The school edit is submitted while the profile request is still outstanding.
		EditText school = screen.findViewById(R.id.school);
		school.setText("e1");
		school.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Waits for both events in either order: the late profile answer filling autograph with
		// s0, and the early edit reaching the server as edu e1.
		waitFor(() -> "s0".equals(text(screen, R.id.autograph)) && "e1".equals(field("edu")));
		// The edit made first does not stop the profile answer from being shown when it arrives.
		assertEquals("s0", text(screen, R.id.autograph));
		assertEquals("e1", field("edu"));
	}

	@Test
	public void genderAndBirthdayChangesAreKept() throws Exception {
		signUp("birth");
		UserInfoActivity screen = openProfile();
		// Tapping the man button sends sex "1" at once, with no separate save.
		screen.findViewById(R.id.radio_man).performClick();
		waitFor(() -> "1".equals(field("sex")));
		assertEquals("1", field("sex"));
		screen.findViewById(R.id.birthday_layout).performClick();
		// The birthday row opens a DatePickerDialog, fetched as the latest dialog shown.
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so year 1990, month 4, day 7 is 7 May, stored as
		// "1990-05-07".
		dialog.updateDate(1990, 4, 7);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "1990-05-07".equals(field("birthday")));
		// A reopened profile shows the stored birthday and checks the man button from sex "1".
		UserInfoActivity again = openProfile();
		assertEquals("1990-05-07", text(again, R.id.birthday));
		assertTrue(((RadioButton) again.findViewById(R.id.radio_man)).isChecked());
		// Switching to woman sends sex "2".
		again.findViewById(R.id.radio_woman).performClick();
		waitFor(() -> "2".equals(field("sex")));
		assertEquals("2", field("sex"));
	}

	@Test
	public void nationalityPlaceAndAvatarArePicked() throws Exception {
		signUp("pick");
		UserInfoActivity screen = openProfile();
		screen.findViewById(R.id.nationality_layout).performClick();
		// The nationality row starts SelectNationalityActivity; its intent is kept so the result
		// can be handed back against it.
		Intent started = nextStarted(screen);
		SelectNationalityActivity picker = launch(started);
		ListView list = picker.findViewById(R.id.listView);
		// getView builds the row for position 2 and clicking it selects that nationality; the
		// button then finishes the picker with the choice as its result.
		list.getAdapter().getView(2, null, list).performClick();
		picker.findViewById(R.id.button).performClick();
		returnResult(screen, started, picker);
		// The chosen entity is read from the picker's result extra "data", so the asserts follow
		// whichever nationality sits at position 2.
		NationalityEntity chosen = (NationalityEntity) shadowOf(picker)
				.getResultIntent().getSerializableExtra("data");
		// country holds the entity's English name and country_id its id, compared as a string.
		waitFor(() -> chosen.getEnglish().equals(field("country")));
		assertEquals(String.valueOf(chosen.getId()), field("country_id"));

		screen.findViewById(R.id.apartment_layout).performClick();
		// The place picker is a PopupWindow, found through the application shadow as the latest
		// popup shown.
		PopupWindow popup = shadowOf((Application) context()).getLatestPopupWindow();
		// Row 1 of listView2 and of listView3 is clicked; after save the stored city is
		// China•Guangdong•Shenzhen, its parts joined with a bullet.
		clickRow(popup.getContentView().findViewById(R.id.listView2), 1);
		clickRow(popup.getContentView().findViewById(R.id.listView3), 1);
		popup.getContentView().findViewById(R.id.save).performClick();
		waitFor(() -> !field("city").isEmpty());
		assertEquals("China•Guangdong•Shenzhen", field("city"));

		screen.findViewById(R.id.head_icon).performClick();
		// Choosing the album starts a gallery request for a result; answering it with a content
		// Uri makes the screen start a crop request next.
		screen.findViewById(R.id.photo_album_button).performClick();
		Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The crop result carries an 8 by 8 bitmap under "data"; the screen uploads it and sends
		// the returned address as avatar.
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		waitFor(() -> !field("avatar").isEmpty());
		assertTrue(field("avatar").startsWith("http://files.app.example/files/"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen.findViewById(R.id.head_icon).performClick();
		screen.findViewById(R.id.camera_button).performClick();
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		// Cancelling the camera delivers RESULT_CANCELED with no data intent.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_CANCELED, null);
		// The next recorded start is still the camera intent, so the cancel did not lead on to a
		// crop request.
		assertEquals(camera, shadowOf(screen).peekNextStartedActivity());
		// A reopened profile shows the nationality and place read back from the server.
		UserInfoActivity again = openProfile();
		assertEquals(chosen.getEnglish(), text(again, R.id.nationality));
		assertEquals("China•Guangdong•Shenzhen", text(again, R.id.apartment));
	}

	@Test
	public void editedPhoneIsShownAgainAfterReopening() throws Exception {
		signUp("phone");
		MyAccountActivity account = openAccount();
		// editPhone hands the editor's result back to the account screen, which then sends mobile.
		editPhone(account, "5550100");
		waitFor(() -> "5550100".equals(field("mobile")));
		// A freshly opened account screen shows the stored number.
		assertEquals("5550100", text(openAccount(), R.id.phone_number));
	}

	@Test
	public void emailChangeGoesThroughTheCodeCheck() throws Exception {
		// old is the sign-up address, whose password is secret1.
		String old = signUp("mail");
		MyAccountActivity account = openAccount();
		account.findViewById(R.id.email_layout).performClick();
		Intent started = nextStarted(account);
		ForgetPasswordActivity check = launch(started);
		// Prefixing the old address keeps the new email unique to this test.
		String fresh = "new" + old;
		((EditText) check.findViewById(R.id.editText_email)).setText(fresh);
		check.findViewById(R.id.get_code).performClick();
		waitForCodeSent(check);
		EditText code = check.findViewById(R.id.editText_password);
		// Types a code that cannot be the mailed one: if the server mailed 000000 it types 111111,
		// otherwise 000000, so for a mailed 482913 the box gets 000000.
		code.setText("000000".equals(StubServer.start().lastMailCode(fresh)) ? "111111" : "000000");
		check.findViewById(R.id.next_button).performClick();
		// A wrong code shows the error hint and keeps the check screen open.
		waitFor(() -> check.findViewById(R.id.code_error_hint).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, check.findViewById(R.id.code_error_hint).getVisibility());
		assertFalse(check.isFinishing());
		// The code last mailed to the new address passes the check and the screen finishes.
		code.setText(StubServer.start().lastMailCode(fresh));
		check.findViewById(R.id.next_button).performClick();
		waitFor(check::isFinishing);
		// The check screen's result goes back to the account screen, which then saves the new
		// email.
		returnResult(account, started, check);
		waitFor(() -> fresh.equals(field("email")));
		assertEquals(fresh, text(account, R.id.email));
		// Login with the new address gives errorCode 0 and with the old one -3, so the address was
		// replaced, not added.
		assertEquals(0, login(fresh, "secret1"));
		assertEquals(-3, login(old, "secret1"));
	}

	@Test
	public void passwordChangeLogsInWithTheNewPassword() throws Exception {
		String email = signUp("pwd");
		MyAccountActivity account = openAccount();
		account.findViewById(R.id.password_layout).performClick();
		// The password row opens the same check screen; no email is typed, and the code read back
		// is the one mailed to the sign-up address.
		ForgetPasswordActivity check = launch(nextStarted(account));
		check.findViewById(R.id.get_code).performClick();
		waitForCodeSent(check);
		((EditText) check.findViewById(R.id.editText_password)).setText(StubServer.start().lastMailCode(email));
		check.findViewById(R.id.next_button).performClick();
		// A correct code makes the check screen start ResetPasswordActivity instead of finishing.
		ResetPasswordActivity reset = launch(nextStarted(check));
		((EditText) reset.findViewById(R.id.editText_password)).setText("changed9");
		((EditText) reset.findViewById(R.id.editText_repleat)).setText("changed9");
		// Both fields hold the same new password, changed9, before the button is tapped.
		reset.findViewById(R.id.register_button).performClick();
		waitFor(reset::isFinishing);
		assertEquals(string(R.string.change_succeed), latestToast());
		// The new password logs in with errorCode 0, while the old secret1 now gives -2.
		assertEquals(0, login(email, "changed9"));
		assertEquals(-2, login(email, "secret1"));
	}

	@Test
	public void qqBindingAndUnbindingFlipTheLabels() throws Exception {
		// A first user binds the openId taken, so it is already held when the second user tries
		// it.
		signUp("qqother");
		String taken = "OPEN" + System.nanoTime();
		post("user/updateUserinfo", "token", WaiGuoApplication.token, "qqToken", taken, "qq_name", "other");
		// The second signUp overwrites WaiGuoApplication.token, so the rest of the test acts as
		// the second user.
		signUp("qq");
		MyAccountActivity account = openAccount();
		TextView bind = account.findViewById(R.id.qq_bind);
		// An unbound QQ row shows the binding label.
		assertEquals(string(R.string.binding), bind.getText().toString());
		// Binding an openId another user holds fails with the bind_failure toast, and the label
		// stays as it was.
		answerQQ(account, taken);
		waitFor(() -> string(R.string.bind_failure).equals(latestToast()));
		assertEquals(string(R.string.bind_failure), latestToast());
		assertEquals(string(R.string.binding), bind.getText().toString());

		// A fresh nanoTime-based openId is free, so this bind succeeds.
		String openId = "OPEN" + System.nanoTime();
		answerQQ(account, openId);
		waitFor(() -> string(R.string.unbind).equals(bind.getText().toString()));
		assertEquals(string(R.string.unbind), bind.getText().toString());
		// pp_account shows "user_" followed by the bound openId.
		assertEquals("user_" + openId, text(account, R.id.pp_account));
		// Tapping the row while bound unbinds, and the account text is cleared.
		bind.performClick();
		waitFor(() -> string(R.string.binding).equals(bind.getText().toString()));
		assertEquals(string(R.string.binding), bind.getText().toString());
		assertEquals("", text(account, R.id.pp_account));
	}

	@Test
	public void phoneEditedAfterAQQBindingIsShownAndSent() throws Exception {
		signUp("qqphone");
		MyAccountActivity account = openAccount();
		answerQQ(account, "OPEN" + System.nanoTime());
		// Waits for the bind to finish so the phone edit comes after the account screen has taken
		// in the binding.
		waitFor(() -> string(R.string.unbind).equals(text(account, R.id.qq_bind)));
		editPhone(account, "5550111");
		// The number shows at once, before any server answer is awaited.
		assertEquals("5550111", text(account, R.id.phone_number));
		waitFor(() -> "5550111".equals(field("mobile")));
		assertEquals("5550111", field("mobile"));
	}

	@Test
	public void weChatBindingGoesThroughWeChatsAnswerAndUnbindingFlipsTheLabel() throws Exception {
		signUp("wx");
		// The controller is kept so the screen can be paused, stopped and restarted around the
		// WeChat round trip.
		ActivityController<MyAccountActivity> screen = Robolectric
				.buildActivity(MyAccountActivity.class, new Intent(context(), MyAccountActivity.class)).setup();
		MyAccountActivity account = screen.get();
		// A non-empty email marks that the account answer has arrived.
		waitFor(() -> !text(account, R.id.email).isEmpty());
		// With no WeChat package installed, tapping bind only shows the weixin_login_failure
		// toast.
		account.findViewById(R.id.weixin_bind).performClick();
		assertEquals(string(R.string.weixin_login_failure), latestToast());
		// Registering a package under WeChat's package name makes the package manager report it as
		// installed.
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		shadowOf(context().getPackageManager()).installPackage(weChat);
		account.findViewById(R.id.weixin_bind).performClick();
		// The next tap starts an activity in that package.
		assertEquals("com.tencent.mm", shadowOf(account).getNextStartedActivity().getPackage());
		// Pausing and stopping the screen is what the system does when the user switches to
		// WeChat.
		screen.pause().stop();

		String code = "b" + System.nanoTime();
		// WXEntryActivity receives what WeChat would send back: errCode 0 and a unique code.
		WXEntryActivity entry = launch(new Intent(context(), WXEntryActivity.class).putExtra("errCode", 0)
				.putExtra("code", code));
		// The entry screen finishes once it has handled the code.
		waitFor(entry::isFinishing);
		// Restarting and resuming the account screen lets it show the binding made while it was
		// stopped.
		screen.restart().resume();
		TextView bind = account.findViewById(R.id.weixin_bind);
		// The account text becomes "WeChat " followed by the code.
		waitFor(() -> ("WeChat " + code).equals(text(account, R.id.weixin_account)));
		assertEquals("WeChat " + code, text(account, R.id.weixin_account));
		assertEquals(string(R.string.unbind), bind.getText().toString());
		// Tapping while bound unbinds and clears the account text.
		bind.performClick();
		waitFor(() -> string(R.string.binding).equals(bind.getText().toString()));
		assertEquals(string(R.string.binding), bind.getText().toString());
		assertEquals("", text(account, R.id.weixin_account));
	}

	// Helpers

	/** Taps QQ binding and answers as the QQ app would, signed in as openId. */
	private static void answerQQ(MyAccountActivity account, String openId) {
		account.findViewById(R.id.qq_bind).performClick();
		// The intent the screen started for QQ's result; the reply must be delivered against this
		// same intent.
		Intent toQQ = shadowOf(account).getNextStartedActivityForResult().intent;
		// key_response carries JSON with ret 0, the openid, an access token and expires_in; the
		// openid is what later shows in pp_account after "user_".
		shadowOf(account).receiveResult(toQQ, Activity.RESULT_OK, new Intent().putExtra("key_response",
				"{\"ret\":0,\"openid\":\"" + openId + "\",\"access_token\":\"t\",\"expires_in\":7776000}"));
	}

	private static String string(int id) {
		return context().getString(id);
	}

	/** Waits until sendMail's answer has landed (the code hint shows). */
	private static void waitForCodeSent(ForgetPasswordActivity check) {
		waitFor(() -> check.findViewById(R.id.code_hint).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, check.findViewById(R.id.code_hint).getVisibility());
	}

	private static void clickRow(ListView list, int position) {
		// performItemClick needs a row view, so one is built from the adapter; the position is
		// also passed as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private UserInfoActivity openProfile() {
		UserInfoActivity screen = Robolectric
				.buildActivity(UserInfoActivity.class, new Intent(context(), UserInfoActivity.class)).setup().get();
		// Waits until the gender group has a checked button, which the tests take as the profile
		// answer having been applied; getCheckedRadioButtonId is -1 while none is checked.
		waitFor(() -> ((RadioGroup) screen.findViewById(R.id.radioGroup)).getCheckedRadioButtonId() != -1);
		return screen;
	}

	private MyAccountActivity openAccount() {
		MyAccountActivity screen = Robolectric
				.buildActivity(MyAccountActivity.class, new Intent(context(), MyAccountActivity.class)).setup().get();
		// A non-empty email is taken as the account answer having been applied.
		waitFor(() -> !text(screen, R.id.email).isEmpty());
		return screen;
	}

	/** Edits the phone number from My account and hands the editor's result back. */
	private static void editPhone(MyAccountActivity account, String number) throws Exception {
		account.findViewById(R.id.phone_number_layout).performClick();
		Intent edit = nextStarted(account);
		// The editor is built from the started intent, so it sees the extras the account screen
		// put in.
		EditUserInfoActivity editor = launch(edit);
		((EditText) editor.findViewById(R.id.editText)).setText(number);
		editor.findViewById(R.id.save_button).performClick();
		returnResult(account, edit, editor);
	}

	private static void returnResult(Activity caller, Intent started, Activity callee) {
		// The callee's result code and intent reach the caller's onActivityResult as if the callee
		// had finished.
		shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Registers a new user through user/create with password "secret1" and signs the app in. */
	private static String signUp(String tag) {
		String email = tag + System.nanoTime() + "@mail.example";
		// The password is sent as its MD5 hash, the same form login uses.
		JsonObject answer = post("user/create", "email", email, "pwd", MD5Util.MD5("secret1"));
		// The token from result is stored where the app and field read it.
		WaiGuoApplication.token = answer.getAsJsonObject("result").get("token").getAsString();
		return email;
	}

	private static int login(String email, String password) {
		// Returns only errorCode; valid credentials give 0.
		return post("user/login", "email", email, "pwd", MD5Util.MD5(password)).get("errorCode").getAsInt();
	}

	private static String field(String key) {
		// Reads one key of result as a string using the current token; a key the answer lacks
		// makes get return null and getAsString throw.
		return post("user/getUserinfo", "token", WaiGuoApplication.token).getAsJsonObject("result").get(key)
				.getAsString();
	}

}

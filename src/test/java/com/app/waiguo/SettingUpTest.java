/*
 * End-to-end Robolectric tests of the setup flow: the spoken-languages screen, the
 * learnt-languages screen with its target picker, and the profile setup screen, followed by tests
 * of the rules these screens keep. Each test calls newUser first, which creates an account,
 * optionally seeds spoken languages and targets on the server, and saves the token on the device,
 * because the welcome screen chooses where to go from that state. launchApp and follow move
 * between screens by checking each started intent's class, and result drives a child screen and
 * feeds its result back. Outcomes are checked by matching substrings of the JSON from user/select
 * or user/getUserinfo, so key order in those answers matters.
 */
package com.app.waiguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.waiguo.activity.GoodLanguageActivity;
import com.app.waiguo.activity.LanguageTypeActivity;
import com.app.waiguo.activity.LearnLanguageActivity;
import com.app.waiguo.activity.LearnTargetActivity;
import com.app.waiguo.activity.MainActivity;
import com.app.waiguo.activity.SearchFriendActivity;
import com.app.waiguo.activity.SelectNationalityActivity;
import com.app.waiguo.activity.SettingsUserInfoActivity;
import com.app.waiguo.activity.WelcomeActivity;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.server.StubServer;
import com.app.waiguo.util.MD5Util;
import com.app.waiguo.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Languages I speak, languages I learn with targets, profile setup. */
public class SettingUpTest extends ServerTestBase {

	/**
	 * Counts users made by this class; together with nanoTime it keeps emails apart.
	 */
	private static int users;

	/** A new account signed in on the device, with the given setup posts already made; returns its token. */
	private static String newUser(String goodat, String targets) throws Exception {
		String email = "setup" + (++users) + "_" + System.nanoTime() + "@example.com";
		String token = post("user/create", "email", email, "pwd", MD5Util.MD5("secret1"))
				.getAsJsonObject("result").get("token").getAsString();
		// A null argument skips that seeding post, so the user starts with nothing set there.
		if (goodat != null) {
			post("goodat/add", "token", token, "goodat", goodat);
		}
		if (targets != null) {
			post("learning/add", "token", token, "targets", targets);
		}
		// Saving the token and email makes the welcome screen treat the device as signed in.
		Util.saveToken(context(), token, email);
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("language", "en").commit();
		// The static token is also set for screens opened directly, without the welcome screen.
		WaiGuoApplication.token = token;
		return token;
	}

	/** Launches the app as on a later start and follows the welcome screen to the expected one. */
	private static <T extends Activity> T launchApp(Class<T> expected) throws Exception {
		// Built with no intent, as a normal launch; the welcome screen picks the next screen from
		// the saved user.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		return follow(welcome, expected);
	}

	private static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
		Intent next = nextStarted(from);
		// Fails at once if the step led somewhere other than the expected screen.
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return launch(next);
	}

	/** Starts the screen the activity asked a result from, lets the user act, and hands the result back. */
	private static <T extends Activity> T result(Activity from, java.util.function.Consumer<T> user) throws Exception {
		// Takes the recorded start without waiting, so the tap that asked for the result must
		// already have run.
		Intent asked = shadowOf(from).getNextStartedActivity();
		T screen = launch(asked);
		user.accept(screen);
		// The child's result code and intent go back to the asker as if it had finished.
		shadowOf(from).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return screen;
	}

	/** The row of the screen's list at this position, once the list shows it. */
	private static View row(Activity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		// Only visible positions have row views, so this waits for the adapter and enough
		// children; the child index is the position minus the first visible position, e.g.
		// position 4 with first visible 2 is child 2.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() > position - list.getFirstVisiblePosition());
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void tap(Activity a, int position, int id) {
		// Clicks a sub-view of the row, such as the select item or the level text, not the row
		// itself.
		row(a, position).findViewById(id).performClick();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void level(Activity good, int position, int radio) throws Exception {
		// Tapping the level text asks LanguageTypeActivity for a result; the radio checked there
		// is the level handed back.
		tap(good, position, R.id.text_select_type);
		result(good, (LanguageTypeActivity t) -> ((RadioGroup) t.findViewById(R.id.radioGroup)).check(radio));
	}

	/** The target chip with this name on the target screen. */
	private static TextView target(LearnTargetActivity screen, String name) {
		// Chips sit in rows inside the container, so two nested loops search each row's children
		// for an exact text match; waitFor repeats the search until the targets have arrived, and
		// null is returned if they never do.
		ViewGroup container = (ViewGroup) screen.findViewById(R.id.container);
		TextView[] found = new TextView[1];
		waitFor(() -> {
			for (int i = 0; i < container.getChildCount(); i++) {
				ViewGroup line = (ViewGroup) container.getChildAt(i);
				for (int j = 0; j < line.getChildCount(); j++) {
					TextView chip = (TextView) line.getChildAt(j);
					if (chip.getText().toString().equals(name)) {
						found[0] = chip;
						return true;
					}
				}
			}
			return false;
		});
		return found[0];
	}

	private static void avatarFromGallery(SettingsUserInfoActivity set) {
		set.findViewById(R.id.head_icon).performClick();
		set.findViewById(R.id.photo_album_button).performClick();
		Intent gallery = shadowOf(set).getNextStartedActivity();
		// A content Uri answers the gallery request, and the screen then asks for a crop.
		shadowOf(set).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
		cropped(set);
	}

	private static void cropped(SettingsUserInfoActivity set) {
		Intent crop = shadowOf(set).getNextStartedActivity();
		// The crop request must use the standard crop action.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// A 160 by 120 bitmap under "data" is what the crop returns.
		Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		shadowOf(set).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
	}

	private static void nationality(SettingsUserInfoActivity set, int position) throws Exception {
		// linearLayout4 opens SelectNationalityActivity for a result.
		set.findViewById(R.id.linearLayout4).performClick();
		result(set, (SelectNationalityActivity n) -> {
			row(n, position).performClick();
			n.findViewById(R.id.button).performClick();
		});
	}

	/** Opens the place picker, clicks country and state rows (-1: none), saves, and returns the place text. */
	private static String place(SettingsUserInfoActivity set, int country, int state) {
		set.findViewById(R.id.location_layout).performClick();
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Clicked with no row view; the position also serves as the item id.
		if (country >= 0) {
			((ListView) content.findViewById(R.id.listView1)).performItemClick(null, country, country);
		}
		// -1 leaves that list at its default row.
		if (state >= 0) {
			((ListView) content.findViewById(R.id.listView2)).performItemClick(null, state, state);
		}
		content.findViewById(R.id.save).performClick();
		// Read after save, so this is the place the screen now shows.
		return text(set, R.id.textView_country_name);
	}

	private static String profile(String token) throws Exception {
		return post("user/getUserinfo", "token", token).toString();
	}

	// ---- the screens, end to end ----

	@Test
	public void languagesISpeakAreSentWithTheirLevel() throws Exception {
		String token = newUser(null, null);
		GoodLanguageActivity good = launchApp(GoodLanguageActivity.class);
		// Tapping clever_item selects the row; row 1 is sent as lang_id 2, and across these tests
		// lang_id is the row position plus one.
		tap(good, 1, R.id.clever_item);
		// radio_master shows as Proficient and is sent as lang_level 3.
		level(good, 1, R.id.radio_master);
		assertEquals("Proficient", text(row(good, 1), R.id.text_select_type));
		good.findViewById(R.id.finish_button).performClick();
		// Finishing the spoken step leads on to LearnLanguageActivity.
		follow(good, LearnLanguageActivity.class);
		assertTrue(post("user/select", "token", token).toString().contains("\"goodat\":[{\"lang_id\":2,\"lang_level\":3,"));
	}

	@Test
	public void languagesILearnAreSentWithTheirTargets() throws Exception {
		String token = newUser("|2_3", null);
		LearnLanguageActivity learn = launchApp(LearnLanguageActivity.class);
		// Row 2 is selected, then its target text opens LearnTargetActivity for a result.
		tap(learn, 2, R.id.clever_item);
		tap(learn, 2, R.id.text_select_type);
		result(learn, (LearnTargetActivity t) -> {
			// The Travel chip is chosen and text_right returns the choice.
			target(t, "Travel").performClick();
			t.findViewById(R.id.text_right).performClick();
		});
		assertEquals("Travel", text(row(learn, 2), R.id.text_select_type));
		learn.findViewById(R.id.finish_button).performClick();
		follow(learn, SettingsUserInfoActivity.class);
		// Travel is sent as target id 12 under lang_id 3, the language of row 2.
		assertTrue(post("user/select", "token", token).toString().contains("\"learning\":[{\"lang_id\":3,\"targetInfo\":{\"id\":12,\"name\":\"Travel\"}}]"));
	}

	/** The device's geocoder, answering Berlin for any place. */
	@Implements(Geocoder.class)
	public static class BerlinGeocoder {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address address = new Address(Locale.GERMANY);
			address.setCountryName("Germany");
			address.setLocality("Berlin");
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = BerlinGeocoder.class)
	public void profileSetupUploadsTheAvatarAndOpensTheMainScreen() throws Exception {
		// A GPS fix is fed to the LocationManager shadow so the setup screen has a location to
		// look up, which the geocoder shadow turns into Berlin.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.5);
		fix.setLongitude(13.4);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// External storage is reported as mounted for the photo steps.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String token = newUser("|2_3", "3_12");

		SettingsUserInfoActivity set = launchApp(SettingsUserInfoActivity.class);
		// Waits until the place text has been filled from the location.
		waitFor(() -> text(set, R.id.textView_country_name).length() > 0);
		avatarFromGallery(set);
		type(set, R.id.editText_name, "Ann");
		nationality(set, 3);
		type(set, R.id.editText_school, "Humboldt");
		// The entry with id textView_birthday takes the profession; Cook is sent as carrer, as the
		// profile check below shows.
		type(set, R.id.textView_birthday, "Cook");
		((RadioGroup) set.findViewById(R.id.radioGroup)).check(R.id.radio_woman);
		set.findViewById(R.id.finish_button).performClick();
		follow(set, MainActivity.class);

		String profile = profile(token);
		assertTrue(profile, profile.contains("\"name\":\"Ann\",\"avatar\":\"http://files.app.example/files/"));
		// With the location available, the place is sent as Germany•Berlin.
		assertTrue(profile, profile.contains("\"sex\":2,\"country\":\"Germany\",\"country_id\":7,\"city\":\"Germany•Berlin\""));
		assertTrue(profile, profile.contains("\"edu\":\"Humboldt\",\"carrer\":\"Cook\""));
		// The avatar address is cut out of the profile JSON with a regex.
		String avatar = profile.replaceAll(".*\"avatar\":\"([^\"]+)\".*", "$1");
		HttpURLConnection picture = (HttpURLConnection) new URL(avatar).openConnection();
		// Fetching that address gives HTTP 200, so the uploaded image was stored and is served.
		assertEquals(200, picture.getResponseCode());
	}

	// ---- rules they rest on ----

	@Test
	public void atMostThreeSpokenLanguagesEachWithItsLevelAndEarlierOnesMarked() throws Exception {
		String token = newUser(null, null);
		GoodLanguageActivity good = launchApp(GoodLanguageActivity.class);
		// Finishing with nothing chosen shows unselected_good and moves nowhere.
		good.findViewById(R.id.finish_button).performClick();
		assertEquals(good.getString(R.string.unselected_good), latestToast());
		// Taps rows 0 to 3; the fourth choice is refused with more_select.
		for (int i = 0; i < 4; i++) {
			tap(good, i, R.id.clever_item);
		}
		assertEquals(good.getString(R.string.more_select), latestToast());
		// Row 3 stays unmarked because three languages were already chosen.
		assertEquals(View.GONE, row(good, 3).findViewById(R.id.select_icon).getVisibility());
		// Row 0 gets mother_tongue, row 2 radio_proficiency, and row 1 is left unset.
		level(good, 0, R.id.mother_tongue);
		level(good, 2, R.id.radio_proficiency);
		good.findViewById(R.id.finish_button).performClick();
		follow(good, LearnLanguageActivity.class);
		String select = post("user/select", "token", token).toString();
		// The rows arrive as lang_id 1, 2 and 3; mother_tongue gives level 4, no choice gives 1
		// and radio_proficiency gives 2.
		assertTrue(select, select.contains("{\"lang_id\":1,\"lang_level\":4,"));
		assertTrue(select, select.contains("{\"lang_id\":2,\"lang_level\":1,"));
		assertTrue(select, select.contains("{\"lang_id\":3,\"lang_level\":2,"));

		// Opened again (from my centre): earlier choices and levels shown, and still at most three.
		Intent again = new Intent(context(), GoodLanguageActivity.class).putExtra("isFromAbout", true);
		GoodLanguageActivity back = Robolectric.buildActivity(GoodLanguageActivity.class, again).setup().get();
		waitFor(() -> row(back, 0).findViewById(R.id.select_icon).getVisibility() == View.VISIBLE);
		// The stored levels show as Native and Fluent.
		assertEquals("Native", text(row(back, 0), R.id.text_select_type));
		assertEquals("Fluent", text(row(back, 2), R.id.text_select_type));
		// A fourth choice, row 4, is still refused.
		tap(back, 4, R.id.clever_item);
		assertEquals(View.GONE, row(back, 4).findViewById(R.id.select_icon).getVisibility());
	}

	@Test
	public void fromSearchOneSpokenLanguageIsPickedAndReturned() throws Exception {
		newUser("|2_3", "3_12");
		Activity search = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();
		// item2 asks GoodLanguageActivity for a result.
		search.findViewById(R.id.item2).performClick();
		// From here a single tap on row 3 is the whole pick; no finish tap is needed.
		result(search, (GoodLanguageActivity g) -> tap(g, 3, R.id.clever_item));
		// Row 3 is lang_id 4, whose name the search screen now shows.
		assertEquals(Util.getLanguageName(search, 4), text(search, R.id.select_be_good_at_language));
	}

	@Test
	public void targetsRequiredThenANewTypedTargetIsAddedAndSent() throws Exception {
		String token = newUser("|2_3", null);
		LearnLanguageActivity learn = launchApp(LearnLanguageActivity.class);
		// With nothing chosen, finishing shows unselected_learn.
		learn.findViewById(R.id.finish_button).performClick();
		assertEquals(learn.getString(R.string.unselected_learn), latestToast());
		tap(learn, 4, R.id.clever_item);
		learn.findViewById(R.id.finish_button).performClick();
		// A language with no target shows unselected_tagert.
		assertEquals(learn.getString(R.string.unselected_tagert), latestToast());

		tap(learn, 4, R.id.text_select_type);
		result(learn, (LearnTargetActivity t) -> {
			target(t, "Work").performClick();
			EditText edit = (EditText) t.findViewById(R.id.editText);
			edit.setText("Anime");
			// Done on the edit box adds the typed text as a new chip.
			edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
			// Waits for the Anime chip before returning both targets.
			target(t, "Anime");
			t.findViewById(R.id.text_right).performClick();
		});
		// With more than one target the row shows the first name followed by an ellipsis.
		assertEquals("Work…", text(row(learn, 4), R.id.text_select_type));
		learn.findViewById(R.id.finish_button).performClick();
		follow(learn, SettingsUserInfoActivity.class);
		String select = post("user/select", "token", token).toString();
		// Work is sent as id 23 under lang_id 5, the language of row 4; Anime is matched by name
		// only.
		assertTrue(select, select.contains("{\"lang_id\":5,\"targetInfo\":{\"id\":23,\"name\":\"Work\"}}"));
		assertTrue(select, select.contains("\"name\":\"Anime\"}}"));
	}

	@Test
	public void aTargetTypedBeforeTheListHasComeWaitsForIt() throws Exception {
		newUser("|2_3", null);
		// Only create has run and the main looper has not idled, so the target list cannot have
		// been taken in yet.
		ActivityController<LearnTargetActivity> controller = Robolectric.buildActivity(LearnTargetActivity.class,
				new Intent(context(), LearnTargetActivity.class).putExtra("id", "5")).create();
		EditText edit = (EditText) controller.get().findViewById(R.id.editText);
		edit.setText("Manga");
		// Done is pressed while no list is shown.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		LearnTargetActivity t = controller.start().resume().visible().get();
		// Waits until the list has arrived, marked by the Work chip.
		target(t, "Work");
		// The early entry was neither added nor cleared; the box still holds Manga.
		assertEquals("Manga", edit.getText().toString());
		// Done, once the list is there, adds Manga as a chip.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Manga", target(t, "Manga").getText().toString());
	}

	@Test
	public void targetsChosenEarlierStayChosenWhenMoreAreAddedFromMyCentre() throws Exception {
		// Two targets are seeded so the final check can show they survive a later addition.
		String token = newUser("|2_3", "3_11|6_26");
		Intent fromCentre = new Intent(context(), GoodLanguageActivity.class).putExtra("isFromAbout", true);
		GoodLanguageActivity good = Robolectric.buildActivity(GoodLanguageActivity.class, fromCentre).setup().get();
		// Waits for the spoken choice loaded from the server to be marked.
		waitFor(() -> row(good, 1).findViewById(R.id.select_icon).getVisibility() == View.VISIBLE);
		good.findViewById(R.id.finish_button).performClick();
		// Finishing the spoken step starts LearnLanguageActivity; its intent is kept to hand the
		// result back.
		Intent learnIntent = nextStarted(good);
		LearnLanguageActivity learn = launch(learnIntent);
		waitFor(() -> row(learn, 2).findViewById(R.id.select_icon).getVisibility() == View.VISIBLE);
		// The row shows the name of its first stored target.
		assertEquals("Daily conversation", text(row(learn, 2), R.id.text_select_type));
		tap(learn, 2, R.id.text_select_type);
		result(learn, (LearnTargetActivity t) -> {
			target(t, "Exams").performClick();
			t.findViewById(R.id.text_right).performClick();
		});
		// Adding Exams gives a second target, so the ellipsis appears.
		assertEquals("Daily conversation…", text(row(learn, 2), R.id.text_select_type));
		learn.findViewById(R.id.finish_button).performClick();
		waitFor(learn::isFinishing);
		// Handing the learn screen's result to the spoken screen makes that one finish too, back
		// to my centre.
		shadowOf(good).receiveResult(learnIntent, shadowOf(learn).getResultCode(), shadowOf(learn).getResultIntent());
		assertTrue("back to my centre", good.isFinishing());
		String select = post("user/select", "token", token).toString();
		// The seeded targets 11 and 26 and the new 14 are all sent.
		assertTrue(select, select.contains("{\"lang_id\":3,\"targetInfo\":{\"id\":11,"));
		assertTrue(select, select.contains("{\"lang_id\":3,\"targetInfo\":{\"id\":14,"));
		assertTrue(select, select.contains("{\"lang_id\":6,\"targetInfo\":{\"id\":26,"));
	}

	@Test
	public void missingProfileItemsAreToldInOrderAndTheGenderChosenIsSent() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String token = newUser("|2_3", "3_12");
		SettingsUserInfoActivity set = launchApp(SettingsUserInfoActivity.class);
		View finish = set.findViewById(R.id.finish_button);
		finish.performClick();
		// Each finish tap toasts the first item still missing, in the order avatar, name,
		// nationality, city, school, profession.
		assertEquals(set.getString(R.string.setting_user_hint), latestToast());
		set.findViewById(R.id.head_icon).performClick();
		set.findViewById(R.id.camera_button).performClick();
		// The camera answers RESULT_OK with no data, and the screen then asks for a crop.
		shadowOf(set).receiveResult(shadowOf(set).getNextStartedActivity(), Activity.RESULT_OK, null);
		cropped(set);
		finish.performClick();
		assertEquals(set.getString(R.string.setting_user_name_hint), latestToast());
		type(set, R.id.editText_name, "Bo");
		finish.performClick();
		assertEquals(set.getString(R.string.setting_nationality_hint), latestToast());
		nationality(set, 0);
		finish.performClick();
		assertEquals(set.getString(R.string.setting_city_hint), latestToast());
		// Saving the picker with its defaults is enough to fill the place.
		place(set, -1, -1);
		finish.performClick();
		assertEquals(set.getString(R.string.setting_user_school_hint), latestToast());
		type(set, R.id.editText_school, "MIT");
		finish.performClick();
		assertEquals(set.getString(R.string.setting_profession_hint), latestToast());
		// textView_birthday takes the profession here too.
		type(set, R.id.textView_birthday, "Nurse");
		RadioGroup gender = (RadioGroup) set.findViewById(R.id.radioGroup);
		gender.check(R.id.radio_woman);
		// Checking woman then man leaves man, sent as sex 1.
		gender.check(R.id.radio_man);
		finish.performClick();
		follow(set, MainActivity.class);
		assertTrue(profile(token).contains("\"sex\":1,\"country\":\"China\",\"country_id\":1,"));
	}

	@Test
	public void aFailedUploadOrProfilePostHidesTheLoadingAndFinishPostsAgain() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		newUser("|2_3", "3_12");
		SettingsUserInfoActivity set = launchApp(SettingsUserInfoActivity.class);
		avatarFromGallery(set);
		type(set, R.id.editText_name, "Cy");
		nationality(set, 0);
		place(set, -1, -1);
		type(set, R.id.editText_school, "MIT");
		type(set, R.id.textView_birthday, "Nurse");
		View loading = set.findViewById(R.id.loading);
		// Each pass makes one path fail and taps finish; the loading view must be hidden again
		// after the failure.
		for (String failing : new String[] { "image/upload", "user/updateUserinfo" }) {
			StubServer.start().fail(failing);
			set.findViewById(R.id.finish_button).performClick();
			waitFor(() -> loading.getVisibility() == View.GONE);
			assertEquals(failing, View.GONE, loading.getVisibility());
		}
		// fail with no paths lets every request succeed again.
		StubServer.start().fail();
		// The same screen, with nothing entered again, now posts and opens the main screen.
		set.findViewById(R.id.finish_button).performClick();
		follow(set, MainActivity.class);
	}

	@Test
	public void placePickerShowsCountryStateAndCity() throws Exception {
		newUser("|2_3", "3_12");
		SettingsUserInfoActivity set = launchApp(SettingsUserInfoActivity.class);
		// With all defaults the picker gives the first country, state and city.
		assertEquals("China•Beijing•Dongcheng", place(set, -1, -1));
		// State row 1 with its first city gives Guangzhou.
		assertEquals("China•Guangdong•Guangzhou", place(set, -1, 1));
		// States without names: their cities fill the middle column and there is no third part.
		assertEquals("New Zealand•Wellington", place(set, 1, 1));
		// Country row 2 with defaults gives the first state and city of that country.
		assertEquals("United States•California•Los Angeles", place(set, 2, -1));
	}

	@Test
	public void nationalitiesAreSortedByLetterWithOthersLast() throws Exception {
		// selectIndex 2 preselects the row at position 2.
		SelectNationalityActivity n = Robolectric.buildActivity(SelectNationalityActivity.class,
				new Intent(context(), SelectNationalityActivity.class).putExtra("selectIndex", 2)).setup().get();
		ListView list = (ListView) n.findViewById(R.id.listView);
		StringBuilder letters = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			letters.append(((com.app.waiguo.data.NationalityEntity) list.getItemAtPosition(i)).getSortLetters());
		}
		// Sort letters run in alphabetical order with # last; position 2 holds F, matching France
		// below.
		assertEquals("CCFGJKNRSUU#", letters.toString());
		// The first row shows its letter C as the catalog header.
		assertEquals("C", text(n, R.id.catalog));
		// The preselected row shows its icon.
		assertEquals(View.VISIBLE, row(n, 2).findViewById(R.id.icon).getVisibility());
		// The button returns the preselected nationality without any row tap.
		n.findViewById(R.id.button).performClick();
		assertEquals("France", ((com.app.waiguo.data.NationalityEntity) shadowOf(n).getResultIntent()
				.getSerializableExtra("data")).getEnglish());
	}
}

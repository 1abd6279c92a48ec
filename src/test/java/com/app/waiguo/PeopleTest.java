/*
 * Robolectric tests that drive the people screens (nearby, search, home pages, my friends, new
 * friends and recent visitors) against the stub server, which is emptied before every test. Each
 * test builds server state through post() calls, signs one user in by setting the application's
 * static token and uid, then launches screens directly or from the intent an earlier screen
 * started, and waits for their asynchronous loads before asserting. The helpers at the end hold
 * the shared steps: user() and befriend() seed accounts and links, signIn() has to run before a
 * screen is launched, and the view helpers read rows by binding adapter items the way the list
 * itself would.
 */
package com.app.waiguo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.app.waiguo.activity.ChatActivity;
import com.app.waiguo.activity.HomePageActivity;
import com.app.waiguo.activity.LatelyBrowseActivity;
import com.app.waiguo.activity.MainActivity;
import com.app.waiguo.activity.MyFriendActivity;
import com.app.waiguo.activity.NearbyActivity;
import com.app.waiguo.activity.NewFriendActivity;
import com.app.waiguo.activity.SearchFriendActivity;
import com.app.waiguo.activity.SearchFriendResultActivity;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.NationalityEntity;
import com.app.waiguo.pulldown.PullDownView;
import com.app.waiguo.server.StubServer;
import com.app.waiguo.util.Util;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Nearby, search, someone's home page, my friends, new friends, recent visitors. */
public class PeopleTest extends ServerTestBase {

	@Before
	public void cleanStore() {
		// Every test starts from an empty store. user() derives the email from the name, so each
		// name can be used once per test but again in the next one.
		StubServer.start().reset();
	}

	@Test
	public void nearbyListsPeopleAroundAndOpensTheirPage() throws Exception {
		String[] me = ann();
		String[] bob = user("Bob", 1, 48.86, "|5_2");
		// Ann is at latitude 48.85. One hundredth of a degree is about 1.1 km, so Bob is about 1
		// km away and Far, 3.09 degrees south, is about 343 km away; only Bob is expected in the
		// list.
		user("Far", 1, 45.76, "|2_1");
		signIn(me);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// contacts_layout on the main screen starts the nearby screen, whose intent is then
		// launched here as a NearbyActivity.
		main.findViewById(R.id.contacts_layout).performClick();
		NearbyActivity nearby = launch(nextStarted(main));
		ListView list = list(nearby);
		waitFor(() -> !names(list).isEmpty());
		assertEquals(Arrays.asList("Bob"), names(list));
		tap(list, 0);
		Intent page = nextStarted(nearby);
		assertEquals(HomePageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(bob[1], page.getStringExtra("uid"));
	}

	@Test
	public void homePageShowsThemAndAsksToBeFriends() throws Exception {
		String[] me = ann();
		String[] bob = user("Bob", 1, 48.86, "|5_2");
		signIn(me);
		HomePageActivity page = page(bob[1]);
		assertEquals("Bob", text(page, R.id.name));
		assertEquals(Util.getLanguageName(page, 5), text(page, R.id.text_good1));
		assertEquals(page.getString(R.string.add_friend), text(page, R.id.add_button));
		page.findViewById(R.id.add_button).performClick();
		// The button text only changes once the request has been answered, so this waits for it
		// before reading the server.
		waitFor(() -> text(page, R.id.add_button).equals(page.getString(R.string.has_application)));
		assertEquals(page.getString(R.string.has_application), text(page, R.id.add_button));
		// The request is now stored on the server: Bob's list of new friends has exactly one
		// entry.
		assertEquals(1, post("friend/newfriends", "token", bob[0]).getAsJsonArray("result").size());
	}

	@Test
	public void homePageButtonFollowsTheFriendship() throws Exception {
		String[] me = ann();
		String[] bob = user("Bob", 1, 48.86, "|5_2");
		String[] cal = user("Cal", 1, 48.87, "|5_2");
		String[] dee = user("Dee", 2, 48.88, "|5_2");
		// Bob asks Ann, Ann asks Dee, and Cal blacklists Ann, so each page below shows a different
		// state of the button.
		post("friend/set", "token", bob[0], "friendId", me[1], "msg", "hi");
		post("friend/set", "token", me[0], "friendId", dee[1], "msg", "hi");
		post("friend/black", "token", cal[0], "friendUid", me[1]);
		signIn(me);
		assertEquals(context().getString(R.string.add_black), text(page(cal[1]), R.id.add_button));
		// 0, asked by me: waiting for them
		assertEquals(context().getString(R.string.has_application), text(page(dee[1]), R.id.add_button));
		// 0, asked by them (9): I may accept, and then we are friends (1) and the button opens the chat
		HomePageActivity page = page(bob[1]);
		assertEquals(page.getString(R.string.agree), text(page, R.id.add_button));
		page.findViewById(R.id.add_button).performClick();
		waitFor(() -> text(page, R.id.add_button).equals(page.getString(R.string.send_msg)));
		// A fresh page reads the status from the server again, so send_msg here reflects the
		// stored friendship and not only the click made on the earlier page.
		HomePageActivity again = page(bob[1]);
		assertEquals(again.getString(R.string.send_msg), text(again, R.id.add_button));
		again.findViewById(R.id.add_button).performClick();
		Intent chat = nextStarted(again);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(bob[1], chat.getStringExtra("friendId"));
	}

	/** The page has three rows for learned languages; a fourth language leaves the rest of the page filled. */
	@Test
	public void homePageOfSomeoneLearningFourLanguagesIsFilled() throws Exception {
		String[] bob = user("Bob", 1, 48.86, "|5_2");
		post("learning/add", "token", bob[0], "targets", "2_1|3_1|4_1|6_1");
		signIn(ann());
		HomePageActivity page = page(bob[1]);
		// The first child of the third learned-language row names language 4.
		assertEquals(Util.getLanguageName(page, 4),
				((TextView) ((LinearLayout) page.findViewById(R.id.learn_layout3)).getChildAt(0)).getText().toString());
		assertEquals(Util.getLanguageName(page, 5), text(page, R.id.text_good1));
		assertEquals(View.VISIBLE, page.findViewById(R.id.add_button).getVisibility());
	}

	@Test
	public void aHomePageThatDidNotLoadTakesTheVoiceTapWithoutCrashing() throws Exception {
		String[] bob = user("Bob", 1, 48.86, "|5_2");
		signIn(ann());
		StubServer.start().fail("user/homepage");
		// The page is launched directly rather than through page(), which waits for the add button
		// that a loaded page makes visible.
		HomePageActivity page = launch(new Intent(context(), HomePageActivity.class).putExtra("uid", bob[1]));
		page.findViewById(R.id.record_play_icon).performClick();
		// A tap on a page whose data never arrived must neither throw nor show a toast.
		assertNull(latestToast());
	}

	/** Opening a page again starts no more request threads: the app keeps one request queue. */
	@Test
	public void reopeningAPageStartsNoNewRequestThreads() throws Exception {
		String[] bob = user("Bob", 1, 48.86, "|5_2");
		signIn(ann());
		page(bob[1]);
		// Volley's request queue starts a fixed set of NetworkDispatcher threads, so a second
		// queue would raise this count.
		long threads = requestThreads();
		page(bob[1]);
		assertEquals(threads, requestThreads());
	}

	@Test
	public void myFriendsAreGroupedByTheLanguageTheySpeakAndOpenTheirPages() throws Exception {
		String[] me = ann();
		String[] bob = user("Bob", 1, 48.86, "|5_2");
		String[] dee = user("Dee", 2, 48.87, "");
		befriend(me, bob);
		befriend(me, dee);
		signIn(me);
		MyFriendActivity friends = launch(fromCentre(2));
		ExpandableListView list = (ExpandableListView) friends.findViewById(R.id.expandable_list_view);
		waitFor(() -> list.getExpandableListAdapter() != null);
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		// Nine language groups. Bob speaks "|5_2" and lands in group 4, named by language 5; Dee,
		// with an empty good-at list, lands in the last group, 8, and group 0 stays empty.
		assertEquals(9, groups.getGroupCount());
		View japanese = groups.getGroupView(4, false, null, list);
		assertEquals(Util.getLanguageName(friends, 5), text(japanese, R.id.name));
		assertEquals("(1)", text(japanese, R.id.count));
		assertEquals("Bob", text(groups.getChildView(4, 0, true, null, list), R.id.name));
		assertEquals("Dee", text(groups.getChildView(8, 0, true, null, list), R.id.name));
		assertEquals(0, groups.getChildrenCount(0));
		list.expandGroup(8);
		// The child's packed position is turned into a flat list position, which is only valid
		// once group 8 is expanded.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(8, 0)), 0);
		assertEquals(dee[1], nextStarted(friends).getStringExtra("uid"));
	}

	@Test
	public void aRecycledFriendRowShowsNoFaceOrFlagOfTheFriendBefore() throws Exception {
		String[] me = ann();
		String[] bob = user("Bob", 1, 48.86, "|5_2");
		post("user/updateUserinfo", "token", bob[0], "avatar", "http://files.app.example/icons/bob.png", "country_id", "4");
		String[] dee = user("Dee", 2, 48.87, "");
		befriend(me, bob);
		befriend(me, dee);
		signIn(me);
		MyFriendActivity friends = Robolectric.buildActivity(MyFriendActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) friends.findViewById(R.id.expandable_list_view);
		waitFor(() -> list.getExpandableListAdapter() != null);
		// With only group 4 expanded, the flat rows are the group headers 0 to 4 followed by Bob
		// at position 5, which is the row shownRow takes.
		list.expandGroup(4);
		View row = shownRow(list, 5);
		ImageView face = (ImageView) row.findViewById(R.id.head_icon);
		ImageView flag = (ImageView) row.findViewById(R.id.sex);
		waitForPictures(face, flag);
		// Binding Dee, child 0 of group 8, into the view that showed Bob is what a scrolling list
		// does with a recycled row.
		list.getExpandableListAdapter().getChildView(8, 0, false, row, list);
		assertEquals("Dee", text(row, R.id.name));
		assertFalse(hasPicture(face));
		assertFalse(hasPicture(flag));
	}

	@Test
	public void newFriendsListsRequestsAndAcceptsThem() throws Exception {
		String[] me = ann();
		String[] bob = user("Bob", 1, 48.86, "|5_2");
		post("friend/set", "token", bob[0], "friendId", me[1], "msg", "Hello Ann");
		signIn(me);
		// Row 3 of My centre opens the new-friends screen.
		NewFriendActivity requests = launch(fromCentre(3));
		ListView list = (ListView) requests.findViewById(R.id.listView);
		waitFor(() -> !names(list).isEmpty());
		assertEquals(Arrays.asList("Bob"), names(list));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Hello Ann", text(row, R.id.user_desc));
		row.findViewById(R.id.ok_button).performClick();
		waitFor(() -> requests.getString(R.string.add_succeed).equals(latestToast()));
		// Rebinding row 0 shows the accepted state, and the server now reports status 1 for Bob.
		assertEquals(requests.getString(R.string.already_add), text(list.getAdapter().getView(0, null, list), R.id.ok_button));
		assertEquals(1, post("friend/status", "token", me[0], "uid", bob[1]).getAsJsonObject("result").get("status").getAsInt());
		tap(list, 0);
		assertEquals(bob[1], nextStarted(requests).getStringExtra("uid"));
	}

	@Test
	public void aRecycledNewFriendRowShowsItsOwnRequest() throws Exception {
		String[] me = ann();
		String[] bob = user("Bob", 1, 48.86, "|5_2");
		post("user/updateUserinfo", "token", bob[0], "avatar", "http://files.app.example/icons/bob.png", "country_id", "4");
		String[] cal = user("Cal", 1, 48.87, "|5_2");
		post("friend/set", "token", bob[0], "friendId", me[1], "msg", "hi");
		befriend(cal, me);
		signIn(me);
		NewFriendActivity requests = Robolectric.buildActivity(NewFriendActivity.class).setup().get();
		ListView list = (ListView) requests.findViewById(R.id.listView);
		waitFor(() -> names(list).size() == 2);
		// Cal's already accepted request is listed before Bob's pending one, so the laid-out row
		// at position 1 holds Bob.
		assertEquals(Arrays.asList("Cal", "Bob"), names(list));
		View row = shownRow(list, 1);
		ImageView face = (ImageView) row.findViewById(R.id.head_icon);
		ImageView flag = (ImageView) row.findViewById(R.id.country);
		waitForPictures(face, flag);
		// Cal's request, already accepted, in the row that showed Bob's
		list.getAdapter().getView(0, row, list);
		assertEquals(requests.getString(R.string.already_add), text(row, R.id.ok_button));
		// performClick returns false when the view has no click listener, so an accepted request
		// leaves the button inert.
		assertFalse(row.findViewById(R.id.ok_button).performClick());
		assertFalse(hasPicture(face));
		assertFalse(hasPicture(flag));
	}

	@Test
	public void viewingAPageMakesMeTheirRecentVisitor() throws Exception {
		String[] me = ann();
		String[] bob = user("Bob", 1, 48.86, "|5_2");
		signIn(bob);
		page(me[1]);
		// Bob viewing Ann's page must record him as her visitor before she signs in; the wait
		// reads Ann's recent list straight from the server.
		waitFor(() -> post("friend/recent", "token", me[0]).getAsJsonArray("result").size() > 0);
		signIn(me);
		LatelyBrowseActivity visitors = launch(fromCentre(4));
		ListView list = list(visitors);
		waitFor(() -> !names(list).isEmpty());
		assertEquals(Arrays.asList("Bob"), names(list));
		tap(list, 0);
		assertEquals(bob[1], nextStarted(visitors).getStringExtra("uid"));
		// my own page shows his face among the visitors; it opens his page
		HomePageActivity mine = launch(fromCentre(1));
		LinearLayout faces = (LinearLayout) mine.findViewById(R.id.visits);
		waitFor(() -> faces.getChildCount() > 0);
		assertEquals(1, faces.getChildCount());
		faces.getChildAt(0).performClick();
		assertEquals(bob[1], nextStarted(mine).getStringExtra("uid"));
	}

	@Test
	public void aRecycledVisitorRowKeepsNoFaceOrFlagOfTheVisitorBefore() throws Exception {
		String[] me = ann();
		String[] bob = user("Bob", 1, 48.86, "|5_2");
		String[] dee = user("Dee", 2, 48.87, "");
		// Bob gets an avatar and a country, so both pictures in his row can load. Dee gets
		// neither, so her row must end up showing none.
		post("user/updateUserinfo", "token", bob[0], "avatar", Util.getCountryIcon(context(), "Japan"), "country", "Japan");
		post("friend/addrecent", "token", bob[0], "vid", me[1]);
		post("friend/addrecent", "token", dee[0], "vid", me[1]);
		signIn(me);
		ListView list = list(launch(fromCentre(4)));
		waitFor(() -> names(list).size() == 2);
		List<String> names = names(list);
		// Children are indexed from the first laid-out row, offset by the header, which assumes
		// the list is scrolled to its top.
		View row = list.getChildAt(list.getHeaderViewsCount() + names.indexOf("Bob"));
		// the image loader hands over its bitmaps after a short delay
		BooleanSupplier shown = () -> picture(row, R.id.head_icon) != null && picture(row, R.id.country_icon) != null;
		waitFor(() -> {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shown.getAsBoolean();
		});
		assertTrue(shown.getAsBoolean());
		// Dee's item is bound into the row that showed Bob's pictures.
		list.getAdapter().getView(list.getHeaderViewsCount() + names.indexOf("Dee"), row, list);
		assertNull(picture(row, R.id.head_icon));
		assertNull(picture(row, R.id.country_icon));
	}

	@Test
	public void nearbyFilterReplacesTheListWithTheChosenPeople() throws Exception {
		signIn(ann());
		user("Bob", 1, 48.90, "|5_2");
		user("Dee", 2, 48.99, "|5_2");
		NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class).setup().get();
		ListView list = list(nearby);
		// Bob is about 5.6 km away and Dee about 15.6 km, so the first page holds only Bob and
		// "more" appends Dee.
		waitFor(() -> names(list).size() == 1);
		more(list);
		assertEquals(Arrays.asList("Bob", "Dee"), names(list));
		nearby.findViewById(R.id.title_right).performClick();
		Intent filter = nextStarted(nearby);
		assertTrue(filter.getBooleanExtra("isNearby", false));
		SearchFriendActivity search = launch(filter);
		// Bob and Dee differ only in the sex passed to user(), so the single-name result shows
		// which of them entry 1 of item6 keeps.
		pick(search, R.id.item6, 1);
		search.findViewById(R.id.search_button).performClick();
		assertTrue(search.isFinishing());
		// receiveResult hands the search screen's result and code back to the nearby screen, as
		// onActivityResult would on a device.
		shadowOf(nearby).receiveResult(filter, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		waitFor(() -> names(list).equals(Arrays.asList("Dee")));
		assertEquals(Arrays.asList("Dee"), names(list));
	}

	@Test
	public void nearbyPagingWidensTheRadiusPastAnEmptyRingAndAppends() throws Exception {
		signIn(ann());
		user("Bob", 1, 48.90, "|5_2");
		user("Cal", 1, 48.99, "|5_2");
		user("Dee", 1, 49.17, "|5_2"); // 35 km: nobody between 20 and 30 km
		NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class).setup().get();
		ListView list = list(nearby);
		// Bob is about 5.6 km away, Cal about 15.5 km and Dee about 35.6 km. The first "more" adds
		// Cal, and two more taps are needed before Dee is appended.
		waitFor(() -> names(list).size() == 1);
		more(list);
		assertEquals(Arrays.asList("Bob", "Cal"), names(list));
		more(list);
		more(list);
		assertEquals(Arrays.asList("Bob", "Cal", "Dee"), names(list));
	}

	@Test
	public void aNearbyLoadMoreThatFailsEndsItsLoading() throws Exception {
		signIn(ann());
		user("Bob", 1, 48.90, "|5_2");
		NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class).setup().get();
		ListView list = list(nearby);
		waitFor(() -> names(list).size() == 1);
		StubServer.start().fail("user/nearby");
		// more() already waits for the loading view to hide; the assertion checks that a failed
		// page also ends in GONE.
		assertEquals(View.GONE, more(list).findViewById(R.id.pulldown_footer_loading).getVisibility());
	}

	@Test
	public void aRecycledNearbyRowShowsItsOwnPersonAndEveryLabel() throws Exception {
		signIn(ann());
		// Bob has two good-at entries, which together with the third label give the row three
		// labels.
		String[] bob = user("Bob", 1, 48.86, "|5_2|1_3");
		post("user/updateUserinfo", "token", bob[0], "avatar", "http://files.app.example/icons/bob.png", "country", "Japan");
		user("Cal", 1, 48.87, "|5_2");
		NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class).setup().get();
		ListView list = list(nearby);
		waitFor(() -> names(list).size() == 2);
		View row = shownRow(list, 1);
		ImageView face = (ImageView) row.findViewById(R.id.head_icon);
		ImageView flag = (ImageView) row.findViewById(R.id.country_icon);
		waitForPictures(face, flag);
		LinearLayout labels = (LinearLayout) row.findViewById(R.id.linear_layout);
		// A width above zero shows that each label was laid out, which needs the real row that
		// shownRow returns.
		assertEquals(3, labels.getChildCount());
		for (int i = 0; i < labels.getChildCount(); i++) {
			assertTrue(labels.getChildAt(i).getWidth() > 0);
		}
		// Position 2 binds Cal into the row that showed Bob.
		list.getAdapter().getView(2, row, list);
		assertEquals("Cal", text(row, R.id.name));
		assertFalse(hasPicture(face));
		assertFalse(hasPicture(flag));
	}

	@Test
	public void searchFindsPeopleByTheChosenFiltersAndOpensTheirPage() throws Exception {
		signIn(ann());
		String[] bob = user("Bob", 1, 48.86, "|5_2");
		String[] dee = user("Dee", 2, 48.87, "|5_2");
		user("Cal", 1, 48.88, "|5_2");
		// Bob and Dee live in Shenzhen while Cal keeps the Paris residence that user() gave him.
		for (String[] u : Arrays.asList(bob, dee)) {
			post("user/updateUserinfo", "token", u[0], "livein", "China\u2022Guangdong\u2022Shenzhen");
		}
		SearchFriendActivity search = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();
		// Of the two Shenzhen users, entry 0 of item6 leaves Bob, who differs from Dee only in
		// sex.
		pick(search, R.id.item6, 0);
		search.findViewById(R.id.city_select).performClick();
		// The city picker is the latest popup window. Position 1 in its second and third lists
		// yields the place asserted below.
		View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ListView) picker.findViewById(R.id.listView2)).performItemClick(null, 1, 1);
		((ListView) picker.findViewById(R.id.listView3)).performItemClick(null, 1, 1);
		// Saving closes the picker and writes the chosen place into select_loaction.
		picker.findViewById(R.id.save).performClick();
		assertEquals("China\u2022Guangdong\u2022Shenzhen", text(search, R.id.select_loaction));
		search.findViewById(R.id.search_button).performClick();
		SearchFriendResultActivity results = launch(nextStarted(search));
		ListView list = list(results);
		waitFor(() -> !names(list).isEmpty());
		assertEquals(Arrays.asList("Bob"), names(list));
		tap(list, 0);
		assertEquals(bob[1], nextStarted(results).getStringExtra("uid"));
	}

	@Test
	public void searchByLanguagesLevelAndNationality() throws Exception {
		signIn(ann());
		String[] bob = user("Bob", 1, 48.86, "|5_2");
		String[] cal = user("Cal", 1, 48.86, "|5_3");
		String[] dee = user("Dee", 1, 48.86, "|5_2");
		String[] eve = user("Eve", 1, 48.86, "|5_2");
		post("learning/add", "token", eve[0], "targets", "3_1");
		// Cal differs from Bob in his good-at level, Dee in her country, and Eve in an extra
		// learning target, so Bob is the only one who matches every choice.
		for (String[] u : Arrays.asList(bob, cal, eve)) {
			post("user/updateUserinfo", "token", u[0], "country", "Japan");
		}
		post("user/updateUserinfo", "token", dee[0], "country", "Korea");
		SearchFriendActivity search = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();
		choose(search, R.id.item1, 1);
		choose(search, R.id.item2, 4);
		pick(search, R.id.item3, 1);
		// An entry of -1 makes choose() look up Japan by its English name instead of by position.
		choose(search, R.id.item4, -1);
		assertEquals(Util.getLanguageName(search, 2), text(search, R.id.select_learn_language));
		assertEquals("Japan(\u65e5\u672c)", text(search, R.id.select_nationality));
		search.findViewById(R.id.search_button).performClick();
		SearchFriendResultActivity results = launch(nextStarted(search));
		ListView list = list(results);
		waitFor(() -> !names(list).isEmpty());
		assertEquals(Arrays.asList("Bob"), names(list));
	}

	@Test
	public void searchOpensFromTheMainScreenAndAKeywordIsSearchedAlone() throws Exception {
		signIn(ann());
		user("Bob", 1, 48.86, "|5_2");
		user("Dee", 2, 48.87, "|5_2");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.search_layout).performClick();
		Intent started = nextStarted(main);
		// From the main screen the search is started without the nearby flag.
		assertFalse(started.getBooleanExtra("isNearby", false));
		SearchFriendActivity search = launch(started);
		// Entry 1 of item6 is the choice that keeps only Dee in the nearby test, yet only Bob is
		// found here, because the keyword "bo" is searched on its own.
		pick(search, R.id.item6, 1);
		((TextView) search.findViewById(R.id.editText)).setText("bo");
		search.findViewById(R.id.search_button).performClick();
		SearchFriendResultActivity results = launch(nextStarted(search));
		ListView list = list(results);
		waitFor(() -> !names(list).isEmpty());
		assertEquals(Arrays.asList("Bob"), names(list));
	}

	@Test
	public void searchEndsItsLoadingWhenARetryFindsNobodyAndWhenMoreFails() throws Exception {
		signIn(ann());
		StubServer.start().fail("friend/search");
		SearchFriendResultActivity results = launch(
				new Intent(context(), SearchFriendResultActivity.class).putExtra("inputValue", "bo"));
		View failure = results.findViewById(R.id.loading_failure);
		// The first search fails, so the failure view is shown before the retry.
		waitFor(failure::isShown);
		StubServer.start().fail();
		results.findViewById(R.id.load_button).performClick();
		// After the retry, the empty result shows no_data and hides the failure view.
		waitFor(() -> results.findViewById(R.id.no_data).isShown());
		assertFalse(failure.isShown());
		// Bob is created only after the empty result, so the next "more" appends him to the empty
		// list.
		user("Bob", 1, 48.86, "|5_2");
		ListView list = list(results);
		more(list);
		assertEquals(Arrays.asList("Bob"), names(list));
		StubServer.start().fail("friend/search");
		// A failing "more" must still hide the footer's loading view.
		assertEquals(View.GONE, more(list).findViewById(R.id.pulldown_footer_loading).getVisibility());
	}

	@Test
	public void myVoiceIntroIsRecordedUploadedAndPlayedToVisitors() throws Exception {
		String[] me = ann();
		String[] bob = user("Bob", 1, 48.86, "|5_2");
		signIn(me);
		HomePageActivity mine = launch(fromCentre(1));
		waitFor(() -> text(mine, R.id.name).equals("Ann"));
		mine.findViewById(R.id.record_play_icon).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The first tap on the record button starts a recording. The AMR file is written between
		// the two taps, and the second tap ends the recording and uploads it.
		dialog.findViewById(R.id.record_player).performClick();
		// The bytes begin with the AMR file header, followed by a short payload.
		byte[] voice = "#!AMR\n voice".getBytes("UTF-8");
		Files.write(new File(Util.getSDPath(), "voice_intro.amr").toPath(), voice);
		dialog.findViewById(R.id.record_player).performClick();
		// The profile's voice field stays empty until the upload has finished.
		waitFor(() -> !post("user/getUserinfo", "token", me[0]).getAsJsonObject("result").get("voice").getAsString().isEmpty());
		String url = post("user/getUserinfo", "token", me[0]).getAsJsonObject("result").get("voice").getAsString();
		try (InputStream in = new URL(url).openStream()) {
			// The uploaded file is fetched back from its URL and must match the written bytes
			// exactly.
			assertArrayEquals(voice, in.readAllBytes());
		}
		assertFalse(dialog.isShowing());
		signIn(bob);
		HomePageActivity page = page(me[1]);
		// Robolectric's ShadowMediaPlayer only prepares data sources it has media info for; this
		// one lasts 1000 ms and has no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ImageView play = (ImageView) page.findViewById(R.id.record_play_icon);
		play.performClick();
		// A tap on a page with a voice switches the icon to the playing drawable.
		assertEquals(R.drawable.playing_now, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	// ---- helpers

	/** Someone's page as a row of a list opens it, once the friendship button is known. */
	private static long requestThreads() {
		// Counts the live threads that are Volley NetworkDispatcher instances.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}

	private static HomePageActivity page(String uid) throws ClassNotFoundException {
		// isMySelf is false, so the page is treated as another user's.
		Intent intent = new Intent(context(), HomePageActivity.class).putExtra("uid", uid).putExtra("isMySelf", false);
		HomePageActivity page = launch(intent);
		waitFor(() -> page.findViewById(R.id.add_button).getVisibility() == View.VISIBLE);
		// friend/addrecent goes out last; let it land before the button is used
		long end = System.currentTimeMillis() + 300;
		// Waits 300 ms of wall-clock time rather than for any condition.
		waitFor(() -> System.currentTimeMillis() > end);
		return page;
	}

	/** The activity a row of My centre starts. */
	private static Intent fromCentre(int position) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// The news_layout tab shows the My centre list. Idling the main looper lets its rows be
		// filled before one is clicked.
		main.findViewById(R.id.news_layout).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView rows = (ListView) main.findViewById(R.id.listView);
		// The position is passed as the row id too.
		rows.performItemClick(null, position, position);
		Intent next = nextStarted(main);
		// The opened screen covers the main screen, which stops as it would on a device.
		controller.pause().stop();
		return next;
	}

	/** The bitmap an image view of the row shows, or null. */
	private static Bitmap picture(View row, int id) {
		Drawable shown = ((ImageView) row.findViewById(id)).getDrawable();
		// Any drawable that is not a BitmapDrawable, including none at all, counts as no picture.
		return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
	}

	private static String text(android.app.Activity activity, int id) {
		// Searching from the decor view finds views anywhere in the window.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void befriend(String[] a, String[] b) {
		// a asks b, then b's unblack call on a. Afterwards the two are listed as friends and the
		// request shows as accepted.
		post("friend/set", "token", a[0], "friendId", b[1], "msg", "hi");
		post("friend/unblack", "token", b[0], "friendUid", a[1]);
	}

	/** Picks an entry of the popup list a row of the search screen opens. */
	private static void pick(SearchFriendActivity search, int row, int entry) {
		search.findViewById(row).performClick();
		// The popup a search row opens is the application's latest popup window; both its list
		// position and id are set to entry.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ListView) popup.findViewById(R.id.listView)).performItemClick(null, entry, entry);
	}

	/** Chooses an entry (-1: Japan) on the picker screen a row of the search screen starts, and brings the answer back. */
	private static void choose(SearchFriendActivity search, int row, int entry) throws Exception {
		search.findViewById(row).performClick();
		Intent intent = nextStarted(search);
		android.app.Activity picker = launch(intent);
		ListView list = (ListView) picker.findViewById(R.id.listView);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		int position = entry;
		// A negative entry scans the nationality items until one has the English name Japan. With
		// entry 0 or more the loop body never runs.
		for (int i = 0; position < 0; i++) {
			position = ((NationalityEntity) list.getAdapter().getItem(i)).getEnglish().equals("Japan") ? i : -1;
		}
		View view = list.getAdapter().getView(position, null, list);
		(view.hasOnClickListeners() ? view : view.findViewById(R.id.clever_item)).performClick();
		// Some pickers finish as soon as an entry is chosen; the others need their confirm button.
		if (!picker.isFinishing()) {
			picker.findViewById(R.id.button).performClick();
		}
		// The picker's result code and intent are handed back to the search screen.
		shadowOf(search).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Taps "more" and waits for its answer; returns the footer. */
	private static View more(ListView list) {
		// The footer is the adapter's last item, so the footer view is built from that position
		// rather than taken from the list's children.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick();
		waitFor(() -> footer.findViewById(R.id.pulldown_footer_loading).getVisibility() == View.GONE);
		return footer;
	}

	/** The row the list itself lays out at that position; binding another item into it recycles it. */
	private static View shownRow(ListView list, int position) {
		waitFor(() -> {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Each check idles the main looper for 100 ms so the list can lay out its rows.
			return list.getChildCount() > position;
		});
		// getChildAt counts from the first visible row, so the position is made relative to it.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Waits, letting the image loader's batched answers in, until both show a picture. */
	private static void waitForPictures(ImageView face, ImageView flag) {
		waitFor(() -> {
			// The image loader hands over its bitmaps on the main looper, so each check lets 100
			// ms of it run.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return hasPicture(face) && hasPicture(flag);
		});
		assertTrue(hasPicture(face) && hasPicture(flag));
	}

	private static boolean hasPicture(ImageView view) {
		// A BitmapDrawable with a null bitmap counts as no picture.
		return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
	}

	private static ListView list(android.app.Activity activity) {
		// The list screens wrap their ListView in a PullDownView.
		return ((PullDownView) activity.findViewById(R.id.pullDownView)).getListView();
	}

	/** The names the list's rows show. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// Header and footer positions are skipped, and each row is bound into a new view. A list
		// without an adapter gives an empty list of names.
		for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			names.add(text(adapter.getView(i, null, list), R.id.name));
		}
		return names;
	}

	/** Taps the row'th row as a finger would: the row's own click handler, or else the list's. */
	private static void tap(ListView list, int row) {
		// The row index is offset by the headers to get the adapter position.
		int position = list.getHeaderViewsCount() + row;
		View view = list.getAdapter().getView(position, null, list);
		if (view.hasOnClickListeners()) {
			view.performClick();
		} else {
			// Without a row listener, the list's item click runs with the adapter's own id for
			// that position.
			list.performItemClick(view, position, list.getAdapter().getItemId(position));
		}
	}

	private static void signIn(String[] user) {
		WaiGuoApplication.token = user[0];
		WaiGuoApplication.uid = Integer.parseInt(user[1]);
		// The language preference is set to "en" and saved with commit, which writes it before
		// returning.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("language", "en").commit();
	}

	private static String[] ann() {
		// Ann, at latitude 48.85, is the point the other users' latitudes are measured from.
		return user("Ann", 2, 48.85, "|1_3");
	}

	/** A user who has finished setup, at that latitude: {token, uid}. */
	private static String[] user(String name, int sex, double lat, String goodat) {
		// The email comes from the name, so two users with the same name in one test would
		// collide.
		JsonObject r = post("user/create", "email", name + "@people.test", "pwd", "0").getAsJsonObject("result");
		String token = r.get("token").getAsString();
		post("goodat/add", "token", token, "goodat", goodat);
		// Every user learns "2_1", whatever the test adds later.
		post("learning/add", "token", token, "targets", "2_1");
		post("user/updateUserinfo", "token", token, "name", name, "sex", String.valueOf(sex), "livein",
				"France\u2022Paris", "latitude", String.valueOf(lat), "longitude", "2.35");
		// Index 0 is the session token used by post(), and index 1 is the user id as a string.
		return new String[] { token, r.get("userid").getAsString() };
	}

}

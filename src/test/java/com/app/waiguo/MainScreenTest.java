/*
 * Tests the main screen of a logged-in user: the message list, the tabs, my centre and the More
 * screen. Each test seeds the server by posting as several users, then writes the session into
 * default preferences and starts at WelcomeActivity, which must route to MainActivity. Rows are
 * read by building views straight from the list adapters through rowText and are clicked through
 * opened, which also starts each screen a row opens. The stub is reset before every test because
 * notices reach all users; many checks poll with waitFor because the screen loads its rows from
 * the server after it starts.
 */
package com.app.waiguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.waiguo.activity.AboutUsActivity;
import com.app.waiguo.activity.ChatActivity;
import com.app.waiguo.activity.LoginHintActivity;
import com.app.waiguo.activity.MainActivity;
import com.app.waiguo.activity.MoreActivity;
import com.app.waiguo.activity.NearbyActivity;
import com.app.waiguo.activity.SystemLanguageActivity;
import com.app.waiguo.activity.WelcomeActivity;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.pulldown.PullDownView;
import com.app.waiguo.server.StubServer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Main screen, messages, my centre, more. */
public class MainScreenTest extends ServerTestBase {

	/** Notices reach every user: each test starts with none, whatever ran before it. */
	@Before
	public void cleanStore() {
		StubServer.start().reset();
	}

	/** A user with setup done: {token, uid}. */
	private static String[] user(String name) throws Exception {
		// A UUID keeps the address unique. The password "x" is never typed into a form, since
		// these users are always started logged in.
		JsonObject r = post("user/create", "email", name + UUID.randomUUID() + "@mail.example", "pwd", "x")
				.getAsJsonObject("result");
		String token = r.get("token").getAsString();
		// The three setup posts complete every step, so Welcome routes this user to the main
		// screen.
		post("goodat/add", "token", token, "goodat", "|1_3");
		post("learning/add", "token", token, "targets", "2_1");
		post("user/updateUserinfo", "token", token, "name", name);
		return new String[] { token, r.get("userid").getAsString() };
	}

	/** Stores the session as logging in does and starts the app at its launcher. */
	private static MainActivity launchLoggedIn(String[] me) throws Exception {
		// English is stored so the row labels asserted below are the English ones; parseInt throws
		// if the server's userid is not numeric.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("token", me[0])
				.putInt("uid", Integer.parseInt(me[1])).putString("language", "en").commit();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent next = nextStarted(welcome);
		// Checked before launching, so a user with unfinished setup fails here and not somewhere
		// deeper in a test.
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return launch(next);
	}

	private static ListView messageList(MainActivity main) {
		return ((PullDownView) main.findViewById(R.id.pullDownView)).getListView();
	}

	/** Clicks each row from first to last, opens the screens they start and names them, "Class Class ...". */
	private static String opened(MainActivity main, ListView list, int first, int last, List<Intent> intents)
			throws Exception {
		StringBuilder names = new StringBuilder();
		for (int i = first; i <= last; i++) {
			// A fresh row view is built and clicked with its position used as both position and
			// id.
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			Intent next = nextStarted(main);
			intents.add(next);
			launch(next);
			// replaceFirst is greedy, so it strips everything up to the last dot:
			// "com.app.waiguo.activity.ChatActivity" or ".activity.ChatActivity" both become
			// "ChatActivity".
			names.append(next.getComponent().getShortClassName().replaceFirst(".*\\.", "")).append(' ');
		}
		// trim drops the space left after the last name.
		return names.toString().trim();
	}

	@Test
	public void mainScreenTabsShowMessagesNearbyAndCentre() throws Exception {
		MainActivity main = launchLoggedIn(user("Tabs"));
		View messages = main.findViewById(R.id.pullDownView);
		assertTrue(messages.isShown());
		main.findViewById(R.id.contacts_layout).performClick();
		// The nearby tab starts its own activity instead of switching the main screen's content.
		assertEquals(NearbyActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		main.findViewById(R.id.news_layout).performClick();
		// The centre list only exists once its tab has been shown, so the test waits for it before
		// reading it.
		waitFor(() -> main.findViewById(R.id.listView) != null);
		assertTrue(main.findViewById(R.id.listView).isShown());
		assertFalse(messages.isShown());
		ImageView art = main.findViewById(R.id.news_image);
		// The shadow of the drawable gives the resource id it was made from, which shows the tab
		// icon switched to its selected state.
		assertEquals(R.drawable.news_selected, shadowOf(art.getDrawable()).getCreatedFromResId());
		main.findViewById(R.id.message_layout).performClick();
		waitFor(() -> messages.isShown());
		assertTrue(messages.isShown());
		assertFalse(main.findViewById(R.id.listView).isShown());
	}

	@Test
	public void messagesOpenAChat() throws Exception {
		String[] me = user("Me");
		String[] ann = user("Ann");
		post("chat/send", "token", ann[0], "toUid", me[1], "msg", "hello", "msgType", "1");
		MainActivity main = launchLoggedIn(me);
		ListView list = messageList(main);
		// Row 0 is the header and rows 1 and 2 are new friends and visitors, so with no notice the
		// first chat sits at row 3.
		waitFor(() -> rowText(list, 3, R.id.name).equals("Ann"));
		assertEquals("hello", rowText(list, 3, R.id.user_desc));
		// Ann has no avatar: her row, drawn in a laid-out row of new friends, keeps no icon of theirs
		View reused = list.getAdapter().getView(1, null, list);
		// Measured at an exact 480 pixel width with free height, then laid out, so the reused row
		// looks like one already on screen.
		reused.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
		reused.layout(0, 0, 480, reused.getMeasuredHeight());
		list.getAdapter().getView(3, reused, list);
		assertNull(((BitmapDrawable) ((ImageView) reused.findViewById(R.id.head_icon)).getDrawable()).getBitmap());
		View row = list.getAdapter().getView(3, null, list);
		list.performItemClick(row, 3, 3);
		Intent chat = nextStarted(main);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(ann[1], chat.getStringExtra("friendId"));
		assertEquals("Ann", chat.getStringExtra("name"));
	}

	/** Rows in order: new friends, visitors, notice, new chats, then history not already shown. */
	@Test
	public void messageRowsInOrderWithoutDuplicatesAndEachOpensItsScreen() throws Exception {
		String[] me = user("Me");
		String[] ann = user("Ann");
		String[] bob = user("Bob");
		String[] cat = user("Cat");
		// Me wrote to Bob earlier (history), Ann wrote to me (a new chat), Cat sent a friend
		// request and visited, which gives the two counts of 1.
		post("chat/send", "token", me[0], "toUid", bob[1], "msg", "old talk", "msgType", "1");
		post("chat/send", "token", ann[0], "toUid", me[1], "msg", "unread", "msgType", "1");
		post("friend/set", "token", cat[0], "friendId", me[1], "msg", "hi");
		post("friend/addrecent", "token", cat[0], "vid", me[1]);
		String notice = "Notice " + UUID.randomUUID();
		StubServer.start().addNotice(notice);
		MainActivity main = launchLoggedIn(me);
		ListView list = messageList(main);
		// Row 5 is the last loaded row, so once it has a name every row is in place.
		waitFor(() -> !rowText(list, 5, R.id.name).isEmpty());
		// header row, 5 rows, footer
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("New friends", rowText(list, 1, R.id.name));
		assertEquals("1", rowText(list, 1, R.id.count));
		assertEquals("Recent visitors", rowText(list, 2, R.id.name));
		assertEquals("1", rowText(list, 2, R.id.count));
		assertEquals(notice, rowText(list, 3, R.id.user_desc));
		assertEquals("Ann", rowText(list, 4, R.id.name));
		// Bob appears once, as history, even though he is also among the conversations.
		assertEquals("Bob", rowText(list, 5, R.id.name));
		assertEquals("old talk", rowText(list, 5, R.id.user_desc));
		List<Intent> intents = new ArrayList<Intent>();
		assertEquals("NewFriendActivity LatelyBrowseActivity ChatActivity ChatActivity ChatActivity",
				opened(main, list, 1, 5, intents));
		// The notice row opens a chat flagged as a notification, with the friendId asserted here.
		assertTrue(intents.get(2).getBooleanExtra("isNotification", false));
		assertEquals("100000", intents.get(2).getStringExtra("friendId"));
		assertEquals(ann[1], intents.get(3).getStringExtra("friendId"));
		assertEquals(bob[1], intents.get(4).getStringExtra("friendId"));
		assertEquals("Bob", intents.get(4).getStringExtra("name"));
	}

	/** Chat history comes ten conversations a page: the footer adds the next page, a pull starts over. */
	@Test
	public void historyPagesOnMoreAndAPullRefreshesFromTheFirstPage() throws Exception {
		String[] me = user("Pager");
		// Eleven conversations, each with a new user, are one more than a page holds.
		for (int i = 0; i < 11; i++) {
			post("chat/send", "token", me[0], "toUid", user("P" + i)[1], "msg", "m" + i, "msgType", "1");
		}
		MainActivity main = launchLoggedIn(me);
		PullDownView pull = main.findViewById(R.id.pullDownView);
		ListView list = pull.getListView();
		// header row, new friends, visitors, ten conversations, footer
		waitFor(() -> !rowText(list, 12, R.id.name).isEmpty());
		// 14 is header, two fixed rows, ten conversations and footer.
		assertEquals(14, list.getAdapter().getCount());
		list.getAdapter().getView(13, null, list).performClick(); // the footer
		waitFor(() -> list.getAdapter().getCount() == 15);
		// P0, whose message went first, arrives on the second page, just before the footer.
		assertEquals("P0", rowText(list, 13, R.id.name));
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 400 },
				{ MotionEvent.ACTION_UP, 400 } }) {
			// A drag from y = 10 down to y = 400, all stamped at one time, is what the pull-down
			// view takes as a pull; the refresh reloads from the first page, dropping the count
			// back to 14.
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
		}
		waitFor(() -> list.getAdapter().getCount() == 14);
		assertEquals(14, list.getAdapter().getCount());
	}

	/** A load that failed half-way leaves nothing behind: a pull loads the rows again, each once. */
	@Test
	public void aPullAfterAFailedLoadLoadsEachRowOnce() throws Exception {
		String[] me = user("Me");
		post("chat/send", "token", user("Ann")[0], "toUid", me[1], "msg", "hello", "msgType", "1");
		// The visitors request fails, so the first load stops part-way and shows the failure view;
		// the test then relies on requests succeeding again for the pull.
		StubServer.start().fail("msg/visit");
		MainActivity main = launchLoggedIn(me);
		waitFor(() -> main.findViewById(R.id.loading_failure).getVisibility() == View.VISIBLE);
		StubServer.start().fail();
		PullDownView pull = main.findViewById(R.id.pullDownView);
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 400 },
				{ MotionEvent.ACTION_UP, 400 } }) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
		}
		ListView list = pull.getListView();
		// The adapter may not exist until the reload finishes; Ann must be the row just before the
		// footer.
		waitFor(() -> list.getAdapter() != null && rowText(list, list.getAdapter().getCount() - 2, R.id.name).equals("Ann"));
		assertEquals("New friends", rowText(list, 1, R.id.name));
		assertEquals("Recent visitors", rowText(list, 2, R.id.name));
		assertEquals("Ann", rowText(list, list.getAdapter().getCount() - 2, R.id.name));
	}

	/** A message change (as a resume sends) while the list loads starts no second load beside it. */
	@Test
	public void aMessageChangeWhileTheListLoadsStartsNoSecondLoad() throws Exception {
		String[] me = user("Me");
		post("chat/send", "token", user("Ann")[0], "toUid", me[1], "msg", "hello", "msgType", "1");
		StubServer.start().addNotice("Notice " + UUID.randomUUID());
		MainActivity main = launchLoggedIn(me);
		// Sent while the first load is still running; a second load would add rows twice and
		// change the count checked below.
		main.sendBroadcast(new Intent("ACTION_MESSAGE_CHANGED"));
		ListView list = messageList(main);
		waitFor(() -> rowText(list, 4, R.id.name).equals("Ann"));
		// header row, new friends, visitors, notice, Ann, footer
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("Ann", rowText(list, 4, R.id.name));
	}

	/** An answer that comes after the main screen has closed is dropped. */
	@Test
	public void anAnswerAfterTheMainScreenClosedIsDropped() throws Exception {
		// Sets the token directly, without the welcome screen, since the activity is started on
		// its own.
		WaiGuoApplication.token = user("Gone")[0];
		boolean[] answered = answered("msg/friendrequest");
		// The screen is created and destroyed at once, so the friend request answer arrives after
		// it closed; waiting for it makes that late callback run inside the test.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		waitFor(() -> answered[0]);
		assertTrue(answered[0]);
	}

	/** The text of a view in a row, "" while the row or the view is not shown. */
	private static String rowText(ListView list, int position, int id) {
		// Out of range returns "", so waitFor conditions can poll safely before the adapter is set
		// or filled.
		if (list.getAdapter() == null || list.getAdapter().getCount() <= position) {
			return "";
		}
		TextView text = list.getAdapter().getView(position, null, list).findViewById(id);
		// A hidden view reads as "", so a count badge that is not shown compares equal to "".
		return text != null && text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	/** Opens my centre on the main screen and waits for user/i to fill its header. */
	private static ListView centre(MainActivity main, String[] me) {
		main.findViewById(R.id.news_layout).performClick();
		waitFor(() -> main.findViewById(R.id.listView) != null);
		ListView list = main.findViewById(R.id.listView);
		// The header row shows "ID " and the uid only once user/i has answered.
		waitFor(() -> rowText(list, 0, R.id.id).equals("ID " + me[1]));
		return list;
	}

	@Test
	public void myCentreShowsMeAndEachRowOpensItsScreen() throws Exception {
		String[] me = user("Centre");
		MainActivity main = launchLoggedIn(me);
		ListView list = centre(main, me);
		assertEquals("Centre", rowText(list, 0, R.id.name));
		// The centre has eight rows, 0 to 7, and each opens its own screen.
		assertEquals("UserInfoActivity HomePageActivity MyFriendActivity NewFriendActivity LatelyBrowseActivity "
				+ "GoodLanguageActivity MyAccountActivity MoreActivity", opened(main, list, 0, 7, new ArrayList<Intent>()));
	}

	@Test
	public void myCentreCountsFriendsRequestsAndVisitors() throws Exception {
		String[] me = user("Counted");
		String[] ann = user("Ann");
		post("friend/set", "token", ann[0], "friendId", me[1], "msg", "hi");
		// After unblacking Ann, she counts as a friend (row 2, "1"); Bob's request is row 3's "1";
		// Cat and Ann visiting make row 4's "2"; rows without a count read "".
		post("friend/unblack", "token", me[0], "friendUid", ann[1]);
		post("friend/set", "token", user("Bob")[0], "friendId", me[1], "msg", "hi");
		post("friend/addrecent", "token", user("Cat")[0], "vid", me[1]);
		post("friend/addrecent", "token", ann[0], "vid", me[1]);
		ListView list = centre(launchLoggedIn(me), me);
		assertEquals("", rowText(list, 1, R.id.count));
		assertEquals("1", rowText(list, 2, R.id.count));
		assertEquals("1", rowText(list, 3, R.id.count));
		assertEquals("2", rowText(list, 4, R.id.count));
		assertEquals("", rowText(list, 5, R.id.count));
	}

	/** Opens More from my centre, as its last row does. */
	private static Intent more(MainActivity main, String[] me) {
		ListView list = centre(main, me);
		// Row 7 is the last row, More.
		list.performItemClick(list.getAdapter().getView(7, null, list), 7, 7);
		return nextStarted(main);
	}

	@Test
	public void moreOpensAboutUsAndALanguageChangeClosesTheOldScreens() throws Exception {
		String[] me = user("More");
		MainActivity main = launchLoggedIn(me);
		Intent moreIntent = more(main, me);
		MoreActivity more = launch(moreIntent);
		more.findViewById(R.id.layout1).performClick();
		AboutUsActivity about = launch(nextStarted(more));
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version_name)).getText().toString());
		more.findViewById(R.id.language_setting).performClick();
		Intent language = nextStarted(more);
		assertEquals(SystemLanguageActivity.class.getName(), language.getComponent().getClassName());
		// With isFromAbout the picker returns to Welcome instead of the login hint.
		assertTrue(language.getBooleanExtra("isFromAbout", false));
		SystemLanguageActivity picker = launch(language);
		picker.findViewById(R.id.button).performClick();
		assertEquals(WelcomeActivity.class.getName(), nextStarted(picker).getComponent().getClassName());
		// The picker's result makes More finish, and More's result in turn makes the main screen
		// finish, so no screen in the old language is left.
		shadowOf(more).receiveResult(language, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertTrue(more.isFinishing());
		shadowOf(main).receiveResult(moreIntent, shadowOf(more).getResultCode(), null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void logOutClosesTheMainScreenAndTheNextLaunchAsksToLogIn() throws Exception {
		String[] me = user("Leaving");
		MainActivity main = launchLoggedIn(me);
		Intent moreIntent = more(main, me);
		MoreActivity more = launch(moreIntent);
		more.findViewById(R.id.exit_button).performClick();
		assertTrue(more.isFinishing());
		// Exiting finishes More with result code 101; fed to the main screen, it finishes it too,
		// and the next launch asks the user to log in.
		assertEquals(101, shadowOf(more).getResultCode());
		shadowOf(main).receiveResult(moreIntent, 101, null);
		assertTrue(main.isFinishing());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(LoginHintActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
	}
}

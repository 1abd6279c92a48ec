/*
 * Drives ChatActivity end to end against a stub server under Robolectric. Users are created over
 * HTTP, and the tests act on the activity through clicks, editor actions and synthetic touches.
 * They check the adapter's rows and views and the messages the server stores. Signing in only
 * writes a user's token and uid into WaiGuoApplication, so each launch acts as whoever signed in
 * last. Clicks idle the main looper so posted work runs before the next step, and private fields
 * are read through reflection.
 */
package com.app.waiguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.app.waiguo.activity.BrowsePictureActivity;
import com.app.waiguo.activity.ChatActivity;
import com.app.waiguo.activity.HomePageActivity;
import com.app.waiguo.application.WaiGuoApplication;
import com.app.waiguo.data.ChatEntity;
import com.app.waiguo.pulldown.PullDownView;
import com.app.waiguo.server.StubServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/** Chat (text, voice, picture, blacklist, notices) and message actions. */
public class ChatTest extends ServerTestBase {

	/** A user made on the server: token and uid. */
	private static class User {
		/**
		 * Sent as the token parameter in every post made for this user, and copied into
		 * WaiGuoApplication by signIn.
		 */
		String token;
		int uid;
	}

	/**
	 * Ann sends text, a voice clip and a camera picture; Bob sees all three and answers with text
	 * and a gallery picture, which Ann then sees under Bob's uid.
	 */
	@Test
	public void twoUsersExchangeTextVoiceAndPicture() throws Exception {
		// The clip and picture files live under external storage, so the storage is marked mounted
		// first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		User ann = user("Ann"), bob = user("Bob");
		befriend(ann, bob);
		ChatActivity chat = openFromHomePage(ann, bob);
		typeAndSend(chat, "hello bob");
		// a voice clip: start recording, the recorder writes the clip, stop a second later
		click(chat, R.id.record_button);
		click(chat, R.id.record_player);
		// The test writes the clip file itself, so the upload has a file to send.
		write(new File(Environment.getExternalStorageDirectory(), "peipei.amr"));
		// Just over one second makes the clip's length 1, checked later through getVoice_time.
		Thread.sleep(1100); // the recorder counts real time
		click(chat, R.id.record_player);
		// A non-zero id shows the server has confirmed the row, here the second one, the voice
		// clip.
		waitFor(() -> rows(chat) == 2 && entity(chat, 1).getId() != 0);
		// a picture from the camera
		click(chat, R.id.add_image_button);
		click(chat, R.id.send_image);
		click(chat, R.id.camera_button);
		// The camera intent names its output file in EXTRA_OUTPUT; the test writes that file
		// before returning RESULT_OK.
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor(() -> rows(chat) == 3 && entity(chat, 2).getId() != 0);

		ChatActivity bobs = openFromHomePage(bob, ann);
		assertEquals(3, rows(bobs));
		assertEquals("hello bob", entity(bobs, 0).getMsg());
		// Type codes as sent to the server: 1 text, 2 voice, 3 picture.
		assertEquals(2, entity(bobs, 1).getType());
		assertEquals("1", entity(bobs, 1).getVoice_time());
		assertEquals(3, entity(bobs, 2).getType());
		assertTrue(entity(bobs, 2).getMsg().startsWith("http"));
		typeAndSend(bobs, "hi ann");
		// Bob answers with a picture from the gallery
		ContentValues picture = new ContentValues(); // a picture in the phone's gallery
		picture.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg");
		picture.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
		// The insert gives the picture a content uri, and its DATA column gives the file path the
		// test then fills.
		Uri uri = bobs.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
		try (Cursor c = bobs.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			c.moveToFirst();
			write(new File(c.getString(0)));
		}
		click(bobs, R.id.add_image_button);
		click(bobs, R.id.send_image);
		click(bobs, R.id.photo_album_button);
		Intent gallery = shadowOf(bobs).getNextStartedActivityForResult().intent;
		// The gallery answer carries the content uri as the intent's data.
		shadowOf(bobs).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
		// Rows 3 and 4 are Bob's text and picture, after the three from Ann.
		waitFor(() -> rows(bobs) == 5 && entity(bobs, 4).getId() != 0);

		ChatActivity anns = openFromHomePage(ann, bob);
		assertEquals(5, rows(anns));
		assertEquals("hi ann", entity(anns, 3).getMsg());
		assertEquals(bob.uid, entity(anns, 3).getUid());
		assertEquals(3, entity(anns, 4).getType());
	}

	/**
	 * Bob opens a chat holding Ann's text, voice clip and picture and uses each message's action
	 * in turn.
	 */
	@Test
	public void messageActionsPlayCopyTranslateAndOpenPicture() throws Exception {
		User ann = user("Ann"), bob = user("Bob");
		String voice = "http://files.app.example/files/clip.amr", image = "http://files.app.example/files/pic.jpg";
		send(ann, bob, "1", "guten tag");
		int voiceId = send(ann, bob, "2", voice);
		send(ann, bob, "3", image);
		ChatActivity chat = openChat(bob, ann);

		// play the voice clip: marked heard here and on the server, the bubble animates until the end
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(500, 0));
		View clip = row(chat, 1);
		assertEquals(View.VISIBLE, clip.findViewById(R.id.unread).getVisibility());
		AnimationDrawable playing = (AnimationDrawable) clip.findViewById(R.id.anim_play).getBackground();
		clip.findViewById(R.id.tv_chatcontent).performClick();
		assertTrue(playing.isRunning());
		// row builds a fresh view from the entity, so this shows the entity itself is now marked
		// heard.
		assertEquals(View.INVISIBLE, row(chat, 1).findViewById(R.id.unread).getVisibility());
		waitFor(() -> readStatus(bob, ann, voiceId) == 1);
		assertEquals(1, readStatus(bob, ann, voiceId));
		// One idle second takes the clip past its 500 ms end, after which the bubble's background
		// is again built from the same resource.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Drawable after = clip.findViewById(R.id.anim_play).getBackground();
		assertEquals(shadowOf(playing).getCreatedFromResId(), shadowOf(after).getCreatedFromResId());

		// copy, then translate the text
		popup(chat, 0).findViewById(R.id.copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("guten tag", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// the translation service answering with an error changes nothing
		StubServer.start().fail("api/trans/vip/translate");
		boolean[] refused = answered("api/trans/vip/translate");
		popup(chat, 0).findViewById(R.id.translate).performClick();
		waitFor(() -> refused[0]);
		assertNull(entity(chat, 0).getTranslate());
		// After the refused call left getTranslate null, fail() with no paths lets the next
		// translation through.
		StubServer.start().fail();
		popup(chat, 0).findViewById(R.id.translate).performClick();
		waitFor(() -> entity(chat, 0).getTranslate() != null);
		TextView translation = row(chat, 0).findViewById(R.id.tv_translate);
		assertEquals(View.VISIBLE, translation.getVisibility());
		// The stub's answer puts the target language in brackets before the text.
		assertEquals("[zh] guten tag", translation.getText().toString());

		// open the picture
		row(chat, 2).findViewById(R.id.image).performClick();
		// The picture tap starts BrowsePictureActivity; launching that intent shows it loading the
		// tapped URL.
		BrowsePictureActivity browse = launch(nextStarted(chat));
		assertEquals(image, ((NetworkImageView) browse.findViewById(R.id.imageView)).getImageURL());
	}

	/** A second clip stops the first bubble's animation; the playing clip tapped on its row drawn anew plays on. */
	@Test
	public void voiceBubblesPlayOneClipAtATime() throws Exception {
		User ann = user("Ann"), bob = user("Bob");
		String one = "http://files.app.example/files/one.amr", two = "http://files.app.example/files/two.amr";
		send(ann, bob, "2", one);
		send(ann, bob, "2", two);
		ChatActivity chat = openChat(bob, ann);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(one), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(two), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// the player treats a call in the wrong state as a device's does
		shadowOf((MediaPlayer) field(adapter(chat), "mPlayer")).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		View first = row(chat, 0);
		first.findViewById(R.id.tv_chatcontent).performClick();
		row(chat, 1).findViewById(R.id.tv_chatcontent).performClick();
		// first was drawn before the second tap, so its stopped animation shows the old bubble was
		// stopped.
		assertFalse(((AnimationDrawable) first.findViewById(R.id.anim_play).getBackground()).isRunning());
		row(chat, 1).findViewById(R.id.tv_chatcontent).performClick();
		assertTrue(((MediaPlayer) field(adapter(chat), "mPlayer")).isPlaying());
	}

	/**
	 * From the chat menu Ann opens Bob's home page, then blacklists him; Bob's next message fails
	 * and never reaches the server.
	 */
	@Test
	public void blacklistingStopsMessagesAndTheMenuOpensTheirPage() throws Exception {
		User ann = user("Ann"), bob = user("Bob");
		ChatActivity chat = openChat(ann, bob);
		click(chat, R.id.language_more);
		click(chat, R.id.to_home_page);
		Intent page = nextStarted(chat);
		assertEquals(HomePageActivity.class.getName(), page.getComponent().getClassName());
		// The home page receives the other user's uid as a string extra.
		assertEquals(String.valueOf(bob.uid), page.getStringExtra("uid"));
		click(chat, R.id.language_more);
		click(chat, R.id.add_blacklist);
		waitFor(() -> chat.getString(R.string.add_succeed).equals(latestToast()));
		assertEquals(chat.getString(R.string.add_succeed), latestToast());

		// Bob, blacklisted, sees he is and that his message does not go
		ChatActivity bobs = openChat(bob, ann);
		click(bobs, R.id.language_more);
		// On Bob's side the menu button reads add_black.
		assertEquals(bobs.getString(R.string.add_black), ((Button) bobs.findViewById(R.id.add_blacklist)).getText());
		typeAndSend(bobs, "please");
		assertFalse(last(bobs).isSucceed());
		TextView hint = row(bobs, 0).findViewById(R.id.failure_hint);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals(bobs.getString(R.string.failure_hint), hint.getText().toString());
		// Ann's stored conversation stays empty, so the message was refused by the server, not
		// just shown as failed.
		assertEquals(0, post("chat/get", "token", ann.token, "toUid", String.valueOf(bob.uid)).getAsJsonArray("result").size());
	}

	/**
	 * With 25 unread messages, opening shows the newest 20 and marks all read, a pull loads the
	 * older 5, and the footer adds a newer one.
	 */
	@Test
	public void openingMarksReadAndPullingLoadsOlderAndNewerById() throws Exception {
		User ann = user("Ann"), bob = user("Bob");
		int first = send(bob, ann, "1", "m1");
		for (int i = 2; i <= 25; i++) {
			send(bob, ann, "1", "m" + i);
		}
		// The unread count for the conversation before opening.
		assertEquals(25, post("msg/chat", "token", ann.token).getAsJsonArray("result").get(0).getAsJsonObject().get("count").getAsInt());
		ChatActivity chat = openChat(ann, bob);
		assertEquals(20, rows(chat));
		// The newest 20 of 25 start at m6, since 25 − 20 + 1 = 6.
		assertEquals("m6", entity(chat, 0).getMsg());
		assertEquals(0, post("msg/chat", "token", ann.token).getAsJsonArray("result").size());

		pullDown(chat);
		waitFor(() -> rows(chat) == 25);
		assertEquals(first, entity(chat, 0).getId());
		assertEquals("m25", entity(chat, 24).getMsg());

		// newer ones: the keyboard tips row at the end is dropped before loading after the last message
		send(bob, ann, "1", "m26");
		click(chat, R.id.add_image_button);
		click(chat, R.id.keyboard_setting);
		// keyboard_setting adds a tips row at the end: 25 messages plus the tips make 26 rows.
		assertEquals(26, rows(chat));
		footer(chat).performClick();
		// Still 26 rows: m26 takes the tips row's place, and m25 stays at index 24.
		waitFor(() -> rows(chat) == 26 && "m26".equals(last(chat).getMsg()));
		assertEquals("m26", last(chat).getMsg());
		assertEquals("m25", entity(chat, 24).getMsg());
	}

	/**
	 * A message sent while my profile has not loaded (here it fails) goes; one sent while newer ones load
	 * leaves them loading; a voice clip whose upload fails then is only reported.
	 */
	@Test
	public void messagesSentWhileTheChatLoads() throws Exception {
		User ann = user("Ann"), bob = user("Bob");
		send(bob, ann, "1", "hi");
		// The profile and upload calls are made to fail, so the first send happens without a
		// profile.
		StubServer.start().fail("user/i", "image/upload");
		boolean[] profile = answered("user/i"), sent = answered("chat/send");
		signIn(ann);
		// Launched without loaded(), since loaded waits for a profile that never arrives here.
		ChatActivity chat = launch(new Intent(context(), ChatActivity.class).putExtra("friendId", String.valueOf(bob.uid))
				.putExtra("name", "friend"));
		waitFor(() -> profile[0]);
		EditText input = chat.findViewById(R.id.et_sendmessage);
		input.setText("early");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitFor(() -> sent[0]);
		// The footer tap starts loading newer messages, and later is sent while that load runs.
		footer(chat).performClick();
		input.setText("later");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitFor(() -> rows(chat) > 1);
		// Only the first two rows are checked: the existing hi, then early.
		assertEquals("hi", entity(chat, 0).getMsg());
		assertEquals("early", entity(chat, 1).getMsg());
		click(chat, R.id.record_button);
		click(chat, R.id.record_player);
		// Stopping at once gives a clip whose upload fails; the footer's more text must still end
		// hidden.
		click(chat, R.id.record_player);
		View more = chat.findViewById(R.id.pulldown_footer_text);
		waitFor(() -> more.getVisibility() == View.GONE);
		assertEquals(View.GONE, more.getVisibility());
	}

	/** In an empty chat a pull (also after a failed one), the keyboard tips and "more" work, and "more" brings what came since. */
	@Test
	public void anEmptyChatPullsShowsTheKeyboardTipsAndLoadsMore() throws Exception {
		User ann = user("Ann"), bob = user("Bob");
		ChatActivity chat = openChat(ann, bob);
		StubServer.start().fail("chat/get");
		boolean[] refused = answered("chat/get");
		pullDown(chat);
		// The first pull is refused; the second, with the failure cleared, must still work on an
		// empty list.
		waitFor(() -> refused[0]);
		StubServer.start().fail();
		boolean[] pulled = answered("chat/get");
		pullDown(chat);
		waitFor(() -> pulled[0]);
		click(chat, R.id.add_image_button);
		click(chat, R.id.keyboard_setting);
		// One row: only the keyboard tips.
		assertEquals(1, rows(chat));
		send(bob, ann, "1", "late");
		footer(chat).performClick();
		// Still one row, because late takes the tips row's place.
		waitFor(() -> rows(chat) == 1 && "late".equals(last(chat).getMsg()));
		assertEquals(1, rows(chat));
		assertEquals("late", last(chat).getMsg());
	}

	/** After a recording is cancelled the next tap on the recorder starts a new one and sends nothing. */
	@Test
	public void aCancelledRecordingIsNotSent() throws Exception {
		User ann = user("Ann"), bob = user("Bob");
		ChatActivity chat = openChat(ann, bob);
		click(chat, R.id.record_button);
		click(chat, R.id.record_player);
		click(chat, R.id.record_cancel);
		click(chat, R.id.record_button);
		click(chat, R.id.record_player);
		// No row was added, and the hint reads click_finish, so the second tap began a fresh
		// recording.
		assertEquals(0, rows(chat));
		assertEquals(chat.getString(R.string.click_finish), ((TextView) chat.findViewById(R.id.record_hint)).getText().toString());
	}

	/**
	 * With 25 notices, the chat shows the newest 20, a pull adds older ones, and the footer
	 * returns to the newest 20.
	 */
	@Test
	public void noticeConversationPagesBackAndReloadsTheLatest() throws Exception {
		User ann = user("Ann");
		// The tag tells these notices from any others the stub holds, which is why the pull checks
		// count from the end.
		String tag = " " + System.nanoTime();
		for (int i = 1; i <= 25; i++) {
			StubServer.start().addNotice("notice " + i + tag);
		}
		signIn(ann);
		ChatActivity chat = loaded(launch(new Intent(context(), ChatActivity.class).putExtra("isNotification", true)
				.putExtra("friendId", "100000").putExtra("name", "Notice")));
		assertEquals(20, rows(chat));
		assertEquals("notice 25" + tag, last(chat).getMsg());
		assertEquals("notice 6" + tag, entity(chat, 0).getMsg());

		pullDown(chat);
		waitFor(() -> rows(chat) > 20);
		// rows − 21 is the row just before the 20 first shown, so notice 5 must directly precede
		// notice 6 however many older notices came with it.
		assertEquals("notice 5" + tag, entity(chat, rows(chat) - 21).getMsg());
		assertEquals("notice 25" + tag, last(chat).getMsg());

		footer(chat).performClick();
		// The footer drops the paged-back rows and returns to exactly 20.
		waitFor(() -> rows(chat) == 20);
		assertEquals("notice 6" + tag, entity(chat, 0).getMsg());
	}

	// --- helpers ---

	private static User user(String name) {
		// nanoTime in the address keeps every created user distinct across tests.
		JsonObject r = post("user/create", "email", name + System.nanoTime() + "@chat.example", "pwd", "x").getAsJsonObject("result");
		User u = new User();
		u.token = r.get("token").getAsString();
		u.uid = r.get("userid").getAsInt();
		// The display name is set in a second call after creation.
		post("user/updateUserinfo", "token", u.token, "name", name);
		return u;
	}

	private static void befriend(User a, User b) {
		// a adds b, and b's token unblacks a.
		post("friend/set", "token", a.token, "friendId", String.valueOf(b.uid));
		post("friend/unblack", "token", b.token, "friendUid", String.valueOf(a.uid));
	}

	/** Posts a message straight to the server; returns its id. */
	private static int send(User from, User to, String type, String msg) {
		// voiceTime is always sent as 4, whatever the type.
		return post("chat/send", "token", from.token, "toUid", String.valueOf(to.uid), "msgType", type, "msg", msg,
				"voiceTime", "4").getAsJsonObject("result").get("id").getAsInt();
	}

	private static int readStatus(User me, User other, int id) {
		for (JsonElement m : post("chat/get", "token", me.token, "toUid", String.valueOf(other.uid)).getAsJsonArray("result")) {
			if (m.getAsJsonObject().get("id").getAsInt() == id) {
				return m.getAsJsonObject().get("read_status").getAsInt();
			}
		}
		// -1 when the id is absent, so a wait for status 1 keeps waiting.
		return -1;
	}

	/** The session a login leaves. */
	private static void signIn(User u) {
		// Only these static fields change; no login request is made.
		WaiGuoApplication.token = u.token;
		WaiGuoApplication.uid = u.uid;
	}

	/** Signs in as me, opens the other's home page and taps "send message", as a friend would. */
	private static ChatActivity openFromHomePage(User me, User other) throws Exception {
		signIn(me);
		HomePageActivity page = launch(new Intent(context(), HomePageActivity.class).putExtra("uid", String.valueOf(other.uid)));
		// The page must reach status 1 before its add_button starts the chat.
		waitFor(() -> (Integer) field(page, "status") == 1);
		click(page, R.id.add_button);
		return loaded(launch(nextStarted(page)));
	}

	/** Signs in as me and opens the chat with the extras the home page and the message list give. */
	private static ChatActivity openChat(User me, User other) throws Exception {
		signIn(me);
		return loaded(launch(new Intent(context(), ChatActivity.class).putExtra("friendId", String.valueOf(other.uid))
				.putExtra("name", "friend")));
	}

	/** Waits until the chat has loaded: messages, read time, my user info and their status (never 0 here). */
	private static ChatActivity loaded(ChatActivity chat) {
		waitFor(() -> field(chat, "userInfo") != null && (Integer) field(chat, "status") != 0);
		return chat;
	}

	private static void typeAndSend(ChatActivity chat, String text) {
		EditText input = chat.findViewById(R.id.et_sendmessage);
		input.setText(text);
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// Returns once the newest row, the one just sent, is no longer marked loading.
		waitFor(() -> !last(chat).isLoading());
	}

	/** Scrolls to the top, drags the list down past the header and lets go. */
	private static void pullDown(ChatActivity chat) {
		// setSelection(0) and a short idle put the list at its top, where a drag reaches the
		// header.
		list(chat).setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View view = chat.findViewById(R.id.pullDownView);
		// Each pair is an action and a y position: down at 5, moves to 100 and 400, up at 400, all
		// at x 50, a 395 px drag.
		int[][] moves = { { MotionEvent.ACTION_DOWN, 5 }, { MotionEvent.ACTION_MOVE, 100 }, { MotionEvent.ACTION_MOVE, 400 },
				{ MotionEvent.ACTION_UP, 400 } };
		for (int[] move : moves) {
			// Event time and down time are 0, and the final 0 is the meta state.
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, move[0], 50, move[1], 0));
		}
	}

	/** The "more" row at the end of the list. */
	private static View footer(ChatActivity chat) {
		ListAdapter all = list(chat).getAdapter();
		// The outer adapter's last position is the footer, past the wrapped rows, so getView there
		// builds the more row.
		return all.getView(all.getCount() - 1, null, list(chat));
	}

	/** Taps the text bubble at this position and returns the copy/translate popup it opens. */
	private static View popup(ChatActivity chat, int position) {
		row(chat, position).findViewById(R.id.layout_chatcontent).performClick();
		// The application shadow keeps the latest PopupWindow shown, which is the one this tap
		// opened.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static ListView list(ChatActivity chat) {
		return ((PullDownView) chat.findViewById(R.id.pullDownView)).getListView();
	}

	private static ListAdapter adapter(ChatActivity chat) {
		ListAdapter adapter = list(chat).getAdapter();
		// With headers or footers the list wraps the chat adapter; unwrapping keeps positions
		// counting messages only.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	private static int rows(ChatActivity chat) {
		// Before any adapter is set the chat counts as zero rows.
		return adapter(chat) == null ? 0 : adapter(chat).getCount();
	}

	private static ChatEntity entity(ChatActivity chat, int position) {
		return (ChatEntity) adapter(chat).getItem(position);
	}

	private static ChatEntity last(ChatActivity chat) {
		return entity(chat, rows(chat) - 1);
	}

	private static View row(ChatActivity chat, int position) {
		// Builds a new row with no convertView, so it reflects the entity's current state but is
		// not the view on screen.
		return adapter(chat).getView(position, null, list(chat));
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling runs whatever the click posted before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void write(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// Four bytes give the file content.
			out.write(new byte[] { 1, 2, 3, 4 });
		}
	}

	private static Object field(Object target, String name) {
		try {
			// getDeclaredField sees only the target's own class, not its superclasses.
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			// A wrong field name fails the test at once.
			throw new IllegalStateException(e);
		}
	}

}

/*
 * Static helpers in four groups: session values kept in the default preferences under fixed keys;
 * request parameters added by putMap and joined into a query by getParams; display text for times,
 * languages, levels and flags; and device checks. The nationality lookups share one list that is
 * loaded from assets on first use and kept for the life of the process; every other helper holds
 * no state.
 */
package com.app.waiguo.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.app.waiguo.R;
import com.app.waiguo.city.FileUtil;
import com.app.waiguo.data.NationalityEntity;
import com.app.waiguo.data.NationalityResponse;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Shared helpers. The session (token, uid, login email) is kept in the default SharedPreferences,
 * the same file PreferenceUtil uses. Language ids 1-8 follow the order of R.array.select_language
 * (Chinese, English, Spanish, French, Japanese, Korean, German, Russian); 999 is "other".
 */
public class Util {
	/**
	 * Preference keys; renaming one makes any value saved under the old key unreachable.
	 */
	private static final String TOKEN = "token";
	private static final String UID = "uid";
	private static final String USER_NAME = "userName";
	/** Base address of the flag and language icons. */
	private static final String ICON_HOST = "http://files.app.example/icons/";

	/**
	 * Null until the first nationality lookup, then reused by both getCountryIcon methods.
	 */
	private static ArrayList<NationalityEntity> nationalities;

	/** Adds the parameters every request carries: the app language. */
	public static void putMap(Map<String, String> map) {
		// Overwrites any language already in the map. It reads through PreferenceUtil, so init
		// must have run, and it falls back to zh when nothing is stored.
		map.put("language", PreferenceUtil.getString("language", "zh"));
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 3dp at density 1.5 is 4.5 + 0.5
		// = 5px.
		return (int) (dpValue * scale + 0.5f);
	}

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Stores the session token and the email used to log in (shown again on the login screen). */
	public static void saveToken(Context context, String token, String userName) {
		// Both values go in one commit, so they are saved together.
		getPreferences(context).edit().putString(TOKEN, token).putString(USER_NAME, userName).commit();
	}

	public static String getToken(Context context) {
		// Null when no token has been saved.
		return getPreferences(context).getString(TOKEN, null);
	}

	public static String getUserName(Context context) {
		return getPreferences(context).getString(USER_NAME, null);
	}

	public static void saveUid(Context context, int uid) {
		getPreferences(context).edit().putInt(UID, uid).commit();
	}

	public static int getUid(Context context) {
		// 0 when no uid has been saved.
		return getPreferences(context).getInt(UID, 0);
	}

	/** The current time as "yyyy-MM-dd HH:mm:ss". */
	public static String getDate() {
		// Gives the same output as MD5Util.currentTime.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * Turns "yyyy-MM-dd HH:mm:ss" into relative text: HH:mm under a day, then days, 30-day months
	 * and 12-month years ago. An unparsable input gives "".
	 */
	public static String formatTime(Context context, String updated_at) {
		String time = "";
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date = df.parse(updated_at);
			// Whole days elapsed, truncated, so 1.9 days gives 1; a time less than a day ago, or
			// in the future, gives 0 or less and takes the HH:mm branch.
			long days = (new Date().getTime() - date.getTime()) / (1000 * 60 * 60 * 24);
			if (days > 0) {
				long month = days / 30;
				// For example, 45 days is month 1 and gives 1 followed by month_ago; 400 days is
				// month 13 and gives 1 followed by years_ago.
				if (month >= 12) {
					time = (month / 12) + context.getString(R.string.years_ago);
				} else if (month > 0) {
					time = month + context.getString(R.string.month_ago);
				} else {
					time = days + context.getString(R.string.days_ago);
				}
			} else {
				// The time of day of the input itself, not of now.
				time = new SimpleDateFormat("HH:mm").format(date);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}

	private static ArrayList<NationalityEntity> getNationalities(Context context) {
		// Loaded and parsed once; later calls reuse the same list.
		if (nationalities == null) {
			String json = FileUtil.readAssets(context, "nationality.json");
			nationalities = new Gson().fromJson(json, NationalityResponse.class).getResult();
		}
		return nationalities;
	}

	/** The flag address of the nationality with this id (assets/nationality.json), or "". */
	public static String getCountryIcon(Context context, int countryId) {
		// A linear scan in which the first entry with this id wins.
		for (NationalityEntity entity : getNationalities(context)) {
			if (entity.getId() == countryId) {
				return entity.getIcon();
			}
		}
		return "";
	}

	/** The flag address of the nationality with this English or Chinese name, or "". */
	public static String getCountryIcon(Context context, String country) {
		for (NationalityEntity entity : getNationalities(context)) {
			// TextUtils.equals is null-safe, so a null country matches an entry whose English or
			// Chinese field is null.
			if (TextUtils.equals(entity.getEnglish(), country) || TextUtils.equals(entity.getChinese(), country)) {
				return entity.getIcon();
			}
		}
		return "";
	}

	/** The name of language id 1-8 from R.array.select_language; any other id is "more". */
	public static String getLanguageName(Context context, int id) {
		if (id >= 1 && id <= 8) {
			// Id 1 maps to index 0, so the array must keep the id order.
			return context.getResources().getStringArray(R.array.select_language)[id - 1];
		}
		return context.getString(R.string.more);
	}

	/** The address of the icon of language id, e.g. ".../language_2.png". */
	public static String getLanguageIcon(Context context, int id) {
		// context is not used; the address depends only on id.
		return ICON_HOST + "language_" + id + ".png";
	}

	/** The name of level 1-4 (R.string.select_language_type1-4), or "". */
	public static String getLangLevelName(Context context, int level) {
		switch (level) {
		case 1:
			return context.getString(R.string.select_language_type1);
		case 2:
			return context.getString(R.string.select_language_type2);
		case 3:
			return context.getString(R.string.select_language_type3);
		case 4:
			return context.getString(R.string.select_language_type4);
		default:
			return "";
		}
	}

	/** A query string "?k1=v1&k2=v2" of the map; values are used as given (not encoded). */
	public static String getParams(Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// A question mark goes before the first pair and an ampersand before each later one;
			// pairs follow the map's iteration order, and an empty map gives an empty string.
			sb.append(sb.length() == 0 ? "?" : "&");
			sb.append(entry.getKey()).append("=").append(entry.getValue());
		}
		return sb.toString();
	}

	public static boolean isEmail(String email) {
		// Accepts a local part of word characters, dots, plus or minus signs, then an @, then a
		// domain with at least one dot.
		return email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	public static boolean hasSdcard() {
		// True only when external storage is mounted for reading and writing.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getSDPath() {
		// Returns the path whether or not storage is mounted; check hasSdcard first.
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static int getScreenWidth(Context context) {
		// Pixels in the current display metrics, which follow the screen orientation.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** Puts the text on the clipboard. */
	public static void copy(String text, Context context) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// "text" is only the clip's label; the copied content is the given text.
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	/** Whether the app with this package name is installed. */
	public static boolean isApkInstalled(Context context, String packageName) {
		try {
			// Flag 0 asks for no extra package data, because only whether the package exists
			// matters here.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}

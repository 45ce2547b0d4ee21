package com.telsatia.mpull.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.nio.charset.Charset;

public class Util {

	private static final String PREFS = "prefs_gml";
	private static final String KEY_STARTS = "start_count";

	// Kept by runRating so that setBoolKey, which takes no context, can reach the preferences.
	private static Context sContext;

	/**
	 * Media store text written from GBK bytes often arrives read as Latin-1: every char is at most
	 * 0xFF, and those of 0x80 or above come in pairs whose two bytes both lie in 0xA1-0xFE, the
	 * GB2312 range of Chinese tags. Such a string is turned back into its bytes and read as GBK;
	 * any other string (Latin-1 text with accents among them), and null, comes back as it is.
	 */
	public static String convertGBK(String s) {
		if (s == null) {
			return null;
		}
		boolean high = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x80) {
				continue;
			}
			// The char after a high one is consumed here as its trail byte; a lead byte left alone
			// at the end keeps the string.
			if (!isGb2312Byte(c) || i + 1 == s.length() || !isGb2312Byte(s.charAt(++i))) {
				return s;
			}
			high = true;
		}
		if (!high) {
			return s;
		}
		// Latin-1 maps each char 0-0xFF to the same byte, so these are exactly the bytes first
		// misread.
		return new String(s.getBytes(Charset.forName("ISO-8859-1")), Charset.forName("GBK"));
	}

	private static boolean isGb2312Byte(char c) {
		return c >= 0xA1 && c <= 0xFE;
	}

	public static boolean isSdCardMounted(Context ctx) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Counts the app's starts and shows the rate-me dialog (10001) on every n-th one until the
	 * user has rated.
	 */
	public static void runRating(int n, Activity activity) {
		sContext = activity.getApplicationContext();
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Counts from 1; with n = 3 the dialog shows on starts 3, 6, 9 and so on. n must not be 0,
		// or the modulo throws.
		int starts = prefs.getInt(KEY_STARTS, 0) + 1;
		// commit writes before returning, so the count survives even if the app is killed right
		// after.
		prefs.edit().putInt(KEY_STARTS, starts).commit();
		if (!prefs.getBoolean("USER_RATING_DONE", false) && starts % n == 0) {
			activity.showDialog(10001);
		}
	}

	/**
	 * Needs runRating to have run first; until then sContext is null and this throws.
	 */
	public static void setBoolKey(String key) {
		sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, true).commit();
	}

	public static Dialog createDownloadDialog(Activity activity) {
		return new AlertDialog.Builder(activity)
			.setTitle(com.telsatia.mpull.R.string.dialog_download_location_title)
			.setMessage(Constants.getDownloadDir())
			.setPositiveButton(com.telsatia.mpull.R.string.dialog_btn_ok, null)
			.create();
	}
}

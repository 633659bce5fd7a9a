/*
 * Reads and writes the app's settings as single values in the private shared preferences file
 * named session. Every setter writes one key and calls commit, which stores the change
 * synchronously on the calling thread and returns whether the write succeeded. Every getter
 * returns its default when the key has never been written. Setters and getters are tied together
 * only by matching key strings, so renaming a key in one place makes values already stored under
 * the old key unreachable.
 */
package com.evlalor.player.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class SessionPrefs {

	/**
	 * Stores under isRepeateInt, spelled as here, which getRepeat reads back with a default of 0.
	 */
	public static boolean setRepeat(Context ctx, int what) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putInt("isRepeateInt", what);
		return edit.commit();
	}

	public static int getRepeat(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		return p.getInt("isRepeateInt", 0);
	}

	public static boolean setClose(Context ctx, boolean what) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putBoolean("isClose", what);
		return edit.commit();
	}

	/**
	 * Returns false until setClose has stored a value.
	 */
	public static boolean getClose(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		return p.getBoolean("isClose", false);
	}

	public static boolean setShowStore(Context ctx, int what) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putInt("isShowStore", what);
		return edit.commit();
	}

	public static int getShowStore(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		return p.getInt("isShowStore", 0);
	}

	public static boolean setHistory(Context ctx, int what) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putInt("history", what);
		return edit.commit();
	}

	/**
	 * Unlike the other integer settings here, history and favorite default to 1 rather than 0.
	 */
	public static int getHistory(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		return p.getInt("history", 1);
	}

	public static boolean setFavorite(Context ctx, int what) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putInt("favorite", what);
		return edit.commit();
	}

	public static int getFavorite(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		return p.getInt("favorite", 1);
	}

	/**
	 * Picks one entry at random from the stored comma-separated list, or from the two-entry
	 * default when none is stored. A single key is returned whole; a leading comma can yield an
	 * empty entry, and a value made only of commas splits into no entries, so nextInt(0) throws
	 * IllegalArgumentException.
	 */
	public static String getRandomYoutubeApiKey(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		String keys = p.getString("youtube_api_key", "YOUR_YOUTUBE_API_KEY_1,YOUR_YOUTUBE_API_KEY_2");
		String[] keyList = keys.split(",");
		// A new Random is built on each call, so calls share no state.
		Random random = new Random();
		int index = random.nextInt(keyList.length);
		return keyList[index];
	}
	
	public static boolean setEnablePlayer(Context ctx, int what) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putInt("isEnablePlayer", what);
		return edit.commit();
	}

	public static int getEnablePlayer(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		return p.getInt("isEnablePlayer", 0);
	}

	public static boolean setHd(Context ctx, int what) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putInt("isHd", what);
		return edit.commit();
	}

	public static int getHd(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		return p.getInt("isHd", 0);
	}
	
	/**
	 * Replaces the list read by getRandomYoutubeApiKey; entries must be separated by bare commas,
	 * since the split does not trim spaces.
	 */
	public static boolean setYoutubeApiKey(Context ctx, String what) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putString("youtube_api_key", what);
		return edit.commit();
	}
	
	public static boolean setCountNewPlaylist(Context ctx, int what) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putInt("countNewPlaylist", what);
		return edit.commit();
	}

	public static int getCountNewPlaylist(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		return p.getInt("countNewPlaylist", 0);
	}
	
	public static boolean setCountNewFavorite(Context ctx, int what) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putInt("countNewFavorite", what);
		return edit.commit();
	}

	public static int getCountNewFavorite(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		return p.getInt("countNewFavorite", 0);
	}
	
	public static boolean setDownload(Context ctx, int isDownload) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putInt("isDownload", isDownload);
		return edit.commit();
	}

	public static int getDownload(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		return p.getInt("isDownload", 0);
	}
	
	public static boolean setParserOnline(Context ctx, int isParser) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putInt("isParserOnline", isParser);
		return edit.commit();
	}

	public static int getParserOnline(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		// Defaults to 2, not 0, until a value is stored.
		return p.getInt("isParserOnline", 2);
	}
	
	public static boolean setVersionApp(Context ctx, String versionName) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putString("version_app", versionName);
		return edit.commit();
	}

	public static String getVersionApp(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		return p.getString("version_app", "");
	}
	
	public static boolean setKeyYoutube(Context ctx, String key) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putString("key_youtube", key);
		return edit.commit();
	}

	public static String getKeyYoutube(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		// Defaults to the literal url_encoded_fmt_stream_map when no key has been stored.
		return p.getString("key_youtube", "url_encoded_fmt_stream_map");
	}
	
	public static boolean setPackageNameMoreApp(Context ctx, String packageName) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putString("package_name_more_app", packageName);
		return edit.commit();
	}

	public static String getPackageNameMoreApp(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		// The default is this app's own package name, read from the context on each call.
		return p.getString("package_name_more_app", ctx.getPackageName());
	}
	
	public static boolean setPackageNameLikeApp(Context ctx, String packageName) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putString("package_name_like_app", packageName);
		return edit.commit();
	}

	public static String getPackageNameLikeApp(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		return p.getString("package_name_like_app", "");
	}
	
	public static boolean setBannerId(Context ctx, String id) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putString("bannerId", id);
		return edit.commit();
	}

	public static String getBannerId(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		// The default holds three semicolon-separated fields, the first being 0; splitting it is
		// left to the caller.
		return p.getString("bannerId", "0;YOUR_PLACEMENT_ID_1;YOUR_PLACEMENT_ID_2");
	}
	
	public static boolean setInterstitialId(Context ctx, String id) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		// Writes under intertitialId, spelled as here, so any reader has to use this exact key.
		edit.putString("intertitialId", id);
		return edit.commit();
	}
	
	public static boolean setShowAdmob(Context ctx, int showAdmob) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putInt("isShowAdmob", showAdmob);
		return edit.commit();
	}

	public static int getShowAdmob(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		// Like isParserOnline, isShowAdmob defaults to 2 rather than 0.
		return p.getInt("isShowAdmob", 2);
	}
	
	public static boolean setShowBanner(Context ctx, int isShow) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putInt("showbanner", isShow);
		return edit.commit();
	}

	public static int getShowBanner(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		return p.getInt("showbanner", 0);
	}
	
	public static boolean setBackShow(Context ctx, int pos) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putInt("backShow", pos);
		return edit.commit();
	}

	public static int getBackShow(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
		return p.getInt("backShow", 0);
	}
	
}

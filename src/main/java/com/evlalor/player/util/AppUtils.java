/*
 * Small stateless Android helpers: a connectivity check, intents that open a link or a share
 * chooser, a compact count formatter, sizing a list to its rows, and the app's label and version
 * name. Each call works only from the context or view it is given.
 */
package com.evlalor.player.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AppUtils {

	public static boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service or no active network both read as not connected.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets a context that is not an activity, such as the application, start the
		// viewer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void shareLink(Context context, String link) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, link);
		Intent chooser = Intent.createChooser(intent, "Share via");
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	// 999 stays as it is, 1500 becomes 1.5K, 2300000 becomes 2.3M
	public static String formatCount(int count) {
		if (count < 1000) {
			return String.valueOf(count);
		}
		String[] units = { "K", "M", "B" };
		double value = count;
		int unit = -1;
		// Divides by 1000 per step and stops at B, so an int never runs past the table; for
		// example 12345 gives 12.345 with unit 0, printed as "12.3K".
		while (value >= 1000 && unit < units.length - 1) {
			value /= 1000;
			unit++;
		}
		// Locale.US keeps a dot as the decimal mark; a trailing ".0" is cut, so 1000 becomes "1K"
		// rather than "1.0K".
		String text = String.format(java.util.Locale.US, "%.1f", value);
		if (text.endsWith(".0")) {
			text = text.substring(0, text.length() - 2);
		}
		return text + units[unit];
	}

	// Makes a list inside a scrolling drawer as tall as all its rows
	public static void setListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int height = 0;
		// Rows are measured with unconstrained height, so each reports its full natural height.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows: three rows with a 2 px divider add 4 px.
		params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package name yields an empty version string instead of an exception.
			return "";
		}
	}
}

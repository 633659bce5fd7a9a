/*
 * Exercises the third front end, SingleSearchActivity, which player mode 2 opens. It covers the
 * list of search videos, the sort item that toggles the row layout, row clicks and option menus
 * that start view and share intents, the dialog shown on back and home, and behaviour offline.
 * Started intents and dialogs are read back through Robolectric's application and AlertDialog
 * shadows. Each read takes the latest intent or dialog, so the order of steps matters.
 */
package com.evlalor.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.activity.single.search.SingleSearchActivity;
import com.activity.single.search.VideoGridAdapter;
import com.activity.single.search.VideoListAdapter;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.util.SessionPrefs;
import com.evlalor.player3.R;
import com.startapp.android.publish.StartAppAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowAppConfig.class, instrumentedPackages = "com.evlalor.player.util")
public class SingleSearchTest {

	/**
	 * The shadow of this application records started activities, and getNextStartedActivity
	 * consumes them one at a time.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void reset() {
		Host.reset();
	}

	private SingleSearchActivity open() throws Exception {
		SingleSearchActivity activity = Host.openFrontEnd(2, SingleSearchActivity.class);
		// Cleared after the activity is built, so whatever value the start-up used does not carry
		// into the rest of the test.
		Host.ShadowAppConfig.value = null;
		return activity;
	}

	private static ListView list(SingleSearchActivity activity) {
		return (ListView) activity.findViewById(R.id.activity_single_search_listView);
	}

	@Test
	public void videosLoadInGridRowsAndTheSortItemSwitchesToListRows() throws Exception {
		SingleSearchActivity activity = open();
		// Loading is asynchronous: the list turns visible once the first page is in, and the
		// progress bar must be gone by then.
		Host.waitFor(() -> list(activity).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.activity_single_search_progressBar).getVisibility());
		assertTrue(list(activity).getAdapter() instanceof VideoGridAdapter);
		assertEquals(20, list(activity).getAdapter().getCount());
		// Each sort selection flips the adapter between grid rows and list rows while keeping the
		// same 20 videos. Two selections return to the grid.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_actionSort));
		assertTrue(list(activity).getAdapter() instanceof VideoListAdapter);
		assertEquals(20, list(activity).getAdapter().getCount());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_actionSort));
		assertTrue(list(activity).getAdapter() instanceof VideoGridAdapter);
	}

	@Test
	public void aRowOpensItsPageAndItsMenuSharesItsLink() throws Exception {
		SingleSearchActivity activity = open();
		Host.waitFor(() -> list(activity).getVisibility() == View.VISIBLE);
		// The video is read before the click so its id can be matched against the intents that
		// follow.
		EvlaLorYoutube video = (EvlaLorYoutube) list(activity).getAdapter().getItem(2);
		list(activity).performItemClick(null, 2, 2);
		assertEquals("http://www.youtube.com/watch?v=" + video.getVideoId(), shadowOf(app).getNextStartedActivity().getDataString());

		// A row view is built straight from the adapter so its option button can be clicked. Item
		// 0 of the resulting dialog starts a chooser whose wrapped intent carries the watch link
		// as text.
		list(activity).getAdapter().getView(2, null, list(activity)).findViewById(R.id.btnOption).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://www.youtube.com/watch?v=" + video.getVideoId(), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backAndHomeShowTheSelectionDialog() throws Exception {
		SingleSearchActivity activity = open();
		// These prefs are stored after the activity starts, so the dialog must read them at
		// back-press time for the links below to match.
		SessionPrefs.setPackageNameMoreApp(app, "com.example.moreapps");
		SessionPrefs.setPackageNameLikeApp(app, "Example+Developer");
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog has four entries by default. Entry 0 opens the more-apps store page, 1 shares
		// that page through a chooser, and 2 opens the developer page named by the like-app pref.
		assertEquals(4, shadowOf(dialog).getItems().length);
		shadowOf(dialog).clickOnItem(0);
		assertEquals("https://play.google.com/store/apps/details?id=com.example.moreapps",
				shadowOf(app).getNextStartedActivity().getDataString());
		activity.onBackPressed();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://play.google.com/store/apps/details?id=com.example.moreapps", share.getStringExtra(Intent.EXTRA_TEXT));
		activity.onBackPressed();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer",
				shadowOf(app).getNextStartedActivity().getDataString());

		// With the store flag at 1, the home button's dialog gains an entry: index 3 is the
		// download entry, and index 4 finishes the activity.
		SessionPrefs.setShowStore(app, 1);
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Web Download App", shadowOf(dialog).getItems()[3].toString());
		shadowOf(dialog).clickOnItem(4);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void offlineNothingLoadsAndNoAdShows() throws Exception {
		// With the AdMob flag at 0, the online run waits until the activity's StartAppAd is ready.
		// The offline run can then show that the same ad stays not ready.
		SessionPrefs.setShowAdmob(app, 0);
		SingleSearchActivity online = open();
		Host.waitFor(() -> ((StartAppAd) ReflectionHelpers.getField(online, "startAppAd")).isReady());

		Host.offline();
		// The pause lets any failed request finish. After it the list is visible but empty rather
		// than hidden.
		SingleSearchActivity offline = open();
		Thread.sleep(300);
		Host.waitFor(() -> true);
		assertEquals(View.VISIBLE, list(offline).getVisibility());
		assertEquals(0, list(offline).getAdapter().getCount());
		assertFalse(((StartAppAd) ReflectionHelpers.getField(offline, "startAppAd")).isReady());
	}
}

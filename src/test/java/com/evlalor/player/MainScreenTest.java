/*
 * Drives ViralMainActivity under Robolectric through the Host helpers and checks what the user
 * sees. It covers the default category feed and its paging, the toggle between two row adapters,
 * and the player actions before anything has played. It also covers the category and collection
 * drawers, the intents the about rows start, the exit dialog and the banner ad. Each test opens
 * its own activity with Host.openFrontEnd, after writing through SessionPrefs any preferences that
 * the activity reads. Host.reset runs after every test.
 */
package com.evlalor.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ListView;

import com.evlalor.player.adapter.SmallVideoAdapter;
import com.evlalor.player.adapter.VideoListAdapter;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.fragment.BookmarkFragment;
import com.evlalor.player.fragment.ChannelVideoFragment;
import com.evlalor.player.fragment.HistoryFragment;
import com.evlalor.player.fragment.PlaylistFragment;
import com.evlalor.player.fragment.SearchFragment;
import com.evlalor.player.util.SessionPrefs;
import com.facebook.ads.AdView;
import com.evlalor.player3.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowAppConfig.class, instrumentedPackages = "com.evlalor.player.util")
public class MainScreenTest {

	/**
	 * The Robolectric application is the context the SessionPrefs setters write to, and its shadow
	 * records the activities that the drawer rows start.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void reset() {
		Host.reset();
	}


	@Test
	public void feedShowsTheDefaultCategoryLoadsTheNextPageOnceAndSwitchesRows() throws Exception {
		ViralMainActivity main = Host.openFrontEnd(0, ViralMainActivity.class);
		ChannelVideoFragment feed = (ChannelVideoFragment) Host.shown(main);
		ListView list = (ListView) feed.getView().findViewById(R.id.listView);
		// The feed fills asynchronously, so the count is polled before it is checked; the first
		// page must hold 20 videos, with "Melody House" as the first publisher.
		Host.waitFor(() -> Host.adapterOf(list).getCount() > 0);
		assertEquals(20, Host.adapterOf(list).getCount());
		assertEquals("Melody House", ((EvlaLorYoutube) Host.adapterOf(list).getItem(0)).getPublisher());

		// Scrolling to the last of the 20 rows must bring more rows; the wait only proves that
		// some arrived.
		Host.scrollToTheEnd(feed, list, 20);
		Host.waitFor(() -> Host.adapterOf(list).getCount() > 20);
		// The pause and the extra wait give a duplicate load of the same page time to land, so the
		// count of 24 (20 plus 4) and the distinct-id loop below prove the next page was added
		// once.
		Thread.sleep(200);
		Host.waitFor(() -> true);
		assertEquals(24, Host.adapterOf(list).getCount());
		// Set.add returns false on a repeated id, so any video listed twice fails the assertion.
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < Host.adapterOf(list).getCount(); i++) {
			assertTrue(ids.add(((EvlaLorYoutube) Host.adapterOf(list).getItem(i)).getVideoId()));
		}

		assertTrue(Host.adapterOf(list) instanceof VideoListAdapter);
		// The sort action swaps the row adapter from VideoListAdapter to SmallVideoAdapter, and a
		// second press swaps it back; all 24 rows must survive the swap, so switching style keeps
		// the loaded pages.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.actionSort));
		Host.waitFor(() -> Host.adapterOf(list) instanceof SmallVideoAdapter);
		assertEquals(24, Host.adapterOf(list).getCount());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.actionSort));
		Host.waitFor(() -> Host.adapterOf(list) instanceof VideoListAdapter);
	}

	@Test
	public void nextAndPreviousBeforeAnyVideoLeaveTheEmptyPlayerAlone() throws Exception {
		ViralMainActivity main = Host.openFrontEnd(0, ViralMainActivity.class);
		ListView list = feedList(main);
		Host.waitFor(() -> Host.adapterOf(list).getCount() > 0);
		// the footer row is no video: the player opens with no list
		int footer = Host.adapterOf(list).getCount();
		list.performItemClick(null, footer, footer);
		Host.waitFor(() -> true);
		// Clicking the footer still opens the player titled "Now Playing", and next and previous
		// with no list must leave that title in place.
		assertEquals("Now Playing", main.getSupportActionBar().getTitle().toString());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.actionNext));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.actionPrevious));
		Host.waitFor(() -> true);
		assertEquals("Now Playing", main.getSupportActionBar().getTitle().toString());
	}

	/**
	 * Looks the list up inside whatever fragment Host.shown returns at call time, so after a
	 * drawer switch it reaches the new screen's list.
	 */
	private static ListView feedList(ViralMainActivity main) {
		return (ListView) Host.shown(main).getView().findViewById(R.id.listView);
	}

	@Test
	public void eachCategoryLoadsItsVideosUnderItsTitleAndIcon() throws Exception {
		ViralMainActivity main = Host.openFrontEnd(0, ViralMainActivity.class);
		String[] publishers = { "Science Lab", "Sports Desk" };
		int[] icons = { R.drawable.mainmenu_science_normal, R.drawable.mainmenu_sport_normal };
		for (int i = 0; i < 2; i++) {
			// Drawer rows 10 and 11 are checked; row 10's title must equal main.categories[10],
			// its icon must come from mainmenu_science_normal, and its feed must settle on six
			// videos from "Science Lab".
			int row = 10 + i;
			Host.drawerRow(main, R.id.listViewCategory, row);
			assertEquals(main.categories[row], main.getSupportActionBar().getTitle().toString());
			ListView categories = (ListView) main.findViewById(R.id.listViewCategory);
			// The row view is built fresh from the drawer adapter, and Robolectric's drawable
			// shadow reports the resource id the icon was created from.
			ImageView icon = (ImageView) categories.getAdapter().getView(row, null, categories).findViewById(R.id.imageThumb);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
			String publisher = publishers[i];
			// Both conditions are needed: the previous category's rows stay in the adapter until
			// the new load replaces them, so a count above zero alone could still be the old feed.
			Host.waitFor(() -> Host.adapterOf(feedList(main)).getCount() > 0
					&& publisher.equals(((EvlaLorYoutube) Host.adapterOf(feedList(main)).getItem(0)).getPublisher()));
			assertEquals(6, Host.adapterOf(feedList(main)).getCount());
		}
		Host.drawerRow(main, R.id.listViewCategory, 5);
		assertEquals("Gaming", main.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void drawerSwitchesScreensAndOpensTheExtras() throws Exception {
		ViralMainActivity main = Host.openFrontEnd(0, ViralMainActivity.class);
		Class<?>[] screens = { SearchFragment.class, PlaylistFragment.class, BookmarkFragment.class, HistoryFragment.class };
		// Each screen shows exactly one of the three menu items: searchItem on search, newItem on
		// playlists, sortItem on bookmarks and on history.
		String[] shownItems = { "searchItem", "newItem", "sortItem", "sortItem" };
		for (int i = 0; i < screens.length; i++) {
			Host.drawerRow(main, R.id.listViewCollection, i);
			assertEquals(screens[i], Host.shown(main).getClass());
			for (String item : new String[] { "searchItem", "sortItem", "newItem" }) {
				// The MenuItem fields are private to the activity, so they are read by name
				// through ReflectionHelpers.
				assertEquals(item.equals(shownItems[i]), ((MenuItem) ReflectionHelpers.getField(main, item)).isVisible());
			}
		}

		// The about rows build their links from these two preferences, so they are set before the
		// clicks; row 0 yields the store details link for the package, and row 1 the developer
		// page for the name.
		SessionPrefs.setPackageNameMoreApp(app, "com.example.moreapps");
		SessionPrefs.setPackageNameLikeApp(app, "Example+Developer");
		Host.drawerRow(main, R.id.listViewAbout, 0);
		assertEquals("https://play.google.com/store/apps/details?id=com.example.moreapps",
				shadowOf(app).getNextStartedActivity().getDataString());
		Host.drawerRow(main, R.id.listViewAbout, 1);
		assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer",
				shadowOf(app).getNextStartedActivity().getDataString());
		Host.drawerRow(main, R.id.listViewAbout, 2);
		// Rows 2 and 3 start a chooser, and the real share or mail intent is carried inside it
		// under Intent.EXTRA_INTENT; the share intent carries the same store link as row 0.
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://play.google.com/store/apps/details?id=com.example.moreapps", share.getStringExtra(Intent.EXTRA_TEXT));
		Host.drawerRow(main, R.id.listViewAbout, 3);
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("Feedback Viral Player", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Host.drawerRow(main, R.id.listViewAbout, 4);
		// Row 4 opens the about dialog, which shows the app name, the version line and the email
		// string resource.
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Viral Player", ((TextView) about.findViewById(R.id.about_name)).getText().toString());
		assertEquals("Version : 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		assertEquals(main.getString(R.string.email), ((TextView) about.findViewById(R.id.about_email)).getText().toString());
	}

	@Test
	public void backShowsTheExitDialogAndExitFinishes() throws Exception {
		ViralMainActivity main = Host.openFrontEnd(0, ViralMainActivity.class);
		main.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With the store preference unset, the exit dialog lists four items; after
		// setShowStore(app, 1) the next dialog has "Web Download App" at index 3, plus a fifth
		// item at index 4 whose click finishes the activity.
		assertEquals(4, shadowOf(dialog).getItems().length);
		SessionPrefs.setShowStore(app, 1);
		main.onBackPressed();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Web Download App", shadowOf(dialog).getItems()[3].toString());
		shadowOf(dialog).clickOnItem(4);
		assertTrue(main.isFinishing());
	}

	@Test
	public void adsFollowTheConfig() throws Exception {
		SessionPrefs.setShowBanner(app, 1);
		SessionPrefs.setShowAdmob(app, 1);
		// The banner id holds three fields split by semicolons; the first is the flag that the
		// second half of this test flips.
		SessionPrefs.setBannerId(app, "1;BANNER_PLACEMENT;INTERSTITIAL_PLACEMENT");
		// The activity opens after the preferences are written, and with showBanner and showAdmob
		// at 1 its ad container holds one visible AdView.
		ViralMainActivity main = Host.openFrontEnd(0, ViralMainActivity.class);
		LinearLayout ads = (LinearLayout) main.findViewById(R.id.ad_container);
		assertEquals(1, ads.getChildCount());
		assertTrue(ads.getChildAt(0) instanceof AdView);
		assertEquals(View.VISIBLE, ads.getChildAt(0).getVisibility());

		// flag 0: no stored placement, so the network answers with an error and nothing shows
		SessionPrefs.setBannerId(app, "0;BANNER_PLACEMENT;INTERSTITIAL_PLACEMENT");
		// A fresh activity is opened so that the changed banner id is read on start.
		main = Host.openFrontEnd(0, ViralMainActivity.class);
		assertEquals(0, ((LinearLayout) main.findViewById(R.id.ad_container)).getChildCount());
	}
}

/*
 * Drives the main activity's collection screens under Robolectric: favorites, history and
 * playlists, reached through drawer rows. Setup opens the front end, waits for the feed, and
 * stores its first three videos as favorites and at the queue end, so every test starts with the
 * same three videos in both lists. Tests act through drawer rows, row option menus and options
 * items, then run the main looper until the adapters show the change. Host.reset closes the
 * database and player after each test.
 */
package com.evlalor.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evlalor.player.database2.PlaylistRepository;
import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.entity.Playlist3;
import com.evlalor.player.fragment.ChannelVideoFragment;
import com.evlalor.player.fragment.InfoFragment;
import com.evlalor.player.fragment.LocalVideoFragment;
import com.evlalor.player.fragment.PlaylistFragment;
import com.evlalor.player3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowAppConfig.class, instrumentedPackages = "com.evlalor.player.util")
public class CollectionsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final VideoRepository store = new VideoRepository(app);
	/**
	 * Kept so the playlist test can destroy and rebuild the activity.
	 */
	private ActivityController<ViralMainActivity> controller;
	private ViralMainActivity main;
	private final List<EvlaLorYoutube> videos = new ArrayList<>();

	@Before
	public void storeThreeVideos() throws Exception {
		controller = Host.openFrontEndController(0, ViralMainActivity.class);
		main = controller.get();
		ListView feed = Host.list(main, R.id.listView);
		// The feed fills asynchronously, so its rows are read only once the adapter has some.
		Host.waitFor(() -> Host.adapterOf(feed).getCount() > 0);
		for (int i = 0; i < 3; i++) {
			videos.add((EvlaLorYoutube) Host.adapterOf(feed).getItem(i));
			// The videos are stored in feed order 0, 1, 2, so newest-first lists read 2, 1, 0.
			store.addToFavorites(videos.get(i));
			store.addToQueueEnd(videos.get(i));
		}
	}

	@After
	public void reset() {
		Host.reset();
	}


	// Opens the row's option menu and picks an item
	private String playingTitle() {
		// Lets a second of main-looper time pass, then returns the title shown by the first
		// InfoFragment found, or null when none is attached.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof InfoFragment) {
				return ((TextView) f.getView().findViewById(R.id.tvTitle)).getText().toString();
			}
		}
		return null;
	}

	private List<String> videoIds(int... indexes) {
		List<String> ids = new ArrayList<>();
		for (int i : indexes) {
			ids.add(videos.get(i).getVideoId());
		}
		return ids;
	}

	@Test
	public void favoritesListTheNewestFirstWithTheirRowMenu() throws Exception {
		Host.drawerRow(main, R.id.listViewCollection, 2);
		ListView list = Host.list(main, R.id.listViewVideo);
		Host.waitFor(() -> Host.adapterOf(list).getCount() == 3);
		// Newest first: the last video stored comes first.
		assertEquals(videoIds(2, 1, 0), Host.ids(list));

		// Menu item 0 on the top row adds that video to the playlist named "Quick Playlist",
		// checked through the repository.
		Host.rowMenu(list, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		PlaylistRepository playlists = new PlaylistRepository(app);
		assertEquals(videoIds(2), Host.ids(store.getPlaylistVideos(playlists.getPlaylistById("Quick Playlist"))));

		Host.rowMenu(list, 0, 3);
		// The share goes through a chooser, so the text sits in the wrapped intent under
		// EXTRA_INTENT.
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://www.youtube.com/watch?v=" + videos.get(2).getVideoId(), share.getStringExtra(Intent.EXTRA_TEXT));
		Host.rowMenu(list, 0, 4);
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("http://app.toneshub.com/"));

		// Item 1 on row 1 removes video 1, leaving 2 and 0; item 2 on the top row then clears the
		// whole list.
		Host.rowMenu(list, 1, 1);
		Host.waitFor(() -> Host.adapterOf(list).getCount() == 2);
		assertEquals(videoIds(2, 0), Host.ids(list));
		Host.rowMenu(list, 0, 2);
		Host.waitFor(() -> Host.adapterOf(list).getCount() == 0);
		// An emptied favorites list reads back as null, not as an empty list.
		assertNull(store.getFavoriteVideos());
	}

	@Test
	public void historyListsPlayedVideosAndDeletes() throws Exception {
		Host.drawerRow(main, R.id.listViewCollection, 3);
		ListView list = Host.list(main, R.id.listViewVideo);
		Host.waitFor(() -> Host.adapterOf(list).getCount() == 3);
		assertEquals(videoIds(2, 1, 0), Host.ids(list));
		// Removing row 1 from history shows a confirmation toast, and menu item 3 afterwards
		// clears the rest.
		Host.rowMenu(list, 1, 2);
		assertEquals("This video is removed from history", ShadowToast.getTextOfLatestToast());
		Host.waitFor(() -> Host.adapterOf(list).getCount() == 2);
		assertEquals(videoIds(2, 0), Host.ids(list));
		Host.rowMenu(list, 0, 3);
		Host.waitFor(() -> Host.adapterOf(list).getCount() == 0);
		assertNull(store.getVideoHistory());
	}

	@Test
	public void playlistsAreCreatedOpenedAndEdited() throws Exception {
		Host.drawerRow(main, R.id.listViewCollection, 1);
		assertTrue(Host.shown(main) instanceof PlaylistFragment);
		// Each name is paired with the toast expected for it: the empty name is refused, "Quick
		// playlist" is refused as an existing name, and "Road trip" is accepted, so its entry is
		// null.
		String[] names = { "", "Quick playlist", "Road trip" };
		String[] toasts = { "Fail! Playlist name is not null", "Fail! Playlist name is exists", null };
		for (int i = 0; i < names.length; i++) {
			ShadowToast.reset();
			main.onOptionsItemSelected(new RoboMenuItem(R.id.actionNew));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(names[i]);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// A condition that is always true runs just one 20 ms idle step of the main looper.
			Host.waitFor(() -> true);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		ListView playlists = Host.list(main, R.id.listViewVideo);
		assertEquals(2, Host.adapterOf(playlists).getCount());
		// After one refusal per bad name, two playlists remain, and the newly created one is
		// listed first.
		assertEquals("Road trip", ((Playlist3) Host.adapterOf(playlists).getItem(0)).getName());

		Playlist3 road = (Playlist3) Host.adapterOf(playlists).getItem(0);
		// Videos are added through the repository, so opening the playlist must read them back
		// from storage, newest first.
		store.addToPlaylist(videos.get(0), road);
		store.addToPlaylist(videos.get(1), road);
		playlists.performItemClick(null, 0, 0);
		Host.waitFor(() -> Host.shown(main) instanceof LocalVideoFragment);
		ListView list = Host.list(main, R.id.listView);
		Host.waitFor(() -> Host.adapterOf(list).getCount() == 2);
		assertEquals(videoIds(1, 0), Host.ids(list));
		// Menu item 0 in the playlist view removes the top row, leaving video 0.
		Host.rowMenu(list, 0, 0);
		Host.waitFor(() -> Host.adapterOf(list).getCount() == 1);
		assertEquals(videoIds(0), Host.ids(list));

		main.onBackPressed();
		Host.waitFor(() -> Host.shown(main) instanceof PlaylistFragment);
		// Going back shows the playlist list again, with its video count lowered to 1.
		assertEquals(1, ((Playlist3) Host.adapterOf(Host.list(main, R.id.listViewVideo)).getItem(0)).getVideoCount());

		// made again after the process ended, with the playlist's screen open, the app comes back
		Host.list(main, R.id.listViewVideo).performItemClick(null, 0, 0);
		Host.waitFor(() -> Host.shown(main) instanceof LocalVideoFragment);
		// Host.recreated saves the state, destroys the activity and builds a new one from that
		// bundle.
		assertTrue(Host.shown(Host.recreated(controller)) instanceof ChannelVideoFragment);
	}

	@Test
	public void aRowClickPlaysThatListFromThatRow() throws Exception {
		// Repeats the check on drawer rows 2 and 3, the favorites and history screens.
		for (int screen : new int[] { 2, 3 }) {
			Host.drawerRow(main, R.id.listViewCollection, screen);
			ListView list = Host.list(main, R.id.listViewVideo);
			Host.waitFor(() -> Host.adapterOf(list).getCount() == 3);
			// Clicking row 1 must start video 1, whose title the info fragment then shows.
			list.performItemClick(null, 1, 1);
			assertEquals(videos.get(1).getTitle(), playingTitle());
			main.onBackPressed();
			Host.waitFor(() -> true);
		}
	}

	@Test
	public void theRowSizeToggleSwitchesEachList() throws Exception {
		for (int screen : new int[] { 2, 3 }) {
			Host.drawerRow(main, R.id.listViewCollection, screen);
			ListView list = Host.list(main, R.id.listViewVideo);
			Host.waitFor(() -> Host.adapterOf(list).getCount() == 3);
			// The adapter class stands for the current row size; actionSort swaps it while keeping
			// all three rows, and a second press brings the first class back.
			Class<?> large = Host.adapterOf(list).getClass();
			main.onOptionsItemSelected(new RoboMenuItem(R.id.actionSort));
			Host.waitFor(() -> Host.adapterOf(list).getClass() != large);
			assertEquals(3, Host.adapterOf(list).getCount());
			main.onOptionsItemSelected(new RoboMenuItem(R.id.actionSort));
			Host.waitFor(() -> Host.adapterOf(list).getClass() == large);
		}
	}
}

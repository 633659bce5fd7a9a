/*
 * Tests the second front end, MainStreamActivity, opened as player mode 1 before each test. It
 * covers the paged feed and its sort toggle, drawer categories, and search with orders, playlists
 * and channels. It also covers the favourites, history and local playlist screens backed by
 * VideoRepository, the hand-off to StreamActivity, and the about and exit dialogs. Most steps are
 * asynchronous, so the tests poll with Host.waitFor on adapter counts or on the shown fragment
 * rather than checking straight after an action. Data written directly through VideoRepository is
 * what the list screens are then expected to show.
 */
package com.evlalor.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.entity.Playlist3;
import com.evlalor.player.adapter.PlaylistAdapter;
import com.evlalor.player.fragment.PlaylistFragment;
import com.evlalor.player.util.SessionPrefs;
import com.evlalor.player3.R;
import com.stream.activity.MainStreamActivity;
import com.stream.activity.StreamActivity;
import com.stream.download.AppConstants;
import com.stream.fragment.LocalPlaylistFragment;
import com.stream.fragment.PlaylistDetailFragment;
import com.stream.fragment.SearchFragment;
import com.stream.fragment.VideoFeedFragment;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowAppConfig.class, instrumentedPackages = "com.evlalor.player.util")
public class StreamMainTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainStreamActivity> controller;
	private MainStreamActivity main;

	@Before
	public void open() throws Exception {
		// The controller is kept so the search test can recreate the activity from it.
		controller = Host.openFrontEndController(1, MainStreamActivity.class);
		main = controller.get();
	}

	@After
	public void reset() {
		Host.reset();
	}

	@Test
	public void feedCategoriesPagingAndRowSize() throws Exception {
		ListView feed = Host.list(main, R.id.listView);
		// The feed's first page is 20 videos. Scrolling the shown fragment, which is the feed's
		// scroll listener, pages once more to 24. A set size equal to the count rules out a page
		// appended twice.
		Host.waitFor(() -> Host.adapterOf(feed).getCount() == 20);
		Host.scrollToTheEnd((AbsListView.OnScrollListener) Host.shown(main), feed, 20);
		Host.waitFor(() -> Host.adapterOf(feed).getCount() > 20);
		Thread.sleep(200);
		Host.waitFor(() -> true);
		assertEquals(24, new HashSet<>(Host.ids(feed)).size());
		assertEquals(24, Host.adapterOf(feed).getCount());

		// The adapter class stands for the row size. The first sort selection swaps in another
		// class and the second brings the original back, each swap landing asynchronously.
		Class<?> large = Host.adapterOf(feed).getClass();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.actionSort));
		Host.waitFor(() -> Host.adapterOf(feed).getClass() != large);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.actionSort));
		Host.waitFor(() -> Host.adapterOf(feed).getClass() == large);

		// Category row 11 is Sports, which sets the action bar title and lists 6 videos led by
		// Sports Desk; row 5 is Gaming.
		Host.drawerRow(main, R.id.listViewCategory, 11);
		assertEquals("Sports", main.getSupportActionBar().getTitle().toString());
		Host.waitFor(() -> Host.adapterOf(feed).getCount() == 6
				&& "Sports Desk".equals(((EvlaLorYoutube) Host.adapterOf(feed).getItem(0)).getPublisher()));
		Host.drawerRow(main, R.id.listViewCategory, 5);
		assertEquals("Gaming", main.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void searchOrdersPagesPlaylistsAndChannels() throws Exception {
		Host.drawerRow(main, R.id.listViewCollection, 0);
		SearchFragment search = (SearchFragment) Host.shown(main);
		// The search view is a private field of the activity. Submitting its query runs the search
		// in the fragment just opened from collection row 0.
		SearchView searchView = ReflectionHelpers.getField(main, "searchView");
		searchView.setQuery("music", true);
		ListView results = Host.list(main, R.id.listViewVideo);
		// The relevance ids are kept so each order change can be detected: the id list must change
		// while the count stays at 20.
		Host.waitFor(() -> Host.adapterOf(results).getCount() == 20);
		List<String> relevance = Host.ids(results);
		search.getView().findViewById(R.id.button_viewcount).performClick();
		Host.waitFor(() -> !Host.ids(results).equals(relevance) && Host.adapterOf(results).getCount() == 20);
		// View counts must not rise down the page.
		for (int i = 1; i < 20; i++) {
			assertTrue(((EvlaLorYoutube) Host.adapterOf(results).getItem(i - 1)).getViewCount()
					>= ((EvlaLorYoutube) Host.adapterOf(results).getItem(i)).getViewCount());
		}
		List<String> views = Host.ids(results);
		search.getView().findViewById(R.id.button_published).performClick();
		Host.waitFor(() -> !Host.ids(results).equals(views) && Host.adapterOf(results).getCount() == 20);
		// Paging the published results adds 6, giving 26 distinct ids in 26 rows.
		Host.scrollToTheEnd(search, results, 20);
		Host.waitFor(() -> Host.adapterOf(results).getCount() > 20);
		Thread.sleep(200);
		Host.waitFor(() -> true);
		assertEquals(26, new HashSet<>(Host.ids(results)).size());
		assertEquals(26, Host.adapterOf(results).getCount());

		// a page of playlists still loading does not reach the videos of the order chosen meanwhile
		search.getView().findViewById(R.id.button_playlists).performClick();
		// The query has two playlists. Scrolling to their end starts a further page load, and the
		// pause keeps that load in flight while published is chosen again.
		Host.waitFor(() -> Host.adapterOf(results) instanceof PlaylistAdapter && Host.adapterOf(results).getCount() == 2);
		Host.scrollToTheEnd(search, results, 2);
		Thread.sleep(300);
		search.getView().findViewById(R.id.button_published).performClick();
		// The wait needs a non-playlist adapter with exactly 20 rows, so a late playlist page must
		// leave the video list untouched.
		Host.waitFor(() -> !(Host.adapterOf(results) instanceof PlaylistAdapter) && Host.adapterOf(results).getCount() == 20);

		search.getView().findViewById(R.id.button_playlists).performClick();
		Host.waitFor(() -> Host.adapterOf(results) instanceof PlaylistAdapter && Host.adapterOf(results).getCount() == 2);
		// The second playlist opens a detail fragment with 3 videos, and back returns to the
		// search fragment.
		results.performItemClick(null, 1, 1);
		Host.waitFor(() -> Host.shown(main) instanceof PlaylistDetailFragment);
		ListView playlist = Host.list(main, R.id.listViewVideo);
		Host.waitFor(() -> playlist.getAdapter() != null && Host.adapterOf(playlist).getCount() == 3);
		main.onBackPressed();
		Host.waitFor(() -> Host.shown(main) instanceof SearchFragment);

		// A new query followed at once by the channels button lists one channel, whose detail
		// shows 6 uploads.
		searchView.setQuery("sports", true);
		search.getView().findViewById(R.id.button_channels).performClick();
		Host.waitFor(() -> Host.adapterOf(results).getCount() == 1);
		results.performItemClick(null, 0, 0);
		Host.waitFor(() -> Host.shown(main) instanceof PlaylistDetailFragment);
		ListView uploads = Host.list(main, R.id.listViewVideo);
		Host.waitFor(() -> uploads.getAdapter() != null && Host.adapterOf(uploads).getCount() == 6);

		// made again after the process ended, with the channel's screen open, the app comes back
		assertTrue(Host.shown(Host.recreated(controller)) instanceof VideoFeedFragment);
	}

	@Test
	public void aStoredIdWithOnlyTheBannerStillOpensTheScreen() throws Exception {
		// The stored banner id has only two fields, unlike the three-field id that StartTest sees
		// stored. With AdMob on, the activity must still show its feed fragment.
		SessionPrefs.setShowAdmob(app, 1);
		SessionPrefs.setBannerId(app, "1;BANNER_PLACEMENT");
		assertTrue(Host.shown(Host.openFrontEnd(1, MainStreamActivity.class)) instanceof VideoFeedFragment);
	}

	@Test
	public void favoritesHistoryAndPlaylistsWithTheirRowMenus() throws Exception {
		ListView feed = Host.list(main, R.id.listView);
		// The first three feed videos are added to favourites and to the end of the queue. The
		// history count of 3 below depends on these additions.
		Host.waitFor(() -> Host.adapterOf(feed).getCount() > 0);
		VideoRepository store = new VideoRepository(app);
		List<EvlaLorYoutube> videos = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			videos.add((EvlaLorYoutube) Host.adapterOf(feed).getItem(i));
			store.addToFavorites(videos.get(i));
			store.addToQueueEnd(videos.get(i));
		}
		// the newest favorite is cached: its file and flag are there
		SessionPrefs.setDownload(app, 1);
		File cached = new File(AppConstants.DOWNLOAD_DIR + videos.get(2).getVideoId() + ".mp4");
		cached.getParentFile().mkdirs();
		new FileOutputStream(cached).close();
		store.setQueuePosition(videos.get(2), 1);

		Host.drawerRow(main, R.id.listViewCollection, 2);
		ListView favorites = Host.list(main, R.id.listViewVideo);
		Host.waitFor(() -> Host.adapterOf(favorites).getCount() == 3);
		// Favourites are listed newest first, so the third video added leads.
		assertEquals(List.of(videos.get(2).getVideoId(), videos.get(1).getVideoId(), videos.get(0).getVideoId()), Host.ids(favorites));
		// Index 2 of the first row's menu deletes the cached file, and afterwards the stored
		// download status is 0. Index 1 on the second row removes a favourite, leaving 2.
		Host.rowMenu(favorites, 0, 2);
		Host.waitFor(() -> !cached.exists());
		assertEquals("This cached file has been deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(0, store.getVideoById(videos.get(2).getVideoId()).getDownloadStatus());
		Host.rowMenu(favorites, 1, 1);
		Host.waitFor(() -> Host.adapterOf(favorites).getCount() == 2);

		Host.drawerRow(main, R.id.listViewCollection, 3);
		ListView history = Host.list(main, R.id.listViewVideo);
		Host.waitFor(() -> Host.adapterOf(history).getCount() == 3);
		// Index 2 on the first history row removes that entry. The toast shows before the list
		// shrinks to 2.
		Host.rowMenu(history, 0, 2);
		assertEquals("This video is removed from history", ShadowToast.getTextOfLatestToast());
		Host.waitFor(() -> Host.adapterOf(history).getCount() == 2);

		Host.drawerRow(main, R.id.listViewCollection, 1);
		assertTrue(Host.shown(main) instanceof PlaylistFragment);
		// The new-playlist dialog's view is an EditText, and the name entered lands as item 0 of
		// the playlists list.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.actionNew));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Evening");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> true);
		ListView playlists = Host.list(main, R.id.listViewVideo);
		Playlist3 evening = (Playlist3) Host.adapterOf(playlists).getItem(0);
		assertEquals("Evening", evening.getName());
		// Videos are added straight through the repository, and opening the playlist must read
		// them. Of its 2 rows, menu index 0 on row 0 removes one.
		store.addToPlaylist(videos.get(0), evening);
		store.addToPlaylist(videos.get(1), evening);
		playlists.performItemClick(null, 0, 0);
		Host.waitFor(() -> Host.shown(main) instanceof LocalPlaylistFragment);
		ListView local = Host.list(main, R.id.listView);
		Host.waitFor(() -> Host.adapterOf(local).getCount() == 2);
		Host.rowMenu(local, 0, 0);
		Host.waitFor(() -> Host.adapterOf(local).getCount() == 1);
		main.onBackPressed();
		Host.waitFor(() -> Host.shown(main) instanceof PlaylistFragment);
	}

	@Test
	public void aVideoClickOpensTheStreamScreenWithThatListAndRow() throws Exception {
		ListView feed = Host.list(main, R.id.listView);
		Host.waitFor(() -> Host.adapterOf(feed).getCount() > 0);
		// Row 3's click starts StreamActivity with the position as key_position and the whole feed
		// list, in order, as key_list_Song.
		feed.performItemClick(null, 3, 3);
		Intent stream = shadowOf(app).getNextStartedActivity();
		assertEquals(StreamActivity.class.getName(), stream.getComponent().getClassName());
		assertEquals(3, stream.getIntExtra("key_position", -1));
		ArrayList<EvlaLorYoutube> list = stream.getParcelableArrayListExtra("key_list_Song");
		assertEquals(Host.ids(feed), Host.ids(list));
	}

	@Test
	public void drawerExtrasAndTheExitDialog() throws Exception {
		SessionPrefs.setPackageNameMoreApp(app, "com.example.moreapps");
		// About row 0 opens the store page for the stored more-apps package, and row 4 shows the
		// about dialog with the version.
		Host.drawerRow(main, R.id.listViewAbout, 0);
		assertEquals("https://play.google.com/store/apps/details?id=com.example.moreapps",
				shadowOf(app).getNextStartedActivity().getDataString());
		Host.drawerRow(main, R.id.listViewAbout, 4);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version : 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

		// With the HD flag unset, the exit dialog hides its neutral button, and the negative
		// button keeps the activity open.
		main.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to exit?", shadowOf(exit).getMessage().toString());
		assertEquals(View.GONE, exit.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(main.isFinishing());

		// With the flag at 1, the neutral button reads as play, the message offers background
		// play, and that button starts an ACTION_MAIN intent. The positive button finishes the
		// activity.
		SessionPrefs.setHd(app, 1);
		main.onBackPressed();
		exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.play_label), exit.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Do you want to exit, or keep playing in the background?", shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.waitFor(() -> true);
		assertEquals(Intent.ACTION_MAIN, shadowOf(app).getNextStartedActivity().getAction());
		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> true);
		assertTrue(main.isFinishing());
	}
}

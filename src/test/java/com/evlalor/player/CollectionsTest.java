package com.evlalor.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evlalor.player.database2.PlaylistRepository;
import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.entity.Playlist3;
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
	private ViralMainActivity main;
	private final List<EvlaLorYoutube> videos = new ArrayList<>();

	@Before
	public void storeThreeVideos() throws Exception {
		main = Host.openFrontEnd(0, ViralMainActivity.class);
		ListView feed = list(R.id.listView);
		Host.waitFor(() -> Host.adapterOf(feed).getCount() > 0);
		for (int i = 0; i < 3; i++) {
			videos.add((EvlaLorYoutube) Host.adapterOf(feed).getItem(i));
			store.addToFavorites(videos.get(i));
			store.addToQueueEnd(videos.get(i));
		}
	}

	@After
	public void reset() {
		Host.reset();
	}

	private Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.root);
	}

	private ListView list(int id) {
		return (ListView) shown().getView().findViewById(id);
	}


	private static List<String> ids(ListView list) {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < Host.adapterOf(list).getCount(); i++) {
			ids.add(((EvlaLorYoutube) Host.adapterOf(list).getItem(i)).getVideoId());
		}
		return ids;
	}

	private void openDrawerRow(int position) throws Exception {
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		drawer.openDrawer(GravityCompat.START, false);
		((ListView) main.findViewById(R.id.listViewCollection)).performItemClick(null, position, position);
		Host.waitFor(() -> true);
	}

	// Opens the row's option menu and picks an item
	private void rowMenu(ListView list, int row, int item) throws Exception {
		Host.adapterOf(list).getView(row, null, list).findViewById(R.id.btnOption).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Host.waitFor(() -> true);
		Thread.sleep(100);
		Host.waitFor(() -> true);
	}

	private String playingTitle() {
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
		openDrawerRow(2);
		ListView list = list(R.id.listViewVideo);
		Host.waitFor(() -> Host.adapterOf(list).getCount() == 3);
		assertEquals(videoIds(2, 1, 0), ids(list));

		rowMenu(list, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		PlaylistRepository playlists = new PlaylistRepository(app);
		assertEquals(videoIds(2), idsOf(store.getPlaylistVideos(playlists.getPlaylistById("Quick Playlist"))));

		rowMenu(list, 0, 3);
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://www.youtube.com/watch?v=" + videos.get(2).getVideoId(), share.getStringExtra(Intent.EXTRA_TEXT));
		rowMenu(list, 0, 4);
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("http://app.toneshub.com/"));

		rowMenu(list, 1, 1);
		Host.waitFor(() -> Host.adapterOf(list).getCount() == 2);
		assertEquals(videoIds(2, 0), ids(list));
		rowMenu(list, 0, 2);
		Host.waitFor(() -> Host.adapterOf(list).getCount() == 0);
		assertNull(store.getFavoriteVideos());
	}

	private static List<String> idsOf(List<EvlaLorYoutube> videos) {
		List<String> ids = new ArrayList<>();
		for (EvlaLorYoutube v : videos) {
			ids.add(v.getVideoId());
		}
		return ids;
	}

	@Test
	public void historyListsPlayedVideosAndDeletes() throws Exception {
		openDrawerRow(3);
		ListView list = list(R.id.listViewVideo);
		Host.waitFor(() -> Host.adapterOf(list).getCount() == 3);
		assertEquals(videoIds(2, 1, 0), ids(list));
		rowMenu(list, 1, 2);
		assertEquals("This video is removed from history", ShadowToast.getTextOfLatestToast());
		Host.waitFor(() -> Host.adapterOf(list).getCount() == 2);
		assertEquals(videoIds(2, 0), ids(list));
		rowMenu(list, 0, 3);
		Host.waitFor(() -> Host.adapterOf(list).getCount() == 0);
		assertNull(store.getVideoHistory());
	}

	@Test
	public void playlistsAreCreatedOpenedAndEdited() throws Exception {
		openDrawerRow(1);
		assertTrue(shown() instanceof PlaylistFragment);
		String[] names = { "", "Quick playlist", "Road trip" };
		String[] toasts = { "Fail! Playlist name is not null", "Fail! Playlist name is exists", null };
		for (int i = 0; i < names.length; i++) {
			ShadowToast.reset();
			main.onOptionsItemSelected(new RoboMenuItem(R.id.actionNew));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(names[i]);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.waitFor(() -> true);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		ListView playlists = list(R.id.listViewVideo);
		assertEquals(2, Host.adapterOf(playlists).getCount());
		assertEquals("Road trip", ((Playlist3) Host.adapterOf(playlists).getItem(0)).getName());

		Playlist3 road = (Playlist3) Host.adapterOf(playlists).getItem(0);
		store.addToPlaylist(videos.get(0), road);
		store.addToPlaylist(videos.get(1), road);
		playlists.performItemClick(null, 0, 0);
		Host.waitFor(() -> shown() instanceof LocalVideoFragment);
		ListView list = list(R.id.listView);
		Host.waitFor(() -> Host.adapterOf(list).getCount() == 2);
		assertEquals(videoIds(1, 0), ids(list));
		rowMenu(list, 0, 0);
		Host.waitFor(() -> Host.adapterOf(list).getCount() == 1);
		assertEquals(videoIds(0), ids(list));

		main.onBackPressed();
		Host.waitFor(() -> shown() instanceof PlaylistFragment);
		assertEquals(1, ((Playlist3) Host.adapterOf(list(R.id.listViewVideo)).getItem(0)).getVideoCount());
	}

	@Test
	public void aRowClickPlaysThatListFromThatRow() throws Exception {
		for (int screen : new int[] { 2, 3 }) {
			openDrawerRow(screen);
			ListView list = list(R.id.listViewVideo);
			Host.waitFor(() -> Host.adapterOf(list).getCount() == 3);
			list.performItemClick(null, 1, 1);
			assertEquals(videos.get(1).getTitle(), playingTitle());
			main.onBackPressed();
			Host.waitFor(() -> true);
		}
	}

	@Test
	public void theRowSizeToggleSwitchesEachList() throws Exception {
		for (int screen : new int[] { 2, 3 }) {
			openDrawerRow(screen);
			ListView list = list(R.id.listViewVideo);
			Host.waitFor(() -> Host.adapterOf(list).getCount() == 3);
			Class<?> large = Host.adapterOf(list).getClass();
			main.onOptionsItemSelected(new RoboMenuItem(R.id.actionSort));
			Host.waitFor(() -> Host.adapterOf(list).getClass() != large);
			assertEquals(3, Host.adapterOf(list).getCount());
			main.onOptionsItemSelected(new RoboMenuItem(R.id.actionSort));
			Host.waitFor(() -> Host.adapterOf(list).getClass() == large);
		}
	}
}

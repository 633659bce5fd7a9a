/*
 * Drives the first front end's video search through Robolectric. Each test starts the main
 * activity, opens the search screen from the first collection row of the drawer, and then submits
 * queries, switches the order radio buttons and taps rows, checking the result list's adapter.
 * submit and choose act on whichever search fragment sits at R.id.root. Both block until its
 * loading layout is gone, so the checks that follow see a finished page. The counts checked, 20
 * per page and 26 after one more page, depend on the data behind Host.
 */
package com.evlalor.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.evlalor.player.adapter.PlaylistAdapter;
import com.evlalor.player.adapter.SuggestionAdapter;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.fragment.ChannelVideoFragment;
import com.evlalor.player.fragment.PlaylistDetailFragment;
import com.evlalor.player.fragment.SearchFragment;
import com.evlalor.player3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowAppConfig.class, instrumentedPackages = "com.evlalor.player.util")
public class SearchTest {

	private ActivityController<ViralMainActivity> controller;
	private ViralMainActivity main;
	private SearchView searchView;

	@Before
	public void openSearch() throws Exception {
		// Mode 0 is the same index that StartTest maps to ViralMainActivity when it sets the
		// player mode. The controller is kept so the playlist test can recreate the activity from
		// it.
		controller = Host.openFrontEndController(0, ViralMainActivity.class);
		main = controller.get();
		// Row 0 of the collection list must open a SearchFragment at R.id.root, because search()
		// casts whatever fragment sits there.
		Host.drawerRow(main, R.id.listViewCollection, 0);
		// The activity keeps its SearchView in a private field, read here by reflection. Setting
		// its query with submit set to true is how these tests fire a search.
		searchView = ReflectionHelpers.getField(main, "searchView");
	}

	@After
	public void reset() {
		Host.reset();
	}

	/**
	 * Looked up on each call because the fragment at R.id.root changes when a playlist or channel
	 * is opened and again when back is pressed.
	 */
	private SearchFragment search() {
		return (SearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.root);
	}

	private ListView results() {
		return (ListView) search().getView().findViewById(R.id.listViewVideo);
	}


	/**
	 * Id of the top row, used to compare which video leads under each order.
	 */
	private String firstId() {
		return ((EvlaLorYoutube) Host.adapterOf(results()).getItem(0)).getVideoId();
	}

	private void submit(String query) throws Exception {
		searchView.setQuery(query, true);
		// Waits for the loading layout to become GONE, so callers read the list only after the
		// page for the new query is shown.
		Host.waitFor(() -> search().getView().findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
	}

	/**
	 * A radio button click reruns the current query in that order, or as playlists or channels,
	 * and needs the same loading wait.
	 */
	private void choose(int radioId) throws Exception {
		search().getView().findViewById(radioId).performClick();
		Host.waitFor(() -> search().getView().findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
	}

	/**
	 * The qualifiers give a 360dp-wide xxhdpi screen and native graphics, so text is measured for
	 * real and each of the five labels must fit on one line. The second loop compares each
	 * button's current background colour with the relevance button's colour. The check reads true
	 * == true only for relevance itself; any other button sharing that colour fails as false !=
	 * true.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void onAPhoneTheOrderLabelsReadWholeAndTheCheckedOneStandsOut() throws Exception {
		View group = search().getView().findViewById(R.id.radioGroup);
		int[] orders = {R.id.button_relevance, R.id.button_published, R.id.button_viewcount, R.id.button_playlists, R.id.button_channels};
		for (int id : orders) {
			assertEquals(1, ((RadioButton) group.findViewById(id)).getLineCount());
		}
		int checked = ((ColorDrawable) group.findViewById(R.id.button_relevance).getBackground().getCurrent()).getColor();
		for (int id : orders) {
			assertEquals(id == R.id.button_relevance, checked == ((ColorDrawable) group.findViewById(id).getBackground().getCurrent()).getColor());
		}
	}

	@Test
	public void submittedQueryListsVideosInEachOrderAndPagesOnce() throws Exception {
		submit("music");
		// The first page of a query holds 20 results.
		assertEquals(20, Host.adapterOf(results()).getCount());
		String byRelevance = firstId();
		choose(R.id.button_viewcount);
		// View counts must not rise down the first 20 rows: 900, 900, 450 passes, but 450, 900
		// fails.
		for (int i = 1; i < 20; i++) {
			assertTrue(((EvlaLorYoutube) Host.adapterOf(results()).getItem(i - 1)).getViewCount()
					>= ((EvlaLorYoutube) Host.adapterOf(results()).getItem(i)).getViewCount());
		}
		String byViews = firstId();
		choose(R.id.button_published);
		// Each order must change the leading video: view count against relevance, then published
		// against view count.
		assertNotEquals(byRelevance, byViews);
		assertNotEquals(byViews, firstId());

		// Scrolling to the end of the 20 rows asks for the next page; the wait only proves that at
		// least one more page arrived.
		Host.scrollToTheEnd(search(), results(), 20);
		Host.waitFor(() -> Host.adapterOf(results()).getCount() > 20);
		// The pause and the no-op wait give a second, duplicate load time to land before counting.
		// A double fetch would then show up as a repeated id.
		Thread.sleep(200);
		Host.waitFor(() -> true);
		Set<String> ids = new HashSet<>();
		// HashSet.add returns false on a repeated id, so any video appended twice fails here. The
		// total of 26 is one extra page of 6 on top of the first 20.
		for (int i = 0; i < Host.adapterOf(results()).getCount(); i++) {
			assertTrue(ids.add(((EvlaLorYoutube) Host.adapterOf(results()).getItem(i)).getVideoId()));
		}
		assertEquals(26, ids.size());
	}

	@Test
	public void suggestionsFollowTheTypingAndATappedOneIsSearched() throws Exception {
		// Points the suggestion lookup at Host.server(), with %s standing for the typed text.
		Host.ShadowAppConfig.suggestTemplate = Host.server().baseUrl() + "/suggest?q=%s";
		SuggestionAdapter suggestions = (SuggestionAdapter) searchView.getSuggestionsAdapter();
		// The background query runs directly on the test thread, and changeCursor installs its
		// cursor so the adapter holds the two rows that the click at position 0 picks from.
		Cursor cursor = suggestions.runQueryOnBackgroundThread("piano");
		suggestions.changeCursor(cursor);
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("relaxing piano music for study", cursor.getString(cursor.getColumnIndex("name")));

		// The suggestion tap is simulated by calling the field's item click listener for position
		// 0, with null views and id 0.
		AutoCompleteTextView field = (AutoCompleteTextView) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
		field.getOnItemClickListener().onItemClick(null, null, 0, 0);
		// Loading can be gone before any row arrives, so the wait also requires a non-empty list.
		Host.waitFor(() -> search().getView().findViewById(R.id.layoutLoading).getVisibility() == View.GONE
				&& Host.adapterOf(results()).getCount() > 0);
		assertEquals("Relaxing piano music for study", ((EvlaLorYoutube) Host.adapterOf(results()).getItem(0)).getTitle());
		// The query field holds the suggestion text exactly as the cursor gave it, in lower case,
		// while the result's title is capitalised.
		assertEquals("relaxing piano music for study", searchView.getQuery().toString());
	}

	@Test
	public void playlistsAndChannelsOpenTheirVideosAndBackReturns() throws Exception {
		submit("music");
		// Choosing playlists swaps in a PlaylistAdapter holding two playlists for the same query.
		choose(R.id.button_playlists);
		assertTrue(Host.adapterOf(results()) instanceof PlaylistAdapter);
		assertEquals(2, Host.adapterOf(results()).getCount());
		results().performItemClick(null, 0, 0);
		Host.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.root) instanceof PlaylistDetailFragment);
		Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.root);
		ListView videos = (ListView) detail.getView().findViewById(R.id.listViewVideo);
		// The detail fragment loads asynchronously, so the wait checks for an adapter before
		// counting 20 videos.
		Host.waitFor(() -> videos.getAdapter() != null && Host.adapterOf(videos).getCount() == 20);
		// The detail fragment is itself the scroll listener, hence the cast. Paging adds 2 videos,
		// 22 in all, and a set size equal to the row count rules out a repeated page.
		Host.scrollToTheEnd((AbsListView.OnScrollListener) detail, videos, 20);
		Host.waitFor(() -> Host.adapterOf(videos).getCount() > 20);
		Thread.sleep(200);
		Host.waitFor(() -> true);
		assertEquals(22, new HashSet<>(Host.ids(videos)).size());
		assertEquals(22, Host.adapterOf(videos).getCount());

		// Back restores the search fragment with its playlist rows intact, still 2, rather than
		// reloading videos.
		main.onBackPressed();
		Host.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.root) instanceof SearchFragment);
		assertEquals(2, Host.adapterOf(results()).getCount());

		// A new query and then the channels button give one channel. Its row opens the same detail
		// fragment class, listing 6 uploads.
		submit("sports");
		choose(R.id.button_channels);
		assertEquals(1, Host.adapterOf(results()).getCount());
		results().performItemClick(null, 0, 0);
		Host.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.root) instanceof PlaylistDetailFragment);
		ListView uploads = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.root).getView().findViewById(R.id.listViewVideo);
		Host.waitFor(() -> uploads.getAdapter() != null && Host.adapterOf(uploads).getCount() == 6);
		assertEquals("Sports Desk", ((EvlaLorYoutube) Host.adapterOf(uploads).getItem(0)).getPublisher());

		// made again after the process ended, with the channel's screen open, the app comes back
		assertTrue(Host.shown(Host.recreated(controller)) instanceof ChannelVideoFragment);
	}

	@Test
	public void aVideoClickFillsThePlayerAndShowsIt() throws Exception {
		submit("music");
		results().performItemClick(null, 2, 2);
		Host.waitFor(() -> true);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutDrag).getVisibility());
		assertEquals("Now Playing", main.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void aSearchWithNoMatchShowsAnEmptyList() throws Exception {
		submit("zzzz nothing");
		assertEquals(0, Host.adapterOf(results()).getCount());
		assertEquals(View.VISIBLE, results().getVisibility());
	}
}

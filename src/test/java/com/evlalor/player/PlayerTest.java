/*
 * Checks the in-activity player of ViralMainActivity under Robolectric. Setup opens the front end,
 * copies the feed, clicks its second video and waits until the info tab's title matches it. Each
 * test therefore starts with feed index 1 playing in PlayerFragment. Tests read the info, comment,
 * related and playing tabs, and drive next, previous, repeat and shuffle through the options menu
 * and onVideoEnded. They also move and close the mini player and check what the option menu stores
 * in the playlist and video repositories. What plays is judged by the title that playingTitle
 * reads.
 */
package com.evlalor.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlalor.player.database2.PlaylistRepository;
import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.fragment.CommentFragment;
import com.evlalor.player.fragment.InfoFragment;
import com.evlalor.player.fragment.PlayerFragment;
import com.evlalor.player.fragment.PlayingFragment;
import com.evlalor.player.fragment.RelatedFragment;
import com.evlalor.player.util.AppUtils;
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
public class PlayerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ViralMainActivity main;
	private PlayerFragment player;
	/**
	 * The feed rows captured in setup; tests name videos by their index here.
	 */
	private List<EvlaLorYoutube> feed = new ArrayList<>();

	@Before
	public void playTheSecondFeedVideo() throws Exception {
		main = Host.openFrontEnd(0, ViralMainActivity.class);
		ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.root).getView().findViewById(R.id.listView);
		Host.waitFor(() -> Host.adapterOf(list).getCount() > 0);
		for (int i = 0; i < Host.adapterOf(list).getCount(); i++) {
			feed.add((EvlaLorYoutube) Host.adapterOf(list).getItem(i));
		}
		list.performItemClick(null, 1, 1);
		// The PlayerFragment in framePlaying is kept so tests can call onVideoEnded on it
		// directly.
		player = (PlayerFragment) main.getSupportFragmentManager().findFragmentById(R.id.framePlaying);
		Host.waitFor(() -> feed.get(1).getTitle().equals(playingTitle()));
	}

	@After
	public void reset() {
		Host.reset();
	}


	/**
	 * Returns the first fragment of the given type in the activity's fragment manager, and fails
	 * the test with an AssertionError when there is none.
	 */
	private <T> T tab(Class<T> type) {
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type);
	}

	private String playingTitle() {
		InfoFragment info = tab(InfoFragment.class);
		// Null while the info tab has no view, so the title comparison in setup reads false
		// instead of throwing.
		return info.getView() == null ? null : ((TextView) info.getView().findViewById(R.id.tvTitle)).getText().toString();
	}

	// Lets the player's callbacks arrive, then checks what it plays
	private void assertPlaying(EvlaLorYoutube video) {
		// One second of main looper time lets the player's posted callbacks run before the title
		// is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(video.getTitle(), playingTitle());
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private void select(int id) {
		main.onOptionsItemSelected(new RoboMenuItem(id));
	}

	@Test
	public void theTabsShowTheChosenVideo() throws Exception {
		View info = tab(InfoFragment.class).getView();
		EvlaLorYoutube video = feed.get(1);
		// All counts go through AppUtils.formatCount, and the view count has " views" after it.
		assertEquals(AppUtils.formatCount(video.getViewCount()) + " views", text(info, R.id.tvViewCount));
		assertEquals(AppUtils.formatCount(video.getLikeCount()), text(info, R.id.tvLikeCount));
		assertEquals(AppUtils.formatCount(video.getDislikeCount()), text(info, R.id.tvDislikeCount));
		assertEquals(video.getDescription(), text(info, R.id.tvDescription));

		ListView comments = (ListView) tab(CommentFragment.class).getView().findViewById(R.id.listView);
		Host.waitFor(() -> comments.getAdapter() != null && Host.adapterOf(comments).getCount() == 2);
		ListView related = (ListView) tab(RelatedFragment.class).getView().findViewById(R.id.listView);
		Host.waitFor(() -> related.getAdapter() != null && Host.adapterOf(related).getCount() > 0);
		// The related list must never contain the video that is playing.
		for (int i = 0; i < Host.adapterOf(related).getCount(); i++) {
			assertNotEquals(video.getVideoId(), ((EvlaLorYoutube) Host.adapterOf(related).getItem(i)).getVideoId());
		}

		ListView playing = (ListView) tab(PlayingFragment.class).getView().findViewById(R.id.listView);
		// Row 1 of the playing tab is the current video, and its title must be drawn in
		// red_of_app; row 2's title must be drawn in another color.
		View current = Host.adapterOf(playing).getView(1, null, playing);
		View other = Host.adapterOf(playing).getView(2, null, playing);
		assertEquals(main.getResources().getColor(R.color.red_of_app), ((TextView) current.findViewById(R.id.tvTitle)).getCurrentTextColor());
		assertNotEquals(main.getResources().getColor(R.color.red_of_app), ((TextView) other.findViewById(R.id.tvTitle)).getCurrentTextColor());
		// Playing-tab row 4 plays feed index 4; the related list then refills for that video, and
		// a click on its first row plays it.
		playing.performItemClick(null, 4, 4);
		assertPlaying(feed.get(4));

		Host.waitFor(() -> Host.adapterOf(related).getCount() > 0);
		EvlaLorYoutube relatedFirst = (EvlaLorYoutube) Host.adapterOf(related).getItem(0);
		related.performItemClick(null, 0, 0);
		assertPlaying(relatedFirst);
	}

	@Test
	public void nextPreviousAndTheEndFollowTheToggles() throws Exception {
		// Next from index 1 gives 2, two previous steps give 0, and one more previous wraps to the
		// last feed video.
		select(R.id.actionNext);
		assertPlaying(feed.get(2));
		select(R.id.actionPrevious);
		select(R.id.actionPrevious);
		assertPlaying(feed.get(0));
		select(R.id.actionPrevious);
		assertPlaying(feed.get(feed.size() - 1));

		// With repeat off, the end of the last video wraps to index 0.
		player.onVideoEnded();
		assertPlaying(feed.get(0));
		// Repeat on, with the toast "Repeat ON", makes the ended video play again; a second press
		// turns it off before shuffle is tried.
		select(R.id.actionRepeat);
		assertEquals("Repeat ON", ShadowToast.getTextOfLatestToast());
		player.onVideoEnded();
		assertPlaying(feed.get(0));
		select(R.id.actionRepeat);
		select(R.id.actionShuffle);
		assertEquals("Shuffle ON", ShadowToast.getTextOfLatestToast());
		// A shuffled order can't be predicted, so each of five endings is only checked to land on
		// some feed title.
		List<String> titles = new ArrayList<>();
		for (EvlaLorYoutube v : feed) {
			titles.add(v.getTitle());
		}
		for (int i = 0; i < 5; i++) {
			player.onVideoEnded();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertTrue(titles.contains(playingTitle()));
		}
	}

	@Test
	public void fullScreenBackDragCloseAndPlayAgain() throws Exception {
		View drag = main.findViewById(R.id.layoutDrag);
		View controls = main.findViewById(R.id.layoutControl);
		// Right after the click the player is full size, with width MATCH_PARENT and controls
		// hidden; back shrinks it to the mini player with WRAP_CONTENT and visible controls, and
		// shows no exit dialog.
		assertEquals(View.GONE, controls.getVisibility());
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, drag.getLayoutParams().width);

		main.onBackPressed();
		assertEquals(View.VISIBLE, controls.getVisibility());
		assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, drag.getLayoutParams().width);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Host.waitFor(() -> true);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) drag.getLayoutParams();
		int right = params.rightMargin, bottom = params.bottomMargin;
		long now = SystemClock.uptimeMillis();
		// outside the children, so the mini player itself gets the touches
		drag.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -100, -100, 0));
		drag.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, -120, -140, 0));
		drag.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, -120, -140, 0));
		assertEquals(right + 20, params.rightMargin);
		assertEquals(bottom + 40, params.bottomMargin);

		// Full screen hides the controls again; back then returns to the mini player before close
		// hides the whole drag layout.
		main.findViewById(R.id.btnFullScreen).performClick();
		assertEquals(View.GONE, controls.getVisibility());
		main.onBackPressed();
		main.findViewById(R.id.btnClose).performClick();
		assertEquals(View.GONE, drag.getVisibility());
		// the closed player is released; the next video click starts a new one
		((ListView) Host.shown(main).getView().findViewById(R.id.listView)).performItemClick(null, 3, 3);
		assertEquals(View.VISIBLE, drag.getVisibility());
		assertPlaying(feed.get(3));
	}

	@Test
	public void optionMenuAddsToPlaylistsAndFavoritesAndOpensTheBrowser() throws Exception {
		EvlaLorYoutube video = feed.get(1);
		PlaylistRepository playlists = new PlaylistRepository(app);
		VideoRepository videos = new VideoRepository(app);

		// The add dialog lists "Quick Playlist" first, and picking it puts the playing video into
		// that playlist.
		select(R.id.actionAddToPlaylist);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quick Playlist", shadowOf(dialog).getItems()[0].toString());
		shadowOf(dialog).clickOnItem(0);
		assertEquals(video.getVideoId(), videos.getPlaylistVideos(playlists.getPlaylistById("Quick Playlist")).get(0).getVideoId());

		// A blank name, and "quick playlist", which matches "Quick Playlist" when case is ignored,
		// must be refused with these toasts, while "Mine" is created with no toast.
		String[] names = { " ", "quick playlist", "Mine" };
		String[] toasts = { "Fail! Playlist name is not null", "Fail! Playlist name is exists", null };
		for (int i = 0; i < names.length; i++) {
			ShadowToast.reset();
			select(R.id.actionAddToPlaylist);
			// The chooser's positive button opens a second dialog, whose view is the name field.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.waitFor(() -> true);
			AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(nameDialog).getView()).setText(names[i]);
			nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.waitFor(() -> true);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		assertEquals(video.getVideoId(), videos.getPlaylistVideos(playlists.getPlaylistById("Mine")).get(0).getVideoId());
		// Only the two accepted playlists may exist: Quick Playlist and Mine.
		assertEquals(2, playlists.getAllPlaylists().size());

		// Favorite stores the video at once, and share starts an activity whose data is the
		// video's youtube.com watch link.
		select(R.id.actionAddToFavorite);
		assertEquals(video.getVideoId(), videos.getFavoriteVideos().get(0).getVideoId());

		select(R.id.actionShare);
		assertEquals("https://www.youtube.com/watch?v=" + video.getVideoId(), shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void aStartedVideoLandsInHistory() throws Exception {
		VideoRepository videos = new VideoRepository(app);
		// The history is null until a video is stored and lists the latest first, so after next,
		// index 2 heads a list of two.
		Host.waitFor(() -> videos.getVideoHistory() != null);
		assertEquals(feed.get(1).getVideoId(), videos.getVideoHistory().get(0).getVideoId());
		select(R.id.actionNext);
		Host.waitFor(() -> videos.getVideoHistory().size() == 2);
		assertEquals(feed.get(2).getVideoId(), videos.getVideoHistory().get(0).getVideoId());
	}
}

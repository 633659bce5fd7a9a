/*
 * Exercises the stream front end and its player service together under Robolectric. The @Before
 * step loads the feed in MainStreamActivity and copies it. It then clicks the second video, builds
 * StreamActivity from the intent that click started, and waits until MyService plays feed index 1.
 * Tests then drive the player through the stream screen's buttons, service calls, notification
 * buttons, the mini player and a broadcast. They check the service state, the static
 * MyService.mediaPlayer, Robolectric shadows and the repositories. Link lookups go to Host.server
 * unless a test points Host.ShadowAppConfig.linkTemplate at its own Host.TestServer.
 */
package com.evlalor.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.fragment.CommentFragment;
import com.evlalor.player.fragment.InfoFragment;
import com.evlalor.player.fragment.RelatedFragment;
import com.evlalor.player.util.SessionPrefs;
import com.evlalor.player3.R;
import com.stream.activity.MainStreamActivity;
import com.stream.activity.StreamActivity;
import com.stream.download.AppConstants;
import com.stream.fragment.PlaylistFragment;
import com.stream.playerservice.MyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowAppConfig.class, instrumentedPackages = "com.evlalor.player.util")
public class PlaybackTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainStreamActivity> mainController;
	private MainStreamActivity main;
	private ActivityController<StreamActivity> streamController;
	private StreamActivity stream;
	private MyService service;
	/**
	 * The feed rows captured in setup; tests name videos by their index here, and awaitPlaying
	 * compares ids against it.
	 */
	private final List<EvlaLorYoutube> feed = new ArrayList<>();
	/**
	 * Counts the MediaPlayer instances built since setup; tests read it before and after a step to
	 * prove how many players that step created.
	 */
	private final AtomicInteger players = new AtomicInteger();

	@Before
	public void playTheSecondFeedVideo() throws Exception {
		// Robolectric's media player: any source lasts a minute, and its video is 640 x 360
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 50));
		// The create listener runs for each new MediaPlayer, setting its video height and counting
		// it in players.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoHeight", 360);
			players.incrementAndGet();
		});
		mainController = Host.openFrontEndController(1, MainStreamActivity.class);
		main = mainController.get();
		// The video id fills %s, so a lookup for id abc asks Host.server for baseUrl +
		// "/watch?v=abc".
		Host.ShadowAppConfig.linkTemplate = Host.server().baseUrl() + "/watch?v=%s";
		ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.root).getView().findViewById(R.id.listView);
		Host.waitFor(() -> Host.adapterOf(list).getCount() > 0);
		for (int i = 0; i < Host.adapterOf(list).getCount(); i++) {
			feed.add((EvlaLorYoutube) Host.adapterOf(list).getItem(i));
		}
		// Position 1 is the second video; MainStreamActivity is then paused and stopped, as it
		// would be when the stream screen covers it.
		list.performItemClick(null, 1, 1);
		mainController.pause().stop();
		// The stream screen is built from the exact intent the click started, so the extras it
		// reads come from the main screen.
		streamController = Robolectric.buildActivity(StreamActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		stream = streamController.get();
		service = Host.playerService();
		// Setup ends only once the service reports STARTED for feed index 1.
		awaitPlaying(1);
	}

	@After
	public void reset() {
		Host.reset();
	}

	/**
	 * Both parts are needed: STARTED alone could still belong to the previous video, and the id
	 * alone could match before the player has started.
	 */
	private void awaitPlaying(int index) throws Exception {
		Host.waitFor(() -> service.getPlaybackState() == MyService.PlaybackState.STARTED
				&& feed.get(index).getVideoId().equals(service.getCurrentSong().getVideoId()));
	}

	/**
	 * Reads the source last given to the static player; the service replaces that player when it
	 * builds a new one, so each call sees the current player.
	 */
	private DataSource source() {
		return shadowOf(MyService.mediaPlayer).getDataSource();
	}

	/**
	 * Builds the expected source for a video and a quality; for example, id abc at "360" gives
	 * baseUrl + "/media/abc-360.mp4?signature=360", and DataSource equality then compares it with
	 * source().
	 */
	private DataSource media(EvlaLorYoutube video, String quality) throws Exception {
		String url = Host.server().baseUrl() + "/media/" + video.getVideoId() + "-" + quality + ".mp4?signature=" + quality;
		return DataSource.toDataSource(app, Uri.parse(url));
	}

	private void click(int id) {
		stream.findViewById(id).performClick();
	}

	@Test
	public void playsAndFollowsTheControls() throws Exception {
		// With no quality chosen, the second feed video plays its 720 link.
		assertEquals(media(feed.get(1), "720"), source());

		// The state is checked with no wait, so the play/pause button must change it before
		// performClick returns.
		click(R.id.btnPlayPause);
		assertEquals(MyService.PlaybackState.PAUSED, service.getPlaybackState());
		click(R.id.btnPlayPause);
		assertEquals(MyService.PlaybackState.STARTED, service.getPlaybackState());

		click(R.id.btnNext);
		awaitPlaying(2);
		click(R.id.btnPrev);
		awaitPlaying(1);

		SeekBar progress = (SeekBar) stream.findViewById(R.id.skProgress);
		// The listener may not be attached yet, so the test waits for it before taking it.
		Host.waitFor(() -> shadowOf(progress).getOnSeekBarChangeListener() != null);
		assertEquals(60000, progress.getMax());
		SeekBar.OnSeekBarChangeListener seeking = shadowOf(progress).getOnSeekBarChangeListener();
		// Starting a touch before moving the thumb is what keeps the progress ticks off the bar;
		// without it, three seconds of looper time could move the bar back toward the playing
		// position.
		seeking.onStartTrackingTouch(progress);
		progress.setProgress(30000);
		// the ticks that come while the thumb is held leave it where it is
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(30000, progress.getProgress());
		// Releasing the thumb seeks the player, so its position reaches the 30000 ms the bar was
		// set to.
		seeking.onStopTrackingTouch(progress);
		Host.waitFor(() -> MyService.mediaPlayer.getCurrentPosition() >= 30000);

		// The repeat button steps the stored mode 1, 2, 0; at 1 a completed video plays again
		// (index 1 stays), and at 0 completion moves on to index 2.
		click(R.id.btnRepeat);
		assertEquals(1, SessionPrefs.getRepeat(app));
		shadowOf(MyService.mediaPlayer).invokeCompletionListener();
		awaitPlaying(1);
		click(R.id.btnRepeat);
		assertEquals(2, SessionPrefs.getRepeat(app));
		click(R.id.btnRepeat);
		assertEquals(0, SessionPrefs.getRepeat(app));
		shadowOf(MyService.mediaPlayer).invokeCompletionListener();
		awaitPlaying(2);

		click(R.id.btnShuffle);
		assertTrue(service.getShuffleEnabled());
		click(R.id.btnShuffle);
		assertFalse(service.getShuffleEnabled());

		SeekBar volume = (SeekBar) stream.findViewById(R.id.skVoice);
		// The volume bar writes straight into the music stream, so progress 5 gives a stream
		// volume of 5.
		volume.setProgress(5);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// The quality button opens the quality panel; choosing 360 relabels the button "360P" and
		// restarts the current video, index 2, from its 360 link.
		click(R.id.btnQuality);
		assertEquals(View.VISIBLE, stream.findViewById(R.id.layoutQuality).getVisibility());
		click(R.id.btn360);
		assertEquals("360P", ((Button) stream.findViewById(R.id.btnQuality)).getText().toString());
		Host.waitFor(() -> media(feed.get(2), "360").equals(source()) && service.getPlaybackState() == MyService.PlaybackState.STARTED);
		// Switching back to 720 must build exactly one new MediaPlayer, so before + 1 fails both
		// when a player is reused and when an extra one is built.
		int before = players.get();
		click(R.id.btnQuality);
		click(R.id.btn720);
		Host.waitFor(() -> media(feed.get(2), "720").equals(source()) && service.getPlaybackState() == MyService.PlaybackState.STARTED);
		assertEquals(before + 1, players.get());
	}

	@Test
	public void anErrorStopsThePlayerAndTheEndOfTheServiceReleasesIt() throws Exception {
		// An unknown media error moves the service to ERROR; onDestroy must then release the
		// player and clear the static field.
		shadowOf(MyService.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(MyService.PlaybackState.ERROR, service.getPlaybackState());
		service.onDestroy();
		assertNull(MyService.mediaPlayer);
	}

	// The link service's answer for a video: its key, then links to the stand-in's media files
	private String links(String videoId, boolean signed) throws Exception {
		String media = Host.server().baseUrl() + "/media/" + videoId;
		// The first key is read from SessionPrefs.getKeyYoutube and maps to the video id; "hd"
		// maps to the 720 file and "sd" to the 360 file, each with ?signature=720 or
		// ?signature=360 only when signed is true.
		return "{\"" + SessionPrefs.getKeyYoutube(app) + "\": \"" + videoId + "\", \"hd\": \"" + media + "-720.mp4"
				+ (signed ? "?signature=720" : "") + "\", \"sd\": \"" + media + "-360.mp4" + (signed ? "?signature=360" : "") + "\"}";
	}

	@Test
	public void aLookupOvertakenByTheNextVideoLeavesThatOnePlaying() throws Exception {
		String slow = feed.get(5).getVideoId(), next = feed.get(6).getVideoId();
		// The handler gets the request path and returns the response body; it returns null if
		// building the answer throws.
		Host.TestServer site = new Host.TestServer(request -> {
			try {
				// the watch page of the first video comes late
				if (request.startsWith("/watch?v=" + slow)) {
					// 1500 ms is longer than the 300 ms wait before playNext, so the answer for
					// index 5 arrives after index 6 has been asked for.
					Thread.sleep(1500);
				}
				// Any request naming the slow id, whether for the watch page or the link service,
				// gets that video's links; every other request gets the next video's links.
				return links(request.contains(slow) ? slow : next, true);
			} catch (Exception e) {
				return null;
			}
		});
		Host.ShadowAppConfig.linkTemplate = site.url() + "/watch?v=%s";
		service.playAt(5);
		Thread.sleep(300);
		service.playNext();
		awaitPlaying(6);
		int before = players.get();
		// Two seconds is past the 1500 ms delay, so the late answer has landed before players is
		// compared.
		Thread.sleep(2000);
		Host.waitFor(() -> true);
		// the late answer for the video left behind builds no player
		assertEquals(before, players.get());
		assertEquals(next, service.getCurrentSong().getVideoId());
		site.stop();
	}

	@Test
	public void linksWithoutASignatureAreAskedForThreeTimesMoreThenPlayed() throws Exception {
		Host.TestServer site = new Host.TestServer(request -> {
			try {
				// Every request is answered with unsigned links for index 5, whatever it asks for.
				return links(feed.get(5).getVideoId(), false);
			} catch (Exception e) {
				return null;
			}
		});
		Host.ShadowAppConfig.linkTemplate = site.url() + "/watch?v=%s";
		service.playAt(5);
		awaitPlaying(5);
		// each lookup reads the watch page and asks the link service
		assertEquals(2 * (1 + 1 + 3), site.requests.get());
		site.stop();
	}

	// Each control lies whole on the screen, a button is a finger wide, a time reads on one line
	private void assertTheControlsShowWhole(int seekbarWidth) {
		// The decor view's width is the screen width in pixels that every control must fit inside.
		int screen = stream.getWindow().getDecorView().getWidth();
		// 48 dp in pixels; at the xxhdpi density of 3 used below, that is 144 px.
		int finger = Math.round(48 * app.getResources().getDisplayMetrics().density);
		for (int id : new int[] {R.id.btnPrev, R.id.btnPlayPause, R.id.btnNext, R.id.btnRepeat, R.id.btnShuffle,
				R.id.tvNowDuration, R.id.skProgress, R.id.tvDuration}) {
			View control = stream.findViewById(id);
			int[] at = new int[2];
			control.getLocationOnScreen(at);
			// The control's left edge must be on screen, and its right edge no further than the
			// screen width.
			assertTrue(at[0] >= 0 && at[0] + control.getWidth() <= screen);
			if (control instanceof Button) {
				assertTrue(control.getWidth() >= finger && control.getHeight() >= finger);
			} else if (control instanceof TextView) {
				assertEquals(1, ((TextView) control).getLineCount());
			}
		}
		// The progress bar's width must equal the dimension passed in: seekbar_w in portrait and
		// seekbar_landscape in landscape.
		assertEquals(app.getResources().getDimensionPixelSize(seekbarWidth), stream.findViewById(R.id.skProgress).getWidth());
	}

	/**
	 * 360 by 640 dp at xxhdpi is a 1080 px wide portrait screen; NATIVE graphics makes Robolectric
	 * measure text and lay views out at real sizes, so widths and line counts can be checked.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void onAPhoneEveryControlShowsWholeInPortraitAndFullScreen() throws Exception {
		TextView now = (TextView) stream.findViewById(R.id.tvNowDuration);
		// The current time text is empty until the first progress tick, and a line count taken on
		// empty text would prove nothing.
		Host.waitFor(() -> now.getText().length() > 0);
		assertTheControlsShowWhole(R.dimen.seekbar_w);
		// "+land" adds the landscape qualifier to the current ones, and configurationChange hands
		// the new configuration to the running stream screen.
		RuntimeEnvironment.setQualifiers("+land");
		streamController.configurationChange(new Configuration(app.getResources().getConfiguration()));
		Host.waitFor(() -> true);
		assertTheControlsShowWhole(R.dimen.seekbar_landscape);
	}

	/**
	 * Returns the first fragment of the given type on the stream screen, or fails with an
	 * AssertionError; the PlaylistFragment used here is the com.stream one, whose list is expected
	 * to hold the whole feed.
	 */
	private <T extends Fragment> T tab(Class<T> type) {
		for (Fragment f : stream.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type);
	}

	@Test
	public void theTabsFillAndTheirRowsPlay() throws Exception {
		Host.waitFor(() -> tab(InfoFragment.class).getView() != null);
		assertEquals(feed.get(1).getTitle(), ((android.widget.TextView) tab(InfoFragment.class).getView().findViewById(R.id.tvTitle)).getText().toString());
		ListView comments = (ListView) tab(CommentFragment.class).getView().findViewById(R.id.listView);
		// The comment tab must show exactly two comments, and the related tab at least one video.
		Host.waitFor(() -> comments.getAdapter() != null && Host.adapterOf(comments).getCount() == 2);
		ListView related = (ListView) tab(RelatedFragment.class).getView().findViewById(R.id.listView);
		Host.waitFor(() -> related.getAdapter() != null && Host.adapterOf(related).getCount() > 0);
		ListView playing = (ListView) tab(PlaylistFragment.class).getView().findViewById(R.id.listView);
		Host.waitFor(() -> playing.getAdapter() != null && Host.adapterOf(playing).getCount() == feed.size());

		// A click on playlist row 3 plays feed index 3, and a click on the first related row plays
		// that video, both through the same service.
		playing.performItemClick(null, 3, 3);
		awaitPlaying(3);

		EvlaLorYoutube first = (EvlaLorYoutube) Host.adapterOf(related).getItem(0);
		related.performItemClick(null, 0, 0);
		Host.waitFor(() -> service.getPlaybackState() == MyService.PlaybackState.STARTED
				&& first.getVideoId().equals(service.getCurrentSong().getVideoId()));
	}

	// Runs a notification button's intent in the service, as the system would
	private void press(RemoteViews views, int buttonId) throws Exception {
		// getNextStartedService removes each intent it returns, so this loop drains the intents
		// already recorded, and the one read after the click is the button's own.
		while (shadowOf(app).getNextStartedService() != null) {
			// only the button's intent is wanted
		}
		// Inflating the remote views gives real buttons whose click sends their pending intent,
		// and the service intent it records is then passed to onStartCommand directly.
		views.apply(app, null).findViewById(buttonId).performClick();
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		Host.waitFor(() -> true);
	}

	@Test
	public void theNotificationShowsTheTitleAndItsButtonsActOnTheService() throws Exception {
		SessionPrefs.setHd(app, 1);
		// Stopping the stream screen leaves the service playing, and the test waits for its single
		// notification, whose title must be feed index 1's.
		streamController.pause().stop();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitFor(() -> shadowOf(manager).size() == 1);
		RemoteViews views = shadowOf(manager).getAllNotifications().get(0).contentView;
		assertEquals(feed.get(1).getTitle(), ((TextView) views.apply(app, null).findViewById(R.id.song_name)).getText().toString());

		// pb_play toggles pause and play, pb_next and pb_back move between indexes 2 and 1, and
		// pb_close must clear the notification and leave the service in END.
		press(views, R.id.pb_play);
		assertEquals(MyService.PlaybackState.PAUSED, service.getPlaybackState());
		press(views, R.id.pb_play);
		assertEquals(MyService.PlaybackState.STARTED, service.getPlaybackState());
		press(views, R.id.pb_next);
		awaitPlaying(2);
		press(views, R.id.pb_back);
		awaitPlaying(1);
		press(views, R.id.pb_close);
		assertEquals(0, shadowOf(manager).size());
		assertEquals(MyService.PlaybackState.END, service.getPlaybackState());
	}

	@Test
	public void withDownloadsOnTheVideoIsCachedThenPlayedFromItsFileAndCanBeDeleted() throws Exception {
		// With downloads on, the next video is written to DOWNLOAD_DIR + id + ".mp4"; the wait
		// needs both the file's 4096 bytes and download status 1 in VideoRepository.
		SessionPrefs.setDownload(app, 1);
		click(R.id.btnNext);
		awaitPlaying(2);
		EvlaLorYoutube video = feed.get(2);
		File file = new File(AppConstants.DOWNLOAD_DIR + video.getVideoId() + ".mp4");
		VideoRepository store = new VideoRepository(app);
		Host.waitFor(() -> file.length() == 4096 && store.getVideoById(video.getVideoId()).getDownloadStatus() == 1);

		// Leaving index 2 and coming back makes the service start that video again, and this time
		// it must play the cached file's path instead of a link.
		click(R.id.btnPrev);
		awaitPlaying(1);
		click(R.id.btnNext);
		awaitPlaying(2);
		assertEquals(DataSource.toDataSource(file.getPath()), source());

		// Item 1 of the settings dialog deletes the cached file; the file must disappear, and the
		// stored download status must return to 0.
		click(R.id.btnSetting);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete cached file", shadowOf(menu).getItems()[1].toString());
		shadowOf(menu).clickOnItem(1);
		Host.waitFor(() -> !file.exists());
		assertEquals(0, store.getVideoById(video.getVideoId()).getDownloadStatus());
	}

	@Test
	public void backKeepsPlayingInTheMiniPlayerAndATapReopensTheStreamScreen() throws Exception {
		// Going back from the stream screen, destroying it and restarting the main one must leave
		// the service STARTED and the mini player frame visible.
		stream.onBackPressed();
		streamController.pause().stop().destroy();
		mainController.restart().resume();
		Host.waitFor(() -> true);
		View mini = main.findViewById(R.id.framing);
		assertEquals(View.VISIBLE, mini.getVisibility());
		assertEquals(MyService.PlaybackState.STARTED, service.getPlaybackState());

		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a tap; it must start
		// StreamActivity with Click_controller true and key_position 1, the index that is playing.
		mini.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		mini.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent reopen = shadowOf(app).getNextStartedActivity();
		assertEquals(StreamActivity.class.getName(), reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("Click_controller", false));
		assertEquals(1, reopen.getIntExtra("key_position", -1));
	}

	@Test
	public void anOpenHistoryShowsEachVideoTheServicePlays() throws Exception {
		stream.onBackPressed();
		streamController.pause().stop().destroy();
		mainController.restart().resume();
		// Collection row 3 opens the history screen, whose list first holds the one video played
		// in setup.
		Host.drawerRow(main, R.id.listViewCollection, 3);
		ListView history = Host.list(main, R.id.listViewVideo);
		Host.waitFor(() -> Host.adapterOf(history).getCount() == 1);
		// Completing the current video moves to index 2, and the open history list must grow to
		// two entries without being reopened.
		shadowOf(MyService.mediaPlayer).invokeCompletionListener();
		awaitPlaying(2);
		Host.waitFor(() -> Host.adapterOf(history).getCount() == 2);
	}

	@Test
	public void theEmbeddedPlayerPlaysAListWithNextAndPrevious() throws Exception {
		// The embedded player fragment in framePlaying is the one the SET_LIST broadcast drives,
		// carrying the whole feed and start position 4.
		Fragment player = main.getSupportFragmentManager().findFragmentById(R.id.framePlaying);
		Intent setList = new Intent("com.hteck.playermusic.action.SET_LIST");
		setList.putParcelableArrayListExtra("list", new ArrayList<>(feed));
		setList.putExtra("pos", 4);
		main.sendBroadcast(setList);
		VideoRepository store = new VideoRepository(app);
		// The newest history entry, at index 0, tells which video the embedded player started; the
		// history is null before anything is stored.
		Host.waitFor(() -> store.getVideoHistory() != null
				&& feed.get(4).getVideoId().equals(store.getVideoHistory().get(0).getVideoId()));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.actionNext));
		Host.waitFor(() -> feed.get(5).getVideoId().equals(store.getVideoHistory().get(0).getVideoId()));
		// From index 5, two previous steps reach index 3, and the fragment's private position
		// field must agree.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.actionPrevious));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.actionPrevious));
		Host.waitFor(() -> feed.get(3).getVideoId().equals(store.getVideoHistory().get(0).getVideoId()));
		assertEquals(3, (int) ReflectionHelpers.getField(player, "position"));
	}
}

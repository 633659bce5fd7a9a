package com.evlalor.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;

import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.fragment.CommentFragment;
import com.evlalor.player.fragment.InfoFragment;
import com.evlalor.player.fragment.RelatedFragment;
import com.evlalor.player.util.SessionPrefs;
import com.evlalor.player3.R;
import com.stream.activity.MainStreamActivity;
import com.stream.activity.StreamActivity;
import com.stream.fragment.PlaylistFragment;
import com.stream.playerservice.MyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowAppConfig.class, instrumentedPackages = "com.evlalor.player.util")
public class PlaybackTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private MainStreamActivity main;
	private StreamActivity stream;
	private MyService service;
	private final List<EvlaLorYoutube> feed = new ArrayList<>();

	@Before
	public void playTheSecondFeedVideo() throws Exception {
		// Robolectric's media player: any source lasts a minute, and its video is 640 x 360
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 50));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> ReflectionHelpers.setField(shadow, "videoHeight", 360));
		main = Host.openFrontEnd(1, MainStreamActivity.class);
		Host.ShadowAppConfig.linkTemplate = Host.server().baseUrl() + "/watch?v=%s";
		ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.root).getView().findViewById(R.id.listView);
		Host.waitFor(() -> Host.adapterOf(list).getCount() > 0);
		for (int i = 0; i < Host.adapterOf(list).getCount(); i++) {
			feed.add((EvlaLorYoutube) Host.adapterOf(list).getItem(i));
		}
		list.performItemClick(null, 1, 1);
		stream = Robolectric.buildActivity(StreamActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		service = Host.playerService();
		awaitPlaying(1);
	}

	@After
	public void reset() {
		Host.reset();
	}

	private void awaitPlaying(int index) throws Exception {
		Host.waitFor(() -> service.getPlaybackState() == MyService.PlaybackState.STARTED
				&& feed.get(index).getVideoId().equals(service.getCurrentSong().getVideoId()));
	}

	private DataSource source() {
		return shadowOf(MyService.mediaPlayer).getDataSource();
	}

	private DataSource media(EvlaLorYoutube video, String quality) throws Exception {
		String url = Host.server().baseUrl() + "/media/" + video.getVideoId() + "-" + quality + ".mp4?signature=" + quality;
		return DataSource.toDataSource(app, Uri.parse(url));
	}

	private void click(int id) {
		stream.findViewById(id).performClick();
	}

	@Test
	public void playsAndFollowsTheControls() throws Exception {
		assertEquals(media(feed.get(1), "720"), source());

		click(R.id.btnPlayPause);
		assertEquals(MyService.PlaybackState.PAUSED, service.getPlaybackState());
		click(R.id.btnPlayPause);
		assertEquals(MyService.PlaybackState.STARTED, service.getPlaybackState());

		click(R.id.btnNext);
		awaitPlaying(2);
		click(R.id.btnPrev);
		awaitPlaying(1);

		SeekBar progress = (SeekBar) stream.findViewById(R.id.skProgress);
		Host.waitFor(() -> shadowOf(progress).getOnSeekBarChangeListener() != null);
		assertEquals(60000, progress.getMax());
		SeekBar.OnSeekBarChangeListener seeking = shadowOf(progress).getOnSeekBarChangeListener();
		seeking.onStartTrackingTouch(progress);
		progress.setProgress(30000);
		seeking.onStopTrackingTouch(progress);
		Host.waitFor(() -> MyService.mediaPlayer.getCurrentPosition() >= 30000);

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
		volume.setProgress(5);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		click(R.id.btnQuality);
		assertEquals(View.VISIBLE, stream.findViewById(R.id.layoutQuality).getVisibility());
		click(R.id.btn360);
		assertEquals("360P", ((Button) stream.findViewById(R.id.btnQuality)).getText().toString());
		Host.waitFor(() -> media(feed.get(2), "360").equals(source()) && service.getPlaybackState() == MyService.PlaybackState.STARTED);
		click(R.id.btnQuality);
		click(R.id.btn720);
		Host.waitFor(() -> media(feed.get(2), "720").equals(source()) && service.getPlaybackState() == MyService.PlaybackState.STARTED);
	}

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
		Host.waitFor(() -> comments.getAdapter() != null && Host.adapterOf(comments).getCount() == 2);
		ListView related = (ListView) tab(RelatedFragment.class).getView().findViewById(R.id.listView);
		Host.waitFor(() -> related.getAdapter() != null && Host.adapterOf(related).getCount() > 0);
		ListView playing = (ListView) tab(PlaylistFragment.class).getView().findViewById(R.id.listView);
		Host.waitFor(() -> playing.getAdapter() != null && Host.adapterOf(playing).getCount() == feed.size());

		playing.performItemClick(null, 3, 3);
		awaitPlaying(3);

		EvlaLorYoutube first = (EvlaLorYoutube) Host.adapterOf(related).getItem(0);
		related.performItemClick(null, 0, 0);
		Host.waitFor(() -> service.getPlaybackState() == MyService.PlaybackState.STARTED
				&& first.getVideoId().equals(service.getCurrentSong().getVideoId()));
	}
}

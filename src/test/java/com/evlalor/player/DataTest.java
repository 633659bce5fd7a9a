/*
 * Checks the data layer without the UI: the video and playlist repositories, the search helper
 * against the server Host.server starts, download retries and stream-link lookup. setUp starts
 * that server, which also points the data API address at it, and makes a search helper; reset
 * closes the database after each test. Counts such as 20, 22 and 6 come from what that server
 * returns.
 */
package com.evlalor.player;

import static org.junit.Assert.*;

import android.app.Application;

import com.evlalor.player.database2.PlaylistRepository;
import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.Comment;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.entity.Playlist2;
import com.evlalor.player.entity.Playlist3;
import com.evlalor.player.entity.Playlist4;
import com.evlalor.player.stream.YouTubeSearchHelper;
import com.evlalor.player.stream.YoutubeExtractor.SearchOrder;
import com.evlalor.player.util.SessionPrefs;
import com.stream.download.PlaybackUtils;
import com.stream.download.VideoDownloadThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowAppConfig.class, instrumentedPackages = "com.evlalor.player.util")
public class DataTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The helper keeps paging state, so its next-page calls continue its last search.
	 */
	private YouTubeSearchHelper site;

	@Before
	public void setUp() throws Exception {
		Host.server();
		site = new YouTubeSearchHelper(app);
	}

	@After
	public void reset() {
		Host.reset();
	}

	/**
	 * A video with only an id and a title, enough for the repositories to store it.
	 */
	private static EvlaLorYoutube video(String id) {
		EvlaLorYoutube v = new EvlaLorYoutube();
		v.setVideoId(id);
		v.setTitle("Video " + id);
		return v;
	}

	@Test
	public void favoritesAndHistoryListTheNewestFirstAndClear() {
		VideoRepository store = new VideoRepository(app);
		EvlaLorYoutube a = video("aaa"), b = video("bbb");
		store.addToFavorites(a);
		store.addToFavorites(b);
		assertEquals(List.of("bbb", "aaa"), Host.ids(store.getFavoriteVideos()));
		// Adding a favorite again moves it to the front instead of duplicating it.
		store.addToFavorites(a);
		assertEquals(List.of("aaa", "bbb"), Host.ids(store.getFavoriteVideos()));
		store.removeFromFavorites(a);
		assertEquals(List.of("bbb"), Host.ids(store.getFavoriteVideos()));
		// resetHistory is what empties the favorites list here, and an empty list reads back as
		// null.
		store.resetHistory();
		assertNull(store.getFavoriteVideos());

		// addToQueueEnd feeds the history list, which also reads newest first.
		store.addToQueueEnd(a);
		store.addToQueueEnd(b);
		assertEquals(List.of("bbb", "aaa"), Host.ids(store.getVideoHistory()));
		// addToQueueFront on b takes it out of the history, leaving only a.
		store.addToQueueFront(b);
		assertEquals(List.of("aaa"), Host.ids(store.getVideoHistory()));
		store.resetQueue();
		assertNull(store.getVideoHistory());
		// one row per video, however often it was listed
		assertEquals(2, store.getAllVideos().size());

		// setQueuePosition sets the stored download status to 1; deleteVideo returns it to 0, and
		// the row can still be read by id.
		store.setQueuePosition(a, 1);
		assertEquals(1, store.getVideoById("aaa").getDownloadStatus());
		store.deleteVideo(a);
		assertEquals(0, store.getVideoById("aaa").getDownloadStatus());
	}

	@Test
	public void playlistNamesAreUniqueAndListTheirVideosNewestFirst() {
		PlaylistRepository playlists = new PlaylistRepository(app);
		VideoRepository store = new VideoRepository(app);
		Playlist3 rock = new Playlist3();
		rock.setName("Rock");
		rock.setId(playlists.addPlaylist(rock));
		Playlist3 again = new Playlist3();
		again.setName("rock");
		// Names are compared ignoring case: adding "rock" returns Rock's id, and looking up "ROCK"
		// finds it.
		assertEquals(rock.getId(), playlists.addPlaylist(again));
		assertNotNull(playlists.getPlaylistById("ROCK"));
		assertNull(playlists.getPlaylistById("Jazz"));

		store.addToPlaylist(video("aaa"), rock);
		store.addToPlaylist(video("bbb"), rock);
		// A repeated add is ignored, so aaa keeps its older place behind bbb.
		store.addToPlaylist(video("aaa"), rock);
		assertEquals(List.of("bbb", "aaa"), Host.ids(store.getPlaylistVideos(rock)));
		assertEquals(1, playlists.getAllPlaylists().size());
		assertEquals(2, playlists.getAllPlaylists().get(0).getVideoCount());
		// Linking a video that is already in the playlist removes it, leaving only aaa.
		store.linkVideoToPlaylist(video("bbb"), rock);
		assertEquals(List.of("aaa"), Host.ids(store.getPlaylistVideos(rock)));
	}

	@Test
	public void videoSearchOrdersDifferAndPagesDoNotRepeat() {
		List<String> relevance = Host.ids(site.searchVideos("music", SearchOrder.Relevance));
		List<EvlaLorYoutube> byViews = site.searchVideos("music", SearchOrder.ViewCount);
		List<String> byDate = Host.ids(site.searchVideos("music", SearchOrder.Published));
		// Relevance fills a whole page of NUMBER_OF_VIDEOS_RETURNED videos.
		assertEquals(YouTubeSearchHelper.NUMBER_OF_VIDEOS_RETURNED, relevance.size());
		// View-count order must never rise from one video to the next.
		for (int i = 1; i < byViews.size(); i++) {
			assertTrue(byViews.get(i - 1).getViewCount() >= byViews.get(i).getViewCount());
		}
		assertNotEquals(relevance, Host.ids(byViews));
		assertNotEquals(relevance, byDate);
		assertNotEquals(byDate, Host.ids(byViews));

		// Seeded with the Published results, because the next page continues that last search;
		// seen.add fails on any repeated id.
		Set<String> seen = new HashSet<>(byDate);
		List<EvlaLorYoutube> next = site.nextSearchVideosPage();
		// The second page holds six more videos, each mentioning "music" in its title or
		// description.
		assertEquals(6, next.size());
		for (EvlaLorYoutube v : next) {
			assertTrue(seen.add(v.getVideoId()));
			assertTrue((v.getTitle() + v.getDescription()).toLowerCase().contains("music"));
		}
		// After that page nothing is left, and a query with no matches gives an empty list rather
		// than null.
		assertTrue(site.nextSearchVideosPage().isEmpty());
		assertTrue(site.searchVideos("zzzz nothing", SearchOrder.Relevance).isEmpty());
	}

	@Test
	public void playlistsChannelsCategoriesPlaylistVideosAndCommentsComeBackFilled() {
		List<Playlist4> playlists = site.searchPlaylists("music");
		assertEquals(2, playlists.size());
		assertEquals("Music favorites", playlists.get(0).getTitle());
		assertEquals(22, playlists.get(0).getVideoCount());
		assertEquals("Melody House", playlists.get(0).getAuthor());

		List<Playlist2> channels = site.searchChannels("sports");
		assertEquals(1, channels.size());
		assertEquals(6, channels.get(0).getVideoCount());
		assertTrue(channels.get(0).getViewCount() > 0);
		// A channel's playlist id lists its six videos, matching its video count.
		assertEquals(6, site.getVideosByPlaylist(channels.get(0).getPlaylistId()).size());

		List<EvlaLorYoutube> sports = site.searchVideosByCategory("17");
		assertEquals(6, sports.size());
		assertEquals("Sports Desk", sports.get(0).getPublisher());

		List<EvlaLorYoutube> first = site.getVideosByPlaylist(playlists.get(0).getPlaylistId());
		assertEquals(20, first.size());
		EvlaLorYoutube v = first.get(0);
		assertEquals("Relaxing piano music for study", v.getTitle());
		// Duration is in seconds: 22 * 60 + 51 = 1371.
		assertEquals(22 * 60 + 51, v.getDuration());
		assertEquals(315536, v.getViewCount());
		assertEquals(11275, v.getLikeCount());
		assertEquals(1776, v.getDislikeCount());
		// Paging: 20 videos first, then 2 more, totals 22, matching the playlist's count, and a
		// third call is empty.
		assertEquals(2, site.nextPlaylistItemsPage().size());
		assertEquals(22, site.getLoadedVideos());
		assertTrue(site.nextPlaylistItemsPage().isEmpty());

		// Comments page the same way through static calls: 20, then 5, then nothing.
		List<Comment> comments = YouTubeSearchHelper.getVideoComments(v.getVideoId(), "KEY");
		assertEquals(20, comments.size());
		assertEquals("Ana", comments.get(0).getAuthorName());
		assertEquals("Comment 1 on Relaxing piano music for study", comments.get(0).getContent());
		assertEquals(5, YouTubeSearchHelper.nextVideoComments().size());
		assertTrue(YouTubeSearchHelper.nextVideoComments().isEmpty());
	}

	@Test
	public void aFailingDownloadIsTriedAgainOnlyAfterAPause() throws Exception {
		// This server counts each connection but answers none, since the answer function always
		// gives null.
		Host.TestServer media = new Host.TestServer(request -> null);
		EvlaLorYoutube v = video("aaa");
		v.setStreamUrl(media.url() + "/media/aaa.mp4");
		VideoDownloadThread download = VideoDownloadThread.getInstance(app);
		download.startDownload(v);
		Thread.sleep(1000);
		// Clearing the flag ends the download loop, so join can return.
		download.setDownloading(false);
		download.join();
		media.stop();
		// one try: its connections to ask for the length and to read
		assertTrue(media.requests.get() < 10);
	}

	@Test
	public void linksComeFromTheLinkServiceAndFromTheWatchPage() throws Exception {
		// With linkTemplate set, decode gives the server's watch address to calls coming from
		// YoutubeExtractor.
		Host.ShadowAppConfig.linkTemplate = Host.server().baseUrl() + "/watch?v=%s";
		EvlaLorYoutube fromService = video("8JZpDE0iGX1");
		assertTrue(PlaybackUtils.fetchStreamLinks(app, fromService));
		assertEquals(Host.server().baseUrl() + "/media/8JZpDE0iGX1-720.mp4?signature=720", fromService.getHdUrl());
		assertEquals(Host.server().baseUrl() + "/media/8JZpDE0iGX1-360.mp4?signature=360", fromService.getSdUrl());

		// Parser mode 0 takes the watch-page path, which must yield the same HD and SD links as
		// the link service.
		SessionPrefs.setParserOnline(app, 0);
		EvlaLorYoutube fromPage = video("8JZpDE0iGX1");
		assertTrue(PlaybackUtils.fetchStreamLinks(app, fromPage));
		assertEquals(fromService.getHdUrl(), fromPage.getHdUrl());
		assertEquals(fromService.getSdUrl(), fromPage.getSdUrl());

		// An id the server does not know makes the lookup report false.
		assertFalse(PlaybackUtils.fetchStreamLinks(app, video("unknown")));
	}
}

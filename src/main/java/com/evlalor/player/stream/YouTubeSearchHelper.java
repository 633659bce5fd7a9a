/*
 * Builds request addresses for the site's data API, fetches them through ApiClient and turns the
 * JSON pages into videos, playlists, channels and comments. Each starting call stores its request
 * builder and clears the page token. The matching next-page method then fetches with the stored
 * token and saves the token the page returns. Search hits that only name ids get a second, batched
 * call for their full details. Search and playlist paging state belongs to each instance, but
 * comment paging state is static and shared. A null body from ApiClient or a body that does not
 * parse yields an empty list.
 */
package com.evlalor.player.stream;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.evlalor.player.entity.Comment;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.entity.Playlist2;
import com.evlalor.player.entity.Playlist4;
import com.evlalor.player.util.ApiClient;
import com.evlalor.player.util.SessionPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the site's public data API: searches, a category's videos, a playlist's videos and a
 * video's comments, each a page at a time. Each first call remembers its request, and the next
 * page call continues it. The API's address is the system property "youtube.api.base".
 */
public class YouTubeSearchHelper {

	/**
	 * Sent as maxResults on every request, so each page holds at most 20 entries.
	 */
	public static final int NUMBER_OF_VIDEOS_RETURNED = 20;

	private static final String DEFAULT_BASE = "https://www.googleapis.com/youtube/v3/";

	/**
	 * This is static, so a new comment request from any instance replaces the one whose pages
	 * nextVideoComments continues.
	 */
	private static Uri.Builder commentRequest;
	private static String commentPageToken;

	private Context context;
	/**
	 * All the search kinds share this field. Starting a video, category, playlist or channel
	 * search replaces it, so the next-page method called must match the last search started.
	 */
	private Uri.Builder searchRequest;
	private String searchPageToken;
	private Uri.Builder playlistRequest;
	private String playlistPageToken;
	/**
	 * Counts the videos returned for the current playlist. getVideosByPlaylist resets it, and
	 * nextPlaylistItemsPage uses it to tell the first page from the end.
	 */
	private int loadedVideos;

	public YouTubeSearchHelper() {
	}

	public YouTubeSearchHelper(Context context) {
		this.context = context;
	}

	public ArrayList<EvlaLorYoutube> searchVideos(String query) {
		return searchVideos(query, YoutubeExtractor.SearchOrder.Relevance);
	}

	public ArrayList<EvlaLorYoutube> searchVideos(String query, YoutubeExtractor.SearchOrder order) {
		// Maps the order enum onto the API's order values. Any order other than Published and
		// ViewCount, Relevance included, becomes relevance.
		String apiOrder = order == YoutubeExtractor.SearchOrder.Published ? "date"
				: order == YoutubeExtractor.SearchOrder.ViewCount ? "viewCount" : "relevance";
		startSearch(request("search", apiKey()).appendQueryParameter("part", "snippet")
				.appendQueryParameter("type", "video").appendQueryParameter("q", query)
				.appendQueryParameter("order", apiOrder));
		return nextSearchVideosPage();
	}

	public ArrayList<EvlaLorYoutube> searchVideosByCategory(String categoryId) {
		startSearch(request("videos", apiKey()).appendQueryParameter("part", "snippet,statistics,contentDetails")
				.appendQueryParameter("chart", "mostPopular").appendQueryParameter("videoCategoryId", categoryId));
		return nextSearchVideosPage();
	}

	public ArrayList<EvlaLorYoutube> nextSearchVideosPage() {
		JSONArray items = nextSearchPage();
		if (items == null) {
			return new ArrayList<EvlaLorYoutube>();
		}
		// A category's page already holds whole videos; a search page names them only by id
		if (items.length() > 0 && !(items.optJSONObject(0).opt("id") instanceof JSONObject)) {
			return readVideos(items);
		}
		// Search hits keep their videoId inside an id object. An empty page also lands here and
		// ends as an empty list from getVideos.
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++) {
			ids.add(items.optJSONObject(i).optJSONObject("id").optString("videoId"));
		}
		// A second request to the videos resource supplies the statistics and durations that
		// search hits lack.
		return getVideos(ids);
	}

	public List<Playlist4> searchPlaylists(String query) {
		startSearch(request("search", apiKey()).appendQueryParameter("part", "snippet")
				.appendQueryParameter("type", "playlist").appendQueryParameter("q", query));
		return nextSearchPlaylistsPage();
	}

	public List<Playlist4> nextSearchPlaylistsPage() {
		List<Playlist4> playlists = new ArrayList<Playlist4>();
		JSONArray items = nextSearchPage();
		// One batched playlists call supplies the item counts for the ids. If that call fails,
		// details is null and the page yields nothing.
		JSONArray details = items == null ? null : getDetails("playlists", "contentDetails", items, "playlistId");
		for (int i = 0; details != null && i < details.length(); i++) {
			// Items and details are paired by position, and the loop runs over the number of
			// detail entries.
			JSONObject snippet = items.optJSONObject(i).optJSONObject("snippet");
			JSONObject detail = details.optJSONObject(i);
			playlists.add(new Playlist4(detail.optString("id"), snippet.optString("title"),
					snippet.optString("channelTitle"), snippet.optString("publishedAt"), thumbnail(snippet),
					detail.optJSONObject("contentDetails").optInt("itemCount")));
		}
		return playlists;
	}

	public List<Playlist2> searchChannels(String query) {
		startSearch(request("search", apiKey()).appendQueryParameter("part", "snippet")
				.appendQueryParameter("type", "channel").appendQueryParameter("q", query));
		return nextSearchChannelsPage();
	}

	public List<Playlist2> nextSearchChannelsPage() {
		List<Playlist2> channels = new ArrayList<Playlist2>();
		JSONArray items = nextSearchPage();
		// Channel details carry the title, the statistics and the uploads playlist id, so only the
		// detail entries are read here.
		JSONArray details = items == null ? null
				: getDetails("channels", "snippet,statistics,contentDetails", items, "channelId");
		for (int i = 0; details != null && i < details.length(); i++) {
			JSONObject detail = details.optJSONObject(i);
			JSONObject snippet = detail.optJSONObject("snippet");
			JSONObject statistics = detail.optJSONObject("statistics");
			// The uploads playlist id becomes the id that Playlist2.getPlaylistId returns.
			channels.add(new Playlist2(detail.optString("id"), snippet.optString("title"),
					snippet.optString("publishedAt"), thumbnail(snippet), statistics.optInt("videoCount"),
					detail.optJSONObject("contentDetails").optJSONObject("relatedPlaylists").optString("uploads"),
					statistics.optInt("viewCount")));
		}
		return channels;
	}

	public ArrayList<EvlaLorYoutube> getVideosByPlaylist(String playlistId) {
		playlistRequest = request("playlistItems", apiKey()).appendQueryParameter("part", "snippet")
				.appendQueryParameter("playlistId", playlistId);
		// Clearing the token and the count makes the first call fetch without a pageToken, and
		// keeps the end check from firing.
		playlistPageToken = null;
		loadedVideos = 0;
		return nextPlaylistItemsPage();
	}

	public ArrayList<EvlaLorYoutube> nextPlaylistItemsPage() {
		ArrayList<EvlaLorYoutube> videos = new ArrayList<EvlaLorYoutube>();
		// Paging ends once at least one video has loaded and the last page carried no next token.
		// While loadedVideos is 0, a null token means the first page is still to be fetched.
		if (playlistRequest == null || (loadedVideos > 0 && playlistPageToken == null)) {
			return videos;
		}
		JSONObject page = fetchPage(playlistRequest, playlistPageToken);
		if (page == null) {
			return videos;
		}
		// A missing nextPageToken stores null, which the check above treats as the end.
		playlistPageToken = page.optString("nextPageToken", null);
		JSONArray items = page.optJSONArray("items");
		List<String> ids = new ArrayList<String>();
		for (int i = 0; items != null && i < items.length(); i++) {
			// Playlist items carry the video id under snippet.resourceId. The full data then comes
			// from one getVideos call.
			ids.add(items.optJSONObject(i).optJSONObject("snippet").optJSONObject("resourceId").optString("videoId"));
		}
		videos = getVideos(ids);
		loadedVideos += videos.size();
		return videos;
	}

	// The number of videos of the current playlist loaded so far
	public int getLoadedVideos() {
		return loadedVideos;
	}

	/**
	 * The method is static and takes the key as an argument, because it has no context for apiKey.
	 * It starts a new shared comment request and returns the first page.
	 */
	public static ArrayList<Comment> getVideoComments(String videoId, String key) {
		commentRequest = request("commentThreads", key).appendQueryParameter("part", "snippet")
				.appendQueryParameter("videoId", videoId);
		commentPageToken = null;
		return readComments(fetchPage(commentRequest, null));
	}

	public static ArrayList<Comment> nextVideoComments() {
		// Returns an empty list when no request is stored or the last page had no next token,
		// which includes after a failed fetch.
		if (commentRequest == null || commentPageToken == null) {
			return new ArrayList<Comment>();
		}
		return readComments(fetchPage(commentRequest, commentPageToken));
	}

	private static ArrayList<Comment> readComments(JSONObject page) {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		if (page == null) {
			// A failed page clears the token, so later nextVideoComments calls stop instead of
			// fetching again.
			commentPageToken = null;
			return comments;
		}
		commentPageToken = page.optString("nextPageToken", null);
		JSONArray items = page.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			// Each comment comes from its thread's top-level comment.
			JSONObject snippet = items.optJSONObject(i).optJSONObject("snippet")
					.optJSONObject("topLevelComment").optJSONObject("snippet");
			comments.add(new Comment(snippet.optString("authorDisplayName"),
					snippet.optString("authorProfileImageUrl"), snippet.optString("textDisplay")));
		}
		return comments;
	}

	/**
	 * Clearing the token makes the first nextSearchPage call fetch without a pageToken parameter.
	 */
	private void startSearch(Uri.Builder request) {
		searchRequest = request;
		searchPageToken = null;
	}

	// The items of the next page of the current search, or null when there is none
	private JSONArray nextSearchPage() {
		// An empty string marks a search with no further pages, while null marks a search whose
		// first page is still to be fetched.
		if (searchRequest == null || "".equals(searchPageToken)) {
			return null;
		}
		JSONObject page = fetchPage(searchRequest, searchPageToken);
		if (page == null) {
			return null;
		}
		// When the page has no nextPageToken, the empty default ends the search at the next call.
		searchPageToken = page.optString("nextPageToken", "");
		return page.optJSONArray("items");
	}

	// The full entries (from the given resource) of the ids that the search items name
	private JSONArray getDetails(String resource, String parts, JSONArray items, String idName) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++) {
			// Search hits keep the id under a key that depends on the type, given as idName, such
			// as playlistId or channelId.
			ids.add(items.optJSONObject(i).optJSONObject("id").optString(idName));
		}
		// Skips the request when there are no ids, and returns an empty array so the caller adds
		// nothing.
		if (ids.isEmpty()) {
			return new JSONArray();
		}
		JSONObject page = fetchPage(request(resource, apiKey()).appendQueryParameter("part", parts)
				.appendQueryParameter("id", TextUtils.join(",", ids)), null);
		return page == null ? null : page.optJSONArray("items");
	}

	private ArrayList<EvlaLorYoutube> getVideos(List<String> ids) {
		if (ids.isEmpty()) {
			return new ArrayList<EvlaLorYoutube>();
		}
		JSONObject page = fetchPage(request("videos", apiKey()).appendQueryParameter("part", "snippet,statistics,contentDetails")
				.appendQueryParameter("id", TextUtils.join(",", ids)), null);
		// A failed videos call passes null, which readVideos turns into an empty list.
		return readVideos(page == null ? null : page.optJSONArray("items"));
	}

	/**
	 * Reads items of the videos resource, where id is a plain string. Each item is expected to
	 * carry snippet, statistics and contentDetails, the parts that getVideos and the category
	 * search request.
	 */
	private static ArrayList<EvlaLorYoutube> readVideos(JSONArray items) {
		ArrayList<EvlaLorYoutube> videos = new ArrayList<EvlaLorYoutube>();
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			JSONObject snippet = item.optJSONObject("snippet");
			JSONObject statistics = item.optJSONObject("statistics");
			EvlaLorYoutube video = new EvlaLorYoutube();
			video.setVideoId(item.optString("id"));
			video.setTitle(snippet.optString("title"));
			video.setPublisher(snippet.optString("channelTitle"));
			video.setDescription(snippet.optString("description"));
			video.setViewCount(statistics.optInt("viewCount"));
			video.setLikeCount(statistics.optInt("likeCount"));
			video.setDislikeCount(statistics.optInt("dislikeCount"));
			video.setDuration(parseDuration(item.optJSONObject("contentDetails").optString("duration")));
			videos.add(video);
		}
		return videos;
	}

	// "PT1H2M3S" is 3723 seconds
	static int parseDuration(String duration) {
		// The whole string must match and each unit is optional, so "PT" gives 0, and a value with
		// a day part fails to match and also gives 0.
		Matcher m = Pattern.compile("PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?").matcher(duration);
		if (!m.matches()) {
			return 0;
		}
		int seconds = 0;
		for (int i = 1; i <= 3; i++) {
			// Accumulates hours, then minutes, then seconds. For PT1H2M3S the total goes 1, then
			// 1*60+2=62, then 62*60+3=3723. A missing unit adds 0, so PT5M gives
			// (0*60+5)*60+0=300.
			seconds = seconds * 60 + (m.group(i) == null ? 0 : Integer.parseInt(m.group(i)));
		}
		return seconds;
	}

	private static String thumbnail(JSONObject snippet) {
		JSONObject thumbnails = snippet.optJSONObject("thumbnails");
		// Returns null when the snippet has no thumbnails or no medium size.
		JSONObject medium = thumbnails == null ? null : thumbnails.optJSONObject("medium");
		return medium == null ? null : medium.optString("url");
	}

	private String apiKey() {
		// A key is taken from SessionPrefs each time a request is built.
		return context == null ? "" : SessionPrefs.getRandomYoutubeApiKey(context);
	}

	private static Uri.Builder request(String resource, String key) {
		// The base address comes from the system property when it is set, and otherwise from
		// DEFAULT_BASE. maxResults and key go on every request.
		return Uri.parse(System.getProperty("youtube.api.base", DEFAULT_BASE) + resource).buildUpon()
				.appendQueryParameter("maxResults", String.valueOf(NUMBER_OF_VIDEOS_RETURNED))
				.appendQueryParameter("key", key);
	}

	private static JSONObject fetchPage(Uri.Builder request, String pageToken) {
		// Copies the builder through its built string, so that appending pageToken leaves the
		// stored request untouched. Without the copy, each page would add another pageToken to the
		// saved request.
		Uri.Builder builder = Uri.parse(request.build().toString()).buildUpon();
		if (pageToken != null) {
			builder.appendQueryParameter("pageToken", pageToken);
		}
		// A null body from ApiClient and a body that is not a JSON object both give null to the
		// caller.
		String body = ApiClient.fetch(builder.build().toString());
		if (body == null) {
			return null;
		}
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			return null;
		}
	}
}

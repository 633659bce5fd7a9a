/*
 * Turns a video id into playable stream links tagged by quality. extractLinks loads a page through
 * fetchHtml and, when the page contains the given key, cuts the stream list out of it with
 * parseHtmlStreams; otherwise it fetches a second document through ApiClient and uses
 * parseVideoInfoStreams. Both parsers split the list into entries and classify each entry's
 * parameters into a StreamInfo of url, extension and type, after which extractLinks keeps at most
 * one link per tier. getJsonLinks is a separate path that posts the extracted value to a remote
 * endpoint and reads hd and sd links from its JSON reply.
 */
package com.evlalor.player.stream;

import android.text.TextUtils;
import android.util.Log;

import com.evlalor.player.stream.QualityTypes.Quality;
import com.evlalor.player.util.ApiClient;
import com.evlalor.player.util.AppConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class YoutubeExtractor {

	public enum SearchOrder {
		Relevance, Published, ViewCount, Playlists, Channels
	}

	/**
	 * Returns at most three links, one per tier, in the order each tier's first match appears; the
	 * list is never null and is empty when nothing parses.
	 */
	public static List<YoutubeVideo> extractLinks(String videoId, String conditionUrl) {
		Map<String, String> linksMap = new HashMap<String, String>();

		// Both URLs are AppConfig.decode results formatted with the video id; the first is read as
		// a page, the second only as a fallback.
		String urlHtml = String.format(AppConfig.decode(""), videoId);
		String streamUrlBase = String.format(AppConfig.decode(""), videoId);

		String body = fetchHtml(urlHtml);

		ArrayList<StreamInfo> listStreamInfo = null;
		// The key decides the source: a page that failed to load or lacks the key sends the call
		// to the second document instead.
		if (!TextUtils.isEmpty(body) && body.contains(conditionUrl)) {
			listStreamInfo = parseHtmlStreams(body, conditionUrl);
			Log.i("DEV", "getLinkStreamClient() ===========>: HTML");
		} else {
			listStreamInfo = parseVideoInfoStreams(ApiClient.fetch(streamUrlBase), conditionUrl);
			Log.i("DEV", "getLinkStreamClient() ===========>: GET_VIDEO_INFO");
		}

		List<YoutubeVideo> results = new ArrayList<YoutubeVideo>();
		// A parser returns null for a null body, so null and empty lists both end here with no
		// links.
		if (listStreamInfo != null && !listStreamInfo.isEmpty()) {
			String bestUrl = "";
			String mediumUrl = "";
			String lowestUrl = "";
			// Each tier takes the first stream whose type matches it and whose extension is mp4 or
			// 3gp, whichever comes first in the list, so mp4 has no priority; e.g. streams
			// [3gp/high, mp4/high, mp4/low] yield High from the 3gp one and Low from the mp4 one.
			// Streams with another extension or no type are skipped.
			for (StreamInfo info : listStreamInfo) {
				if (TextUtils.isEmpty(bestUrl) && info.extension.toLowerCase().contains("mp4")
						&& info.type.toLowerCase().contains("high")) {
					bestUrl = info.url;
					// A tier counts as filled only once its url is non-empty, so an empty url
					// leaves the slot open for a later stream.
					if (!TextUtils.isEmpty(info.url))
						results.add(new YoutubeVideo(Quality.High, info.url));
				} else if (TextUtils.isEmpty(bestUrl) && info.extension.toLowerCase().contains("3gp")
						&& info.type.toLowerCase().contains("high")) {
					bestUrl = info.url;
					if (!TextUtils.isEmpty(info.url))
						results.add(new YoutubeVideo(Quality.High, info.url));
				} else if (TextUtils.isEmpty(mediumUrl) && info.extension.toLowerCase().contains("mp4")
						&& info.type.toLowerCase().contains("medium")) {
					mediumUrl = info.url;
					if (!TextUtils.isEmpty(info.url))
						results.add(new YoutubeVideo(Quality.Medium, info.url));
				} else if (TextUtils.isEmpty(mediumUrl) && info.extension.toLowerCase().contains("3gp")
						&& info.type.toLowerCase().contains("medium")) {
					mediumUrl = info.url;
					if (!TextUtils.isEmpty(info.url))
						results.add(new YoutubeVideo(Quality.Medium, info.url));
				} else if (TextUtils.isEmpty(lowestUrl) && info.extension.toLowerCase().contains("mp4")
						&& info.type.toLowerCase().contains("low")) {
					lowestUrl = info.url;
					if (!TextUtils.isEmpty(info.url))
						results.add(new YoutubeVideo(Quality.Low, info.url));
				} else if (TextUtils.isEmpty(lowestUrl) && info.extension.toLowerCase().contains("3gp")
						&& info.type.toLowerCase().contains("low")) {
					lowestUrl = info.url;
					if (!TextUtils.isEmpty(info.url))
						results.add(new YoutubeVideo(Quality.Low, info.url));
				}
			}
		}
		Log.i("DEV", "getLinkStreamClient => List : " + results.size());
		return results;
	}

	// Downloads the page, turning escaped "\u0026" sequences into '&'; null on failure
	private static String fetchHtml(String url) {
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		String body = null;
		try {
			HttpResponse response = client.execute(httpGet);
			InputStream source = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(source));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line breaks and none are added back, so the lines are joined with
				// no separator.
				builder.append(line.replace("\\u0026", "&"));
			}
			source.close();
			body = builder.toString();
		} catch (Exception e) {
			// Any failure, even a read error midway, leaves body null rather than returning a
			// partial page.
			e.printStackTrace();
		} finally {
			// closes the connection, and the stream with it, on success and failure alike
			client.getConnectionManager().shutdown();
		}

		return body;
	}

	/**
	 * Returns null for a null body; otherwise a list, empty when the key is not found, and holding
	 * whatever entries were added before an exception was caught.
	 */
	public static ArrayList<StreamInfo> parseHtmlStreams(String body, String key) {
		if (body == null) {
			return null;
		}

		ArrayList<StreamInfo> streams = new ArrayList<StreamInfo>();

		try {

			body = body.replaceAll("\\u0026", "&");
			if (!TextUtils.isEmpty(body)) {
				String[] array = null;
				String strNeed = null;
				StreamInfo streamInfo = null;
				int start = -1;
				int end = -1;

				start = body.indexOf(key);
				// Because the test is start > 0, a key at index 0 is treated the same as a missing
				// one.
				if (start > 0) {
					// The value starts four characters past the end of the key and runs to the
					// first quote-comma pair, or to the end of body when there is none.
					strNeed = body.substring((start + key.length() + 4));
					end = strNeed.indexOf("\",");
					if (end > 0) {
						strNeed = strNeed.substring(0, end);
					}

					if (!TextUtils.isEmpty(strNeed)) {
						array = strNeed.split(",");
						if (array != null && array.length > 0) {
							for (String s : array) {
								streamInfo = parseHtmlStream(s);
								// Entries that give no url, or whose parsing threw, are dropped.
								if (streamInfo != null && !TextUtils.isEmpty(streamInfo.url)) {
									streams.add(streamInfo);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return streams;
	}

	/**
	 * Splits an entry on &, URL-decodes each part, and sorts it by the first test it passes, in
	 * the order http, mp4, 3gp, hd or high, medium, low or small; a part holding both http and mp4
	 * therefore sets only the url. Returns null when decoding throws, e.g. on a malformed percent
	 * escape.
	 */
	private static StreamInfo parseHtmlStream(String body) {
		StreamInfo streamInfo = null;
		try {
			streamInfo = new StreamInfo("", "", "");
			String[] array = body.split("&");
			if (array != null && array.length > 0) {
				for (int j = 0; j < array.length; j++) {
					array[j] = URLDecoder.decode(array[j], "UTF-8");
					if (!TextUtils.isEmpty(array[j])) {
						if (array[j].contains("http")) {
							streamInfo.url = array[j].substring(array[j].indexOf("http")) + streamInfo.url;
						} else if (array[j].contains("mp4")) {
							streamInfo.extension = "mp4";
						} else if (array[j].contains("3gp")) {
							streamInfo.extension = "3gp";
						} else if (array[j].contains("hd") || array[j].contains("high")) {
							streamInfo.type = "high";
						} else if (array[j].contains("medium")) {
							streamInfo.type = "medium";
						} else if (array[j].contains("low") || array[j].contains("small")) {
							streamInfo.type = "low";
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			streamInfo = null;
		}

		return streamInfo;
	}

	/**
	 * Same contract as parseHtmlStreams, but the value starts one character past the key, ends at
	 * the first &, and its entries are split on the encoded comma %2C.
	 */
	public static ArrayList<StreamInfo> parseVideoInfoStreams(String body, String key) {
		if (body == null) {
			return null;
		}

		ArrayList<StreamInfo> streams = new ArrayList<StreamInfo>();

		try {

			if (!TextUtils.isEmpty(body)) {
				String[] array = null;
				String strNeed = null;
				StreamInfo streamInfo = null;
				int start = -1;
				int end = -1;

				start = body.indexOf(key);
				if (start > 0) {
					strNeed = body.substring((start + key.length() + 1));
					end = strNeed.indexOf("&");
					if (end > 0) {
						strNeed = strNeed.substring(0, end);
					}

					if (!TextUtils.isEmpty(strNeed)) {
						array = strNeed.split("%2C");
						if (array != null && array.length > 0) {
							for (String s : array) {
								// Only the upper-case %26 is turned into & here, so an entry using
								// a lower-case escape is not split into its parameters.
								streamInfo = parseVideoInfoStream(s.replace("%26", "&"));
								if (streamInfo != null && !TextUtils.isEmpty(streamInfo.url)) {
									streams.add(streamInfo);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return streams;
	}

	/**
	 * Classifies parts the same way as parseHtmlStream, except that a later http part replaces the
	 * url instead of being joined to it.
	 */
	private static StreamInfo parseVideoInfoStream(String body) {
		StreamInfo streamInfo = null;

		try {
			streamInfo = new StreamInfo("", "", "");
			String[] array = body.split("&");
			if (array != null && array.length > 0) {
				for (int j = 0; j < array.length; j++) {
					array[j] = URLDecoder.decode(array[j], "UTF-8");
					if (!TextUtils.isEmpty(array[j])) {
						if (array[j].contains("http")) {
							streamInfo.url = array[j].substring(array[j].indexOf("http"));
							// The url is decoded a second time after its whole part was decoded,
							// so a doubly encoded %253A ends up as a colon.
							streamInfo.url = URLDecoder.decode(streamInfo.url, "UTF-8");
						} else if (array[j].contains("mp4")) {
							streamInfo.extension = "mp4";
						} else if (array[j].contains("3gp")) {
							streamInfo.extension = "3gp";
						} else if (array[j].contains("hd") || array[j].contains("high")) {
							streamInfo.type = "high";
						} else if (array[j].contains("medium")) {
							streamInfo.type = "medium";
						} else if (array[j].contains("low") || array[j].contains("small")) {
							streamInfo.type = "low";
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			streamInfo = null;
		}

		return streamInfo;
	}

	/**
	 * Mutable holder that the parsers fill in place; each field starts as an empty string and
	 * stays empty when no part matches it.
	 */
	private static class StreamInfo {
		StreamInfo(String extension, String type, String url) {
			this.extension = extension;
			this.type = type;
			this.url = url;
		}

		public String extension = "";
		public String url = "";
		public String type = "";

		@Override
		public String toString() {
			return "Video [ext=" + extension + ", type=" + type + ", url=" + url + "]";
		}

	}

	/**
	 * Returns a High link from the reply's hd field and a Medium link from its sd field, or an
	 * empty list when the key is missing, the reply is empty or any step throws; both getString
	 * calls run before either add, so a reply lacking one field adds nothing.
	 */
	public static List<YoutubeVideo> getJsonLinks(String videoId, String key) {
		List<YoutubeVideo> results = new ArrayList<YoutubeVideo>();
		try {
			String streamUrlBase = String.format(AppConfig.decode(""), videoId);
			String content = "";
			
			String body = ApiClient.fetch(streamUrlBase);
			// A null body throws here and is caught, giving an empty list; unlike
			// parseHtmlStreams, a key at index 0 is accepted.
			if (body.contains(key)) {
				int start = body.indexOf(key);
				// The value is cut as in parseHtmlStreams: from four characters past the key up to
				// the first quote-comma pair.
				content = body.substring(start + key.length() + 4);
				int end = content.indexOf("\",");
				if (end > 0) {
					content = content.substring(0, content.indexOf("\","));
				}
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("content", content));
				// The extracted value is sent as the single form field content, and the reply is
				// parsed as a JSON object.
				String response = ApiClient.post(AppConfig.decode(""), params);
				
				if(!TextUtils.isEmpty(response)){
					JSONObject jsonObject = new JSONObject(response);
					content = jsonObject.getString("hd");
					String sdUrl = jsonObject.getString("sd");

					results.add(new YoutubeVideo(Quality.High, content));
					results.add(new YoutubeVideo(Quality.Medium, sdUrl));
				}
			}else{
				// When the first document lacks the key, a second URL is fetched and the same
				// extraction and post are repeated on it.
				body = ApiClient.fetch(String.format(AppConfig.decode(""), videoId));
				int start = body.indexOf(key);
				if (start < 0) {
					return results;
				}
				content = body.substring(start + key.length() + 4);
				int end = content.indexOf("\",");
				if (end > 0) {
					content = content.substring(0, content.indexOf("\","));
				}
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("content", content));
				String response = ApiClient.post(AppConfig.decode(""), params);
				
				if(!TextUtils.isEmpty(response)){
					JSONObject jsonObject = new JSONObject(response);
					content = jsonObject.getString("hd");
					String sdUrl = jsonObject.getString("sd");

					results.add(new YoutubeVideo(Quality.High, content));
					results.add(new YoutubeVideo(Quality.Medium, sdUrl));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return results;
	}

}

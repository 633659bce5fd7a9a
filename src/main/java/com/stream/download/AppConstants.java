/*
 * Holds shared constants: the main tab titles, the song info tab titles, the two video type
 * labels, and a download folder path under the external storage root.
 */
package com.stream.download;

import android.os.Environment;

public interface AppConstants {
	public static final String[] TAB_NAMES = new String[] { "Artist","All video", "Favorite",  "History","Playlist", "Help"};
	public static final String[] SONG_INFO_TABS = new String[] { "RELATED","INFO", "LYRICS", "COMMENTS" };
	public static final String[] VIDEO_TYPES = new String[] { "Video", "Playlist" };
	public static final String DOWNLOAD_DIR = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/VIRAL/";
	
}

/*
 * Backs a list of video rows, each with a thumbnail, title, publisher, view count, duration and an
 * option button whose click opens a menu for that video. When a row is bound, the adapter copies
 * in state from the hosting activity's video list. It also shows the cached label only when the
 * repository's record, the file under DOWNLOAD_DIR and the download setting all agree. The menus
 * chain together through the shared dialog and dialogBuilder fields: options leads to the playlist
 * picker, which can lead to the new-playlist prompt. Changes are reported to other components by
 * broadcast intents.
 */
package com.stream.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.stream.activity.MainStreamActivity;
import com.stream.download.AppConstants;
import com.stream.download.FileUtils;
import com.evlalor.player.adapter.BaseMenuAdapter;
import com.evlalor.player.database2.PlaylistRepository;
import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.Playlist3;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.image.ImageLoader;
import com.evlalor.player.util.AppUtils;
import com.evlalor.player.util.ScreenUtils;
import com.evlalor.player.util.SessionPrefs;
import com.evlalor.player.util.TimeUtils;
import com.evlalor.player3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter2 extends BaseMenuAdapter implements View.OnClickListener, AppConstants {

	private Context context;
	private ArrayList<EvlaLorYoutube> videos;
	private ImageLoader imageLoader;
	private VideoRepository videoRepository;
	private AlertDialog dialog;
	private AlertDialog.Builder dialogBuilder;
	private InputMethodManager inputMethodManager;
	private PlaylistRepository playlistRepository;
	private ArrayList<Playlist3> playlists;
	private String cachePath = "";
	/**
	 * Built with the looper of the thread that constructs the adapter, so the worker thread in
	 * deleteCachedFile can get its toast shown there; message 5 is the only code it acts on.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				Toast.makeText(context, "This cached file has been deleted", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
			return true;
		}
	});

	public VideoListAdapter2(Context context) {
		this.context = context;
		// The ImageLoader, both repositories and the input method manager are all created from the
		// same context, which must also be a MainStreamActivity for mergeSavedState to work.
		imageLoader = new ImageLoader(context, -1);
		videoRepository = new VideoRepository(this.context);
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistRepository = new PlaylistRepository(this.context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, but getItem and bind call getVideos() without a null check
		// and so expect a list to be set first.
		return (getVideos() == null) ? 0 : getVideos().size();
	}

	@Override
	public Object getItem(int position) {
		return getVideos().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.video_item;
	}

	@Override
	protected BaseMenuAdapter.ViewHolder createViewHolder() {
		return new VideoViewHolder();
	}

	public ArrayList<EvlaLorYoutube> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<EvlaLorYoutube> videos) {
		// Keeps the caller's list object itself, so later changes to that list appear in the rows
		// after the next notifyDataSetChanged.
		this.videos = videos;
		notifyDataSetChanged();
	}

	// Copies state from the activity's matching videos (same id) into the given video
	private void mergeSavedState(EvlaLorYoutube video) {
		// The cast throws ClassCastException if the adapter was built with any other kind of
		// context.
		List<EvlaLorYoutube> savedVideos = ((MainStreamActivity) context).videoList;

		if (savedVideos == null || savedVideos.size() <= 0) {
			return;
		}

		// Does not stop at the first match: every saved entry with an equal id is copied in turn,
		// so with duplicate ids the last one copied wins for the fields it sets.
		for (int i = 0; i < savedVideos.size(); i++) {
			EvlaLorYoutube savedVideo = savedVideos.get(i);

			if (savedVideo.getVideoId().equals(video.getVideoId())) {
				video.copyFrom(savedVideo);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is the video that bind stored on this option button, so the menu always refers
		// to the row that was clicked.
		final EvlaLorYoutube video = (EvlaLorYoutube) v.getTag();
		// The cached menu is offered only when the download setting is 1, a stored record exists,
		// the file exists and its download status is 1; every other combination falls back to the
		// plain menu.
		if (SessionPrefs.getDownload(context) == 1) {
			EvlaLorYoutube storedVideo = videoRepository.getVideoById(video.getVideoId());
			if (storedVideo != null) {
				// For video id "abc" this gives DOWNLOAD_DIR + "abc.mp4", the same path that bind
				// and deleteCachedFile build.
				cachePath = new StringBuilder(String.valueOf(DOWNLOAD_DIR)).append(video.getVideoId()).append(".mp4").toString();
				File cachedFile = new File(cachePath);
				if (cachedFile.exists() && storedVideo.getDownloadStatus() == 1) {
					showCachedOptionsDialog(video);
				} else
					showOptionsDialog(video);
			} else
				showOptionsDialog(video);
		} else
			showOptionsDialog(video);
	}

	private void showOptionsDialog(final EvlaLorYoutube video) {
		String[] options = new String[] { "Add to playlist", "Delete from favorites", "Delete all favorites",
				"Share this video", "Download Ringtone", "Cancel" };
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The case numbers are positions in the options array above, so inserting or
				// reordering an entry means renumbering these cases.
				switch (which) {
				case 0:
					showPlaylistPicker(video);
					break;
				case 1:
					videoRepository.removeFromFavorites(video);
					context.sendBroadcast(new Intent("com.hteck.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 2:
					// Clears through resetHistory and then sends the same two broadcasts as a
					// single removal, so listeners refresh in both cases.
					videoRepository.resetHistory();
					context.sendBroadcast(new Intent("com.hteck.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 3:
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
					break;
				case 4:
					AppUtils.openUrl(context, "http://app.toneshub.com/?cid=YOUR_CID&artist=Artist+Name&song=Song+Title");
					break;
				case 5:
					// Closes whatever the dialog field currently holds, which is this menu unless
					// another dialog has replaced it.
					if (VideoListAdapter2.this.dialog != null && VideoListAdapter2.this.dialog.isShowing()) {
						VideoListAdapter2.this.dialog.dismiss();
					}
					break;
				default:
					break;
				}
			}
		});
		// Closing any dialog still on screen before reassigning the field keeps the field pointing
		// at the only visible dialog.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}

	private void showCachedOptionsDialog(final EvlaLorYoutube video) {
		String[] options = new String[] { "Add to playlist", "Delete from favorites", "Delete cached file",
				"Delete all favorites", "Share this video", "Download Ringtone", "Cancel" };
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With "Delete cached file" at index 2, every later action sits one position
				// higher than in showOptionsDialog.
				switch (which) {
				case 0:
					showPlaylistPicker(video);
					break;
				case 1:
					videoRepository.removeFromFavorites(video);
					context.sendBroadcast(new Intent("com.hteck.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 2:
					deleteCachedFile(video);
					break;
				case 3:
					videoRepository.resetHistory();
					context.sendBroadcast(new Intent("com.hteck.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 4:
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
					break;
				case 5:
					AppUtils.openUrl(context, "http://app.toneshub.com/?cid=YOUR_CID&artist=Artist+Name&song=Song+Title");
					break;
				case 6:
					if (VideoListAdapter2.this.dialog != null && VideoListAdapter2.this.dialog.isShowing()) {
						VideoListAdapter2.this.dialog.dismiss();
					}
					break;
				default:
					break;
				}
			}
		});
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}

	private void deleteCachedFile(final EvlaLorYoutube video) {
		// Runs the repository lookup, record deletion and file removal on a new thread, so the
		// caller's thread does not wait on them.
		new Thread(new Runnable() {
			@Override
			public void run() {
				EvlaLorYoutube storedVideo = videoRepository.getVideoById(video.getVideoId());
				// Does nothing at all, with no toast and no broadcast, if the record is already
				// gone. The record is removed before the file.
				if (storedVideo != null) {
					videoRepository.deleteVideo(storedVideo);
					FileUtils.deleteFile(DOWNLOAD_DIR + video.getVideoId() + ".mp4");
					// A background thread cannot show a Toast itself, so it posts code 5 to the
					// handler.
					handler.sendEmptyMessage(5);
					context.sendBroadcast(new Intent("action.reload.playlist"));
				}
			}
		}).start();
	}

	private void showPlaylistPicker(final EvlaLorYoutube video) {
		// Kept in a field so that the click listener below can map the chosen index back to a
		// Playlist3. The names array keeps the same order, so index i refers to the same playlist
		// in both.
		playlists = playlistRepository.getAllPlaylists();
		String[] options = new String[playlists.size()];
		for (int i = 0; i < playlists.size(); i++) {
			options[i] = playlists.get(i).getName();
		}
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Add to playlist");
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Playlist3 playlist = playlists.get(which);
				if (playlist != null) {
					if (video != null) {
						videoRepository.addToPlaylist(video, playlist);
					}
				}
			}
		});

		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Cancel only refreshes the rows, and nothing is added.
				notifyDataSetChanged();
			}
		});
		dialogBuilder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// AlertDialog button clicks close this picker, so the prompt that follows replaces
				// it on screen.
				showNewPlaylistDialog(video);
			}
		});
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}

	private void showNewPlaylistDialog(final EvlaLorYoutube video) {
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Enter new playlist name");
		final EditText input = new EditText(context);
		dialogBuilder.setView(input);
		input.requestFocus();
		if (inputMethodManager != null) {
			// The keyboard is forced open before the dialog is even created, so the EditText can
			// be typed into at once.
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The name is trimmed first, so "  Road trip " is stored as "Road trip" and a name
				// made only of spaces is rejected as empty.
				String playlistName = input.getText().toString().trim();
				if (!TextUtils.isEmpty(playlistName)) {
					// The existence check passes the name to getPlaylistById; only a null result
					// lets a new playlist be created.
					if (playlistRepository.getPlaylistById(playlistName) == null) {
						Playlist3 playlist = new Playlist3();
						playlist.setName(playlistName);
						// The value returned by addPlaylist becomes the playlist's id before the
						// video is added, so addToPlaylist gets the stored playlist.
						playlist.setId(playlistRepository.addPlaylist(playlist));
						videoRepository.addToPlaylist(video, playlist);
						context.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					} else {
						Toast.makeText(context, "Fail! Playlist name is exists", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, "Fail! Playlist name is not null", Toast.LENGTH_SHORT).show();
				}
			}
		});
		dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Each inflated row gets one holder. bindViews looks up its views once, and bind fills them
	 * for each position, so every field is reset on each call because rows are recycled.
	 */
	private class VideoViewHolder implements BaseMenuAdapter.ViewHolder {
		private ImageView optionButton;
		private ImageView thumbnail;
		private TextView titleView;
		private TextView durationView;
		private TextView publisherView;
		private TextView viewCountView;
		private TextView cachedLabel;

		@Override
		public void bindViews(View view) {
			optionButton = (ImageView) view.findViewById(R.id.btnOption);
			thumbnail = (ImageView) view.findViewById(R.id.imageThumb);
			titleView = (TextView) view.findViewById(R.id.tvTitle);
			publisherView = (TextView) view.findViewById(R.id.tvPublisher);
			viewCountView = (TextView) view.findViewById(R.id.tvViewCount);
			durationView = (TextView) view.findViewById(R.id.tvDuration);
			cachedLabel = (TextView) view.findViewById(R.id.tvCached);
			// All option buttons share the adapter as their listener and tell rows apart through
			// the tag set in bind.
			optionButton.setOnClickListener(VideoListAdapter2.this);
		}

		@Override
		public void bind(int position) {
			// Thumbnail keeps a 16:9 ratio relative to the screen width
			thumbnail.getLayoutParams().height = (ScreenUtils.getScreenWidth(context) / 32) * 18;
			EvlaLorYoutube video = getVideos().get(position);
			// This runs on every bind and changes the list item itself, so the text set below
			// reflects the activity's copy.
			mergeSavedState(video);

			imageLoader.displayImage(String.format("http://i1.ytimg.com/vi/%s/mqdefault.jpg", video.getVideoId()), thumbnail, false);

			titleView.setText(video.getTitle());
			publisherView.setText(video.getPublisher());
			viewCountView.setText(new StringBuilder().append(AppUtils.formatCount(video.getViewCount())).append(" views").toString());
			durationView.setText(TimeUtils.formatTime(video.getDuration()));
			optionButton.setTag(video);

			// Overwrites the shared cachePath field, and the value is only used right here, just
			// as in onClick.
			cachePath = new StringBuilder(String.valueOf(DOWNLOAD_DIR)).append(video.getVideoId()).append(".mp4").toString();
			File cachedFile = new File(cachePath);
			EvlaLorYoutube storedVideo = videoRepository.getVideoById(video.getVideoId());
			if (storedVideo != null) {
				// The label appears only when the record, the file, a download status of 1 and a
				// download setting of 1 all hold; it is hidden for setting 0 and whenever the
				// record or file is missing.
				if (cachedFile.exists() && storedVideo.getDownloadStatus() == 1) {
					if (SessionPrefs.getDownload(context) == 0) {
						cachedLabel.setVisibility(View.GONE);
					} else if (SessionPrefs.getDownload(context) == 1) {
						cachedLabel.setVisibility(View.VISIBLE);
					}
				} else
					cachedLabel.setVisibility(View.GONE);
			} else
				cachedLabel.setVisibility(View.GONE);
		}
	}
}

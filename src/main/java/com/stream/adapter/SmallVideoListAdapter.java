/*
 * Shows a list of video entries as full-size rows and turns each row's option button into a chain
 * of dialogs. bind first refreshes each entry from the hosting MainStreamActivity's videoList,
 * then fills the row and shows a cached label when a downloaded copy exists. The option button
 * carries the entry as its tag, so onClick can choose the plain or the cached menu from the
 * download setting, the stored record and the file on disk. Menu choices add to favorites, share a
 * link, open a web page, go on to picking or creating a playlist, or delete the cached copy on a
 * worker thread that reports back through a Handler. One dialog field is shared, and the option
 * and playlist menus dismiss whatever it still points to before showing their own.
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
import com.evlalor.player.util.SessionPrefs;
import com.evlalor.player.util.TimeUtils;
import com.evlalor.player3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SmallVideoListAdapter extends BaseMenuAdapter implements View.OnClickListener, AppConstants {
	private Context context;
	private VideoRepository videoRepository;
	private ArrayList<EvlaLorYoutube> videos;
	private ImageLoader imageLoader;
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	private ArrayList<Playlist3> playlists;
	private PlaylistRepository playlistRepository;
	private InputMethodManager inputMethodManager;
	/**
	 * Scratch path for the cached copy, overwritten by every bind and by onClick; it is built as
	 * DOWNLOAD_DIR plus the video id plus ".mp4", the same path deleteCachedFile removes.
	 */
	private String cachedFilePath = "";
	/**
	 * Built without an explicit Looper, so it runs on the looper of the thread that constructs the
	 * adapter; deleteCachedFile's worker thread posts code 5 here so the toast is shown on that
	 * thread rather than on the worker. Any other code is consumed with no effect.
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

	/**
	 * syncWithActivityList casts this context to MainStreamActivity, so the adapter must be
	 * created with that activity or binding rows throws ClassCastException.
	 */
	public SmallVideoListAdapter(Context context) {
		this.context = context;
		this.imageLoader = new ImageLoader(context, -1);
		this.videoRepository = new VideoRepository(this.context);
		this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		this.playlistRepository = new PlaylistRepository(this.context);
	}

	@Override
	public int getCount() {
		// A null list, as before the first setVideos, counts as zero rows, so the list asks for no
		// items and getItem is not reached with a null list.
		return getVideos() == null ? 0 : getVideos().size();
	}

	@Override
	public Object getItem(int position) {
		return getVideos().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever entries are inserted or removed
		// ahead of a row.
		return position;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.video_item_small;
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new SmallViewHolder();
	}

	public ArrayList<EvlaLorYoutube> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<EvlaLorYoutube> videos) {
		// Keeps the caller's list itself, so later appendVideos calls add into that same list
		// object.
		this.videos = videos;
		notifyDataSetChanged();
	}

	public void appendVideos(List<EvlaLorYoutube> list) {
		// Until setVideos has supplied a list, appended entries are dropped and no refresh
		// happens.
		if (videos != null) {
			videos.addAll(list);
			notifyDataSetChanged();
		}
	}

	/**
	 * Merges the entries of the activity's list that have the same id into the given video.
	 */
	private void syncWithActivityList(EvlaLorYoutube video) {
		List<EvlaLorYoutube> activityList = ((MainStreamActivity) context).videoList;
		if (activityList != null && activityList.size() > 0) {
			// The loop does not stop at the first match, so when an id repeats in the activity
			// list every match is copied in turn and the last one is applied last.
			for (int i = 0; i < activityList.size(); i++) {
				EvlaLorYoutube otherVideo = activityList.get(i);
				if (otherVideo.getVideoId().equals(video.getVideoId())) {
					video.copyFrom(otherVideo);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		// The tag is the entry bind stored on the option button, the only view this listener is
		// registered on.
		final EvlaLorYoutube video = (EvlaLorYoutube) view.getTag();
		// The cached menu needs all four conditions: download setting 1, a stored record, the .mp4
		// present on disk and download status 1. For example, with setting 0 a fully downloaded
		// video still gets the plain menu, and so does a file whose record has any status other
		// than 1.
		if (SessionPrefs.getDownload(context) == 1) {
			final EvlaLorYoutube storedVideo = videoRepository.getVideoById(video.getVideoId());
			if (storedVideo != null) {
				cachedFilePath = DOWNLOAD_DIR + video.getVideoId() + ".mp4";
				File file = new File(cachedFilePath);
				if (file.exists() && storedVideo.getDownloadStatus() == 1) {
					showCachedOptionsDialog(video);
				} else {
					showOptionsDialog(video);
				}
			} else {
				showOptionsDialog(video);
			}
		} else {
			showOptionsDialog(video);
		}
	}

	/**
	 * The switch cases follow the order of the options array, so reordering or inserting an option
	 * means renumbering the cases.
	 */
	private void showOptionsDialog(final EvlaLorYoutube video) {
		/* initialize video options */
		String[] options = new String[] { "Add to playlist", "Add to favorites", "Share this video", "Download Ringtone",
				"Cancel", };
		/* init dialog */
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // add to playlist
					showPlaylistDialog(video);
					break;
				case 1: // add to favorites
					videoRepository.addToFavorites(video);
					// Both broadcasts follow the favorites insert so that receivers of either
					// action learn of the change.
					context.sendBroadcast(new Intent("com.hteck.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 2: // share
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
					break;
				case 3:
					AppUtils.openUrl(context, "http://app.toneshub.com/?cid=YOUR_CID&artist=Artist+Name&song=Song+Title");
					break;
				case 4:
					// This uses the adapter field, not the callback's parameter, so it closes
					// whichever dialog the adapter last showed.
					if (SmallVideoListAdapter.this.dialog != null && SmallVideoListAdapter.this.dialog.isShowing()) {
						SmallVideoListAdapter.this.dialog.dismiss();
					}
					break;
				default:
					break;
				}
			}
		});
		// Closes the previous dialog before the field is reassigned, keeping at most one of these
		// menus on screen and the field pointing at the visible one.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Same as showOptionsDialog with "Delete cached file" inserted at index 2, which moves share,
	 * ringtone and cancel to 3, 4 and 5.
	 */
	private void showCachedOptionsDialog(final EvlaLorYoutube video) {
		/* initialize video options */
		String[] options = new String[] { "Add to playlist", "Add to favorites", "Delete cached file",
				"Share this video", "Download Ringtone", "Cancel" };
		/* init dialog */
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // add to playlist
					showPlaylistDialog(video);
					break;
				case 1: // add to favorites
					videoRepository.addToFavorites(video);
					context.sendBroadcast(new Intent("com.hteck.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 2:
					deleteCachedFile(video);
					break;
				case 3: // share
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
					break;
				case 4:
					AppUtils.openUrl(context, "http://app.toneshub.com/?cid=YOUR_CID&artist=Artist+Name&song=Song+Title");
					break;
				case 5:
					if (SmallVideoListAdapter.this.dialog != null && SmallVideoListAdapter.this.dialog.isShowing()) {
						SmallVideoListAdapter.this.dialog.dismiss();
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

	/**
	 * Runs on a new thread. The record is looked up again there, so if it is already gone nothing
	 * is deleted and no toast appears. Otherwise the record is removed, a reload broadcast goes
	 * out, the .mp4 is deleted and code 5 is posted to handler for the toast.
	 */
	private void deleteCachedFile(final EvlaLorYoutube video) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				EvlaLorYoutube storedVideo = videoRepository.getVideoById(video.getVideoId());
				if (storedVideo != null) {
					videoRepository.deleteVideo(storedVideo);
					context.sendBroadcast(new Intent("action.reload.playlist"));
					FileUtils.deleteFile(DOWNLOAD_DIR + video.getVideoId() + ".mp4");
					handler.sendEmptyMessage(5);
				}
			}
		}).start();
	}

	private void showPlaylistDialog(final EvlaLorYoutube video) {
		/* init playlists */
		playlists = playlistRepository.getAllPlaylists();
		/* get names */
		String[] names = new String[playlists.size()];
		for (int i = 0; i < playlists.size(); i++) {
			Playlist3 playlist = playlists.get(i);
			names[i] = playlist.getName();
		}
		/* init dialog */
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Add to playlist");
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Playlist3 playlist = playlists.get(which);
				if (playlist != null && video != null) {
					videoRepository.addToPlaylist(video, playlist);
				}
			}
		});
		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel makes the list re-run bind for its visible rows.
				SmallVideoListAdapter.this.notifyDataSetChanged();
			}
		});
		dialogBuilder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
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
		// request focus and show soft keyboard
		input.requestFocus();
		if (inputMethodManager != null) {
			// SHOW_FORCED opens the soft keyboard while the name dialog is being built, after
			// focus has been requested on the EditText.
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The name is trimmed first, so "  Rock " becomes "Rock" and an entry made only of
				// spaces counts as empty.
				String playlistName = input.getText().toString().trim();
				if (!TextUtils.isEmpty(playlistName)) {
					// The typed name is the lookup key. A playlist is created only when nothing is
					// found, and its id is taken from addPlaylist's return value before the video
					// is added, so the link uses the stored id.
					if (playlistRepository.getPlaylistById(playlistName) == null) {
						// not exist playlist yet, create a new playlist
						Playlist3 playlist = new Playlist3();
						playlist.setName(playlistName);
						playlist.setId(playlistRepository.addPlaylist(playlist));
						// add video to the playlist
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
	 * Holds one row's child views: bindViews looks them up and wires the option button, and bind
	 * fills them for a position.
	 */
	private class SmallViewHolder implements BaseMenuAdapter.ViewHolder {
		ImageView thumbnailView;
		ImageView optionButton;
		TextView titleView;
		TextView publisherView;
		TextView durationView;
		TextView viewCountView;
		TextView cachedView;

		@Override
		public void bindViews(View view) {
			optionButton = (ImageView) view.findViewById(R.id.btnOption);
			thumbnailView = (ImageView) view.findViewById(R.id.imageThumb);
			titleView = (TextView) view.findViewById(R.id.tvTitle);
			publisherView = (TextView) view.findViewById(R.id.tvPublisher);
			viewCountView = (TextView) view.findViewById(R.id.tvViewCount);
			durationView = (TextView) view.findViewById(R.id.tvDuration);
			cachedView = (TextView) view.findViewById(R.id.tvCached);
			// Registers the adapter as the listener, so onClick receives this button and reads the
			// entry that bind put in its tag.
			optionButton.setOnClickListener(SmallVideoListAdapter.this);
		}

		@Override
		public void bind(int position) {
			EvlaLorYoutube video = getVideos().get(position);
			// important: sync with global list
			syncWithActivityList(video);
			// init views
			String thumbnail = String.format("http://i1.ytimg.com/vi/%s/mqdefault.jpg", video.getVideoId());
			imageLoader.displayImage(thumbnail, thumbnailView, false);
			titleView.setText(video.getTitle());
			publisherView.setText(video.getPublisher());
			viewCountView.setText(AppUtils.formatCount(video.getViewCount()) + " views");
			durationView.setText(TimeUtils.formatTime(video.getDuration()));
			optionButton.setTag(video);
			cachedFilePath = DOWNLOAD_DIR + video.getVideoId() + ".mp4";
			File file = new File(cachedFilePath);
			EvlaLorYoutube storedVideo = videoRepository.getVideoById(video.getVideoId());
			// If any of the three checks fails, the label is hidden. When all pass, setting 0
			// hides it and setting 1 shows it; any other setting value leaves whatever visibility
			// a recycled row already had.
			if (storedVideo != null && file.exists() && storedVideo.getDownloadStatus() == 1) {
				if (SessionPrefs.getDownload(context) == 0) {
					cachedView.setVisibility(View.GONE);
				} else if (SessionPrefs.getDownload(context) == 1) {
					cachedView.setVisibility(View.VISIBLE);
				}
			} else {
				cachedView.setVisibility(View.GONE);
			}
		}
	}
}

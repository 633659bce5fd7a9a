/*
 * Shows a list of video entries as rows with a thumbnail, title, publisher, view count, duration
 * and a cached label, and gives each row an option button that opens a menu of actions. Binding a
 * row first merges matching entries from the host activity's list into the video. It then checks
 * the video repository and the download directory to decide whether the cached label shows. A tap
 * on the option button reads the video back from the button's tag and picks the cached menu or the
 * plain one. The menus and dialogs share one dialog field, and cached-file deletion runs on a
 * worker thread that reports back through a handler.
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
import android.view.View.OnClickListener;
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

/**
 * The adapter itself is the click listener for every row's option button, and DOWNLOAD_DIR comes
 * from AppConstants.
 */
public class VideoAdapter2 extends BaseMenuAdapter implements OnClickListener, AppConstants {

	private Context context;
	/**
	 * Shared scratch field that both bind and onClick overwrite with the path they just built, so
	 * it only ever holds the last path computed.
	 */
	private String videoPath = "";

	private ArrayList<EvlaLorYoutube> videos;
	private ImageLoader imageLoader;
	private VideoRepository videoRepository;
	/**
	 * One builder and one dialog slot serve every menu and prompt; each show method replaces them,
	 * and the Cancel items dismiss whatever dialog the field then holds.
	 */
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	private InputMethodManager inputMethodManager;
	private PlaylistRepository playlistRepository;
	private ArrayList<Playlist3> playlists;
	/**
	 * Built without an explicit Looper, so it runs on the thread that constructed the adapter.
	 * Only message 5, sent by deleteCachedFile, produces a toast, and returning true marks every
	 * message as handled.
	 */
	private Handler messageHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			if (msg.what == 5) {
				Toast.makeText(context, "This cached file has been deleted",
						Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	});

	/**
	 * Before setVideos is called the list is null, so the adapter reports zero rows instead of
	 * failing.
	 */
	public int getCount() {
		return getVideos() == null ? 0 : getVideos().size();
	}

	/**
	 * Has no null or range check; it relies on callers passing positions below getCount.
	 */
	public Object getItem(int position) {
		return getVideos().get(position);
	}

	/**
	 * The id is the row position, so ids shift whenever the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	protected Context getContext() {
		return context;
	}

	protected int getLayoutId() {
		return R.layout.video_item_small;
	}

	protected ViewHolder createViewHolder() {
		return new ViewHolder();
	}

	public VideoAdapter2(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(this.context, -1);
		videoRepository = new VideoRepository(this.context);
		inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistRepository = new PlaylistRepository(this.context);

	}

	public ArrayList<EvlaLorYoutube> getVideos() {
		return videos;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, and notifyDataSetChanged redraws the rows
	 * from it.
	 */
	public void setVideos(ArrayList<EvlaLorYoutube> videos) {
		this.videos = videos;
		notifyDataSetChanged();
	}

	/**
	 * Casts context to MainStreamActivity, so this adapter must be built with that activity. Every
	 * entry with a matching id is merged into video, in list order, so a later duplicate is
	 * applied after an earlier one.
	 */
	private void mergeFromActivityList(EvlaLorYoutube video) {
		List<EvlaLorYoutube> savedVideos = ((MainStreamActivity) context).videoList;
		if (savedVideos != null && savedVideos.size() > 0) {
			EvlaLorYoutube savedVideo;
			for (int i = 0; i < savedVideos.size(); i++) {
				savedVideo = savedVideos.get(i);
				if (savedVideo.getVideoId().equals(video.getVideoId())) {
					video.copyFrom(savedVideo);
				}
			}
		}
	}

	/**
	 * bindViews runs once per inflated row view and bind runs each time the row shows a position,
	 * so a recycled row keeps whatever state bind does not reset.
	 */
	private class ViewHolder implements BaseMenuAdapter.ViewHolder {
		ImageView optionButton;
		ImageView thumbView;
		TextView titleView;
		TextView publisherView;
		TextView viewCountView;
		TextView durationView;
		TextView cachedView;

		public final void bindViews(View rootView) {
			optionButton = (ImageView) rootView.findViewById(R.id.btnOption);
			thumbView = (ImageView) rootView.findViewById(R.id.imageThumb);
			titleView = (TextView) rootView.findViewById(R.id.tvTitle);
			publisherView = (TextView) rootView.findViewById(R.id.tvPublisher);
			viewCountView = (TextView) rootView.findViewById(R.id.tvViewCount);
			durationView = (TextView) rootView.findViewById(R.id.tvDuration);
			cachedView = (TextView) rootView.findViewById(R.id.tvCached);
			// The click handler finds its video only through the tag that bind sets, so bind must
			// run before a tap can work.
			optionButton.setOnClickListener(VideoAdapter2.this);
		}

		public final void bind(int position) {
			EvlaLorYoutube video = getVideos().get(position);
			// Mutates the list element in place, so merged values persist in the adapter's list
			// after the row is drawn.
			mergeFromActivityList(video);
			imageLoader.displayImage(String.format(
					"http://i1.ytimg.com/vi/%s/mqdefault.jpg", video.getVideoId()),
					thumbView, false);
			titleView.setText(video.getTitle());
			publisherView.setText(video.getPublisher());
			viewCountView
					.setText(AppUtils.formatCount(video.getViewCount()) + " views");
			durationView.setText(TimeUtils.formatTime(video.getDuration()));
			optionButton.setTag(video);
			// For id "abc" the path is DOWNLOAD_DIR + "abc.mp4".
			videoPath = DOWNLOAD_DIR + video.getVideoId() + ".mp4";
			File videoFile = new File(videoPath);
			EvlaLorYoutube storedVideo = videoRepository.getVideoById(video.getVideoId());
			// the cached label is shown only when downloading is enabled and the file is cached
			if (storedVideo != null) {
				// Both the file on disk and a stored download status of 1 are required. A download
				// setting other than 0 or 1 leaves the label as it already was.
				if (videoFile.exists() && storedVideo.getDownloadStatus() == 1) {
					if (SessionPrefs.getDownload(context) == 0) {
						cachedView.setVisibility(View.GONE);
					} else if (SessionPrefs.getDownload(context) == 1) {
						cachedView.setVisibility(View.VISIBLE);
					}

				} else {
					cachedView.setVisibility(View.GONE);
				}
			} else {
				cachedView.setVisibility(View.GONE);
			}

		}

	}

	@Override
	public void onClick(View v) {
		// The tag was set to the bound video in bind.
		EvlaLorYoutube video = (EvlaLorYoutube) v.getTag();
		// Uses the same file-and-status test as bind, but checks the download setting first. Only
		// setting 1 with a stored record, an existing file and status 1 leads to the cached menu.
		if (SessionPrefs.getDownload(context) == 1) {
			EvlaLorYoutube storedVideo = videoRepository.getVideoById(video.getVideoId());
			if (storedVideo != null) {
				videoPath = DOWNLOAD_DIR + video.getVideoId() + ".mp4";
				File videoFile = new File(videoPath);
				if (videoFile.exists() && storedVideo.getDownloadStatus() == 1) {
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

	private void showOptionsDialog(final EvlaLorYoutube video) {
		// Array positions are the "which" values in the switch below, so inserting an item means
		// renumbering the cases.
		String[] options = { "Add to playlist", "Add to favorite",
				"Delete from history", "Delete all history",
				"Share this video", "Download Ringtone", "Cancel" };
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:// add to play list
					showPlaylistDialog(video);
					break;
				case 1:// add to favorites
					videoRepository.addToFavorites(video);
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 2:// delete from history
					videoRepository.addToQueueFront(video);
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.UPDATE_HISTORY"));
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					Toast.makeText(context,
							"This video is removed from history",
							Toast.LENGTH_SHORT).show();
					break;
				case 3:// clear history
					videoRepository.resetQueue();
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.UPDATE_HISTORY"));
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					Toast.makeText(context, "Clear all history",
							Toast.LENGTH_SHORT).show();
					break;
				case 4:// share
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v="
							+ video.getVideoId());
					break;
				case 5:// download ringtone
					AppUtils.openUrl(
							context,
							"http://app.toneshub.com/?cid=2821&artist=Artist+Name&song=Song+Title");
					break;
				case 6://cancel
					// The field is qualified because the listener's own "dialog" parameter shadows
					// it.
					if (VideoAdapter2.this.dialog != null && VideoAdapter2.this.dialog.isShowing()) {
						VideoAdapter2.this.dialog.dismiss();
					}
					break;
				}
				

			}
		});
		// The previous dialog is closed before the field is overwritten, so no shown dialog is
		// left without a reference.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();

	}

	private void showCachedOptionsDialog(final EvlaLorYoutube video) {
		// This list has "Delete cached file" at index 2, so every later case is one higher than in
		// showOptionsDialog; Cancel is 7 here but 6 there.
		String[] options = { "Add to playlist", "Add to favorite",
				"Delete cached file", "Delete from history",
				"Delete all history", "Share this video", "Download Ringtone",
				"Cancel" };
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:// add to playlist
					showPlaylistDialog(video);
					break;
				case 1:// add to favorites
					videoRepository.addToFavorites(video);
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 2:// delete cached file
					deleteCachedFile(video);
					break;
				case 3:// delete from history
					videoRepository.addToQueueFront(video);
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.UPDATE_HISTORY"));
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					Toast.makeText(context,
							"This video is removed from history",
							Toast.LENGTH_SHORT).show();
					break;
				case 4:// clear history
					videoRepository.resetQueue();
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.UPDATE_HISTORY"));
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					Toast.makeText(context, "Clear all history",
							Toast.LENGTH_SHORT).show();
					break;
				case 5:// share
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v="
							+ video.getVideoId());
					break;
				case 6:
					AppUtils.openUrl(
							context,
							"http://app.toneshub.com/?cid=2821&artist=Artist+Name&song=Song+Title");
					break;
				case 7:
					if (VideoAdapter2.this.dialog != null && VideoAdapter2.this.dialog.isShowing()) {
						VideoAdapter2.this.dialog.dismiss();
					}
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
	 * The repository and file work run off the calling thread. The order is: delete the record,
	 * broadcast the reload, delete the file, then post message 5 so the toast appears on the
	 * handler's thread. If no stored record exists, nothing is deleted and no toast is shown.
	 */
	private void deleteCachedFile(final EvlaLorYoutube video) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				EvlaLorYoutube storedVideo = videoRepository.getVideoById(video.getVideoId());
				if (storedVideo != null) {
					videoRepository.deleteVideo(storedVideo);
					context.sendBroadcast(new Intent("action.reload.playlist"));
					FileUtils
							.deleteFile(DOWNLOAD_DIR + video.getVideoId() + ".mp4");
					// A worker thread cannot show a Toast directly without a Looper, so the
					// handler shows it instead.
					messageHandler.sendEmptyMessage(5);
				}

			}
		}).start();
	}

	/**
	 * The playlists are kept in a field so that the item listener indexes the same list the names
	 * were built from. "which" is a position in playlistNames. If there are no playlists, the
	 * dialog shows only its two buttons.
	 */
	private void showPlaylistDialog(final EvlaLorYoutube video) {
		// The playlists are read fresh on every call, so the list reflects playlists created since
		// the last time.
		playlists = playlistRepository.getAllPlaylists();
		String[] playlistNames = new String[playlists.size()];
		for (int i = 0; i < playlists.size(); i++) {
			playlistNames[i] = playlists.get(i).getName();
		}
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Add to playlist");
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(playlistNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Playlist3 playlist = playlists.get(which);
				if (playlist != null && video != null) {
					videoRepository.addToPlaylist(video, playlist);
				}

			}
		});

		dialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel only redraws the rows; the platform dismisses the dialog after a
						// button click.
						notifyDataSetChanged();

					}
				});
		dialogBuilder.setPositiveButton("New Playlist",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The picker closes on this button click, which is why
						// showNewPlaylistDialog can overwrite the dialog field without dismissing
						// first.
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
		final EditText editText = new EditText(context);
		dialogBuilder.setView(editText);
		editText.requestFocus();
		// toggleSoftInput flips the keyboard state, so it opens the keyboard for the new field
		// only when the keyboard was closed.
		if (inputMethodManager != null) {
			inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);

		}
		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Trimming makes a name of only spaces count as empty and get rejected.
						String name = editText.getText().toString().trim();
						if (!TextUtils.isEmpty(name)) {
							// The lookup is given the typed name; any non-null result stops
							// creation, so names stay unique under this check.
							Playlist3 existingPlaylist = playlistRepository.getPlaylistById(name);
							if (existingPlaylist == null) {
								Playlist3 playlist = new Playlist3();
								playlist.setName(name);
								// The new id from addPlaylist is stored on the object before
								// addToPlaylist, so the link uses the freshly created playlist.
								playlist.setId(playlistRepository
										.addPlaylist(playlist));
								videoRepository.addToPlaylist(video, playlist);
								// Only this success path broadcasts the refresh; both failure
								// paths show a toast and change nothing.
								context.sendBroadcast(new Intent(
										"com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));

							} else {
								Toast.makeText(context,
										"Fail! Playlist name is exists",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(context,
									"Fail! Playlist name is not null",
									Toast.LENGTH_SHORT).show();
						}

					}
				});
		dialog = dialogBuilder.create();
		dialog.show();

	}

}

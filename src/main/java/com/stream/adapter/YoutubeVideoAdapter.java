/*
 * Fills a list of video rows and, from each row's option button, opens a menu of actions on that
 * video. setVideos stores the list and refreshes the views. bind merges saved history state into
 * each video, fills the row and tags the option button with the video. onClick reads that tag and
 * chooses between two menus, depending on whether a finished download exists for the video. Menu
 * choices call the video and playlist repositories and send broadcasts so that other screens
 * refresh. The two menus and the playlist picker each dismiss any dialog still showing before they
 * open their own.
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
import com.evlalor.player.image.ImageLoader;
import com.evlalor.player.database2.PlaylistRepository;
import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.Playlist3;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.util.AppUtils;
import com.evlalor.player.util.ScreenUtils;
import com.evlalor.player.util.SessionPrefs;
import com.evlalor.player.util.TimeUtils;
import com.evlalor.player3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is the click listener for every row's option button, and DOWNLOAD_DIR, used to build
 * cached file paths, comes from AppConstants.
 */
public class YoutubeVideoAdapter extends BaseMenuAdapter implements View.OnClickListener, AppConstants{

	private Context context;
	private ArrayList<EvlaLorYoutube> videos;
	private ImageLoader imageLoader;

	private InputMethodManager inputMethodManager;
	private VideoRepository videoRepository;

	/**
	 * Shared scratch value that both bind and onClick overwrite, so it only holds the path of
	 * whichever video was handled last.
	 */
	private String cachedFilePath = "";
	private AlertDialog.Builder dialogBuilder;
	/**
	 * Holds the one dialog currently tracked, so that opening a new menu can close the previous
	 * one.
	 */
	private AlertDialog dialog;
	private PlaylistRepository playlistRepository;
	/**
	 * Filled by showPlaylistPicker, and its indices must line up with the names shown, because a
	 * tap on a name is resolved by position in this list.
	 */
	private ArrayList<Playlist3> playlists;

	// Message 5 is posted once a cached file has been deleted in the background
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message arg0) {
			switch (arg0.what) {
			case 5:
				Toast.makeText(context, "This cached file has been deleted",
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
			// Returning true marks every message as handled, including unknown codes, which do
			// nothing.
			return true;
		}
	});

	public YoutubeVideoAdapter(Context context){
		this.context = context;
		 imageLoader = new ImageLoader(context, -1);
		 videoRepository = new VideoRepository(this.context);
		// Can be null, so the keyboard call in showNewPlaylistDialog checks it first.
		inputMethodManager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistRepository = new PlaylistRepository(this.context);
	}

	@Override
	public int getCount() {
		// A list that was never set counts as empty rather than throwing.
		return getVideos() == null ? 0 : getVideos().size();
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
	protected ViewHolder createViewHolder() {
		return new VideoViewHolder();
	}

	public ArrayList<EvlaLorYoutube> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<EvlaLorYoutube> videos) {
		this.videos = videos;
		notifyDataSetChanged();
	}
	
	/**
	 * Copies data from the matching history entry into the given video.
	 */
	private void mergeHistoryState(EvlaLorYoutube video) {
		// Requires the context to be a MainStreamActivity, otherwise the cast throws
		// ClassCastException. The loop does not break, so if several history entries share the ID,
		// the last one copied wins.
		List<EvlaLorYoutube> historyVideos = ((MainStreamActivity)context).videoList;

		if (historyVideos != null && historyVideos.size() > 0) {
			for (int j = 0; j < historyVideos.size(); j++) {
				EvlaLorYoutube historyVideo = historyVideos.get(j);
				if (historyVideo.getVideoId().equals(video.getVideoId())) {
					video.copyFrom(historyVideo);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is the video that bind stored on this option button.
		final EvlaLorYoutube video = (EvlaLorYoutube) v.getTag();

		// The cached menu opens only when the download setting is 1, a stored record exists, the
		// .mp4 file is on disk and the record's download status is 1. Any other combination gets
		// the plain menu.
		if (SessionPrefs.getDownload(context) == 1) {
			EvlaLorYoutube storedVideo = videoRepository.getVideoById(video.getVideoId());
			if (storedVideo != null) {
				cachedFilePath = DOWNLOAD_DIR + video.getVideoId() + ".mp4";
				if (new File(cachedFilePath).exists() && storedVideo.getDownloadStatus() == 1) {
					showCachedOptionsMenu(video);
				} else {
					showOptionsMenu(video);
				}
			} else
				showOptionsMenu(video);
		} else
			showOptionsMenu(video);
	}

	private void showOptionsMenu(final EvlaLorYoutube video) {
		String[] items = { "Add to playlist",  "Add to favorite", "Delete from history",
				"Delete all history", "Share this video", "Download Ringtone", "Cancel" };
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each case number is the position of its label in items, so adding or reordering
				// a label means renumbering the cases.
				switch (which) {
				case 0:
					showPlaylistPicker(video);
					break;
				case 1:
					videoRepository.addToFavorites(video);
					// Both broadcasts go out after the repository write, so receivers that reload
					// see the new favorite.
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 2:
					videoRepository.addToQueueFront(video);
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.UPDATE_HISTORY"));
					context.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					Toast.makeText(context,
							"This video is removed from history",
							Toast.LENGTH_SHORT).show();
					break;
				case 3:
					videoRepository.resetQueue();
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.UPDATE_HISTORY"));
					context.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					Toast.makeText(context, "Clear all history",
							Toast.LENGTH_SHORT).show();
					break;
				case 4:
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
					break;
				case 5:
					AppUtils.openUrl(context, "http://app.toneshub.com/?cid=YOUR_CID&artist=Artist+Name&song=Song+Title");
					break;
				case 6:
					// Cancel closes the menu only if the tracked dialog is still open.
					if (YoutubeVideoAdapter.this.dialog != null && YoutubeVideoAdapter.this.dialog.isShowing()) {
						YoutubeVideoAdapter.this.dialog.dismiss();
					}
					break;

				default:
					break;
				}

			}
		});
		
		// Closing the previous dialog first keeps the dialog field pointing at the only menu on
		// screen.
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}

	private void showCachedOptionsMenu(final EvlaLorYoutube video) {
		// The extra "Delete cached file" at position 2 shifts every later action one case higher
		// than in showOptionsMenu.
		String[] items = { "Add to playlist", "Add to favorite",
				"Delete cached file", "Delete from history",
				"Delete all history", "Share this video", "Download Ringtone", "Cancel" };
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					showPlaylistPicker(video);
					break;
				case 1:
					videoRepository.addToFavorites(video);
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 2:
					deleteCachedFile(video);
					break;
				case 3:
					videoRepository.addToQueueFront(video);
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.UPDATE_HISTORY"));
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					Toast.makeText(context,
							"This video is removed from history",
							Toast.LENGTH_SHORT).show();
					break;
				case 4:
					videoRepository.resetQueue();
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.UPDATE_HISTORY"));
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					Toast.makeText(context, "Clear all history",
							Toast.LENGTH_SHORT).show();
					break;
				case 5:
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
					break;
				case 6:
					AppUtils.openUrl(context, "http://app.toneshub.com/?cid=YOUR_CID&artist=Artist+Name&song=Song+Title");
					break;
				case 7:
					if (YoutubeVideoAdapter.this.dialog != null && YoutubeVideoAdapter.this.dialog.isShowing()) {
						YoutubeVideoAdapter.this.dialog.dismiss();
					}
					break;

				default:
					break;
				}

			}
		});
		
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}

	private void deleteCachedFile(final EvlaLorYoutube video) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs on a new thread and looks the record up again, so if it has been removed
				// since the menu opened, nothing is deleted and no toast appears.
				EvlaLorYoutube storedVideo = videoRepository.getVideoById(video.getVideoId());
				if (storedVideo != null) {
					videoRepository.deleteVideo(storedVideo);
					context.sendBroadcast(new Intent(
							"action.reload.playlist"));
					// The file is removed after the database record and the reload broadcast.
					FileUtils.deleteFile(DOWNLOAD_DIR
							+ video.getVideoId() + ".mp4");
					// The toast is posted through the handler, which runs on the thread that built
					// the adapter, not on this worker thread.
					handler.sendEmptyMessage(5);
				}

			}
		}).start();
	}
	
	private void showPlaylistPicker(final EvlaLorYoutube video) {
		// Reloaded every time the picker opens, so playlists created since the last picker appear.
		playlists = playlistRepository.getAllPlaylists();

		// With no playlists the array is empty and the dialog shows only its two buttons.
		String[] items = new String[playlists.size()];
		for (int i = 0; i < playlists.size(); i++)
			items[i] = playlists.get(i).getName();
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Add to playlist");
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				Playlist3 playlist = playlists.get(which);
				if (playlist != null && video != null)
					videoRepository.addToPlaylist(video, playlist);
			}

		});
		dialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel adds nothing and only refreshes the list rows.
						notifyDataSetChanged();

					}
				});
		dialogBuilder.setPositiveButton("New Playlist",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Hands the same video to the name prompt so it is added to the playlist
						// once that playlist is created.
						showNewPlaylistDialog(video);
					}
				});
		
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}
	
	private void showNewPlaylistDialog(final EvlaLorYoutube video) {
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Enter new playlist name");

		final EditText nameInput = new EditText(context);

		dialogBuilder.setView(nameInput);

		// Focus is requested and the soft keyboard forced open so the user can type at once.
		nameInput.requestFocus();
		if (inputMethodManager != null)
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					0);

		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The name is trimmed, so input made only of spaces counts as empty and is
						// rejected.
						String name = nameInput.getText().toString().trim();
						if (!TextUtils.isEmpty(name)) {
							// The typed name is passed to getPlaylistById, and any playlist that
							// comes back makes the new name a duplicate.
							Playlist3 playlist = playlistRepository
									.getPlaylistById(name);
							if (playlist == null) {
								playlist = new Playlist3();
								playlist.setName(name);
								// The id returned by addPlaylist is stored before the video is
								// added, so the link uses the new playlist's id.
								playlist.setId(playlistRepository.addPlaylist(playlist));
								videoRepository.addToPlaylist(video, playlist);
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
	
	/**
	 * Holds one row's views; bindViews runs once per row view and bind runs each time that view
	 * shows a position.
	 */
	private class VideoViewHolder implements ViewHolder {
		ImageView thumbView, optionButton;
		TextView titleView, publisherView, durationView, viewCountView,
				cachedBadge;

		@Override
		public void bindViews(View view) {
			optionButton = (ImageView) view.findViewById(R.id.btnOption);
			thumbView = (ImageView) view.findViewById(R.id.imageThumb);
			titleView = (TextView) view.findViewById(R.id.tvTitle);
			publisherView = (TextView) view.findViewById(R.id.tvPublisher);
			viewCountView = (TextView) view.findViewById(R.id.tvViewCount);
			durationView = (TextView) view.findViewById(R.id.tvDuration);
			cachedBadge = (TextView) view.findViewById(R.id.tvCached);
			// Every row's button shares the adapter as its listener, and the tag set in bind tells
			// onClick which video was tapped.
			optionButton.setOnClickListener(YoutubeVideoAdapter.this);
		}

		/**
		 * The height uses integer division: a 1080 px wide screen gives 1080 / 32 = 33, then 33 ×
		 * 18 = 594 px, slightly under the exact 607.5.
		 */
		@Override
		public void bind(int position) {
			// thumbnail keeps a 16:9 ratio
			thumbView.getLayoutParams().height = ScreenUtils.getScreenWidth(context) / 32 * 18;
			final EvlaLorYoutube video = getVideos().get(position);
			// Merging runs before any field is read, so the row shows the history copy of the
			// video's data.
			mergeHistoryState(video);

			// The thumbnail address is built from the video ID.
			imageLoader.displayImage(String.format(
					"http://i1.ytimg.com/vi/%s/mqdefault.jpg", video.getVideoId()),
					thumbView, false);
			titleView.setText(video.getTitle());
			publisherView.setText(video.getPublisher());
			viewCountView.setText(AppUtils.formatCount(video.getViewCount())
					+ " views");
			durationView.setText(TimeUtils.formatTime(video.getDuration()));
			optionButton.setTag(video);

			// Builds the same .mp4 path that onClick and deleteCachedFile use for this video.
			cachedFilePath = DOWNLOAD_DIR + video.getVideoId()
					+ ".mp4";
			File file = new File(cachedFilePath);
			EvlaLorYoutube storedVideo = videoRepository.getVideoById(video.getVideoId());

				// The badge shows only for a stored record, an existing file, download status 1
				// and download setting 1. For a setting other than 0 or 1, the visibility is left
				// as the reused row view last had it.
				if (storedVideo != null) {
					if (file.exists() && storedVideo.getDownloadStatus() == 1) {
						if (SessionPrefs.getDownload(context) == 0) {
							cachedBadge.setVisibility(View.GONE);
						} else if (SessionPrefs.getDownload(context) == 1) {
							cachedBadge.setVisibility(View.VISIBLE);
						} 
					} else {
						cachedBadge.setVisibility(View.GONE);
					}
				} else {
					cachedBadge.setVisibility(View.GONE);
				}

		}
	}

}

/*
 * Backs a list of small video rows and the option dialogs opened from each row. setVideos replaces
 * the list and addVideos appends to it. Each bind merges the hosting activity's saved state into
 * the row's video, then fills the views and tags the option button with that video. A click on
 * that button opens the options dialog, which can lead to the playlist dialog and then the
 * new-playlist dialog, all sharing the dialog and dialogBuilder fields.
 */
package com.evlalor.player.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlalor.player.ViralMainActivity;
import com.evlalor.player.database2.PlaylistRepository;
import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.Playlist3;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.image.ImageLoader;
import com.evlalor.player.util.AppUtils;
import com.evlalor.player.util.TimeUtils;
import com.evlalor.player3.R;

import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter3 extends BaseMenuAdapter implements View.OnClickListener {
	private Context context;
	private ArrayList<EvlaLorYoutube> videos;
	private PlaylistRepository playlistRepository;
	/**
	 * Snapshot taken when the playlist dialog opens, in the same order as that dialog's labels, so
	 * a clicked index selects the matching Playlist3.
	 */
	private ArrayList<Playlist3> playlists;
	/**
	 * Latest dialog shown by this adapter; the options and playlist dialogs dismiss it before
	 * replacing it.
	 */
	private AlertDialog dialog;
	private AlertDialog.Builder dialogBuilder;
	private VideoRepository videoRepository;
	private InputMethodManager inputMethodManager;
	private ImageLoader imageLoader;

	public VideoListAdapter3(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context, -1);
		videoRepository = new VideoRepository(this.context);
		inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistRepository = new PlaylistRepository(this.context);
	}

	@Override
	public int getCount() {
		// Null counts as empty here, but getItem and bind read the list without a null check.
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
		return R.layout.video_item_small;
	}

	@Override
	protected BaseMenuAdapter.ViewHolder createViewHolder() {
		return new ViewHolder();
	}

	public ArrayList<EvlaLorYoutube> getVideos() {
		return videos;
	}

	/**
	 * Keeps the list by reference; later edits to the caller's list appear on the next redraw.
	 */
	public void setVideos(ArrayList<EvlaLorYoutube> videos) {
		this.videos = videos;
		notifyDataSetChanged();
	}

	/**
	 * Appends in place to the list given to setVideos, so the caller's list grows too; when no
	 * list has been set the call does nothing and the new videos are dropped.
	 */
	public void addVideos(List<EvlaLorYoutube> videos) {
		if (this.videos != null) {
			this.videos.addAll(videos);
			notifyDataSetChanged();
		}
	}

	/**
	 * Copies the saved state of any video in the hosting activity's list with the same id onto
	 * this one. The context must be a ViralMainActivity or the cast throws. With duplicate ids the
	 * last match wins.
	 */
	private void mergeSavedState(EvlaLorYoutube video) {
		List<EvlaLorYoutube> savedVideos = ((ViralMainActivity) context).videos;
		if (savedVideos == null || savedVideos.size() <= 0) {
			return;
		}
		for (int j = 0; j < savedVideos.size(); j++) {
			EvlaLorYoutube saved = savedVideos.get(j);
			if (saved.getVideoId().equals(video.getVideoId())) {
				video.copyFrom(saved);
			}
		}
	}

	private class ViewHolder implements com.evlalor.player.adapter.BaseMenuAdapter.ViewHolder {
		ImageView thumbnail;
		TextView titleView, publisherView, viewCountView, durationView;
		ImageView optionButton;

		@Override
		public void bindViews(View convertView) {
			optionButton = (ImageView) convertView.findViewById(R.id.btnOption);
			thumbnail = (ImageView) convertView.findViewById(R.id.imageThumb);
			titleView = (TextView) convertView.findViewById(R.id.tvTitle);
			publisherView = (TextView) convertView.findViewById(R.id.tvPublisher);
			viewCountView = (TextView) convertView.findViewById(R.id.tvViewCount);
			durationView = (TextView) convertView.findViewById(R.id.tvDuration);
			optionButton.setOnClickListener(VideoListAdapter3.this);
		}

		@Override
		public void bind(int position) {
			// Merging runs on every bind, so each redraw picks up the activity's current saved
			// state.
			EvlaLorYoutube video = getVideos().get(position);
			mergeSavedState(video);
			imageLoader.displayImage(String.format("http://i1.ytimg.com/vi/%s/mqdefault.jpg", video.getVideoId()), thumbnail, false);
			titleView.setText(video.getTitle());
			publisherView.setText(video.getPublisher());
			viewCountView.setText(AppUtils.formatCount(video.getViewCount()) + " views");
			durationView.setText(TimeUtils.formatTime(video.getDuration()));
			// onClick reads this tag back to know which row's video was clicked.
			optionButton.setTag(video);
		}
	}

	@Override
	public void onClick(View v) {
		// Valid for option buttons bound here, whose tag bind sets to a video.
		EvlaLorYoutube video = (EvlaLorYoutube) v.getTag();
		showOptionsDialog(video);
	}

	private void showOptionsDialog(final EvlaLorYoutube video) {
		// Array indexes 0 to 4 are the switch cases below, so label order fixes which action each
		// item runs.
		final String[] items = new String[] { "Add to playlist", "Add to favorites",
				"Share this video", "Download Ringtone", "Cancel" };
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// Showing the playlist dialog dismisses this options dialog and replaces the
					// tracked dialog.
					showPlaylistDialog(video);
					break;
				case 1:
					// Saves the favorite, then broadcasts a bookmark action and a local-playlist
					// refresh action.
					videoRepository.addToFavorites(video);
					context.sendBroadcast(new Intent("com.hteck.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 2:
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
					break;
				case 3:
					AppUtils.openUrl(context, "http://app.toneshub.com/?cid=YOUR_CAMPAIGN_ID&artist=Artist+Name&song=Song+Title");
					break;
				case 4:
					if (VideoListAdapter3.this.dialog != null && VideoListAdapter3.this.dialog.isShowing()) {
						VideoListAdapter3.this.dialog.dismiss();
					}
					break;
				}
			}
		});
		// Dismiss before overwriting the field, or the old dialog could no longer be reached
		// through it.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}

	private void showPlaylistDialog(final EvlaLorYoutube video) {
		// Reloaded on each open so newly added playlists appear; no playlists gives a dialog with
		// only the buttons.
		playlists = playlistRepository.getAllPlaylists();
		String[] items = new String[playlists.size()];
		for (int i = 0; i < playlists.size(); i++) {
			items[i] = playlists.get(i).getName();
		}
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Add to playlist");
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The index matches the snapshot the labels were built from.
				Playlist3 playlist = playlists.get(which);
				if (playlist != null && video != null) {
					videoRepository.addToPlaylist(video, playlist);
				}
			}
		});
		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel only redraws the list.
				notifyDataSetChanged();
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

	/**
	 * Creates a named playlist and adds the video. It replaces the dialog field without dismissing
	 * it first; when reached from New Playlist, that button press has already closed the previous
	 * dialog.
	 */
	private void showNewPlaylistDialog(final EvlaLorYoutube video) {
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Enter new playlist name");
		final EditText input = new EditText(context);
		dialogBuilder.setView(input);
		input.requestFocus();
		if (inputMethodManager != null) {
			// Flips the soft keyboard with SHOW_FORCED so it opens with the name field.
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A blank or spaces-only name trims to empty and gets the failure toast.
				String playlistName = input.getText().toString().trim();
				if (!TextUtils.isEmpty(playlistName)) {
					// The name is passed to getPlaylistById; any non-null result rejects it as
					// taken.
					if (playlistRepository.getPlaylistById(playlistName) == null) {
						Playlist3 playlist = new Playlist3();
						playlist.setName(playlistName);
						// Stores the playlist first and sets its returned id, so addToPlaylist
						// links the video to the stored playlist.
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
}

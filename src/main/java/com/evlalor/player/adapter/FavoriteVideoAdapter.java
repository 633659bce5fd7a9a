/*
 * Shows favourite videos in the full-size row layout, with each thumbnail's height set from the
 * screen width. Each row first copies in fields from the hosting activity's saved copy of the same
 * video, then fills its views, and tags its option button with the video. A tap on that button
 * opens an options dialog. From there the user can chain into a playlist picker and then a
 * new-playlist dialog, all sharing the dialogBuilder and dialog fields. Repository writes for
 * favourites and playlists are followed by broadcasts so other screens can refresh.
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
import com.evlalor.player.util.ScreenUtils;
import com.evlalor.player.util.TimeUtils;
import com.evlalor.player3.R;

import java.util.ArrayList;
import java.util.List;

public class FavoriteVideoAdapter extends BaseMenuAdapter implements View.OnClickListener {
	private ArrayList<EvlaLorYoutube> videos;
	private Context context;
	private ImageLoader imageLoader;
	/**
	 * Shared by every dialog built here; dialog points at the latest one, which the options and
	 * picker dialogs dismiss before replacing.
	 */
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	private VideoRepository videoRepository;
	private InputMethodManager inputMethodManager;
	private PlaylistRepository playlistRepository;
	/**
	 * Set each time the picker opens; its item listener reads this field rather than a local copy.
	 */
	private ArrayList<Playlist3> playlists;

	public FavoriteVideoAdapter(Context context) {
		super();
		this.context = context;
		imageLoader = new ImageLoader(this.context, -1);
		videoRepository = new VideoRepository(this.context);
		// Can be null; it is checked before the keyboard is forced open.
		inputMethodManager = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistRepository = new PlaylistRepository(this.context);
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so getItem is not reached before setVideos.
		return getVideos() == null ? 0 : getVideos().size();
	}

	@Override
	public Object getItem(int position) {

		return getVideos().get(position);
	}

	@Override
	public long getItemId(int position) {

		// Position doubles as id, so an id does not follow its video when the list changes.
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

		return new FavoriteViewHolder();
	}

	public ArrayList<EvlaLorYoutube> getVideos() {

		return videos;
	}

	public void setVideos(ArrayList<EvlaLorYoutube> videos) {
		// The list reference is kept as given, not copied, and notifyDataSetChanged redraws the
		// rows from it.
		this.videos = videos;
		notifyDataSetChanged();
	}

	// Copies state from the activity's saved copy of the same video
	private void mergeSavedState(EvlaLorYoutube video) {
		// Requires the context to be a ViralMainActivity, or the cast throws ClassCastException;
		// with a null or empty saved list nothing is copied.
		List<EvlaLorYoutube> savedVideos = ((ViralMainActivity) context).videos;
		if (savedVideos != null && savedVideos.size() > 0) {
			// Every entry with a matching id is copied in turn, so with duplicates the last
			// match's state is what remains.
			for (int i = 0; i < savedVideos.size(); i++) {
				EvlaLorYoutube savedVideo = savedVideos.get(i);
				if (savedVideo.getVideoId().equals(video.getVideoId())) {
					video.copyFrom(savedVideo);
				}
			}
		}
	}

	/**
	 * Holds one row's child views so bind only sets their contents.
	 */
	private class FavoriteViewHolder implements ViewHolder {
		ImageView thumbnail, optionButton;
		TextView titleView, publisherView, viewCountView, durationView;

		@Override
		public void bindViews(View root) {
			optionButton = (ImageView) root.findViewById(R.id.btnOption);
			thumbnail = (ImageView) root.findViewById(R.id.imageThumb);
			titleView = (TextView) root.findViewById(R.id.tvTitle);
			publisherView = (TextView) root.findViewById(R.id.tvPublisher);
			viewCountView = (TextView) root.findViewById(R.id.tvViewCount);
			durationView = (TextView) root.findViewById(R.id.tvDuration);

			// add listeners
			optionButton.setOnClickListener(FavoriteVideoAdapter.this);
		}

		/**
		 * Sets the thumbnail height before loading the image. With width 1080, integer division
		 * gives 1080 / 32 = 33, times 18 = 594 pixels, a little under the exact 607.5.
		 */
		@Override
		public void bind(int position) {
			// 16:9 thumbnail sized to the screen width
			thumbnail.getLayoutParams().height = ScreenUtils.getScreenWidth(context) / 32 * 18;

			// mergeSavedState alters the object inside the adapter's list, so the copied fields
			// remain after the row is drawn.
			EvlaLorYoutube video = getVideos().get(position);
			mergeSavedState(video);

			// The image address depends only on the video id; id abc123 gives
			// .../vi/abc123/mqdefault.jpg.
			imageLoader.displayImage(
					String.format("http://i1.ytimg.com/vi/%s/mqdefault.jpg", video.getVideoId()), thumbnail, false);
			titleView.setText(video.getTitle());
			publisherView.setText(video.getPublisher());
			viewCountView.setText(AppUtils.formatCount(video.getViewCount()) + " views");
			durationView.setText(TimeUtils.formatTime(video.getDuration()));

			// onClick reads this tag to find the row's video, since one listener is shared by all
			// rows.
			optionButton.setTag(video);
		}

	}

	@Override
	public void onClick(View v) {
		// Depends on bind having tagged the tapped button with its video.
		showOptionsDialog((EvlaLorYoutube) v.getTag());
	}

	private void showOptionsDialog(final EvlaLorYoutube video) {
		// Case numbers in the switch match these positions, with 0 the first label and 5 Cancel,
		// so labels and cases must change together.
		final String[] items = { "Add to playlist", "Delete from favorites",
				"Delete all favorites", "Share this video",
				"Download Ringtone", "Cancel" };

		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Built for every choice but sent only by the two favourites cases.
				Intent intent = new Intent();
				switch (which) {
				case 0:
					showPlaylistPicker(video);
					break;
				case 1:
					// The repository write comes first; then one broadcast per action, the second
					// on a fresh Intent so the first sent one is left as it was.
					videoRepository.removeFromFavorites(video);
					intent.setAction("com.hteck.playermusic.action.BOOK_MARK");
					context.sendBroadcast(intent);
					intent = new Intent();
					intent.setAction("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL");
					context.sendBroadcast(intent);
					break;
				case 2:
					// Calls resetHistory on the repository, then sends the same pair of broadcasts
					// as the single delete.
					videoRepository.resetHistory();
					intent.setAction("com.hteck.playermusic.action.BOOK_MARK");
					context.sendBroadcast(intent);
					intent = new Intent();
					intent.setAction("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL");
					context.sendBroadcast(intent);
					break;

				case 3:
					// Shares a watch link made from the video id.
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
					break;

				case 4:
					// Opens a fixed address that does not include the chosen video.
					AppUtils.openUrl(context,
							"http://app.toneshub.com/?cid=YOUR_CID&artist=Artist+Name&song=Song+Title");

					break;
					
				case 5:
					// Dismisses only when the stored dialog exists and is still showing.
					if (FavoriteVideoAdapter.this.dialog != null && FavoriteVideoAdapter.this.dialog.isShowing()) {
						FavoriteVideoAdapter.this.dialog.dismiss();
					}
					break;

				default:
					break;
				}
			}
		});

		// Closes any dialog still on screen before the field points at the new one.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}

	private void showPlaylistPicker(final EvlaLorYoutube video) {
		// Kept in the field so the item listener indexes the same list the labels came from; which
		// is a position in playlistNames. An empty list leaves only the two buttons.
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
			public void onClick(DialogInterface dialog, int which) {
				// Picking a playlist writes the link only; no broadcast is sent on this path.
				Playlist3 playlist = FavoriteVideoAdapter.this.playlists
						.get(which);
				if (playlist != null && video != null)
					videoRepository.addToPlaylist(video, playlist);
			}
		});
		dialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel just refreshes the list.
						notifyDataSetChanged();
					}
				});
		dialogBuilder.setPositiveButton("New Playlist",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The picker closes on this button click and the name dialog opens in its
						// place.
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
		// Focuses the field and forces the soft keyboard open before the dialog shows, if the
		// service exists.
		input.requestFocus();
		if (inputMethodManager != null)
			inputMethodManager.toggleSoftInput(
					InputMethodManager.SHOW_FORCED, 0);

		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Trimming means "  Rock " is saved as "Rock" and input of only spaces is
						// treated as empty.
						String playlistName = input.getText().toString().trim();
						if (!TextUtils.isEmpty(playlistName)) {
							// The trimmed name is what gets passed to getPlaylistById; a non-null
							// result shows the exists toast and stops there.
							Playlist3 existingPlaylist = playlistRepository.getPlaylistById(playlistName);
							if (existingPlaylist == null) {
								Playlist3 playlist = new Playlist3();
								playlist.setName(playlistName);
								// The id from addPlaylist is stored on the new object before
								// addToPlaylist, so that call receives a playlist carrying it.
								playlist.setId(playlistRepository.addPlaylist(playlist));
								videoRepository.addToPlaylist(video, playlist);
								Intent intent = new Intent();
								intent.setAction("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL");
								// Only this path broadcasts a refresh after linking a video to a
								// playlist.
								context.sendBroadcast(intent);
							} else {
								Toast.makeText(
										context,
										"Fail! Playlist name is exists",
										Toast.LENGTH_SHORT)
										.show();
							}
						} else {
							Toast.makeText(context,
									"Fail! Playlist name is not null",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		// This dialog does not dismiss the previous one before overwriting the field.
		dialog = dialogBuilder.create();
		dialog.show();
	}
}

/*
 * Shows a list of videos as small rows, each with a download badge and an options menu. The base
 * adapter creates an ItemViewHolder per row; bindViews wires the option button to this adapter,
 * and bind fills the row from the list. setVideos replaces the list, while addVideos appends to
 * it. Every click on the option button opens the same menu, whatever the download state. The menu,
 * the playlist picker and the new-playlist prompt share one dialog field.
 */
package com.stream.adapter;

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

import com.stream.activity.StreamActivity;
import com.stream.download.AppConstants;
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

public class VideoAdapter3 extends BaseMenuAdapter implements View.OnClickListener,AppConstants {
	private Context context;
	private ArrayList<EvlaLorYoutube> videos;
	private ImageLoader imageLoader;
	/**
	 * Rebuilt in bind as DOWNLOAD_DIR + videoId + ".mp4" before the existence check.
	 */
	private String cachedFilePath="";

	private PlaylistRepository playlistRepository;
	private AlertDialog.Builder dialogBuilder;
	/**
	 * The one dialog reference that the menu, picker and prompt replace in turn.
	 */
	private AlertDialog dialog;
	/**
	 * Filled when the picker opens and indexed by its click handler; its order must match the
	 * names shown.
	 */
	private ArrayList<Playlist3> playlists;
	private VideoRepository videoRepository;
	private InputMethodManager inputMethodManager;

	public VideoAdapter3(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context, -1);
		videoRepository = new VideoRepository(context);
		inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistRepository = new PlaylistRepository(this.context);
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so the view can be shown before any data arrives.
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
		return new ItemViewHolder();
	}

	private class ItemViewHolder implements BaseMenuAdapter.ViewHolder {
		ImageView thumbView, optionButton;
		TextView titleView, publisherView, viewCountView, durationView,
				cachedView;

		@Override
		public void bindViews(View view) {
			optionButton = (ImageView) view.findViewById(R.id.btnOption);
			thumbView = (ImageView) view.findViewById(R.id.imageThumb);
			titleView = (TextView) view.findViewById(R.id.tvTitle);
			publisherView = (TextView) view.findViewById(R.id.tvPublisher);
			viewCountView = (TextView) view.findViewById(R.id.tvViewCount);
			durationView = (TextView) view.findViewById(R.id.tvDuration);
			cachedView = (TextView) view.findViewById(R.id.tvCached);

			// All rows share this adapter as the click listener; onClick uses the button's tag to
			// know which video was tapped.
			optionButton.setOnClickListener(VideoAdapter3.this);
		}

		@Override
		public void bind(int position) {
			EvlaLorYoutube item = getVideos().get(position);
			// Copies fields from the activity's entry with the same id into this item before the
			// row is drawn.
			syncFromActivity(item);
			imageLoader
					.displayImage(
							String.format("http://i1.ytimg.com/vi/%s/mqdefault.jpg",
									item.getVideoId()), thumbView, false);
			titleView.setText(item.getTitle());
			publisherView.setText(item.getPublisher());
			viewCountView.setText(AppUtils.formatCount(item
					.getViewCount()) + " views");
			durationView.setText(TimeUtils.formatTime(
					item.getDuration()));
			// Stores the item on the button so onClick can recover it without a position.
			optionButton.setTag(item);

			// The badge shows only when the repository has a record, the file exists, the status
			// is 1 and the download setting is 1. Setting 0 hides it.
			cachedFilePath = DOWNLOAD_DIR + item.getVideoId() + ".mp4";
			File file = new File(cachedFilePath);
			EvlaLorYoutube localVideo = videoRepository.getVideoById(item.getVideoId());
			if (localVideo != null) { 
				if(file.exists() && localVideo.getDownloadStatus() ==1) {
					if(SessionPrefs.getDownload(context) == 0) {
						cachedView.setVisibility(View.GONE);
					}else if(SessionPrefs.getDownload(context) == 1) { 
						cachedView.setVisibility(View.VISIBLE);
					}
					
				}else
				{
					// Hidden in every other case, which also clears the badge on a recycled row.
					cachedView.setVisibility(View.GONE);
				}
			} else { 
				cachedView.setVisibility(View.GONE);
			}
		}
	}

	public ArrayList<EvlaLorYoutube> getVideos() {
		return videos;
	}

	/**
	 * Keeps the caller's list object as is, not a copy; addVideos later appends into that same
	 * object.
	 */
	public void setVideos(ArrayList<EvlaLorYoutube> videos) {
		this.videos = videos;
		notifyDataSetChanged();
	}

	public void addVideos(List<EvlaLorYoutube> videos) {
		// Ignored while no list has been set, because there is nothing to append to.
		if (this.videos != null) {
			this.videos.addAll(videos);
			notifyDataSetChanged();
		}
	}

	/**
	 * Casts the context to StreamActivity, so any other context fails on the first bind. Every
	 * matching id is copied, so the last duplicate wins.
	 */
	private void syncFromActivity(EvlaLorYoutube item){
		StreamActivity activity = (StreamActivity) context;
		List<EvlaLorYoutube > list = activity.videoList; 
		if(list != null && list.size()>0){ 
			for(int i=0; i<list.size(); i++){ 
				EvlaLorYoutube m  = list.get(i); 
				if(m.getVideoId().equals(item.getVideoId())){ 
					item.copyFrom(m);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// The tag was set in bind; the menu opens regardless of download state.
		EvlaLorYoutube video = (EvlaLorYoutube) v.getTag();
		showItemMenu(video);
	}

	private void showItemMenu(final EvlaLorYoutube video) {
		// Array positions must match the switch cases: 0 playlist, 1 favorite, 2 share, 3 ringtone
		// page, 4 cancel.
		String[] itemTexts = new String[] { "Add to playlist",
				"Add to favorites", "Share this video","Download Ringtone",
				"Cancel" };

		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(itemTexts, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				switch (arg1) {
				case 0:
					showPlaylistPicker(video);
					break;
				case 1:
					videoRepository.addToFavorites(video);
					// Two broadcasts after storing the favorite, so other listeners reload their
					// data.
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 2:
					AppUtils.shareLink(context,"https://www.youtube.com/watch?v="+ video.getVideoId());
					break;
				case 3:
					AppUtils.openUrl(context, "http://app.toneshub.com/?cid=YOUR_CID&artist=Artist+Name&song=Song+Title");
					break;
				case 4:
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						}
					break;
				default:
					break;
				}
			}
		});

		// Closes any previous dialog before the shared reference is overwritten.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}

	private void showPlaylistPicker(final EvlaLorYoutube video) {
		// Re-read each time; the names array follows the same order, so pos in the click handler
		// selects the matching Playlist3.
		playlists = playlistRepository.getAllPlaylists();
		String[] itemNames = new String[playlists.size()];
		for (int i = 0; i < playlists.size(); i++) {
			itemNames[i] = playlists.get(i).getName();
		}

		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Add to playlist");
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(itemNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int pos) {
				Playlist3 selectedPlaylist = playlists.get(pos);
				if (selectedPlaylist != null && video != null) {
					videoRepository.addToPlaylist(video, selectedPlaylist);
				}
			}
		});
		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel only refreshes the rows; no playlist changes.
				notifyDataSetChanged();
			}
		});
		dialogBuilder.setPositiveButton("New Playlist",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The picker's button closes the picker before this prompt appears.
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
		if (inputMethodManager != null) {
			// Forces the soft keyboard open so typing can start right away.
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					0);
		}
		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Trimmed, so a name of only spaces counts as empty and shows the failure toast.
				String playlistName = editText.getText().toString().trim();
				if (TextUtils.isEmpty(playlistName)) {
					Toast.makeText(context, "Fail! Playlist name is not null",
							Toast.LENGTH_SHORT).show();
				} else {
					// Looks up the trimmed name; only a null result creates the playlist, stores
					// it for an id, adds the video and sends a refresh broadcast.
					if (playlistRepository.getPlaylistById(playlistName) == null) {
						// create new
						Playlist3 playlist = new Playlist3();
						playlist.setName(playlistName);
						playlist.setId(playlistRepository.addPlaylist(playlist));
						videoRepository.addToPlaylist(video, playlist);
						context.sendBroadcast(new Intent(
								"com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					} else {
						Toast.makeText(context,
								"Fail! Playlist name is exists",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// No dismiss is needed here, since the picker's button already closed the picker.
		dialog = dialogBuilder.create();
		dialog.show();
	}
}

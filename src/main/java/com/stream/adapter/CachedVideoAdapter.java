/*
 * Shows a list of videos as small rows, marks each row whose video is fully downloaded, and gives
 * every row an options menu. The base adapter creates one ItemViewHolder per row: bindViews wires
 * the option button to this adapter, and bind fills the row. setVideos replaces the list and the
 * highlighted position. A click on a row's option button gets the video from the button's tag. It
 * then opens either the plain menu or the cached-file menu, based on the download setting, the
 * repository record and the file on disk. The menus and the playlist dialogs share one dialog
 * field, and file deletion runs on a worker thread that reports back through the handler.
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

import com.stream.activity.StreamActivity;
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

public class CachedVideoAdapter extends BaseMenuAdapter implements View.OnClickListener,AppConstants {
	private Context context;
	private ArrayList<EvlaLorYoutube> videos;
	private ImageLoader imageLoader;
	/**
	 * Row drawn in the app's red; only setVideos sets it, and a value outside 0..getCount()-1,
	 * such as -1, highlights no row.
	 */
	private int selectedIndex;
	/**
	 * Rebuilt before each use as DOWNLOAD_DIR + videoId + ".mp4"; for id abc it is DOWNLOAD_DIR
	 * followed by abc.mp4.
	 */
	private String cachedFilePath="";

	private PlaylistRepository playlistRepository;
	private AlertDialog.Builder dialogBuilder;
	/**
	 * The single dialog reference that every menu and picker here replaces in turn.
	 */
	private AlertDialog dialog;
	/**
	 * Loaded by showPlaylistPicker; the picker's click handler indexes into it, so it must stay in
	 * the same order as the names shown.
	 */
	private ArrayList<Playlist3> playlists;
	private VideoRepository videoRepository;
	private InputMethodManager inputMethodManager;

	public CachedVideoAdapter(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context, -1);
		videoRepository = new VideoRepository(context);
		inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistRepository = new PlaylistRepository(this.context);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the adapter can be attached before setVideos is
		// called.
		return getVideos() == null ? 0 : getVideos().size();
	}

	@Override
	public Object getItem(int position) {
		return getVideos().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change whenever the list is replaced.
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

			// Every row's button shares this adapter as its listener; onClick tells the rows apart
			// by the tag that bind sets.
			optionButton.setOnClickListener(CachedVideoAdapter.this);
		}

		@Override
		public void bind(int position) {
			EvlaLorYoutube item = getVideos().get(position);
			// Overwrites the item's fields with the matching entry from the activity before
			// drawing, so the row shows the activity's copy.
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
			// The tag carries the item itself, so onClick does not need the row position.
			optionButton.setTag(item);

			// Both colours are set on every bind because a recycled row keeps the colour of the
			// row it last showed.
			if (selectedIndex == position) {
				titleView.setTextColor(context.getResources().getColor(R.color.red_of_app));
				publisherView.setTextColor(context.getResources().getColor(R.color.red_of_app));
				viewCountView.setTextColor(context.getResources().getColor(R.color.red_of_app));
			} else {
				titleView.setTextColor(context.getResources().getColor(R.color.black));
				publisherView.setTextColor(context.getResources().getColor(R.color.black));
				viewCountView.setTextColor(context.getResources().getColor(R.color.black));
			}
			// The badge needs four things: a repository record, the file on disk, download status
			// 1, and download setting 1. With setting 0 it stays hidden.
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
					// Hidden when the file is missing or the status is not 1, which also resets
					// recycled rows.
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
	 * Stores the caller's list itself, not a copy, so later changes to it show on the next
	 * refresh.
	 */
	public void setVideos(ArrayList<EvlaLorYoutube> videos, int selectedIndex) {
		this.videos = videos;
		this.selectedIndex = selectedIndex;
		notifyDataSetChanged();
	}

	/**
	 * Casts the context, so the adapter must be built with a StreamActivity. The scan visits every
	 * entry, so with duplicate ids the last match wins.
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
		EvlaLorYoutube video = (EvlaLorYoutube) v.getTag();
		// Uses the same test as the badge. For example, a file on disk with status 0 still gets
		// the plain menu.
		if (SessionPrefs.getDownload(context) == 1) {
			EvlaLorYoutube localVideo = videoRepository.getVideoById(video.getVideoId());
			if (localVideo != null) {
				cachedFilePath =  DOWNLOAD_DIR + video.getVideoId() + ".mp4";
				File file = new File(cachedFilePath);
				if (file.exists() && localVideo.getDownloadStatus() ==1) {
					showCachedItemMenu(video);
				}else
				{
					showItemMenu(video);
				}

			}else{
				showItemMenu(video);
			}
			
		}else
		{
			showItemMenu(video);
		}
	}

	private void showItemMenu(final EvlaLorYoutube video) {
		// Array positions must match the switch cases below: 0 playlist, 1 favorite, 2 share, 3
		// ringtone page, 4 cancel.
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
					// After the favorite is stored, these two broadcasts tell other listeners to
					// refresh.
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

		// Closes any dialog still showing before the shared reference is replaced, so the old one
		// is not left open with nothing pointing to it.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}

	private void showCachedItemMenu(final EvlaLorYoutube video) {
		// "Delete cached file" sits at index 2, which moves share, ringtone and cancel to cases 3,
		// 4 and 5.
		String[] itemTexts = new String[] { "Add to playlist",
				"Add to favorites", "Delete cached file","Share this video","Download Ringtone",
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
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent(
							"com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 2:
					deleteCachedFile(video);
					break;
				case 3:
					AppUtils.shareLink(context,"https://www.youtube.com/watch?v="+ video.getVideoId());
					break;
				case 4:
					AppUtils.openUrl(context, "http://app.toneshub.com/?cid=YOUR_CID&artist=Artist+Name&song=Song+Title");
					break;
				case 5:
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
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
	
	//xoa file cache
	private void deleteCachedFile(final EvlaLorYoutube video){
		// Runs on a new thread. If there is no repository record, nothing happens, not even the
		// file delete. Otherwise the order is: delete the record, broadcast a reload, delete the
		// file, then post message 5.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				EvlaLorYoutube localVideo = videoRepository.getVideoById(video.getVideoId());
				if(localVideo !=null){
					videoRepository.deleteVideo(localVideo);
					context.sendBroadcast(new Intent("action.reload.playlist"));
			        FileUtils.deleteFile(DOWNLOAD_DIR + video.getVideoId() + ".mp4");
			        handler.sendEmptyMessage(5);
			}
			}
		}).start();
	}

	private void showPlaylistPicker(final EvlaLorYoutube video) {
		// Re-read on every open; the names array follows the same order, so the pos passed to the
		// click handler selects the matching Playlist3.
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
				// Cancel only refreshes the rows; no playlist is changed.
				notifyDataSetChanged();
			}
		});
		dialogBuilder.setPositiveButton("New Playlist",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// AlertDialog buttons close their dialog on click, so the picker is
						// already gone when the name prompt opens.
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
			// Forces the soft keyboard up so the user can type the name at once.
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					0);
		}
		// A null listener means Cancel just closes the prompt.
		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The name is trimmed first, so a name of only spaces is rejected like an empty
				// one.
				String playlistName = editText.getText().toString().trim();
				if (TextUtils.isEmpty(playlistName)) {
					Toast.makeText(context, "Fail! Playlist name is not null",
							Toast.LENGTH_SHORT).show();
				} else {
					// The trimmed name is passed to getPlaylistById. Only a null result creates
					// the playlist; its id comes from addPlaylist before the video is added.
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
		dialog = dialogBuilder.create();
		dialog.show();
	}
	
	/**
	 * Bound to the looper of the thread that builds the adapter; the deletion worker posts here so
	 * its toast runs on that thread. Every message counts as handled.
	 */
	private Handler handler = new Handler(new Handler.Callback() { 
		
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == 5){ 
				Toast.makeText(context, "This cached file has been deleted" , Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	});
}

/*
 * Backs a list of video rows: each row shows a thumbnail, title, publisher, view count, duration
 * and a cached badge, and its option button opens a menu of actions on that video. setVideos
 * supplies the list. bind first refreshes each video from the hosting activity's videoList, then
 * fills the row. A click checks the download setting, the repository record and the local .mp4 to
 * choose between a plain menu and one that adds cached-file deletion. The menus, the playlist
 * picker and the new-playlist prompt share the single dialog and dialogBuilder fields, so each new
 * dialog replaces the last.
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

/**
 * Implements AppConstants to read DOWNLOAD_DIR directly. One adapter instance listens to every
 * row's option button, and the video arrives through the button's tag.
 */
public class VideoAdapter extends BaseMenuAdapter implements View.OnClickListener,AppConstants{
	private InputMethodManager inputMethodManager;
	private PlaylistRepository playlistRepository;
	private VideoRepository videoRepository;
	private ImageLoader imageLoader;
	private ArrayList<EvlaLorYoutube> videos;
	private ArrayList<Playlist3> playlists;
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	private Context context;
	/**
	 * bind and onClick both rebuild this from DOWNLOAD_DIR and the video id before each use, so it
	 * holds the path of whichever row was last bound or clicked.
	 */
	private String cachedFilePath="";

	public VideoAdapter(Context context) {
		this.context=context;
		this.imageLoader = new ImageLoader(context,-1);
		this.videoRepository = new VideoRepository(context);
		this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		this.playlistRepository = new PlaylistRepository(context);

	}

	@Override
	public int getCount() {
		// A null list counts as empty, so rows are only requested after setVideos has supplied a
		// list.
		return getVideos()==null?0:getVideos().size();
	}
	
	

	@Override
	public Object getItem(int position) {
		return getVideos().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever setVideos replaces or reorders the list.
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
	
	private class ViewHolder implements BaseMenuAdapter.ViewHolder{
    	ImageView thumbImage;
    	TextView titleView;
    	TextView publisherView;
    	TextView viewCountView;
    	TextView durationView;
        ImageView optionButton;
        TextView cachedView;
    	
		@Override
		public void bindViews(View rootView) {
			optionButton = (ImageView) rootView.findViewById(R.id.btnOption);
			thumbImage = ( ImageView) rootView.findViewById(R.id.imageThumb);
			titleView = (TextView) rootView.findViewById(R.id.tvTitle);
			publisherView = (TextView) rootView.findViewById(R.id.tvPublisher);
	     	viewCountView = (TextView) rootView.findViewById(R.id.tvViewCount);
	     	durationView = (TextView) rootView.findViewById(R.id.tvDuration);
	     	cachedView=(TextView) rootView.findViewById(R.id.tvCached);
	     	// Every row shares this adapter as listener; bind stores the row's video in the tag
	     	// that onClick reads back.
	     	optionButton.setOnClickListener(VideoAdapter.this);
		}

		@Override
		public void bind(int position) {
			EvlaLorYoutube video = getVideos().get(position);
			// Runs before any field is read, so the row shows the activity's saved copy of this
			// video when one exists.
			updateFromActivity(video);
			// The thumbnail URL is built from the video id on YouTube's image host, e.g. id abc
			// gives .../vi/abc/mqdefault.jpg.
			imageLoader.displayImage(String.format("http://i1.ytimg.com/vi/%s/mqdefault.jpg", video.getVideoId()), thumbImage,false);
			titleView.setText(video.getTitle());
			publisherView.setText(video.getPublisher());
	     	viewCountView.setText(AppUtils.formatCount(video.getViewCount())+" views");
	     	durationView.setText(TimeUtils.formatTime(video.getDuration()));
	        optionButton.setTag(video);

	        // The badge shows only when the repository has the video, its download status is 1,
	        // the .mp4 exists and the download setting is 1; a file on disk whose record has
	        // status 0 hides it.
	        cachedFilePath=DOWNLOAD_DIR + video.getVideoId() + ".mp4";
	        File file=new File(cachedFilePath);
	        EvlaLorYoutube cachedVideo=videoRepository.getVideoById(video.getVideoId());
	        if(cachedVideo!=null){
	        	if(file.exists()&&cachedVideo.getDownloadStatus()==1){
	        		if(SessionPrefs.getDownload(context)==0) {
		        		cachedView.setVisibility(View.GONE);
		        	}else if(SessionPrefs.getDownload(context)==1) {
		        		cachedView.setVisibility(View.VISIBLE);
		        	}
	        	}else{
	        		cachedView.setVisibility(View.GONE);
	        	}
	        }else{
	        	cachedView.setVisibility(View.GONE);
	        }
	     	
		}
		
	}

	public ArrayList<EvlaLorYoutube> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<EvlaLorYoutube> videos) {
		this.videos = videos;
		// Keeps this list reference rather than a copy and redraws the rows.
		notifyDataSetChanged();
	}

	/**
	 * Requires the context to be a MainStreamActivity, or the cast throws. Each entry with the
	 * same id is copied in turn, so with duplicates the last match wins. The passed video changes
	 * in place, and so does the adapter's list entry.
	 */
	private void updateFromActivity(EvlaLorYoutube video) {
		List<EvlaLorYoutube> savedVideos= ((MainStreamActivity)context).videoList;
		if(savedVideos!=null&&savedVideos.size()>0){
			for(int i=0;i<savedVideos.size();i++){
				EvlaLorYoutube savedVideo=savedVideos.get(i);
				if(savedVideo.getVideoId().equals(video.getVideoId())){
					video.copyFrom(savedVideo);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		final EvlaLorYoutube video = (EvlaLorYoutube) v.getTag();
		// The cached menu needs all of these: the setting on, a repository record, and the file
		// present with download status 1. Any other case falls back to the plain menu.
		if(SessionPrefs.getDownload(context)==1) {
			EvlaLorYoutube foundVideo=videoRepository.getVideoById(video.getVideoId());
			if(foundVideo!=null){
				cachedFilePath=DOWNLOAD_DIR + video.getVideoId() + ".mp4";
				File file = new File(cachedFilePath);
				if(file.exists()&&foundVideo.getDownloadStatus()==1){
					showCachedOptionsDialog(video);	
				}else{
					showOptionsDialog(video);
				}
			}else{
				showOptionsDialog(video);
			}
		}else{
			showOptionsDialog(video);
		}
	}
	private void showOptionsDialog(final EvlaLorYoutube  video) {
		// The switch indices below follow this array order, and which is the tapped index.
		final String items [] = { "Add to playlist", "Delete from favorites", "Delete all favorites","Share this video","Download Ringtone", "Cancel" };
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					showAddToPlaylistDialog(video);
					break;

				// Both broadcasts let other screens refresh bookmarks and local playlists after
				// the change.
				case 1:
					videoRepository.removeFromFavorites(video);
					context.sendBroadcast(new Intent("com.hteck.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 2:
					videoRepository.resetHistory();
					context.sendBroadcast(new Intent("com.hteck.playermusic.action.BOOK_MARK"));
					context.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					break;
				case 3:
					  // Shares a YouTube watch link built from the video id.
					  String url = "https://www.youtube.com/watch?v=" + video.getVideoId();
					 AppUtils.shareLink(context, url);
					break;
				case 4:
					AppUtils.openUrl(context,"http://app.toneshub.com/?cid=YOUR_CID&artist=Artist+Name&song=Song+Title");
					break;
				case 5:
					// Cancel closes the dialog held in the field if it is still showing.
					if (VideoAdapter.this.dialog != null && VideoAdapter.this.dialog.isShowing()) {
						VideoAdapter.this.dialog.dismiss();
					}
					break;
				default:
					break;
				}
			}
		});
		// Closes any dialog still on screen before the field is replaced, so the field refers to
		// the visible dialog.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}
	
	private void showCachedOptionsDialog(final EvlaLorYoutube  video) {
		// This is the plain menu with Delete cached file inserted at index 2, which moves every
		// later action down one. Delete all favorites is 3 here but 2 in the plain menu, and
		// Cancel is 6 rather than 5.
		final String items[] = { "Add to playlist", "Delete from favorites","Delete cached file", "Delete all favorites","Share this video","Download Ringtone", "Cancel" };
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					showAddToPlaylistDialog(video);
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
					  String url = "https://www.youtube.com/watch?v=" + video.getVideoId();
					 AppUtils.shareLink(context, url);
					break;
				case 5:
					AppUtils.openUrl(context,"http://app.toneshub.com/?cid=YOUR_CID&artist=Artist+Name&song=Song+Title");
					break;
					case 6:
					if (VideoAdapter.this.dialog != null && VideoAdapter.this.dialog.isShowing()) {
						VideoAdapter.this.dialog.dismiss();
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
		// The repository lookup, record deletion and file removal run off the calling thread. When
		// no record is found, nothing is deleted and no toast or broadcast follows.
		new Thread(new Runnable() {
			@Override
			public void run() {
				EvlaLorYoutube foundVideo = videoRepository.getVideoById(video.getVideoId());
				if (foundVideo != null) {
					videoRepository.deleteVideo(foundVideo);
					String fileName = DOWNLOAD_DIR + video.getVideoId() + ".mp4";
					FileUtils.deleteFile(fileName);
					// The toast goes through the handler with message 5 rather than being made
					// here on the worker thread.
					handler.sendEmptyMessage(5);
					// Sent after the file is removed, so receivers that reload the playlist no
					// longer find it.
					context.sendBroadcast(new Intent("action.reload.playlist"));
				}
			}
		}).start();
	}

	// Shows the deletion toast on the thread that created the adapter
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Only code 5, which deleteCachedFile posts, shows a toast; every message is reported
			// as handled.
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

	private void showAddToPlaylistDialog(final EvlaLorYoutube video) {
		// Reloaded on each call and kept in the field, so the item listener's which indexes the
		// same list the names came from. With no playlists, the dialog shows only its two buttons.
		playlists = playlistRepository.getAllPlaylists();
		String items[] = new String[playlists.size()];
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
				final Playlist3 playlist = playlists.get(which);
				if (playlist != null) {
					if (video != null) {
						videoRepository.addToPlaylist(video, playlist);
					}
				}
			}
		});
		// Cancel only redraws the list and saves nothing.
		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				VideoAdapter.this.notifyDataSetChanged();
			}
		});
		// New Playlist hands the same video on to the name prompt.
		dialogBuilder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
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
		// The keyboard is forced open before the dialog is created, so the field can be typed into
		// at once.
		input.requestFocus();
		if (inputMethodManager != null) {
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		dialogBuilder.setNegativeButton("Cancel", null);
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The input is trimmed, so a name of only spaces counts as empty and gets the
				// not-null toast.
				String playlistName = input.getText().toString().trim();
				if (!TextUtils.isEmpty(playlistName)) {
					// The existing-playlist check passes the name to getPlaylistById, and a
					// playlist is created only when that returns null.
					Playlist3 existingPlaylist = playlistRepository.getPlaylistById(playlistName);
					if (existingPlaylist == null) {
						Playlist3 playlist = new Playlist3();
						playlist.setName(playlistName);
						// The value addPlaylist returns becomes the playlist's id before the video
						// is added, so addToPlaylist receives a playlist carrying that id.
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

/*
 * Shows a list of videos in full-width rows whose thumbnail height is scaled from the screen
 * width. Each row also has title, publisher, view count, duration and an options button, and the
 * user can add a video to playlists. A view holder fills each row after refreshing the video from
 * the host activity's list. The options button opens a menu; its first choice opens a picker of
 * stored playlists, whose positive button opens a dialog for naming a new playlist. The builder,
 * the dialog and the playlist snapshot are fields shared by these three dialogs, so each new
 * dialog replaces the last one in the dialog field.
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

public  class VideoListAdapter extends BaseMenuAdapter implements View.OnClickListener {
	private ImageLoader imageLoader;
	/**
	 * Only used to force the soft keyboard up for the new-playlist name field; when null, that
	 * step is skipped.
	 */
	private InputMethodManager inputMethodManager;
	/**
	 * Backing list, null until setVideos is called. getCount treats null as empty, while getItem
	 * and bind assume a position below getCount().
	 */
	private ArrayList<EvlaLorYoutube> videos;
	private Context context;
	private AlertDialog.Builder dialogBuilder;
    /**
     * Last dialog shown, whether menu, picker or name entry.
     */
    private AlertDialog dialog;
    private PlaylistRepository playlistRepository;
    private VideoRepository videoRepository;
	/**
	 * Playlists read when the picker last opened; the picker's click handler indexes into this
	 * list.
	 */
	private ArrayList<Playlist3> playlists;
	/**
	 * The context must be a ViralMainActivity, since bind casts it to reach that activity's video
	 * list.
	 */
	public VideoListAdapter(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context,-1);
		videoRepository = new VideoRepository(this.context);
		inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
		playlistRepository = new PlaylistRepository(this.context);
		
	}
	
	@Override
	public int getCount() {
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
		// Keeps the given reference, not a copy, and redraws. Passing null shows an empty list.
		this.videos = videos;
		notifyDataSetChanged();
	}
	
	/**
	 * Appends into the list handed to setVideos, so the caller's list changes as well. It does
	 * nothing while no list is set, and videos2 must not be null because addAll would throw on it.
	 */
	public void addVideos(List<EvlaLorYoutube> videos2) {
		if(this.videos != null){
		   this.videos.addAll(videos2);
		   notifyDataSetChanged();
		}
	}
	/*set list video from another screen*/
	private void syncWithActivityList(EvlaLorYoutube video){
		// Every activity entry whose video id matches is copied into the row's object in place, so
		// with duplicates the last one wins. A null or empty list leaves the video unchanged.
		List<EvlaLorYoutube> list = ((ViralMainActivity)context).videos;
		if(list == null || list.size() <= 0 ) return;
		for(int i = 0;i<list.size();i++){
			EvlaLorYoutube evlaLorYoutube = list.get(i);
			if(evlaLorYoutube.getVideoId().equals(video.getVideoId())){
				video.copyFrom(evlaLorYoutube);
			}
		}
	}
	
	/**
	 * Views of one reused row. bindViews runs once per new row view; bind runs for each position
	 * that row displays.
	 */
	private class VideoViewHolder implements  ViewHolder{
		ImageView optionButton;
		ImageView thumbView;
		TextView titleView;
		TextView publisherView;
		TextView viewCountView;
		TextView durationView;
		
		@Override
		public void bindViews(View convertView) {
			optionButton = (ImageView) convertView.findViewById(R.id.btnOption);
			thumbView = (ImageView) convertView.findViewById(R.id.imageThumb);
			titleView = (TextView) convertView.findViewById(R.id.tvTitle);
			publisherView = (TextView) convertView.findViewById(R.id.tvPublisher);
			viewCountView = (TextView) convertView.findViewById(R.id.tvViewCount);
			durationView = (TextView) convertView.findViewById(R.id.tvDuration);
			// All rows share this adapter as listener; the video travels in the button tag.
			optionButton.setOnClickListener(VideoListAdapter.this);
		}

		@Override
		public void bind(int position) {
			// thumbnail height follows the screen width in a 32:18 ratio
			thumbView.getLayoutParams().height = ScreenUtils.getScreenWidth(context)/32*18; 
			EvlaLorYoutube  video = getVideos().get(position);	
			// Done before the fields are read, so the row shows the activity's copy of the video.
			syncWithActivityList(video);
			imageLoader.displayImage(String.format("http://i1.ytimg.com/vi/%s/mqdefault.jpg", video.getVideoId()), thumbView,false);
			titleView.setText(video.getTitle());
			publisherView.setText(video.getPublisher());
			viewCountView.setText(AppUtils.formatCount(video.getViewCount()) + " views");
			durationView.setText(TimeUtils.formatTime(video.getDuration())); 	
		    // Set again on each bind because reused rows change video.
		    optionButton.setTag(video);
		}
	}

	

	@Override
	public void onClick(View v) {
		// The tag holds the video that bind stored on this button.
		EvlaLorYoutube selectedVideo = (EvlaLorYoutube)v.getTag();
		showOptionsDialog(selectedVideo);
	}
	
	private void showOptionsDialog(final EvlaLorYoutube video){
			// Cases 0 to 4 below follow this array's order, so the labels and cases must be kept
			// aligned.
			final String[] options = {"Add to playlist" ,"Add to favorites","Share this video","Download Ringtone" ,"Cancel"};
	        dialogBuilder = new AlertDialog.Builder(context);
	        dialogBuilder.setTitle(video.getTitle());
	        dialogBuilder.setCancelable(true);
	        dialogBuilder.setIcon(R.drawable.ic_launcher);
	        dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	switch (which){
					   case 0:
						   // Opens the playlist picker in place of this menu.
						   showPlaylistDialog(video);
					    break;
					   case 1:
						   // Saves the favorite, then sends a bookmark broadcast and a playlist
						   // refresh broadcast.
						   videoRepository.addToFavorites(video);
						   context.sendBroadcast(new Intent("com.hteck.playermusic.action.BOOK_MARK"));
						   context.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					    break;
					   case 2:
						   // The link is built from the video id alone.
						   AppUtils.shareLink(context,"https://www.youtube.com/watch?v="+video.getVideoId()); 
						   break;
					   case 3:
						   // The address opened is fixed and ignores the selected video.
						   AppUtils.openUrl(context,"http://app.toneshub.com/?cid=YOUR_CID&artist=Artist+Name&song=Song+Title");
						   break;
					   case 4:
						   // The field holds this menu dialog, since it is assigned below before
						   // any item can be picked.
						   if (VideoListAdapter.this.dialog != null && VideoListAdapter.this.dialog.isShowing()) {
								VideoListAdapter.this.dialog.dismiss();
							}
					      break;
					   }
	             }
	        });
					
				// Only one dialog stays on screen: an older one still showing is closed first.
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
			dialog = dialogBuilder.create(); 	     		
			dialog.show();
   }
	
	
	private  void showPlaylistDialog(final EvlaLorYoutube video) {
		// Fetched fresh on each open, so new playlists show up. The name array keeps the same
		// order, letting a clicked index map back to its Playlist3. An empty result leaves only
		// the Cancel and New Playlist buttons.
		playlists = playlistRepository.getAllPlaylists();
		String[] playlistNames = new String[playlists.size()];
		for(int i =0;i<playlists.size();i++){
			playlistNames[i] = playlists.get(i).getName();
		}
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Add to playlist");
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(playlistNames,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				               // Uses the snapshot from when this picker opened. The null checks
				               // skip the add if the entry or the video is missing.
				               Playlist3 playlist = playlists.get(which);
						       if(playlist != null && video != null){
								     videoRepository.addToPlaylist(video,playlist);
						       }
				     }
		});
		
		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	 // Cancel just redraws the rows.
	        	 notifyDataSetChanged();
	        }
	    });
		dialogBuilder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	// Leads to naming a new playlist for the same video.
	        	showNewPlaylistDialog(video);
	        }
	    });
		
		// Closes the menu if still showing before the picker takes the dialog field.
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		dialog = dialogBuilder.create(); 	     		
		dialog.show();
	}
	
	private void showNewPlaylistDialog(final EvlaLorYoutube video){
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("Enter new playlist name");
	    // This field is the dialog's only content; it is read only when Ok is pressed.
	    final EditText editText = new EditText(context);
	    dialogBuilder.setView(editText);
	    editText.requestFocus();
	    if(inputMethodManager !=null){
        	// SHOW_FORCED brings up the keyboard immediately, before the dialog appears, so typing
        	// can start at once.
        	inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	    }
	    // A null listener lets Cancel simply close the dialog.
	    dialogBuilder.setNegativeButton("Cancel", null);
	    dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            // Trimming makes blank input count as empty; for example, "  Jazz  " is stored as
	            // "Jazz".
	            String value = editText.getText().toString().trim();
	            if(!TextUtils.isEmpty(value)){
	            	// The typed text goes to getPlaylistById; a non-null result ends with a
	            	// failure toast and nothing is created.
	            	Playlist3 existingPlaylist = playlistRepository.getPlaylistById(value);
	            	if(existingPlaylist == null){
	            		Playlist3 playlist = new Playlist3();
		            	playlist.setName(value);
		            	// addPlaylist's returned id goes onto the object before the video is
		            	// linked, so addToPlaylist sees that id.
		            	playlist.setId(playlistRepository.addPlaylist(playlist));
		            	videoRepository.addToPlaylist(video, playlist);
		            	// Only the creation branch sends the refresh broadcast.
		            	context.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
	            	}else {
	            		Toast.makeText(context, "Fail! Playlist name is exists",Toast.LENGTH_SHORT).show();
					}
	            }else 
	            	Toast.makeText(context, "Fail! Playlist name is not null",Toast.LENGTH_SHORT).show();
	        }
	    });
	    // The field is overwritten without a dismiss check; the picker was already closed by its
	    // button press.
	    dialog = dialogBuilder.create(); 	     		
		dialog.show();
	}
	
}

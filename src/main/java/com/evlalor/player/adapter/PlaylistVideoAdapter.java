/*
 * Shows the videos of one playlist as list rows with thumbnail, title, publisher, view count,
 * duration and an options button. The base class gets the row layout id and a new holder from
 * createViewHolder; the holder finds its views in bindViews and fills them in bind, after first
 * refreshing the video from the host activity's list. Every options button shares this adapter as
 * its click listener and carries its row's video as a tag. A click opens a menu dialog whose
 * choices call the video repository and send broadcasts, share a link, or open a web page.
 */
package com.evlalor.player.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlalor.player.ViralMainActivity;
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

public  class PlaylistVideoAdapter extends BaseMenuAdapter implements View.OnClickListener {
	private ImageLoader imageLoader;
	/**
	 * Backing list, null until setVideos is called. getCount treats null as empty, but getItem and
	 * bind expect a position below getCount().
	 */
	private ArrayList<EvlaLorYoutube> videos;
	private Context context;
	private AlertDialog.Builder dialogBuilder;
    /**
     * Last menu dialog created. It is kept so a newer menu can close an older one that is still
     * showing, and so the Cancel choice can close it.
     */
    private AlertDialog dialog;
    private VideoRepository videoRepository;
    /**
     * Playlist this adapter lists. It is passed to the repository when the first menu choice is
     * taken.
     */
    private Playlist3 playlist;
	/**
	 * The context must be a ViralMainActivity, because bind casts it to read that activity's video
	 * list.
	 */
	public PlaylistVideoAdapter(Context context,Playlist3 playlist) {
		this.context = context;
		this.playlist = playlist;
		imageLoader = new ImageLoader(context,-1);
		videoRepository = new VideoRepository(this.context);	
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
		return new PlaylistViewHolder();
	}
	
	public ArrayList<EvlaLorYoutube> getVideos() {
		return videos;
	}
	
	public void setVideos(ArrayList<EvlaLorYoutube> videos) {
		// Stores the reference, not a copy, then redraws. Passing null shows an empty list.
		this.videos = videos;
		notifyDataSetChanged();
	}
	
	/*set list video from another screen*/
	private void syncWithActivityList(EvlaLorYoutube video){
		// Checks every entry of the activity list and copies any entry with the same video id into
		// the row's object in place. With duplicate ids the last match wins; a null or empty list
		// leaves the video unchanged.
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
	 * Holds the views of one reused row. bindViews runs once per new row view, and bind runs for
	 * every position shown in it.
	 */
	private class PlaylistViewHolder implements  ViewHolder{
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
			// All rows share one listener, so the row's video has to travel in the button tag set
			// by bind.
			optionButton.setOnClickListener(PlaylistVideoAdapter.this);
		}

		@Override
		public void bind(int position) {
			// thumbnail height follows the screen width in a 32:18 ratio
			thumbView.getLayoutParams().height = ScreenUtils.getScreenWidth(context)/32*18; 
			EvlaLorYoutube  video = getVideos().get(position);	
			// Runs before any text is set, so the row shows the activity's copy of the video's
			// fields.
			syncWithActivityList(video);
			imageLoader.displayImage(String.format("http://i1.ytimg.com/vi/%s/mqdefault.jpg", video.getVideoId()), thumbView,false);
			titleView.setText(video.getTitle());
			publisherView.setText(video.getPublisher());
			viewCountView.setText(AppUtils.formatCount(video.getViewCount()) + " views");
			durationView.setText(TimeUtils.formatTime(video.getDuration())); 	
		    // Set again on each bind because row views are reused for other positions.
		    optionButton.setTag(video);
		}
	}

	

	@Override
	public void onClick(View v) {
		// The tag holds the video that bind stored for this button's row.
		EvlaLorYoutube selectedVideo = (EvlaLorYoutube)v.getTag();
		showPlaylistItemDialog(selectedVideo);
	}
	
	
	private void showPlaylistItemDialog(final EvlaLorYoutube video){
			// The switch below picks by index 0 to 4, so the order of these labels must match the
			// order of the cases.
			final String[] options = {"Delete from playlist" ,"Add to favorites","Share this video","Download Ringtone" ,"Cancel"};
	        dialogBuilder = new AlertDialog.Builder(context);
	        dialogBuilder.setTitle(video.getTitle());
	        dialogBuilder.setCancelable(true);
	        dialogBuilder.setIcon(R.drawable.ic_launcher);
	        dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	switch (which){
					   case 0:
						   // Passes the video and this adapter's playlist to linkVideoToPlaylist,
						   // then broadcasts a local playlist refresh action.
						   videoRepository.linkVideoToPlaylist(video,playlist);
						   context.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					    break;
					   case 1:
						   // Stores the favorite, then sends a bookmark broadcast and a playlist
						   // refresh broadcast.
						   videoRepository.addToFavorites(video);
						   context.sendBroadcast(new Intent("com.hteck.playermusic.action.BOOK_MARK"));
						   context.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
					    break;
					   case 2:
						   // The shared link is built from the video id alone.
						   AppUtils.shareLink(context,"https://www.youtube.com/watch?v="+video.getVideoId()); 
						   break;
					   case 3:
						   // Opens a fixed address that does not depend on the selected video.
						   AppUtils.openUrl(context,"http://app.toneshub.com/?cid=YOUR_CID&artist=Artist+Name&song=Song+Title");
						   break;
					   case 4:
						   // At this point the field refers to this menu dialog itself, since it
						   // is assigned below before the user can pick.
						   if (PlaylistVideoAdapter.this.dialog != null && PlaylistVideoAdapter.this.dialog.isShowing()) {
								PlaylistVideoAdapter.this.dialog.dismiss();
							}
					      break;
					   }
	             }
	        });
					
				// Closes a previous menu still on screen so only one shows at a time; the field
				// then points to the new dialog.
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
			dialog = dialogBuilder.create(); 	     		
			dialog.show(); 
   }
	
}

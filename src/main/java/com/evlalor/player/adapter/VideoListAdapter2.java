/*
 * Fills a list with full-size video rows whose thumbnail height is scaled to the screen width, and
 * runs the dialogs for acting on one video. Each bind first copies state from the matching entry
 * in the hosting main activity's list, then fills the row and tags its option button with the
 * video. The button opens a menu whose choices call VideoRepository, send broadcast intents or
 * open links. The playlist choice leads to a picker of stored playlists and from there to a prompt
 * that creates a named playlist holding the video. One shared dialog field tracks the latest
 * dialog, and the menu and picker dismiss it if it is still showing.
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

public class VideoListAdapter2 extends BaseMenuAdapter implements View.OnClickListener {

    private Context context;
    private ArrayList<EvlaLorYoutube> videos;
    private ImageLoader imageLoader;
    private VideoRepository videoRepository;
    private PlaylistRepository playlistRepository;

    /**
     * Rebuilt by each show method; only the latest dialog's builder is kept.
     */
    private AlertDialog.Builder optionsDialogBuilder;
    /**
     * The single tracked dialog, replaced by every show method.
     */
    private AlertDialog dialog;
    /**
     * Kept so the picker's item listener resolves a tapped index against the same list that
     * produced the names.
     */
    private ArrayList<Playlist3> playlists;
    private InputMethodManager inputMethodManager;

    /**
     * Binding casts the context to ViralMainActivity, so the adapter must be created with that
     * activity.
     */
    public VideoListAdapter2(Context context) {
        this.context = context;
        imageLoader = new ImageLoader(context, -1);
        videoRepository = new VideoRepository(context);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        playlistRepository = new PlaylistRepository(context);
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, letting the adapter be attached before setVideos runs.
        return getVideos() == null ? 0 : getVideos().size();
    }

    @Override
    public Object getItem(int position) {
        // Assumes the list is set; a null list throws here, unlike in getCount.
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
        // Holds the given list itself and redraws all rows.
        notifyDataSetChanged();
    }

    private class VideoViewHolder implements ViewHolder {
        ImageView thumbImage;
        ImageView optionButton;
        TextView titleView;
        TextView publisherView;
        TextView viewCountView;
        TextView durationView;

        @Override
        public void bindViews(View layout) {
            optionButton = (ImageView) layout.findViewById(R.id.btnOption);
            thumbImage = (ImageView) layout.findViewById(R.id.imageThumb);
            titleView = (TextView) layout.findViewById(R.id.tvTitle);
            publisherView = (TextView) layout.findViewById(R.id.tvPublisher);
            viewCountView = (TextView) layout.findViewById(R.id.tvViewCount);
            durationView = (TextView) layout.findViewById(R.id.tvDuration);
            // One listener serves all rows; the video comes from the button's tag.
            optionButton.setOnClickListener(VideoListAdapter2.this);
        }

        @Override
        public void bind(int itemPos) {
            // Integer division keeps a 32:18 ratio, for example a 1080 pixel wide screen gives
            // 1080 / 32 = 33 and 33 * 18 = 594 pixels of height.
            thumbImage.getLayoutParams().height = ScreenUtils.getScreenWidth(context) / 32 * 18;
            EvlaLorYoutube video = getVideos().get(itemPos);
            // Done before reading the video so the row reflects the activity's state; the list
            // entry itself is changed.
            syncWithActivity(video);
            imageLoader.displayImage(String.format("http://i1.ytimg.com/vi/%s/mqdefault.jpg", video.getVideoId()), thumbImage, false);
            titleView.setText(video.getTitle());
            publisherView.setText(video.getPublisher());
            viewCountView.setText(AppUtils.formatCount(video.getViewCount()) + " views");
            durationView.setText(TimeUtils.formatTime(video.getDuration()));
            // Reset on every bind since reused row views would otherwise point at an earlier
            // video.
            optionButton.setTag(video);
        }
    }

    // Copies the state of the matching video held by the main activity
    // into the given video.
    private void syncWithActivity(EvlaLorYoutube video) {
        List<EvlaLorYoutube> savedVideos = ((ViralMainActivity) context).videos;
        if (savedVideos != null && savedVideos.size() > 0) {
            for (int i = 0; i < savedVideos.size(); i++) {
                EvlaLorYoutube savedVideo = savedVideos.get(i);
                // Ids are compared for every saved entry without breaking, so with repeated ids
                // the last match is copied.
                if (savedVideo.getVideoId().equals(video.getVideoId())) {
                    video.copyFrom(savedVideo);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
    	// Reads back the video stored by bind, so the menu targets the tapped row.
    	showOptionsDialog((EvlaLorYoutube) v.getTag());
    }

    private void showOptionsDialog(final EvlaLorYoutube video) {
		final String[] menu = { 
				"Add to playlist",
				"Add to favorite",
				"Delete from history",
				"Delete all history",
				"Share this video",
				"Download Ringtone",
				"Cancel" };

		optionsDialogBuilder = new AlertDialog.Builder(context);
		optionsDialogBuilder.setTitle(video.getTitle());
		optionsDialogBuilder.setCancelable(true);
		optionsDialogBuilder.setIcon(R.drawable.ic_launcher);
		optionsDialogBuilder.setItems(menu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes menu, so the string order above and these cases must change
				// together.
				switch (which) {
				case 0:
					// add to playlist
					showPlaylistDialog(video);
					break;
				case 1:
					//add to favorite
					videoRepository.addToFavorites(video);
			    	// Lets any registered receivers refresh bookmark and local playlist views once
			    	// the favorite is stored.
			    	context.sendBroadcast (new Intent("com.hteck.playermusic.action.BOOK_MARK"));      	
			    	context.sendBroadcast (new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));      	
					break;
				case 2:
					// delete from history
					videoRepository.addToQueueFront(video);
			    	// Sent after addToQueueFront so history and local playlist views reload,
			    	// followed by a confirming toast.
			    	context.sendBroadcast (new Intent("com.hteck.playermusic.action.UPDATE_HISTORY"));      	
			    	context.sendBroadcast (new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));      	
					
			    	Toast.makeText(context, "This video is removed from history", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					// delete all history
					videoRepository.resetQueue();
			    	// Same pair of broadcasts as the single-video case, sent once resetQueue has
			    	// run.
			    	context.sendBroadcast (new Intent("com.hteck.playermusic.action.UPDATE_HISTORY"));      	
			    	context.sendBroadcast (new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));      	
					
			    	Toast.makeText(context, "Clear all history", Toast.LENGTH_SHORT).show();
					break;
				case 4:
					// share this video
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
					break;
				case 5:
					// download ringtone
					AppUtils.openUrl(context,"http://app.toneshub.com/?cid=CLIENT_ID&artist=Artist+Name&song=Song+Title");
					break;
				case 6:
					// cancel
					if (VideoListAdapter2.this.dialog != null && VideoListAdapter2.this.dialog.isShowing())
						VideoListAdapter2.this.dialog.dismiss();
					break;
				}				
			}
		});
		// Dismissing a still-showing dialog before the field is overwritten keeps one tracked
		// dialog open at a time.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		dialog = optionsDialogBuilder.create();
		dialog.show();
	}

	// =================================================================
	// Add Playlist
	// =================================================================
	private void showPlaylistDialog(final EvlaLorYoutube video) {

		// Fetched again each time so newly created playlists appear in the picker.
		playlists = playlistRepository.getAllPlaylists();
		// An empty playlist list gives an empty array, leaving only the two buttons in the dialog.
		String[] playlistNames = new String[playlists.size()];
		for (int i = 0; i < playlists.size(); i++) {
			playlistNames[i] = playlists.get(i).getName();
		}

		optionsDialogBuilder = new AlertDialog.Builder(context);
		optionsDialogBuilder.setTitle("Add to playlist");
		optionsDialogBuilder.setCancelable(true);
		optionsDialogBuilder.setIcon(R.drawable.ic_launcher);
		optionsDialogBuilder.setItems(playlistNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// add the video to the selected playlist
				Playlist3 playlist = playlists.get(which);

				if (playlist != null && video != null)
					videoRepository.addToPlaylist(video, playlist);
			}
		});

		// Nothing is stored on Cancel; the rows are only redrawn.
		optionsDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// refresh the list
						VideoListAdapter2.this.notifyDataSetChanged();

					}
				});

		// Pressing an AlertDialog button closes the picker before the prompt appears.
		optionsDialogBuilder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ask for a new playlist name
				showNewPlaylistDialog(video);
			}
		});

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = optionsDialogBuilder.create();
		dialog.show();

	}

	private void showNewPlaylistDialog(final EvlaLorYoutube video) {

		optionsDialogBuilder = new AlertDialog.Builder(context);

		optionsDialogBuilder.setTitle("Enter new playlist name");
		// The prompt's only content; its text is read when Ok is pressed.
		final EditText editText = new EditText(context);

		optionsDialogBuilder.setView(editText);
		editText.requestFocus();

		if (inputMethodManager != null) {
			// Forces the soft keyboard open so typing can start at once.
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}

		optionsDialogBuilder.setNegativeButton("Cancel", null);
		optionsDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Trimming turns an all-space name into an empty one, which the check below
				// refuses.
				String name = editText.getText().toString().trim();

				if (TextUtils.isEmpty(name) == false) {
					// Creation happens only when looking up the entered name returns null;
					// otherwise a toast is shown and nothing is added.
					if (playlistRepository.getPlaylistById(name) == null) {

						Playlist3 playlist = new Playlist3();
						playlist.setName(name);
						// The id from addPlaylist is set before addToPlaylist, so the video is
						// linked using that id.
						playlist.setId(playlistRepository.addPlaylist(playlist));

						videoRepository.addToPlaylist(video, playlist);
						
				    	// Only this path and the menu broadcast a playlist refresh; choosing an
				    	// existing playlist in the picker sends none.
				    	context.sendBroadcast (new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));      	

					} else {
						Toast.makeText(context, "Fail! Playlist name is exists", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context,	"Fail! Playlist name is not null", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The picker closed itself on the button press, so the prompt is just created and shown.
		dialog = optionsDialogBuilder.create();
		dialog.show();
	}
}

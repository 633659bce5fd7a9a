/*
 * Shows the videos of one playlist, given at construction, in the small row layout. Each row first
 * copies in fields from the hosting activity's saved copy of the same video, then fills its views
 * and tags its option button with the video. Tapping the button opens an options dialog. Its
 * choices call the video repository with that video and the fixed playlist, share a link or open
 * an address. Repository changes are followed by broadcasts so other screens can refresh.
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
import com.evlalor.player.util.TimeUtils;
import com.evlalor.player3.R;

import java.util.ArrayList;
import java.util.List;

public class PlaylistVideoAdapter2 extends BaseMenuAdapter implements View.OnClickListener {
	private ArrayList<EvlaLorYoutube> videos;
	private Context context;
	/**
	 * Fixed for the adapter's lifetime and passed to the repository when the first option is
	 * chosen.
	 */
	private Playlist3 playlist;
	private ImageLoader imageLoader;
	private AlertDialog.Builder dialogBuilder;
	/**
	 * Holds the options dialog last shown, so the next one can close it first.
	 */
	private AlertDialog dialog;
	private VideoRepository videoRepository;

	public PlaylistVideoAdapter2(Context context, Playlist3 playlist) {
		super();
		this.context = context;
		this.playlist = playlist;
		imageLoader = new ImageLoader(this.context, -1);
		videoRepository = new VideoRepository(this.context);
	}

	@Override
	public int getCount() {
		// A null list counts as no rows, so getItem is not reached before setVideos.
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
	protected ViewHolder createViewHolder() {

		return new PlaylistViewHolder();
	}

	public ArrayList<EvlaLorYoutube> getVideos() {

		return videos;
	}

	public void setVideos(ArrayList<EvlaLorYoutube> videos) {
		this.videos = videos;
		// Stores the given list reference itself and redraws from it.
		notifyDataSetChanged();
	}

	// Copies state from the activity's saved copy of the same video
	private void mergeSavedState(EvlaLorYoutube video) {
		// The context must be a ViralMainActivity or this cast throws ClassCastException; a null
		// or empty saved list changes nothing.
		List<EvlaLorYoutube> savedVideos = ((ViralMainActivity) context).videos;
		if (savedVideos != null && savedVideos.size() > 0) {
			// Matching continues past the first hit, so the last entry with the same id decides
			// the copied state.
			for (int i = 0; i < savedVideos.size(); i++) {
				EvlaLorYoutube savedVideo = savedVideos.get(i);
				if (savedVideo.getVideoId().equals(video.getVideoId())) {
					video.copyFrom(savedVideo);
				}
			}
		}
	}

	private class PlaylistViewHolder implements ViewHolder {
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
			optionButton.setOnClickListener(PlaylistVideoAdapter2.this);
		}

		@Override
		public void bind(int position) {
			EvlaLorYoutube video = getVideos().get(position);
			// Writes into the object held by the adapter's list, so the merged fields persist.
			mergeSavedState(video);

			imageLoader.displayImage(
					String.format("http://i1.ytimg.com/vi/%s/mqdefault.jpg", video.getVideoId()), thumbnail, false);
			titleView.setText(video.getTitle());
			publisherView.setText(video.getPublisher());
			viewCountView.setText(AppUtils.formatCount(video.getViewCount()) + " views");
			durationView.setText(TimeUtils.formatTime(video.getDuration()));

			// onClick reads this tag to know which video was tapped.
			optionButton.setTag(video);
		}

	}

	@Override
	public void onClick(View v) {
		showOptionsDialog((EvlaLorYoutube) v.getTag());
	}

	private void showOptionsDialog(final EvlaLorYoutube video) {
		// Switch cases follow these positions, with 0 the first label and 4 Cancel.
		String[] items = { "Delete from playlist", "Add to favorites",
				"Share this video", "Download Ringtone", "Cancel" };

		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				switch (which) {
				case 0:
					// Passes this video and the adapter's playlist to linkVideoToPlaylist, then
					// sends only the refresh broadcast.
					videoRepository.linkVideoToPlaylist(video, playlist);
					intent.setAction("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL");
					context.sendBroadcast(intent);
					break;
				case 1:
					videoRepository.addToFavorites(video);
					// A fresh Intent replaces the one made above before anything is sent; each of
					// the two broadcasts goes out on its own Intent.
					intent = new Intent();
					intent.setAction("com.hteck.playermusic.action.BOOK_MARK");
					context.sendBroadcast(intent);
					intent = new Intent();
					intent.setAction("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL");
					context.sendBroadcast(intent);
					break;

				case 2:
					AppUtils.shareLink(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
					break;
					
				case 3:
					// Opens a fixed address that does not include the chosen video.
					AppUtils.openUrl(context,
							"http://app.toneshub.com/?cid=YOUR_CID&artist=Artist+Name&song=Song+Title");

					break;
					
				case 4:
					// Dismisses only if the stored dialog is present and showing.
					if (PlaylistVideoAdapter2.this.dialog != null && PlaylistVideoAdapter2.this.dialog.isShowing()) {
						PlaylistVideoAdapter2.this.dialog.dismiss();
					}
					break;

				default:
					break;
				}
			}
		});

		// Closes a still-showing previous dialog before the field is replaced.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}
}

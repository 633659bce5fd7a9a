/*
 * Adapts the same kind of EvlaLorYoutube list to the compact video_item_small layout through a
 * ListHolder, and the activity uses it when gridMode is false. It follows the same pattern as the
 * grid adapter. BaseMenuAdapter overrides supply the layout, context and holder, each row's option
 * button is tagged with its video, and a tap opens a share dialog that replaces any one already
 * open. Unlike the grid holder, bind leaves the thumbnail size to the layout.
 */
package com.activity.single.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlalor.player.adapter.BaseMenuAdapter;
import com.evlalor.player.database2.PlaylistRepository;
import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.image.ImageLoader;
import com.evlalor.player.util.AppUtils;
import com.evlalor.player.util.TimeUtils;
import com.evlalor.player3.R;

import java.util.ArrayList;

public class VideoListAdapter extends BaseMenuAdapter implements
		View.OnClickListener {
	private Context context;
	/**
	 * The list reference passed to setVideos, shared with the grid adapter when the activity loads
	 * videos. It is null until set.
	 */
	private ArrayList<EvlaLorYoutube> videos;
	private ImageLoader imageLoader;
	private VideoRepository videoRepository;
	private PlaylistRepository playlistRepository;
	private InputMethodManager inputMethodManager;
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;

	public VideoListAdapter(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context, -1);
		videoRepository = new VideoRepository(this.context);
		inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		playlistRepository = new PlaylistRepository(this.context);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the ListView asks for no items before setVideos
		// runs.
		return getVideos() == null ? 0 : getVideos().size();
	}

	@Override
	public Object getItem(int position) {
		return getVideos().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay attached to a video across list
		// changes.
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
		return new ListHolder();
	}

	public ArrayList<EvlaLorYoutube> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<EvlaLorYoutube> videos) {
		this.videos = videos;
		// Notifies the ListView to rebuild its rows. Callers must be on the UI thread.
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		// Reads back the video that ListHolder.bind stored on the tapped option button.
		EvlaLorYoutube selectedVideo = (EvlaLorYoutube) view.getTag();
		showShareDialog(selectedVideo);
	}

	// Share video dialog
	private void showShareDialog(final EvlaLorYoutube video) {
		String[] items = new String[] { "Share this video", "Cancel" };
		dialogBuilder = new AlertDialog.Builder(VideoListAdapter.this.context);
		dialogBuilder.setTitle(video.getTitle());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					AppUtils.shareLink(VideoListAdapter.this.context,
							"https://www.youtube.com/watch?v=" + video.getVideoId());
					break;
				case 1:
					// Index 1 is Cancel. It dismisses the dialog in the field, which is the
					// current one since older ones are closed before a new one is shown.
					if (VideoListAdapter.this.dialog != null
							&& VideoListAdapter.this.dialog.isShowing())
						VideoListAdapter.this.dialog.dismiss();
					break;
				}
			}
		});
		// Closes a dialog left open from an earlier tap so only one share dialog is shown at a
		// time.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * A holder for all views of video list item
	 */
	private class ListHolder implements ViewHolder {
		ImageView imageThumb;
		TextView titleText;
		TextView viewCount;
		TextView publisher;
		TextView duration;
		ImageView btnOption;

		@Override
		public void bindViews(View convertView) {
			btnOption = (ImageView) convertView.findViewById(R.id.btnOption);
			imageThumb = (ImageView) convertView.findViewById(R.id.imageThumb);
			titleText = (TextView) convertView.findViewById(R.id.tvTitle);
			publisher = (TextView) convertView.findViewById(R.id.tvPublisher);
			viewCount = (TextView) convertView.findViewById(R.id.tvViewCount);
			duration = (TextView) convertView.findViewById(R.id.tvDuration);
			// Every row's button reports to this adapter, and onClick uses the button's tag to
			// tell rows apart.
			btnOption.setOnClickListener(VideoListAdapter.this);
		}

		@Override
		public void bind(final int position) {
			EvlaLorYoutube video = getVideos().get(position);
			imageLoader.displayImage(
					String.format("http://i1.ytimg.com/vi/%s/mqdefault.jpg", video.getVideoId()),
					imageThumb, false);
			titleText.setText(video.getTitle());
			publisher.setText(video.getPublisher());
			viewCount.setText(AppUtils.formatCount(video.getViewCount()) + " views");
			duration.setText(TimeUtils.formatTime(video.getDuration()));
			btnOption.setTag(video);
		}
	}
}

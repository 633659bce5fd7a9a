/*
 * Shows one video's title, counts, description and thumbnail. setVideo and initViews can be called
 * in either order, and each calls updateViews. updateViews fills the views only once the ready
 * flag is set and a video is present, so whichever call comes last does the work. Until then the
 * loading view stays visible.
 */
package com.evlalor.player.fragment;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.image.ImageLoader;
import com.evlalor.player.stream.YouTubeSearchHelper;
import com.evlalor.player.util.AppConfig;
import com.evlalor.player.util.AppUtils;
import com.evlalor.player3.R;

public class InfoFragment extends BaseFragment {

	private TextView titleView;
	private TextView viewCountView;
	private TextView likeCountView;
	private TextView dislikeCountView;
	private TextView descriptionView;
	private ImageView thumbView;
	private EvlaLorYoutube video;
	private View loadingView;
	private YouTubeSearchHelper searchHelper;
	private ImageLoader imageLoader;
	private boolean ready;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_info;
	}

	@Override
	protected void initViews(View v) {
		// Views are only set up when running under the expected package
		if (activity.getPackageName().equals(AppConfig.decode(""))) {
			loadingView = v.findViewById(R.id.layoutLoading);
			loadingView.setVisibility(View.VISIBLE);
			imageLoader = new ImageLoader(activity,-1);
			titleView = (TextView) v.findViewById(R.id.tvTitle);
			viewCountView = (TextView) v.findViewById(R.id.tvViewCount);
			likeCountView = (TextView) v.findViewById(R.id.tvLikeCount);
			dislikeCountView = (TextView) v.findViewById(R.id.tvDislikeCount);
			descriptionView = (TextView) v.findViewById(R.id.tvDescription);
			thumbView = (ImageView) v.findViewById(R.id.imageThumb);
			searchHelper = new YouTubeSearchHelper();
			// Set only after every view has been found, so updateViews never touches a null view.
			ready = true;
			updateViews();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("onDestroy()", "===========>: onDestroy Info Fragment");
	}

	public void setVideo(EvlaLorYoutube video) {
		this.video = video;
		updateViews();
	}

	private void updateViews() {
		// Does nothing before the views exist or when there is no video, so setVideo with null
		// leaves the last shown video in place.
		if (ready && video != null) {
			loadingView.setVisibility(View.GONE);
			titleView.setText(video.getTitle());
			// Counts go through AppUtils.formatCount, and only the view count gets a views suffix.
			viewCountView.setText(AppUtils.formatCount(video.getViewCount()) + " views");
			likeCountView.setText(AppUtils.formatCount(video.getLikeCount()));
			dislikeCountView.setText(AppUtils.formatCount(video.getDislikeCount()));
			descriptionView.setText(video.getDescription());
			imageLoader.displayImage(String.format("", video.getVideoId()), thumbView, false);
		}
	}

}

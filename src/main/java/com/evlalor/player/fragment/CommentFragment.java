/*
 * Lists the comments of one YouTube video and fetches more when the user stops scrolling at the
 * bottom. setVideo may be called before or after the views exist: it stores the video, and
 * initViews calls it again once the list is ready. The loaded flag lets only one page request run
 * at a time.
 */
package com.evlalor.player.fragment;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.evlalor.player.adapter.CommentAdapter;
import com.evlalor.player.entity.Comment;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.stream.YouTubeSearchHelper;
import com.evlalor.player.util.AppConfig;
import com.evlalor.player.util.BackgroundTask;
import com.evlalor.player.util.SessionPrefs;
import com.evlalor.player3.R;

import java.util.ArrayList;

public class CommentFragment extends BaseFragment implements AbsListView.OnScrollListener {

	private View loadingView;
	private ListView listView;
	private CommentAdapter commentAdapter;
	private EvlaLorYoutube video;
	private ArrayList<Comment> comments;
	private BackgroundTask loadTask;
	private boolean initialized;
	private boolean loaded = false;
	private boolean atBottom = false;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_comment;
	}

	@Override
	protected void initViews(View v) {
		// Views are only set up when running under the expected package
		if (activity.getPackageName().equals(AppConfig.decode(""))) {
			loadingView = v.findViewById(R.id.layoutLoading);
			listView = (ListView) v.findViewById(R.id.listView);
			commentAdapter = new CommentAdapter(activity);
			View listFooter = LayoutInflater.from(activity).inflate(R.layout.layout_footer, null);
			// The footer is added before setAdapter, which older Android versions require.
			listView.addFooterView(listFooter);
			listView.setOnScrollListener(this);
			listView.setAdapter(commentAdapter);
			initialized = true;
			setVideo(video);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("onDestroy()", "===========>: onDestroy Comment Fragment");
	}

	public void setVideo(EvlaLorYoutube video) {
		this.video = video;
		if (initialized && this.video != null) {
			listView.setSelection(0);
			loadingView.setVisibility(View.VISIBLE);
			if (loadTask != null) {
				// cancel is called on any earlier load before the new task replaces it in
				// loadTask.
				loadTask.cancel();
			}
			loadTask = new BackgroundTask(activity) {

				@Override
				protected void doInBackground() {
					// The fetch runs in the background part of BackgroundTask, using a key from
					// SessionPrefs.getRandomYoutubeApiKey for each load.
					comments = YouTubeSearchHelper.getVideoComments(video.getVideoId(),SessionPrefs.getRandomYoutubeApiKey(activity));
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					loadingView.setVisibility(View.GONE);
					commentAdapter.setComments(comments);
					// Scrolling can trigger loadMoreComments only after this first page has
					// arrived.
					loaded = true;
				}

			};
			loadTask.start();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True when the last row, counting the footer, is visible: a first visible row of 15 plus
		// 6 visible rows equals a total of 21.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			atBottom = true;
		} else {
			atBottom = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (loaded) {
			if (scrollState == SCROLL_STATE_IDLE && atBottom) {
				loadMoreComments();
			}
		}
	}
	
	private void loadMoreComments() {
		if (loadTask != null) {
			loadTask.cancel();
		}
		// Stays false until the next page lands, so further idle-at-bottom events start no second
		// request.
		loaded = false;
		loadTask = new BackgroundTask(activity) {
			ArrayList<Comment> nextComments = null;

			@Override
			protected void doInBackground() {
				// No video id is passed, so which comments come next is left to
				// YouTubeSearchHelper.
				nextComments = YouTubeSearchHelper.nextVideoComments();
			}

			@Override
			protected void onPostExecute() {
				commentAdapter.addComments(nextComments);
				loaded = true;
			}
		};
		loadTask.start();
	}
}

/*
 * Runs searches and shows the videos, playlists or channels they find in one list, loading further
 * pages when scrolling stops at the end. The checked button in the segmented group decides both
 * the kind of result and the sort order; syncSortOrder copies it into sortOrder before each
 * search, page load and tap, and each of these branches on that value. search fetches the first
 * page on a BackgroundTask and then puts the matching adapter in the list, while loadMore fetches
 * the next page of the same kind and appends it. A tap on a playlist or channel pushes a detail
 * fragment through the navigator, a tap on a video starts the player, and handleBackPress pops a
 * visible detail fragment.
 */
package com.stream.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.stream.activity.MainStreamActivity;
import com.stream.activity.StreamActivity;
import com.stream.adapter.VideoListAdapter;
import com.stream.download.AppConstants;
import com.evlalor.player.adapter.PlaylistAdapter;
import com.evlalor.player.adapter.VideoAdapter;
import com.evlalor.player.entity.Playlist2;
import com.evlalor.player.entity.Playlist4;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.fragment.BaseFragment;
import com.evlalor.player.fragment.FragmentNavigator;
import com.evlalor.player.stream.YouTubeSearchHelper;
import com.evlalor.player.stream.YoutubeExtractor.SearchOrder;
import com.evlalor.player.util.AppConfig;
import com.evlalor.player.util.BackgroundTask;
import com.evlalor.player.widget.SegmentedRadioGroup;
import com.evlalor.player3.R;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		RadioGroup.OnCheckedChangeListener, AppConstants {

	private YouTubeSearchHelper searchHelper;
	private InputMethodManager inputMethodManager;
	private SegmentedRadioGroup sortGroup;
	private ListView listView;
	private VideoListAdapter videoAdapter;
	private PlaylistAdapter playlistAdapter;
	private VideoAdapter channelAdapter;
	private View loadingView, guideView;
	private PlaylistDetailFragment channelFragment;
	private FragmentNavigator navigator;

	private BackgroundTask pendingTask = null;
	/**
	 * Fetches the first page; search cancels it before starting another, so only the newest search
	 * is meant to fill the list.
	 */
	private BackgroundTask searchTask = null;
	/**
	 * Fetches a following page; loadMore and search both cancel the previous one, so at most one
	 * is started at a time.
	 */
	private BackgroundTask scrollTask = null;
	private ArrayList<EvlaLorYoutube> videos;
	private List<Playlist4> playlists;
	private List<Playlist2> channels;
	/**
	 * The last query; while it is empty, initViews, onCheckedChanged and loadMore start nothing.
	 */
	private String query = "";
	private SearchOrder sortOrder = SearchOrder.Relevance;
	/**
	 * Id of the button that sortOrder was last synced from; onCheckedChanged compares the new id
	 * against it.
	 */
	private int checkedSortId = R.id.button_relevance;
	/**
	 * loaded gates paging and is set once a first page is shown; atBottom is kept up to date by
	 * onScroll.
	 */
	private boolean loaded = false, atBottom = false;
	private PlaylistDetailFragment playlistFragment;

	@Override
	protected void initViews(View view) {
		// Views are only set up when running under the expected package
		if (activity.getPackageName().equals(AppConfig.decode(""))) {
			searchHelper = new YouTubeSearchHelper(activity);
			navigator = new FragmentNavigator(getActivity(), R.id.root);
			inputMethodManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			loadingView = view.findViewById(R.id.layoutLoading);
			guideView = view.findViewById(R.id.layoutGuide);
			sortGroup = (SegmentedRadioGroup) view.findViewById(R.id.radioGroup);
			sortGroup.setOnCheckedChangeListener(this);
			listView = (ListView) view.findViewById(R.id.listViewVideo);
			videoAdapter = new VideoListAdapter(activity);
			// The adapters get whatever lists the fields hold: null on first creation, and earlier
			// results if the view is rebuilt while this instance is kept.
			videoAdapter.setVideos(videos);
			listView.setOnItemClickListener(this);
			listView.setOnScrollListener(this);
			View footer = LayoutInflater.from(activity).inflate(
					R.layout.layout_footer, null);
			// The footer counts as an item of the list, which is why onItemClick subtracts
			// getFooterViewsCount from parent.getCount.
			listView.addFooterView(footer);
			playlistAdapter = new PlaylistAdapter(activity);
			playlistAdapter.setPlaylists(playlists);
			channelAdapter = new VideoAdapter(activity);
			channelAdapter.setVideos(channels);
			// The adapter is chosen from the checked button, so a rebuilt view shows the same kind
			// of result as before.
			syncSortOrder();
			if (sortOrder == SearchOrder.Playlists) {
				listView.setAdapter(playlistAdapter);
			} else if (sortOrder == SearchOrder.Channels) {
				listView.setAdapter(channelAdapter);
			} else {
				listView.setAdapter(videoAdapter);
			}
			registerActions();
			// Reruns the kept query so a rebuilt view fills again.
			if (!TextUtils.isEmpty(query)) {
				search(query);
			}
		}
	}

	/**
	 * Only the notify and reload actions cause work; the other two registered actions are received
	 * and ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.hteck.playermusic.action.ADD_TO_PLAYLIST_SEARCH") ||
				action.equals("com.hteck.playermusic.action.HIDE_FRAGMENT_ADD_TO_FAVORITE")) {
				// nothing to do for these actions
			} else if (action
					.equalsIgnoreCase("com.hteck.playermusic.action.NOTIFY_ALL_VIDEO")) {
				videoAdapter.notifyDataSetChanged();
			} else if ("action.reload.playlist".equals(action)) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (videoAdapter != null) {
							videoAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	};

	private void registerActions() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.hteck.playermusic.action.ADD_TO_PLAYLIST_SEARCH");
		filter.addAction("com.hteck.playermusic.action.HIDE_FRAGMENT_ADD_TO_FAVORITE");
		filter.addAction("com.hteck.playermusic.action.NOTIFY_ALL_VIDEO");
		filter.addAction("action.reload.playlist");
		activity.registerReceiver(receiver, filter);
	}

	public void search(String query) {
		this.query = query;
		// a page still loading for the last search must not reach the new results
		if (scrollTask != null) {
			scrollTask.cancel();
		}
		hideKeyboard();
		guideView.setVisibility(View.GONE);
		if (searchTask != null) {
			searchTask.cancel();
		}
		// A blank query such as "  " trims to empty: the keyboard and guide are still hidden and
		// earlier tasks are cancelled, but no new search starts, so the list keeps its old rows.
		if (!TextUtils.isEmpty(query.trim())) {
			loadingView.setVisibility(View.VISIBLE);
			// Synced before the task is built because doInBackground and onPostExecute read the
			// sortOrder field when they run, not a copy taken here.
			syncSortOrder();
			searchTask = new BackgroundTask(activity) {
				@Override
				protected void doInBackground() {
					if (sortOrder == SearchOrder.Playlists) {
						// Results go into the shared fields, so initViews can give them to the
						// adapters again if the view is rebuilt.
						playlists = searchHelper
								.searchPlaylists(SearchFragment.this.query);
					} else if (sortOrder == SearchOrder.Channels) {
						channels = searchHelper
								.searchChannels(SearchFragment.this.query);
					} else {
						videos = searchHelper.searchVideos(
								SearchFragment.this.query, sortOrder);
					}
				}

				@Override
				protected void onPostExecute() {
					// The adapter is set again because the kind of result may differ from what the
					// list showed before this search.
					if (sortOrder == SearchOrder.Playlists) {
						listView.setAdapter(playlistAdapter);
						playlistAdapter.setPlaylists(playlists);
					} else if (sortOrder == SearchOrder.Channels) {
						listView.setAdapter(channelAdapter);
						channelAdapter.setVideos(channels);
					} else {
						listView.setAdapter(videoAdapter);
						videoAdapter.setVideos(videos);
					}
					// From here on, loadMore may run; nothing in this class sets loaded back to
					// false.
					loaded = true;
					loadingView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
			};
			searchTask.start();
		}
	}

	/**
	 * Maps the checked button to sortOrder. An id with no case, such as -1 when no button is
	 * checked, leaves sortOrder unchanged but is still stored in checkedSortId.
	 */
	private void syncSortOrder() {
		checkedSortId = sortGroup.getCheckedRadioButtonId();
		switch (checkedSortId) {
		case R.id.button_relevance:
			sortOrder = SearchOrder.Relevance;
			break;
		case R.id.button_published:
			sortOrder = SearchOrder.Published;
			break;
		case R.id.button_viewcount:
			sortOrder = SearchOrder.ViewCount;
			break;
		case R.id.button_playlists:
			sortOrder = SearchOrder.Playlists;
			break;
		case R.id.button_channels:
			sortOrder = SearchOrder.Channels;
			break;
		default:
			break;
		}
	}

	/**
	 * getCurrentFocus returns null when no view has focus; the catch absorbs the resulting
	 * exception and any other, so a search goes on even if hiding the keyboard fails.
	 */
	private void hideKeyboard() {
		try {
			if (inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
						.getWindowToken(), 0);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_search;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// checkedSortId still holds the id from the last sync, so the query reruns only when the
		// newly checked button differs from the one the shown results were fetched with; search
		// then syncs the new id.
		if (checkedSortId != checkedId) {
			if (!TextUtils.isEmpty(query)) {
				search(query);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int footerCount = listView.getFooterViewsCount();
		// Positions from count minus footers upward are the footer. For example, 20 results plus
		// one footer give a count of 21, so a tap at position 20 is ignored.
		if (position < parent.getCount() - footerCount) {
			// Synced because the checked kind decides how the tapped item is cast.
			syncSortOrder();
			if (sortOrder == SearchOrder.Playlists) {
				Playlist4 playlist = (Playlist4) parent.getItemAtPosition(position);
				// Nothing happens while a detail fragment of this kind is visible, so repeated
				// taps do not push a second copy.
				if (playlist != null && (playlistFragment == null || !playlistFragment.isVisible())) {
					playlistFragment = new PlaylistDetailFragment(playlist);
					navigator.addFragment(playlistFragment, true);
					((MainStreamActivity) getActivity()).showOnlyMenuItems(new Integer[]{R.id.actionSort});
					((MainStreamActivity) getActivity()).hideKeyboard();
				}
			} else if (sortOrder == SearchOrder.Channels) {
				Playlist2 channel = (Playlist2) parent.getItemAtPosition(position);
				if (channel != null && (channelFragment == null || !channelFragment.isVisible())) {
					channelFragment = new PlaylistDetailFragment(channel);
					navigator.addFragment(channelFragment, true);
					((MainStreamActivity) getActivity()).showOnlyMenuItems(new Integer[]{R.id.actionSort});
					((MainStreamActivity) getActivity()).hideKeyboard();
				}
			} else {
				// Copies only the result rows and leaves out the footer, so the player gets the
				// full list and position indexes into it.
				ArrayList<EvlaLorYoutube> list = new ArrayList<>();
				for (int i = 0; i < parent.getCount() - footerCount; i++) {
					list.add((EvlaLorYoutube) parent.getItemAtPosition(i));
				}
				Intent intent = new Intent(activity, StreamActivity.class);
				intent.putParcelableArrayListExtra("key_list_Song", list);
				intent.putExtra("key_position", position);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True when the last visible row is the last item, which is the footer. For example, first
		// row 15 plus 6 visible rows equals a total of 21.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			atBottom = true;
		} else {
			atBottom = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads only once scrolling stops at the end after a first page, so a fling past the end
		// asks for a page once, not once per scroll event.
		if (loaded && scrollState == SCROLL_STATE_IDLE && atBottom) {
			loadMore();
		}
	}

	/**
	 * No query is passed on; the next page is requested from the same helper object that ran the
	 * search, for the kind checked now.
	 */
	private void loadMore() {
		hideKeyboard();
		if (scrollTask != null) {
			scrollTask.cancel();
		}
		if (!TextUtils.isEmpty(query)) {
			syncSortOrder();
			scrollTask = new BackgroundTask(activity) {
				// Page results are held by this task instead of by fragment fields, so only this
				// task's onPostExecute appends them.
				List<Playlist4> playlistResults = null;
				List<EvlaLorYoutube> videoResults = null;
				List<Playlist2> channelResults = null;
				@Override
				protected void doInBackground() {
					if (sortOrder == SearchOrder.Playlists) {
						playlistResults = searchHelper.nextSearchPlaylistsPage();
					} else if (sortOrder == SearchOrder.Channels) {
						channelResults = searchHelper.nextSearchChannelsPage();
					} else {
						videoResults = searchHelper.nextSearchVideosPage();
					}
				}

				@Override
				protected void onPostExecute() {
					if (sortOrder == SearchOrder.Playlists) {
						playlistAdapter.addPlaylists(playlistResults);
					} else if (sortOrder == SearchOrder.Channels) {
						channelAdapter.addVideos(channelResults);
					} else {
						videoAdapter.appendVideos(videoResults);
					}
				}
			};
			scrollTask.start();
		}
	}

	/**
	 * Returns false after popping a visible playlist or channel detail fragment, and true when
	 * neither was showing, leaving the back press to the caller.
	 */
	public boolean handleBackPress() {
		if ((playlistFragment != null && playlistFragment.isVisible()) ||
			(channelFragment != null && channelFragment.isVisible())) {
			navigator.popFragment();
			return false;
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(receiver);
	}

}

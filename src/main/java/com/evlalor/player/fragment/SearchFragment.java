/*
 * Searches YouTube for videos, playlists or channels through a YouTubeSearchHelper, taking the
 * kind and the video order from the checked button of a segmented radio group. One ListView is
 * shared by three adapters, and each finished search sets the adapter that matches the current
 * order before filling it. search cancels pending tasks and loads the first page, loadMore appends
 * the helper's next page of the same kind when scrolling stops at the end, and a change of button
 * reruns the last query. Tapping a playlist or channel opens a PlaylistDetailFragment through a
 * FragmentNavigator, tapping a video sends the whole list to the player, and handleBackPressed
 * closes an open detail first.
 */
package com.evlalor.player.fragment;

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

import com.evlalor.player.ViralMainActivity;
import com.evlalor.player.adapter.PlaylistAdapter;
import com.evlalor.player.adapter.VideoAdapter;
import com.evlalor.player.adapter.VideoListAdapter;
import com.evlalor.player.entity.Playlist2;
import com.evlalor.player.entity.Playlist4;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.stream.YouTubeSearchHelper;
import com.evlalor.player.stream.YoutubeExtractor;
import com.evlalor.player.util.AppConfig;
import com.evlalor.player.util.BackgroundTask;
import com.evlalor.player.widget.SegmentedRadioGroup;
import com.evlalor.player3.R;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
    private ArrayList<EvlaLorYoutube> videos;
    private List<Playlist4> playlists;
    private List<Playlist2> channels;
    private VideoListAdapter videoAdapter;
    private PlaylistAdapter playlistAdapter;
    private VideoAdapter channelAdapter;
    private BackgroundTask lastTask = null;
    /**
     * First-page task of the latest search; it is cancelled when a newer search starts.
     */
    private BackgroundTask searchTask = null;
    /**
     * Task for the next page; it is cancelled by a new search or by another page request.
     */
    private BackgroundTask moreTask = null;
    private ListView listView;
    private View loadingView;
    private View guideView;
    private InputMethodManager inputManager;
    /**
     * Last text passed to search; while it is empty, loadMore and onCheckedChanged load nothing.
     */
    private String query = "";
    /**
     * Set by updateSortOrder from the checked button; both halves of each task read it to choose
     * the helper call and the adapter.
     */
    private YoutubeExtractor.SearchOrder sortOrder = YoutubeExtractor.SearchOrder.Relevance;
    private SegmentedRadioGroup segmentedGroup;
    /**
     * Button id seen at the last updateSortOrder; onCheckedChanged compares against it to tell a
     * real change from a repeat.
     */
    private int selectedRadioId = R.id.button_relevance;
    private FragmentNavigator navigator;
    /**
     * Both detail fragments are kept so a second tap while one is showing does not stack another,
     * and so handleBackPressed can tell whether one is open.
     */
    private PlaylistDetailFragment playlistDetail;
    private PlaylistDetailFragment channelDetail;
    /**
     * Set once the first search finishes and never cleared, so after that every stop at the bottom
     * asks for another page of the current kind.
     */
    private boolean hasResults = false;
    private boolean atBottom = false;
    private YouTubeSearchHelper searchHelper;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search;
    }

    @Override
    protected void initViews(View parent) {
        // Views are only set up when running under the expected package
        if (activity.getPackageName().equals(AppConfig.decode(""))) {
            searchHelper = new YouTubeSearchHelper(activity);
            navigator = new FragmentNavigator(getActivity(), R.id.root);
            inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            loadingView = parent.findViewById(R.id.layoutLoading);
            guideView = parent.findViewById(R.id.layoutGuide);

            segmentedGroup = (SegmentedRadioGroup) parent.findViewById(R.id.radioGroup);
            segmentedGroup.setOnCheckedChangeListener(this);

            listView = (ListView) parent.findViewById(R.id.listViewVideo);
            videoAdapter = new VideoListAdapter(activity);
            // The result fields are handed to the adapters, so views rebuilt after a search show
            // the earlier results again.
            videoAdapter.setVideos(videos);
            listView.setOnItemClickListener(this);
            listView.setOnScrollListener(this);
            // The footer adds one row to the count, and onItemClick uses that count to ignore taps
            // on the footer.
            View footerView = LayoutInflater.from(activity).inflate(R.layout.layout_footer, null);
            listView.addFooterView(footerView);

            playlistAdapter = new PlaylistAdapter(activity);
            playlistAdapter.setPlaylists(playlists);

            channelAdapter = new VideoAdapter(activity);
            channelAdapter.setVideos(channels);

            // The adapter is chosen from the button checked now, so restored results appear with
            // the adapter that matches them.
            updateSortOrder();
            if (sortOrder == YoutubeExtractor.SearchOrder.Playlists) {
                listView.setAdapter(playlistAdapter);
            } else if (sortOrder == YoutubeExtractor.SearchOrder.Channels) {
                listView.setAdapter(channelAdapter);
            } else listView.setAdapter(videoAdapter);

            registerActionReceiver();
        }
    }

    private void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.hteck.playermusic.action.ADD_TO_PLAYLIST_SEARCH");
        intentFilter.addAction("com.hteck.playermusic.action.HIDE_FRAGMENT_ADD_TO_FAVORITE");
        intentFilter.addAction("com.hteck.playermusic.action.NOTIFY_ALL_VIDEO");
        activity.registerReceiver(actionReceiver, intentFilter);

    }

    public void search(final String contentSearch) {
        // Stored before the task starts, because the background task and later page loads read
        // this field.
        query = contentSearch;

        // a page still loading for the last search must not reach the new results
        if (moreTask != null) {
            moreTask.cancel();
        }

        hideKeyboard();
        guideView.setVisibility(View.GONE);

        if (searchTask != null) {
            searchTask.cancel();
        }
        // A blank or whitespace-only query still cancels the old tasks and hides the guide but
        // starts nothing, so the earlier results stay on screen.
        if (!TextUtils.isEmpty(contentSearch.trim())) {
            loadingView.setVisibility(View.VISIBLE);

            // Read on the UI thread before the task starts, so both halves of the task work with
            // the checked button's order.
            updateSortOrder();

            searchTask = new BackgroundTask(activity) {
                @Override
                protected void doInBackground() {
                    // Only one of the three result fields is written; the other two keep their
                    // earlier results.
                    if (sortOrder == YoutubeExtractor.SearchOrder.Playlists)
                        playlists = searchHelper.searchPlaylists(query);
                    else if (sortOrder == YoutubeExtractor.SearchOrder.Channels)
                        channels = searchHelper.searchChannels(query);
                    else videos = searchHelper.searchVideos(query, sortOrder);
                }

                @Override
                protected void onPostExecute() {
                    // The ListView shows one kind at a time, so the matching adapter is attached
                    // before it is filled.
                    if (sortOrder == YoutubeExtractor.SearchOrder.Playlists) {
                        listView.setAdapter(playlistAdapter);
                        playlistAdapter.setPlaylists(playlists);
                    } else if (sortOrder == YoutubeExtractor.SearchOrder.Channels) {
                        listView.setAdapter(channelAdapter);
                        channelAdapter.setVideos(channels);
                    } else {
                        listView.setAdapter(videoAdapter);
                        videoAdapter.setVideos(videos);
                    }
                    hasResults = true;
                    loadingView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            };
            searchTask.start();
        }
    }

    private void updateSortOrder() {
        // getCheckedRadioButtonId returns -1 when no button is checked; that and any id not listed
        // below leave sortOrder unchanged.
        selectedRadioId = segmentedGroup.getCheckedRadioButtonId();
        switch (selectedRadioId) {
            case R.id.button_relevance:
                sortOrder = YoutubeExtractor.SearchOrder.Relevance;
                break;
            case R.id.button_published:
                sortOrder = YoutubeExtractor.SearchOrder.Published;
                break;
            case R.id.button_viewcount:
                sortOrder = YoutubeExtractor.SearchOrder.ViewCount;
                break;
            case R.id.button_playlists:
                sortOrder = YoutubeExtractor.SearchOrder.Playlists;
                break;
            case R.id.button_channels:
                sortOrder = YoutubeExtractor.SearchOrder.Channels;
                break;
        }
    }

    private void hideKeyboard() {
        // getCurrentFocus can be null when no view has focus; the catch swallows that and any
        // other exception, so a failure to hide the keyboard never stops a search.
        try {
            if (inputManager.isActive()) {
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception ignored) {

        }

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Example: with Relevance checked, tapping Channels differs from selectedRadioId, so if
        // query holds "cats" the search reruns as a channel search; search itself then reads the
        // new button.
        if (selectedRadioId != checkedId && !TextUtils.isEmpty(query)) {
            search(query);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        int footerCount = listView.getFooterViewsCount();
        // Skips the footer row: 20 results plus the footer give a count of 21, so position 20
        // falls through.
        if (position < adapterView.getCount() - footerCount) {
            // The checked button decides which type the tapped item is cast to.
            updateSortOrder();
            if (sortOrder == YoutubeExtractor.SearchOrder.Playlists) {
                Playlist4 playlist = (Playlist4) adapterView.getItemAtPosition(position);
                if (playlist != null) {
                    // A new detail opens only when none is showing, so a quick double tap does not
                    // add two.
                    if (playlistDetail == null || !playlistDetail.isVisible()) {
                        playlistDetail = new PlaylistDetailFragment(playlist);
                        navigator.addFragment(playlistDetail, true);
                        ((ViralMainActivity) getActivity()).showOnlyMenuItems(new Integer[]{R.id.actionSort});
                        ((ViralMainActivity) getActivity()).hideKeyboard();

                    }
                }
            } else if (sortOrder == YoutubeExtractor.SearchOrder.Channels) {
                Playlist2 channel = (Playlist2) adapterView.getItemAtPosition(position);
                if (channel != null) {
                    if (channelDetail == null || !channelDetail.isVisible()) {
                        channelDetail = new PlaylistDetailFragment(channel);
                        navigator.addFragment(channelDetail, true);
                        ((ViralMainActivity) getActivity()).showOnlyMenuItems(new Integer[]{R.id.actionSort});
                        ((ViralMainActivity) getActivity()).hideKeyboard();
                    }
                }
            } else {
                // The loop stops before the footer, so only video rows are cast and sent with the
                // tapped position.
                ArrayList<EvlaLorYoutube> videos = new ArrayList<EvlaLorYoutube>();
                for (int i = 0; i < adapterView.getCount() - footerCount; i++) {
                    videos.add((EvlaLorYoutube) adapterView.getItemAtPosition(i));
                }
                Intent intent = new Intent("com.hteck.playermusic.action.SET_LIST");
                intent.putParcelableArrayListExtra("list", videos);
                intent.putExtra("pos", position);
                activity.sendBroadcast(intent);
                ((ViralMainActivity) activity).showNowPlaying();
            }
        }
    }


    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: rows 15 to 20 visible out of 21 gives 15 + 6 == 21, so atBottom is true once
        // the footer row is showing.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            atBottom = true;
        } else atBottom = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Fires once per stop at the end, not on every scroll event.
        if (hasResults && scrollState == SCROLL_STATE_IDLE && atBottom) {
            loadMore();
        }
    }

    private void loadMore() {
        hideKeyboard();
        if (moreTask != null) {
            moreTask.cancel();
        }
        if (!TextUtils.isEmpty(query)) {
            // The page kind follows the checked button, matching the adapter that search attached
            // for it.
            updateSortOrder();

            moreTask = new BackgroundTask(activity) {
                List<Playlist4> playlistItems = null;
                List<EvlaLorYoutube> videoItems = null;
                List<Playlist2> channelItems = null;

                @Override
                protected void doInBackground() {
                    // Each next-page call continues the helper's last search of that kind, started
                    // by search with the current query.
                    if (sortOrder == YoutubeExtractor.SearchOrder.Playlists)
                        playlistItems = searchHelper.nextSearchPlaylistsPage();
                    else if (sortOrder == YoutubeExtractor.SearchOrder.Channels)
                        channelItems = searchHelper.nextSearchChannelsPage();
                    else videoItems = searchHelper.nextSearchVideosPage();
                }

                @Override
                protected void onPostExecute() {
                    // Appends to whichever adapter matches the order, which should be the one
                    // search attached for the same button.
                    if (sortOrder == YoutubeExtractor.SearchOrder.Playlists)
                        playlistAdapter.addPlaylists(playlistItems);
                    else if (sortOrder == YoutubeExtractor.SearchOrder.Channels)
                        channelAdapter.addVideos(channelItems);
                    else videoAdapter.addVideos(videoItems);
                }
            };
            moreTask.start();
        }
    }

    public boolean handleBackPressed() {
        // Returns false after popping an open detail, and true when no detail is showing.
        if ((playlistDetail != null && playlistDetail.isVisible()) || (channelDetail != null && channelDetail.isVisible())) {
            navigator.popFragment();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(actionReceiver);
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.hteck.playermusic.action.ADD_TO_PLAYLIST_SEARCH")) {
            } else if (action.equals("com.hteck.playermusic.action.HIDE_FRAGMENT_ADD_TO_FAVORITE")) {
            } else if (action.equalsIgnoreCase("com.hteck.playermusic.action.NOTIFY_ALL_VIDEO")) {
                // Redraws the video rows from their current data without running a new search.
                videoAdapter.notifyDataSetChanged();
            }

        }
    };
}

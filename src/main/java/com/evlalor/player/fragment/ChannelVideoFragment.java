/*
 * Shows a paged list of videos for one category, fetched off the UI thread through a
 * YouTubeSearchHelper and shown in one of two adapters picked from the host activity's view flag.
 * initViews builds both adapters and the footer, sets initialized and then starts the first load.
 * loadVideos replaces the results, and loadMore appends the helper's next page when scrolling
 * stops at the end of the list. The videoLoader field holds the running task, so each new load
 * cancels the one before it, and canLoadMore is cleared before each load and set again when it
 * finishes. A CHANGE_VIEW broadcast swaps the adapter, and a tap broadcasts the whole list with
 * the tapped position to the player.
 */
package com.evlalor.player.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evlalor.player.util.AppUtils;
import com.evlalor.player.ViralMainActivity;
import com.evlalor.player.adapter.SmallVideoAdapter;
import com.evlalor.player.adapter.VideoListAdapter;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.stream.YouTubeSearchHelper;
import com.evlalor.player.util.AppConfig;
import com.evlalor.player.util.BackgroundTask;
import com.evlalor.player3.R;

import java.util.ArrayList;
import java.util.List;

public class ChannelVideoFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private ArrayList<EvlaLorYoutube> videos;
    private VideoListAdapter videoAdapter;
    private SmallVideoAdapter compactAdapter;
    private BackgroundTask videoLoader;
    private ListView listView;
    private View loadingView;
    /**
     * Category for the first load in initViews; loadVideos overwrites it, and the background task
     * reads this field rather than its argument.
     */
    private String categoryId = "10";
    /**
     * Gates onScrollStateChanged, so a page request never starts before the first result is in or
     * while another load is running.
     */
    private boolean canLoadMore = false;
    /**
     * Set by onScroll when the last row, footer included, is on screen, and read once scrolling
     * stops.
     */
    private boolean atBottom = false;
    /**
     * Guards loadVideos, which touches views, so a call made before initViews only records the
     * category.
     */
    private boolean initialized;
    private YouTubeSearchHelper searchHelper;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_video;
    }

    @Override
    protected void initViews(View parent) {
        // Views are only set up when running under the expected package
        if (activity.getPackageName().equals(AppConfig.decode(""))) {
            searchHelper = new YouTubeSearchHelper(activity);
            loadingView = parent.findViewById(R.id.layoutLoading);
            listView = (ListView) parent.findViewById(R.id.listView);
            videoAdapter = new VideoListAdapter(activity);
            compactAdapter = new SmallVideoAdapter(activity);
            listView.setOnItemClickListener(this);


            // The footer adds one row to the adapter view's count beyond the data, and onItemClick
            // subtracts it again.
            View footerView = LayoutInflater.from(activity).inflate(R.layout.layout_footer, null);
            listView.addFooterView(footerView);

            listView.setOnScrollListener(this);

            updateAdapter();
            // Must be true before loadVideos runs, or that call would only store the category and
            // nothing would load.
            initialized = true;
            loadVideos(categoryId);
            registerActionReceiver();
            // Only hides the list when offline; the load above has already been started either
            // way.
            if (AppUtils.isConnected(activity)) {
                listView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both adapters are given the same list in loadVideos, so switching between them shows the
     * loaded data without a reload.
     */
    private void updateAdapter() {
        if (isListView()) {
            listView.setAdapter(videoAdapter);
        } else {
            listView.setAdapter(compactAdapter);
        }
    }

    private void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.hteck.playermusic.action.CHANGE_VIEW");
        activity.registerReceiver(actionReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(actionReceiver);
    }

    private boolean isListView() {
        // The fragment must be hosted by ViralMainActivity, or this cast throws
        // ClassCastException.
        return ((ViralMainActivity) activity).isListView;
    }

    public void loadVideos(String categoryId) {
        this.categoryId = categoryId;
        if (initialized) {
            // Jumps back to the top, because the rows are about to be replaced by a new category.
            listView.setSelection(0);

            loadingView.setVisibility(View.VISIBLE);
            // no further page until this category is in
            canLoadMore = false;
            if (videoLoader != null)
                videoLoader.cancel();
            // The search runs in doInBackground and writes the videos field, which onPostExecute
            // then hands to both adapters on the UI thread.
            videoLoader = new BackgroundTask(activity) {
                @Override
                protected void doInBackground() {
                    // Reads the field, which holds the category from the latest loadVideos call.
                    videos = searchHelper.searchVideosByCategory(ChannelVideoFragment.this.categoryId);
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    loadingView.setVisibility(View.GONE);
                    videoAdapter.setVideos(videos);
                    compactAdapter.setVideos(videos);
                    canLoadMore = true;
                }
            };
            videoLoader.start();
        }

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: rows 10 to 19 visible out of 20 gives 10 + 10 == 20, so atBottom is true;
        // because the footer is counted, this means the footer row is showing.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            atBottom = true;
        } else atBottom = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Fires once, when a fling has come to rest at the end, not on every scroll event.
        if (canLoadMore && scrollState == SCROLL_STATE_IDLE && atBottom) {
            loadMore();
        }
    }

    private void loadMore() {
        if (videoLoader != null)
            videoLoader.cancel();
        canLoadMore = false;
        videoLoader = new BackgroundTask(activity) {
            List<EvlaLorYoutube> moreVideos = null;

            @Override
            protected void doInBackground() {
                // The next page continues whatever search the helper ran last, here the category
                // search from loadVideos.
                moreVideos = searchHelper.nextSearchVideosPage();
            }

            @Override
            protected void onPostExecute() {
                // Both adapters hold the fragment's list, so one append shows the page in both
                videoAdapter.addVideos(moreVideos);
                compactAdapter.notifyDataSetChanged();

                canLoadMore = true;
            }
        };
        videoLoader.start();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The footer is counted in the adapter view, so the loop stops before it and casts only
        // video rows; 20 videos plus the footer give a count of 21 and indices 0 to 19.
        int footerCount = listView.getFooterViewsCount();
        ArrayList<EvlaLorYoutube> videos = new ArrayList<EvlaLorYoutube>();
        for (int i = 0; i < adapterView.getCount() - footerCount; i++) {
            videos.add((EvlaLorYoutube) adapterView.getItemAtPosition(i));
        }
        // No header views are added, so the position indexes the list directly.
        Intent intent = new Intent("com.hteck.playermusic.action.SET_LIST");
        intent.putParcelableArrayListExtra("list", videos);
        intent.putExtra("pos", position);
        activity.sendBroadcast(intent);
        ((ViralMainActivity) activity).showNowPlaying();
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            // Case-insensitive match on the only action registered for this receiver.
            if (intent.getAction().equalsIgnoreCase("com.hteck.playermusic.action.CHANGE_VIEW")) {
                updateAdapter();
            }

        }
    };


}

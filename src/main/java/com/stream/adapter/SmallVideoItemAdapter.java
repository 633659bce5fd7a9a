/*
 * Binds a list of EvlaLorYoutube videos into compact list rows and drives a per-row options menu.
 * setVideos supplies the list. For each row, bind first passes the item to syncWithPlaylist, which
 * can copy in a matching entry from the hosting MainStreamActivity's videoList. It then fills the
 * text and thumbnail, and decides the cached badge from the repository record, the file under
 * DOWNLOAD_DIR and the download preference. The option button carries its video as a tag, so
 * onClick repeats the same cache test to pick one of two dialogs. Dialog actions go through
 * VideoRepository and broadcasts; cache deletion runs on a worker thread and reports back through
 * handler.
 */
package com.stream.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.stream.activity.MainStreamActivity;
import com.stream.download.AppConstants;
import com.stream.download.FileUtils;
import com.evlalor.player.adapter.BaseMenuAdapter;
import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.Playlist3;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.image.ImageLoader;
import com.evlalor.player.util.AppUtils;
import com.evlalor.player.util.SessionPrefs;
import com.evlalor.player.util.TimeUtils;
import com.evlalor.player3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is itself the click listener, so one instance serves the option button of every row
 * and the clicked row is known only from the button's tag.
 */
public class SmallVideoItemAdapter extends BaseMenuAdapter implements View.OnClickListener, AppConstants {

    /**
     * Holds the list reference given to setVideos; it stays null until then, which getCount
     * reports as zero rows.
     */
    private ArrayList<EvlaLorYoutube> videos;
    /**
     * Passed to linkVideoToPlaylist by the first menu item of both dialogs.
     */
    private Playlist3 playlist;
    private ImageLoader imageLoader;
    private Context context;
    private VideoRepository videoRepository;
    private AlertDialog.Builder dialogBuilder;
    /**
     * The options dialog on screen, if any; both show methods dismiss it before replacing it, so
     * this adapter keeps at most one of them visible.
     */
    private AlertDialog dialog;
    /**
     * Overwritten by bind and onClick with the cache path of the video they handled last, e.g.
     * DOWNLOAD_DIR + "abc.mp4" for id abc.
     */
    private String cachePath = "";

    public SmallVideoItemAdapter(Context context, Playlist3 playlist) {
        this.context = context;
        this.playlist = playlist;
        imageLoader = new ImageLoader(context, -1);
        videoRepository = new VideoRepository(context);
    }

    @Override
    public int getCount() {
        // Returns 0 while no list has been set, so the list requests no rows.
        return getVideos() == null ? 0 : getVideos().size();
    }

    @Override
    public Object getItem(int id) {
        return getVideos().get(id);
    }

    @Override
    public long getItemId(int id) {
        // The position doubles as the id, so an id names a different video after setVideos changes
        // the order.
        return id;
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
        return new SmallVideoViewHolder();
    }

    private class SmallVideoViewHolder implements ViewHolder {

        ImageView thumbnail;
        TextView titleView;
        TextView publisherView;
        TextView durationView;
        TextView viewCountView;
        TextView cachedView;
        ImageView optionButton;

        @Override
        public void bindViews(View view) {

            optionButton = (ImageView) view.findViewById(R.id.btnOption);
            thumbnail = (ImageView) view.findViewById(R.id.imageThumb);
            titleView = (TextView) view.findViewById(R.id.tvTitle);
            publisherView = (TextView) view.findViewById(R.id.tvPublisher);
            viewCountView = (TextView) view.findViewById(R.id.tvViewCount);
            durationView = (TextView) view.findViewById(R.id.tvDuration);
            cachedView = (TextView) view.findViewById(R.id.tvCached);
            // bind stores this row's video in the button tag, which onClick reads back.
            optionButton.setOnClickListener(SmallVideoItemAdapter.this);
        }

        @Override
        public void bind(int position) {
            // The object stored in videos itself goes to syncWithPlaylist, so whatever copyFrom
            // changes on it stays in the list.
            final EvlaLorYoutube video = getVideos().get(position);
            syncWithPlaylist(video);
            // The video id fills %s, e.g. id abc gives .../vi/abc/mqdefault.jpg.
            imageLoader.displayImage(String.format("http://i1.ytimg.com/vi/%s/mqdefault.jpg", video.getVideoId()), thumbnail,
                    false);
            titleView.setText(video.getTitle());
            publisherView.setText(video.getPublisher());
            viewCountView.setText(AppUtils.formatCount(video.getViewCount()) + " views");
            durationView.setText(TimeUtils.formatTime(video.getDuration()));
            optionButton.setTag(video);

            // The badge shows only when four things hold: a repository record exists, DOWNLOAD_DIR
            // + id + ".mp4" exists, the record's download status is 1, and the download preference
            // is 1. Preference 0 hides it. Any other preference value leaves the visibility the
            // view already had.
            cachePath = DOWNLOAD_DIR + video.getVideoId() + ".mp4";
            File cacheFile = new File(cachePath);
            EvlaLorYoutube storedVideo = videoRepository.getVideoById(video.getVideoId());
            if (storedVideo != null) {
                if (cacheFile.exists() && storedVideo.getDownloadStatus() == 1) {
                    if (SessionPrefs.getDownload(context) == 0)
                        cachedView.setVisibility(View.GONE);
                    else if (SessionPrefs.getDownload(context) == 1)
                        cachedView.setVisibility(View.VISIBLE);
                } else {
                    cachedView.setVisibility(View.GONE);
                }
            } else {
                cachedView.setVisibility(View.GONE);
            }
        }
    }

    public ArrayList<EvlaLorYoutube> getVideos() {
        return videos;
    }

    /**
     * Stores the given list reference as is and asks the list to redraw; later edits to that list
     * appear only after another notify.
     */
    public void setVideos(ArrayList<EvlaLorYoutube> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    /*
     * Synchronize data from video search to video on playlist
     */
    private void syncWithPlaylist(EvlaLorYoutube video) {
        // Requires the adapter's context to be a MainStreamActivity, or the cast throws. The loop
        // does not stop at the first match, so if videoList holds the same id twice, the later
        // entry is copied last.
        List<EvlaLorYoutube> savedVideos = ((MainStreamActivity) context).videoList;
        if (savedVideos != null && savedVideos.size() > 0) {
            for (int i = 0; i < savedVideos.size(); i++) {
                EvlaLorYoutube savedVideo = savedVideos.get(i);
                if (savedVideo.getVideoId().equals(video.getVideoId())) {
                    video.copyFrom(savedVideo);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the video set in bind. The download preference is checked first, so the
        // repository is only queried when it is 1; the cached dialog then needs the same record,
        // file and status as the badge.
        final EvlaLorYoutube video = (EvlaLorYoutube) v.getTag();
        if (SessionPrefs.getDownload(context) == 1) {
            EvlaLorYoutube storedVideo = videoRepository.getVideoById(video.getVideoId());
            if (storedVideo != null) {
                cachePath = DOWNLOAD_DIR + video.getVideoId() + ".mp4";
                File cacheFile = new File(cachePath);

                if (cacheFile.exists() && storedVideo.getDownloadStatus() == 1) {
                    showCachedOptionsDialog(video);
                } else {
                    showOptionsDialog(video);
                }
            } else {
                showOptionsDialog(video);
            }
        } else {
            showOptionsDialog(video);
        }

    }

    /*
     * show option menu
     */
    private void showOptionsDialog(final EvlaLorYoutube video) {
        // The array order fixes the which index below: 0 links to the playlist, 1 adds to
        // favorites, 2 shares, 3 opens a fixed URL, 4 cancels.
        final String[] arrMenu = {"Delete from playlist", "Add to favorites", "Share this video",
                "Download Ringtone", "Cancel"};
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(video.getTitle());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(arrMenu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // After linkVideoToPlaylist with this adapter's playlist, a broadcast
                        // tells receivers to reload the local playlist.
                        videoRepository.linkVideoToPlaylist(video, playlist);
                        context.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                        break;
                    case 1:
                        videoRepository.addToFavorites(video);
                        // Adding a favorite sends two broadcasts: a bookmark one and the same
                        // playlist refresh as item 0.
                        context.sendBroadcast(new Intent("com.hteck.playermusic.action.BOOK_MARK"));
                        context.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                        break;
                    case 2:
                        AppUtils.shareLink(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        break;
                    case 3:
                        AppUtils.openUrl(context,
                                "http://app.toneshub.com/?cid=YOUR_CAMPAIGN_ID&artist=Artist+Name&song=Song+Title");
                        break;

                    case 4:
                        if (SmallVideoItemAdapter.this.dialog != null && SmallVideoItemAdapter.this.dialog.isShowing()) {
                            SmallVideoItemAdapter.this.dialog.dismiss();
                        }
                        break;
                }
            }
        });
        // A dialog still showing from an earlier click is dismissed before the field is
        // overwritten; otherwise it would stay on screen with no reference left to it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /*
     * show option menu with case video cached
     */
    private void showCachedOptionsDialog(final EvlaLorYoutube video) {
        // Inserting "Delete cached file" at index 2 shifts the later items by one: share becomes
        // 3, the URL 4 and cancel 5. So this switch must not reuse showOptionsDialog's indices.
        final String[] arrMenu = {"Delete from playlist", "Add to favorites", "Delete cached file", "Share this video",
                "Download Ringtone", "Cancel"};
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(video.getTitle());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(arrMenu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        videoRepository.linkVideoToPlaylist(video, playlist);
                        context.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                        break;
                    case 1:
                        videoRepository.addToFavorites(video);
                        context.sendBroadcast(new Intent("com.hteck.playermusic.action.BOOK_MARK"));
                        context.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                        break;
                    case 2:
                        deleteCachedFile(video);
                        break;
                    case 3:
                        AppUtils.shareLink(context, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        break;
                    case 4:
                        AppUtils.openUrl(context,
                                "http://app.toneshub.com/?cid=YOUR_CAMPAIGN_ID&artist=Artist+Name&song=Song+Title");
                        break;
                    case 5:
                        if (SmallVideoItemAdapter.this.dialog != null && SmallVideoItemAdapter.this.dialog.isShowing()) {
                            SmallVideoItemAdapter.this.dialog.dismiss();
                        }
                        break;
                }
            }
        });
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /*
     * Delete cached file
     */
    private void deleteCachedFile(final EvlaLorYoutube video) {
        // The lookup, record deletion and file deletion run on a new thread. The toast is routed
        // through handler because a Toast needs a Looper thread, which this worker lacks.
        new Thread(new Runnable() {

            @Override
            public void run() {
                EvlaLorYoutube storedVideo = videoRepository.getVideoById(video.getVideoId());

                // If the record is already gone, nothing is deleted and no toast appears, even
                // when the file still exists.
                if (storedVideo != null) {
                    videoRepository.deleteVideo(storedVideo);
                    // The record is removed before the file, then the toast is queued and the
                    // reload broadcast sent.
                    FileUtils.deleteFile(DOWNLOAD_DIR + video.getVideoId() + ".mp4");
                    handler.sendEmptyMessage(5);
                    context.sendBroadcast(new Intent("action.reload.playlist"));
                }
            }
        }).start();
    }

    /**
     * Handler(Callback) binds to the Looper of the constructing thread, so the adapter must be
     * built on a Looper thread such as the UI thread, and the toast runs there.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // 5 is the only code sent, by deleteCachedFile; other codes are consumed without
            // effect since true is returned.
            if (msg.what == 5) {
                Toast.makeText(context, "This cached file has been deleted", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    });
}

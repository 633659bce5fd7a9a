/*
 * Binds EvlaLorYoutube videos into full-size list rows whose thumbnail height follows the screen
 * width, and runs a per-row options menu. setVideos installs the list; bind syncs each item with
 * the hosting MainStreamActivity's videoList, fills the row, and shows the cached badge only for a
 * downloaded file that has a repository record. Clicking a row's option button reads the video
 * from the tag and repeats that cache test to choose between a plain menu and one with "Delete
 * cached file". Menu actions call VideoRepository and send broadcasts. Deleting a cached file runs
 * off the UI thread and posts a toast back through handler.
 */
package com.stream.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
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
import com.evlalor.player.util.ScreenUtils;
import com.evlalor.player.util.SessionPrefs;
import com.evlalor.player.util.TimeUtils;
import com.evlalor.player3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for every row's option button; which video was tapped comes only from
 * the button tag set in bind.
 */
public class VideoItemAdapter extends BaseMenuAdapter implements View.OnClickListener, AppConstants {

    /**
     * List reference installed by setVideos; null until then, which getCount reads as an empty
     * list.
     */
    private ArrayList<EvlaLorYoutube> videos;
    /**
     * The playlist that menu item 0 of both dialogs hands to linkVideoToPlaylist.
     */
    private Playlist3 playlist;
    private ImageLoader imageLoader;
    private Context context;
    private VideoRepository videoRepository;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Current options dialog; each show method dismisses a visible one before assigning a new one,
     * so only one is open at a time.
     */
    private AlertDialog dialog;
    /**
     * Reassigned by bind and onClick with the path of the video last handled, e.g. DOWNLOAD_DIR +
     * "xyz.mp4" for id xyz.
     */
    private String cachePath = "";


    public VideoItemAdapter(Context context, Playlist3 playlist) {
        this.context = context;
        this.playlist = playlist;
        imageLoader = new ImageLoader(context, -1);
        videoRepository = new VideoRepository(context);
    }

    @Override
    public int getCount() {
        // With no list set, the row count is 0, so no row positions are requested.
        return getVideos() == null ? 0 : getVideos().size();
    }

    @Override
    public Object getItem(int id) {
        return getVideos().get(id);
    }

    @Override
    public long getItemId(int id) {
        // Ids are positions, so they follow the list order rather than the video.
        return id;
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

    /*
     * Set data and refresh the list
     */
    public void setVideos(ArrayList<EvlaLorYoutube> videos) {
        // Keeps the caller's list object itself, then redraws; later edits to it need another
        // notify to show.
        this.videos = videos;
        notifyDataSetChanged();
    }

    private class VideoViewHolder implements com.evlalor.player.adapter.BaseMenuAdapter.ViewHolder {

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
            // Each row registers the same adapter as listener; bind puts the row's video in this
            // button's tag.
            optionButton.setOnClickListener(VideoItemAdapter.this);
        }

        @Override
        public void bind(int position) {
            // Integer division happens before the multiply. For a 1080-pixel screen, 1080 / 32 =
            // 33 and 33 * 18 = 594, slightly under the exact 607.
            ViewGroup.LayoutParams params = thumbnail.getLayoutParams();

            // keep the thumbnail at a 32:18 aspect ratio of the screen width
            params.height = (ScreenUtils.getScreenWidth(context) / 32) * 18;

            // The list element itself goes to syncWithPlaylist, so any change copyFrom makes to it
            // stays in videos.
            final EvlaLorYoutube video = getVideos().get(position);
            syncWithPlaylist(video);
            // %s takes the video id, e.g. id xyz gives .../vi/xyz/mqdefault.jpg.
            imageLoader.displayImage(String.format("http://i1.ytimg.com/vi/%s/mqdefault.jpg", video.getVideoId()), thumbnail,
                    false);
            titleView.setText(video.getTitle());
            publisherView.setText(video.getPublisher());
            viewCountView.setText(AppUtils.formatCount(video.getViewCount()) + " views");
            durationView.setText(TimeUtils.formatTime(video.getDuration()));
            optionButton.setTag(video);

            // The badge needs four things together: a stored record, an existing DOWNLOAD_DIR + id
            // + ".mp4", download status 1, and download preference 1. Preference 0 hides it. A
            // preference other than 0 or 1 leaves the row's earlier visibility in place.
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

    /*
     * Synchronize data from video search to video on playlist
     */
    private void syncWithPlaylist(EvlaLorYoutube video) {
        // Casting context assumes the adapter lives in a MainStreamActivity. Every matching id is
        // copied in turn without breaking, so a repeated id ends with the last saved entry's data.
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
        // The tag holds the video bound to this row. The repository is queried only when the
        // download preference is 1, and the cached menu needs the same record, file and status as
        // the badge.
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
        // Listener indices follow this array: 0 playlist link, 1 favorites, 2 share, 3 fixed URL,
        // 4 cancel.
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
                        // linkVideoToPlaylist receives the adapter's playlist, and the broadcast
                        // that follows asks receivers to reload the local playlist.
                        videoRepository.linkVideoToPlaylist(video, playlist);
                        context.sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
                        break;
                    case 1:
                        videoRepository.addToFavorites(video);
                        // Favorites trigger both a bookmark broadcast and the playlist refresh
                        // also sent by item 0.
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
                        if (VideoItemAdapter.this.dialog != null && VideoItemAdapter.this.dialog.isShowing()) {
                            VideoItemAdapter.this.dialog.dismiss();
                        }
                        break;
                }
            }
        });
        // Dismissing first keeps an earlier dialog from being left open once the field points at
        // the new one.
        if (VideoItemAdapter.this.dialog != null && VideoItemAdapter.this.dialog.isShowing()) {
            VideoItemAdapter.this.dialog.dismiss();
        }
        VideoItemAdapter.this.dialog = dialogBuilder.create();
        VideoItemAdapter.this.dialog.show();
    }

    /*
     * show options menu with case video cached
     */
    private void showCachedOptionsDialog(final EvlaLorYoutube video) {
        // The extra entry at index 2 moves share to 3, the URL to 4 and cancel to 5, so these
        // cases differ from showOptionsDialog's.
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
                        if (VideoItemAdapter.this.dialog != null && VideoItemAdapter.this.dialog.isShowing()) {
                            VideoItemAdapter.this.dialog.dismiss();
                        }
                        break;
                }
            }
        });
        if (VideoItemAdapter.this.dialog != null && VideoItemAdapter.this.dialog.isShowing()) {
            VideoItemAdapter.this.dialog.dismiss();
        }
        VideoItemAdapter.this.dialog = dialogBuilder.create();
        VideoItemAdapter.this.dialog.show();
    }

    /*
     * Delete cached file
     */
    private void deleteCachedFile(final EvlaLorYoutube video) {
        // Repository and file work run on a separate thread. Only the toast goes back through
        // handler, since showing it needs a Looper thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                EvlaLorYoutube storedVideo = videoRepository.getVideoById(video.getVideoId());
                // When no record is found, the thread does nothing: no file deletion, broadcast or
                // toast.
                if (storedVideo != null) {
                    videoRepository.deleteVideo(storedVideo);
                    // Here the reload broadcast goes out after the record is deleted but before
                    // the file is removed and the toast is queued.
                    context.sendBroadcast(new Intent("action.reload.playlist"));
                    FileUtils.deleteFile(DOWNLOAD_DIR + video.getVideoId() + ".mp4");
                    handler.sendEmptyMessage(5);
                }
            }
        }).start();
    }

    /**
     * Created in the field initializer, so it attaches to the Looper of whichever thread
     * constructs the adapter, which therefore must have one, such as the UI thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // deleteCachedFile sends only code 5; any other message is swallowed because true is
            // returned.
            if (msg.what == 5) {
                Toast.makeText(context, "This cached file has been deleted", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    });
}

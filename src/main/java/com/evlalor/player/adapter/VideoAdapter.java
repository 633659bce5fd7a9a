/*
 * Shows a list of search results, each row with a count, title, author, view count, publish date
 * and thumbnail, reusing views through a holder kept in each view's tag. Dates arrive as
 * year-month-day text and show as day/month/year, or blank when unparseable. setVideos swaps the
 * list and addVideos appends to it, and both refresh the view.
 */
package com.evlalor.player.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlalor.player.entity.Playlist2;
import com.evlalor.player.image.ImageLoader;
import com.evlalor.player3.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VideoAdapter extends BaseAdapter {

	private ImageLoader imageLoader;
	private List<Playlist2> videos = null;
	SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * The "yyy" pattern still formats the full year, so "2014-11-30" displays as "30/11/2014".
	 */
	SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/MM/yyy");

	private Context context;

	public VideoAdapter(Context context) {
		this.context = context;

		imageLoader = new ImageLoader(context, -1);
	}

	@Override
	public int getCount() {
		return (this.videos == null) ? 0 : this.videos.size();
	}

	@Override
	public Object getItem(int position) {
		return videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; items are told apart only by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VideoViewHolder viewHolder;
		// A new row inflates the layout and caches six views in the holder; recycled rows reuse
		// them.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.playlist_search_item, null);
			viewHolder = new VideoViewHolder();
			viewHolder.countView = (TextView) convertView
					.findViewById(R.id.tvCount);
			viewHolder.titleView = (TextView) convertView
					.findViewById(R.id.tvTitle);
			viewHolder.authorView = (TextView) convertView
					.findViewById(R.id.tvAuthor);
			viewHolder.publishedView = (TextView) convertView
					.findViewById(R.id.tvPublished);
			viewHolder.viewCountView = (TextView) convertView
					.findViewById(R.id.tvViewCount);
			viewHolder.thumbView = (ImageView) convertView
					.findViewById(R.id.imageThumb);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (VideoViewHolder) convertView.getTag();
		}
		Playlist2 result = videos.get(position);

		viewHolder.countView.setText(result.getVideoCount() + " videos");
		viewHolder.titleView.setText(result.getTitle());

		// When the author is null or empty, the title fills the author slot too, so that slot is
		// never left blank.
		if (TextUtils.isEmpty(result.getAuthor())) {
			viewHolder.authorView.setText(result.getTitle());
		} else {
			viewHolder.authorView.setText(result.getAuthor());
		}
		viewHolder.viewCountView.setText("Views: " + result.getViewCount());

		try {
			// Parsing reads only the leading year-month-day, so trailing time text is ignored.
			Date d = isoDateFormat.parse(result.getPublished());
			String formatedDate = displayDateFormat.format(d);
			viewHolder.publishedView.setText(formatedDate);
		} catch (ParseException e) {
			// Clearing prevents a recycled row from keeping the previous item's date.
			viewHolder.publishedView.setText("");
			e.printStackTrace();
		}

		imageLoader.displayImage(result.getThumbnailUrl(), viewHolder.thumbView, true);
		return convertView;
	}

	public void setVideos(List<Playlist2> videos) {
		this.videos = videos;
		notifyDataSetChanged();
	}

	public void addVideos(List<Playlist2> videos) {
		if (videos != null) {
			// Appends into the list given to setVideos, so that call must have supplied a non-null
			// list first; a null argument is ignored.
			this.videos.addAll(videos);
			notifyDataSetChanged();
		}
	}

	private class VideoViewHolder {
		TextView countView;
		TextView titleView;
		TextView authorView;
		TextView publishedView;
		TextView viewCountView;
		ImageView thumbView;
	}
}

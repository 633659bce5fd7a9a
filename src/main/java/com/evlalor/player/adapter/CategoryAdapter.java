package com.evlalor.player.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlalor.player3.R;

/**
 * Lists fixed video categories in the drawer row layout, each row showing a full title and an
 * icon; getItem returns the category id string at that position. The four arrays are parallel and
 * must keep the same order, because the count comes from categoryIds while rows index titles and
 * icons.
 */
public class CategoryAdapter extends BaseMenuAdapter {
	public String[] titles = new String[] { "Autos & Vehicles", "Comedy",
			"Entertainment", "Film & Animation", "Music", "Gaming",
			"Howto & Style", "News & Politics", "People & Blogs",
			"Pets & Animals", "Science & Technology", "Sports",
			"Travel & Events", "Education" };

	/**
	 * Short labels, index for index with titles; for example, position 10 is "Science &
	 * Technology" in titles and "Tech" here.
	 */
	public String[] shortTitles = new String[] { "Autos", "Comedy",
			"Entertainment", "Film", "Music", "Games", "Howto", "News",
			"People", "Animals", "Tech", "Sports", "Travel", "Education" };

	/**
	 * Category ids parallel to titles: position 0 pairs "Autos & Vehicles" with "2", and position
	 * 4 pairs "Music" with "10".
	 */
	public String[] categoryIds = new String[] { 
		"2", 
		"23",
		"24", 
		"1",
		"10", 
		"20",
		"26", 
		"25", 
		"22", 
		"15",
		"28", 
		"17", 
		"19", 
		"27" };

	/**
	 * Drawable resource ids, one per title in the same order.
	 */
	public Integer[] icons = new Integer[] {
		R.drawable.mainmenu_car_normal, R.drawable.mainmenu_comedy_normal,
		R.drawable.mainmenu_entertainment_normal,
		R.drawable.mainmenu_film_normal, R.drawable.mainmenu_music_normal,
		R.drawable.mainmenu_game_normal, R.drawable.mainmenu_hot_normal,
		R.drawable.mainmenu_news_normal, R.drawable.mainmenu_people_normal,
		R.drawable.mainmenu_pet_normal, R.drawable.mainmenu_science_normal,
		R.drawable.mainmenu_sport_normal, R.drawable.mainmenu_travel_normal,
		R.drawable.mainmenu_education_normal };

	private Context context;

	public CategoryAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// The count is taken from categoryIds, so a shorter titles or icons array would throw in
		// bind.
		return categoryIds.length;
	}

	@Override
	public Object getItem(int position) {
		return categoryIds[position];
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so a clicked id maps straight back into these arrays.
		return position;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.drawer_list_item;
	}

	@Override
	protected ViewHolder createViewHolder() {
		return new CategoryViewHolder();
	}

	private class CategoryViewHolder implements ViewHolder {

		TextView titleView;
		ImageView thumbView;

		@Override
		public void bindViews(View view) {
			titleView = (TextView) view.findViewById(R.id.tvTitle);
			thumbView = (ImageView) view.findViewById(R.id.imageThumb);
		}

		@Override
		public void bind(int position) {
			titleView.setText(titles[position]);
			thumbView.setImageResource(icons[position]);
		}
	}
}

package com.evlalor.player.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Base list adapter that inflates each row from the subclass's layout once, attaches a
 * subclass-made ViewHolder as the row's tag, and on reuse takes that holder back so only
 * bind(position) runs. Subclasses supply the layout, holder and context along with count and
 * items.
 */
public abstract class BaseMenuAdapter extends BaseAdapter {

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					getLayoutId(), null);
			viewHolder = createViewHolder();
			viewHolder.bindViews(convertView);
			convertView.setTag(viewHolder);
		} else {
			// Recycled rows must have been created by this method, since their tag is cast to
			// ViewHolder.
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.bind(position);
		return convertView;
	}

	/**
	 * @return Layout resource of an item in list or grid.
	 */
	protected abstract int getLayoutId();

	/**
	 * @return View holder
	 */
	protected abstract ViewHolder createViewHolder();
	
	protected abstract Context getContext();

	public interface ViewHolder {
		void bindViews(View view);

		void bind(int position);
	}
}

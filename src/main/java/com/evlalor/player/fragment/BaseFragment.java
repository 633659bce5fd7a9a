/*
 * Base for the app's fragments: onCreateView restores saved state if there is any, inflates the
 * layout a subclass names, then lets the subclass wire up its views, while onAttach keeps the host
 * activity in a field for subclasses to use.
 */
package com.evlalor.player.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

	protected Activity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}
		View v = inflater.inflate(getLayoutId(), container, false);
		initViews(v);
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	protected abstract int getLayoutId();

	protected abstract void initViews(View v);

	protected void restoreState(Bundle savedInstanceState) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is kept across configuration changes, so its fields survive and onAttach
		// gives it the new activity.
		setRetainInstance(true);
	}

}

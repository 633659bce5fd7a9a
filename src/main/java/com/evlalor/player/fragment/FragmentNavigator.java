/*
 * Wraps the support FragmentManager to add, replace or pop fragments in one container view of an
 * activity. Each add or replace can be pushed onto the back stack, so that popFragment or the back
 * key undoes it.
 */
package com.evlalor.player.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.evlalor.player3.R;

public class FragmentNavigator {

	private static String TAG = "FragmentTransactionHelper";
	private FragmentManager fragmentManager;
	private FragmentActivity activity;
	private int containerId;

	public FragmentNavigator(FragmentActivity activity, int containerId) {
		this.activity = activity;
		this.containerId = containerId;
		this.fragmentManager = activity.getSupportFragmentManager();
	}

	public void addFragment(Fragment fragment, boolean hasBackStack) {
		if (activity.getSupportFragmentManager() != null) {
			FragmentTransaction ft = fragmentManager.beginTransaction();

			// The order is enter, exit, pop enter, pop exit: the new fragment slides in from the
			// right, and on pop it slides back out to the right.
			ft.setCustomAnimations(R.anim.slide_in_from_right, R.anim.stack_push,
					R.anim.stack_pop, R.anim.slide_out_to_right);

			if (hasBackStack) {
				ft.add(containerId, fragment).addToBackStack(null).commit();
			} else {
				Log.i(TAG, "addFragmentToView - not stack");
				ft.add(containerId, fragment).commit();
			}
		}
	}

	public void replaceFragment(Fragment fragment, boolean hasBackStack) {

		if (activity.getSupportFragmentManager() != null) {
			if (hasBackStack) {
				fragmentManager.beginTransaction().replace(containerId, fragment)
				.addToBackStack(null).commit();
			} else {
				Log.i(TAG, "addFragmentToView - not stack");
				fragmentManager.beginTransaction().replace(containerId, fragment).commit();
			}
		}
	}

	public void popFragment() {
		// Does nothing when the back stack is empty.
		if (activity.getSupportFragmentManager() != null
				&& fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStack();
		}
	}

	public void clearBackStack() {
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, going back to the state
		// before the first stacked change.
		fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

}

/*
 * Hosts a screen that fetches a list of YouTube videos on a background thread and shows them in
 * one ListView through either a grid-style or a list-style adapter. Tapping a video opens it on
 * YouTube. onCreate sets up the StartApp SDK, the action bar and the views, may show an
 * interstitial ad, and starts the fetch only when the device is connected. Both adapters receive
 * the same video list, so switching modes from the sort menu only swaps the adapter. Back and the
 * home button open an options dialog, and only that dialog's Exit item finishes the activity.
 */
package com.activity.single.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.stream.download.AppConstants;
import com.evlalor.player.util.AppUtils;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.util.AppConfig;
import com.evlalor.player.util.SessionPrefs;
import com.evlalor.player.stream.YouTubeSearchHelper;
import com.evlalor.player3.R;

import java.util.ArrayList;

public class SingleSearchActivity extends ActionBarActivity implements
		AdapterView.OnItemClickListener, AppConstants {

	private ActionBar actionBar;
	private CharSequence savedTitle;
	private CharSequence titleText;
	private ProgressBar progressBar;
	private ListView listView;

	// Video Util
	private YouTubeSearchHelper searchHelper;
	/**
	 * Null until loadVideos runs. After a successful search it is the same list handed to both
	 * adapters, so click positions index into it directly.
	 */
	private ArrayList<EvlaLorYoutube> videos;
	private VideoGridAdapter gridAdapter;
	private VideoListAdapter listAdapter;
	private MenuItem sortMenuItem;
	// Ad
	private boolean searchDone = false;
	/**
	 * Built at field initialisation with this activity. showAd and the Exit items of the options
	 * dialog share this one instance.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);
	// Grid view or List view
	public boolean gridMode = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_search);
		// The SDK is initialised after the layout is set and before maybeShowAd, which may load
		// and show an ad through startAppAd.
		StartAppSDK.init(this, getResources().getString(R.string.developer_startapp_id), getResources().getString(R.string.startapp_id), true);

		initActionBar();
		initViews();
		maybeShowAd();

		// YouTube
		if (AppUtils.isConnected(this)) {
			// Skipped when offline, which leaves videos null and both adapters with zero rows.
			loadVideos();
		}
	}

	private void initActionBar() {
		// Both title fields start as the activity's current title.
		savedTitle = titleText = getTitle();
		actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.red_of_app)));
	}

	private void initViews() {
		// YouTube
		searchHelper = new YouTubeSearchHelper(this);
		listView = (ListView) findViewById(R.id.activity_single_search_listView);
		progressBar = (ProgressBar) findViewById(R.id.activity_single_search_progressBar);
		gridAdapter = new VideoGridAdapter(this);
		listAdapter = new VideoListAdapter(this);

		// Depend on state of gridMode
		updateAdapter();

		// listen for clicking
		listView.setOnItemClickListener(this);
	}

	// depend on state of gridMode, update listView's adapter
	private void updateAdapter() {
		// 2 adapters
		if (gridMode) {
			listView.setAdapter(gridAdapter);
		} else {
			listView.setAdapter(listAdapter);
		}			
	}

	/**
	 * A video was clicked on the list view, open it on YouTube by its videoId
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position comes from whichever adapter is attached. Both index the same list, so it
		// maps to the same video in either mode.
		EvlaLorYoutube video = videos.get(position);
		if (video != null) {
			String videoId = video.getVideoId();
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.youtube.com/watch?v=" + videoId)));
		}
	}

	private void maybeShowAd() {
		// CHeck connectivity first
		if (AppUtils.isConnected(this)) {
			// Ads run only when connected and the stored flag equals 0. Any other value suppresses
			// them.
			if (SessionPrefs.getShowAdmob(this) == 0) {
				showAd();
			}
		}
	}

	private void showAd() {
		// Display ad
		if (!startAppAd.isReady()) {
			// With no ad cached, one is loaded and shown 500 ms after it arrives. A failed load is
			// ignored and nothing is shown.
			startAppAd.loadAd(new AdEventListener() {
				@Override
				public void onReceiveAd(Ad ad) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							startAppAd.showAd();
							// Preloads the next ad right after showing, so a later showAd call can
							// find one ready and take the else branch.
							startAppAd.loadAd();
						}
					}, 500);
				}

				@Override
				public void onFailedToReceiveAd(Ad ad) {
				}

			});
		} else {
			startAppAd.showAd();
			startAppAd.loadAd();
		}
	}

	/**
	 * Catch back button
	 */
	@Override
	public void onBackPressed() {
		// super is not called, so Back never closes the screen directly. Leaving goes through the
		// dialog's Exit item.
		showSelectionDialog();
	}

	/**
	 * Show a dialog with app options and exit
	 */
	private void showSelectionDialog() {
		// A stored value of 1 adds a fourth item that opens a URL, which moves Exit from index 3
		// to 4. Each switch must follow the order of its own item array.
		if (SessionPrefs.getShowStore(this) == 1) {
			Log.i("TUAN", "home 1");
			String[] items = new String[] { "Like This Application",
					"Share This Application", "More Application","Web Download App", "Exit" };
			AlertDialog.Builder builder = new AlertDialog.Builder(
					SingleSearchActivity.this);
			builder.setTitle("Please Select");
			builder.setCancelable(true);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						openRatingPage();
						break;
					case 1:
						shareApp();
						break;
					case 2:
						openDeveloperPage();
						break;
					case 3:
						AppUtils.openUrl(SingleSearchActivity.this, AppConfig
								.decode(""));
						break;
					case 4:
						// The activity is finished first, and then the ad object is told about the
						// back press.
						finish();
						startAppAd.onBackPressed();
						break;
					}
				}

			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			Log.i("TUAN", "home 2");

			String[] items = new String[] { "Like This Application",
					"Share This Application", "More Application", "Exit" };
			AlertDialog.Builder builder = new AlertDialog.Builder(
					SingleSearchActivity.this);
			builder.setTitle("Please Select");
			builder.setCancelable(true);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						openRatingPage();
						break;
					case 1:
						shareApp();
						break;
					case 2:
						openDeveloperPage();
						break;
					case 3:
						finish();
						startAppAd.onBackPressed();
						break;
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	/*
	 * OPTION MENU *
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			showSelectionDialog();
			result = true;
			break;
		case R.id.menu_actionSort:
			// Relies on sortMenuItem having been set in onCreateOptionsMenu. The icon and gridMode
			// flip together, and then the ListView gets the matching adapter.
			if (gridMode) {
				sortMenuItem.setIcon(R.drawable.ic_action_view_as_list_large);
				gridMode = false;
			} else {
				sortMenuItem.setIcon(R.drawable.ic_action_view_as_list);
				gridMode = true;
			}
			updateAdapter();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	// ***********************************************************************/
	// YOUTUBE UTILS /
	// ***********************************************************************/
	private void loadVideos() {
		// The list stays hidden while loading. It becomes visible again only if the search returns
		// at least one video.
		listView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		// Set to an empty list up front so the field is not null while the search runs.
		videos = new ArrayList<EvlaLorYoutube>();

		// Search for videos
		Thread videoThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread and replaces the field. The null check below covers a
				// null result.
				videos = searchHelper.searchVideos("");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null or empty result leaves the list hidden but still clears the
						// progress bar.
						if (videos != null && videos.size() > 0) {
							// update 2 adapters here
							gridAdapter.setVideos(videos);
							listAdapter.setVideos(videos);
							listView.setVisibility(View.VISIBLE);
						}
						progressBar.setVisibility(View.GONE);

					}
				});
			}
		});
		videoThread.start();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_sort, menu);
		// Kept for onOptionsItemSelected, which changes its icon when the view mode flips.
		sortMenuItem = menu.findItem(R.id.menu_actionSort);
		return super.onCreateOptionsMenu(menu);
	}

	private void openRatingPage() {
		// The store link uses the package name stored in SessionPrefs rather than
		// getPackageName().
		startActivity(new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id="
						+ SessionPrefs.getPackageNameMoreApp(this))));
	}

	private void shareApp() {
		// Sends the same store link as openRatingPage as plain text through the system chooser.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing...");
		sendIntent
				.putExtra(
						Intent.EXTRA_TEXT,
						"https://play.google.com/store/apps/details?id="
								+ SessionPrefs.getPackageNameMoreApp(SingleSearchActivity.this));
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, "Sharing..."));
	}

	private void openDeveloperPage() {
		// The developer id comes from getPackageNameLikeApp, a different preference from the one
		// used by the two store links above.
		startActivity(new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/developer?id="
						+ SessionPrefs.getPackageNameLikeApp(this))));
	}
}

/*
 * Hosts the app's main screen: a navigation drawer that swaps content fragments in one container,
 * a fixed player fragment in another, a draggable mini player over the content, and ad loading.
 * The activity starts and binds MyService, and hands it the mini player's SurfaceHolder through
 * the surface callbacks and the service connection. Broadcasts link the activity to other
 * components: it listens for close, refresh and media-state actions, and sends view-change,
 * refresh and cancel-download actions. Lifecycle callbacks and the exit dialogs decide from
 * SessionPrefs values whether playback pauses, stops, or keeps running with a notification.
 */
package com.stream.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.stream.download.AppConstants;
import com.stream.fragment.BookmarkFragment;
import com.stream.fragment.HistoryFragment;
import com.stream.fragment.PlayerFragment;
import com.evlalor.player.fragment.PlaylistFragment;
import com.stream.fragment.SearchFragment;
import com.stream.fragment.VideoFeedFragment;
import com.stream.playerservice.MyService;
import com.evlalor.player.adapter.CategoryAdapter;
import com.evlalor.player.adapter.DrawerAdapter;
import com.evlalor.player.adapter.MainMenuAdapter;
import com.evlalor.player.adapter.SuggestionAdapter;
import com.evlalor.player.database2.PlaylistRepository;
import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.Playlist3;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.fragment.FragmentNavigator;
import com.evlalor.player.util.AppUtils;
import com.evlalor.player.util.SessionPrefs;
import com.evlalor.player3.R;

import java.util.ArrayList;
import java.util.List;

@TargetApi(14)
public class MainStreamActivity extends ActionBarActivity implements
		SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, AppConstants {
	/**
	 * Set to true in onCreate and onResume; onStop reads it before pausing or showing the
	 * notification.
	 */
	public static boolean isInForeground = false;

	// Fragments
	private FragmentNavigator fragmentNavigator;
	/**
	 * The content fragments are created once in initFragments and reused on every drawer
	 * selection, so each keeps its own state between visits.
	 */
	private SearchFragment searchController;
	private PlaylistFragment playlistController;
	private BookmarkFragment favoriteController;
	private HistoryFragment historyController;
	private VideoFeedFragment categoryController;
	private PlayerFragment playbackController;

	/**
	 * Cleared in onResume; nothing else in this class reads or writes it.
	 */
	public static boolean isPlaybackPaused = false;

	// Menus
	private MenuItem searchMenuItem;

	/**
	 * These menu references stay null until onCreateOptionsMenu runs, so anything that touches
	 * them, such as showOnlyMenuItems, depends on the menu having been created.
	 */
	private MenuItem sortMenuItem;
	private MenuItem newMenuItem;
	private MenuItem optionMenuItem;
	private MenuItem previousMenuItem;
	private MenuItem nextMenuItem;
	private MenuItem repeatMenuItem;
	private MenuItem shuffleMenuItem;

	private InputMethodManager inputMethodManager;
	private SearchView searchView;

	/**
	 * Loaded on a worker thread by loadVideoList; videoList below is the result it publishes.
	 */
	private VideoRepository videoRepository;
	private FrameLayout playerFrame;
	private ViewGroup rootContainer;
	private boolean isPortrait;
	private boolean isContentLoaded;
	public List<EvlaLorYoutube> videoList;
	/**
	 * Starts as the instance built in onCreate, then is replaced by the bound instance in
	 * onServiceConnected.
	 */
	private MyService playerService;
	private StartAppAd startAppAd;
	private SurfaceView surfaceView;
	private ProgressBar loadingBar;
	private SurfaceHolder surfaceHolder;
	/**
	 * Distance from the finger to the mini player's left and top margins, recorded on ACTION_DOWN,
	 * so the player keeps the same offset under the finger while it is dragged.
	 */
	private int dragOffsetX;
	private int dragOffsetY;
	private DisplayMetrics displayMetrics;
	private AdView bannerAdView;

	/**
	 * When true, setupMainView leaves the drawer lock state as it is.
	 */
	public boolean isDrawerIndicatorShown;
	InterstitialAd interstitialAd;

	// Drawer
	private DrawerLayout drawerLayout;
	private View leftLayout;
	private ActionBarDrawerToggle drawerToggle;
	private CharSequence menuTitle = "Menu";
	private CharSequence currentTitle = "All";
	/**
	 * Holds the six items that showOnlyMenuItems may hide; the repeat and shuffle items are never
	 * added, so it never hides them.
	 */
	private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
	/**
	 * Read by setupMainView as the set of action items to show.
	 */
	private ArrayList<Integer> visibleItemIds = new ArrayList<Integer>();

	/**
	 * Toggled by the sort action, which then broadcasts CHANGE_VIEW so listeners can read the new
	 * layout mode.
	 */
	public boolean isGridView = true;
	public final String logTag = "StreamPlayer";

	private boolean surfaceReady = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the ad and service setup come before initViews, and initViews registers
		// the broadcast receiver, so the refresh broadcast sent below goes out before this
		// activity listens for it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		isInForeground = true;

		// Ads load only with a connection: mode 0 uses StartApp and mode 1 uses the Facebook
		// interstitial. The banner is attempted in either mode and has its own switch inside
		// loadBannerAd.
		if (AppUtils.isConnected(this)) {
			if (SessionPrefs.getShowAdmob(this) == 0) {
				showStartAppAd();
			} else if (SessionPrefs.getShowAdmob(this) == 1) {
				loadInterstitialAd();
			}
			loadBannerAd();
		}

		// A locally built instance is used until the bound one arrives; surfaceHolder is still
		// null here, so bindPlayerService only stores the instance.
		playerService = new MyService(this);
		bindPlayerService(playerService);
		startAndBindService();
		Playlist3 playlist = new Playlist3();
		playlist.setName("Quick Playlist");
		PlaylistRepository playlistRepository = new PlaylistRepository(this);
		// A playlist named "Quick Playlist" is added on every onCreate; whether duplicates are
		// kept is up to PlaylistRepository.
		playlistRepository.addPlaylist(playlist);
		sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));

		initViews();
	}

	/**
	 * Initializes the StartApp SDK with the two ids from resources. If an ad is already loaded it
	 * is shown at once; otherwise it is shown 500 ms after it arrives. Each show is followed by
	 * loading the next ad, and a failed load is ignored.
	 */
	private void showStartAppAd() {
		StartAppSDK.init(this, getResources().getString(R.string.developer_startapp_id),
				getResources().getString(R.string.startapp_id), true);
		startAppAd = new StartAppAd(this);
		if (!startAppAd.isReady()) {
			startAppAd.loadAd(new AdEventListener() {
				@Override
				public void onReceiveAd(Ad ad) {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							startAppAd.showAd(); // show the ad
							startAppAd.loadAd(); // load the next ad
						}
					}, 500);
				}

				@Override
				public void onFailedToReceiveAd(Ad ad) {
				}
			});
		} else {
			startAppAd.showAd(); // show the ad
			startAppAd.loadAd(); // load the next ad
		}
	}

	/**
	 * initFragments must run before the setFullscreen call, because that call is what creates
	 * playbackController. The receiver registered here is unregistered in onDestroy.
	 */
	private void initViews() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			isPortrait = true;
		} else {
			isPortrait = false;
		}

		surfaceView = (SurfaceView) findViewById(R.id.drag_drop_surface_view);
		loadingBar = (ProgressBar) findViewById(R.id.drag_drop_pbLoading);

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.color.red_of_app));
		setTitle(getResources().getString(R.string.app_name));

		videoRepository = new VideoRepository(this);
		loadVideoList();

		initFragments();
		initDrawer();

		setContentReady(false);
		playbackController.setFullscreen(false, isPortrait);
		registerActionReceiver();
		setTitle(currentTitle);

	}

	/**
	 * Hides the drawer indicator and passes the lock-mode constant 8 to the drawer; unlockDrawer
	 * reverses both.
	 */
	public void lockDrawer() {
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawerLayout.setDrawerLockMode(8);
	}

	public void unlockDrawer() {
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	/**
	 * Points the navigator back at the root container and re-applies the saved visible-item ids.
	 * This needs the options menu to exist, because showOnlyMenuItems uses searchMenuItem.
	 */
	public void setupMainView() {
		fragmentNavigator = new FragmentNavigator(this, R.id.root);

		// toArray needs a typed array of the right size, which it fills with the ids.
		Integer[] ids = new Integer[visibleItemIds.size()];
		showOnlyMenuItems(visibleItemIds.toArray(ids));
		setTitle("VideoTube");
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		if (!isDrawerIndicatorShown) {
			unlockDrawer();
		}
		setContentReady(false);
		isContentLoaded = false;
	}

	/**
	 * Reached only when the system delivers configuration changes to the activity instead of
	 * recreating it. Orientation values other than portrait and landscape leave isPortrait
	 * unchanged. The mini player is then laid out again for the new screen size.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			isPortrait = true;
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isPortrait = false;
		}
		if (isContentLoaded) {
			setContentReady(true);
			playbackController.setFullscreen(true, isPortrait);
		} else {
			setContentReady(false);
			playbackController.setFullscreen(false, isPortrait);
		}
		layoutPlayerView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(actionReceiver);
		if (playerService != null) {
			playerService.cancelNotification();
		}
		if (bannerAdView != null) {
			bannerAdView.destroy();
		}
		unbindService(serviceConnection);
		stopService(new Intent(this, MyService.class));
		sendBroadcast(new Intent("action.cancel.download"));
	}

	/**
	 * Each controller's back handler returns true when it had nothing to undo. The exit dialog
	 * appears only when the player, then search, then playlist all return true. Because &&
	 * short-circuits, the playlist handler is not called when search returns false; in that case
	 * the drawer is unlocked instead.
	 */
	@Override
	public void onBackPressed() {

		if (playbackController.handleBackPressed()) {
			if (searchController.handleBackPress() && playlistController.handleBackPressed()) {
				// With the HD preference at 0, the dialog offered has no option to keep playing in
				// the background.
				if (SessionPrefs.getHd(this) == 0) {
					showBackgroundExitDialog();
				} else {
					showExitDialog();
				}
			} else {
				unlockDrawer();
			}

		}
	}

	/**
	 * Listens for five actions; onReceive below matches the same strings, so an action added here
	 * also needs a branch there.
	 */
	private void registerActionReceiver() {
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.hteck.playermusic.action.NOTIFICATION_CLOSE");
		intentFilter.addAction("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL");
		intentFilter.addAction("action.media.waiting.for.loading");
		intentFilter.addAction("action.media.ready");
		intentFilter.addAction("action.finish.activity");
		registerReceiver(actionReceiver, intentFilter);
	}

	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The notification-close action is matched ignoring case, while the other actions must
			// match exactly; both close actions just finish the activity.
			if (action.equalsIgnoreCase("com.hteck.playermusic.action.NOTIFICATION_CLOSE")) {
				finish();
			} else if (action.equals("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL")) {
				loadVideoList();
			} else if ("action.media.waiting.for.loading".equals(action)) {
				loadingBar.setVisibility(View.VISIBLE);
			} else if ("action.media.ready".equals(action)) {
				onMediaReady();
			} else if ("action.finish.activity".equals(action)) {
				finish();
			}
		}
	};

	
	/**
	 * Reads all videos off the main thread and publishes them in the public videoList field. It
	 * then broadcasts NOTIFY_ALL_VIDEO so listeners know the list has changed and can read the
	 * field.
	 */
	private void loadVideoList() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				videoList = videoRepository.getAllVideos();
				sendBroadcast(new Intent("com.hteck.playermusic.action.NOTIFY_ALL_VIDEO"));
			}
		}).start();
	}

	/**
	 * Uses one navigator for the playing container to install the player fragment, then replaces
	 * fragmentNavigator with a navigator for the root container; drawer selections later use that
	 * one. The category feed is shown first and reloaded with "10" before any category has been
	 * chosen.
	 */
	private void initFragments() {
		// for play mode
		playbackController = new PlayerFragment();
		fragmentNavigator = new FragmentNavigator(this, R.id.framePlaying);
		fragmentNavigator.replaceFragment(playbackController, false);

		// main drawer mode
		fragmentNavigator = new FragmentNavigator(this, R.id.root);

		searchController = new SearchFragment();
		playlistController = new PlaylistFragment();
		favoriteController = new BookmarkFragment();
		historyController = new HistoryFragment();
		categoryController = new VideoFeedFragment();

		fragmentNavigator.replaceFragment(categoryController, false);
		categoryController.reload("10");

		rootContainer = (ViewGroup) findViewById(R.id.rootLayout);
		playerFrame = (FrameLayout) findViewById(R.id.framing);
	}

	/**
	 * Sets up three drawer lists. Each is sized with AppUtils.setListViewHeight after its adapter
	 * is set, and the action-bar toggle swaps the title between currentTitle and menuTitle as the
	 * drawer closes and opens.
	 */
	@SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
	private void initDrawer() {
		leftLayout = findViewById(R.id.layoutLeft);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Main menu
		ListView collectionList = (ListView) findViewById(R.id.listViewCollection);
		ListView categoryList = (ListView) findViewById(R.id.listViewCategory);
		ListView aboutList = (ListView) findViewById(R.id.listViewAbout);

		/*
		 * Touch shadow drawer layout
		 */
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		/*
		 * For top menu list
		 */
		collectionList.setAdapter(new DrawerAdapter(this));

		collectionList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			@SuppressLint("NewApi")
			@TargetApi(14)
			@SuppressWarnings("deprecation")
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// Each selection closes the drawer and clears the back stack before swapping
				// fragments, so a selection never stacks on top of an earlier one. Positions
				// outside 0 to 3 only close the drawer and clear the stack.
				drawerLayout.closeDrawer(leftLayout);
				fragmentNavigator.clearBackStack();

                switch (position) {
                    case 0: {
                        fragmentNavigator.replaceFragment(searchController, false);
                        showOnlyMenuItems(new Integer[]{R.id.actionSearch});
                        currentTitle = "Search";
                        break;
                    }
                    case 1:
                        fragmentNavigator.replaceFragment(playlistController, false);
                        // showOnlyMenuItems also collapses the search view, so this call and the
                        // ones in the next cases are repeats of that step.
                        searchMenuItem.collapseActionView();
                        showOnlyMenuItems(new Integer[]{R.id.actionNew});
                        currentTitle = "Playlist";
                        break;
                    case 2: {
                        searchMenuItem.collapseActionView();
                        fragmentNavigator.replaceFragment(favoriteController, false);
                        showOnlyMenuItems(new Integer[]{R.id.actionSort});
                        currentTitle = "Favorite";
                        break;
                    }
                    case 3: {
                        searchMenuItem.collapseActionView();
                        fragmentNavigator.replaceFragment(historyController, false);
                        showOnlyMenuItems(new Integer[]{R.id.actionSort});
                        currentTitle = "History";
                        break;
                    }
                }

			}
		});
		AppUtils.setListViewHeight(collectionList);

		categoryList.setAdapter(new CategoryAdapter(this));

		categoryList
				.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override
					@SuppressLint("NewApi")
					public void onItemClick(AdapterView<?> parent,
							final View view, int position, long id) {
						// The title comes from categoryNames by position, while the reload uses
						// the adapter's string at the same position; both must list the categories
						// in the same order.
						currentTitle = categoryNames[position];
						searchMenuItem.collapseActionView();
						drawerLayout.closeDrawer(leftLayout);
						// A fresh root-container navigator is built on each click. The feed
						// fragment is swapped in only when it isn't already visible, which avoids
						// replacing a fragment that is already showing.
						fragmentNavigator = new FragmentNavigator(MainStreamActivity.this, R.id.root);

						fragmentNavigator.clearBackStack();
						if (!categoryController.isVisible()) {
							fragmentNavigator.replaceFragment(categoryController,
									false);
						}

				
						String categoryName = (String) parent.getItemAtPosition(position);
						categoryController.reload(categoryName);

						showOnlyMenuItems(new Integer[] { R.id.actionSort });
					}
				});
		AppUtils.setListViewHeight(categoryList);

		aboutList.setAdapter(new MainMenuAdapter(this));
		aboutList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				drawerLayout.closeDrawer(leftLayout);

                // Positions map to store page, developer page, share, feedback and about; any
                // other position only closes the drawer.
                switch (position) {
                    case 0:
                        openPlayStore();
                        break;
                    case 1:
                        openDeveloperPage();
                        break;
                    case 2:
                        shareApp();
                        break;
                    case 3:
                        sendFeedback();
                        break;
                    case 4:
                        showAboutDialog();
                        break;
                }
			}
		});
		AppUtils.setListViewHeight(aboutList);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close) {
			@SuppressLint("NewApi")
			public void onDrawerClosed(View view) {
				setTitle(currentTitle);
			}

			public void onDrawerOpened(View drawerView) {
				setTitle(menuTitle);
			}
		};

		drawerLayout.setDrawerListener(drawerToggle);
	}

	@SuppressLint("NewApi")
	public void setTitle(CharSequence title) {
		getSupportActionBar()
				.setTitle(
						Html.fromHtml("<font color='#FFFFFF'>" + title
								+ "</font>"));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Drawer toggle state is synced only when there is a drawer
		if (drawerLayout != null) {
			// Brings the drawer indicator into line with the drawer's restored open or closed
			// state after creation.
			drawerToggle.syncState();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps references to each action item for later show and hide calls. It starts with only
		// the sort item visible and wires the search view to SearchFragment.
		getMenuInflater().inflate(R.menu.main, menu);

		searchMenuItem = menu.findItem(R.id.actionSearch);
		sortMenuItem = menu.findItem(R.id.actionSort);
		newMenuItem = menu.findItem(R.id.actionNew);
		previousMenuItem = menu.findItem(R.id.actionPrevious);
		nextMenuItem = menu.findItem(R.id.actionNext);
		optionMenuItem = menu.findItem(R.id.actionOption);
		repeatMenuItem = menu.findItem(R.id.actionRepeat);
		shuffleMenuItem = menu.findItem(R.id.actionShuffle);

		menuItems.add(searchMenuItem);
		menuItems.add(sortMenuItem);
		menuItems.add(newMenuItem);
		menuItems.add(previousMenuItem);
		menuItems.add(nextMenuItem);
		menuItems.add(optionMenuItem);

		showOnlyMenuItems(new Integer[] { R.id.actionSort });

		// Setup autocomplete search view
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		final SuggestionAdapter suggestionAdapter = new SuggestionAdapter(this);

		searchView.setSuggestionsAdapter(suggestionAdapter);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				hideKeyboard();
				searchView.clearFocus();
				// Both submit and suggestion paths hide the keyboard, clear focus and hand the
				// query to searchController.
				Log.e("onQueryTextSubmit()", "===========>: " + query);
				searchController.search(query);

				return true;
			}

			@Override
			public boolean onQueryTextChange(String arg0) {
				return false;
			}
		});

		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int arg0) {
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				// The suggestion row is read from the adapter's cursor column "name" and trimmed.
				// setQuery passes false so that filling in the text does not submit the query a
				// second time.
				Cursor cursor = suggestionAdapter.getCursor();
				if (cursor != null) {
					cursor.moveToPosition(position);
					String query = cursor.getString(cursor
							.getColumnIndex("name")).trim();
					Log.e("onSuggestionClick()", "===========>: " + query);
					searchController.search(query);
					hideKeyboard();
					searchView.setQuery(query, false);
					searchView.clearFocus();
				}
				return true;
			}
		});

		// Let the search item expand and collapse freely
		MenuItemCompat.setOnActionExpandListener(searchMenuItem,
				new MenuItemCompat.OnActionExpandListener() {

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						// Returning true from both callbacks lets the search item expand and
						// collapse normally.
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem arg0) {
						return true;
					}
				});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home uses the same back chain as onBackPressed but checks playlist before search.
			// Only when nothing consumes it does home toggle the drawer.
			if (playbackController.handleBackPressed()) {
				if (playlistController.handleBackPressed() && searchController.handleBackPress()) {
					if (drawerLayout.isDrawerOpen(leftLayout)) {
						drawerLayout.closeDrawer(leftLayout);
					} else {
						drawerLayout.openDrawer(leftLayout);
					}
				} else {
					unlockDrawer();
				}
			}

			return true;

		case R.id.actionSort:
			// For example, while in grid mode a tap switches isGridView to false and shows the
			// large list icon; a second tap restores grid mode. Either way, CHANGE_VIEW tells
			// listeners to re-read the flag.
			if (isGridView) {
				sortMenuItem
						.setIcon(R.drawable.ic_action_view_as_list_large);
				isGridView = false;

			} else {
				sortMenuItem.setIcon(R.drawable.ic_action_view_as_list);
				isGridView = true;
			}
			sendBroadcast(new Intent("com.hteck.playermusic.action.CHANGE_VIEW"));
			return true;

		case R.id.actionSearch:

			return true;

		case R.id.actionNew:
			playlistController.showCreateDialog();
			return true;

		case R.id.actionPrevious:
			playbackController.playPrevious();
			return true;

		case R.id.actionNext:
			playbackController.playNext();
			return true;
		case R.id.actionRepeat:
			// The menu title is set to the action the next tap would perform, so after turning
			// repeat on the item reads "Turn Off Repeat".
			if (playbackController.isRepeat()) {
				playbackController.setRepeat(false);
				repeatMenuItem.setTitle("Turn On Repeat");
				Toast.makeText(this, "Repeat OFF", Toast.LENGTH_SHORT).show();
			} else {
				playbackController.setRepeat(true);
				repeatMenuItem.setTitle("Turn Off Repeat");
				Toast.makeText(this, "Repeat ON", Toast.LENGTH_SHORT).show();
			}
			return true;

		case R.id.actionShuffle:
			if (playbackController.isShuffle()) {
				playbackController.setShuffle(false);
				shuffleMenuItem.setTitle("Turn On Shuffle");
				Toast.makeText(this, "Shuffle OFF", Toast.LENGTH_SHORT).show();
			} else {
				playbackController.setShuffle(true);
				shuffleMenuItem.setTitle("Turn Off Shuffle");
				Toast.makeText(this, "Shuffle ON", Toast.LENGTH_SHORT).show();
			}
			return true;

		case R.id.actionAddToPlaylist:
			playbackController.showAddToPlaylistDialog();
			return true;

		case R.id.actionAddToFavorite:
			playbackController.addBookmark();
			return true;

		case R.id.actionShare:
			playbackController.openInBrowser();
			return true;
		case R.id.actionDownloadRingtone:
			AppUtils.openUrl(this,
					"http://app.toneshub.com/?cid=YOUR_TONESHUB_CID&artist=Artist+Name&song=Song+Title");
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Collapses search, hides every tracked item, then shows those whose id appears in itemIds.
	 * Ids that are not tracked are ignored, and an empty array leaves all six hidden. The nested
	 * loop costs items times ids, which is at most six times a few.
	 */
	public void showOnlyMenuItems(Integer[] itemIds) {
		searchMenuItem.collapseActionView();
		Log.e("onlyShowMenu()", "===========>: " + itemIds.length);
		for (int i = 0; i < menuItems.size(); i++) {
			menuItems.get(i).setVisible(false);
		}
		for (int i = 0; i < menuItems.size(); i++) {
			for (int j = 0; j < itemIds.length; j++) {
				if (menuItems.get(i).getItemId() == itemIds[j]) {
					menuItems.get(i).setVisible(true);
				}
			}
		}
	}

	/**
	 * Any exception, such as from having no focused view, is swallowed. In that case the
	 * clearFocus call after it is skipped as well.
	 */
	public void hideKeyboard() {
		try {
			if (inputMethodManager != null && inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), 0);
			}
			searchView.clearFocus();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Set by layoutPlayerView; onTouch uses playerWidth to keep the dragged player inside the
	 * screen width.
	 */
	int playerWidth = 0;
	int playerHeight = 0;

	long touchDownTime = 0;
	long touchUpTime = 0;
	long clickDuration = 0;

	/**
	 * Drags the mini player by moving its RelativeLayout margins and treats a touch lasting at
	 * most 250 ms as a tap. The layout params must be RelativeLayout.LayoutParams, which
	 * layoutPlayerView installs. Returning true consumes every event so the sequence keeps coming
	 * here.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int x = (int) event.getRawX();
		final int y = (int) event.getRawY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchDownTime = System.currentTimeMillis();
			RelativeLayout.LayoutParams downParams = (RelativeLayout.LayoutParams) v
					.getLayoutParams();
			dragOffsetX = x - downParams.leftMargin;
			dragOffsetY = y - downParams.topMargin;
			break;
		case MotionEvent.ACTION_UP:
			touchUpTime = System.currentTimeMillis();
			clickDuration = touchUpTime - touchDownTime;

			Log.i(logTag, "deltaTime : " + clickDuration);
			// A short touch counts as a click on the mini player
			if (clickDuration <= 250) {
				openStreamActivity();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v
					.getLayoutParams();
			layoutParams.leftMargin = x - dragOffsetX;
			layoutParams.topMargin = y - dragOffsetY;

			// Negative right and bottom margins keep the view from being squeezed as its left and
			// top margins grow toward the screen edge.
			int widthOffset = -250;
			int heightOffset = -250;
			layoutParams.rightMargin = widthOffset;
			layoutParams.bottomMargin = heightOffset;

			displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			if (layoutParams.leftMargin < 0) {
				layoutParams.leftMargin = 0;
			}
			// For example, with a 1080 px wide screen and a 400 px wide player, any left margin
			// over 680 becomes 680, which keeps the player's right edge on screen.
			if (layoutParams.leftMargin > displayMetrics.widthPixels - playerWidth) {
				layoutParams.leftMargin = displayMetrics.widthPixels - playerWidth;
			}
			if (layoutParams.topMargin < 0) {
				layoutParams.topMargin = 0;
			}
			// The bound checked here leaves out the ad height, while the value assigned also
			// subtracts getAdHeight, so a clamped player sits above the banner area.
			if (layoutParams.topMargin > displayMetrics.heightPixels
					- v.getHeight() - getActionBarHeight()
					- getStatusBarHeight()) {
				layoutParams.topMargin = displayMetrics.heightPixels - v.getHeight()
						- getActionBarHeight() - getStatusBarHeight() - getAdHeight();
			}

			v.setLayoutParams(layoutParams);
			break;
		}
		rootContainer.invalidate();
		return true;
	}

	
	/**
	 * Resolves the theme's actionBarSize attribute into pixels for the current display, or returns
	 * 0 when the theme does not define it.
	 */
	private int getActionBarHeight() {
		TypedValue typedValue = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
			return TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
		}

		return 0;
	}

	

	private void setContentReady(boolean isContentReady) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	/**
	 * The title for the category list's row i is entry i of this array.
	 */
	public String[] categoryNames = { "Autos & Vehicles", "Comedy",
			"Entertainment", "Film & Animation", "Music", "Gaming",
			"Howto & Style", "News & Politics", "People & Blogs",
			"Pets & Animals", "Science & Technology", "Sports",
			"Travel & Events", "Education" };

	// utils about feedback send

	private void openPlayStore() {
		// The store link uses the package name held in SessionPrefs rather than this app's own
		// package.
		final String appPackageName = SessionPrefs
				.getPackageNameMoreApp(this);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse("https://play.google.com/store/apps/details?id="
						+ appPackageName)));

	}

	private void shareApp() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing...");
		intent.putExtra(
				Intent.EXTRA_TEXT,
				"https://play.google.com/store/apps/details?id="
						+ SessionPrefs.getPackageNameMoreApp(this));
		intent.setType("text/plain");
		startActivity(Intent.createChooser(intent, "Sharing..."));

	}

	private void openDeveloperPage() {
		String packageName = SessionPrefs.getPackageNameLikeApp(this);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse("https://play.google.com/store/apps/developer?id="
						+ packageName)));
	}

	private void sendFeedback() {
		// The mailto URI makes the chooser offer mail apps only; the subject includes the app
		// name.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
				"feedback@app.example", null));
		intent.putExtra(Intent.EXTRA_SUBJECT,
				"Feedback " + AppUtils.getAppName(this));
		startActivity(Intent.createChooser(intent, "Send email..."));
	}

	private void showAboutDialog() {
		AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(this);
		aboutDialogBuilder.setTitle("About");
		View aboutView = getLayoutInflater().inflate(R.layout.dialog_about, null);
		aboutDialogBuilder.setView(aboutView);
		TextView name = (TextView) aboutView.findViewById(R.id.about_name);
		TextView version = (TextView) aboutView.findViewById(R.id.about_version);
		TextView email = (TextView) aboutView.findViewById(R.id.about_email);
		name.setText(AppUtils.getAppName(this));
		version.setText("Version : " + AppUtils.getAppVersion(this));
		email.setText(getResources().getString(R.string.email));
		aboutDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		aboutDialogBuilder.setNegativeButton("Cancel", null);
		aboutDialogBuilder.create().show();
	}
	
	/**
	 * When the close preference is off, playback resumes into the mini player. Otherwise the mini
	 * player is hidden and playback stopped. Either way a showing notification is cancelled,
	 * because the activity is visible again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isInForeground = true;
		isPlaybackPaused = false;
		if (!SessionPrefs.getClose(this)) {
			resumePlayback();	
		} else {
			playerFrame.setVisibility(View.GONE);
			if ((playerService != null && MyService.mediaPlayer != null) || playerService.getPlaybackState() != MyService.PlaybackState.END) {
				playerService.stopPlayback();	
			}
		}
		
		//cancel the notification.
		if (playerService != null && playerService.getNotificationEnabled()) {
			playerService.cancelNotification();
		}

	}

	/**
	 * Looks up the platform's status_bar_height dimension by name and returns 0 if it cannot be
	 * found.
	 */
	public int getStatusBarHeight() { 
		  int result = 0;
		  int resourceId = getResources().getIdentifier("status_bar_height",
				  "dimen", "android");
		  if (resourceId > 0) {
		      result = getResources().getDimensionPixelSize(resourceId);
		  } 
		  return result;
	} 
	
	int playerTop = 0;
	int playerLeft = 0;
	int screenWidth = 0;
	int screenHeight = 0;

	/**
	 * Places the mini player in the bottom-right corner above the action bar, status bar and
	 * banner. For example, on a 1080x1920 screen with a 400x300 player, a 112 px action bar, a 50
	 * px status bar and a 100 px ad, the top is 1920-112-300-50-100 = 1358 and the left is
	 * 1080-400 = 680. It also attaches onTouch so the player can be dragged.
	 */
	@SuppressWarnings("deprecation")
	private void layoutPlayerView() {
		playerWidth = (int) this.getResources().getDimensionPixelSize(R.dimen.player_width);
		playerHeight = (int) this.getResources().getDimensionPixelSize(R.dimen.player_height);

		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;

		playerTop = screenHeight - getActionBarHeight() - playerHeight
				- getStatusBarHeight() - getAdHeight();
		playerLeft = screenWidth - playerWidth;

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				playerWidth, playerHeight);
		layoutParams.setMargins(playerLeft, playerTop, 0, 0);
		playerFrame.setLayoutParams(layoutParams);
		playerFrame.setOnTouchListener(this);
	}

	/**
	 * Registers this activity for surface callbacks; surfaceChanged then passes the holder to the
	 * service. On versions before Honeycomb the surface type must be set to push buffers.
	 */
	private void initSurfaceView() {
		surfaceHolder = surfaceView.getHolder();
		Log.e(logTag, "initSurfaceView()");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		surfaceHolder.addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
	}

	/**
	 * Clears the service's surface only if the service still holds this activity's holder, so a
	 * surface since handed over by another screen is left alone.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(logTag, "-----------------  surfaceDestroyed()");
		surfaceReady = false;
		// Clear the surface in the service only if the service is currently
		// associated with the same view being destroyed.
		if (playerService != null && playerService.getSurfaceHolder() == surfaceHolder) {
			playerService.setSurfaceHolder(null);
		} else {
			Log.i(logTag,
					"surfaceDestroyed - Not same surface, don't do anything");
		}
		surfaceHolder = null;
	}

	/**
	 * When the binding connects, the locally built service instance is replaced with the bound
	 * one, and a surface that is already available is handed over straight away.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			surfaceView = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			playerService = ((MyService.LocalBinder) service).getService();
			if (surfaceHolder != null) {
				playerService.setSurfaceHolder(surfaceHolder);
				Log.e(logTag, "-----------------  onServiceConnected()");
			}
		}
	};

	/**
	 * The holder is handed to the service here rather than in surfaceCreated, so the service
	 * receives it only once the surface has a size.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(logTag, "-----------------  surfaceChanged()");
		surfaceReady = true;
		if (playerService != null && surfaceHolder != null) {
			playerService.setSurfaceHolder(surfaceHolder);
		} else {
			Log.e(logTag, "Service is null");
		}
	}

	/**
	 * Stores the given instance and hands over the surface holder if one already exists.
	 */
	private void bindPlayerService(MyService playerService) {
		this.playerService = playerService;
		if (surfaceHolder != null) {
			playerService.setSurfaceHolder(surfaceHolder);
		}
	}

	/**
	 * startService keeps the service running on its own terms after unbinding, and
	 * BIND_AUTO_CREATE creates it if it is not running yet.
	 */
	private void startAndBindService() {
		Intent intent = new Intent(this, MyService.class);
		startService(intent);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private void resumePlayback() {
		// When the service has a media player or its state is not END, playback resumes in a
		// visible mini player with a fresh surface and layout. Otherwise the player frame is
		// hidden.
		if ((playerService != null && MyService.mediaPlayer != null) || playerService.getPlaybackState() != MyService.PlaybackState.END) {
			playerService.play();
			playerService.cancelNotification();
			playerFrame.setVisibility(View.VISIBLE);
			initSurfaceView();
			layoutPlayerView();
		} else {
			playerFrame.setVisibility(View.GONE);
			if ((playerService != null && MyService.mediaPlayer != null) || playerService.getPlaybackState() != MyService.PlaybackState.END) {
				playerService.pause();	
			}
			
		}
	}

	/**
	 * Reached through the media-ready broadcast; it starts playback and hides the loading bar only
	 * while the service reports itself active.
	 */
	public void onMediaReady() {
		 if (playerService != null && playerService.isActive()) {
		this.playerService.play();
		loadingBar.setVisibility(View.GONE);
		 }
	}

	/**
	 * With the HD preference at 0, leaving the screen pauses playback. With any other value,
	 * playback keeps going and a notification is shown through pauseBackgroundPlayback.
	 */
	@Override
	protected void onStop() {
		Log.i(logTag, "------------------------------ ON STOP : Main Activity");
		super.onStop();
		if (SessionPrefs.getHd(this) == 0) {
			if (isInForeground && playerService != null) {
				playerService.pause();
			}
			
		} else {
			if (isInForeground) {
				pauseBackgroundPlayback();
			}
		}
	}

	
	/**
	 * Enables and shows the service notification; it does not pause the player.
	 */
	private void pauseBackgroundPlayback() {
		if ((playerService != null && MyService.mediaPlayer != null) || playerService.getPlaybackState() != MyService.PlaybackState.END) {
			playerService.setNotificationEnabled(true);
			playerService.showNotification();
		}
	}
	
	/**
	 * Yes shuts the service down, finishes and shows the exit ad. The neutral play button sends
	 * the user to the home screen with playback continuing, and no dismisses the dialog.
	 */
	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_exit_title));
		builder.setMessage(getString(R.string.dialog_exit_message));
		builder.setPositiveButton(getString(R.string.yes_label),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (playerService != null) {
							playerService.shutdown();
						}
						finish();
						showExitAd();
					}
				});
		builder.setNegativeButton(getString(R.string.no_label), null);
		builder.setNeutralButton(getString(R.string.play_label),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						goToHomeScreen();
					}
				});
		builder.create().show();
	}
	
	private void showBackgroundExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_exit_title));
		builder.setMessage(getString(R.string.dialog_exit_message_no_do_in_background));
		builder.setPositiveButton(getString(R.string.yes_label),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (playerService != null) {
							playerService.shutdown();
						}
						finish();
						showExitAd();
					}
				});
		builder.setNegativeButton(getString(R.string.no_label), null);
		builder.create().show();
	}
	
	/**
	 * Mode 0 reuses the StartApp instance's back-press ad, or initializes and shows one if none
	 * exists. Mode 1 loads the interstitial only when the back-show setting is also 1.
	 */
	private void showExitAd() {
		if (SessionPrefs.getShowAdmob(getApplicationContext()) == 0) {
			if (startAppAd != null) {
				startAppAd.onBackPressed();;
			} else {
				showStartAppAd();
			}
		} else if ((SessionPrefs.getShowAdmob(getApplicationContext()) == 1) 
			&& (SessionPrefs.getBackShow(getApplicationContext()) == 1)) {
			loadInterstitialAd();
		}
	}
	

	// Go to home screen
	private void goToHomeScreen() {
		// Starting the launcher as a new task moves this app to the background without finishing
		// the activity; the notification then keeps playback reachable.
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(home);
		if ((playerService != null && MyService.mediaPlayer != null) || playerService.getPlaybackState() != MyService.PlaybackState.END) {
			playerService.setNotificationEnabled(true);
			playerService.showNotification();
		}
	}

	/**
	 * Passes the service's playlist, current index and repeat and shuffle flags to StreamActivity
	 * so it can pick up playback where the mini player is. Nothing happens while playerService is
	 * null.
	 */
	private void openStreamActivity() {
		Log.i(logTag, "-------------------------> Click controller");
		if (playerService != null) {
			Intent intent = new Intent(MainStreamActivity.this,
					StreamActivity.class);
			intent.putExtra("Click_controller", true);
			intent.putParcelableArrayListExtra("key_list_Song", playerService.getPlaylist());
			intent.putExtra("key_position", playerService.getCurrentIndex());
			intent.putExtra("repeat", playerService.getRepeatEnabled());
			intent.putExtra("shuffle", playerService.getShuffleEnabled());
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
	}
	
	/**
	 * The banner view is added to ad_container only after it loads, so the container stays empty
	 * when loading fails. The 90 px size is used on large screens and the 50 px size elsewhere.
	 */
	protected void loadBannerAd() {
		if (SessionPrefs.getShowBanner(getApplicationContext()) == 1) {
			String placementId = getBannerPlacementId();
			bannerAdView = new AdView(this, placementId, isLargeScreen() ? AdSize.BANNER_HEIGHT_90
					: AdSize.BANNER_HEIGHT_50);
			// Set a listener to get notified of bannerAdView events
			bannerAdView.setAdListener(new AdListener() {
				
				@Override
				public void onError(com.facebook.ads.Ad arg0, AdError arg1) {
					 Log.e("loadBanner()", "onError: " + arg1.getErrorMessage());

				}
				
				@Override
				public void onAdLoaded(com.facebook.ads.Ad arg0) {
					LinearLayout bannerView = (LinearLayout) findViewById(R.id.ad_container);
					bannerView.addView(bannerAdView);
				}
				
				@Override
				public void onAdClicked(com.facebook.ads.Ad arg0) {
				}
			});
			// load the ad
			bannerAdView.loadAd();
		}
	}
	
	 /**
	  * Masks the size bits of screenLayout, so both large and xlarge screens count as large.
	  */
	 public boolean isLargeScreen() {
	        return (getResources().getConfiguration().screenLayout &
	                Configuration.SCREENLAYOUT_SIZE_MASK) >=
	                Configuration.SCREENLAYOUT_SIZE_LARGE;
	    }
	 
	// INTERSTITIAL AD
   public  void loadInterstitialAd() {
		// Create the interstitialAd and set it up with our placement id.
		String placementId = getInterstitialPlacementId();
		// The interstitial is shown as soon as it loads. On an error it is destroyed and a
		// StartApp ad is shown instead.
		interstitialAd = new InterstitialAd(this, placementId);
		interstitialAd.setAdListener(new InterstitialAdListener() {
			
			@Override
			public void onError(com.facebook.ads.Ad ad, AdError arg1) {
				interstitialAd.destroy();
				showStartAppAd();
				 Log.e("loadInterstitialAd", "onError() : " + arg1.getErrorMessage());
			}
			
			@Override
			public void onAdLoaded(com.facebook.ads.Ad ad) {
				interstitialAd.show();
			}
			
			@Override
			public void onAdClicked(com.facebook.ads.Ad ad) {
			}
			
			@Override
			public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
			}
			
			@Override
			public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
			}
		});

		interstitialAd.loadAd();
	}
   
  /**
   * Default ids, used when the stored value does not select source 1.
   */
  String bannerPlacementId = "YOUR_FACEBOOK_BANNER_PLACEMENT_ID";
  String interstitialPlacementId = "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID";
  /**
   * The ad height is subtracted whether or not a banner has loaded. Its size choice must match the
   * one in loadBannerAd. The sizes are in dp, the heights it is taken from in pixels.
   */
  private int getAdHeight() {
	  return (int) ((isLargeScreen() ? AdSize.BANNER_HEIGHT_90.getHeight() : AdSize.BANNER_HEIGHT_50.getHeight())
			  * getResources().getDisplayMetrics().density);
  }
  
  // The stored value is "source;bannerId;interstitialId"; source 1 uses the stored ids.
  private String getBannerPlacementId() {
	  // For example, "1;abc;def" gives "abc". A first part of 0, a value with no semicolon, or any
	  // other source gives the default. A first part that is not a number makes parseInt throw.
	  String[] parts = SessionPrefs.getBannerId(getApplicationContext()).split(";");
	  
	  if (parts.length > 1) {
		  if (Integer.parseInt(parts[0]) == 0) {				  
			 return bannerPlacementId;
		  } else if (Integer.parseInt(parts[0]) == 1) {
			 return parts[1];
		  }
	  }
	 return bannerPlacementId;
  }
  
  /**
   * Needs at least three parts: "1;abc;def" gives "def", while "1;abc" falls back to the default
   * id.
   */
  private String getInterstitialPlacementId() {
	  String[] parts = SessionPrefs.getBannerId(getApplicationContext()).split(";");
	  
	  if (parts.length > 2) {
		  if (Integer.parseInt(parts[0]) == 0) {				  
			 return interstitialPlacementId;
		  } else if (Integer.parseInt(parts[0]) == 1) {
			 return parts[2];
		  }
	  }
	 return interstitialPlacementId;
  }
  
}

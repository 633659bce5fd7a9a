/*
 * Main screen of a video player that combines a navigation drawer, swappable content fragments in
 * the root container, and a floating player frame that can be dragged around or expanded into a
 * full-screen "Now Playing" mode. onCreate starts ads when online, adds a "Quick Playlist", and
 * then calls initViews, which builds the repository, fragments, drawer and player layout in that
 * order. onCreateOptionsMenu later fills menuItems, and showOnlyMenuItems toggles them to match
 * each screen. Shared fields such as isPlayerShown, visibleItemIds, drawerWasOpen and
 * fragmentSwitcher link showNowPlaying to exitNowPlaying. A registered receiver either finishes
 * the activity or reloads the video list on a background thread.
 */
package com.evlalor.player;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.evlalor.player.adapter.CategoryAdapter;
import com.evlalor.player.adapter.DrawerAdapter;
import com.evlalor.player.adapter.MainMenuAdapter;
import com.evlalor.player.adapter.SuggestionAdapter;
import com.evlalor.player.database2.PlaylistRepository;
import com.evlalor.player.database2.VideoRepository;
import com.evlalor.player.entity.Playlist3;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.fragment.BookmarkFragment;
import com.evlalor.player.fragment.FragmentNavigator;
import com.evlalor.player.fragment.HistoryFragment;
import com.evlalor.player.fragment.PlayerFragment;
import com.evlalor.player.fragment.PlaylistFragment;
import com.evlalor.player.fragment.SearchFragment;
import com.evlalor.player.fragment.ChannelVideoFragment;
import com.evlalor.player.util.AppConfig;
import com.evlalor.player.util.AppUtils;
import com.evlalor.player.util.ScreenUtils;
import com.evlalor.player.util.SessionPrefs;
import com.evlalor.player3.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The click listener serves the full-screen and close buttons wired in initViews; the touch
 * listener drags dragLayout by changing its right and bottom margins.
 */
@SuppressLint("NewApi")
public class ViralMainActivity extends ActionBarActivity implements View.OnClickListener, View.OnTouchListener {
	private MenuItem shuffleItem;
	private InputMethodManager inputManager;
	private SearchView searchView;
	private VideoRepository videoRepository;
	private View playerFrame, dragLayout, controlLayout;
	private ViewGroup rootLayout;
	/**
	 * Recomputed on every ACTION_MOVE in onTouch, so they follow the current orientation.
	 */
	private int screenWidth, maxDragHeight;
	private boolean isPortrait, isPlayerShown;
	/**
	 * Captured on the first event of a gesture; onTouch measures every later position against
	 * these values.
	 */
	private int touchStartX, touchStartY, initialRightMargin, initialBottomMargin;
	/**
	 * True from the first event of a gesture until ACTION_UP, so the start point is captured only
	 * once per drag.
	 */
	private boolean isTouching = false;
    private AdView bannerAd;
    /**
     * Written by the thread in loadVideos; the NOTIFY_ALL_VIDEO broadcast sent after the
     * assignment tells other components the list is ready.
     */
    public List<EvlaLorYoutube> videos;
    /**
     * True when the drawer lock mode was anything but unlocked as Now Playing opened;
     * exitNowPlaying then leaves the drawer as it was.
     */
    public boolean drawerWasOpen;
    InterstitialAd interstitialAd;
    private StartAppAd startAppAd;
    private DrawerLayout drawerLayout;
	private View leftLayout;
	private ActionBarDrawerToggle drawerToggle;
	
	/**
	 * Rebuilt to target framePlaying while the player is full screen and R.id.root otherwise, so
	 * later fragment swaps land in the container for the current mode.
	 */
	private FragmentNavigator fragmentSwitcher;
	private SearchFragment searchFragment;
	private PlaylistFragment playlistFragment;
	private BookmarkFragment favoriteFragment;
	private HistoryFragment historyFragment;
	private ChannelVideoFragment categoryFragment;
	private PlayerFragment playerFragment;

	private MenuItem searchItem, sortItem, newItem, previousItem,
			nextItem, optionItem, repeatItem;
	/**
	 * menuTitle is shown while the drawer is open; currentTitle is restored by onDrawerClosed, so
	 * handlers set currentTitle before the drawer finishes closing.
	 */
	private CharSequence menuTitle = "Menu";
	private CharSequence currentTitle = "All";
	
	/**
	 * Holds the six items that showOnlyMenuItems may hide or show; repeat and shuffle are not in
	 * it, so screen changes never touch them.
	 */
	private ArrayList<MenuItem> menuItems = new ArrayList<>();
	/**
	 * Snapshot of the visible item ids taken by showNowPlaying and restored by exitNowPlaying.
	 */
	private ArrayList<Integer> visibleItemIds = new ArrayList<>();
	/**
	 * Toggled by the sort action, which then broadcasts CHANGE_VIEW so listeners can re-read this
	 * flag.
	 */
	public boolean isListView = true;
	
	/**
	 * Registered in registerCloseReceiver and unregistered in onDestroy; it reacts to only the two
	 * actions in that filter.
	 */
	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase("com.hteck.playermusic.action.NOTIFICATION_CLOSE")) {
				finish();
			} else if (action.equals("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL")) {
				loadVideos();
			}
		}
	};

	/**
	 * The category click handler uses the row position as an index into this array for the title,
	 * so its length and order must match the category list rows.
	 */
	public String[] categories = { 
							"Autos & Vehicles",
							"Comedy",
							"Entertainment",
							"Film & Animation",
							"Music",
							"Gaming",
							"Howto & Style",
							"News & Politics",
							"People & Blogs",
							"Pets & Animals",
							"Science & Technology",
							"Sports",
							"Travel & Events",
							"Education" };
	
	/**
	 * The order matters: the ad calls and the playlist insert run before initViews, and initViews
	 * must run before any handler that uses fragments or views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		
		// Ads are only loaded when a connection is available
		if (AppUtils.isConnected(ViralMainActivity.this)) {
			// Flag value 0 selects the StartAppAd interstitial and 1 selects the com.facebook.ads
			// interstitial; any other value shows neither.
			if (SessionPrefs.getShowAdmob(ViralMainActivity.this) == 0) {
				showStartAppAd();				
			} else if (SessionPrefs.getShowAdmob(ViralMainActivity.this) == 1){
				loadInterstitialAd();
			}
			// Runs whenever connected, but loadBannerAd checks its own banner flag before creating
			// anything.
			loadBannerAd();
		}
		
		// A playlist named "Quick Playlist" is passed to addPlaylist on every creation of the
		// activity.
		Playlist3 playListSystem = new Playlist3();
		playListSystem.setName("Quick Playlist");
		PlaylistRepository playlistRepository = new PlaylistRepository(ViralMainActivity.this);
		playlistRepository.addPlaylist(playListSystem);
		sendBroadcast(new Intent("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL"));
		initViews();
	}
	
    /**
     * Initializes the SDK with two string resources and then shows an ad, preloading the next one
     * after each show.
     */
    private void showStartAppAd()
    {
        StartAppSDK.init(ViralMainActivity.this, getResources().getString(R.string.developer_startapp_id),  getResources().getString(R.string.startapp_id), true);

        startAppAd = new StartAppAd(this);
        // When nothing is cached, loading is asynchronous and the ad is shown 500 ms after it
        // arrives; a failed load shows nothing.
        if (!startAppAd.isReady()) {
            startAppAd.loadAd(new AdEventListener() {
                @Override
                public void onReceiveAd(Ad arg0) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startAppAd.showAd();
                            startAppAd.loadAd();
                        }
                    }, 500);
                }
                @Override
                public void onFailedToReceiveAd(Ad arg0) {
                }
            });
        } else {
            startAppAd.showAd();
            startAppAd.loadAd();
        }
    }

	/**
	 * videoRepository must exist before loadVideos, and initPlayerFragments must run before
	 * updatePlayerLayout and setFullscreen because they use playerFrame, dragLayout, controlLayout
	 * and playerFragment.
	 */
	private void initViews() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			isPortrait = true;
		} else {
			isPortrait = false;
		}
		
		findViewById(R.id.btnFullScreen).setOnClickListener(this);
		findViewById(R.id.btnClose).setOnClickListener(this);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.red_of_app));
		setTitle(getResources().getString(R.string.app_name));
		videoRepository = new VideoRepository(ViralMainActivity.this);
		loadVideos();
		initPlayerFragments();
		initDrawer();
		// Starts in the small floating-player layout rather than full screen.
		updatePlayerLayout(false);
		playerFragment.setFullscreen(false, isPortrait);
		registerCloseReceiver();
		setTitle(currentTitle);
	}
    /**
     * The isPlayerShown guard keeps a second call from overwriting the saved menu snapshot with
     * the reduced Now Playing set.
     */
    public void showNowPlaying() {
		if (!isPlayerShown) {
			if(visibleItemIds != null){visibleItemIds.clear();}
			for (int i = 0; i < menuItems.size(); i++) {
				if (menuItems.get(i).isVisible()) {
					visibleItemIds.add(menuItems.get(i).getItemId());
				}
			}
			// Any lock mode other than LOCK_MODE_UNLOCKED counts as true here, including the one
			// set by an earlier lockDrawerForPlayer.
			if(drawerLayout.getDrawerLockMode(leftLayout) == DrawerLayout.LOCK_MODE_UNLOCKED){ Log.e("showPlayerFragment()", "===========>: false" );
				drawerWasOpen = false;
			}else{Log.e("showPlayerFragment()", "===========>: true");
				drawerWasOpen = true;
			}
			// From here until exitNowPlaying, fragment swaps through fragmentSwitcher go into the
			// player container.
			fragmentSwitcher = new FragmentNavigator(this, R.id.framePlaying);
			isPlayerShown = true;
			showOnlyMenuItems(new Integer[] {R.id.actionPrevious,
					R.id.actionNext, R.id.actionOption });
			setTitle("Now Playing");
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			lockDrawerForPlayer();
			dragLayout.setVisibility(View.VISIBLE);
			updatePlayerLayout(true);
			playerFragment.setFullscreen(true, isPortrait);
		}
	}
    /**
     * Hides the drawer indicator and moves the lock mode away from unlocked, which showNowPlaying
     * reads back through getDrawerLockMode.
     */
    public void lockDrawerForPlayer() {
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawerLayout.setDrawerLockMode(8);
	}
    public void unlockDrawer() {
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}
    /**
     * Reverses showNowPlaying: the navigator targets root again, the saved menu items reappear,
     * and the player shrinks back to the floating layout.
     */
    public void exitNowPlaying() {
		fragmentSwitcher = new FragmentNavigator(this, R.id.root);
		// Passing an array of exactly the list size lets toArray fill it in place instead of
		// allocating another.
		Integer[] ids = new Integer[visibleItemIds.size()];
		showOnlyMenuItems(visibleItemIds.toArray(ids));
		setTitle("VideoTube");
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		if(!drawerWasOpen) unlockDrawer();
		updatePlayerLayout(false);
		isPlayerShown = false;
	}
    /**
     * An orientation other than portrait or landscape keeps the previous isPortrait value; the
     * layout is then re-applied for whichever mode is active.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			isPortrait = true;
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isPortrait = false;
		}
		if (isPlayerShown) {
			updatePlayerLayout(true);
			playerFragment.setFullscreen(true, isPortrait);
		} else {
			updatePlayerLayout(false);
			playerFragment.setFullscreen(false, isPortrait);
		}
	}
	/**
	 * Unregistering here balances the registration in initViews; the banner is destroyed only if
	 * loadBannerAd created one.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(closeReceiver);
        if (bannerAd != null) {
            bannerAd.destroy();
        }
	}
	/**
	 * super.onBackPressed is never called, so Back never finishes the activity directly; leaving
	 * goes through the options dialog's Exit entry.
	 */
	@Override
	public void onBackPressed() {
		if (playerFragment.handleBackPressed()) {
			// Because of short-circuiting, playlistFragment is asked only when searchFragment
			// returns true; both must return true for the dialog to open.
			if (searchFragment.handleBackPressed() && playlistFragment.handleBackPressed()) {
                showOptionsDialog();
			} else {
				unlockDrawer();
			}
		}
	}
	/**
	 * Listens for the same two actions that closeReceiver tests for.
	 */
	private void registerCloseReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.hteck.playermusic.action.NOTIFICATION_CLOSE");
		filter.addAction("com.hteck.playermusic.action.REFRESH_PLAYLIST_LOCAL");
		registerReceiver(closeReceiver, filter);
	}
	/**
	 * The query runs off the main thread; results reach the rest of the app only through the
	 * videos field and the broadcast that follows.
	 */
	private void loadVideos() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				videos = videoRepository.getAllVideos();
				sendBroadcast(new Intent("com.hteck.playermusic.action.NOTIFY_ALL_VIDEO"));
			}
		}).start();
	}
	/**
	 * A first navigator puts the player fragment into framePlaying, and a second one, kept in the
	 * field, targets R.id.root for the content screens.
	 */
	private void initPlayerFragments() {
		playerFragment = new PlayerFragment();
		fragmentSwitcher = new FragmentNavigator(this, R.id.framePlaying);
		fragmentSwitcher.replaceFragment(playerFragment, false);
		
		fragmentSwitcher = new FragmentNavigator(this, R.id.root);
		searchFragment = new SearchFragment();
		playlistFragment = new PlaylistFragment();
		favoriteFragment = new BookmarkFragment();
		historyFragment = new HistoryFragment();
		categoryFragment = new ChannelVideoFragment();
		fragmentSwitcher.replaceFragment(categoryFragment, false);
		// The start screen is the category fragment, loaded with a fixed category id string.
		categoryFragment.loadVideos("10");
		
		rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
		dragLayout = findViewById(R.id.layoutDrag);
		// Only the drag container gets the touch listener, so only it can be moved.
		dragLayout.setOnTouchListener(ViralMainActivity.this);
		controlLayout = findViewById(R.id.layoutControl);
		playerFrame = findViewById(R.id.framePlaying);
	}
	/**
	 * Builds three drawer lists (collections, categories, about) plus the toggle that swaps titles
	 * as the drawer opens and closes.
	 */
	private void initDrawer() {
		leftLayout = findViewById(R.id.layoutLeft);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		ListView collectionListView = (ListView) findViewById(R.id.listViewCollection);
		ListView categoryListView = (ListView) findViewById(R.id.listViewCategory);
		ListView aboutListView = (ListView) findViewById(R.id.listViewAbout);
		
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);
		
		collectionListView.setAdapter(new DrawerAdapter(ViralMainActivity.this));
		collectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The drawer closes with an animation, so currentTitle assigned further down is
				// still picked up when onDrawerClosed fires.
				drawerLayout.closeDrawer(leftLayout);
				fragmentSwitcher.popFragment();
				// Positions 0 to 3 map to search, playlist, favorite and history; any other
				// position only closes the drawer and pops a fragment.
				switch (position) {
				case 0:
					fragmentSwitcher.replaceFragment(searchFragment, false);
					showOnlyMenuItems(new Integer[] { R.id.actionSearch });
					currentTitle = "Search";
					break;
				case 1:
					fragmentSwitcher.replaceFragment(playlistFragment, false);
					searchItem.collapseActionView();
					showOnlyMenuItems(new Integer[] { R.id.actionNew });
					currentTitle = "Playlist";
					break;

				case 2:
					searchItem.collapseActionView();
					fragmentSwitcher.replaceFragment(favoriteFragment, false);
					showOnlyMenuItems(new Integer[] { R.id.actionSort });
					currentTitle = "Favorite";
					break;
				case 3:
					searchItem.collapseActionView();
					fragmentSwitcher.replaceFragment(historyFragment, false);
					showOnlyMenuItems(new Integer[] { R.id.actionSort });
					currentTitle = "History";

					break;
				}
			}
		});
		AppUtils.setListViewHeight(collectionListView);
		
		categoryListView.setAdapter(new CategoryAdapter(ViralMainActivity.this));
		// A category tap reuses the single categoryFragment and loads the selected category into
		// it.
		categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				currentTitle = categories[position];
				searchItem.collapseActionView();
				drawerLayout.closeDrawer(leftLayout);
				// A fresh root navigator is needed because Now Playing may have left
				// fragmentSwitcher pointing at framePlaying.
				fragmentSwitcher = new FragmentNavigator(ViralMainActivity.this,
						R.id.root);
				fragmentSwitcher.popFragment();

				// Replacing only when the fragment is not visible avoids re-adding a fragment that
				// is already on screen.
				if (!categoryFragment.isVisible()) {
					fragmentSwitcher
							.replaceFragment(categoryFragment, false);
				}
				// The cast requires the category adapter's items to be Strings; they are passed to
				// loadVideos as category ids.
				String categoryId = (String) parent.getItemAtPosition(position);
				categoryFragment.loadVideos(categoryId);

				showOnlyMenuItems(new Integer[] { R.id.actionSearch,
						R.id.actionSort });				
			}
		});
		AppUtils.setListViewHeight(categoryListView);
		
		aboutListView.setAdapter(new MainMenuAdapter(ViralMainActivity.this));
		// Positions 0 to 4 map to rate, more apps, share, feedback and about.
		aboutListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				drawerLayout.closeDrawer(leftLayout);
				switch (position) {
				case 0:
					rateApp();
					break;
				case 1:
					moreApps();
					break;					
				case 2:
					shareApp();
					break;
				case 3:
					sendFeedback();
					break;
				case 4:
					showAbout();
					break;
				}
			}
		});
		AppUtils.setListViewHeight(aboutListView);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// The anonymous subclass swaps the action bar title between menuTitle and currentTitle as
		// the drawer opens and closes.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer,
					R.string.drawer_open, R.string.drawer_close) {
					@Override
					public void onDrawerClosed(View view) {
						setTitle(currentTitle);
					}
					@Override
					public void onDrawerOpened(View drawerView) {
						setTitle(menuTitle);
					}
				};
			
		drawerLayout.setDrawerListener(drawerToggle);
	}
	/**
	 * Every title, including those passed by other code through setTitle, is wrapped in a white
	 * font tag; the text is inserted unescaped, so any markup in it is interpreted by
	 * Html.fromHtml.
	 */
	@Override
	public void setTitle(CharSequence title) {
		getSupportActionBar().setTitle(
				Html.fromHtml("<font color='#FFFFFF'>" + title + "</font>"));
	}
	/**
	 * syncState runs after state restoration so the drawer indicator matches whether the drawer is
	 * open.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerLayout != null) {
			drawerToggle.syncState();
		}
	}
	/**
	 * Until this runs, searchItem and menuItems are unset or empty, so showOnlyMenuItems and the
	 * drawer handlers that call searchItem need the menu to exist first.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		searchItem = menu.findItem(R.id.actionSearch);
		sortItem = menu.findItem(R.id.actionSort);
		newItem = menu.findItem(R.id.actionNew);
		previousItem = menu.findItem(R.id.actionPrevious);
		nextItem = menu.findItem(R.id.actionNext);
		optionItem = menu.findItem(R.id.actionOption);
		repeatItem = menu.findItem(R.id.actionRepeat);
		shuffleItem = menu.findItem(R.id.actionShuffle);
		// Each call of this method appends these six items to the list.
		menuItems.add(searchItem);
		menuItems.add(sortItem);
		menuItems.add(newItem);
		menuItems.add(previousItem);
		menuItems.add(nextItem);
		menuItems.add(optionItem);
		
		// Matches the initial category screen, which shows search and sort.
		showOnlyMenuItems(new Integer[] { R.id.actionSearch, R.id.actionSort });

		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		final SuggestionAdapter suggestionAdapter = new SuggestionAdapter(
				ViralMainActivity.this);
		searchView.setSuggestionsAdapter(suggestionAdapter);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				hideKeyboard();
				searchView.clearFocus();
				Log.e("onQueryTextSubmit()", "" + query);
				searchFragment.search(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int position) {
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				// The suggestion row is read from the adapter cursor's "name" column and trimmed
				// before searching; nothing happens if the cursor is null.
				Cursor cursor = suggestionAdapter.getCursor();
				if (cursor != null) {
					cursor.moveToPosition(position);
					String suggest = cursor.getString(
							cursor.getColumnIndex("name")).trim();
					Log.e("onSuggestionClick()", "" + suggest);
					searchFragment.search(suggest);
					hideKeyboard();
					searchView.setQuery(suggest, false);
					searchView.clearFocus();
				}
				return true;
			}
		});

		// Returning true from both callbacks lets the search view expand and collapse normally.
		MenuItemCompat.setOnActionExpandListener(searchItem,
				new MenuItemCompat.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						return true;
					}
				});

		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Every branch except default reports the item as handled by leaving result true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Home repeats the back-button checks, but once all fragments report true it toggles the
		// drawer instead of opening the exit dialog.
		case android.R.id.home:
			if (playerFragment.handleBackPressed()) {
				if (playlistFragment.handleBackPressed()
						&& searchFragment.handleBackPressed()) {
					
					if (drawerLayout.isDrawerOpen(leftLayout)) {
						drawerLayout.closeDrawer(leftLayout);
					} else {
						drawerLayout.openDrawer(leftLayout);
					}
				} else {
					unlockDrawer();
				}
			}
			break;
		// Example: with isListView true, a tap sets the large-list icon and clears the flag; the
		// next tap restores the list icon and sets it again.
		case R.id.actionSort:
			if (isListView) {
				sortItem.setIcon(R.drawable.ic_action_view_as_list_large);
				isListView = false;
			} else {
				sortItem.setIcon(R.drawable.ic_action_view_as_list);
				isListView = true;
			}
			sendBroadcast(new Intent("com.hteck.playermusic.action.CHANGE_VIEW"));
			break;
		case R.id.actionSearch:
			drawerLayout.closeDrawer(leftLayout);
			fragmentSwitcher.popFragment();
			fragmentSwitcher.replaceFragment(searchFragment, false);
			showOnlyMenuItems(new Integer[] { R.id.actionSearch });
			currentTitle = "Search";
			break;
		case R.id.actionNew:
			playlistFragment.showCreateDialog();
			break;
		case R.id.actionPrevious:
			playerFragment.playPrevious();
			break;
		case R.id.actionNext:
			playerFragment.playNext();
			break;
		// Repeat and shuffle each flip the player's flag and retitle the item so it names the next
		// action.
		case R.id.actionRepeat:
			if (playerFragment.isRepeatOne()) {
				playerFragment.setRepeatOne(false);
				repeatItem.setTitle("Turn On Repeat");
				Toast.makeText(ViralMainActivity.this, "Repeat OFF", Toast.LENGTH_SHORT)
						.show();
			} else {
				playerFragment.setRepeatOne(true);
				repeatItem.setTitle("Turn Off Repeat");
				Toast.makeText(ViralMainActivity.this, "Repeat ON", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.actionShuffle:
			if (playerFragment.isShuffle()) {
				playerFragment.setShuffle(false);
				shuffleItem.setTitle("Turn On Shuffle");
				Toast.makeText(ViralMainActivity.this, "Shuffle OFF", Toast.LENGTH_SHORT)
						.show();
			} else {
				playerFragment.setShuffle(true);
				shuffleItem.setTitle("Turn Off Shuffle");
				Toast.makeText(ViralMainActivity.this, "Shuffle ON", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.actionAddToPlaylist:
			playerFragment.showAddToPlaylistDialog();
			break;
		case R.id.actionAddToFavorite:
			playerFragment.addToBookmarks();
			break;
		case R.id.actionShare:
			playerFragment.openInBrowser();
			break;
			case R.id.actionDownloadRingtone:
				AppUtils.openUrl(this, "http://app.toneshub.com/?cid=2821&artist=Artist+Name&song=Song+Title");
				break;
		// Unhandled ids fall through to the superclass, and its return value becomes the result.
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	/**
	 * All tracked items are hidden first, then each tracked item whose id appears in itemIds is
	 * shown; an empty array leaves all six hidden, and ids not in menuItems are ignored.
	 */
	public void showOnlyMenuItems(Integer[] itemIds) {
		searchItem.collapseActionView();
		Log.e("onlyShowMenu()", "" + itemIds.length);
		for (int i = 0; i < menuItems.size(); i++) {
			menuItems.get(i).setVisible(false);
		}
		// Example: {actionSearch, actionSort} shows exactly those two and leaves new, previous,
		// next and option hidden.
		for (int i = 0; i < menuItems.size(); i++) {
			for (int j = 0; j < itemIds.length; j++) {
				if (menuItems.get(i).getItemId() == itemIds[j]) {
					menuItems.get(i).setVisible(true);
				}
			}
		}
	}
	/**
	 * The soft keyboard is hidden only when inputManager is set and active; the search view then
	 * loses focus.
	 */
	public void hideKeyboard() {
		// An exception anywhere in this block, for example from a null getCurrentFocus(), is
		// caught and dropped, and that also skips the clearFocus call after it.
		try {
			if (inputManager != null) {
				if (inputManager.isActive()) {
					inputManager
							.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}
			}
			searchView.clearFocus();
		} catch (Exception e) {
		}
	}
	/**
	 * The view is anchored by its right and bottom margins, so moving the finger left or up makes
	 * those margins larger.
	 */
	@SuppressLint("ClickableViewAccessibility") 
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The first event of a gesture records the raw screen position and the current margins as
		// the drag origin.
		if (!isTouching) {
			touchStartX = (int) event.getRawX();
			touchStartY = (int) event.getRawY();
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
					.getLayoutParams();
			initialRightMargin = layoutParams.rightMargin;
			initialBottomMargin = layoutParams.bottomMargin;
			isTouching = true;
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			isTouching = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_MOVE:
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
					.getLayoutParams();
			int currentX = (int) event.getRawX();
			int currentY = (int) event.getRawY();
			// Example: start x 500, initial right margin 20, finger now at 400 gives 500 - 400 +
			// 20 = 120, moving the view 100 px left.
			int newRightMargin = touchStartX - currentX + initialRightMargin;
			int newBottomMargin = touchStartY - currentY + initialBottomMargin;
			int viewWidth = view.getMeasuredWidth();
			int viewHeight = view.getMeasuredHeight();
			int statusBarHeightId = getResources().getIdentifier(
					"status_bar_height", "dimen", "android");
			int statusBarHeight = getResources().getDimensionPixelSize(
					statusBarHeightId);
			// The vertical limit leaves out the action bar and status bar, so the view cannot be
			// dragged under them.
			screenWidth = ScreenUtils.getScreenWidth(ViralMainActivity.this);
			maxDragHeight = ScreenUtils.getScreenHeight(ViralMainActivity.this)
					- getActionBarHeight() - statusBarHeight;
			// Each axis is applied only if the view stays fully inside its limit; otherwise that
			// axis keeps its previous margin while the other can still move.
			if (newRightMargin >= 0 && newRightMargin + viewWidth <= screenWidth)
				layoutParams.rightMargin = newRightMargin;
			if (newBottomMargin >= 0
					&& newBottomMargin + viewHeight <= maxDragHeight)
				layoutParams.bottomMargin = newBottomMargin;
			view.setLayoutParams(layoutParams);
			break;
		}
		rootLayout.invalidate();
		// Returning true consumes every event, which keeps later events, including ACTION_UP,
		// coming to this listener so isTouching can reset.
		return true;
	}
	/**
	 * Resolves the theme's actionBarSize to pixels and returns 0 when the theme does not define
	 * it.
	 */
	private int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue typedValue = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data,
					getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}
	/**
	 * Full screen hides the controls and stretches both the frame and the drag container with zero
	 * margins; otherwise the frame gets the player_width dimension and the container wraps its
	 * content near the bottom-right corner.
	 */
	private void updatePlayerLayout(boolean isFullScreen) {
		int screenWidthPortrait, screenHeightPortrait, playerWidth, playerHeight;
		screenWidthPortrait = ScreenUtils.getScreenWidth(ViralMainActivity.this);
		screenHeightPortrait = ScreenUtils.getScreenHeight(ViralMainActivity.this);
		// Using the smaller screen side keeps the corner margin the same in portrait and
		// landscape.
		int minDimension = screenWidthPortrait < screenHeightPortrait ? screenWidthPortrait
				: screenHeightPortrait;
		if (isFullScreen) {
			controlLayout.setVisibility(View.GONE);
			playerFrame.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			playerFrame.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dragLayout
					.getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			params.bottomMargin = 0;
			params.rightMargin = 0;
		} else {
			controlLayout.setVisibility(View.VISIBLE);
			playerWidth = getResources().getDimensionPixelSize(R.dimen.player_width);
			playerHeight = getResources().getDimensionPixelSize(
					R.dimen.player_height);
			playerFrame.getLayoutParams().width = playerWidth;
			playerFrame.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dragLayout
					.getLayoutParams();
			// Example: on a 720 x 1280 screen the margin is 720 / 50 = 14 px after integer
			// division.
			params.bottomMargin = minDimension / 50;
			params.rightMargin = minDimension / 50;
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}
	/**
	 * Handles the two buttons wired in initViews.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnFullScreen:
			showNowPlaying();
			// showNowPlaying does nothing when the player is already shown, but this line still
			// forces the full-screen layout.
			updatePlayerLayout(true);
			break;
		case R.id.btnClose:
			// The player is released and the field cleared before the floating container is hidden
			// and isPlayerShown is reset.
			playerFragment.player.release();
			playerFragment.player = null;
			dragLayout.setVisibility(View.GONE);
			isPlayerShown = false;
			break;
		}
	}
    /**
     * A store flag of 1 adds a fifth "Web Download App" entry; the case numbers in each listener
     * must follow its own items array, so Exit is 4 in the first dialog and 3 in the second.
     */
    private void showOptionsDialog() {
	if(SessionPrefs.getShowStore(ViralMainActivity.this) == 1)
	{
	    String[] items = {"Like This Application", "Share This Application", "More Application","Web Download App", "Exit"};
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Please Select");
	    builder.setCancelable(true);
	    builder.setIcon(R.drawable.ic_launcher);
	    builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				rateApp();
				break;
			case 1:
				shareApp();
				break;
			case 2:
				moreApps();
				break;
			case 3:
				AppUtils.openUrl(ViralMainActivity.this, AppConfig.decode(""));
				break;
			case 4:
				// After finish, flag 0 reuses the existing StartAppAd through its onBackPressed or
				// creates one, and flag 1 loads an interstitial only when the back-show flag is 1.
				finish();
				if (SessionPrefs.getShowAdmob(getApplicationContext()) == 0) {
					if(startAppAd != null)
					startAppAd.onBackPressed();
					else
					showStartAppAd();
				} else if (SessionPrefs.getShowAdmob(getApplicationContext()) == 1) {
					if (SessionPrefs.getBackShow(getApplicationContext()) == 1) {
						loadInterstitialAd();
					}
				}
				break;	
			}
			}
	    });
	    AlertDialog dialog= builder.create();
	    dialog.show();
	}
	else
	{
	
	    // Same as the first dialog without the download entry, so every later index is one lower.
	    String[] items = {"Like This Application", "Share This Application", "More Application", "Exit"};
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Please Select");
	    builder.setCancelable(true);
	    builder.setIcon(R.drawable.ic_launcher);
	    builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				rateApp();
				break;
			case 1:
				shareApp();
				break;
			case 2:
				moreApps();
				break;
			case 3:
				finish();
				if (SessionPrefs.getShowAdmob(getApplicationContext()) == 0) {
					if(startAppAd != null)
					startAppAd.onBackPressed();
					else
					showStartAppAd();
				} else if (SessionPrefs.getShowAdmob(getApplicationContext()) == 1) {
					if (SessionPrefs.getBackShow(getApplicationContext()) == 1) {
						loadInterstitialAd();
					}
				}
				break;	
			}
			}
	    });
	    AlertDialog dialog= builder.create();
	    dialog.show();
	}
    }
 
    /**
     * Opens the store details page for the package name returned by getPackageNameMoreApp.
     */
    private void rateApp() {
	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + SessionPrefs.getPackageNameMoreApp(ViralMainActivity.this))));
    }
    private void shareApp() {
	Intent share = new Intent(Intent.ACTION_SEND);
	share.putExtra(Intent.EXTRA_SUBJECT,"Sharing..." );
	share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + SessionPrefs.getPackageNameMoreApp(ViralMainActivity.this));
	share.setType("text/plain");
	Intent chooser = Intent.createChooser(share, "Sharing...");
	startActivity(chooser);
    }
    /**
     * Opens the store developer page for the id returned by getPackageNameLikeApp.
     */
    private void moreApps() {
	startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + SessionPrefs.getPackageNameLikeApp(ViralMainActivity.this))));
    }
    /**
     * Builds a mailto intent whose subject is "Feedback " plus the app name and lets the user pick
     * an email app.
     */
    private void sendFeedback() {
	Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","feedback@mail.example", null));
	intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback " + AppUtils.getAppName(ViralMainActivity.this));
	startActivity(Intent.createChooser(intent, "Send email..."));
    }
    /**
     * Fills the inflated about layout with the app name, version and email resource; both buttons
     * only dismiss the dialog.
     */
    private void showAbout() {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle("About");
	View aboutView = getLayoutInflater().inflate(R.layout.dialog_about, null);
	builder.setView(aboutView);
	TextView name = (TextView) aboutView.findViewById(R.id.about_name);
	TextView version = (TextView) aboutView.findViewById(R.id.about_version);
	TextView email = (TextView) aboutView.findViewById(R.id.about_email);
	name.setText(AppUtils.getAppName(ViralMainActivity.this));
	version.setText("Version : " + AppUtils.getAppVersion(ViralMainActivity.this));
	email.setText(getResources().getString(R.string.email));
	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	    }
	});
	builder.setNegativeButton("Cancel", null);
	builder.create().show();
    }

    /**
     * Runs only when the banner flag is 1; the placement id comes from the stored
     * "flag;bannerId;interstitialId" value.
     */
    protected void loadBannerAd()
    {
        if (SessionPrefs.getShowBanner(getApplicationContext()) == 1)
        {
            String bannerId = getBannerPlacementId();
            // Large-screen devices get the 90-dp banner height and others the 50-dp one.
            bannerAd = new AdView(this, bannerId, isTablet() ?
                    AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);

            AdListener listener = new AdListener() {
                @Override
                public void onError(com.facebook.ads.Ad ad, AdError adError) {
                    Log.e("loadBanner()", "onError: " + adError.getErrorMessage());
                }

                // The banner joins ad_container only after a successful load, so a failed request
                // adds no view.
                @Override
                public void onAdLoaded(com.facebook.ads.Ad ad) {
                    LinearLayout layout = (LinearLayout) findViewById(R.id.ad_container);
                    layout.addView(bannerAd);
                }

                @Override
                public void onAdClicked(com.facebook.ads.Ad ad) {
                }

            };
            bannerAd.setAdListener(listener);
            // Request an ad
            bannerAd.loadAd();
        }

    }

    /**
     * True for the large and xlarge size buckets, since both are at least SCREENLAYOUT_SIZE_LARGE.
     */
    public boolean isTablet() {
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Each call creates a new instance and replaces the field; the ad is shown as soon as it
     * loads.
     */
    public void loadInterstitialAd()
    {
        String interstitialId = getInterstitialPlacementId();
        interstitialAd = new InterstitialAd(this, interstitialId);

        InterstitialAdListener listener = new InterstitialAdListener() {
            @Override
            public void onError(com.facebook.ads.Ad ad, AdError adError) {
                // On a load error the interstitial is destroyed and the StartAppAd path is used
                // instead.
                interstitialAd.destroy();
                showStartAppAd();
                Log.e("loadInterstitialAd", "onError() : " + adError.getErrorMessage());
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
        };
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd();

    }

    /**
     * Fallback ids returned when the stored flag is 0 or not 1, or when the stored value has too
     * few parts.
     */
    String bannerPlacementId = "";
    String interstitialPlacementId = "";

    // The stored value is "flag;bannerId;interstitialId"; flag 1 enables the stored ids
    private String getBannerPlacementId() {
        // Example: "1;abc;def" splits into three parts and flag 1 returns "abc"; "0;abc" returns
        // the fallback field. The first part must parse as an integer, or parseInt throws
        // NumberFormatException.
        String[] parts = SessionPrefs.getBannerId(this.getApplicationContext()).split(";");

        // The else binds to the inner if, so a flag other than 0 or 1 falls through to the final
        // return.
        if(parts.length > 1)
            if (Integer.parseInt(parts[0]) == 0)
                return bannerPlacementId;
            else if (Integer.parseInt(parts[0]) == 1)
                return parts[1];

        return bannerPlacementId;
    }

    /**
     * Reads the same stored value but needs at least three parts; "1;abc" has only two, so it
     * returns the fallback field.
     */
    private String getInterstitialPlacementId() {
        String[] parts = SessionPrefs.getBannerId(this.getApplicationContext()).split(";");

        if(parts.length > 2)
            if (Integer.parseInt(parts[0]) == 0)
                return interstitialPlacementId;
            else if(Integer.parseInt(parts[0])==1)
                return parts[2];

        return interstitialPlacementId;
    }
}

package com.evlalor.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evlalor.player.util.SessionPrefs;
import com.evlalor.player3.R;
import com.stream.playerservice.MyService;

import com.evlalor.player.database.DatabaseManager;
import com.evlalor.player.entity.EvlaLorYoutube;
import com.evlalor.player.util.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import stub.SiteServer;

/** What the tests share: their own shadow of AppConfig, the stand-in server, waiting, the network. */
public final class Host {

	private static SiteServer server;
	private static MyService playerService;

	/**
	 * A test's own view of the hidden values: decode answers value, the link lookup gets
	 * linkTemplate and the suggestions get suggestTemplate, where a test sets them.
	 */
	@Implements(AppConfig.class)
	public static class ShadowAppConfig {
		public static String value;
		public static String linkTemplate;
		public static String suggestTemplate;

		@Implementation
		public static String decode(String s) {
			for (StackTraceElement e : new Throwable().getStackTrace()) {
				if (linkTemplate != null && e.getClassName().endsWith("YoutubeExtractor")) {
					return linkTemplate;
				}
				if (suggestTemplate != null && e.getClassName().endsWith("SuggestionAdapter")) {
					return suggestTemplate;
				}
			}
			return value != null ? value : s;
		}

	}

	/** Forgets the test's hidden values and closes the database and the player. */
	public static void reset() {
		ShadowAppConfig.value = ShadowAppConfig.linkTemplate = ShadowAppConfig.suggestTemplate = null;
		playerService = null;
		// the app keeps its media player in a static field, which outlives each test
		if (MyService.mediaPlayer != null) {
			MyService.mediaPlayer.release();
			MyService.mediaPlayer = null;
		}
		DatabaseManager.getDatabase(RuntimeEnvironment.getApplication()).close();
	}

	/** The stand-in server, started once; the data API's address points at it. */
	public static synchronized SiteServer server() throws Exception {
		if (server == null) {
			server = new SiteServer();
		}
		System.setProperty("youtube.api.base", server.apiBase());
		return server;
	}

	/** Runs the main looper, frames too, until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Starts the app behind its package check: the splash screen, then a touch opens the front end
	 * that isEnablePlayer names.
	 */
	public static <T extends Activity> T openFrontEnd(int mode, Class<T> type) throws Exception {
		return openFrontEndController(mode, type).get();
	}

	public static <T extends Activity> ActivityController<T> openFrontEndController(int mode, Class<T> type) throws Exception {
		server();
		ShadowAppConfig.value = RuntimeEnvironment.getApplication().getPackageName();
		SessionPrefs.setEnablePlayer(RuntimeEnvironment.getApplication(), mode);
		ViralSplashActivity splash = Robolectric.buildActivity(ViralSplashActivity.class).setup().get();
		long now = SystemClock.uptimeMillis();
		splash.findViewById(R.id.layoutRoot).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		playerService();
		ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
		waitFor(() -> true);
		return controller;
	}

	/**
	 * The player service as the system would run it: created once, and bound by whoever binds
	 * MyService.
	 */
	public static MyService playerService() {
		if (playerService == null) {
			Application app = RuntimeEnvironment.getApplication();
			playerService = Robolectric.buildService(MyService.class).create().get();
			IBinder binder = playerService.onBind(new Intent(app, MyService.class));
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), binder);
		}
		return playerService;
	}

	/**
	 * The activity as the system makes it again after its process has ended: from its saved
	 * state, its fragments rebuilt with no constructor arguments.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T recreated(ActivityController<T> controller) throws Exception {
		Bundle state = new Bundle();
		controller.saveInstanceState(state).pause().stop().destroy();
		T activity = controller.get();
		T again = Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).setup(state).get();
		waitFor(() -> true);
		return again;
	}

	/**
	 * A server of the test's own on this machine: each request is counted and answered with what
	 * answer gives for its target and body (a 200 with that text), or dropped where it gives null.
	 */
	public static final class TestServer {
		public final AtomicInteger requests = new AtomicInteger();
		private final ServerSocket socket;

		public TestServer(Function<String, String> answer) throws IOException {
			socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Thread acceptor = new Thread(() -> {
				try {
					while (true) {
						Socket client = socket.accept();
						requests.incrementAndGet();
						new Thread(() -> serve(client, answer)).start();
					}
				} catch (IOException closed) {
					// the test is over
				}
			});
			acceptor.setDaemon(true);
			acceptor.start();
		}

		public String url() {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}

		public void stop() throws IOException {
			socket.close();
		}

		private static void serve(Socket client, Function<String, String> answer) {
			try (Socket s = client) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				String target = in.readLine().split(" ")[1];
				int length = 0;
				for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
					if (line.toLowerCase().startsWith("content-length:")) {
						length = Integer.parseInt(line.substring(15).trim());
					}
				}
				char[] sent = new char[length];
				for (int read = 0; read < length; ) {
					read += in.read(sent, read, length - read);
				}
				String body = answer.apply(target + " " + new String(sent));
				if (body != null) {
					byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
					OutputStream out = s.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
							.getBytes(StandardCharsets.UTF_8));
					out.write(bytes);
					out.flush();
				}
			} catch (Exception e) {
				// the client went away
			}
		}
	}

	/** The list's own adapter, without its footer. */
	public static ListAdapter adapterOf(ListView list) {
		ListAdapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	public static Fragment shown(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.root);
	}

	public static ListView list(FragmentActivity activity, int id) {
		return (ListView) shown(activity).getView().findViewById(id);
	}

	public static List<String> ids(List<EvlaLorYoutube> videos) {
		List<String> ids = new ArrayList<>();
		if (videos != null) {
			for (EvlaLorYoutube v : videos) {
				ids.add(v.getVideoId());
			}
		}
		return ids;
	}

	public static List<String> ids(ListView list) {
		List<EvlaLorYoutube> videos = new ArrayList<>();
		for (int i = 0; i < adapterOf(list).getCount(); i++) {
			videos.add((EvlaLorYoutube) adapterOf(list).getItem(i));
		}
		return ids(videos);
	}

	/** Picks a drawer row; Robolectric draws no frames, so the drawer slides at once. */
	public static void drawerRow(FragmentActivity activity, int listId, int position) throws Exception {
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		drawer.openDrawer(GravityCompat.START, false);
		ListView list = (ListView) activity.findViewById(listId);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		drawer.closeDrawer(GravityCompat.START, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Opens a row's option menu and picks an item. */
	public static void rowMenu(ListView list, int row, int item) throws Exception {
		adapterOf(list).getView(row, null, list).findViewById(R.id.btnOption).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Thread.sleep(100);
		waitFor(() -> true);
	}

	/** What the list view reports when the last row comes into view and the scrolling stops. */
	public static void scrollToTheEnd(AbsListView.OnScrollListener listener, ListView list, int rows) {
		listener.onScroll(list, rows - 1, 2, rows + 1);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	public static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}
}

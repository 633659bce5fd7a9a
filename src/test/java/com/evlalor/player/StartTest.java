/*
 * Covers ViralSplashActivity and ViralMarketingActivity. Whether the splash fetches the remote
 * config depends on the shadowed config value and on the network. The tests also check how fetched
 * values land in SessionPrefs and which activity is started. The config's version string is stored
 * as semicolon-separated fields, and the marketing screen reads the promoted app's package, title,
 * description and image from it. A touch on the splash root opens the front end named by the
 * stored player mode.
 */
package com.evlalor.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.activity.single.search.SingleSearchActivity;
import com.evlalor.player.util.SessionPrefs;
import com.evlalor.player3.R;
import com.stream.activity.MainStreamActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowAppConfig.class, instrumentedPackages = "com.evlalor.player.util")
public class StartTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void reset() {
		Host.reset();
	}

	private ViralSplashActivity launchSplash() {
		// setup() runs the full create, start and resume cycle, so any config fetch begins during
		// this call.
		return Robolectric.buildActivity(ViralSplashActivity.class).setup().get();
	}

	/**
	 * A single ACTION_DOWN at (10, 10) on the root layout stands for a tap. No UP event is sent,
	 * so the splash must react to the down event.
	 */
	private static void touch(ViralSplashActivity splash) {
		long now = SystemClock.uptimeMillis();
		splash.findViewById(R.id.layoutRoot).dispatchTouchEvent(
				MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	@Test
	public void offlineLaunchToastsAndFetchesNothing() throws Exception {
		// A config address is set, so only the offline state explains why nothing is fetched.
		Host.ShadowAppConfig.value = Host.server().baseUrl() + "/config/";
		Host.offline();
		launchSplash();
		assertEquals("Network is not available!", ShadowToast.getTextOfLatestToast());
		// The pause gives any request time to complete. The empty version and the absence of a
		// started activity then show that nothing was fetched.
		Thread.sleep(300);
		Host.waitFor(() -> true);
		assertEquals("", SessionPrefs.getVersionApp(app));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void onlineLaunchStoresTheConfigAndOpensTheMarketingScreen() throws Exception {
		Host.ShadowAppConfig.value = Host.server().baseUrl() + "/config/";
		launchSplash();
		// The version pref is written once the config arrives; the 2 is the first field of the
		// stored string.
		Host.waitFor(() -> SessionPrefs.getVersionApp(app).startsWith("2;"));
		assertEquals(1, SessionPrefs.getShowBanner(app));
		// The banner id is stored whole as semicolon-separated parts, here a flag and two
		// placement names.
		assertEquals("1;BANNER_PLACEMENT;INTERSTITIAL_PLACEMENT", SessionPrefs.getBannerId(app));
		assertEquals(1, SessionPrefs.getHd(app));
		assertEquals("com.example.moreapps", SessionPrefs.getPackageNameMoreApp(app));
		// The marketing screen opens after the prefs are written, hence a separate wait. peek
		// leaves the intent in place for the check below to consume.
		Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(ViralMarketingActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// the same version again opens nothing
		launchSplash();
		Thread.sleep(500);
		Host.waitFor(() -> true);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void plainLaunchLoadsNoConfig() throws Exception {
		// No config value is set here, so the launch must fetch nothing and start nothing.
		launchSplash();
		Thread.sleep(300);
		Host.waitFor(() -> true);
		assertEquals("", SessionPrefs.getVersionApp(app));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void touchOpensTheFrontEndTheConfigNamesOnce() {
		Class<?>[] frontEnds = { ViralMainActivity.class, MainStreamActivity.class, SingleSearchActivity.class };
		// Mode 0 opens ViralMainActivity, 1 opens MainStreamActivity and 2 opens
		// SingleSearchActivity. The second touch must start nothing more, so exactly one intent is
		// queued and the splash finishes.
		for (int mode = 0; mode < frontEnds.length; mode++) {
			SessionPrefs.setEnablePlayer(app, mode);
			ViralSplashActivity splash = launchSplash();
			touch(splash);
			touch(splash);
			assertEquals(frontEnds[mode].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
			assertNull(shadowOf(app).getNextStartedActivity());
			assertTrue(splash.isFinishing());
		}
	}

	@Test
	public void marketingShowsThePromotedAppAndInstallOpensItsStorePage() throws Exception {
		String image = Host.server().baseUrl() + "/media/promo.png";
		// After the leading version come the package, title, description and image address,
		// matching the checks below.
		SessionPrefs.setVersionApp(app, "2;com.example.promoted;Promoted App;A promoted app.;" + image);
		ViralMarketingActivity marketing = Robolectric.buildActivity(ViralMarketingActivity.class).setup().get();
		assertEquals("Promoted App", ((TextView) marketing.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("A promoted app.", ((TextView) marketing.findViewById(R.id.tvDescription)).getText().toString());
		ImageView imageView = (ImageView) marketing.findViewById(R.id.imageView);
		// The image loads asynchronously from Host.server(), so the wait is for a BitmapDrawable
		// to replace whatever the view shows first.
		Host.waitFor(() -> imageView.getDrawable() instanceof BitmapDrawable);

		// Install must open a view intent on the store page for the package taken from the version
		// string, and then finish the marketing screen.
		marketing.findViewById(R.id.btnInstall).performClick();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.promoted"), store.getData());
		assertTrue(marketing.isFinishing());
	}
}

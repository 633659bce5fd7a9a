// Starts the app as its host would: the stand-in server runs, ViralSplashActivity starts in
// Robolectric, and a touch opens the front end that the config names.
// Run: mvn test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
package stub;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.evlalor.player.ViralSplashActivity;
import com.evlalor.player3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void run() throws Exception {
		SiteServer server = new SiteServer();
		System.setProperty("youtube.api.base", server.apiBase());
		System.out.println("Stand-in server at " + server.baseUrl());
		ViralSplashActivity splash = Robolectric.buildActivity(ViralSplashActivity.class).setup().get();
		System.out.println("Started " + splash.getLocalClassName());
		long now = SystemClock.uptimeMillis();
		splash.findViewById(R.id.layoutRoot).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity frontEnd = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		System.out.println("Touched: started " + frontEnd.getClass().getName() + ", title " + frontEnd.getTitle());
		server.stop();
	}
}

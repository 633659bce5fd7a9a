/*
 * Splash screen that creates the download directory, then, if the device is online, runs the
 * initializer and fetches a JSON config on a worker thread, copying its values into SessionPrefs.
 * When the config carries a version string whose first field is nonzero and differs from the
 * stored one, it saves it and messages the main-thread handler, which opens the marketing screen.
 * Any touch on the root layout opens one of three main screens chosen by the stored player-mode
 * value and finishes the splash. A touch before the config arrives uses whatever mode was stored
 * earlier.
 */
package com.evlalor.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.activity.single.search.SingleSearchActivity;
import com.stream.activity.MainStreamActivity;
import com.stream.download.AppConstants;
import com.evlalor.player.util.ApiClient;
import com.evlalor.player.util.AppConfig;
import com.evlalor.player.util.AppInitializer;
import com.evlalor.player.util.AppUtils;
import com.evlalor.player.util.SessionPrefs;
import com.evlalor.player3.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ViralSplashActivity extends Activity implements View.OnTouchListener {

	/**
	 * Set to 1 once the marketing screen has been started.
	 */
	private int launched = 0;
	/**
	 * Lets only the first touch event launch a screen, since one gesture delivers several events
	 * (down, move, up).
	 */
	private boolean touchEnabled = true;

	/**
	 * Built in a field initializer, so the handler is tied to the main thread's looper and its
	 * callback runs there even though messages are sent from the config thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				launched = 1;
				Intent intent = new Intent(getApplicationContext(),
						ViralMarketingActivity.class);
				startActivity(intent);
			}
			// Returning true marks every message as handled, including codes other than 1.
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);

		initialize();
	}

	private void initialize() {
		// Creates the download directory, with any missing parents, only if it is absent.
		File file = new File(AppConstants.DOWNLOAD_DIR);
		if (!file.exists()) {
			file.mkdirs();
		}

		findViewById(R.id.layoutRoot).setOnTouchListener(this);

		// With no connection the initializer and config fetch are skipped, so touch routing relies
		// on whatever SessionPrefs held from an earlier run.
		if (AppUtils.isConnected(this)) {
			AppInitializer.init(this);

			loadConfig();
		} else {
			Toast.makeText(this, "Network is not available!",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void loadConfig() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The request address is the decoded base with a fixed package name appended.
				String hostInfo = AppConfig.decode("")
						+ "com.evlalor.player5";

				// This fetch runs on the worker thread; a null or empty result skips every
				// preference update.
				String strData = ApiClient.fetch(hostInfo);
				if (!(TextUtils.isEmpty(strData))) {
					try {
						// Each getInt/getString throws JSONException on a missing or mistyped key
						// and the catch swallows it, so values read before that key are saved and
						// those after are not.
						JSONObject jsonObject = new JSONObject(strData);

						SessionPrefs.setShowAdmob(getApplicationContext(),
								jsonObject.getInt("admobEnable"));
						SessionPrefs.setBannerId(getApplicationContext(),
								jsonObject.getString("small"));
						SessionPrefs.setInterstitialId(getApplicationContext(),
								jsonObject.getString("large"));
						SessionPrefs.setPackageNameMoreApp(
								getApplicationContext(),
								jsonObject.getString("packageNameMarketing"));
						SessionPrefs.setPackageNameLikeApp(
								getApplicationContext(),
								jsonObject.getString("developer"));
						SessionPrefs.setKeyYoutube(getApplicationContext(),
								jsonObject.getString("strSeparatorYT"));
						SessionPrefs.setDownload(getApplicationContext(),
								jsonObject.getInt("isDownload"));
						SessionPrefs.setParserOnline(
								getApplicationContext(),
								jsonObject.getInt("isParserOnline"));
						SessionPrefs.setShowStore(
								getApplicationContext(),
								jsonObject.getInt("isParserOnlineGD"));
						SessionPrefs.setYoutubeApiKey(getApplicationContext(),
								jsonObject.getString("youtube_api_key"));
						SessionPrefs.setHd(getApplicationContext(),
								jsonObject.getInt("isHD"));
						SessionPrefs.setEnablePlayer(getApplicationContext(),
								jsonObject.getInt("isEnablePlayer"));
						SessionPrefs.setShowBanner(getApplicationContext(),
								jsonObject.getInt("adspaceid"));
						SessionPrefs.setBackShow(
								getApplicationContext(),
								jsonObject.getInt("publisherid"));

						String strVersionDB = jsonObject
								.getString("versionApp");
						String strVersionApp = SessionPrefs
								.getVersionApp(getApplicationContext());

						// Example: config "5;pkg;..." with stored "4;..." has a nonzero first
						// field that differs, so the new string is saved and the promo opens;
						// stored "5;..." leaves everything unchanged, and a first field of "0"
						// never opens the promo.
						if (!TextUtils.isEmpty(strVersionDB)) {
							String[] configValues = strVersionDB.split(";");

							if (!TextUtils.isEmpty(strVersionApp)) {
								String[] storedValues = strVersionApp.split(";");
								if (Integer.parseInt(configValues[0]) != 0
										&& !configValues[0].equals(storedValues[0])) {
									SessionPrefs.setVersionApp(
											getApplicationContext(),
											strVersionDB);

									// Hands off to the handler, which starts the marketing screen.
									handler.sendEmptyMessage(1);
								}
							} else {
								// With nothing stored yet the config string is saved whatever its
								// first field, and the promo opens only if that field is nonzero.
								SessionPrefs.setVersionApp(
										getApplicationContext(), strVersionDB);
								if (Integer.parseInt(configValues[0]) != 0) {
									handler.sendEmptyMessage(1);
								}
							}
						}
					} catch (JSONException e) {
					}
				}

			}
		}).start();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Mode 0 opens ViralMainActivity, 1 the stream screen and 2 the single search screen; any
		// other value starts nothing but still finishes the splash.
		if (touchEnabled == true) {
			touchEnabled = false;
			if (SessionPrefs.getEnablePlayer(this) == 0) {
				Intent intent = new Intent(getApplicationContext(),
						ViralMainActivity.class);
				startActivity(intent);
			} else if (SessionPrefs.getEnablePlayer(this) == 1) {
				Intent intent = new Intent(getApplicationContext(),
						MainStreamActivity.class);
				startActivity(intent);
			} else if(SessionPrefs.getEnablePlayer(this) == 2){
				Intent intent = new Intent(getApplicationContext(),
						SingleSearchActivity.class);
				startActivity(intent);
			}
			finish();
		}
		// Consumes every event, so later events of the same gesture do nothing once touchEnabled
		// is false.
		return true;
	}
}

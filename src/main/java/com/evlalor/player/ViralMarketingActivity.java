/*
 * Shows a promotion for another app, built from the stored version string split on semicolons.
 * Field 2 is the title, field 3 the scrollable description, field 4 an image URL and field 1 a
 * package name. Tapping the install button opens the store page for that package and closes this
 * screen.
 */
package com.evlalor.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlalor.player.image.ImageLoader;
import com.evlalor.player.util.SessionPrefs;
import com.evlalor.player3.R;

public class ViralMarketingActivity extends Activity implements View.OnClickListener {
	private String[] appInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_marketing);
		initViews();
	}

	private void initViews() {
		findViewById(R.id.btnInstall).setOnClickListener(this);

		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		TextView tvDescription = (TextView) findViewById(R.id.tvDescription);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);

		ImageLoader imageLoader = new ImageLoader(this, -1);

		// The stored string needs at least five semicolon-separated fields or the indexing below
		// throws; for "3;pkg;Title;Text;url", appInfo[1] is "pkg" and appInfo[4] is "url".
		appInfo = SessionPrefs.getVersionApp(this).split(";");

		tvTitle.setText(appInfo[2]);
		tvDescription.setMovementMethod(new ScrollingMovementMethod());
		tvDescription.setText(appInfo[3]);

		imageLoader.displayImage(appInfo[4], imageView, false);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id="
						+ appInfo[1]));
		startActivity(intent);
		// Finishing after starting the store page means going back does not return to this
		// promotion.
		finish();
	}
}

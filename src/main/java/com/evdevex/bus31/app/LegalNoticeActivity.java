/*
 * Shows the legal notices screen without a title bar and sends an analytics screen view on every
 * start. Three buttons open a URL taken from string resources through an ACTION_VIEW intent, and
 * the close button acts like Back.
 */
package com.evdevex.bus31.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.google.android.gms.analytics.HitBuilders;
import com.evdevex.bus31.R;
import com.evdevex.bus31.util.GA;

public class LegalNoticeActivity extends Activity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		// Clicks from views with any other id fall through and do nothing.
		switch (v.getId()) {
			case R.id.legal_website:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_bus31))));
				break;
			case R.id.legal_tisseo:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_tisseo))));
				break;
			case R.id.legal_odbl:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_odbl))));
				break;
			case R.id.legal_close:
				onBackPressed();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because Android rejects window feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.legal_notices);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Track this activity
		GA.getTracker(this).send(new HitBuilders.ScreenViewBuilder().build());
	}

}

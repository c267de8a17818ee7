package com.TelmeTec.Fighting.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.TelmeTec.Fighting.game.bean.App;
import com.TelmeTec.Fighting.game.util.DataStore;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

/**
 * Shows one app of the "new" list, or of the "all" list when "new" is empty. Each showing takes
 * the next app. Tapping the image opens the app's URL.
 */
public class Dialog_Enter extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<App> apps = XTAD.apps_new;
		if (apps == null || apps.size() == 0) {
			apps = XTAD.apps_all;
		}
		// With both lists null or empty, the activity finishes before any layout is set.
		if (apps == null || apps.size() == 0) {
			finish();
			return;
		}

		// The stored position only grows, and the modulo wraps it into range: a stored 5 with 2
		// apps shows index 1. Saving position + 1 makes the next showing take the next app.
		int position = DataStore.getShowPosition(this) % apps.size();
		final App app = apps.get(position);
		DataStore.storeShowPosition(this, position + 1);

		setContentView(R.layout.dialog_enter);
		ImageView image = findViewById(R.id.image);
		// A 0 by 0 request, so the loader's cache key is the plain image URL that the disk
		// cache holds.
		XTAD_AB.imageLoader.get(app.getImg(), ImageLoader.getImageListener(image,
				R.drawable.placeholder, R.drawable.placeholder));

		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening the URL also closes the dialog, so it is not shown again on return.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getUrl())));
				finish();
			}
		});

		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

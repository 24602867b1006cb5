/*
 * Shows the waving flag inside the app. The preferences and their defaults are loaded into
 * Settings first, then libGDX runs FlagWallpaperApp with GLES 1.x and its own sensors off. Each
 * touch reaches the app before the views handle it.
 */
package com.pelrolix.montenegro_free;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

/**
 * Shows the flag in the app with the wallpaper's renderer, outside wallpaper mode.
 */
public class Flag3D extends AndroidApplication {
	FlagWallpaperApp app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Same preference file and defaults as FlagStart and the service.
		PreferenceManager.setDefaultValues(this, "alwp_flag3d.24122018", MODE_PRIVATE, R.xml.flagpref, false);
		SharedPreferences prefs = getSharedPreferences("alwp_flag3d.24122018", MODE_PRIVATE);
		Settings.loadPreferences(prefs, this, null);

		AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
		// FlagWallpaperApp draws only through Gdx.gl10.
		cfg.useGL20 = false;
		cfg.useCompass = false;
		cfg.useWakelock = false;
		cfg.useAccelerometer = false;
		// liveWallpaperMode stays false, so create() bakes the flag cache again.
		app = new FlagWallpaperApp(this);
		initialize(app, cfg);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		app.handleTouch(event);
		return super.dispatchTouchEvent(event);
	}
}

/*
 * Runs the flag live wallpaper on libGDX. onCreateApplication builds one FlagWallpaperApp and
 * hands it to initialize. onCreateEngine fills in default preferences, registers the service as a
 * preference listener and loads Settings before it returns an engine. Each engine forwards touch
 * and visibility to that shared app, and shows or cancels notification 1 as visibility changes.
 * Every preference change reloads Settings and raises the static prefsChanged flag.
 */
package com.pelrolix.montenegro_free;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;

public class LWPService2 extends AndroidLiveWallpaperService implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Set to true on each preference change; nothing in this class clears it.
	 */
	public static boolean prefsChanged = false;
	/**
	 * Shared by every engine; it stays null until onCreateApplication runs, which is why the
	 * engine checks it before touching and showing.
	 */
	FlagWallpaperApp app;
	/**
	 * Static, so once it is set on a non-preview screen the tip stays suppressed for the rest of
	 * the process.
	 */
	public static boolean tipShown = false;
	
	/**
	 * Counts how often the preview became visible; onCreate of each engine resets both counters.
	 */
	private static int refreshCount=0;
	private static int shownCount=-1;
	

	public class LiveWallpaperEngine extends
			AndroidLiveWallpaperService.AndroidWallpaperEngine {

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			
			// The libGDX config turns off its own wallpaper touch events, so the engine enables
			// them here and forwards them in onTouchEvent.
			setTouchEventsEnabled(true);
			
			refreshCount=0;//START fresh!
			shownCount=-1;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			if (app != null)
				app.handleTouch(event);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (app != null)
				app.setVisible(visible);

			// The else branch runs when the wallpaper is hidden and also when it is visible with
			// the notification option off, so in both cases notification 1 is cancelled and the
			// app is paused.
			if (visible && Settings.notificationOption) {
				showNotification();
			} else {
				NotificationManager mNotificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
				mNotificationManager.cancel(1);
				app.pause();
			}
			
			// The count is raised only after the check, so the first two preview appearances
			// (counts 0 and 1) pass and the hint call starts at the third.
			if (isPreview() && visible) {
				Log.i("JOYAds", "LWP preview visible now: refresh=" + refreshCount
						+ ",shown=" + shownCount);
				resetPreviewState();
				if (refreshCount > 1)
					showPreviewHint();

				refreshCount++;
			}
			// In preview tipShown is never set, so the tip can appear each time the preview shows;
			// the first visible non-preview engine ends it for good.
			if (visible && !tipShown) {
				if (Settings.windCtrl)
					Toast.makeText(LWPService2.this,
							getString(R.string.tips), Toast.LENGTH_LONG).show();

				if (!isPreview()) {
					tipShown = true;

				}
			}

		}
	}

	private void resetPreviewState() {
	}

	private void showPreviewHint() {
		
	}

	/**
	 * Posts notification 1, which replaces any earlier one with that id; tapping it opens Settings
	 * with extra "noti" = 1, and auto-cancel removes it.
	 */
	public void showNotification() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String from = getString(R.string.app_name);
		long when = System.currentTimeMillis();
		Context context = this.getApplicationContext();
		String message = getString(R.string.app_name);

		String sub = getString(R.string.changesettings);
		Intent notificationIntent = new Intent(this, Settings.class);
		notificationIntent.putExtra("noti", 1);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.noti);
		builder.setTicker(from);
		builder.setWhen(when);
		builder.setColor(Color.BLACK);
		builder.setAutoCancel(true);
		builder.setContentTitle(message);
		builder.setContentText(sub);
		mNotificationManager.notify(1, builder.build());

	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onCreateApplication() {
		super.onCreateApplication();
		// Turns off compass, accelerometer and wakelock and sets useGL20 false for the wallpaper
		// renderer.
		AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
		cfg.useGL20 = false;
		cfg.useCompass = false;
		cfg.useWakelock = false;
		cfg.useAccelerometer = false;
		cfg.getTouchEventsForLiveWallpaper = false;

		app = new FlagWallpaperApp(this);
		// Set before initialize so the app already knows it runs as a wallpaper when libGDX starts
		// it.
		app.liveWallpaperMode = true;
		initialize(app, cfg);
	}

	@Override
	public Engine onCreateEngine() {
		// With readAgain false, defaults from flagpref are written only if they were never applied
		// to this preferences file; OptionActivity uses the same file name.
		PreferenceManager.setDefaultValues(LWPService2.this,
				"alwp_flag3d.24122018", Context.MODE_PRIVATE,
				R.xml.flagpref, false);
		SharedPreferences prefs = LWPService2.this.getSharedPreferences(
				"alwp_flag3d.24122018", Context.MODE_PRIVATE);
		// Balanced by the unregister call in onDestroy.
		prefs.registerOnSharedPreferenceChangeListener(LWPService2.this);
		Settings.loadPreferences(prefs, LWPService2.this, null);
		return new LiveWallpaperEngine();
	}

	@Override
	public void onDestroy() {
		SharedPreferences prefs = LWPService2.this.getSharedPreferences(
				"alwp_flag3d.24122018", Context.MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(LWPService2.this);
		super.onDestroy();
		if (app != null)
			app.dispose();
		NotificationManager mNotificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
		mNotificationManager.cancel(1);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Passes the changed key, where startup passes null.
		Settings.loadPreferences(sharedPreferences, LWPService2.this, key);
		prefsChanged = true;
	}

}

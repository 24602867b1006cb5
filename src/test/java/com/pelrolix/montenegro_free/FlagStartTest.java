/*
 * Robolectric tests of FlagStart. startMenu builds the activity and polls until its menuShown flag
 * is set, and each test then clicks menu buttons and checks the intents that were started. One
 * test puts a loaded interstitial into the AdManager by reflection, so the wallpaper button must
 * wait for the ad to close before it starts the picker.
 */
package com.pelrolix.montenegro_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The launcher's intro, its menu and where each button leads. */
@RunWith(RobolectricTestRunner.class)
public class FlagStartTest {

	private FlagStart startMenu() throws Exception {
		FlagStart activity = Robolectric.buildActivity(FlagStart.class).setup().get();
		// the loading ends on a timer thread, which hands the menu to the UI thread
		for (int wait = 0; wait < 100 && !activity.menuShown; wait++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	@Test
	public void introGivesWayToTheMenu() throws Exception {
		FlagStart activity = startMenu();
		assertEquals(View.GONE, activity.findViewById(R.id.introbox).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
		for (int id : new int[] { R.id.but_wall, R.id.but_app, R.id.but_setting, R.id.but_allflag })
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		assertEquals("MONTENEGRO FLAG", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		assertEquals("100%", ((TextView) activity.findViewById(R.id.loading)).getText().toString());
	}

	@Test
	public void setWallpaperNamesTheService() throws Exception {
		FlagStart activity = startMenu();
		activity.findViewById(R.id.but_wall).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		// The picker is told to preview LWPService2 of this package.
		assertEquals(new ComponentName(activity, LWPService2.class),
				intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
	}

	@Test
	public void setWallpaperOpensThePreviewOnceTheLoadedAdCloses() throws Exception {
		FlagStart activity = startMenu();
		final boolean[] shown = { false };
		InterstitialAd loaded = new InterstitialAd(activity) {
			@Override
			public boolean isLoaded() {
				return true;
			}

			@Override
			public void show() {
				shown[0] = true;
			}
		};
		// AdManager.showInterstitial shows an ad only when isLoaded() is true, so this stub makes
		// the click show it.
		ReflectionHelpers.setField(activity.adManager, "interstitial", loaded);
		activity.findViewById(R.id.but_wall).performClick();
		assertTrue(shown[0]);
		// Nothing has started yet while the ad shows.
		assertNull(shadowOf(activity).getNextStartedActivity());
		loaded.getAdListener().onAdClosed();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, shadowOf(activity).getNextStartedActivity().getAction());
		// A second null proves that the close starts the picker only once.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void buttonsOpenTheirScreens() throws Exception {
		FlagStart activity = startMenu();
		int[] buttons = { R.id.but_setting, R.id.but_allflag, R.id.but_app };
		Class<?>[] screens = { Settings.class, FlagListPref.class, OptionActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			// getNextStartedActivity takes each intent off the queue, so each click is checked
			// against its own screen.
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}
}

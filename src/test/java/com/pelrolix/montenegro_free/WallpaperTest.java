/*
 * Checks Flag3D, the LWPService2 wallpaper and the FlagWallpaperApp renderer they share, with GL
 * replaced by a recorder whose call list the tests read back. setUp resets the screen and the
 * statics that outlive one test. running builds, sizes and creates a renderer and plays frames.
 * lastFlag picks the flag's 3D points out of what was drawn, so most checks look at the GL calls
 * and arrays a frame produced, along with notifications, toasts, cache pixels and playback.
 */
package com.pelrolix.montenegro_free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.badlogic.gdx.Gdx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Flag3D, the live wallpaper service and the renderer they share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	private Application context;
	/**
	 * Each entry is one GL call: its name at index 0, then its arguments in order, so
	 * glVertexPointer's array sits at index 4.
	 */
	private List<Object[]> gl = new ArrayList<>();

	@Before
	public void setUp() {
		Host.noNatives();
		context = RuntimeEnvironment.getApplication();
		Host.defaults(context);
		Host.screen(480, 800);
		// JUnit makes a fresh instance per test, so each test's record starts empty.
		Gdx.gl10 = Host.recordingGl(gl);
		// These statics survive from one test to the next in a run, so they are put back here.
		LWPService2.tipShown = false;
		FlagWallpaperApp.currentWindX = FlagWallpaperApp.currentWindY = 0;
	}

	/** The flag's points as the last frame handed them to GL. */
	private float[] lastFlag() {
		List<Object[]> pointers = new ArrayList<>();
		// Only pointers with 3 components per point are the flag's; the background and particles
		// are passed as 2D points. The last one in the whole record is taken, and null means no
		// flag was drawn at all.
		for (Object[] call : Host.calls(gl, "glVertexPointer"))
			if ((Integer) call[1] == 3)
				pointers.add(call);
		return pointers.isEmpty() ? null : (float[]) pointers.get(pointers.size() - 1)[4];
	}

	private FlagWallpaperApp running(int frames) {
		FlagWallpaperApp app = new FlagWallpaperApp(context);
		app.resize(480, 800);
		// Sizing comes before create; with frames 0 the renderer is only created.
		app.create();
		for (int frame = 0; frame < frames; frame++)
			app.render();
		return app;
	}

	@Test
	public void flag3DShowsTheRendererAndPassesTouches() {
		Flag3D activity = Robolectric.buildActivity(Flag3D.class).setup().get();
		assertFalse(activity.app.liveWallpaperMode);
		assertSame(activity, Gdx.app);
		activity.app.resize(480, 800);
		activity.app.create();
		activity.app.render();
		// One glDrawElements call per frame draws the flag.
		assertEquals(1, Host.calls(gl, "glDrawElements").size());

		Settings.fingerOption = true;
		long now = SystemClock.uptimeMillis();
		// With the finger option on, a 240 px drag to the right with no vertical movement must set
		// full right wind: X 1 and Y 0.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 340, 400, 0));
		assertEquals(1f, FlagWallpaperApp.currentWindX, 0);
		assertEquals(0f, FlagWallpaperApp.currentWindY, 0);
	}

	private int flag3DPixel() {
		Flag3D activity = Robolectric.buildActivity(Flag3D.class).setup().get();
		activity.app.create();
		// Creating the app bakes the flag cache, so its pixel at 10,10 shows which flag was baked.
		return Host.cachePixel(context, 10, 10);
	}

	@Test
	public void flag3DBakesTheFlagJustChosenAndTheWallpaperKeepsItsCache() throws Exception {
		int stock = flag3DPixel();
		// The photo becomes the own flag and the custom key is turned on, so the next bake must
		// show the photo's blue-heavy colour.
		Host.photo(context, "own.jpg", 64, 32).renameTo(new File(context.getFilesDir(), Settings.ownFlagName));
		SharedPreferences prefs = context.getSharedPreferences("alwp_flag3d.24122018", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("keyflagcustom", true).commit();
		int own = flag3DPixel();
		assertTrue(Color.blue(own) > 200 && Color.red(own) < 50);

		prefs.edit().putBoolean("keyflagcustom", false).commit();
		Settings.loadPreferences(prefs, context, null);
		FlagWallpaperApp wallpaper = new FlagWallpaperApp(context);
		wallpaper.liveWallpaperMode = true;
		// A live wallpaper created after the key went back off must keep the cache it finds, still
		// the own flag, while a new Flag3D bakes the stock one again.
		wallpaper.create();
		assertEquals(own, Host.cachePixel(context, 10, 10));
		assertEquals(stock, flag3DPixel());
	}

	@Test
	public void wallpaperNotifiesWhileVisible() throws Exception {
		context.getSharedPreferences("alwp_flag3d.24122018", Context.MODE_PRIVATE).edit()
				.putBoolean("keynotificationoption", true).commit();
		ServiceController<LWPService2> controller = Robolectric.buildService(LWPService2.class).create();
		// false attaches an ordinary engine rather than a preview.
		WallpaperService.Engine engine = Host.attachEngine(controller.get(), false);
		assertTrue(Settings.notificationOption);
		assertTrue(controller.get().app.liveWallpaperMode);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Host.setVisible(engine, true);
		// Showing posts notification id 1; tapping it opens Settings with noti set to 1. Showing
		// also toasts the tips and sets tipShown for a non-preview engine.
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals("Montenegro Flag", notification.extras.getString(Notification.EXTRA_TITLE));
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Settings.class.getName(), tap.getComponent().getClassName());
		assertEquals(1, tap.getIntExtra("noti", 0));
		assertEquals(context.getString(R.string.tips), ShadowToast.getTextOfLatestToast());
		assertTrue(LWPService2.tipShown);

		// Hiding cancels the notification, and destroying the service while it is shown cancels it
		// as well.
		Host.setVisible(engine, false);
		assertNull(shadowOf(manager).getNotification(1));
		Host.setVisible(engine, true);
		controller.destroy();
		assertNull(shadowOf(manager).getNotification(1));
	}

	@Test
	public void previewsCountTheirShowingsAndRepeatTheTip() throws Exception {
		LWPService2 service = Robolectric.buildService(LWPService2.class).create().get();
		WallpaperService.Engine preview = Host.attachEngine(service, true);
		Host.setVisible(preview, true);
		Host.setVisible(preview, false);
		// The toast is cleared between showings, so the check below proves the second showing
		// toasted the tip again.
		ShadowToast.reset();
		Host.setVisible(preview, true);
		// Two showings of the preview give refreshCount 2. tipShown stays false for previews, and
		// no notification comes because the option was never turned on here.
		assertEquals(2, (int) ReflectionHelpers.getStaticField(LWPService2.class, "refreshCount"));
		assertEquals(context.getString(R.string.tips), ShadowToast.getTextOfLatestToast());
		assertFalse(LWPService2.tipShown);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull("notification option off", shadowOf(manager).getNotification(1));

		// Attaching another preview engine starts the count again at 0.
		Host.attachEngine(service, true);
		assertEquals(0, (int) ReflectionHelpers.getStaticField(LWPService2.class, "refreshCount"));
	}

	@Test
	public void changedPreferenceIsReloadedAndRebuildsTheFlag() throws Exception {
		LWPService2 service = Robolectric.buildService(LWPService2.class).create().get();
		Host.attachEngine(service, false);
		// Cleared first, so a true flag below can only come from the change that follows.
		LWPService2.prefsChanged = false;
		context.getSharedPreferences("alwp_flag3d.24122018", Context.MODE_PRIVATE).edit()
				.putString("keyopacitylevel2", "5").commit();
		assertEquals(5, Settings.opacity);
		assertTrue(LWPService2.prefsChanged);

		service.app.resize(480, 800);
		service.app.create();
		// The frame takes the pending change and clears the flag.
		service.app.render();
		assertFalse(LWPService2.prefsChanged);
		// Opacity 5 gives alpha 5 * 10 * 255 / 100 = 127 in integer math, read from the top byte
		// of the cached pixel; >>> keeps the result within 0 to 255.
		assertEquals(5 * 10 * 255 / 100, Host.cachePixel(context, 10, 10) >>> 24);
	}

	@Test
	public void flagWavesFromTheBakedTexture() {
		FlagWallpaperApp app = running(1);
		assertTrue(new File(context.getFilesDir(), "flagcachetxt.png").exists());
		Object[] bind = null;
		// Finds the last texture bound before the first flag draw; index 2 holds glBindTexture's
		// texture name.
		for (Object[] call : gl) {
			if (call[0].equals("glBindTexture"))
				bind = call;
			if (call[0].equals("glDrawElements"))
				break;
		}
		// the first texture made is the flag's
		assertEquals(1, bind[2]);
		float[] first = lastFlag();
		app.render();
		app.render();
		// Two more frames must move the points, so the flag waves rather than standing still.
		assertFalse(java.util.Arrays.equals(first, lastFlag()));
	}

	@Test
	public void windHoldsTheFlagOutAndBatteryRulesIt() {
		Settings.windRight = 1;
		Settings.windUp = 0;
		running(300);
		// x of the top point of the free edge (the pole edge is at 0, the flat flag 2 long)
		assertTrue(lastFlag()[45] > 1.5f);

		// Cleared so that lastFlag reads only the second run's points.
		gl.clear();
		Settings.batteryOption = true;
		// At 0% charge and discharging, with the battery option on, the wind must drop to zero.
		Host.battery(context, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
		running(300);
		// no wind: the free edge hangs lower than the flag is high
		assertTrue(lastFlag()[46] < -1f);
		assertEquals(0f, FlagWallpaperApp.currentWindX, 0);
	}

	@Test
	public void homeScreenScrollingMovesTheBackground() {
		FlagWallpaperApp app = running(0);
		app.liveWallpaperMode = true;
		// xOffset 1 is the far end of the scroll. The background is 600 px wide on a 480 px
		// screen, so it must span -120 to 480.
		app.offsetChange(1, 0, 0.25f, 0, 0, 0);
		for (int frame = 0; frame < 40; frame++)
			app.render();
		// the first quad of the last frame is the background, 25% wider than the screen
		int call = gl.size() - 1;
		// Walks back to the last frame's glClear, then forward to that frame's first vertex
		// pointer.
		while (!gl.get(call)[0].equals("glClear"))
			call--;
		while (!gl.get(call)[0].equals("glVertexPointer"))
			call++;
		float[] background = (float[]) gl.get(call)[4];
		assertEquals(-120, background[0], 1);
		assertEquals(480, background[2], 1);
	}

	@Test
	public void eachShowingTakesAnotherOpenEffect() {
		Settings.changeEffect = true;
		FlagWallpaperApp app = running(0);
		java.util.Set<String> shown = new java.util.HashSet<>();
		// Across 40 showings, the set of chosen effects must be exactly the three below.
		for (int showing = 0; showing < 40; showing++) {
			app.setVisible(true);
			shown.add(Settings.effectSelected);
		}
		// the free version's list locks 02_rain
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("01_snow", "03_leaves", "04_stars")), shown);
	}

	@Test
	public void savedSongPlaysWhileTheWallpaperShowsAndStopsWithFlag3D() throws Exception {
		File song = new File(context.getFilesDir(), "anthem.mp3");
		song.createNewFile();
		// The song's path is saved to bgmusic.txt, and its media info lets the player prepare it
		// as 60 s long.
		try (java.io.FileOutputStream out = context.openFileOutput("bgmusic.txt", 0)) {
			out.write(song.getPath().getBytes());
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		context.getSharedPreferences("alwp_flag3d.24122018", Context.MODE_PRIVATE).edit()
				.putBoolean("keymusicon", true).commit();
		LWPService2 service = Robolectric.buildService(LWPService2.class).create().get();
		WallpaperService.Engine engine = Host.attachEngine(service, false);
		service.app.resize(480, 800);
		service.app.create();
		MediaPlayer music = ReflectionHelpers.getField(service.app, "music");
		// Showing starts the song looping, hiding pauses it, and showing again resumes it.
		Host.setVisible(engine, true);
		assertTrue("notification option off", music.isPlaying());
		assertTrue(music.isLooping());
		Host.setVisible(engine, false);
		assertFalse(music.isPlaying());
		Host.setVisible(engine, true);
		assertTrue(music.isPlaying());

		// A renderer outside wallpaper mode plays the song once created, and pause() stops it.
		FlagWallpaperApp inApp = running(0);
		music = ReflectionHelpers.getField(inApp, "music");
		assertTrue(music.isPlaying());
		inApp.pause();
		assertFalse(music.isPlaying());
	}

	@Test
	public void lowBatteryHidesWhatItsOptionsName() {
		// At 10% charge and discharging, with both power options on, neither the flag nor a
		// full-width background may be drawn.
		Host.battery(context, 10, BatteryManager.BATTERY_STATUS_DISCHARGING);
		Settings.powerFlag = true;
		Settings.powerBg = true;
		running(1);
		assertNull(lastFlag());
		// only the effect's particles are drawn, no background quad as wide as the screen
		for (Object[] call : Host.calls(gl, "glVertexPointer"))
			assertTrue(((float[]) call[4])[2] - ((float[]) call[4])[0] < 480);
		// Put back so later tests do not inherit them.
		Settings.powerFlag = Settings.powerBg = false;
	}

	@Test
	public void noCacheUnderAnotherPackageDrawsNoFlag() {
		Context foreign = new android.content.ContextWrapper(context) {
			@Override
			public String getPackageName() {
				// A package name other than the app's own.
				return "com.example.copy_free";
			}
		};
		FlagWallpaperApp app = new FlagWallpaperApp(foreign);
		app.resize(480, 800);
		app.create();
		app.render();
		// Under another package, no cache file is written and no flag is drawn.
		assertFalse(new File(context.getFilesDir(), "flagcachetxt.png").exists());
		assertNull(lastFlag());
		assertNotNull(Host.calls(gl, "glDrawArrays"));
	}
}

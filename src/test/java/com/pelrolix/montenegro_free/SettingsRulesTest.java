/*
 * Checks the static rules of Settings directly, without opening the settings screen. These cover
 * free-version locks, turning stored slider and list values into the static fields the wallpaper
 * reads, colour packing, the low-battery check and bitmap sampling and scaling. They also cover
 * reading the saved song name and baking the flag texture into a cache file. Settings keeps its
 * results in static fields. So each test reloads what it needs through loadPreferences, or sets
 * the fields itself, before calling the rule under test.
 */
package com.pelrolix.montenegro_free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The free version and the rules of Settings that the wallpaper and the screens rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsRulesTest {
	private Application context;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The same preferences instance later handed to loadPreferences.
		prefs = Host.defaults(context);
		// a large screen: textures are baked at their own size
		Host.screen(1080, 1920);
	}

	/**
	 * Writes the bitmap as lossless PNG into the app's private files under the given name, where
	 * buildFlagCache finds the drawing.
	 */
	private void save(Bitmap bitmap, String name) throws Exception {
		try (FileOutputStream out = context.openFileOutput(name, 0)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void freeVersionKeepsItsLocks() {
		assertTrue(FlagWallpaperApp.isFreeVersion(context));
		assertFalse(FlagWallpaperApp.isFreeKey("keybatteryoption"));
		assertTrue(FlagWallpaperApp.isFreeKey("keyflagtorn"));
		prefs.edit().putBoolean("keybatteryoption", true).commit();
		// The last argument names the key that changed; a locked key stays off in the free version
		// even when stored as true.
		Settings.loadPreferences(prefs, context, "keybatteryoption");
		assertFalse(Settings.batteryOption);
		assertEquals("flagcachetxt.png", Settings.getCacheFileName(context));
		// The base package is the free package name without its _free ending.
		assertEquals("com.pelrolix.montenegro", Settings.getBaseAppPackage(context));
	}

	@Test
	public void noCacheIsBakedUnderAnotherPackage() {
		// A wrapper that reports another package name, so only the package differs from the real
		// context.
		Context copy = new ContextWrapper(context) {
			@Override
			public String getPackageName() {
				return "com.example.montenegro_free";
			}
		};
		// An empty cache name means no cache: building then returns false and writes nothing into
		// the real files directory.
		assertEquals("", Settings.getCacheFileName(copy));
		assertFalse(Settings.buildFlagCache(copy, true));
		assertFalse(new File(context.getFilesDir(), "flagcachetxt.png").exists());
	}

	@Test
	public void preferencesAreConverted() {
		// Worked conversions: flag size 0 gives 0.6, scroll amount 6 gives 1, speed 4 gives 5 and
		// force in 1 gives 8/56. Text time 70 gives 3000, height 15 gives 5, and animation "2"
		// gives speed 38 with damping 0.05.
		prefs.edit().putInt("keyflagsize", 0).putInt("keyscrollamount2", 6).putInt("keyscrollspeed", 4)
				.putInt("keyforcein", 1).putInt("keytexttime", 70).putInt("keyheightoption3", 15)
				.putString("keyanimationoption", "2").commit();
		// With null as the changed key every preference is loaded.
		Settings.loadPreferences(prefs, context, null);
		assertEquals(0.6f, Settings.flagSize, 1e-6);
		assertEquals(1f, Settings.scrollAmount, 1e-6);
		assertEquals(5, Settings.scrollSpeed);
		assertEquals(8f / 56, Settings.windIn, 1e-6);
		assertEquals(3000, Settings.textTime, 0);
		assertEquals(5, Settings.windowHeight, 0);
		assertEquals(38, Settings.animationSpeedA);
		assertEquals(0.05f, Settings.dampFactor, 1e-6);
		// With no light colour stored, the light is plain white.
		assertArrayEquals(new float[] { 1, 1, 1, 1 }, Settings.lightRgb, 0);
		// Reloading only the scroll key shows that an amount of 0 passes through as 0 instead of
		// falling back.
		prefs.edit().putInt("keyscrollamount2", 0).commit();
		Settings.loadPreferences(prefs, context, "keyscrollamount2");
		assertEquals(0f, Settings.scrollAmount, 0);
	}

	@Test
	public void unknownChoicesFallBackAndTheTextIsMade() {
		// Names that match no asset fall back to the first entry of their list. An empty text is
		// replaced by the default text and written back to the preferences.
		prefs.edit().putString("keyflagtexturetype", "02_gone.png").putString("keybackgroundoption3", "gone.jpg")
				.putString("keybackgroundeffect3", "").putString("keytextcontent", "").commit();
		Settings.loadPreferences(prefs, context, null);
		assertEquals("01_montenegro.png", Settings.textureSelected);
		assertEquals("01_blue_sky.jpg", Settings.bgImageSelected);
		assertEquals("01_snow", Settings.effectSelected);
		assertEquals("I\u2665MONTENEGRO", Settings.textContent);
		assertEquals("I\u2665MONTENEGRO", prefs.getString("keytextcontent", null));

		// A "-" is not treated as unknown: it survives loading unchanged for both the background
		// and the effect.
		prefs.edit().putString("keybackgroundoption3", "-").putString("keybackgroundeffect3", "-").commit();
		Settings.loadPreferences(prefs, context, null);
		assertEquals("-", Settings.bgImageSelected);
		assertEquals("-", Settings.effectSelected);
	}

	@Test
	public void coloursPackAndUnpack() {
		// Each channel is scaled to 0..255 and truncated: 0.5 becomes 127, 0x7F, so 1, 0.5, 0, 1
		// pack to 0xFFFF7F00.
		assertEquals(0xFFFF7F00, Settings.toArgb(1, 0.5f, 0, 1));
		// -1 has every bit set, so all four channels unpack to 1.
		assertArrayEquals(new float[] { 1, 1, 1, 1 }, Settings.argbToFloats(-1), 0);
		float[] c = Settings.argbToFloats(0x80336699);
		// Packing the unpacked floats gives the same int back, so byte channels survive the round
		// trip.
		assertEquals(0x80336699, Settings.toArgb(c[0], c[1], c[2], c[3]));
	}

	@Test
	public void lowPowerNeedsALowUnchargedBatteryAndTheOption() {
		// Low power needs the power option on, the battery under powerLevel percent and no
		// charger. 0.19 against 20 counts, while 0.2 does not, so the bound is strict; the
		// argument also matters, with 2 passing where 3 does not.
		Settings.powerText = true;
		Settings.powerLevel = 20;
		Settings.charging = false;
		Settings.batteryLevel = 0.19f;
		assertTrue(Settings.isLowPower(2));
		assertFalse(Settings.isLowPower(3));
		Settings.batteryLevel = 0.2f;
		assertFalse(Settings.isLowPower(2));
		Settings.batteryLevel = 0.19f;
		Settings.charging = true;
		assertFalse(Settings.isLowPower(2));
		Settings.charging = false;
	}

	@Test
	public void imagesAreSampledAndScaledHeightFirst() throws Exception {
		File photo = Host.photo(context, "wide.jpg", 2000, 1000);
		// A 2000x1000 photo asked for 1024x512 is decoded at 1000x500, a sample size of 2.
		Bitmap sampled = Settings.decodeSampled(photo.getPath(), 1024, 512);
		assertEquals(1000, sampled.getWidth());
		assertEquals(500, sampled.getHeight());
		// The 128 is taken as the height, and the width follows from the 2:1 ratio: 256.
		Bitmap scaled = Settings.scaleBitmap(sampled, 128, 256);
		assertEquals(256, scaled.getWidth());
		assertEquals(128, scaled.getHeight());
	}

	@Test
	public void songNameIsEmptyWithoutFileAndNullWhenTheFileIsEmpty() throws Exception {
		// A missing file gives the empty string, while an empty file gives null, so the two cases
		// differ.
		assertEquals("", Settings.readSongName(context));
		context.openFileOutput("bgmusic.txt", 0).close();
		assertNull(Settings.readSongName(context));
	}

	@Test
	public void bakedFlagTakesOpacityTornMaskAndAddOn() {
		// Turns on the torn edge and an add-on texture before baking.
		prefs.edit().putBoolean("keyflagtorn", true).putString("keyflagtextureaddon", "01_shade.png").commit();
		Settings.loadPreferences(prefs, context, null);
		assertTrue(Settings.buildFlagCache(context, true));
		// Host.cachePixel reads one ARGB pixel of the baked cache file.
		int pixel = Host.cachePixel(context, 10, 10);
		// opacity 9 of 10, the red 0xC4 multiplied by the grey 0xB0 of the add-on
		assertEquals(229, pixel >>> 24);
		// A margin of 30 below 0xC4 allows for rounding while still showing the add-on darkened
		// the red.
		assertTrue(Color.red(pixel) < 0xC4 - 30);
		// a notch of t.png
		assertEquals(0, Host.cachePixel(context, 60, 6) >>> 24);
	}

	@Test
	public void cacheIsKeptUnlessForced() {
		assertTrue(Settings.buildFlagCache(context, true));
		Settings.opacity = 5;
		// Without force the existing cache is kept, so alpha stays 229 although opacity is now 5.
		assertTrue(Settings.buildFlagCache(context, false));
		assertEquals(229, Host.cachePixel(context, 10, 10) >>> 24);
		assertTrue(Settings.buildFlagCache(context, true));
		// The forced rebuild applies opacity 5 of 10: 255 × 0.5 = 127.5, truncated to 127.
		assertEquals(127, Host.cachePixel(context, 10, 10) >>> 24);
	}

	@Test
	public void drawingIsBakedWhenTheWallpaperStartsAlone() throws Exception {
		// A solid green drawing at the pad's 64x32 texture size.
		Bitmap drawing = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		drawing.eraseColor(Color.GREEN);
		save(drawing, "drawflag.png");
		// as after a reboot: the settings screen has not run
		Settings.drawFlagPath = null;
		// With drawFlagPath null, loading the draw option has to set up the path itself for the
		// bake to find the drawing.
		prefs.edit().putBoolean("keyflagdraw", true).commit();
		Settings.loadPreferences(prefs, context, null);
		assertTrue(Settings.buildFlagCache(context, true));
		// Only the colour bits are compared, since the bake sets the alpha from the opacity.
		assertEquals(Color.GREEN & 0xFFFFFF, Host.cachePixel(context, 10, 10) & 0xFFFFFF);
	}
}

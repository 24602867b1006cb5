/*
 * Exercises three screens under Robolectric. The FlagDraw pad is driven with touch events sent
 * straight to its drawing view and with menu items, then inspected through that view's private
 * fields. The FlagListPref list leads each other flag to a store page. SetMusic lists a song from
 * MediaStore and writes the chosen one to bgmusic.txt. Every test starts from Host.defaults on the
 * shared application and answers each dialog through Host.press.
 */
package com.pelrolix.montenegro_free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/** The drawing pad, the other flags and the music list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
	private Application context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		Host.defaults(context);
	}

	/**
	 * Builds one event with down time and event time both now and no meta state, and dispatches it
	 * straight to the view, so no window or layout is needed.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Down at the start, a single move to the end, then up there: the pad gets one segment, enough
	 * to draw a line through the midpoint.
	 */
	private static void stroke(View view, float fromX, float fromY, float toX, float toY) {
		touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
		touch(view, MotionEvent.ACTION_MOVE, toX, toY);
		touch(view, MotionEvent.ACTION_UP, toX, toY);
	}

	@Test
	public void drawingPadDrawsErasesAndSavesAtTextureSize() {
		FlagDraw pad = Robolectric.buildActivity(FlagDraw.class).setup().get();
		// The drawing view is taken as the first child of the content frame.
		View canvas = ((ViewGroup) pad.findViewById(android.R.id.content)).getChildAt(0);
		Bitmap drawing = ReflectionHelpers.getField(canvas, "drawingBitmap");
		// scale 5: the 64x32 texture fills 320x160
		assertEquals(320, drawing.getWidth());
		stroke(canvas, 20, 80, 300, 80);
		// Opaque red at x 150, which lies between 20 and 300 on the stroke's row 80.
		assertEquals(0xFFFF0000, drawing.getPixel(150, 80));

		// Menu item 0 toggles the eraser: after one press the same stroke clears the pixel to
		// fully transparent 0, and after a second press drawing resumes.
		shadowOf(pad).clickMenuItem(0);
		stroke(canvas, 20, 80, 300, 80);
		assertEquals(0, drawing.getPixel(150, 80));
		shadowOf(pad).clickMenuItem(0);
		// A second line on row 40, so the saved image is not empty.
		stroke(canvas, 20, 40, 300, 40);

		// Menu item 5 saves the 320x160 drawing at 64x32, a fifth of the pad, in the app's files
		// and closes the pad.
		shadowOf(pad).clickMenuItem(5);
		assertArrayEquals(new int[] { 64, 32 }, Host.size(new File(context.getFilesDir(), "drawflag.png")));
		assertTrue(pad.isFinishing());
	}

	@Test
	public void shortMovesAreIgnoredAndClearEmptiesThePad() {
		FlagDraw pad = Robolectric.buildActivity(FlagDraw.class).setup().get();
		View canvas = ((ViewGroup) pad.findViewById(android.R.id.content)).getChildAt(0);
		touch(canvas, MotionEvent.ACTION_DOWN, 100, 100);
		// A move of 3 and -3 pixels leaves lastX at 100, so the pad ignores it; the later move of
		// 10 and 4 from the start updates lastX to 110.
		touch(canvas, MotionEvent.ACTION_MOVE, 103, 97);
		assertEquals(100f, (float) ReflectionHelpers.getField(canvas, "lastX"), 0);
		touch(canvas, MotionEvent.ACTION_MOVE, 110, 104);
		assertEquals(110f, (float) ReflectionHelpers.getField(canvas, "lastX"), 0);
		touch(canvas, MotionEvent.ACTION_UP, 110, 104);
		// Menu item 4 clears the pad, so even the pixel between the two points is transparent.
		shadowOf(pad).clickMenuItem(4);
		Bitmap drawing = ReflectionHelpers.getField(canvas, "drawingBitmap");
		assertEquals(0, drawing.getPixel(105, 102));
	}

	@Test
	public void backAsksAndJustExitSavesNothing() {
		FlagDraw pad = Robolectric.buildActivity(FlagDraw.class).setup().get();
		// Back opens a dialog instead of closing at once; its neutral button leaves without
		// writing the drawing.
		pad.onBackPressed();
		Host.press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(pad.isFinishing());
		assertFalse(new File(context.getFilesDir(), "drawflag.png").exists());
	}

	@Test
	public void otherFlagsLeadToTheirFreeApps() {
		FlagListPref list = Robolectric.buildActivity(FlagListPref.class).setup().get();
		// The first preference of the screen is a category that holds three flags.
		PreferenceCategory flags = (PreferenceCategory) list.getPreferenceScreen().getPreference(0);
		assertEquals(3, flags.getPreferenceCount());
		Preference serbia = flags.getPreference(0);
		assertEquals("Serbia Flag", serbia.getTitle().toString());
		// The click shows a confirmation, and its positive button opens the store page of that
		// flag's free app.
		serbia.performClick(list.getPreferenceScreen());
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.pelrolix.serbia_free",
				shadowOf(list).getNextStartedActivity().getDataString());
	}

	@Test
	public void chosenSongIsSavedAfterTheTip() throws Exception {
		ContentValues row = new ContentValues();
		row.put(MediaStore.Audio.Media.DISPLAY_NAME, "anthem.mp3");
		// 185000 ms is 185 s, that is 3 min 5 s, which the list shows as 3:05 after the name.
		row.put(MediaStore.Audio.Media.DURATION, 185000);
		context.getContentResolver().insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), row);
		SetMusic music = Robolectric.buildActivity(SetMusic.class).setup().get();
		ListView list = music.findViewById(android.R.id.list);
		// The ListView builds no child views under the test until the shadow fills it from its
		// adapter.
		shadowOf(list).populateItems();
		assertEquals("anthem.mp3 - 3:05", ((TextView) list.getChildAt(0)).getText().toString());

		shadowOf(list).performItemClick(0);
		// The first positive answer already writes the song path yet keeps the screen open; the
		// second answer, at 289, finishes it with RESULT_OK.
		Host.press(DialogInterface.BUTTON_POSITIVE);
		String saved = new BufferedReader(new InputStreamReader(context.openFileInput("bgmusic.txt"))).readLine();
		assertTrue(saved.endsWith(".mp3"));
		assertFalse(music.isFinishing());
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(music).getResultCode());
		assertTrue(music.isFinishing());
	}

	@Test
	public void searchShowsTheHelpAndLoadsTheListAgain() {
		SetMusic music = Robolectric.buildActivity(SetMusic.class).setup().get();
		// An array so the anonymous monitor can write to it; it starts as true, so a monitor that
		// never runs fails the check.
		boolean[] finishingAtStart = {true};
		// The monitor runs as the restart is started, recording whether finish had already been
		// called by then.
		InstrumentationRegistry.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
			@Override
			public Instrumentation.ActivityResult onStartActivity(Intent intent) {
				finishingAtStart[0] = music.isFinishing();
				return null;
			}
		});
		// Search opens a help dialog; answering it starts SetMusic again and finishes this
		// instance.
		music.findViewById(R.id.search).performClick();
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse("the restart starts while the result target is still held", finishingAtStart[0]);
		assertTrue(music.isFinishing());
		Intent restart = shadowOf(music).getNextStartedActivity();
		assertEquals(SetMusic.class.getName(), restart.getComponent().getClassName());
		// With FLAG_ACTIVITY_FORWARD_RESULT the new instance answers whoever started this one,
		// which is why the monitor checks that the start comes before finish.
		assertTrue("the result goes to the caller", (restart.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
	}
}

/*
 * Runs the app inside Robolectric and reports what one screen shows, picked by the screen system
 * property. For an activity it builds it from the launcher intent or the named class and pumps the
 * main looper while loading finishes. For Flag3D it also drives GL frames by hand. It then prints
 * every visible non-empty text of the window and of dialogs still showing, and saves the drawn
 * window as a PNG. For LWPService2 it instead takes the wallpaper service through attach, showing,
 * hiding, a preference change and teardown, printing what each step leaves.
 */
package com.pelrolix.montenegro_free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.badlogic.gdx.Gdx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start under Robolectric, the host here: mvn -B test -Dtest=Start starts FlagStart
 * through its launcher intent as a phone would, prints the texts that show and writes
 * target/FlagStart.png. -Dscreen=Settings (OptionActivity, FlagListPref, SetMusic, FlagDraw,
 * Flag3D) starts that screen instead; -Dscreen=LWPService2 runs the wallpaper as the wallpaper
 * picker would and prints the notification it posts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Comes before any app class is built, so it is in place for everything that follows.
		Host.noNatives();
		// The value is both a simple class name in this package and the PNG's file name:
		// -Dscreen=Settings loads com.pelrolix.montenegro_free.Settings and writes
		// target/Settings.png.
		String screen = System.getProperty("screen", "FlagStart");
		if (screen.equals("LWPService2")) {
			runWallpaper();
			return;
		}
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// A name that is no class here fails the run with ClassNotFoundException.
		if (!screen.equals("FlagStart"))
			intent = new Intent(context, Class.forName(getClass().getPackage().getName() + "." + screen));
		// asSubclass rejects any class that is not an Activity, which is why the wallpaper service
		// is branched off before this. setup() takes the activity through create, start and resume
		// and makes it visible.
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		// FlagStart's loading ends on a timer thread, which hands the menu to the UI thread
		for (int wait = 0; wait < 50; wait++) {
			// Each idle runs what the timer thread has posted so far, and the sleep lets that
			// thread advance, so the 50 passes wait about one second in all.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// No GL thread runs here, so Flag3D's renderer is driven on this thread at a landscape
		// size.
		if (activity instanceof Flag3D)
			renderFrames(((Flag3D) activity).app, 800, 480);
		System.out.println("== " + screen);
		printTexts(activity.getWindow().getDecorView());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("-- dialog");
				printTexts(dialog.getWindow().getDecorView());
			}
		}
		View root = activity.getWindow().getDecorView();
		// The size comes from the layout that setup() ran; a window never laid out would have zero
		// size, and createBitmap would throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", screen + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window: " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth first, printing a TextView's class and text, e.g. Button: OK; a view
	 * that is not VISIBLE hides its whole subtree.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}

	/**
	 * The GL thread's part: a GL10 of its own (this JVM has no GL driver), then frames.
	 */
	private static void renderFrames(FlagWallpaperApp app, int width, int height) {
		List<Object[]> calls = new ArrayList<>();
		// The recorder must be set before create() so texture creation is counted too; the counts
		// then cover all three frames.
		Gdx.gl10 = Host.recordingGl(calls);
		app.resize(width, height);
		app.create();
		for (int frame = 0; frame < 3; frame++)
			app.render();
		System.out.println("3 frames: " + Host.calls(calls, "glDrawElements").size() + " flag draws, "
				+ Host.calls(calls, "glDrawArrays").size() + " quads, textures " + Host.calls(calls, "glGenTextures").size());
	}

	private static void runWallpaper() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Written before the service is created, so the settings it loads see the notification
		// option on; commit writes at once.
		context.getSharedPreferences("alwp_flag3d.24122018", Context.MODE_PRIVATE).edit()
				.putBoolean("keynotificationoption", true).commit();
		ServiceController<LWPService2> controller = Robolectric.buildService(LWPService2.class).create();
		LWPService2 service = controller.get();
		// true attaches the engine as a preview, as the next printed line says.
		WallpaperService.Engine engine = Host.attachEngine(service, true);
		System.out.println("== LWPService2: engine attached as a preview, its surface created");
		renderFrames(service.app, 480, 800);
		Host.setVisible(engine, true);
		// Runs the work that showing the wallpaper posted to the main thread, before the
		// notifications are read.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications())
			System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		Host.setVisible(engine, false);
		System.out.println("hidden: " + shadowOf(notifications).size() + " notifications");
		// Changing a key while the service lives reloads the settings and flags a rebuild, which
		// the next line prints.
		context.getSharedPreferences("alwp_flag3d.24122018", Context.MODE_PRIVATE).edit()
				.putBoolean("keyflagtorn", true).commit();
		System.out.println("keyflagtorn changed: Settings.flagTorn=" + Settings.flagTorn
				+ ", rebuild at the next frame: " + LWPService2.prefsChanged);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
		controller.destroy();
		System.out.println("destroyed");
	}
}

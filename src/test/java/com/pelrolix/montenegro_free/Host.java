package com.pelrolix.montenegro_free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphicsLiveWallpaper;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaper;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.utils.GdxNativesLoader;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sun.misc.Unsafe;

/**
 * The host's part under Robolectric, for the start runner and the tests: what a phone's system
 * and GL driver do for the app.
 */
class Host {

	/** libGDX loads libgdx.so on a device; this JVM has none for it. */
	static void noNatives() {
		GdxNativesLoader.disableNativesLoading = true;
	}

	/**
	 * A GL10 that records each call as its name and arguments (float buffers copied as they
	 * are at the call); glGenTextures hands out 1, 2, 3...
	 */
	static GL10 recordingGl(final List<Object[]> calls) {
		final int[] nextId = { 1 };
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] { GL10.class },
				(proxy, method, args) -> {
					Object[] call = new Object[1 + (args == null ? 0 : args.length)];
					call[0] = method.getName();
					for (int i = 1; i < call.length; i++) {
						Object arg = args[i - 1];
						if (arg instanceof FloatBuffer) {
							FloatBuffer buffer = ((FloatBuffer) arg).duplicate();
							float[] copy = new float[buffer.remaining()];
							buffer.get(copy);
							arg = copy;
						}
						call[i] = arg;
					}
					calls.add(call);
					if (method.getName().equals("glGenTextures") && args[1] instanceof int[])
						((int[]) args[1])[(Integer) args[2]] = nextId[0]++;
					return none(method.getReturnType());
				});
	}

	/** The screen size that Settings.buildFlagCache reads from libGDX. */
	static void screen(final int width, final int height) {
		Gdx.graphics = (Graphics) Proxy.newProxyInstance(Graphics.class.getClassLoader(),
				new Class[] { Graphics.class }, (proxy, method, args) -> {
					if (method.getName().equals("getWidth"))
						return width;
					if (method.getName().equals("getHeight"))
						return height;
					return none(method.getReturnType());
				});
	}

	/** What a call that does nothing gives back. */
	private static Object none(Class<?> type) {
		if (type == boolean.class)
			return false;
		if (type == int.class)
			return 0;
		if (type == float.class)
			return 0f;
		return null;
	}

	static List<Object[]> calls(List<Object[]> calls, String name) {
		List<Object[]> found = new ArrayList<>();
		for (Object[] call : calls)
			if (call[0].equals(name))
				found.add(call);
		return found;
	}

	/**
	 * Attaches an engine of the service as the wallpaper picker (preview) or the home screen
	 * does, and gives it its surface.
	 */
	static WallpaperService.Engine attachEngine(LWPService2 service, boolean preview) throws Exception {
		WallpaperService.Engine engine = service.onCreateEngine();
		Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object wrapper = ((Unsafe) unsafeField.get(null)).allocateInstance(
				Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
		ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
		ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		return engine;
	}

	/**
	 * The system shows or hides the engine. A libGDX wallpaper shown again waits for its GL
	 * thread to draw a frame: this JVM has no GL thread, so a thread of the host's draws it.
	 */
	static void setVisible(WallpaperService.Engine engine, boolean visible) {
		ReflectionHelpers.setField(engine, "mReportedVisible", visible);
		AndroidLiveWallpaper wallpaper = ((LWPService2) ReflectionHelpers.getField(engine, "this$0")).getLiveWallpaper();
		if (visible && !(Boolean) ReflectionHelpers.getField(wallpaper, "firstResume")) {
			AndroidGraphicsLiveWallpaper graphics = ReflectionHelpers.getField(wallpaper, "graphics");
			new Thread(() -> {
				for (int wait = 0; wait < 1000 && !(Boolean) ReflectionHelpers.getField(graphics, "resume"); wait++)
					SystemClock.sleep(10);
				graphics.onDrawFrame(null);
			}).start();
		}
		engine.onVisibilityChanged(visible);
	}

	/** A picture in the phone's storage, as the gallery hands it on. */
	static File photo(Context context, String name, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		File file = new File(context.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** The width and height of an image file. */
	static int[] size(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		return new int[] { options.outWidth, options.outHeight };
	}

	/** A pixel of the flag that Settings.buildFlagCache baked. */
	static int cachePixel(Context context, int x, int y) {
		return BitmapFactory.decodeFile(new File(context.getFilesDir(), "flagcachetxt.png").getPath()).getPixel(x, y);
	}

	/** The user presses a button of the dialog that shows last. */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone's battery, as its sticky broadcast tells it. */
	static void battery(Context context, int percent, int status) {
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("level", percent).putExtra("scale", 100).putExtra("status", status));
	}

	/** The preferences with their defaults, loaded into Settings as FlagStart loads them. */
	static SharedPreferences defaults(Context context) {
		noNatives();
		PreferenceManager.setDefaultValues(context, "alwp_flag3d.24122018", Context.MODE_PRIVATE, R.xml.flagpref, false);
		SharedPreferences prefs = context.getSharedPreferences("alwp_flag3d.24122018", Context.MODE_PRIVATE);
		Settings.loadPreferences(prefs, context, null);
		LWPService2.prefsChanged = false;
		return prefs;
	}

	static String describe(Object[] call) {
		return call[0] + Arrays.deepToString(Arrays.copyOfRange(call, 1, call.length));
	}
}

package com.pelrolix.montenegro_free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.opengl.GLUtils;
import android.view.MotionEvent;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidWallpaperListener;
import com.badlogic.gdx.graphics.GL10;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * The waving flag of the live wallpaper and of Flag3D. Everything it shows comes from Settings:
 * the texture baked by Settings.buildFlagCache waves as a grid of points held at the pole edge,
 * over the background and its effect, under the text. It draws with GLES 1.x through libGDX's
 * GL10; bitmaps are uploaded with GLUtils.
 */
public class FlagWallpaperApp implements ApplicationListener, AndroidWallpaperListener,
		SensorEventListener {
	/** The wind that the finger, a shake or the battery sets, in place of the set wind. */
	public static float currentWindX = 0;
	public static float currentWindY = 0;
	public boolean liveWallpaperMode = false;

	// COLS points from the pole to the free edge, ROWS down the pole; the flag is 2 by 1 units.
	private static final int COLS = 16;
	private static final int ROWS = 9;
	private static final float STEP = 1 / 60f;
	private static final float GRAVITY = 2f;
	private static final float WIND_FORCE = 6f;
	// the text shows for Settings.textTime ms of each cycle
	private static final int TEXT_CYCLE = 10000;
	private static final int PARTICLES = 24;
	// a change of acceleration (m/s^2) that counts as a shake
	private static final float SHAKE = 6f;

	private Context ctx;
	private int flagTexture, backgroundTexture, effectTexture, textTexture;
	private float backgroundAspect = 1;
	private float[] points = new float[COLS * ROWS * 3];
	private float[] oldPoints = new float[COLS * ROWS * 3];
	private int[] links;
	private float[] restLengths;
	private float[] particles = new float[PARTICLES * 2];
	private FloatBuffer vertexBuffer = floatBuffer(COLS * ROWS * 3);
	private FloatBuffer colorBuffer = floatBuffer(COLS * ROWS * 4);
	private FloatBuffer flagTexCoords = floatBuffer(COLS * ROWS * 2);
	private ShortBuffer indexBuffer;
	private FloatBuffer quadVertices = floatBuffer(8);
	private FloatBuffer quadTexCoords = floatBuffer(8);
	private int width = 1, height = 1;
	private float time, raise = 1, pushX, pushY, scroll = 0.5f, xOffset = 0.5f;
	private float touchX, touchY, shakeX, shakeY;
	private boolean visible = true;
	private boolean reload;
	private MediaPlayer music;

	public FlagWallpaperApp(Context ctx) {
		this.ctx = ctx;
		// links hold each point to its right, lower and two diagonal neighbours
		int[] pairs = new int[COLS * ROWS * 8];
		int n = 0;
		indexBuffer = ByteBuffer.allocateDirect((COLS - 1) * (ROWS - 1) * 12)
				.order(ByteOrder.nativeOrder()).asShortBuffer();
		for (int j = 0; j < ROWS; j++) {
			for (int i = 0; i < COLS; i++) {
				int p = j * COLS + i;
				flagTexCoords.put(i / (COLS - 1f)).put(j / (ROWS - 1f));
				if (i < COLS - 1) {
					pairs[n++] = p;
					pairs[n++] = p + 1;
				}
				if (j < ROWS - 1) {
					pairs[n++] = p;
					pairs[n++] = p + COLS;
				}
				if (i < COLS - 1 && j < ROWS - 1) {
					pairs[n++] = p;
					pairs[n++] = p + COLS + 1;
					pairs[n++] = p + 1;
					pairs[n++] = p + COLS;
					indexBuffer.put((short) p).put((short) (p + COLS)).put((short) (p + 1));
					indexBuffer.put((short) (p + 1)).put((short) (p + COLS)).put((short) (p + COLS + 1));
				}
			}
		}
		flagTexCoords.position(0);
		indexBuffer.position(0);
		links = Arrays.copyOf(pairs, n);
		resetFlag();
		restLengths = new float[n / 2];
		for (int k = 0; k < n; k += 2)
			restLengths[k / 2] = distance(links[k] * 3, links[k + 1] * 3);
		for (int k = 0; k < particles.length; k++)
			particles[k] = Settings.random.nextFloat();
		quadTexCoords.put(new float[] { 0, 1, 1, 1, 0, 0, 1, 0 }).position(0);
	}

	public static boolean isFreeVersion(Context ctx) {
		return ctx.getPackageName().endsWith("_free");
	}

	/**
	 * Keys of paid features: the free version disables them on the settings screen and ignores
	 * their changes.
	 */
	public static String[] getLockedKeys() {
		return new String[] { "keybatteryoption", "keyblowoption" };
	}

	public static boolean isFreeKey(String key) {
		return !Arrays.asList(getLockedKeys()).contains(key);
	}

	public static int packageHash(String packageName) {
		return packageName.hashCode();
	}

	/**
	 * The hash of this app's own package: the flag cache is only named under it.
	 */
	public static int expectedPackageHash() {
		return packageHash("com.pelrolix.montenegro_free");
	}

	@Override
	public void create() {
		Settings.registerBatteryReceiver(ctx, true);
		// Flag3D bakes the flag just chosen; the wallpaper keeps its cache.
		Settings.buildFlagCache(ctx, !liveWallpaperMode);
		loadScene();
	}

	/**
	 * Textures, music, shake listening and the flag at rest, as Settings holds them now. Runs on
	 * the GL thread.
	 */
	private void loadScene() {
		loadTextures();
		loadMusic();
		listenToShakes(Settings.shakeOption);
		resetFlag();
	}

	private void loadTextures() {
		GL10 gl = Gdx.gl10;
		deleteTextures(gl);
		flagTexture = loadTexture(gl, loadFlagCache());
		Bitmap background = null;
		if (Settings.customBackground)
			background = Settings.loadFileBitmap(ctx, "bg.jpg");
		else if (!"-".equals(Settings.bgImageSelected))
			background = Settings.loadAssetBitmap(ctx, "bgimage/" + Settings.bgImageSelected);
		if (background != null)
			backgroundAspect = background.getWidth() / (float) background.getHeight();
		backgroundTexture = loadTexture(gl, background);
		Bitmap effect = null;
		if (!"-".equals(Settings.effectSelected))
			effect = Settings.loadAssetBitmap(ctx, "bgeffect/" + Settings.effectSelected);
		effectTexture = loadTexture(gl, effect);
		textTexture = loadTexture(gl, drawText());
	}

	/**
	 * The PNG that buildFlagCache baked, with its alpha (Settings.loadFileBitmap drops it); null
	 * when none was baked, and then no flag is drawn.
	 */
	private Bitmap loadFlagCache() {
		InputStream in = null;
		try {
			in = ctx.openFileInput(Settings.getCacheFileName(ctx));
			return BitmapFactory.decodeStream(in);
		} catch (Exception ex) {
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Uploads bmp and frees it; 0 for no bitmap. GLES 1.x needs power-of-two sides, so others are
	 * scaled down to them.
	 */
	private int loadTexture(GL10 gl, Bitmap bmp) {
		if (bmp == null)
			return 0;
		int w = Integer.highestOneBit(bmp.getWidth());
		int h = Integer.highestOneBit(bmp.getHeight());
		if (w != bmp.getWidth() || h != bmp.getHeight()) {
			Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
			bmp.recycle();
			bmp = scaled;
		}
		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
		bmp.recycle();
		return ids[0];
	}

	private void deleteTextures(GL10 gl) {
		int[] ids = { flagTexture, backgroundTexture, effectTexture, textTexture };
		for (int id : ids) {
			if (id != 0)
				gl.glDeleteTextures(1, new int[] { id }, 0);
		}
		flagTexture = backgroundTexture = effectTexture = textTexture = 0;
	}

	/**
	 * The text on a 512x128 bitmap: its colour, shadow and, with textOutline, its border.
	 */
	private Bitmap drawText() {
		String text = Settings.textContent;
		if (!Settings.textShow || text == null || text.trim().length() == 0)
			return null;
		Bitmap bmp = Bitmap.createBitmap(512, 128, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(96);
		float textWidth = paint.measureText(text);
		if (textWidth > 496)
			paint.setTextSize(96 * 496 / textWidth);
		paint.setShadowLayer(4, 3, 3, argb(Settings.textShadowColor));
		paint.setColor(argb(Settings.textColor));
		canvas.drawText(text, 256, 100, paint);
		if (Settings.textOutline) {
			paint.clearShadowLayer();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setColor(argb(Settings.textBorderColor));
			canvas.drawText(text, 256, 100, paint);
		}
		return bmp;
	}

	private static int argb(float[] c) {
		return Settings.toArgb(c[0], c[1], c[2], c[3]);
	}

	/**
	 * Plays the song that SetMusic saved, looping, when the music option is on.
	 */
	private void loadMusic() {
		if (music != null)
			music.release();
		music = null;
		String song = Settings.readSongName(ctx);
		if (!Settings.musicOn || song == null || !new File(song).exists())
			return;
		try {
			music = new MediaPlayer();
			music.setDataSource(song);
			music.setLooping(true);
			music.prepare();
			if (visible)
				music.start();
		} catch (Exception ex) {
			music.release();
			music = null;
		}
	}

	private void listenToShakes(boolean listen) {
		SensorManager sensors = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		sensors.unregisterListener(this);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (listen && accelerometer != null)
			sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * The flag flat and at rest: i runs from the pole (x 0) to the free edge (x 2), j down from
	 * the top (y 0) to the bottom (y -1).
	 */
	private void resetFlag() {
		for (int j = 0; j < ROWS; j++) {
			for (int i = 0; i < COLS; i++) {
				int p = (j * COLS + i) * 3;
				points[p] = oldPoints[p] = 2f * i / (COLS - 1);
				points[p + 1] = oldPoints[p + 1] = -1f * j / (ROWS - 1);
				points[p + 2] = oldPoints[p + 2] = 0;
			}
		}
	}

	/**
	 * The pole edge is held; with pin4Corner the corners of the free edge too.
	 */
	private static boolean isPinned(int point) {
		int i = point % COLS;
		int j = point / COLS;
		return i == 0 || (Settings.pin4Corner && i == COLS - 1 && (j == 0 || j == ROWS - 1));
	}

	private float distance(int a, int b) {
		float dx = points[b] - points[a];
		float dy = points[b + 1] - points[a + 1];
		float dz = points[b + 2] - points[a + 2];
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * One frame of the flag: every free point moves on, pushed by the wind and pulled by gravity;
	 * then the links keep their lengths.
	 */
	private void step() {
		time += STEP;
		raise = Math.min(1, raise + STEP);
		if (Settings.batteryOption) {
			// a full battery blows at full strength
			currentWindX = Settings.batteryLevel;
			currentWindY = 0;
		}
		float windX = Settings.windRight;
		float windY = Settings.windUp;
		if (Settings.fingerOption || Settings.shakeOption || Settings.batteryOption) {
			windX = currentWindX;
			windY = currentWindY;
		}
		// gusts swell and fade by windy, at the two paces of the animation speed
		float gust = 1 + Settings.windy * 0.25f
				* (float) (Math.sin(time * Settings.animationSpeedA / 10f) + Math.sin(time * Settings.animationSpeedB / 7f));
		pushX *= 0.95f;
		pushY *= 0.95f;
		float forceX = (windX * gust + pushX) * WIND_FORCE;
		float forceY = (windY * gust + pushY) * WIND_FORCE - GRAVITY;
		for (int point = 0; point < COLS * ROWS; point++) {
			if (isPinned(point))
				continue;
			// a wave runs from the pole to the free edge
			float wave = Settings.windy * (float) Math.sin(point % COLS * 0.7f - time * Settings.animationSpeedA / 5f);
			move(point * 3, forceX);
			move(point * 3 + 1, forceY);
			move(point * 3 + 2, (Settings.windIn * gust + wave) * WIND_FORCE);
		}
		for (int pass = 0; pass < 4; pass++) {
			for (int k = 0; k < links.length; k += 2) {
				int a = links[k] * 3;
				int b = links[k + 1] * 3;
				float d = distance(a, b);
				if (d == 0)
					continue;
				float diff = (d - restLengths[k / 2]) / d;
				boolean pinnedA = isPinned(links[k]);
				boolean pinnedB = isPinned(links[k + 1]);
				if (pinnedA && pinnedB)
					continue;
				float shareA = pinnedA ? 0 : pinnedB ? 1 : 0.5f;
				float shareB = 1 - shareA;
				for (int c = 0; c < 3; c++) {
					float delta = (points[b + c] - points[a + c]) * diff;
					points[a + c] += delta * shareA;
					points[b + c] -= delta * shareB;
				}
			}
		}
		// effect particles drift down and sideways, and come back at the top
		for (int k = 0; k < particles.length; k += 2) {
			particles[k] += 0.001f * (float) Math.sin(time + k);
			particles[k + 1] -= 0.002f + 0.0002f * (k % 7);
			if (particles[k + 1] < 0) {
				particles[k + 1] = 1;
				particles[k] = Settings.random.nextFloat();
			}
		}
	}

	/**
	 * One coordinate of a point goes on at its speed, damped by dampFactor, and the force.
	 */
	private void move(int p, float force) {
		float speed = (points[p] - oldPoints[p]) * (1 - Settings.dampFactor);
		oldPoints[p] = points[p];
		points[p] += speed + force * STEP * STEP;
	}

	@Override
	public void render() {
		GL10 gl = Gdx.gl10;
		if (LWPService2.prefsChanged) {
			LWPService2.prefsChanged = false;
			Settings.registerBatteryReceiver(ctx, false);
			Settings.registerBatteryReceiver(ctx, true);
			Settings.buildFlagCache(ctx, true);
			loadScene();
		} else if (reload) {
			loadTextures();
		}
		reload = false;
		step();

		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		setPixelProjection(gl);
		if (backgroundTexture != 0 && !Settings.isLowPower(0))
			drawBackground(gl);
		if (effectTexture != 0 && !Settings.isLowPower(1)) {
			float size = Math.min(width, height) / 20f;
			for (int k = 0; k < particles.length; k += 2)
				drawQuad(gl, effectTexture, particles[k] * width, particles[k + 1] * height, size, size);
		}
		if (flagTexture != 0 && !Settings.isLowPower(3))
			drawFlag(gl);
		if (textTexture != 0 && !Settings.isLowPower(2)
				&& System.currentTimeMillis() % TEXT_CYCLE < Settings.textTime) {
			// textTrans is the text's transparency in percent
			float h = Settings.textSize * height / 2;
			gl.glColor4f(1, 1, 1, 1 - Settings.textTrans / 100f);
			drawQuad(gl, textTexture, (width - 4 * h) / 2, height * (1 - Settings.textPosition) - h / 2, 4 * h, h);
			gl.glColor4f(1, 1, 1, 1);
		}
	}

	private void setPixelProjection(GL10 gl) {
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0, width, 0, height, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	/**
	 * In wallpaper mode the home-screen offset moves the background, which is wider than the
	 * screen by scrollAmount (a panorama keeps its own width); it eases toward the offset at
	 * scrollSpeed.
	 */
	private void drawBackground(GL10 gl) {
		float target = liveWallpaperMode ? xOffset : 0.5f;
		scroll += (target - scroll) * Math.min(1, Settings.scrollSpeed / 20f);
		float span = Settings.panorama ? Math.max(width, height * backgroundAspect) : width;
		span *= 1 + Settings.scrollAmount;
		drawQuad(gl, backgroundTexture, -(span - width) * scroll, 0, span, height);
	}

	private void drawQuad(GL10 gl, int texture, float x, float y, float w, float h) {
		quadVertices.put(0, x).put(1, y).put(2, x + w).put(3, y).put(4, x).put(5, y + h).put(6, x + w).put(7, y + h);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, quadVertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * The flag in perspective, scaled by flagSize, tilted with flagTilt, lowered by windowHeight
	 * and rising into place after showing. With lightOption each point takes lightRgb, the
	 * more so with lightBright the more it faces the viewer.
	 */
	private void drawFlag(GL10 gl) {
		float aspect = width / (float) height;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustumf(-aspect / 2, aspect / 2, -0.5f, 0.5f, 1, 20);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		float size = Settings.flagSize;
		gl.glTranslatef(-size, size / 2 - Settings.windowHeight / 20f - (1 - raise) * 3, -4);
		if (Settings.flagTilt)
			gl.glRotatef(-15, 0, 1, 0);
		gl.glScalef(size, size, size);

		vertexBuffer.put(points).position(0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, flagTexture);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, flagTexCoords);
		if (Settings.lightOption) {
			for (int point = 0; point < COLS * ROWS; point++) {
				float shade = facing(point);
				for (int c = 0; c < 3; c++)
					colorBuffer.put(Settings.lightRgb[c] * (1 - Settings.lightBright + Settings.lightBright * shade));
				colorBuffer.put(Settings.lightRgb[3]);
			}
			colorBuffer.position(0);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		} else {
			gl.glColor4f(1, 1, 1, 1);
		}
		gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.capacity(), GL10.GL_UNSIGNED_SHORT, indexBuffer);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		setPixelProjection(gl);
	}

	/**
	 * How much the surface at a point faces the viewer, 0..1, from its neighbours along and down
	 * the flag.
	 */
	private float facing(int point) {
		int i = point % COLS;
		int j = point / COLS;
		int p = point * 3;
		int across = (i < COLS - 1 ? point + 1 : point - 1) * 3;
		int down = (j < ROWS - 1 ? point + COLS : point - COLS) * 3;
		float ax = points[across] - points[p], ay = points[across + 1] - points[p + 1], az = points[across + 2] - points[p + 2];
		float bx = points[down] - points[p], by = points[down + 1] - points[p + 1], bz = points[down + 2] - points[p + 2];
		float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
		float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		return length == 0 ? 1 : Math.abs(nz) / length;
	}

	/**
	 * With windCtrl a swipe pushes the flag. With fingerOption the drag from where the finger
	 * went down is the wind.
	 */
	public void handleTouch(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchX = x;
			touchY = y;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			float dx = (x - touchX) / width;
			float dy = (touchY - y) / height;
			if (Settings.fingerOption) {
				currentWindX = clamp(dx * 2);
				currentWindY = clamp(dy * 2);
			} else if (Settings.windCtrl) {
				pushX += dx * 4;
				pushY += dy * 4;
				touchX = x;
				touchY = y;
			}
		}
	}

	private static float clamp(float value) {
		return Math.max(-1, Math.min(1, value));
	}

	/**
	 * A sudden change of acceleration is a shake; the wind blows against it.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		float dx = event.values[0] - shakeX;
		float dy = event.values[1] - shakeY;
		shakeX = event.values[0];
		shakeY = event.values[1];
		if (Math.abs(dx) + Math.abs(dy) > SHAKE) {
			currentWindX = clamp(-dx / 10);
			currentWindY = clamp(dy / 10);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Hidden, the music pauses. Shown, the flag rises with raiseOption, changeBackground and
	 * changeEffect take another background and effect, and the music goes on.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		if (!visible) {
			pause();
			return;
		}
		if (Settings.raiseOption)
			raise = 0;
		if (Settings.changeBackground && !Settings.customBackground && Settings.bgImageNames.length > 0) {
			Settings.bgImageSelected = pickRandom(Settings.bgImageNames, false);
			reload = true;
		}
		if (Settings.changeEffect && Settings.effectNames.length > 0) {
			Settings.effectSelected = pickRandom(Settings.effectNames, true);
			reload = true;
		}
		if (music != null)
			music.start();
	}

	/**
	 * The free version draws only from the entries that its settings lists leave open: for
	 * effects the first and the last two, for more than 10 backgrounds about the first third.
	 */
	private String pickRandom(String[] names, boolean effects) {
		int n = names.length;
		while (true) {
			int x = Settings.random.nextInt(n);
			if (!isFreeVersion(ctx) || (effects ? x == 0 || x >= n - 2 : n <= 10 || x <= (n + 1) / 3 + 1))
				return names[x];
		}
	}

	@Override
	public void resize(int width, int height) {
		this.width = width;
		this.height = height;
		Gdx.gl10.glViewport(0, 0, width, height);
	}

	/**
	 * A shown wallpaper keeps its song: the service also pauses the app on a showing.
	 */
	@Override
	public void pause() {
		if (music != null && music.isPlaying() && !(liveWallpaperMode && visible))
			music.pause();
	}

	/**
	 * The GL context may be new after a pause, so the textures are loaded again.
	 */
	@Override
	public void resume() {
		reload = true;
		if (visible && music != null)
			music.start();
	}

	@Override
	public void dispose() {
		if (Gdx.gl10 != null)
			deleteTextures(Gdx.gl10);
		if (music != null)
			music.release();
		music = null;
		listenToShakes(false);
		Settings.registerBatteryReceiver(ctx, false);
	}

	@Override
	public void offsetChange(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
			int xPixelOffset, int yPixelOffset) {
		this.xOffset = xOffset;
	}

	@Override
	public void previewStateChange(boolean isPreview) {
	}

	private static FloatBuffer floatBuffer(int floats) {
		return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}
}

/*
 * A landscape finger-painting screen that draws freehand strokes over a scaled flag texture and
 * saves them. Touch events on CanvasView build a Path that onDraw paints live; when the finger
 * lifts, the path is committed into an offscreen bitmap the size of the scaled texture. The
 * options menu changes the activity's single Paint (eraser mode, emboss, colour, width), and the
 * view uses that same Paint both for the live path and for committing, so a change applies to the
 * stroke in progress and to later ones. Saving shrinks the drawing by the scale factor and writes
 * it as a PNG to a private file.
 */
package com.pelrolix.montenegro_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.FileOutputStream;

import yuku.ambilwarna.AmbilWarnaDialog;

public class FlagDraw extends Activity {

	/**
	 * Shared by the menu handlers and CanvasView: toggles and dialogs change it in place, so they
	 * need no way of reaching the view.
	 */
	private Paint paint;
	/**
	 * Built once in onCreate and attached or detached by the shadow toggle, so toggling never
	 * creates a new filter.
	 */
	private MaskFilter embossFilter;
	private int paintColor = Color.RED;
	/**
	 * Width in screen pixels; the size dialog limits later values to 0..100.
	 */
	private float strokeWidth = 20;
	private MenuItem eraserItem, shadowItem;
	/**
	 * Both start false, matching the Paint built in onCreate (no xfermode, no mask filter); each
	 * toggle flips its flag and the Paint together so they stay in step.
	 */
	private boolean erasing, shadowOn;
	private Bitmap backgroundBitmap;
	private CanvasView canvasView;
	/**
	 * Texture-to-screen factor: used to size the drawing bitmap, to scale the texture matrix, and
	 * to divide the size back down when saving.
	 */
	float scale;

	

	/**
	 * The dialog opens on the current colour. Only OK changes paintColor and the Paint; cancelling
	 * leaves both as they were.
	 */
	private void showColorPicker() {
		AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(this,
				paintColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {

					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
					}

					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						paintColor = color;
						paint.setColor(paintColor);
					}
				});
		colorPicker.show();

	}

	/**
	 * The seek bar covers 0..100 and starts at the current width cut to an int, so a width of 20
	 * shows 20. Only OK applies the new value; dismissing the dialog keeps the old width.
	 */
	private void showSizeDialog() {
		final SeekBar seekBar = new SeekBar(this);
		seekBar.setMax(100);
		seekBar.setProgress((int) strokeWidth);
		FrameLayout layout = new FrameLayout(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(seekBar, lp);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout)
		.setTitle(getString(R.string.drawpadsize))
		.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				strokeWidth = seekBar.getProgress();
				paint.setStrokeWidth(strokeWidth);
			}
		});
		builder.show();

	}

	/**
	 * Back no longer closes the screen at once: the activity finishes only through save-and-exit
	 * or just-exit, and cancel leaves the drawing open.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Select").setMessage("Save, exit or cancel?")
				.setPositiveButton(getString(R.string.saveexit), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int id) {
					    canvasView.saveDrawing();
						finish();
					}
				})
				.setNeutralButton(getString(R.string.justexit), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int id) {
								finish();
							}
						})
			.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int id) {
							}
						});

		builder.show();

	}

	@Override
	protected void onCreate(Bundle data) {
		super.onCreate(data);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		Point screenSize = Settings.getScreenSize(this);
		// The texture has to be loaded and scale computed before CanvasView is built, because its
		// constructor sizes the bitmap and matrix from both.
		backgroundBitmap = Settings.loadFlagTexture(this);
		// The smaller of the width and height ratios keeps the whole texture on screen with its
		// aspect ratio. For example, a 1280x720 screen and a 512x256 texture give 2.5 and 2.8125,
		// so the scale is 2.5 and the texture fills 1280x640.
		float widthScale = screenSize.x / (float) backgroundBitmap.getWidth();
		float heightScale = screenSize.y / (float) backgroundBitmap.getHeight();
		// use the smaller of the two factors
		if (widthScale < heightScale)
			heightScale = widthScale;
		scale = heightScale;

		canvasView = new CanvasView(this);

		setContentView(canvasView);

		// Round joins and caps give smooth ends to the curved segments that continueStroke adds.
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(paintColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(strokeWidth);

		// Arguments are light direction, ambient light, specular value and blur radius, in that
		// order.
		embossFilter = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6,3.5f);

		
		Toast.makeText(FlagDraw.this, getString(R.string.drawmenu), Toast.LENGTH_LONG).show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 0..5 match the cases in onOptionsItemSelected. The eraser and shadow items are
		// kept in fields so their titles can be flipped later.
		eraserItem = menu.add(0, 0, 0, getString(R.string.drawpaderaser));
		menu.add(0, 1, 1, getString(R.string.drawpadcolor));
		menu.add(0, 2, 2, getString(R.string.drawpadsize));
		shadowItem = menu.add(0, 3, 3, getString(R.string.drawpadshadowon));
		menu.add(0, 4, 4, getString(R.string.drawpadclearall));
		menu.add(0, 5, 5, getString(R.string.drawpadsave));

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// The title names the mode a tap will switch to. CLEAR makes committed strokes turn
			// drawingBitmap pixels transparent, so the texture drawn beneath shows through again.
			if (erasing) {
				eraserItem.setTitle(getString(R.string.drawpaderaser));
				paint.setXfermode(null);

			} else {
				eraserItem.setTitle(getString(R.string.drawpadpen));
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

			}
			erasing = !erasing;
			return true;
		case 1:
			showColorPicker();
			return true;
		case 2:
			showSizeDialog();
			return true;
		case 3:
			// The same toggle pattern as the eraser, adding or removing the emboss filter on the
			// shared Paint.
			if (shadowOn) {
				shadowItem.setTitle(getString(R.string.drawpadshadowon));
				paint.setMaskFilter(null);

			} else {
				shadowItem.setTitle(getString(R.string.drawpadshadowoff));
				paint.setMaskFilter(embossFilter);

			}
			shadowOn = !shadowOn;
			return true;
		case 4:
			// Clears only the strokes; the texture is drawn separately and stays.
			canvasView.clearCanvas();
			return true;
		case 5:
			// Saves and then finishes even if the save fails, because saveDrawing swallows its own
			// exceptions.
			canvasView.saveDrawing();
			finish();
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		return true;
	}

	/**
	 * Layers the texture (drawn through the scale matrix) and the stroke bitmap (drawn unscaled)
	 * from the view's top-left, so both cover the same area and touch coordinates map straight
	 * onto the bitmap.
	 */
	public class CanvasView extends View {

		private float lastX, lastY;
		private Bitmap drawingBitmap;
		private Canvas drawingCanvas;
		private Path path;
		private Paint bitmapPaint;
		private Matrix matrix;

		public CanvasView(Context context) {
			super(context);

			// ARGB_8888 keeps an alpha channel, so undrawn pixels stay transparent over the
			// texture. For example, a 512x256 texture at scale 2.5 gives a 1280x640 bitmap.
			drawingBitmap = Bitmap.createBitmap(
					(int) (backgroundBitmap.getWidth() * scale), (int) (backgroundBitmap.getHeight() * scale),
					Bitmap.Config.ARGB_8888);

			drawingCanvas = new Canvas(drawingBitmap);

			path = new Path();
			bitmapPaint = new Paint(Paint.DITHER_FLAG);

			matrix = new Matrix();
			// Scales about the origin, so the texture lands on exactly the area the drawing bitmap
			// covers.
			matrix.postScale(scale, scale);
		}

		private void startStroke(float x, float y) {
			path.reset();
			path.moveTo(x, y);
			lastX = x;
			lastY = y;
		}

		/**
		 * Moves of under 4 pixels on both axes are ignored. Otherwise a quadratic curve runs from
		 * the previous midpoint, with the last point as its control, to the new midpoint. For
		 * example, last (10,10) and new (20,14) add quadTo((10,10),(15,12)); a next move to
		 * (22,16) is skipped.
		 */
		private void continueStroke(float x, float y) {
			float dX = Math.abs(x - lastX);
			float dY = Math.abs(y - lastY);
			if (dX >= 4 || dY >= 4) {
				path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
				lastX = x;
				lastY = y;
			}
		}

		private void finishStroke() {
			// The curve stops at a midpoint, so this line reaches the last accepted point before
			// the path is committed to the bitmap and cleared so onDraw stops drawing it live.
			path.lineTo(lastX, lastY);
			drawingCanvas.drawPath(path, paint);
			path.reset();
		}

		public void clearCanvas() {
			drawingBitmap.eraseColor(Color.TRANSPARENT);
			invalidate();
		}

		/**
		 * Shrinks the bitmap back by dividing by scale (1280x640 at 2.5 gives 512x256) and writes
		 * it as a PNG to the private file named by Settings.drawFlagName. Any failure is printed
		 * and ignored, and errors while closing are ignored too.
		 */
		public void saveDrawing() {

			Context context = this.getContext();
			FileOutputStream out = null;

			try {
				Bitmap bmp = Settings.scaleBitmap(drawingBitmap,
						(int) (drawingBitmap.getHeight() / scale),
						(int) (drawingBitmap.getWidth() / scale));

				out = context.openFileOutput(
						Settings.drawFlagName,
						MODE_PRIVATE);
				bmp.compress(Bitmap.CompressFormat.PNG, 80, out);

				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					out.close();
				} catch (Exception ex) {
				}
			}

		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Layer order matters: white base, then the texture, then committed strokes, then the
			// stroke being drawn, each on top of the one before.
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(backgroundBitmap, matrix, null);
			canvas.drawBitmap(drawingBitmap, 0, 0, bitmapPaint);
			canvas.drawPath(path, paint);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			// Only down, move and up trigger a redraw. Other actions are consumed without changing
			// the path.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startStroke(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				continueStroke(x, y);
				break;
			case MotionEvent.ACTION_UP:
				finishStroke();
				break;
			default:
				return true;
			}

			invalidate();
			return true;
		}

	}

}

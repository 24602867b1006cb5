/*
 * Lets the user choose between the default flag and a picture of their own. The custom path runs:
 * an optional dialog to reuse the saved image, then a storage-permission check, a gallery pick
 * (request 100), and a question whether to crop. copyPickedImage writes a downsampled temp JPEG.
 * With cropping, UCrop runs at 2:1 (request 101) and handleCropResult writes the final file;
 * without cropping, saveCurrentImage rescales the temp file into it. Each successful path ends in
 * useCustomFlag, which stores the choice and opens Flag3D. onCreate sets the static Settings paths
 * that all these steps read.
 */
package com.pelrolix.montenegro_free;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;

public class OptionActivity extends Activity {

	/**
	 * Creates the banner; adController follows the activity through resume, pause and destroy.
	 */
	AdManager adManager;
	AdView adController;

	
	

	/**
	 * Relies on Settings.ownFlagPath having been set in onCreate.
	 */
	private void showFlagChoiceDialog(){
		File ownflag = new File(Settings.ownFlagPath);
		if(ownflag.exists()){
			final Dialog dialog = new Dialog(OptionActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			
			
			dialog.setContentView(R.layout.customimage_dialog);

			
			ImageView preview = (ImageView) dialog
					.findViewById(R.id.preview);
			Bitmap b = BitmapFactory.decodeFile(Settings.ownFlagPath);
			// Shrinks the saved image for the preview to the same 1:2 argument ratio that
			// handleCropResult uses.
			b = Settings.scaleBitmap(b, 128, 256);
			preview.setImageBitmap(b);

			Button ok = (Button) dialog.findViewById(R.id.butusecurrent);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					useCustomFlag(true);
				}
			});
			Button cancel = (Button) dialog.findViewById(R.id.butcreatenew);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Making a new flag goes through the same permission check as having no saved
					// image.
					requestStoragePermission(REQUEST_CODE_STORAGE_PERMISSION);
				}
			});

			// Not cancelable, so the user must pick one of the two buttons.
			dialog.setCancelable(false);
			dialog.show();
		}else{
			requestStoragePermission(REQUEST_CODE_STORAGE_PERMISSION);
		}
	}
	
	
	
	/**
	 * From API 17 getRealSize includes the system bars; older versions fall back to getSize.
	 */
	public static Point getScreenSize(Context context) {
		WindowManager windowManager = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE));
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();

		// for real size, include nav bar, etc.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(size);
		} else {
			display.getSize(size);
		}

		return size;
	}

	private final int REQUEST_CODE_STORAGE_PERMISSION = 1002;

	/**
	 * If the permission is already granted, the gallery opens at once. Otherwise the grant arrives
	 * in onRequestPermissionsResult, which opens the gallery.
	 */
	private void requestStoragePermission(int requestID) {
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.READ_EXTERNAL_STORAGE)) {
				showPermissionRationale("Permission Needed",
						"Permission require to access phone storage.",
						Manifest.permission.READ_EXTERNAL_STORAGE, requestID);
			} else {
				requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
						requestID);
			}
		} else {
			pickImage();
		}
	}
	
	
	public static boolean isLargeScreen(Context context){
		return isLargeSize(getScreenSize(context));
	}
	/**
	 * Uses strict comparison on either side, so 720x1280 counts as large because 1280 > 1024,
	 * while 600x1024 does not.
	 */
	public static boolean isLargeSize(Point size){
		return  (size.x > 1024 || size.y > 1024);
	}

	
	
	/**
	 * commit writes synchronously, so Flag3D reads the new value; finish keeps Back from returning
	 * to this screen.
	 */
	private void useCustomFlag(boolean use){
		SharedPreferences prefs = getSharedPreferences(
				"alwp_flag3d.24122018", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean("keyflagcustom", use);
		e.commit();

		Intent intent = new Intent(OptionActivity.this, Flag3D.class);
		startActivity(intent);
		finish();
	}

	private void pickImage(){
		Intent getAlbum = new Intent(Intent.ACTION_PICK);
		getAlbum.setType("image/*");

		// Request code 100 is handled in onActivityResult.
		startActivityForResult(getAlbum, 100);
		
	}
	
	private void requestPermission(String permission, int requestCode) {
		ActivityCompat.requestPermissions(this, new String[] { permission },
				requestCode);
	}

	private void showPermissionRationale(String title, String message,
			final String permission, final int requestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPermission(permission, requestCode);
					}
				});
		builder.create().show();
	}

	

	
	

	/**
	 * Uses the URI's own path when it names an existing file, otherwise the first DATA value from
	 * the content resolver. Cropping starts only if that file exists. The output goes to the temp
	 * path at a 2:1 aspect and returns under request 101. Any exception is swallowed, so the user
	 * then simply stays on this screen.
	 */
	public void cropImage(Intent data) {
		if (data != null) {
			try {
				
				String dstpath = Settings.ownFlagTmpPath;
				Uri outputUri = Uri.fromFile(new File(dstpath));
				Uri inputUri = data.getData();
				
				String path = inputUri.getPath();
				if (path == null
						|| !(new File(path).exists())) {
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(inputUri,
							filePathColumn, null, null, null);
					cursor.moveToFirst();
					path = cursor.getString(cursor
							.getColumnIndex(filePathColumn[0]));
					cursor.close();
				}

				Settings.log("open cropper selected image, ready to open=" + path);

				if (path != null
						&& new File(path).exists()) {

					LinearLayout ll = (LinearLayout) findViewById(R.id.optionroot);
					
					final UCrop.Options options = new UCrop.Options();
					// Takes the toolbar colour from the option root layout's drawing-cache
					// background colour.
					options.setToolbarColor(ll.getDrawingCacheBackgroundColor());

					Settings.log("open cropper src="
							+ inputUri.getPath() + ", dst="
							+ outputUri.getPath());

					UCrop.of(inputUri, outputUri).withAspectRatio(2.0f, 1.0f)
							.withOptions(options).start(OptionActivity.this,
									101);

				}
			} catch (Exception e) {
			}
		}
		
	}

	/**
	 * Target size is 512, doubled to 1024 only when the crop is at least 1024 wide and the screen
	 * is large. For example, a 1200-wide crop on a 1080x2340 screen is scaled with arguments 512
	 * and 1024 and saved as JPEG 95 into internal storage under ownFlagName. Success is judged by
	 * whether ownFlagPath exists afterwards, which onCreate points at that same file.
	 */
	public boolean handleCropResult(Intent result) {
		final Uri resultUri = UCrop.getOutput(result);
		if (resultUri != null) {
			try {
				Bitmap bmp = BitmapFactory.decodeFile(resultUri.getPath());
				if(bmp!=null){
					int size = 512;
					if(bmp.getWidth() >= 1024 && OptionActivity.isLargeScreen(OptionActivity.this))
						size=size*2;
					Settings.log("temp texture resolution: "
							+ bmp.getWidth() + "x"
							+ bmp.getHeight() + ", size=" + size);
					// 缩小图像
					Bitmap scaled = Settings.scaleBitmap(bmp, size/2, size);
					
					FileOutputStream fos;
					fos = openFileOutput(Settings.ownFlagName,
							Context.MODE_PRIVATE);
					scaled.compress(
							Bitmap.CompressFormat.JPEG, 95, fos);
					fos.close();
					scaled.recycle();
				}
				bmp.recycle();
			} catch (Exception e) {
				return false;
			}
			return new File(Settings.ownFlagPath).exists();
		} else {
			return false;
		}
	}
	
	/**
	 * Writes the picked image, decoded at the Settings sample size, to the temp file as JPEG 80.
	 * It then either crops or saves directly. A path that cannot be resolved to an existing file
	 * shows a toast and stops.
	 */
	public void copyPickedImage(Intent data,boolean crop){
		FileOutputStream fos = null;
		try {
			if (data != null) {
				Uri uri = data.getData();
				String path = uri.getPath();
				if (path == null
						|| !(new File(path).exists())) {
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(uri,
							filePathColumn, null, null, null);
					cursor.moveToFirst();
					path = cursor.getString(cursor
							.getColumnIndex(filePathColumn[0]));
					Settings.log("selected image=" + path);
					cursor.close();
				}

				if (path == null
						|| !(new File(path).exists())) {
					Toast.makeText(this, R.string.selectphotoerror,
							Toast.LENGTH_LONG).show();
					return;

				}

				fos = openFileOutput(Settings.ownFlagTmpName,
						Context.MODE_PRIVATE);

				try {
					Bitmap bmp = Settings.decodeSampled(path,
							Settings.sampleSize,
							Settings.sampleHeight);
					Settings.log("************ decodeSampledBitmap WH="
							+ bmp.getWidth() + "x" + bmp.getHeight());

					bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
					// Closed before cropping or saving, so the temp file is complete when it is
					// read back.
					fos.close();
					if(crop){
						cropImage(data);
						return;
					}else{
						if (saveCurrentImage())
							useCustomFlag(true);
						return;
						
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any non-OK result is dropped for every request code.
		if (resultCode != RESULT_OK)
			return;
		else if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				
				// data is final so the dialog callbacks can pass the same pick on; the dialog
				// cannot be dismissed without an answer.
				AlertDialog dialog = (new AlertDialog.Builder(OptionActivity.this)
						).create();
				dialog.setMessage(this.getString(R.string.customcrop));
				
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						copyPickedImage(data,true);
					}
				});
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getString(android.R.string.no), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						copyPickedImage(data,false);
					}
				});
				
				dialog.setCancelable(false);
				dialog.show();
				
				
			} else {
				return;
			}
		} else if (requestCode == 101) {
			if (resultCode == RESULT_OK) {
				// Switches to the custom flag only when the cropped file was written.
				if (handleCropResult(data)) {
					useCustomFlag(true);
				}
			}
		} else {
			return;
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.option);

		Button cfbut = (Button) findViewById(R.id.cfbut);
		Button dfbut = (Button) findViewById(R.id.dfbut);

		cfbut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Settings.log("Use own flag!");
				showFlagChoiceDialog();
			}
		});
		dfbut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Settings.log("Use default flag!");
				useCustomFlag(false);
			}
		});

		adManager = new AdManager(this);

		FrameLayout layout = (FrameLayout) findViewById(R.id.ad_view_container);

		adController = adManager.setupBanner(layout, this);
		Animation animIn = AnimationUtils.loadAnimation(this,
				R.anim.menu_in);
		animIn.setDuration(500);
		Button cf = (Button) findViewById(R.id.cfbut);
		cf.setVisibility(View.VISIBLE);
		cf.startAnimation(animIn);

		animIn = AnimationUtils.loadAnimation(this, R.anim.menu_in);
		animIn.setDuration(600);
		Button df = (Button) findViewById(R.id.dfbut);
		df.setVisibility(View.VISIBLE);
		df.startAnimation(animIn);

		// Both paths point into this app's internal files directory, where openFileOutput writes
		// ownFlagTmpName and ownFlagName, so the File checks and the writes refer to the same
		// files.
		File tmpfile = new File(getFilesDir(), Settings.ownFlagTmpName);
		
		File imagefile = new File(getFilesDir(), Settings.ownFlagName);
		Settings.ownFlagTmpPath = tmpfile.getAbsolutePath();
		Settings.ownFlagPath = imagefile.getAbsolutePath();
		
		
	}

	@Override
	public void onDestroy() {
		if (adController != null)
			adController.destroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adController != null)
			adController.pause();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CODE_STORAGE_PERMISSION) {
			// An empty result array, as for an interrupted request, does nothing.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				pickImage();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adController != null)
			adController.resume();
	}
	
	/**
	 * Rescales the temp image to sampleSize by sampleHeight and writes it as the own flag, JPEG
	 * quality 80. Any failure returns false.
	 */
	public boolean saveCurrentImage() {
		FileOutputStream oFileOutputStream = null;
		try {

			Bitmap bmp = BitmapFactory.decodeFile(Settings.ownFlagTmpPath);
	        bmp = Settings.scaleBitmap(bmp, Settings.sampleHeight, Settings.sampleSize);
			oFileOutputStream = openFileOutput(Settings.ownFlagName ,
					Context.MODE_PRIVATE);
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, oFileOutputStream);
			// Closed here and again in finally; the second close ignores its exception.
			oFileOutputStream.close();
			bmp.recycle();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				oFileOutputStream.close();
			} catch (Exception e) {
			}
		}
		return true;
	}

}

/*
 * Drives OptionActivity under Robolectric through its two buttons: the default flag, and the own
 * flag. The own-flag button asks for read permission when it lacks it, and otherwise starts a
 * gallery pick with request 100. A picked photo leads to a dialog whose answer either scales the
 * photo straight into a flag or sends it to UCrop with request 101. Each test builds a fresh
 * activity with the permission granted. Each then checks the custom-flag boolean in the activity's
 * preferences, the files at Settings' own-flag paths and which screen starts next.
 */
package com.pelrolix.montenegro_free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.yalantis.ucrop.UCrop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The default flag, and an own flag from the gallery, cropped or not. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionActivityTest {
	/**
	 * Rebuilt before every test; the helpers below all act on this instance.
	 */
	private OptionActivity activity;

	@Before
	public void setUp() {
		// Granted before the activity is built, so the own-flag button goes straight to the
		// gallery pick; deniedPermissionPicksNothing revokes it to take the request branch.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// setup() takes the activity through create, start and resume, so its buttons can be found
		// and clicked at once.
		activity = Robolectric.buildActivity(OptionActivity.class).setup().get();
	}

	/**
	 * Reads the private preferences file the activity writes, with false when the key was never
	 * set.
	 */
	private boolean customFlagStored() {
		return activity.getSharedPreferences("alwp_flag3d.24122018", Context.MODE_PRIVATE)
				.getBoolean("keyflagcustom", false);
	}

	/**
	 * Each call pops one intent off the shadow's queue of started activities; null means nothing
	 * more was started, which cancelledPickChangesNothing relies on.
	 */
	private String nextScreen() {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/** Own flag: the pick (request 100) and the photo that comes back. */
	private void pick(int result, Intent data) {
		activity.findViewById(R.id.cfbut).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(100, pick.requestCode);
		// The pick is queued as a plain start as well, so it is drained here; otherwise a later
		// nextScreen would return the gallery intent instead of the flag screen.
		shadowOf(activity).getNextStartedActivity();
		// With RESULT_CANCELED and null data the activity must leave preferences and files as they
		// were.
		shadowOf(activity).receiveResult(pick.intent, result, data);
		// Runs work the result handler posted to the main looper before the caller answers the
		// dialog or asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void defaultFlagOpensFlag3D() {
		// Seeded as true, so the assertion below shows the default button turns it off rather than
		// just leaving it unset.
		activity.getSharedPreferences("alwp_flag3d.24122018", Context.MODE_PRIVATE).edit()
				.putBoolean("keyflagcustom", true).commit();
		activity.findViewById(R.id.dfbut).performClick();
		assertFalse(customFlagStored());
		assertEquals(Flag3D.class.getName(), nextScreen());
		// The option screen closes itself once it has started the flag screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void uncroppedPhotoBecomesA1024x512Flag() throws Exception {
		// A tall 1000x2000 photo, so the uncropped path has to produce a 2:1 flag from a 1:2
		// source.
		File photo = Host.photo(activity, "photo.jpg", 1000, 2000);
		pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The negative answer declines cropping, so the photo is scaled at once.
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		// read at full width: a 1024 wide flag needs no subsampling of it
		assertEquals(1000, Host.size(new File(Settings.ownFlagTmpPath))[0]);
		assertArrayEquals(new int[] { 1024, 512 }, Host.size(new File(Settings.ownFlagPath)));
		assertTrue(customFlagStored());
		assertEquals(Flag3D.class.getName(), nextScreen());
	}

	@Test
	public void croppedPhotoBecomesA512x256Flag() throws Exception {
		File photo = Host.photo(activity, "photo.jpg", 600, 400);
		pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Host.press(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(101, crop.requestCode);
		// Only the ratio of the two extras is checked, so any pair such as 2 and 1 or 4 and 2
		// passes.
		assertEquals(2f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0) / crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
		// A 600x300 file returned as UCrop's output through its output-URI extra.
		File cropped = Host.photo(activity, "cropped.jpg", 600, 300);
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(cropped)));
		// A cropped flag is saved at 512x256, half the size of an uncropped one.
		assertArrayEquals(new int[] { 512, 256 }, Host.size(new File(Settings.ownFlagPath)));
		assertTrue(customFlagStored());
		assertEquals(Flag3D.class.getName(), nextScreen());
	}

	@Test
	public void savedFlagCanBeUsedAgain() throws Exception {
		// A flag file already at the own-flag path makes the button offer it for reuse.
		Host.photo(activity, "x.jpg", 64, 32).renameTo(new File(Settings.ownFlagPath));
		activity.findViewById(R.id.cfbut).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Reusing skips the gallery, yet still records the custom flag and opens the flag screen.
		dialog.findViewById(R.id.butusecurrent).performClick();
		assertTrue(customFlagStored());
		assertEquals(Flag3D.class.getName(), nextScreen());
	}

	@Test
	public void cancelledPickChangesNothing() {
		pick(Activity.RESULT_CANCELED, null);
		// A cancelled pick asks no crop question.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(new File(Settings.ownFlagPath).exists());
		assertNull(nextScreen());
	}

	@Test
	public void deniedPermissionPicksNothing() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		activity.findViewById(R.id.cfbut).performClick();
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// Drains any queued for-result intent, so the null check below sees only what the denial
		// starts.
		shadowOf(activity).getNextStartedActivityForResult();
		// Answers the permission request as the system would, with a denial.
		activity.onRequestPermissionsResult(1002, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void photoThatCannotBeFoundIsRefused() {
		// a MediaStore row whose file is gone
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DISPLAY_NAME, "gone.jpg");
		// The returned content URI is real, but no readable file stands behind its row.
		Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		pick(Activity.RESULT_OK, new Intent().setData(uri));
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		// The failure surfaces as a toast with the select-photo error string, and no flag file is
		// written.
		assertEquals(activity.getString(R.string.selectphotoerror), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Settings.ownFlagPath).exists());
	}
}

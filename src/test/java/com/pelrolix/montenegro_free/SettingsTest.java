/*
 * Opens the Settings preference screen under Robolectric and drives it as a user would. Tests
 * click preferences, choose list entries through their change listeners, answer dialogs with
 * Host.press and return picker and crop results. They then check which dialog shows, which
 * activity starts with which request code, and what the preferences and Settings' static fields
 * hold. They also check whether the screen finishes. An autoopen extra makes the screen start a
 * picker at once and close when the picker returns.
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
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.third.party.IconPreference;
import com.yalantis.ucrop.UCrop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	private Application context;
	private SharedPreferences prefs;
	/**
	 * The screen last opened by open; the helpers below act on it, so a test that opens again
	 * moves them to the new instance.
	 */
	private Settings settings;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = Host.defaults(context);
		// Read permission is granted so that pickers start directly;
		// deniedStorageUnchecksTheOption revokes it.
		shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	private Settings open(Intent intent) {
		// Builds through resume with the given intent, which may carry autoopen or be a restart
		// intent taken from an earlier instance.
		settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		return settings;
	}

	private Settings open() {
		return open(new Intent(context, Settings.class));
	}

	private void click(String key) {
		// Clicks as the preference screen would, then runs posted main-looper work so that dialogs
		// and started activities are in place.
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean checked(String key) {
		return ((CheckBoxPreference) settings.findPreference(key)).isChecked();
	}

	/** What ListPreference does with the entry the user picks. */
	private boolean choose(String key, String value) {
		ListPreference list = (ListPreference) settings.findPreference(key);
		// Only a value the listener accepts is written; a refused value leaves the stored choice
		// as it was.
		boolean taken = list.getOnPreferenceChangeListener().onPreferenceChange(list, value);
		if (taken)
			list.setValue(value);
		return taken;
	}

	private boolean upgradeOffered() {
		// Only a dialog that is showing and carries the upgrade message counts, so an older dialog
		// with other text fails.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing()
				&& shadowOf(dialog).getMessage().toString().equals(context.getString(R.string.donatedownload));
	}

	private Intent nextStarted() {
		// Each call consumes one queued intent.
		return shadowOf(settings).getNextStartedActivity();
	}

	/**
	 * Writes the text as the whole file in private storage, replacing any earlier contents.
	 */
	private void save(String name, String text) throws Exception {
		try (FileOutputStream out = context.openFileOutput(name, 0)) {
			out.write(text.getBytes());
		}
	}

	@Test
	public void opensClearingTheNotificationWithTheChangelogOnce() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification with id 1 is posted beforehand and is gone once the screen opens.
		manager.notify(1, new Notification());
		open();
		assertNull(shadowOf(manager).getNotification(1));
		assertEquals("prefmain", settings.getPreferenceScreen().getKey());
		// The first opening shows a changelog dialog.
		assertEquals("3D Flag 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// Reset forgets earlier dialogs, so the null after the second opening shows that the
		// changelog comes only once.
		ShadowAlertDialog.reset();
		open();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The version entry shows it again on demand.
		click("keyversion");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void listsAreBuiltFromTheAssetsWithLocks() {
		open();
		// Each row is a preference key followed by its expected entries in order; a ★ marks an
		// entry locked in the free version.
		String[][] expected = {
				{ "keybackgroundoption3", "None", "Blue sky", "Green field" },
				{ "keybackgroundeffect3", "None", "Snow", "\u2605Rain", "Leaves", "Stars" },
				{ "keyflagtexturetype", "Montenegro", "\u2605Montenegro gold" },
				{ "keyflagtextureaddon", "None", "Shade" } };
		for (String[] list : expected) {
			CharSequence[] entries = ((ListPreference) settings.findPreference(list[0])).getEntries();
			assertEquals(list.length - 1, entries.length);
			for (int i = 1; i < list.length; i++)
				assertEquals(list[i], entries[i - 1].toString());
		}
		// The locked gold texture has an empty value, the same value that
		// lockedEntryOffersTheUpgradeAndKeepsTheChoice passes to be refused.
		assertEquals("", ((ListPreference) settings.findPreference("keyflagtexturetype")).getEntryValues()[1]);
	}

	@Test
	public void lockedEntryOffersTheUpgradeAndKeepsTheChoice() {
		open();
		// An empty value is refused and offers the upgrade, and the texture already chosen stays.
		assertFalse(choose("keybackgroundeffect3", ""));
		assertTrue(upgradeOffered());
		assertFalse(choose("keyflagtexturetype", ""));
		assertEquals("01_montenegro.png", Settings.textureSelected);
	}

	@Test
	public void stockChoicesUncheckTheOwnFlagAndBackground() {
		// Both own options start as on, so the assertions show a stock choice unchecking them.
		prefs.edit().putBoolean("keyflagcustom", true).putBoolean("keycustombackground", true).commit();
		open();
		assertTrue(choose("keyflagtexturetype", "01_montenegro.png"));
		assertFalse(checked("keyflagcustom"));
		assertTrue(choose("keybackgroundoption3", "02_green_field.jpg"));
		assertFalse(checked("keycustombackground"));
		assertEquals("02_green_field.jpg", prefs.getString("keybackgroundoption3", null));
	}

	@Test
	public void ownFlagAndOwnBackgroundAreForTheFullVersion() {
		open();
		// In the free version both own options only offer the upgrade and stay unchecked; the
		// dialog's positive button opens the full app's store page.
		click("keyflagcustom");
		assertTrue(upgradeOffered());
		assertFalse(checked("keyflagcustom"));
		// Reset so the second check sees the dialog of the second click, not the first.
		ShadowAlertDialog.reset();
		click("keycustombackground");
		assertTrue(upgradeOffered());
		assertFalse(checked("keycustombackground"));
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=com.pelrolix.montenegro"), nextStarted().getData());
	}

	@Test
	public void drawFlagOpensThePadOrOffersTheSavedDrawing() throws Exception {
		open();
		// With no saved drawing the option starts FlagDraw straight away, with request 200.
		click("keyflagdraw");
		ShadowActivity.IntentForResult draw = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(FlagDraw.class.getName(), draw.intent.getComponent().getClassName());
		assertEquals(200, draw.requestCode);

		Host.photo(context, "d.png", 64, 32).renameTo(new File(Settings.drawFlagPath));
		// an own flag of the preview's size: scaling hands back the decoded, immutable bitmap
		Host.photo(context, "f.jpg", 256, 128).renameTo(context.getFileStreamPath(Settings.ownFlagName));
		Settings.customFlag = true;
		// After two more clicks the latest dialog offers a new drawing, and choosing it starts
		// FlagDraw again with 200.
		click("keyflagdraw");
		click("keyflagdraw");
		ShadowDialog.getLatestDialog().findViewById(R.id.butcreatenew).performClick();
		assertEquals(200, shadowOf(settings).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void photoBecomesASquareBackground() throws Exception {
		open();
		// Cleared first, so the final assertion shows that the new background flagged a preference
		// change.
		LWPService2.prefsChanged = false;
		click("keyselectphoto");
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		// A background uses request 0 for the pick and 1 for the crop, with a 1:1 ratio.
		assertEquals(0, pick.requestCode);
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(Host.photo(context, "p.jpg", 1500, 1200))));
		ShadowActivity.IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(1, crop.requestCode);
		assertEquals(1f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
		assertEquals(1f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
		// A 1200x1200 crop is saved at 1024x1024.
		File cropped = Host.photo(context, "c.jpg", 1200, 1200);
		shadowOf(settings).receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(cropped)));
		assertArrayEquals(new int[] { 1024, 1024 }, Host.size(new File(Settings.bgPath)));
		assertTrue(LWPService2.prefsChanged);
	}

	@Test
	public void musicWithoutASongPicksOneFirst() throws Exception {
		open();
		// Music with no song saved stays unchecked and opens SetMusic with request 300.
		click("keymusicon");
		assertFalse(checked("keymusicon"));
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(SetMusic.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(300, pick.requestCode);
		save("bgmusic.txt", "/sdcard/Music/song.mp3");
		// Null data: once a path is in bgmusic.txt and the picker returns OK, the box is checked
		// and the screen stays open.
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, null);
		assertTrue(checked("keymusicon"));
		assertFalse(settings.isFinishing());
	}

	@Test
	public void deniedStorageUnchecksTheOption() {
		shadowOf(context).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		prefs.edit().putBoolean("keymusicon", true).commit();
		open();
		// Music stored as on is unchecked when the screen's permission request is answered with a
		// denial.
		settings.onRequestPermissionsResult(1003, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertFalse(checked("keymusicon"));
	}

	@Test
	public void colourPickerStoresTheColour() {
		open();
		click("keytextcolor");
		// Accepting without a change stores the picker's starting colour, 0.8 grey fully opaque,
		// packed by toArgb.
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.toArgb(0.8f, 0.8f, 0.8f, 1), prefs.getInt("keytextcolor", 0));
	}

	@Test
	public void linksOpenTheirPages() {
		open();
		// Each link key, paired with the address its view intent must carry.
		String[][] links = { { "keyhomepage", "https://social.example/wallpaperapp" },
				{ "keyrateapp", "market://details?id=com.pelrolix.montenegro_free" },
				{ "keyprivacy", "https://wallpaperapp.example/privacy-policy/" },
				{ "keydonateversion", "market://details?id=com.pelrolix.montenegro" } };
		for (String[] link : links) {
			click(link[0]);
			Intent intent = nextStarted();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(link[1], intent.getDataString());
		}
	}

	@Test
	public void recommendedAppsComeFromTheAdList() {
		open();
		// The promote category holds two IconPreference entries with icons. The click listener is
		// called directly and opens the first app's store page.
		PreferenceCategory apps = (PreferenceCategory) settings.findPreference("promoteapp");
		assertEquals(2, apps.getPreferenceCount());
		Preference first = apps.getPreference(0);
		assertTrue(first instanceof IconPreference);
		assertEquals("Serbia Flag 3D", first.getTitle().toString());
		assertTrue(first.getIcon() != null);
		first.getOnPreferenceClickListener().onPreferenceClick(first);
		assertEquals("market://details?id=com.pelrolix.serbia_free", nextStarted().getDataString());
	}

	@Test
	public void missingAssetListTakesItsPreferenceAway() {
		// Set before opening: with no add-on names, the screen drops the add-on preference.
		Settings.addonNames = new String[0];
		open();
		assertNull(settings.findPreference("keyflagtextureaddon"));
	}

	@Test
	public void windOptionsInTheFreeVersion() {
		open();
		// In the free version the battery option is disabled and the blow option is absent.
		assertFalse(settings.findPreference("keybatteryoption").isEnabled());
		assertNull(settings.findPreference("keyblowoption"));
		prefs.edit().putBoolean("keybatteryoption", true).commit();
		assertTrue(settings.findPreference("keyfingeroption").isEnabled());

		// The torn-flag option shows a dialog titled with its own title string.
		click("keyflagtorn");
		assertEquals(context.getString(R.string.flagtorntitle),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The second click of the light option shows a message that starts with WARNING.
		click("keylightoption");
		ShadowAlertDialog.reset();
		click("keylightoption");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("WARNING"));
	}

	/**
	 * The device starts in German; the language option switches to English and then back, each
	 * time by finishing the screen and restarting it.
	 */
	@Test
	@Config(qualifiers = "de")
	public void languageRestartsTheScreenInTheChosenLanguage() {
		open();
		click("keylanguage");
		assertTrue(settings.isFinishing());
		Intent restart = nextStarted();
		assertEquals(Settings.class.getName(), restart.getComponent().getClassName());
		// The restart intent is opened as the new instance, as the system would do.
		open(restart);
		assertEquals("en", settings.getResources().getConfiguration().locale.getLanguage());
		click("keylanguage");
		open(nextStarted());
		assertEquals("de", settings.getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void slidersHoldTheIntegerKeysAndDriveTheRenderer() {
		// Key and default pairs the sliders keep; getInt is used, so a value stored as another
		// type would fail.
		Object[] defaults = { "keyflagsize", 4, "keyheightoption3", 20, "keyscrollamount2", 3,
				"keyscrollspeed", 4, "keylightbright", 75, "keydampfactorinv", 5, "keyforceright", 10,
				"keyforceup", 4, "keyforcein", 1, "keywindyoption", 6, "keytexttrans", 50,
				"keytextsize", 25, "keytextposition", 25, "keytexttime", 70, "keypowerlevel", 20 };
		for (int i = 0; i < defaults.length; i += 2)
			assertEquals(defaults[i].toString(), defaults[i + 1], prefs.getInt((String) defaults[i], -1));
		// An engine is created first so that the slider change has a running wallpaper to drive.
		Robolectric.buildService(LWPService2.class).create().get().onCreateEngine();
		open();
		// Finger on disables the three wind-force sliders, and a second click enables them again.
		click("keyfingeroption");
		assertFalse(settings.findPreference("keyforceright").isEnabled());
		assertFalse(settings.findPreference("keyforceup").isEnabled());
		assertFalse(settings.findPreference("keywindyoption").isEnabled());
		click("keyfingeroption");
		assertTrue(settings.findPreference("keywindyoption").isEnabled());

		// the user drags the flag size slider to its end
		View row = settings.findPreference("keyflagsize").getView(null, settings.getListView());
		// The platform's own seekbar id inside the preference row.
		SeekBar bar = row.findViewById(Resources.getSystem().getIdentifier("seekbar", "id", "android"));
		// Laid out 600 wide, so a touch at x 600 lands on the slider's right end.
		bar.layout(0, 0, 600, 40);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 600, 20, 0));
		// The right end stores 6, which becomes flag size 1.2; 0 gave 0.6 in SettingsRulesTest.
		assertEquals(6, prefs.getInt("keyflagsize", -1));
		assertEquals(1.2f, Settings.flagSize, 0.001f);
	}

	@Test
	public void autoOpenPicksMusicThenCloses() throws Exception {
		// autoopen "1" starts the music picker at once, and the screen finishes when it returns OK
		// with a song saved.
		open(new Intent(context, Settings.class).putExtra("autoopen", "1"));
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(300, pick.requestCode);
		save("bgmusic.txt", "/sdcard/Music/song.mp3");
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, null);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void autoOpenPicksTheFlagPhotoThenCloses() throws Exception {
		// autoopen "2" starts the flag photo pick with request 100; declining the crop saves a
		// 1024x512 flag and closes the screen.
		open(new Intent(context, Settings.class).putExtra("autoopen", "2"));
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(100, pick.requestCode);
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(Host.photo(context, "p.jpg", 800, 600))));
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(new int[] { 1024, 512 }, Host.size(new File(Settings.ownFlagPath)));
		assertTrue(settings.isFinishing());
	}
}

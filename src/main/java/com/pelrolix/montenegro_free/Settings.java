/*
 * Runs the preference screen of a flag live wallpaper and keeps the wallpaper's settings in public
 * static fields that other code reads. loadPreferences turns stored preference values into those
 * fields, either all at once when key is null (also listing the bgimage, bgeffect, fgeffect and
 * fgimage asset folders, validating selections and setting file paths) or for one changed key. The
 * activity side wires click and change listeners in onCreate and routes pickers, crops and
 * permission results through request codes: storage 1001 background, 1002 flag photo, 1003 music,
 * 1004 microphone. buildFlagCache composes texture, drawing, mask, opacity and add-on into one
 * cached PNG, and a battery receiver feeds isLowPower.
 */
package com.pelrolix.montenegro_free;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.badlogic.gdx.Gdx;
import com.google.android.gms.ads.AdView;
import com.third.party.IconPreference;
import com.yalantis.ucrop.UCrop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Registers itself in onCreate as listener of its own preference file and unregisters in
 * onDestroy, so onSharedPreferenceChanged sees the changes stored while the screen exists.
 */
public class Settings extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener{
	/**
	 * Name of the private file whose first line readSongName returns as the chosen song.
	 */
	public static String songFileName = "bgmusic.txt";
	public static boolean customFlag = false;
	public static boolean drawFlag = false;
	public static boolean raiseOption = true;
	/**
	 * File names inside getFilesDir; the matching Path fields stay null until onCreate (or, for
	 * drawFlagPath, a full loadPreferences) builds absolute paths from them.
	 */
	public static String ownFlagTmpName = "ownflagtmp.jpg";
	public static String ownFlagName = "ownflag.jpg";
	public static String ownFlagTmpPath = null;
	public static String ownFlagPath = null;
	public static String drawFlagName = "drawflag.png";
	public static String drawFlagPath = null;
	/**
	 * Asset folder listings filled by a full loadPreferences; onCreate removes the matching list
	 * preference when its array is null or too short.
	 */
	public static String[] bgImageNames = null;
	/**
	 * Stored entry value of the background list; "-" is the None entry and the full-load
	 * validation keeps it as it is.
	 */
	public static String bgImageSelected = "";
	public static boolean changeBackground = false;
	public static float scrollAmount = 0.25f;
	public static int scrollSpeed = 5;
	public static boolean panorama = true;
	public static String[] effectNames = null;
	public static String effectSelected = "";
	public static boolean changeEffect = false;
	public static int effectCount = 1;
	public static String[] textureNames = null;
	public static String textureSelected = "";
	public static String[] addonNames = null;
	public static String addonSelected = "";
	public static boolean flagTorn = false;
	public static float flagSize = 1f;
	public static boolean pin4Corner = false;
	public static boolean flagTilt = true;
	public static boolean windCtrl = true;
	public static boolean batteryOption = false;
	public static boolean fingerOption = false;
	public static boolean shakeOption = false;
	public static boolean blowOption = false;
	public static float windRight = 0.5f;
	public static float windUp = 0.2f;
	public static float windIn = 0.0f;
	public static float windy = 0.5f;
	public static boolean languageOption = true;
	public static boolean lightOption = false;
	public static float lightBright = 0.75f;
	public static boolean notificationOption = true;
	public static String bgTmpPath = null;
	public static String bgPath = null;
	public static boolean customBackground = false;
	/**
	 * Largest side used for custom backgrounds; onCreate lowers it to 1024 when isLargeScreen is
	 * false, which makes handleBgCropResult choose 1024.
	 */
	public static int maxTexture = 2048;
	/**
	 * Target width and height for flag photos: handleFlagPick samples toward them and
	 * saveFlagTexture stretches exactly to 1024 by 512.
	 */
	public static int sampleSize = 1024;
	public static int sampleHeight = 512;
	/**
	 * Colors are kept as {r, g, b, a} floats in 0..1, the layout argbToFloats returns and toArgb
	 * consumes.
	 */
	public static float[] lightRgb = new float[]{0,0,0,1};
	public static String quotePath = null;
    public static boolean textShow = true;
    public static String textContent = "";
    public static float textSize = 0.75f;
    public static float textPosition = 0.75f;
    public static float textTime = 3000;
    public static float[] textColor = new float[]{0.8f,0.8f,0.8f,1};
    public static float[] textBorderColor = new float[]{0.5f,0.5f,0.5f,1};
    public static float[] textShadowColor = new float[]{1f,1f,1f,1};
    public static boolean textOutline = false;
    public static int textTrans = 50;
    /**
     * True when the flag.txt asset opens in onCreate; in the free version it keeps every texture
     * entry selectable.
     */
    private boolean flagTxtFound;
    public static boolean textFlag = true;
    /**
     * Battery saving switches read by isLowPower, where types 0 to 3 map to powerBg,
     * powerBgEffect, powerText and powerFlag.
     */
    public static boolean powerBg = false;
    public static boolean powerBgEffect = false;
    public static boolean powerFlag = false;
    public static boolean powerText = false;
    public static boolean unusedFlag = false;
    /**
     * Percent threshold; isLowPower compares batteryLevel with powerLevel/100, so 20 means below
     * 0.2.
     */
    public static int powerLevel = 20;
    /**
     * Only one receiver is tracked: registerBatteryReceiver replaces this reference on each
     * registration and unregisters the current one otherwise.
     */
    public static BroadcastReceiver batteryReceiver;
    public static boolean charging;
    /**
     * level/scale from the battery broadcast, e.g. 45 of 100 gives 0.45; it only changes once a
     * receiver has been registered.
     */
    public static float batteryLevel;
    /**
     * Set by a full loadPreferences from whether the fbg.txt asset opens; in the free version it
     * unlocks custom and starred backgrounds.
     */
    private static boolean fbgAssetFound;
    /**
     * Set true at the end of onCreate only when an autoopen extra of "1" or "2" started a picker;
     * onActivityResult then closes the screen after the music or flag result.
     */
    private boolean initialized;
    Button animButton;
    int animIndex;
    /**
     * Compared with the default locale's language by substring; when none matches, onCreate
     * removes the keylanguage checkbox.
     */
    private String[] languageCodes = new String[]{"ar","de","es","fr","it","ja","ko","pt","ru","zh","vi","id","in","th","tr"};
    /**
     * Labels shown in turn by animRunnable on animButton, wrapping back to the first.
     */
    String[] animTexts = new String[]{"", "", ""};
    // cycles the texts of animButton with a slide-in animation
    private final Runnable animRunnable = new Runnable() {
        @Override
        public void run() {
            if (animButton == null) {
                return;
            }
            // The post-increment shows the current label and advances; resetting at the array
            // length keeps the next call in range.
            animButton.setText(animTexts[animIndex++]);
            if (animIndex == animTexts.length) {
                animIndex = 0;
            }
            Animation animation = AnimationUtils.loadAnimation(Settings.this, R.anim.slide_in_up);
            animation.setDuration(1000);
            animButton.setAnimation(animation);
            animation.start();
            // Reschedules itself every 1.5 s, after the 1 s slide-in; onPause removes it and
            // onResume posts it again after 100 ms.
            handler.postDelayed(this, 1500);
        }
    };
    /**
     * Created with the activity instance, so it posts to the thread that built it, the main thread
     * for an activity.
     */
    private final Handler handler = new Handler();
	public static float windowHeight = 0;
	public static boolean musicOn = false;
	/**
	 * Seeded from the clock when the class loads.
	 */
	public static Random random= new Random(System.currentTimeMillis());
	public static float dampFactor = 0.05f;
    public static float dampingBase = 0.25f;
	public static int animFrames = 10;
	public static float lightFalloff = 3;
	public static float scaleBase = 1f;
	public static int animationOption = 1;
	public static int animationSpeedA = 15;
	public static int animationSpeedB = 10;
	public static int opacity = 9;
	private AdManager adHelper;
	private AdView adView;
	private static boolean donated;
	/**
	 * Asks for the microphone with request code 1004, showing a rationale dialog first when the
	 * platform says one is due; onRequestPermissionsResult unchecks keyblowoption when it is
	 * denied.
	 */
	private void requestRecordPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                showPermissionRationale("Permission Needed",
                        "Permission require to access phone mic for blow function.",
                        Manifest.permission.RECORD_AUDIO, 1004);
            } else {
                requestPermission(Manifest.permission.RECORD_AUDIO, 1004);
            }
        } else {
            android.widget.Toast.makeText(this, "Permission already granted!",
                            android.widget.Toast.LENGTH_SHORT).show();
        }
    }
	/**
	 * Same asset choice as loadFlagTexture but without its fallback: a non-empty selection maps
	 * into fgeffect, otherwise the bundled texture.png.
	 */
	public static String getTextureAssetPath() {
        if(textureSelected!=null && textureSelected.length()>0) {
            return "fgeffect/"+ textureSelected;
        }
        else{
            return "texture.png";
        }
	}
	/**
	 * Packs 0..1 floats into an ARGB int, truncating each channel times 255: (1, 0.5, 0, 1) gives
	 * red 255, green 127, blue 0, alpha 255, that is 0xFFFF7F00. Inputs must stay within 0..1,
	 * since larger values carry into the next byte.
	 */
	public static int toArgb(float r, float g, float b, float a)
	{
		return ((int)(r * 255)) << 16 | ((int)(a * 255)) << 24 | ((int)(g * 255)) << 8
				| ((int)(b * 255)) << 0;
	}
	/**
	 * Splits an ARGB int into {r, g, b, a} floats; the alpha byte is masked with 0xff after the
	 * shift because >> on a negative int copies the sign bit. -1 (0xFFFFFFFF) gives {1, 1, 1, 1}.
	 */
	public static float[] argbToFloats(int c)
	{
		return new float[]{((c & 0x00ff0000) >> 16) / 255f, ((c & 0x0000ff00) >> 8) / 255f,
			((c & 0x000000ff) >> 0) / 255f ,((((c & 0xff000000) >> 24) & 0xff) ) / 255f };
	}
	/**
	 * Reports whether the manifest requests a permission, matched as a substring of each requested
	 * name; it says nothing about whether it is granted, and any exception gives false.
	 */
	public static boolean hasPermission(Context context,String permission)
	{
		try{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			for(String perm : info.requestedPermissions)
			{
				if(perm.indexOf(permission)>=0)
					return true;
			}
		}
		catch(Exception ex){}
		return false;
	}
	/**
	 * Uses getRealSize from API 17 on, which includes the system bars, and getSize before that.
	 */
	public static Point getScreenSize(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Activity.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(size);
		} else {
			display.getSize(size);
		}
		return size;
	}
	public static boolean isLargeScreen(Context ctx){
		return isLargeSize(getScreenSize(ctx));
	}
	/**
	 * Large means either side above 1024 pixels: 720x1280 counts as large, 600x1024 does not.
	 */
	public static boolean isLargeSize(Point sz){
		return sz.x>1024 || sz.y>1024;
	}
	/**
	 * With key null it loads each handled key, lists the asset folders first, validates selections
	 * against those listings and sets file paths; with a key it refreshes just that field, and in
	 * the free version returns early for keys FlagWallpaperApp.isFreeKey rejects. Otherwise
	 * applyChanges runs at the end.
	 */
	public static void loadPreferences(SharedPreferences prefs,Context ctx,String key){
		if(key==null){
			//get resource names from assets
			AssetManager assetManager = ctx.getAssets();
			try{
				// A failed listing leaves the previous array in place, which may still be null.
				bgImageNames = assetManager.list("bgimage");
			}
			catch(Exception ex){}
			try{
				effectNames = assetManager.list("bgeffect");
			}
			catch(Exception ex){}
			try{
				textureNames = assetManager.list("fgeffect");
			}
			catch(Exception ex){}
			try{
				addonNames = assetManager.list("fgimage");
			}
			catch(Exception ex){}
			ctx.getPackageName();
		}
		
		// the free version only reloads the keys it supports
		boolean freeVersion = FlagWallpaperApp.isFreeVersion(ctx);
		if(key!=null && freeVersion==true){
			if(!FlagWallpaperApp.isFreeKey(key)){
				return;
			}
		}
		
		if(key==null || "keynotificationoption".equals(key)){
			notificationOption = prefs.getBoolean("keynotificationoption", false);
		}
		if(key==null || "keylanguage".equals(key)){
			languageOption = prefs.getBoolean("keylanguage", true);
		}
		if(key==null || "keyflagcustom".equals(key)){
			customFlag = prefs.getBoolean("keyflagcustom", false);
		}
		if(key==null || "keyflagdraw".equals(key)){
			drawFlag = prefs.getBoolean("keyflagdraw", false);
		}
		if(key==null || "keyflagsize".equals(key)){
			// The stored default 4 maps to 1.0 and each step is 0.1: 0 gives 0.6, 6 gives 1.2.
			flagSize = 1f- (4-prefs.getInt("keyflagsize",4))/10f;
		}
		if(key==null || "keypin4corner".equals(key)){
			pin4Corner = prefs.getBoolean("keypin4corner",false);
		}
		if(key==null || "keyflagtilt".equals(key)){
			flagTilt = prefs.getBoolean("keyflagtilt",true);
		}
		if(key==null || "keychangebackground".equals(key)){
			changeBackground  = prefs.getBoolean("keychangebackground", false);
		}
		if(key==null || "keychangeeffect".equals(key)){
			changeEffect  = prefs.getBoolean("keychangeeffect", false);
		}
		if(key==null || "keyscrollamount2".equals(key)){
			int value = prefs.getInt("keyscrollamount2", 3);
			// Zero turns scrolling off; otherwise the result is 1/(7 - value), so the default 3
			// gives 0.25 and 5 gives 0.5.
			if(value==0)
				scrollAmount = 0f;
			else
				scrollAmount = 1f/ (8-value-1);
		}
		if(key==null || "keyscrollspeed".equals(key)){
			// Stored value plus one: the default 4 becomes 5.
			scrollSpeed = prefs.getInt("keyscrollspeed", 4)+1;
		}
		if(key==null || "keybackgroundpanorama".endsWith(key)){
			panorama = prefs.getBoolean("keybackgroundpanorama",false);
		}
		if(key==null || "keyopacitylevel2".equals(key)){
			String value = prefs.getString("keyopacitylevel2","9");
			// The value is stored as a string and parsed to int; the default "9" gives 9.
			opacity = Integer.parseInt(value);
		}
		if(key==null || "flag_translucent".equals(key)){
			prefs.getBoolean("flag_translucent", true);
		}
		if(key==null || "keymusicon".equals(key)){
			musicOn = prefs.getBoolean("keymusicon", false);
		}

		if(key==null || "keylightoption".equals(key)){
			lightOption  = prefs.getBoolean("keylightoption",true);
		}
		if(key==null || "keylightrgb".equals(key)){
			// The default -1 is 0xFFFFFFFF, which argbToFloats turns into opaque white {1, 1, 1,
			// 1}.
			lightRgb = argbToFloats(
					prefs.getInt("keylightrgb",-1));
		}
		if(key==null || "keylightbright".equals(key)){
			// Percent to fraction: 75 becomes 0.75.
			lightBright = prefs.getInt("keylightbright",75) / 100f;
		}
		
		if(key==null || "keybackgroundoption3".equals(key)){
			// Falls back to the first listed background, so it relies on a full load having filled
			// bgImageNames.
			bgImageSelected = prefs.getString("keybackgroundoption3", bgImageNames[0]);
		}
		if(key==null || "keybackgroundeffect3".equals(key)){
			effectSelected = prefs.getString("keybackgroundeffect3", "");
		}
		if(key==null || "keybackgroundeffectcount".equals(key)){
			// Stored count plus one: 0 becomes 1.
			effectCount = prefs.getInt("keybackgroundeffectcount", 0) + 1;
		}
		if(key==null || "keyflagtexturetype".equals(key)){
			textureSelected = prefs.getString("keyflagtexturetype", "");
		}
		if(key==null || "keyflagtextureaddon".equals(key)){
			addonSelected = prefs.getString("keyflagtextureaddon", "");
		}
		if(key==null || "keyflagtorn".equals(key)){
			flagTorn  = prefs.getBoolean("keyflagtorn", false);
		}
		if(key==null || "keycustombackground".equals(key)){			
			customBackground  = prefs.getBoolean("keycustombackground", false);
		}
		
		if(key==null || "keyanimationoption".equals(key)){
			String value=prefs.getString("keyanimationoption", "1");
			// Option 0, 1 and any other value select the speed pairs 25/20, 30/24 and 38/31;
			// animFrames is set to 3 whichever branch runs.
			animationOption = Integer.parseInt(value);
			if(animationOption==0){
				animationSpeedA = 25;
				animationSpeedB = 20;
			}
			else if(animationOption==1){
				animationSpeedA = 30;
				animationSpeedB = 24;
			}
			else{
				animationSpeedA = 38;
				animationSpeedB = 31;							
			}
			animFrames = 3;
		}
		if(key==null || "keydampfactorinv".equals(key)){
			// Inverted scale (10 - v)/100: the default 5 gives 0.05, 10 gives 0.
			dampFactor  = (10 - prefs.getInt("keydampfactorinv",5))/100f;
		}
		if(key==null || "keywindctrloption".equals(key)){
			// Uses the current windCtrl as default, so a missing key keeps the value the field
			// already holds; keyraiseoption below works the same way.
			windCtrl = prefs.getBoolean("keywindctrloption", windCtrl);
		}
		if(key==null || "keybatteryoption".equals(key)){
			batteryOption = prefs.getBoolean("keybatteryoption", false);
		}
		if(key==null || "keyfingeroption".equals(key)){
			fingerOption = prefs.getBoolean("keyfingeroption", false);
			// Turning on finger, shake or blow control zeroes the current wind on
			// FlagWallpaperApp, so the new source starts from zero wind.
			if(fingerOption){
				FlagWallpaperApp.currentWindY = 0;
				FlagWallpaperApp.currentWindX = 0;
			}
		}
		if(key==null || "keyshakeoption".equals(key)){
			shakeOption = prefs.getBoolean("keyshakeoption", false);
			if(shakeOption){
				FlagWallpaperApp.currentWindY = 0;
				FlagWallpaperApp.currentWindX = 0;
			}
		}
		if(key==null || "keyblowoption".equals(key)){
			blowOption = prefs.getBoolean("keyblowoption", false);
			if(blowOption){
				FlagWallpaperApp.currentWindY = 0;
				FlagWallpaperApp.currentWindX = 0;
			}
		}		
		if(key==null || "keyforceright".equals(key)){
			// Slider steps out of 14: the defaults 10 and 4 give about 0.714 and 0.286.
			windRight = prefs.getInt("keyforceright",10)/14f;
		}
		if(key==null || "keyforceup".equals(key)){
			windUp = prefs.getInt("keyforceup",4)/14f;
		}
		if(key==null || "keyforcein".equals(key)){
			// windIn equals v^3/56 with v = stored + 1: the default (stored 1, v 2) gives about
			// 0.143, stored 3 gives 64/56, about 1.14.
			int value = 1+prefs.getInt("keyforcein",1);
			windIn = 1f*value/14f * (value*value/4f);
		}
		if(key==null || "keywindyoption".equals(key)){
			// Tenths: the default 6 gives 0.6.
			windy = prefs.getInt("keywindyoption", 6)/10f;
		}
		if(key==null || "keyraiseoption".equals(key)){
			raiseOption = prefs.getBoolean("keyraiseoption", raiseOption);
		}

		if(key==null || "keyheightoption3".equals(key)){
			// Inverted: the default 20 gives 0 and 0 gives 20.
			windowHeight = 20-prefs.getInt("keyheightoption3", 20);
		}
        if(key==null || "keytextshow".equals(key)) {
            textShow = prefs.getBoolean("keytextshow", true);
        }
        if(key==null || "keytextflag".equals(key)) {
            textFlag = prefs.getBoolean("keytextflag", true);
        }
        if(key==null || "keytextblink".equals(key)) {
            prefs.getBoolean("keytextblink", true);
        }
        if(key==null || "keytextoutline".equals(key)) {
            textOutline = prefs.getBoolean("keytextoutline", false);
        }
        if(key==null || "keytexttrans".equals(key)) {
            textTrans = prefs.getInt("keytexttrans",50);
        }
        if(key==null || "keytextcontent".equals(key)) {
            textContent = prefs.getString("keytextcontent", "");
        }
        if(key==null || "keytextsize".equals(key)) {
            // Percent to fraction, like keytextposition below: 25 gives 0.25.
            textSize = prefs.getInt("keytextsize",25) / 100f;
        }
        if(key==null || "keytextposition".equals(key)) {
            textPosition = prefs.getInt("keytextposition",25) / 100f;
        }
        if(key==null || "keytexttime".equals(key)) {
            // Inverted: the default 70 gives (100 - 70) * 100 = 3000, and 100 gives 0.
            textTime = (100 - prefs.getInt("keytexttime",70)) * 100;
        }
        if(key==null || "keytextcolor".equals(key)) {
            // The fallback is the current array packed by toArgb, so a missing key keeps the color
            // the field already has; the border and shadow colors below follow the same rule.
            textColor = argbToFloats(
                    prefs.getInt("keytextcolor",
                            toArgb(textColor[0], textColor[1], textColor[2], textColor[3])));
        }
        if(key==null || "keytextbordercolor".equals(key)) {
            textBorderColor = argbToFloats(
                    prefs.getInt("keytextbordercolor",
                            toArgb(textBorderColor[0], textBorderColor[1], textBorderColor[2], textBorderColor[3])));
        }
        if(key==null || "keytextshadowcolor".equals(key)) {
            textShadowColor = argbToFloats(
                    prefs.getInt("keytextshadowcolor",
                            toArgb(textShadowColor[0], textShadowColor[1], textShadowColor[2], textShadowColor[3])));
        }
        if(key==null || "keypowerbg".equals(key)) {
            powerBg = prefs.getBoolean("keypowerbg", false);
        }
        if(key==null || "keypowerbgeffect".equals(key)) {
            powerBgEffect = prefs.getBoolean("keypowerbgeffect", false);
        }
        if(key==null || "keypowertext".equals(key)) {
            powerText = prefs.getBoolean("keypowertext", false);
        }
        if(key==null || "keypowerflag".equals(key)) {
            powerFlag = prefs.getBoolean("keypowerflag", false);
        }
        if(key==null || "keypowerlevel".equals(key)) {
            // Kept as a percent; isLowPower divides it by 100.
            powerLevel = prefs.getInt("keypowerlevel", 20);
        }

        log("wind_x="+windRight);
		log("wind_y="+windUp);
		log("wind_z="+windIn);
		log("flag size="+flagSize);
		
		// Only on a full load with textures listed: an empty or unknown selection is replaced by
		// the first name containing european_union, or by the first texture when none contains it.
		if(key==null && textureNames!=null && textureNames.length>0 ){
	        boolean found = false;
	        // The loop condition also covers an empty selection, which skips the search and leaves
	        // found false.
	        for(int i=0;textureSelected!=null && textureSelected.length()!=0 && i< textureNames.length; i++)
	        {
	        	if(textureSelected.equals(textureNames[i]))
	        	{
	        		found = true;
	        		break;
	        	}
	        }
	        if(!found){
	        	//default
	        	textureSelected = textureNames[0];
		        	for(int i=0 ; i< textureNames.length ; i++)
		        	{
		        		String file = textureNames[i].toLowerCase();
		        		if(file.indexOf("european_union")>=0){
		        			textureSelected = textureNames[i];
		        			break;
		        		}
		        	}
	        }
		}

		// Same check for backgrounds and effects, except that "-", the None entry value built in
		// onCreate, is kept; this block indexes bgImageNames and effectNames directly, so it
		// expects both listings to exist.
		if(key==null){

			boolean found = false;
			for(int i=0;bgImageSelected!=null && bgImageSelected.length()!=0
					&& i< bgImageNames.length; i++){
				if(bgImageSelected.equals(bgImageNames[i]))
				{
					found = true;
					break;
				}
			}
			if(!found){
				if(!"-".equals(bgImageSelected)) {
                    bgImageSelected = bgImageNames[0];
                }
			}	
			
			found = false;
			for(int i=0;effectSelected!=null && effectSelected.length()!=0
					&& i< effectNames.length; i++){
				if(effectSelected.equals(effectNames[i])){
					found = true;
					break;
				}
			}	
			if(!found){
				if(!"-".equals(effectSelected)) {
                    effectSelected = effectNames[0];
                }
			}
			AssetManager assets = ctx.getAssets();
			try {
				assets.open("fbg.txt");
				fbgAssetFound = true;
			} catch (Exception e) {
				fbgAssetFound = false;
			}
			
			//load default text
			if(textContent==null || textContent.length()==0){
                if(textContent==null ||textContent.length()==0) {
                    // Seeds the text with "I♥" plus the upper-cased app name without the word
                    // Flag, e.g. an app name "Montenegro Flag" gives "I♥MONTENEGRO"; names
                    // containing PIRATE get a single space instead, and the value is committed so
                    // later loads keep it.
                    textContent = "I\u2665" + ctx.getString(
                        R.string.app_name).replace("Flag", "").trim().toUpperCase();
                    if(textContent.contains("PIRATE"))
                        textContent = " ";

                    SharedPreferences.Editor editor =
                            prefs.edit();
                    editor.putString("keytextcontent", textContent);
                    editor.commit();
                }
			}

			customBackground = prefs.getBoolean("keycustombackground", false);

			// The private file paths are rebuilt on each full load, so they are set even when
			// onCreate has not run.
			File fileBgTmp = new File( ctx.getFilesDir(), "bgtmp.jpg" );
            File fileBg = new File( ctx.getFilesDir(), "bg.jpg" );
            File fileQuote = new File( ctx.getFilesDir(), "quote" );
            File fileQuoteInfo = new File( ctx.getFilesDir(), "quote_info.txt" );
            bgTmpPath = fileBgTmp.getAbsolutePath();
            bgPath = fileBg.getAbsolutePath();
            drawFlagPath = new File( ctx.getFilesDir(), drawFlagName ).getAbsolutePath();
            quotePath = fileQuote.getAbsolutePath();
            fileQuoteInfo.getAbsolutePath();

		}
	
		applyChanges();	
	}

    /**
     * Registers a fresh receiver when register is true and any battery-dependent option is on;
     * otherwise it unregisters the current receiver if there is one, ignoring errors such as it
     * not being registered.
     */
    public static void registerBatteryReceiver(final Context ctx, boolean register){
        if((batteryOption || powerBg || powerFlag || powerBgEffect || powerText) && register) {
            // Each battery broadcast recomputes charging (status CHARGING or FULL) and
            // batteryLevel as level/scale.
            batteryReceiver = new BroadcastReceiver() {
                int level = -1;
                int scale = -1;
                int status = -1;

                @Override
                public void onReceive(Context context, Intent intent) {
                    level = intent.getIntExtra("level", -1);
                    scale = intent.getIntExtra("scale", -1);
                    intent.getIntExtra("temperature", -1);
                    intent.getIntExtra("voltage", -1);
                    status = intent.getIntExtra("status", -1);
                    charging = BatteryManager.BATTERY_STATUS_CHARGING == status
                            || BatteryManager.BATTERY_STATUS_FULL == status;
                    batteryLevel = (float) level / (float) scale;
                }
            };
            IntentFilter ifilter = new IntentFilter();
            ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            ctx.registerReceiver(batteryReceiver, ifilter);
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last
            // broadcast, so charging and batteryLevel are seeded at once instead of waiting for
            // the next change.
            Intent batteryStatus = ctx.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryStatus.getIntExtra("level", -1);
            int scale = batteryStatus.getIntExtra("scale", -1);
            batteryStatus.getIntExtra("temperature", -1);
            batteryStatus.getIntExtra("voltage", -1);
            int status = batteryStatus.getIntExtra("status", -1);
            charging =  BatteryManager.BATTERY_STATUS_CHARGING==status
                    || BatteryManager.BATTERY_STATUS_FULL==status;
            batteryLevel = (float)level / (float)scale;
        }
        else{
            if(batteryReceiver!=null){
                try{ctx.unregisterReceiver(batteryReceiver);}
                catch(Exception ex){}
            }
        }
    }

	/**
	 * Creates bgtmp.jpg first and stops with a toast if it still does not exist, or silently if
	 * creation throws; then opens the picker with request code 0, which onActivityResult passes on
	 * to cropping.
	 */
	private void pickBackground(){
		try{
			File f = new File(bgTmpPath);
			f.createNewFile();
			if(!f.exists()){
				Toast.makeText(this, R.string.createbackgrounderror, Toast.LENGTH_LONG).show();
				return;
			}				
		}
		catch(Exception ex){
			return;
		}
		Intent photoPicker = new Intent(Intent.ACTION_PICK);
		photoPicker.setType("image/*");
		startActivityForResult(photoPicker, 0);
	}
	/**
	 * Request code 100 makes onActivityResult ask whether to crop the picked photo.
	 */
	private void pickFlagPhoto(){
		Intent photoPicker = new Intent(Intent.ACTION_PICK);
		photoPicker.setType("image/*");
		startActivityForResult(photoPicker, 100);
	}
	/**
	 * SetMusic returns with request code 300; on success onActivityResult checks keymusicon when
	 * readSongName finds a name.
	 */
	private void pickMusic(){
		Intent intent = new Intent(this,SetMusic.class);
		startActivityForResult(intent, 300);
	}
	
	public static void applyChanges(){
	}
	public static void log(String msg){
	}
	/**
	 * Charging, or a level at or above powerLevel/100, gives false; below it typ 0 to 3 return
	 * powerBg, powerBgEffect, powerText and powerFlag, and any other typ false. Example: 15
	 * percent with powerLevel 20, not charging, typ 0 and powerBg on gives true.
	 */
	public static boolean isLowPower(int typ){
		
		if(charging)
			return false;
		
		if(batteryLevel >= powerLevel/100f)
			return false;
        if(typ==0 && powerBg)
            return true;
        if(typ==1 && powerBgEffect)
            return true;
        if(typ==2 && powerText)
            return true;
        if(typ==3 && powerFlag)
            return true;

		return false;
	}
	/**
	 * Shorthand for showAlert with the app name as title.
	 */
	public static void showDialog(Activity ctx, String msg, final Intent i, boolean showCancel, boolean finishActivity)
	{
		Settings.showAlert(ctx, ctx.getString(R.string.app_name), msg, i, showCancel, finishActivity);		
	}
	/**
	 * With showCancel the dialog gets OK and Cancel and stays cancelable; without it only OK is
	 * offered and back cannot dismiss it. OK starts i when it is non-null and then finishes ctx if
	 * finishActivity is set; Cancel only closes the dialog.
	 */
	public static void showAlert(final Activity ctx, String title, String msg, final Intent i, boolean showCancel, final boolean finishActivity)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
		alertDialog.setMessage(msg);
		alertDialog.setTitle(title);
		if(showCancel){
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(android.R.string.ok), new DialogInterface.OnClickListener(){
        			public void onClick(DialogInterface dialog, int which) {
        				if(i!=null)
        					ctx.startActivity(i);
        				if(finishActivity){
        					ctx.finish();
        				}
        			}});
    		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
    			public void onClick(DialogInterface dialog, int which) {}});			
		}
		else{
			alertDialog.setCancelable(false);
    		// The older two-argument setButton sets the positive button.
    		alertDialog.setButton( ctx.getString(android.R.string.ok), new DialogInterface.OnClickListener(){
    			public void onClick(DialogInterface dialog, int which) {
    				if(i!=null)
    					ctx.startActivity(i);
    				if(finishActivity)
    					ctx.finish();
    			}});				
		}
		alertDialog.show();					
	}
	/**
	 * Enables or disables the manual wind sliders keyforceright, keyforceup and keywindyoption
	 * together; a missing preference throws and is swallowed, leaving the later ones unchanged.
	 */
	private void setWindEnabled(boolean en){
		try{
			if(en==false){
				findPreference("keyforceright").setEnabled(false);				
				findPreference("keyforceup").setEnabled(false);							
			}
			else{
				findPreference("keyforceright").setEnabled(true);				
				findPreference("keyforceup").setEnabled(true);							
			}
			findPreference("keywindyoption").setEnabled(en);
		}
		catch(Exception ex){}
	}
	/**
	 * The argument is the battery option state: true unchecks and disables the finger, shake and
	 * blow checkboxes, false only re-enables them and leaves them unchecked. Unchecking writes the
	 * stored values, which fires onSharedPreferenceChanged for each key that changes.
	 */
	private void setSensorOptionsEnabled(boolean en){
		try{
			if(en==true){
				CheckBoxPreference pref =(CheckBoxPreference)findPreference("keyfingeroption");
				pref.setChecked(false);
				pref.setEnabled(false);				
				pref =(CheckBoxPreference)findPreference("keyshakeoption");
				pref.setChecked(false);
				pref.setEnabled(false);				
				pref =(CheckBoxPreference)findPreference("keyblowoption");
				pref.setChecked(false);
				pref.setEnabled(false);				
			}
			else{
				CheckBoxPreference pref =(CheckBoxPreference)findPreference("keyfingeroption");
				pref.setEnabled(true);				
				pref =(CheckBoxPreference)findPreference("keyshakeoption");
				pref.setEnabled(true);				
				pref =(CheckBoxPreference)findPreference("keyblowoption");
				pref.setEnabled(true);				
			}
		}
		catch(Exception ex){}
	}
	/**
	 * Picks the flag image: private ownflag.jpg when customFlag is set, otherwise the selected
	 * fgeffect asset, falling back to the first listed texture when that asset cannot be opened,
	 * or texture.png when nothing is selected. Any failure returns null, and the stream is closed
	 * in finally.
	 */
	public static Bitmap loadFlagTexture(Context ctx){
		InputStream in = null;
		Bitmap bmp = null;
		AssetManager assetManager = ctx.getAssets();
		try {
        	//load flag texture asset
			if(customFlag){
				in = ctx.openFileInput( ownFlagName );				
			}
			else{
	        	String assetPath = "texture.png";		        	
	        	if(textureSelected!=null && textureSelected.length()>0) {
	        		try {
	        			assetPath = "fgeffect/"+ textureSelected;
	        			in = assetManager.open(assetPath);
	        		}
	        		catch(Exception ex2){
	        			assetPath = "fgeffect/"+ textureNames[0];
	        			in = assetManager.open(assetPath);	        			
	        		}
	        	}
	        	else{
	        		in = assetManager.open(assetPath);
	        	}
	        }
    		bmp = BitmapFactory.decodeStream(in);	        
		} 
		catch (Exception ex) {
			bmp = null;
		} finally{
			
			try{
				in.close();
			}
			catch(Exception ex){}
		}
		return bmp;
	}
    /**
     * When ownflag.jpg exists a preview dialog offers keeping it or choosing another photo;
     * otherwise, or on Create new, the storage check with code 1002 leads to the photo picker. The
     * preview is 256 wide by 128 high, because scaleBitmap takes height before width.
     */
    private void showFlagDialog(){
    	boolean isCreateNew = true;
    	if(new File(ownFlagPath).exists()){
    		final Dialog dlg = new Dialog(Settings.this);	    		
    		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	dlg.setContentView(R.layout.customimage_dialog);
	    	ImageView preview = (ImageView)dlg.findViewById(R.id.preview);
	    	Bitmap bmp = scaleBitmap(
	    			BitmapFactory.decodeFile(ownFlagPath),128,256);
	    	preview.setImageBitmap(bmp);
	    	Button bt = (Button)dlg.findViewById(R.id.butusecurrent);
	    	bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
	    	bt = (Button)dlg.findViewById(R.id.butcreatenew);
	    	bt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg.dismiss();
					checkStoragePermission(1002);
				}
			});
	        dlg.setCancelable(false);
	        dlg.show();
	        isCreateNew = false;
    	}
    	if(isCreateNew){
    		checkStoragePermission(1002);
    	}    	
    }
    /**
     * With an existing drawing the preview overlays it on the current flag texture at 256x128;
     * Create new, or a missing drawing, starts FlagDraw with request code 200. The preview relies
     * on loadFlagTexture returning a bitmap.
     */
    private void showDrawFlagDialog(){
    	if(new File(drawFlagPath).exists()){
    		final Dialog dlg = new Dialog(Settings.this);
    		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	dlg.setContentView(R.layout.customimage_dialog);
	    	ImageView preview = (ImageView)dlg.findViewById(R.id.preview);
	    	// preview the drawing on top of the current flag texture
	    	Bitmap drawBmp = scaleBitmap(BitmapFactory.decodeFile(drawFlagPath),128,256);
	    	Bitmap texBmp = scaleBitmap(loadFlagTexture(this),128,256);
	    	// A mutable ARGB copy is needed because a Canvas cannot draw into the immutable bitmap
	    	// that the matrix createBitmap returns.
	    	Bitmap previewBmp = texBmp.copy(Bitmap.Config.ARGB_8888, true);
	    	new Canvas(previewBmp).drawBitmap(drawBmp, 0, 0, null);
	    	preview.setImageBitmap(previewBmp);
	    	texBmp.recycle();
	    	drawBmp.recycle();
	    	Button bt = (Button)dlg.findViewById(R.id.butusecurrent);
	    	bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
	    	bt = (Button)dlg.findViewById(R.id.butcreatenew);
	    	bt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(Settings.this, FlagDraw.class), 200);
					dlg.dismiss();
				}
			});
	        dlg.setCancelable(false);
	        dlg.show();
    	}
    	else{
    		startActivityForResult(new Intent(this, FlagDraw.class), 200);
    	}
    }
	/**
	 * Returns the first line of bgmusic.txt, or an empty string when the file cannot be read; an
	 * empty file gives null from readLine, which callers treat like an empty name.
	 */
	public static String readSongName(Context ctx) {
		InputStream in = null;
	String songName = "";
	try {
        in = ctx.openFileInput(songFileName);
        if ( in != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            songName = reader.readLine();
        }
    } catch (Exception e) {
    	log("getSongName exp="+e.toString());
    } 
    finally{
	    try{
	    	in.close();
	    }
	    catch(Exception ex){}
    }
    return songName;
}
/**
 * Parameters are height then width, so scaleBitmap(b, 128, 256) gives 256 wide by 128 high. Each
 * axis scales on its own, so the aspect ratio is not kept: 1000x800 to 512x256 scales x by 0.512
 * and y by 0.32.
 */
public static Bitmap scaleBitmap(Bitmap bitmap, int wantedHeight, int wantedWidth) {
	  int w = bitmap.getWidth();
	  int h = bitmap.getHeight();
	    Matrix matrix = new Matrix();
	    matrix.postScale( (float)wantedWidth / w , (float)wantedHeight / h);
	    return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
}
	/**
	 * Returns true without work when the cache file opens and forceBuild is false. Otherwise it
	 * composes loadFlagTexture, the optional drawing, the t.png mask, opacity and the add-on into
	 * a PNG named by getCacheFileName, returning false when any step throws, for instance when no
	 * texture loads.
	 */
	public static boolean buildFlagCache(Context ctx, boolean forceBuild){
			String cacheName = getCacheFileName(ctx);
			boolean built = true;
			FileInputStream in = null;
			try {
				in = ctx.openFileInput(cacheName);
			} catch (Exception e) {
			}
			if(in!=null && forceBuild == false){
				try{
					in.close();
				}
				catch(Exception ex){}
			}
			else{
				try{ in.close(); } catch(Exception ex){}
				//compute opacity + flag texture + torn information + add ons
				FileOutputStream out = null;
				InputStream maskIn = null;
				InputStream addonIn = null;
				try {					
					AssetManager assets = ctx.getAssets();
					Bitmap bmpTex = loadFlagTexture(ctx);
					// Where both libGDX surface sides are below 1000 pixels the texture is reduced
					// to 512x256; reading Gdx.graphics means libGDX must be running.
					if(Gdx.graphics.getWidth()<1000 && Gdx.graphics.getHeight()<1000){
						bmpTex = scaleBitmap(bmpTex,256,512);
					}

					int w = bmpTex.getWidth();
					int h = bmpTex.getHeight();
					// Drawing into a fresh ARGB_8888 bitmap gives a mutable canvas of the
					// texture's size for the drawing overlay.
					Bitmap tmpbmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(tmpbmp);
					canvas.drawBitmap(bmpTex, 0,0,null);
					bmpTex.recycle();
					Bitmap bmpT = null;
					try {
						maskIn = assets.open("t.png");
						bmpT = BitmapFactory.decodeStream(maskIn);
						// The mask must match the texture pixel for pixel for the index loop
						// below, so it is stretched to w x h when sizes differ.
						if(bmpT.getWidth()!=w || bmpT.getHeight()!=h)
							bmpT = scaleBitmap(bmpT, h,w);
					} catch (Exception e) {
						bmpT = null;
					}
					//draw mask texture
					if(drawFlag){
						File flag = new File( drawFlagPath );
						// The drawing is stretched over the whole texture, so its own resolution
						// does not matter.
						if(flag.exists()){
							InputStream drawingIn = null;
							try{
								drawingIn = ctx.openFileInput( drawFlagName );
					    		Bitmap drawing = BitmapFactory.decodeStream(drawingIn);
					    		Rect src = new Rect(0,0,drawing.getWidth(),drawing.getHeight());
								Rect dest = new Rect(0,0,tmpbmp.getWidth(),tmpbmp.getHeight());
								canvas.drawBitmap(drawing, src, dest, null);
					    		drawing.recycle();
							}
							catch(Exception ex){
								ex.printStackTrace();
							}
							finally{
								try{drawingIn.close();}catch(Exception ex){}
							}
						}						
					}
					// Pixels are read after the drawing overlay, so areas the drawing covers also
					// count as opaque.
					int[] pixels = new int[w*h];
					tmpbmp.getPixels(pixels,0,w,0, 0, w, h);					
					Bitmap bmpop = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					//opacity
					if(bmpT!=null){
						int[] maskPixels = new int[w*h];
						bmpT.getPixels(maskPixels, 0,w,0,0,w,h);
						
						// With a mask, a pixel becomes fully transparent when the texture is
						// transparent there, or when flagTorn is on and the mask is transparent;
						// every other pixel gets the same alpha opacity*10*255/100, so 9 gives 229
						// and 10 gives 255. Source alpha is only tested against zero, never
						// blended.
						for(int i=0;i<h;i++){
							for(int j=0;j<w;j++){
								int idx = i*w + j;								
								int alpha1 = (pixels[idx] & 0xFF000000) >> 24;
								int alpha2 = (maskPixels[idx] & 0xFF000000) >> 24;
								if(alpha1==0 || (flagTorn==true && alpha2==0)){
									pixels[idx] = pixels[idx] & 0x00FFFFFF;
								}
								else{
									pixels[idx] = (pixels[idx] & 0x00FFFFFF) | 
											(opacity*10*255/100 << 24);
								}								
							}
						}
					}
					else{
						//opacity only
						for(int i=0;i<h;i++){
							// Without the mask, flagTorn has no effect; only the texture's own
							// zero alpha is kept.
							for(int j=0;j<w;j++){
								int idx = i*w + j;								
								int alpha1 = (pixels[idx] & 0xFF000000) >> 24;
								if(alpha1==0){
									pixels[idx] = pixels[idx] & 0x00FFFFFF;
								}
								else{
									pixels[idx] = (pixels[idx] & 0x00FFFFFF) | 
											(opacity*10*255/100 << 24);
								}								
							}
						}					
					}	
					bmpop.setPixels(pixels, 0,w,0,0,w,h);
					
					
                    //add-ons
					if(!addonSelected.equals("-")){
						// The add-on, unless None ("-"), is stretched over the whole result with
						// MULTIPLY, so its opaque white areas leave the flag unchanged and darker
						// areas darken it; a failure here skips the add-on but the cache is still
						// written.
						try {
							addonIn = assets.open("fgimage/"+addonSelected);
	                        Bitmap bmpadd = BitmapFactory.decodeStream(addonIn);
	                        addonIn.close();
	                        addonIn=null;
							Paint paint = new Paint();
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
							canvas = new Canvas(bmpop);
							Rect src = new Rect(0,0,bmpadd.getWidth(),bmpadd.getHeight());
							Rect dest = new Rect(0,0,bmpop.getWidth(),bmpop.getHeight());
							canvas.drawBitmap(bmpadd, src, dest, paint);
						} catch (Exception e) {
						}
		    	    }
					
					// PNG is lossless, so the quality argument 80 does not change the output.
					out = ctx.openFileOutput( cacheName ,Context.MODE_PRIVATE);
					bmpop.compress(Bitmap.CompressFormat.PNG, 80, out);
				} catch (Exception e) {
					built = false;
				} finally{
					try{
						maskIn.close();
					}
					catch(Exception ex){}
					try{
						out.close();
					}
					catch(Exception ex){}
				}
			}		
		return built;
	
	}
	/**
	 * Yields flagcachetxt.png only when FlagWallpaperApp.packageHash of the running package name
	 * equals expectedPackageHash; otherwise the name is empty.
	 */
	public static String getCacheFileName(Context ctx){
		String text;
		if(FlagWallpaperApp.expectedPackageHash() == FlagWallpaperApp.packageHash(ctx.getPackageName())){
    		text = "flagcachetxt.png";
    	}
    	else{
    		text = "";
    	}
		return text;
	}
	/**
	 * For com.pelrolix.montenegro_free with 100 or fewer textures this gives
	 * com.pelrolix.montenegro. With more, the selected texture name, lower-cased and without
	 * extension, replaces the last segment. textureSelected must then contain a period.
	 */
	public static String getBaseAppPackage(Context ctx){
		String packageName = ctx.getPackageName();
		// Packages not ending in _free are their own base.
		if(!packageName.endsWith("_free"))
			return packageName;
		String basePackage;
		if(textureNames!=null && textureNames.length>100){
			String name = textureSelected.substring(0, textureSelected.lastIndexOf("."));
			basePackage = packageName.substring(0, packageName.lastIndexOf(".")+1) + name.toLowerCase();
		}
		else{
			basePackage = packageName.substring(0, packageName.lastIndexOf("_free"));
		}
		return basePackage;
	}
	static boolean isDonated(){
		return donated;
	}
	/**
	 * In the free version disables each preference named by FlagWallpaperApp.getLockedKeys,
	 * skipping keys absent from the screen; other versions leave them enabled.
	 */
	public void disableUnavailablePrefs(){
		if(!FlagWallpaperApp.isFreeVersion(this))
			return;
		String[] keys = FlagWallpaperApp.getLockedKeys();
		for(String k : keys){
			Preference pref = findPreference(k);
			if(pref!=null)
				pref.setEnabled(false);
		}
	}
	/**
	 * OK closes the warning and goes on to the microphone request; Cancel unchecks keyblowoption
	 * so the stored value stays off.
	 */
	public void showBlowWarning(final Context ctx, String title, int iconid,String msg )
	{
		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
		alertDialog.setMessage(msg);
		alertDialog.setTitle(title);
		
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						requestRecordPermission();
					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(android.R.string.cancel),
	    	new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					CheckBoxPreference blowOption = (CheckBoxPreference) findPreference("keyblowoption");
					blowOption.setChecked(false);
                }
			});
			alertDialog.show();					
	}

	/**
	 * Any result other than RESULT_OK returns before the switch. Request 300 ends the music pick,
	 * 0 and 1 are the background pick and crop, 100 and 101 the flag photo pick and crop. When the
	 * screen was auto-opened (initialized), a finished music or flag flow also closes the
	 * activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent imageReturnedIntent) { 
		log("onactivityresult reqcode="+requestCode+", result="+resultCode);
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
		CheckBoxPreference pref = null;
		if(resultCode!=RESULT_OK)
			return;
		switch(requestCode){
			case 300:{
				// The music checkbox is turned on only when a song name is now stored.
				String name = Settings.readSongName(this);
				if(name!=null && name.length()>0){
					CheckBoxPreference pref2 = (CheckBoxPreference)findPreference("keymusicon");
					pref2.setChecked(true);					
				}
				if(!initialized)
					return;
				finish();
				break;
			}
			case 101: {
				if (resultCode == RESULT_OK) {
					// handleFlagCropResult writes ownflag.jpg; checking keyflagcustom and closing
					// only happen when the screen was auto-opened.
					handleFlagCropResult(imageReturnedIntent);
					if(!initialized)
						return;
					CheckBoxPreference pref2 = ( CheckBoxPreference )findPreference( "keyflagcustom" );
		            pref2.setChecked(true);
		            customFlag = true;
					finish();					
					return;
				}
				break;
			}
			case 0: {
				if (resultCode == RESULT_OK) {
					// A picked background goes to cropImage with code 1, so UCrop returns here as
					// request 1.
					cropImage(imageReturnedIntent, 1);
					return;
				}
				else{
					pref = (CheckBoxPreference)findPreference( "keycustombackground" );
				}
				break;
			}
			case 1: {
				if (resultCode == RESULT_OK) {
					handleBgCropResult(imageReturnedIntent);
					return;
				}
				else{
					pref = (CheckBoxPreference)findPreference( "keycustombackground" );	            
				}
				break;
			}
			case 100: {				
	            if(resultCode==RESULT_OK){					
					// Asks whether to crop: Yes runs handleFlagPick with cropping, which starts
					// UCrop with code 101; No saves the photo at once and, when auto-opened,
					// checks keyflagcustom and closes. The dialog cannot be cancelled, so one of
					// the two branches runs.
					AlertDialog alertDialog = new AlertDialog.Builder(Settings.this).create();
					alertDialog.setMessage(getString(R.string.customcrop));
					alertDialog.setButton(
							DialogInterface.BUTTON_POSITIVE,
							getString(android.R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									handleFlagPick(imageReturnedIntent,true);
								}
							});
					alertDialog.setButton(
							DialogInterface.BUTTON_NEGATIVE,
							getString(android.R.string.no),
							new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									handleFlagPick(imageReturnedIntent,false);
						            if(!initialized)
						            	return;
						            CheckBoxPreference pref = ( CheckBoxPreference )findPreference( "keyflagcustom" );
						            pref.setChecked(true);
						            customFlag = true;
									finish();
								}});
					alertDialog.setCancelable(false);
					alertDialog.show();
	            	return;
	            }
	            else{	            	
	            	pref = ( CheckBoxPreference )findPreference( "keyflagcustom" );
	            }
				break;
			}
			default:
				break;
		}
		if(pref!=null){
    		pref.setChecked(false);
    	}		
	}
	/**
	 * Crops into the background temp file at 1:1 for code 1, otherwise into the flag temp file at
	 * 2:1; UCrop reports back through onActivityResult with codeCrop as request code. A null
	 * intent, an unresolvable source or any exception returns without cropping.
	 */
	public void cropImage(Intent data, int codeCrop){
		if(data==null)
			return;
		try {
			String tmppath = null;
			if(codeCrop==1)
				tmppath = bgTmpPath;
			else 
				tmppath = ownFlagTmpPath;
			Uri srcUri = data.getData();
			Uri dstUri = Uri.fromFile( new File(tmppath) );	
			String path = srcUri.getPath();
	
			// When the URI path is not a real file, the MediaStore DATA column of the content URI
			// supplies the file path; the crop itself still reads srcUri.
			if(path==null || !new File(path).exists()){
				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor c =  getContentResolver().query(srcUri, projection, null,null, null);
				c.moveToFirst();
				int i = c.getColumnIndex(projection[0]);
				path = c.getString(i);
				c.close();
			}
			if(path==null || !new File(path).exists()){
				return;
			}
			LinearLayout ll = (LinearLayout) findViewById(R.id.settingsroot);
			UCrop.Options options = new UCrop.Options();
			options.setToolbarColor(ll.getDrawingCacheBackgroundColor());
			log("UCrop src="+srcUri.getPath()+",dst="+dstUri.getPath());
			UCrop.of(srcUri,dstUri)
			        .withAspectRatio(codeCrop==1?1:2, 1)
					.withOptions(options)
					.start(Settings.this, codeCrop); 			
		}
		catch (Exception e) {
		}
	}
	/**
	 * Scales the crop to a 2:1 texture: 1024x512 when it is at least 1024 wide and the screen is
	 * large, else 512x256, so a 1500-wide crop on a 1080x1920 screen gives 1024x512. It is saved
	 * as ownflag.jpg at JPEG quality 95; if that file is absent afterwards keyflagcustom is
	 * unchecked, otherwise LWPService2.prefsChanged is raised.
	 */
	public void handleFlagCropResult(Intent result){
    	final Uri resultUri = UCrop.getOutput(result);	    	
        if (resultUri != null) {
        	try{
        		//resize to 512x256 or 1024x512
        		Bitmap bitMap = BitmapFactory.decodeFile(resultUri.getPath());
	        	if(bitMap==null)
	        		throw new Exception();
	        	int texSize = 1024;
	        	if(bitMap.getWidth()<1024 || !isLargeScreen(Settings.this))
	        		texSize = 512;
	        	log("temp texture resolution: "+bitMap.getWidth()+"x"+bitMap.getHeight()+", size="+texSize);
	        	Bitmap scaled = scaleBitmap(bitMap,texSize/2,texSize);
	        	FileOutputStream out = openFileOutput(ownFlagName ,MODE_PRIVATE);
	        	scaled.compress(Bitmap.CompressFormat.JPEG, 95, out);
	        	out.close();
	        	scaled.recycle();
	        	bitMap.recycle();
        	}
        	catch(Exception ex){
		    }
            if(new File(ownFlagPath).exists()==false)
            {
            	CheckBoxPreference pref = 
	        		 (CheckBoxPreference)findPreference("keyflagcustom");
            	if(pref!=null)
            		pref.setChecked(false);
            }
            else{
            	LWPService2.prefsChanged = true;
            }   
        }
    }
	/**
	 * Same flow for backgrounds into a square bg.jpg: 2048 when the crop is at least 2048 wide and
	 * maxTexture allows 2048, otherwise 1024, so a 3000-wide crop with maxTexture 1024 becomes
	 * 1024x1024. A missing bg.jpg afterwards unchecks keycustombackground.
	 */
	public void handleBgCropResult(Intent result){
    	final Uri resultUri = UCrop.getOutput(result);	    	
        if (resultUri != null) {
        	try{
        		//resize to 2048x2048 or 1024x1024 for lower resolution device
        		Bitmap bitMap = BitmapFactory.decodeFile(resultUri.getPath());
	        	if(bitMap==null)
	        		throw new Exception();
	        	
	        	int texSize = 2048;
	        	if(bitMap.getWidth()<2048 || maxTexture<2048)
	        		texSize = 1024;
	        	log("temp texture resolution: "+bitMap.getWidth()+"x"+bitMap.getHeight()+", size="+texSize);	        	
	        	Bitmap scaled = scaleBitmap(bitMap,texSize,texSize);	        		        	
	        	FileOutputStream out = openFileOutput("bg.jpg" ,MODE_PRIVATE);
	        	scaled.compress(Bitmap.CompressFormat.JPEG, 95, out);
	        	out.close();
	        	scaled.recycle();
	        	bitMap.recycle();
        	}
        	catch(Exception ex){
		    }
            if(new File(bgPath).exists()==false)
            {
            	CheckBoxPreference pref = 
	        		 (CheckBoxPreference)findPreference("keycustombackground");
            	if(pref!=null)
            		pref.setChecked(false);
            }
            else{
            	LWPService2.prefsChanged = true;
            }   
        }
    }
	/**
	 * Resolves the picked photo to a file path like cropImage, decodes it sampled toward 1024x512
	 * and stores it as ownflagtmp.jpg at quality 80. With doCrop it then starts UCrop on the
	 * picked URI with code 101, writing over that temp file; without, saveFlagTexture turns the
	 * temp file into ownflag.jpg. An unresolvable path shows a toast and returns.
	 */
	public void handleFlagPick(Intent data, boolean doCrop){
	        if (data != null) {
	        	//save to file
	        	FileOutputStream out = null;
	        	try {
	        		String path = null;
			        	
			        	Uri uri = data.getData();
			        	path = uri.getPath();
						if(path==null || !new File(path).exists()){
							String[] projection = { MediaStore.Images.Media.DATA };
							Cursor c =  getContentResolver().query(uri, projection, null,null, null);
							c.moveToFirst();
							int i = c.getColumnIndex(projection[0]);
							path = c.getString(i);
							c.close();
						}
						if(path==null || !new File(path).exists()){
							Toast.makeText(this, R.string.selectphotoerror, Toast.LENGTH_LONG).show();
							return;
						}										
						out = openFileOutput(ownFlagTmpName, MODE_PRIVATE);
						Bitmap bitMap = decodeSampled(path,sampleSize,sampleHeight);
    		        	log("************ decodeSampledBitmap WH="+bitMap.getWidth()+"x"+bitMap.getHeight());
	        	        	
						bitMap.compress(Bitmap.CompressFormat.JPEG, 80, out);
						out.close();
					if(doCrop){
						cropImage(data,101);
					}
					else{
						saveFlagTexture();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try{
						out.close();
					}
					catch(Exception ex){}
				}
			}
	}
	/**
	 * Picks the sample factor from the shorter side: landscape images divide height by reqHeight,
	 * portrait or square ones width by reqWidth, rounded. A 4000x3000 photo with 1024x512 gives
	 * round(3000/512) = 6; 3000x4000 gives round(3000/1024) = 3. Images within both limits give 1,
	 * and the decoder treats results below 1 as 1.
	 */
	private static int calcSampleSize(BitmapFactory.Options options,
			 int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;		
		if (height > reqHeight || width > reqWidth) {			
			// scale by the shorter side of the image
			if(width > height){
				float ratioH = (float)height / reqHeight;
				inSampleSize = Math.round(ratioH);
			}
			else{
				float ratioW = (float)width / reqWidth;
				inSampleSize = Math.round(ratioW);
			}
		}	
		return inSampleSize;
	}
	/**
	 * Two passes: a bounds-only decode to read the size, then the real decode with the computed
	 * sample factor; returns null when the file cannot be decoded.
	 */
	public static Bitmap decodeSampled(String pathName,  int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(pathName, options);
		// Calculate inSampleSize
		options.inSampleSize = calcSampleSize(options, reqWidth, reqHeight);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;		                
		return BitmapFactory.decodeFile(pathName, options);
	}
	/**
	 * Decodes a private file as RGB_565, which drops alpha and uses half the memory of ARGB_8888;
	 * null on any failure.
	 */
	public static Bitmap loadFileBitmap(Context ctx, String name){
		InputStream in = null;
		Bitmap bmp = null;
		try {  	
            in = ctx.openFileInput(name);
            BitmapFactory.Options opt =new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
    		bmp = BitmapFactory.decodeStream(in, null, opt);		  
        }
        catch (Exception e) {
    		bmp = null;
		} finally{
			
			try{
				in.close();
			}
			catch(Exception ex){}
		}
		return bmp;
	}	
	/**
	 * Decodes an asset at the default config and returns null on failure, which loadPromoApps uses
	 * to stop.
	 */
	public static Bitmap loadAssetBitmap(Context ctx, String name){
		InputStream in = null;
		Bitmap bmp = null;
		AssetManager assetManager = ctx.getAssets();
		try {  	
            in = assetManager.open(name);
    		bmp = BitmapFactory.decodeStream(in);		  
        }
        catch (Exception e) {
    		bmp = null;
		} finally{
			
			try{
				in.close();
			}
			catch(Exception ex){}
		}
		return bmp;
	}	
	/**
	 * Stretches ownflagtmp.jpg to exactly 1024x512 and saves it as ownflag.jpg at quality 80;
	 * returns false if decoding, scaling or writing throws.
	 */
	public boolean saveFlagTexture(){
		FileOutputStream out = null;
		try{
			Bitmap bitMap = BitmapFactory.decodeFile(ownFlagTmpPath);
        	bitMap = scaleBitmap(bitMap,sampleHeight,sampleSize);
        	out = openFileOutput(ownFlagName ,MODE_PRIVATE);
        	bitMap.compress(Bitmap.CompressFormat.JPEG
          		    , 80, out);
        	out.close();
        	bitMap.recycle();
        } catch (Exception e) {
        	e.printStackTrace();
        	return false;
        }
        finally{
        	try{
        		out.close();
        	}
        	catch(Exception ex){}
        }
        return true;
	}
	/**
	 * Reads the versionName.txt file from private storage; when it is missing this is the first
	 * run of that version, so the asset of the same name is copied there and isNewVersion is set.
	 * The dialog shows when text was found and either the version is new or onlyNew is false, so
	 * onResume shows it once per version while the version preference always shows it.
	 */
	private void showChangelog(boolean onlyNew){
		String text = "";
		AssetManager assets = getAssets();
		byte[] buffer = new byte[2056];
		FileOutputStream out = null;
		FileInputStream in = null;
		boolean isNewVersion = false;
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			in = openFileInput(versionName + ".txt");
			while (true) {
				int read = in.read(buffer);
				if (read <= 0)
					break;
				text = text + new String(buffer, 0, read);
			}
			in.close();
		}
		catch (Exception e) {
			// first start of this version: copy its changelog from the assets
			try {
				InputStream assetIn = assets.open(versionName + ".txt");
				out = openFileOutput(versionName + ".txt", MODE_PRIVATE);
				while (true) {
					int read = assetIn.read(buffer);
					if (read <= 0)
						break;
					out.write(buffer, 0, read);
					text = text + new String(buffer, 0, read);
				}
				assetIn.close();
				out.close();
			}
			catch (Exception ex) {}
			isNewVersion = true;
		}
		finally {
			try {
				in.close();
			}
			catch (Exception ex) {}
			try {
				out.close();
			}
			catch (Exception ex) {}
		}
		// && binds before ||, so the test reads (isNewVersion && onlyNew) || !onlyNew.
		if (text.length() > 0 && (isNewVersion && onlyNew || !onlyNew)) {
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("3D Flag " + versionName);
			TextView textView = new TextView(this);
			SpannableString content = new SpannableString(text);
			Linkify.addLinks(content, Linkify.ALL);
			textView.setText(content);
			textView.setMovementMethod(ScrollingMovementMethod.getInstance());
			// LinkMovementMethod, which also scrolls, replaces the method set on the line before
			// and makes the linkified text clickable.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setPadding(20, 20, 20, 20);
			textView.setVerticalScrollBarEnabled(true);
			ScrollView scrollView = new ScrollView(this);
			scrollView.addView(textView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			alertDialog.setView(scrollView);
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					});
			alertDialog.show();
		}
	}
	/**
	 * Applies the language choice before inflating, then wires the preference listeners, builds
	 * the asset-based list entries with starred locked items for the free version, and finally may
	 * go straight to a picker when started with an autoopen extra.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

        final String baseAppPackage = getBaseAppPackage(this);

		Resources resources = getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		Configuration conf = resources.getConfiguration();
		// languageOption false forces English, true uses the device default; the keylanguage
		// listener restarts the activity so this runs again with the new value.
		if(languageOption==false)
		{
			conf.locale = new Locale("en");
		}
		else{
			conf.locale = Locale.getDefault();	
		}		
		resources.updateConfiguration(conf, displayMetrics);
		// Non-large screens cap custom backgrounds at 1024 pixels.
		if(isLargeScreen(this)==false)
			maxTexture = 1024;
		// The named preferences file is chosen before the XML is added, so the checkboxes read and
		// write that file, and the change listener is attached to the same file.
		getPreferenceManager().setSharedPreferencesName("alwp_flag3d.24122018");
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		addPreferencesFromResource(R.xml.flagpref);
		setContentView(R.layout.settings);
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears notification id 1 whenever the settings open.
		notificationManager.cancel(1);

		flagTxtFound = false;
		AssetManager assets = getAssets();
		InputStream in = null;
		// Only the presence of flag.txt matters; in the free version it unlocks the texture list.
		try {
			in  = assets.open("flag.txt");
            flagTxtFound = true;
		}
		catch(Exception ex){}
		finally{
			try{in.close();}
			catch(Exception ex){}
		}

        // Absolute paths of the private image files are set here for the pickers, croppers and
        // preview dialogs.
        final File fileBgTmp = new File( getFilesDir(), "bgtmp.jpg" );
        final File fileBg = new File( getFilesDir(), "bg.jpg" );
        bgTmpPath = fileBgTmp.getAbsolutePath();
        bgPath = fileBg.getAbsolutePath();
        final File ownFlagTmpFile = new File( getFilesDir(), ownFlagTmpName );
        final File ownFlagFile = new File( getFilesDir(), ownFlagName );
        ownFlagTmpPath = ownFlagTmpFile.getAbsolutePath();
        ownFlagPath = ownFlagFile.getAbsolutePath();
        final File drawFlagFile = new File(getFilesDir(), drawFlagName);
        drawFlagPath = drawFlagFile.getAbsolutePath();

		Preference myPref = findPreference("keyhomepage");
		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		  public boolean onPreferenceClick(Preference preference) {
		    	startActivity(new Intent(Intent.ACTION_VIEW, 
		    		Uri.parse("https://social.example/wallpaperapp")));
		    	return false;
		    }
		});
		Preference pref = findPreference("keyversion");
		String appVerString = "";
		try {
	        PackageInfo appVerInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        appVerString = appVerInfo.versionName;
	        // The version name is appended to the title; a failure leaves the inflated title.
	        pref.setTitle(pref.getTitle()+" "+  appVerString);
	    } catch (Exception e) {
	        // fail silently
	    }
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			  public boolean onPreferenceClick(Preference preference) {
				  showChangelog(false);
			    	return false;
			    }
			});
		myPref = findPreference("keyrateapp");
		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		  public boolean onPreferenceClick(Preference preference) {
			  final String appPackageName = getPackageName();			
				// Opens the store details page of this package through a market URI.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		    	return false;
		    }
		});
			
		 myPref = findPreference("keyselectphoto");
	 		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	 		  public boolean onPreferenceClick(Preference preference) {
	 			  checkStoragePermission(1001);
	 			  return false;
	 		    }
	 		});		  
	 		
	 	myPref = findPreference("keydonateversion");
	 	if(myPref!=null){
	 		
	 		// Non-free versions drop the donate entry; the free one opens the store page of
	 		// getBaseAppPackage.
	 		if(FlagWallpaperApp.isFreeVersion(this) ==false){
	 			PreferenceCategory generalPref=(PreferenceCategory)findPreference("generaloptions");
	 			generalPref.removePreference(myPref);	 			
	 		}
	 		else{
	 			myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		 		  public boolean onPreferenceClick(Preference preference) {
		 		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+baseAppPackage)));		
		    		return false;
		 		    }
		 		});		  
	 		}
	 	}	
	 		
	 	myPref = findPreference("keyprivacy");
	 		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	 		  public boolean onPreferenceClick(Preference preference) {
	 			  startActivity(new Intent(Intent.ACTION_VIEW, 
	 				  Uri.parse("https://wallpaperapp.example/privacy-policy/")));
	 			  return true;
	 		 }});		  

	 	// Each color preference opens an AmbilWarnaDialog seeded with the current float color; OK
	 	// updates the static array and commits the ARGB int under the same key, which
	 	// loadPreferences reads back through argbToFloats. The text and shadow color handlers
	 	// below do the same.
	 	myPref = findPreference("keylightrgb");
	 		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			  	public boolean onPreferenceClick(Preference preference) {
			  		AmbilWarnaDialog dialog = new AmbilWarnaDialog(Settings.this,
				  			toArgb(lightRgb[0],lightRgb[1],lightRgb[2],lightRgb[3]),new AmbilWarnaDialog.OnAmbilWarnaListener() {
					  			public void onOk(AmbilWarnaDialog dialog, int color) {
					  				// color is the color selected by the user.
					  				lightRgb = argbToFloats(color);
					  				Preference pref = findPreference("keylightrgb");
					  				Editor ed = pref.getEditor();
					  				ed.putInt("keylightrgb", color);
					  				ed.commit();
				  				}					  
				  			public void onCancel(AmbilWarnaDialog dialog) {
				  				// cancel was selected by the user
				  			}
			  		});
			  		dialog.show();
			  		return false;
			    }});	 		
		 	myPref = findPreference("keytextcolor");
	 		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			  	public boolean onPreferenceClick(Preference preference) {
			  		AmbilWarnaDialog dialog = new AmbilWarnaDialog(Settings.this,
				  			toArgb(textColor[0],textColor[1],textColor[2],textColor[3]),
                                new AmbilWarnaDialog.OnAmbilWarnaListener() {
					  			public void onOk(AmbilWarnaDialog dialog, int color) {
					  				// color is the color selected by the user.
					  				textColor = argbToFloats(color);
					  				Preference pref = findPreference("keytextcolor");
					  				Editor ed = pref.getEditor();
					  				ed.putInt("keytextcolor", color);
					  				ed.commit();
				  				}					  
				  			public void onCancel(AmbilWarnaDialog dialog) {
				  				// cancel was selected by the user
				  			}
			  		});
			  		dialog.show();
			  		return false;
			    }});	 		
		 	myPref = findPreference("keytextshadowcolor");
	 		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			  	public boolean onPreferenceClick(Preference preference) {
			  		AmbilWarnaDialog dialog = new AmbilWarnaDialog(Settings.this,
				  			toArgb(textShadowColor[0],textShadowColor[1],textShadowColor[2],textShadowColor[3]),
                                new AmbilWarnaDialog.OnAmbilWarnaListener() {
					  			public void onOk(AmbilWarnaDialog dialog, int color) {
					  				// color is the color selected by the user.
					  				textShadowColor = argbToFloats(color);
					  				Preference pref = findPreference("keytextshadowcolor");
					  				Editor ed = pref.getEditor();
					  				ed.putInt("keytextshadowcolor", color);
					  				ed.commit();
				  				}					  
				  			public void onCancel(AmbilWarnaDialog dialog) {
				  				// cancel was selected by the user
				  			}
			  		});
			  		dialog.show();
			  		return false;
			    }});	 		
	 		
	        
	 		CheckBoxPreference pref2 = (CheckBoxPreference)findPreference("keymusicon");	 		
	 		// Turning music on is refused until a song name is stored; the storage check with 1003
	 		// then leads to SetMusic, whose result checks the box later.
	 		pref2.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
		  	public boolean onPreferenceChange(Preference preference, Object newValue) {
		  		boolean check = ((Boolean)newValue).booleanValue();
		  		if(!check)
		  			return true;
		  		String songName = readSongName(Settings.this);
		  		if(songName==null || songName.length()==0){
		  			checkStoragePermission(1003);	
		  			return false;
		  		}
		  		else
		  			return true;
			    }});
	 		 		
	 		pref = (CheckBoxPreference)findPreference("keylightoption");
	 		// Enabling the light option shows a non-cancelable warning but still accepts the
	 		// change.
	 		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			  	public boolean onPreferenceChange(Preference preference, Object newValue) {
			  		boolean check = ((Boolean)newValue).booleanValue();
			  		if(check)
			  			showDialog(Settings.this, 
			  					"WARNING: This option might cause problem for some devices. Please turn this off if you encounter strange behaviour.", 
			  					null, false, false);
			  		return true;
			    }});
	 		
                    
	   	 	myPref = findPreference("keyselectmusic");
	 		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	 		  public boolean onPreferenceClick(Preference preference) {
	 			  checkStoragePermission(1003);
	 			  return false;
	 		    }
	 		});

	 		pref = (CheckBoxPreference)findPreference("keyblowoption");
	 		// While isDonated is false, enabling blow shows a warning whose OK requests the
	 		// microphone.
	 		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
	 			public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if(!isDonated()) {
                        boolean check = ((Boolean) newValue).booleanValue();
                        if (check) {
                            showBlowWarning(Settings.this,
                                    Settings.this.getString(R.string.warning), R.drawable.icon,
                                    Settings.this.getString(R.string.batterywarning));
                        }
                    }
                    return true;
                }
             });

            // The blow checkbox is then disabled and taken off the wind options category, so it is
            // not shown.
            pref.setEnabled(false);
            PreferenceCategory windOptions =(PreferenceCategory)findPreference("windoptions");
            windOptions.removePreference(pref);

	 		pref = (CheckBoxPreference)findPreference("keyflagcustom");
	 		// Non-free versions accept the change and, when checking, open showFlagDialog; the
	 		// free version refuses it and offers the full app's store page.
	 		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			  	public boolean onPreferenceChange(Preference preference, Object newValue) {
			  		if(!FlagWallpaperApp.isFreeVersion(Settings.this)){
			  			boolean check = ((Boolean)newValue).booleanValue();
			  			if(check){
			  				showFlagDialog();
			  			}
			  		}
			  		else{
			  			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+baseAppPackage));
			  			showDialog(Settings.this, getString(R.string.donatedownload), intent, true, false);	    		
			  			return false;
			  		}
			  		return true;
			    }});
	 		
	 		pref = (CheckBoxPreference)findPreference("keyflagdraw");
	 		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			  	public boolean onPreferenceChange(Preference preference, Object newValue) {
			  		boolean check = ((Boolean)newValue).booleanValue();
			  		if(check)
			  			showDrawFlagDialog();
			  		return true;
			    }});
	 		
	 		// In the free version without the fbg.txt asset the change is refused with the store
	 		// offer; otherwise checking opens showBackgroundDialog.
	 		pref = (CheckBoxPreference)findPreference("keycustombackground");
	 		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			  	public boolean onPreferenceChange(Preference preference, Object newValue) {
			  		if( FlagWallpaperApp.isFreeVersion(Settings.this) && fbgAssetFound==false){
				  		  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+baseAppPackage));					
					  	  showDialog(Settings.this, getString(R.string.donatedownload), intent, true, false);
					  	  return false;		    			
			  		}
				  	boolean check = ((Boolean)newValue).booleanValue();
				  	if(check)
				  		showBackgroundDialog();				  		
			  		return true;
			    }});
	 		

	 		pref = (CheckBoxPreference)findPreference("keyflagtorn");
	 		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			  	public boolean onPreferenceChange(Preference preference, Object newValue) {
			  		boolean check = ((Boolean)newValue).booleanValue();
			  		if(check){
				  	    showAlert(Settings.this, getString(R.string.flagtorntitle),
						   getString(R.string.flagtornwarn), null, false, false);
			  		}	
			  		return true;
			    }});
	 		
	 		// the language option is only offered for the languages in languageCodes
	 		PreferenceCategory generalPref;
	 		boolean langFound = false;
	 		// The default language matches when it contains a listed code, e.g. "pt" matches,
	 		// while "en" matches none, so English devices lose the checkbox.
	 		String lang = Locale.getDefault().getLanguage().toLowerCase();
	 		for(String code : languageCodes){
	 			if(lang.indexOf(code)>=0){
	 				langFound=true;
	 				break;
	 			}
	 		}
	 		if(!langFound){
	 			CheckBoxPreference languagePref = (CheckBoxPreference)findPreference("keylanguage");
		 		generalPref = (PreferenceCategory)findPreference("generaloptions");
		 		generalPref.removePreference(languagePref);
	 		}
	 		else{
	 	        pref = (CheckBoxPreference)findPreference("keylanguage");
		 		// The new value goes into the static field at once, and the screen is recreated by
		 		// finishing and restarting with the same intent.
		 		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {			
				  	public boolean onPreferenceChange(Preference preference, Object newValue) {
			  			languageOption = (Boolean) newValue;
			  			Intent intent = getIntent();
			  			finish();
			  			startActivity(intent);			  		
				  		return true;
				    }});	 		
	 		}
	 		ListPreference listPref = (ListPreference)findPreference( "keybackgroundoption3" );
	 		// Empty entry values mark locked items: choosing one shows the store offer and is
	 		// refused, while a valid choice unchecks keycustombackground so the chosen scene takes
	 		// over.
	 		if(bgImageNames!=null && bgImageNames.length>0){ 	
	 			listPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				  	public boolean onPreferenceChange(Preference preference, Object newValue) {
				  		boolean valid = ((String)newValue).length() > 0;			  		
				  		if(!valid){
				  			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+baseAppPackage));					
					  	    showDialog(Settings.this, getString(R.string.donatedownload), intent, true, false);
				  		}
                        else{
                            CheckBoxPreference bgPref = (CheckBoxPreference)findPreference("keycustombackground");
                            bgPref.setChecked(false);
                        }
				  		return valid;
				    }});	 		
	 		    // A leading None with value "-" shifts asset i to index i + 1.
	 		    String[] entries = new String[bgImageNames.length + 1];
	 		    String[] entryValues = new String[bgImageNames.length + 1];
		        entries[0] = "None";
		    	entryValues[0] = "-";
	 		    log("BG_IMAGE count"+bgImageNames.length);
                for(int x = 0;x< bgImageNames.length; x++) {
	 		    	entryValues[x+1] = bgImageNames[x];
	 		    	// Display names drop the extension and the text up to the first underscore,
	 		    	// turn underscores into spaces and capitalise, so "01_sunset_beach.jpg" shows
	 		    	// as "Sunset beach"; each name needs a period.
	 		    	int periodIndex =	bgImageNames[x].lastIndexOf(".");
	 		    	int underscoreIndex = bgImageNames[x].substring(0,periodIndex).indexOf("_");
	 		    	String showName = bgImageNames[x].substring(0,periodIndex).substring(
	 		    			underscoreIndex+1).replace("_"," ");	 		    			 		    		
	 	        	showName = showName.substring(0, 1).toUpperCase() + showName.substring(1);
	 	        	entries[x+1] = showName;
	 	        	// In the free version without fbg.txt and with more than 10 images, index x
	 	        	// above (n + 1)/3 + 1 is starred and given an empty value; with n = 20 the
	 	        	// bound is 8, so the first 9 images stay free.
	 	        	if(fbgAssetFound==false && FlagWallpaperApp.isFreeVersion(this)){
	 	        		if(bgImageNames.length>10){
	 	        			if(x>(bgImageNames.length+1)/3+1){
	 	        				entries[x+1]="\u2605"+entries[x+1];
	 	        				entryValues[x+1]="";
	 	        			}
	 	        		}
	 	        	}
				}
	 		    listPref.setEntries(entries);
	 		    listPref.setEntryValues(entryValues);
	 		}
	 		else{
	 			generalPref=(PreferenceCategory)findPreference("sceneoptions");
	 			generalPref.removePreference(listPref);	 			
	 		}
	 		
	 		listPref = (ListPreference)findPreference( "keybackgroundeffect3" );
	 		if(effectNames!=null && effectNames.length>0){
	 			listPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				  	public boolean onPreferenceChange(Preference preference, Object newValue) {
				  		boolean valid = ((String)newValue).length() > 0;			  		
				  		if(!valid){
				  			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+baseAppPackage));					
					  	    showDialog(Settings.this, getString(R.string.donatedownload), intent, true, false);
				  		}
				  		return valid;
				    }});	 		

	 		    String[] entries = new String[effectNames.length + 1];
	 		    String[] entryValues = new String[effectNames.length + 1];
		        entries[0] = "None";
		    	entryValues[0] = "-";
                for(int x = 0;x< effectNames.length; x++) {
	 		    	entryValues[x+1] = effectNames[x];
	 		    	// Effect names lose the text up to the first underscore (all of it stays when
	 		    	// there is none) and keep any extension.
	 		    	int index = (effectNames[x].indexOf("_")+1);
	 		    	String showName = effectNames[x].substring(index);
	 		    	showName = showName.replace("_"," ");
	 	        	showName = showName.substring(0, 1).toUpperCase() + showName.substring(1);
	 	        	entries[x+1] = showName;
	 	        	// The free version locks each effect except the first and the last two: with 6
	 	        	// effects, indexes 1 to 3 are starred.
	 	        	if(FlagWallpaperApp.isFreeVersion(this)){
	                    if(x!=0) {
                            if (x != effectNames.length - 2 && x != effectNames.length - 1) {
                                entries[x + 1] = "\u2605" + entries[x + 1];
                                entryValues[x + 1] = "";
                            }
                        }
	 	        	}
				}
	 		    listPref.setEntries(entries);
	 		    listPref.setEntryValues(entryValues);
	 		}
	 		else{
	 			generalPref=(PreferenceCategory)findPreference("sceneoptions");
	 			generalPref.removePreference(listPref);
	 		}

	 		listPref = (ListPreference)findPreference( "keyflagtexturetype" );
			// The texture list needs at least two textures and has no None entry, so entry x
			// matches textureNames[x].
			if(textureNames!=null && textureNames.length>1){
				listPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						boolean valid = ((String)newValue).length() > 0;
						if(!valid){
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+baseAppPackage));
							showDialog(Settings.this, getString(R.string.donatedownload), intent, true, false);
						}
                        else{
                            CheckBoxPreference flagPref = (CheckBoxPreference)findPreference("keyflagcustom");
                            flagPref.setChecked(false);
                        }
						return valid;
					}});
	 		    String[] entries = new String[textureNames.length];
	 		    String[] entryValues = new String[textureNames.length];	 		    
                for(int x = 0;x<textureNames.length;x++){
	 		    	entryValues[x] = textureNames[x];
	 		    	int periodIndex =	textureNames[x].lastIndexOf(".");
	 		    	String showName = textureNames[x].substring(0,periodIndex);
	 		    	// Under 100 textures the prefix up to the first underscore is dropped; larger
	 		    	// sets keep the full base name.
	 		    	if(textureNames.length< 100){
		 		    	int index = (showName.indexOf("_")+1);
		 		    	showName = showName.substring(index);
	 		    	}
	 		    	showName = showName.replace("_"," ");
	 	        	showName = showName.substring(0, 1).toUpperCase() + showName.substring(1);
	 	        	entries[x] = showName;
	 	        	
	 	        	// lock all but the first texture in the free version
	 	        	if(FlagWallpaperApp.isFreeVersion(this)){
	 	        		// The lock is skipped when flag.txt exists or there are 100 or more
	 	        		// textures.
	 	        		if( x>0 && textureNames.length < 100 && !flagTxtFound){
         		            entries[x] = "\u2605"+entries[x];
                            entryValues[x] = "";
	 	        		}
	 	        	}
				}
	 		    listPref.setEntries(entries);
	 		    listPref.setEntryValues(entryValues);
			}
			else{
				generalPref=(PreferenceCategory)findPreference("flagoptions");
				generalPref.removePreference(listPref);				
			}

			
	 		listPref = (ListPreference)findPreference( "keyflagtextureaddon" );
			// With no add-on assets the list is removed; otherwise it gets None ("-") plus add-ons
			// named like backgrounds, none of them locked here.
			if(addonNames==null || addonNames.length==0){
				generalPref=(PreferenceCategory)findPreference("flagoptions");
				generalPref.removePreference(listPref);				
			}
			else{
                listPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean valid = ((String) newValue).length() > 0;
                        if (!valid) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + baseAppPackage));
                            showDialog(Settings.this, getString(R.string.donatedownload), intent, true, false);
                        }
                        return valid;
                    }
                });
                String[] entries = new String[addonNames.length + 1];
                String[] entryValues = new String[addonNames.length + 1];
                entries[0] = "None";
                entryValues[0] = "-";
                for(int i=0;i<addonNames.length;i++) {
                    entryValues[i + 1] = addonNames[i];
                    int periodIndex = addonNames[i].lastIndexOf(".");
                    int underscoreIndex = addonNames[i].substring(0, periodIndex).indexOf("_");
                    String showName = addonNames[i].substring(0, periodIndex)
                            .substring(underscoreIndex + 1).replace("_", " ");
                    showName = showName.substring(0, 1).toUpperCase() + showName.substring(1);
                    entries[i + 1] = showName;
                }
                listPref.setEntries(entries);
                listPref.setEntryValues(entryValues);
            }
			
	 		// If any automatic wind source (battery, finger, shake or blow) is stored on, the
	 		// manual wind sliders start disabled.
	 		boolean autoWind = getPreferenceManager().getSharedPreferences().getBoolean("keybatteryoption", false);
	 		if(!autoWind)
	 			autoWind = getPreferenceManager().getSharedPreferences().getBoolean("keyfingeroption", false);    		
	 		if(!autoWind)
	 			autoWind = getPreferenceManager().getSharedPreferences().getBoolean("keyshakeoption", false);    		
	 		if(!autoWind)
	 			autoWind = getPreferenceManager().getSharedPreferences().getBoolean("keyblowoption", false);    		

	 		setWindEnabled(!autoWind);
	        try {
	        	// Errors from the promo section are ignored so the rest of setup continues.
	        	loadPromoApps();
	        } catch (Exception e) {}                
	        disableUnavailablePrefs();
            adHelper = new AdManager(this);
            adView = adHelper.setupBanner((FrameLayout)findViewById(R.id.ad_view_container), this);
            // initialized stays false unless autoopen is "1" (music flow, 1003) or "2" (flag photo
            // flow, 1002).
            initialized = false;
            Intent intent = getIntent();
            String value = intent.getStringExtra("autoopen");
            if("1".equals(value)) {
                checkStoragePermission(1003);
            }
            else if("2".equals(value)){
                checkStoragePermission(1002);
            }
            else{
                return;
            }
            initialized = true;
	}
	/**
	 * Releases the banner and detaches the preference listener registered in onCreate.
	 */
	@Override
	protected void onDestroy() {
		if(adView!=null)
            adView.destroy();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	/**
	 * Pauses the banner and stops the label animation until onResume posts it again.
	 */
	@Override
	protected void onPause() {
		if(adView!=null)
            adView.pause();
		   if(animButton!=null)
			   handler.removeCallbacks(animRunnable);
	       super.onPause();
	}
	
	/**
	 * Reads ad/ad.ini and adds one icon preference per index 0, 1, 2 and so on while ad.title.N,
	 * ad.url.N and an icon bitmap under ad/ all exist; the first gap ends the list. A click opens
	 * the URL. With no entries, including a missing file, the whole promo category is removed from
	 * the main screen.
	 */
	private void loadPromoApps(){
		AssetManager assets = getAssets();
		InputStream in = null;
		PreferenceCategory generalPref=(PreferenceCategory)findPreference("promoteapp");				
		generalPref.setTitle("Acme Studio Recommended App");
		int count = 0;
		try{
			in = assets.open("ad/ad.ini");
			Properties props = new Properties();
			props.load( in );
			while(true){
				final String title = props.getProperty("ad.title."+ count);
				final String url = props.getProperty("ad.url."+count);
				String icon = props.getProperty("ad.icon."+count);
				Bitmap bmp = loadAssetBitmap(Settings.this,"ad/"+icon);
				if(title==null || url==null || bmp==null){
                    break;
                }
				
				IconPreference pref = new IconPreference(this);
				pref.setTitle(title);
				pref.setIcon(new BitmapDrawable(bmp));				
				pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));		
			    		return true;
					}
				});
				generalPref.addPreference(pref);
				
				count++;
			}
		}
		catch(Exception ex){
		}
		finally	{
			try{
				in.close();
			}
			catch(Exception exx){}
			PreferenceScreen mainPref=(PreferenceScreen)findPreference("prefmain");
			if(count==0)			
				mainPref.removePreference(generalPref);
		}	
	}
	/**
	 * Same keep-or-replace dialog as for the flag, with a 256x256 preview of bg.jpg; replacing, or
	 * having no bg.jpg, goes through the storage check with 1001 to pickBackground.
	 */
	private void showBackgroundDialog(){
		if(new File(bgPath).exists()){
			final Dialog dlg = new Dialog(Settings.this);
	    		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    	dlg.setContentView(R.layout.customimage_dialog);
		    	ImageView preview = (ImageView)dlg.findViewById(R.id.preview);
		    	Bitmap bmp = scaleBitmap(
		    			    BitmapFactory.decodeFile(bgPath),256,256);
		    	preview.setImageBitmap(bmp);
		    	Button bt = (Button)dlg.findViewById(R.id.butusecurrent);
		    	bt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}
				});
		    	bt = (Button)dlg.findViewById(R.id.butcreatenew);
		    	bt.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						dlg.dismiss();
						checkStoragePermission(1001);
					}
				});
			    dlg.setCancelable(false);
			    dlg.show();
		}
		else{
			checkStoragePermission(1001);
		}
	}

    /**
     * Granted storage requests go on to the background, flag photo or music picker by code; a
     * granted microphone needs nothing more. A denial unchecks the checkbox that started the flow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Preference pref = null;
        switch (requestCode) {
            case 1001: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickBackground();
                }
                else
                    pref = findPreference("keycustombackground");

                break;
            }
            case 1002: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFlagPhoto();
                }
                else
                    pref = findPreference("keyflagcustom");

                break;
            }
            case 1003: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickMusic();
                }
                else
                    pref = findPreference("keymusicon");

                break;
            }
            case 1004: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                else
                    pref = findPreference("keyblowoption");

                break;
            }
        }
        if(pref!=null){
            ((CheckBoxPreference) pref).setChecked(false);
        }
    }

    /**
     * OK on the rationale goes on to the real permission request with the same code.
     */
    private void showPermissionRationale(String title,String message, final String perm,final int reqCode)
        {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Settings.this);
            alertBuilder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermission(perm, reqCode);
                        }
                    });
            AlertDialog alert = alertBuilder.create();
            alert.show();
        }
    private void requestPermission(String perm,int reqcode){
        ActivityCompat.requestPermissions(this, new String[]{perm}, reqcode);
    }
    /**
     * With READ_EXTERNAL_STORAGE already granted the picker for reqcode starts at once; otherwise
     * the request, after a rationale when due, returns through onRequestPermissionsResult with the
     * same code, which starts the picker there.
     */
    private void checkStoragePermission(int reqcode)
    {

        if (ContextCompat.checkSelfPermission(Settings.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Settings.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showPermissionRationale("Permission Needed","Permission require to access phone storage.",
                        Manifest.permission.READ_EXTERNAL_STORAGE, reqcode);
            } else
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, reqcode);
        } else {
            if(reqcode==1001){
                pickBackground();
            }
            else if(reqcode==1003){
                pickMusic();
            }
            else if(reqcode==1002){
                pickFlagPhoto();
            }
        }
    }
	
	/**
	 * Restarts the label animation, unchecks keyflagdraw when the drawing file is gone, resumes
	 * the banner and shows the changelog for a new version.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        if(animButton!=null)
            handler.postDelayed(animRunnable, 100);
		if(!new File(drawFlagPath).exists()){
			CheckBoxPreference pref = ( CheckBoxPreference )findPreference(  "keyflagdraw" );
			pref.setChecked(false);
		}
		if(adView!=null)
            adView.resume();
		showChangelog(true);
	}
	/**
	 * Non-free versions tie the battery option to the sensors: turning it on disables them and the
	 * manual wind sliders. Any sensor source switches the sliders off while on. The listed
	 * appearance keys raise LWPService2.prefsChanged; other keys are ignored here.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		log ("Settings:onrefchanged, key="+key);
		if("keybatteryoption".equals(key)){
			boolean check = sharedPreferences.getBoolean("keybatteryoption", false);
			if(!FlagWallpaperApp.isFreeVersion(this)){
				setSensorOptionsEnabled(check);
				setWindEnabled(!check);
			}
		}else if("keyfingeroption".equals(key) || "keyshakeoption".equals(key)
				|| "keyblowoption".equals(key)){
			// All three are re-read, so turning one off keeps the sliders disabled while another
			// is still on.
			boolean check = sharedPreferences.getBoolean("keyfingeroption", false);
			check = check || sharedPreferences.getBoolean("keyshakeoption",false);
			check = check || sharedPreferences.getBoolean("keyblowoption", false);
			setWindEnabled(!check);
		}else if("keyflagtexturetype".equals(key)			
				|| "keyopacitylevel2".equals(key)
				|| "keyflagtorn".equals(key)
				|| "keycustombackground".equals(key)
				|| "keyflagcustom".equals(key)
				|| "keyflagdraw".equals(key)
                || "keytextsize".equals(key)
                || "keytextcolor".equals(key)
                || "keytextbordercolor".equals(key)
                || "keytextshadowcolor".equals(key)
                || "keytextcontent".equals(key)){
			LWPService2.prefsChanged = true;
		}
	}
}

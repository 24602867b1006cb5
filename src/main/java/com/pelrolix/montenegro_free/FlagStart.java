/*
 * Start screen: an intro with a pulsing logo and a loading percentage waits until the interstitial
 * ad has loaded or the wait gives up, then reveals four menu buttons. Every button first checks
 * for a loaded interstitial and, if there is one, swaps in a temporary ad listener that restores
 * the old one and launches the target only when the ad closes. onCreate loads preferences and may
 * force English before inflating the layout, then wires buttons, creates AdManager and finally
 * starts loading, which needs both the manager and the views.
 */
package com.pelrolix.montenegro_free;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FlagStart extends Activity {

	LinearLayout menuLayout;
	LinearLayout introLayout;
	/**
	 * Set only by showMenu; it keeps the reveal animations from running a second time.
	 */
	boolean menuShown;
	/**
	 * Set after a button has launched something, including when the launch waits for an ad to
	 * close.
	 */
	boolean launched;
	AdView bannerAd;
	AdManager adManager;

	private void openOptions() {
		Settings.log("promptForDIY() !!!!!!!!!!!!!");
		Intent intent=new Intent(this, OptionActivity.class);
		startActivity(intent);
	}
	
	/**
	 * This guard makes the reveal run once, even if openMenu is reached more than once.
	 */
	private void showMenu() {
		if (menuShown)
			return;
		menuLayout.setVisibility(View.VISIBLE);
		introLayout.setVisibility(View.GONE);
		
		
		// Durations of 500, 600, 700 and 900 ms make the buttons arrive one after another.
		Animation ani=AnimationUtils.loadAnimation(this, R.anim.menu_in);
		ani.setDuration(500);
		((Button) findViewById(R.id.but_wall)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.but_wall)).startAnimation(ani);
		
		ani=AnimationUtils.loadAnimation(this, R.anim.menu_in);
		ani.setDuration(600);
		((Button) findViewById(R.id.but_app)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.but_app)).startAnimation(ani);
		
		ani=AnimationUtils.loadAnimation(this, R.anim.menu_in);
		ani.setDuration(700);
		((Button) findViewById(R.id.but_setting)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.but_setting)).startAnimation(ani);
		
		ani=AnimationUtils.loadAnimation(this, R.anim.menu_in);
		ani.setDuration(900);
		((Button) findViewById(R.id.but_allflag)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.but_allflag)).startAnimation(ani);
		
		menuShown=true;
	}

	/**
	 * Written by the timer thread and read by the runnables it posts, so the percentage shown may
	 * lag a step behind the counter.
	 */
	int loadingProgress;
	
    public void startLoading() 
    {  
    	final ImageView logo = (ImageView) findViewById(R.id.logo);
         
    	// The logo fades in over a second and back out, forever, until the intro box is hidden.
    	Animation animation = new AlphaAnimation(0, 1);
	        animation.setDuration(1000);
	        animation.setStartOffset(20);
	        animation.setRepeatMode(Animation.REVERSE);
	        animation.setRepeatCount(Animation.INFINITE);
	        logo.startAnimation(animation);
	        
		// Reaching the else branch means interstitial is non-null and not yet loaded, so the
		// loop's null check always passes there.
		final InterstitialAd interstitial=adManager.getInterstitial();
	        
	    	// With no interstitial, or one already loaded, the menu opens at once and no timer
	    	// thread starts.
	    	if (interstitial==null || interstitial.isLoaded())
	    		openMenu();
	    	else
	    	new Timer().schedule(new TimerTask() {
	        // This runs on a timer thread. It polls at most 100 times at 100 ms, about 10 s. It
	        // leaves early when the ad is not loading, or after 15 ticks (about 1.5 s) if adManager
	        // reports it is not loading.
	        public void run() {
	        	loadingProgress=0;
	    		final TextView tv=(TextView) findViewById(R.id.loading);
				long t0=System.currentTimeMillis();
	    		while (loadingProgress<100) {
	    			if (interstitial!=null && !interstitial.isLoading())
	    				break;
	    			FlagStart.this.runOnUiThread(new Runnable() {
	    				@Override
	    				public void run() {
	    			// findViewById ran on the timer thread, but setText is posted to the UI
	    			// thread.
	    			tv.setText(loadingProgress+"%");
	    				}
	    			});
	    			++loadingProgress;
	    			
	    			//failed to load advertizement within 1.5 secs ?
	    			if (loadingProgress>15) {
	    				if (!adManager.isAdLoading())
	    					break;
	    			}
	    			
	    			try {
	    				Thread.sleep(100);
	    			} catch (Exception ex) {
	    			}
	    		}
	    		// openMenu changes views, so it goes back to the UI thread.
	    		FlagStart.this.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
	    				openMenu();
    				}
    			});
	    		Log.i("alwp_flag3d", "loading thread exiting...");
	        }
	}, 0);
    	 
    }
	
	public void setupButtons() {
		((Button) findViewById(R.id.but_wall)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					
					// From Jelly Bean on, the live wallpaper preview for LWPService2 opens
					// directly; older systems get a help dialog that leads to the wallpaper
					// chooser.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						final Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
						String packageName = LWPService2.class.getPackage().getName();
						String canonicalName = LWPService2.class.getCanonicalName();
						intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,new ComponentName(packageName, canonicalName));
						
						final InterstitialAd interstitial=adManager.getInterstitial();
						if (interstitial!=null && interstitial.isLoaded()) {
							final AdListener oldListener=interstitial.getAdListener();
							// The current listener is kept in oldListener and restored when the ad
							// closes, and only then does the next step run.
							interstitial.setAdListener(new AdListener() {
								/**
								 * Called when the interstitial ad is closed.
								 */
								public void onAdClosed() {
									super.onAdClosed();
									Log.i("alwp_flag3d", "INTERSTITAL_AD onAdClosed()");
									interstitial.setAdListener(oldListener);
									startActivity(intent);
								}
							});
							adManager.showInterstitial(true);
						} else
							startActivity(intent);
						// Set straight away, even when the wallpaper screen opens only after the
						// ad closes.
						launched=true;
					} else {
						
						Settings.showDialog(FlagStart.this, getString(R.string.setlwphelp)+" "+getString(R.string.app_name), new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), true, true);
					}
				} catch (Exception ex) {
					// If building the preview intent throws, the chooser dialog is shown instead;
					// if that also throws, an error dialog with no intent is shown.
					try {
					Settings.showDialog(FlagStart.this, getString(R.string.setlwphelp)+" "+getString(R.string.app_name), new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), true, true);
					} catch (Exception ex2) {
					Settings.showDialog(FlagStart.this, getString(R.string.lwperror), null, false, false);
					}
					
				}
			}
		});

		((Button) findViewById(R.id.but_app)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FlagStart.this, Flag3D.class);

				final InterstitialAd interstitial=adManager.getInterstitial();
				// When an ad is loaded, options open only after the ad is closed. Otherwise they open
				// immediately.
				if (interstitial!=null && interstitial.isLoaded()) {
					// Restoring oldListener on close stops this one-off callback from firing again
					// on a later ad.
					final AdListener oldListener=interstitial.getAdListener();
					interstitial.setAdListener(new AdListener() {
						/**
						 * Called when the interstitial ad is closed.
						 */
						public void onAdClosed() {
							super.onAdClosed();
							Log.i("alwp_flag3d", "INTERSTITAL_AD onAdClosed()");
							interstitial.setAdListener(oldListener);
							openOptions();
						}
					});

					adManager.showInterstitial(true);
					return;
				}
				// With no interstitial, showInterstitial(true) is still called, and then the
				// options open anyway.
				if (interstitial==null)
					adManager.showInterstitial(true);
				
					openOptions();
			}
		});

		((Button) findViewById(R.id.but_setting)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as the wallpaper button, launching the settings screen directly or
				// after the ad closes.
				Intent intent = new Intent(FlagStart.this, Settings.class);
				final InterstitialAd interstitial=adManager.getInterstitial();
				if (interstitial!=null && interstitial.isLoaded()) {
					final AdListener oldListener=interstitial.getAdListener();
					interstitial.setAdListener(new AdListener() {
						/**
						 * Called when the interstitial ad is closed.
						 */
						public void onAdClosed() {
							super.onAdClosed();
							Log.i("alwp_flag3d", "INTERSTITAL_AD onAdClosed()");
							interstitial.setAdListener(oldListener);
							startActivity(intent);
						}
					});

					adManager.showInterstitial(true);
				} else {
				
				if (interstitial==null)
					adManager.showInterstitial(true);
				
				startActivity(intent);
				}
				launched=true;
			}
		});
		
		((Button) findViewById(R.id.but_allflag)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow again for the list of other flags.
				Intent intent = new Intent(FlagStart.this, FlagListPref.class);
				final InterstitialAd interstitial=adManager.getInterstitial();
				if (interstitial!=null && interstitial.isLoaded()) {
					final AdListener oldListener=interstitial.getAdListener();
					interstitial.setAdListener(new AdListener() {
						/**
						 * Called when the interstitial ad is closed.
						 */
						public void onAdClosed() {
							super.onAdClosed();
							Log.i("alwp_flag3d", "INTERSTITAL_AD onAdClosed()");
							interstitial.setAdListener(oldListener);
							startActivity(intent);
						}
					});

					
					adManager.showInterstitial(true);
				} else {
				
				if (interstitial==null)
					adManager.showInterstitial(true);
				
				startActivity(intent);
				}
				
				launched=true;
			}
		});

		TextView title = (TextView) findViewById(R.id.title);
		// The no-argument toUpperCase uses the default locale.
		title.setText(title.getText().toString().toUpperCase());
	}
	
	/**
	 * Reached either straight from startLoading or from the timer thread through runOnUiThread, so
	 * it always runs on the UI thread.
	 */
	public void openMenu() {
		Log.i("alwp_flag3d", "openMenu() called.");
		TextView tv=(TextView) findViewById(R.id.loading);
		tv.setText("100%");
		showMenu();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, so the fullscreen setup runs
		// first.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().clearFlags(
				android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		// With readAgain false, default values are written only the first time; loadPreferences
		// then reads the same preferences file.
		PreferenceManager.setDefaultValues(this, "alwp_flag3d.24122018",MODE_PRIVATE, R.xml.flagpref, false);
		SharedPreferences prefs = getSharedPreferences("alwp_flag3d.24122018", MODE_PRIVATE);
		Settings.loadPreferences(prefs, FlagStart.this, null);
		
		// The locale is switched before setContentView, so the layout inflates with English
		// strings when the language option is off.
		if (!Settings.languageOption) {
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.locale = new Locale("en");
			res.updateConfiguration(conf, dm);
		}

		setContentView(R.layout.flagstart);
		menuShown=false;
		setupButtons();

		// The banner is set up after setContentView, because it needs the inflated ad container.
		adManager=new AdManager(this, true);
		bannerAd=adManager.setupBanner((FrameLayout)findViewById(R.id.ad_view_container), this);
		
		menuLayout=(LinearLayout)findViewById(R.id.menu);
		introLayout=(LinearLayout)findViewById(R.id.introbox);

		// Runs last because it reads adManager and can call openMenu, which needs menuLayout and
		// introLayout to be set.
		startLoading();
	}
	

	@Override
	public void onDestroy() {
		// Destroying the banner before super.onDestroy frees it while the activity is still in
		// place; pause and resume below follow the activity in the same way.
		if (bannerAd!=null)
			bannerAd.destroy(); 
		super.onDestroy();
	
	}

	@Override
	public void onPause() {
		if (bannerAd!=null) 
			bannerAd.pause(); 
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (bannerAd!=null) 
			bannerAd.resume();
	}

}

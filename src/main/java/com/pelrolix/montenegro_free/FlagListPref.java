/*
 * Shows a list of other flag apps, read from an asset text file, as preferences under one added
 * category. Each line has the form suffix=Name; tapping an entry builds a market store link from
 * this app's package name and asks for confirmation before opening it. A banner ad set up after
 * the list is paused, resumed and destroyed along with the activity.
 */
package com.pelrolix.montenegro_free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FlagListPref extends PreferenceActivity {
	AdManager adManager;
	/**
	 * May be null, so every lifecycle method checks it before using it.
	 */
	private AdView bannerAd;

	/**
	 * pkg is a full URI, parsed and opened with ACTION_VIEW only on OK; name is shown in brackets
	 * in the message, and cancel does nothing.
	 */
	private void showDownloadDialog(String name, final String pkg) {
        AlertDialog dlg=new AlertDialog.Builder(this)
        .setMessage(getString(R.string.downloadwarn2) + " ["+name+"]")
        .setTitle(R.string.download)
        .setCancelable(true)
        .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
        		startActivity(new Intent(Intent.ACTION_VIEW, Uri
        				.parse(pkg)));
            }
        })
        .setNegativeButton(android.R.string.cancel,
             new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                 }
        }).create();
       
       dlg.show();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.flaglistpref);

		setContentView(R.layout.moreflag);

		// Entries are added to this category rather than to the root, so they appear under its
		// title.
		PreferenceScreen root = (PreferenceScreen) findPreference("flaglistpref");
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(R.string.moreotherflag);
		root.addPreference(category);

		AssetManager assetMgr = this.getAssets();
		InputStream is = null;
		BufferedReader in = null;
		try {
		    is = assetMgr.open("morelist/country/pkglist.txt");
		    in = new BufferedReader(new InputStreamReader(is));
			while (true) {
				final String line = in.readLine();
				if (line == null)
					break;
				// Splits at the first "=", so "serbia=Serbia" gives pkg "serbia" and title "Serbia
				// Flag". A line with no "=" gives -1 and substring throws, which ends the loop but
				// keeps the entries added so far.
				int pos = line.indexOf("=");
				final String pkg=line.substring(0, pos);
				final String name=line.substring(pos+1);
				final Preference preference = new Preference(this);
				preference.setTitle(name + " Flag");
				category.addPreference(preference);
				preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						// The store id replaces the last segment of this package name with the
						// suffix and appends "_free". For example, "serbia=Serbia" becomes
						// com.pelrolix.serbia_free.
						String thisPackage = FlagListPref.this.getPackageName();
						int pos=thisPackage.lastIndexOf(".");
						String fullPkg = thisPackage.substring(0, pos) + "." + pkg;
						fullPkg = fullPkg + "_free";
						showDownloadDialog(name + " Flag", "market://details?id="+fullPkg);
						// Returning false leaves the click to any default preference handling
						// after the dialog is shown.
						return false;
					}
				});
			}

		} catch (Exception ex) {
		} finally {
			// Each stream is closed in its own try, so a failure or a null reader does not stop
			// the other close.
			try {
				in.close();
			} catch (Exception ex) {
			}
			try {
				is.close();
			} catch (Exception ex) {
			}
		}

		adManager=new AdManager(this);
		// Set up after the list is built, so a failure reading the asset still leaves the ad in
		// place.
		bannerAd=adManager.setupBanner((FrameLayout)findViewById(R.id.ad_view_container), this);
		
	}

    @Override
    protected void onDestroy() {
        if (bannerAd!=null)
            bannerAd.destroy(); 
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (bannerAd!=null) 
        	bannerAd.pause(); 
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    	if (bannerAd!=null) 
    		bannerAd.resume();
    }

}

// Stand-in for the banner view of Google Mobile Ads (not served by any registry here). It never
// fills: the view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class h extends FrameLayout {

	public h(Context context) {
		super(context);
	}

	/** destroy */
	public void a() {
	}

	/** pause */
	public void c() {
	}

	/** resume */
	public void d() {
	}
}

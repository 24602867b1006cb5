// Stand-in for the banner view of Google Mobile Ads (not served by any registry here). It never
// fills: the view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context) {
		super(context);
	}

	public void destroy() {
	}

	public void pause() {
	}

	public void resume() {
	}
}

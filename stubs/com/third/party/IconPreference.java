// Stand-in for the third-party IconPreference (not served by any registry here): a plain
// preference that shows the icon given to setIcon beside its title.
package com.third.party;

import android.content.Context;
import android.preference.Preference;

public class IconPreference extends Preference {

	public IconPreference(Context context) {
		super(context);
	}
}

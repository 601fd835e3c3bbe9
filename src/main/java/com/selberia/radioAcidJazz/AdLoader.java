package com.selberia.radioAcidJazz;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the ad service: no ads are loaded; the ad slot is left empty and hidden.
 */
public class AdLoader {

	public static void show(Activity activity, LinearLayout adSlot) {
		adSlot.removeAllViews();
		adSlot.setVisibility(View.GONE);
	}

	/** Nothing to resume: the stand-in holds no ad. */
	public static void resume() {
	}
}

/*
 * Stand-in for the ad service's view helper: a plain stand-in that shows no ad. The real ad
 * service is not rebuilt here.
 */
package com.telsatia.mpull;

import android.app.Activity;

public class AdsView {

	public static void createAdWhirl(Activity activity) {
	}

	public static void createQWAd(Activity activity) {
	}
}

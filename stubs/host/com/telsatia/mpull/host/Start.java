/*
 * The start (`bash stubs/start`): runs the app in its host, Robolectric, with the stand-ins of
 * Host set up and a few songs on the SD card. It launches the activity that the manifest names
 * MAIN/LAUNCHER (the first in its order, or the one whose class name ends with the first argument), prints the
 * screen's title and the texts of its views, and exits 0.
 */
package com.telsatia.mpull.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		// a property, since the run below loads this class again in Robolectric's sandbox
		System.setProperty("start.activity", args.length > 0 ? args[0] : "");
		Result result = new JUnitCore().run(Start.class);
		if (!result.wasSuccessful()) {
			System.out.println(result.getFailures().get(0).getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Host.setUp();
		Host.seed(ctx);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
		String name = null;
		// in the manifest's order: the first launcher activity, or the one asked for
		for (ActivityInfo ai : ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
				PackageManager.GET_ACTIVITIES).activities) {
			for (ResolveInfo ri : ctx.getPackageManager().queryIntentActivities(main, 0)) {
				if (name == null && ri.activityInfo.name.equals(ai.name) && ai.name.endsWith(System.getProperty("start.activity", ""))) {
					name = ai.name;
				}
			}
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
		Activity activity = Robolectric.buildActivity(cls, main.setClassName(ctx, name)).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("Screen: " + activity.getTitle());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

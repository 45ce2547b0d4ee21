/*
 * Looks up the header bar's title, back button and progress views once from an activity, then
 * drives them. The activity must already have set a layout holding these ids before the
 * constructor runs, since each lookup happens there.
 */
package com.telsatia.mpull.utils;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.telsatia.mpull.R;

/** Drives the header_bar views: its title, back button and loading spinner. */
public class HeaderViewHelper {

	private final TextView mTitle;
	private final View mBack;
	private final View mProgress;

	public HeaderViewHelper(Activity activity) {
		mTitle = (TextView) activity.findViewById(R.id.ViewTitle);
		mBack = activity.findViewById(R.id.BackBtn);
		mProgress = activity.findViewById(R.id.LoadingProg);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setOnClickListener(View.OnClickListener l) {
		mBack.setOnClickListener(l);
	}

	public void showProgress() {
		mProgress.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		// GONE rather than invisible, so the spinner takes no room while idle.
		mProgress.setVisibility(View.GONE);
	}
}

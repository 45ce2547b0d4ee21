/*
 * Stand-in for the ringtone editor: a plain screen that shows the file it was given. A full audio
 * editor would outgrow its one caller, SongsActivity's Edit action.
 */
package com.telsatia.mpull.editor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class RingdroidEditActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView file = new TextView(this);
		file.setText(String.valueOf(getIntent().getData()));
		setContentView(file);
	}
}

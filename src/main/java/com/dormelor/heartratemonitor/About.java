/*
 * Shows the about layout as a fixed screen; it keeps no state and starts no other activity.
 */
package com.dormelor.heartratemonitor;

import android.app.Activity;
import android.os.Bundle;

/**
 * Says what the app is and how it measures.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}

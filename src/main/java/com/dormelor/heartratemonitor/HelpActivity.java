/*
 * Gates the app on the disclaimer flag in shared preferences. With no accepted flag it starts the
 * disclaimer screen and closes itself. Otherwise it shows the help layout, whose Measure handler
 * opens the monitor and closes help.
 */
package com.dormelor.heartratemonitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher. Opens the disclaimer until it has been accepted, then says how to measure.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!getSharedPreferences(DisclaimerActivity.PREF_NAME, 0).getBoolean(
				DisclaimerActivity.DISCLAIMER, false)) {
			startActivity(new Intent(this, DisclaimerActivity.class));
			finish();
			// Returning here skips setContentView, so a launcher that is already finishing never
			// inflates the help layout.
			return;
		}
		setContentView(R.layout.help);
	}

	/**
	 * Called by the Measure button. Finishing here means back from the monitor does not come back
	 * to help.
	 */
	public void onMonitor(View view) {
		startActivity(new Intent(this, HeartRateMonitor.class));
		finish();
	}
}

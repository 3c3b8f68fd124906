/*
 * Shows the disclaimer screen and records the user's choice. Accepting stores true under the
 * "disclaimer" key in the "heartrate" preferences, then opens the help screen and closes this one.
 * Cancelling only closes the screen.
 */
package com.dormelor.heartratemonitor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class DisclaimerActivity extends Activity {

	static final String PREF_NAME = "heartrate";
	static final String DISCLAIMER = "disclaimer";
	private TextView textView7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.desclaimer);

		textView7 = (TextView) findViewById(R.id.textView7);
		// LinkMovementMethod makes the links in this text respond to taps.
		textView7.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void onCancel(View view){
		this.finish();
	}
	
	public void onAccept(View view){
		// update preferences
		SharedPreferences.Editor settings = this.getSharedPreferences(
				PREF_NAME, 0).edit();
		settings.putBoolean(DISCLAIMER, true);
		// commit writes synchronously, so the flag is saved before the help screen starts.
		settings.commit();
		// start help activity
		Intent i = new Intent(this, HelpActivity.class);
		startActivity(i);
		this.finish();
	}
}

/*
 * Receives the rate as the "heart_rate" string extra and shows it. Store saves the rate with the
 * typed name and the current minute, then opens History and closes. Share hands a plain-text
 * message to the system chooser and stays open.
 */
package com.dormelor.heartratemonitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows a measured rate, stores it under a name or shares it as text.
 */
public class Sharing extends Activity {

	private String heartRate;
	private EditText name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharing);
		// The rate stays text throughout, so it is never parsed; a missing extra gives null.
		heartRate = getIntent().getStringExtra("heart_rate");
		((TextView) findViewById(R.id.rate)).setText(heartRate);
		name = (EditText) findViewById(R.id.name);
	}

	public void onStore(View view) {
		// The pattern gives text like yyyy-MM-dd HH:mm in the default time zone, which is the form
		// History shows.
		String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		new DatabaseStore(this).addEntry(name.getText().toString(), heartRate, dateTime);
		startActivity(new Intent(this, History.class));
		finish();
	}

	public void onShare(View view) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, "My heart rate is " + heartRate + " bpm");
		// The chooser asks the user which app to use each time, rather than using a default app.
		startActivity(Intent.createChooser(send, "Share"));
	}
}

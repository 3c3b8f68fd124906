package com.dormelor.heartratemonitor;

import android.app.Activity;
import android.content.Intent;

/**
 * Runs once after FrameCallback's 4 s delay. It opens Sharing with the current beatsAvg as the
 * heart_rate extra, then finishes the activity held in HeartRateMonitor.context.
 */
class ShareLauncher implements Runnable {
	final FrameCallback callback;

	ShareLauncher(FrameCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		Intent intent = new Intent(HeartRateMonitor.context,
				Sharing.class);
		intent.putExtra("heart_rate",
				String.valueOf(HeartRateMonitor.beatsAvg));
		HeartRateMonitor.context.startActivity(intent);
		Activity myAct = (Activity) HeartRateMonitor.context;
		myAct.finish();
	}
}

/*
 * Turns each camera preview frame into a pulse reading based on the frame's red brightness
 * average. A frame below the rolling average of recent frames moves the state to RED, counting a
 * beat if the state was GREEN. A frame above that average moves the state to GREEN. Once the
 * window since startTime reaches 7 s, the beat count becomes a per-minute rate kept in a
 * three-slot buffer, and a steady average is shown and later passed to Sharing. All of this state
 * lives in HeartRateMonitor's static fields.
 */
package com.dormelor.heartratemonitor;

import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;

class FrameCallback implements Camera.PreviewCallback {
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (data == null)
			throw new NullPointerException();
		Camera.Size size = cam.getParameters().getPreviewSize();
		if (size == null)
			throw new NullPointerException();
		// The flag lets one frame in at a time and drops any frame that arrives meanwhile. Every
		// return below clears it so the next frame can enter.
		if (!HeartRateMonitor.processing.compareAndSet(false, true))
			return;
		int width = size.width;
		int height = size.height;

		int imgAvg = ImageProcessing.decodeYUV420SPtoRedAvg(data.clone(),
				height, width);
		Log.i("HeartRateMonitor", "imgAvg=" + imgAvg);

		// An average at either end of the range is dropped before it reaches the buffer or the
		// beat logic.
		if (imgAvg == 0 || imgAvg == 255) {
			HeartRateMonitor.processing.set(false);
			return;
		}
		int averageArrayAvg = 0;
		int averageArrayCnt = 0;
		for (int i = 0; i < HeartRateMonitor.averageArray.length; i++) {
			if (HeartRateMonitor.averageArray[i] > 0) {
				averageArrayAvg += HeartRateMonitor.averageArray[i];
				averageArrayCnt++;
			}
		}
		// Empty slots (0) are skipped. For example, {0, 0, 120, 124} gives 244 / 2 = 122, and a
		// frame of 118 then turns RED. With no samples the average is 0.
		int rollingAverage = (averageArrayCnt > 0) ? (averageArrayAvg / averageArrayCnt)
				: 0;
		HeartRateMonitor.TYPE newType = HeartRateMonitor.currentType;
		if (imgAvg < rollingAverage) {
			newType = HeartRateMonitor.TYPE.RED;
			if (newType != HeartRateMonitor.currentType) {
				// Only a GREEN-to-RED change counts a beat, so consecutive RED frames add nothing.
				HeartRateMonitor.beats++;

			}
		} else if (imgAvg > rollingAverage) {
			newType = HeartRateMonitor.TYPE.GREEN;
		}

		// Wrap around the rolling average buffer of 4 samples
		if (HeartRateMonitor.averageIndex == HeartRateMonitor.averageArray.length)
			HeartRateMonitor.averageIndex = 0;
		// The frame is stored after the comparison, so it is judged only against earlier frames.
		HeartRateMonitor.averageArray[HeartRateMonitor.averageIndex] = imgAvg;
		HeartRateMonitor.averageIndex++;

		// Transitioned from one state to another
		if (newType != HeartRateMonitor.currentType) {
			HeartRateMonitor.currentType = newType;

		}

		long endTime = System.currentTimeMillis();
		double totalTimeInSecs = (endTime - HeartRateMonitor.startTime) / 1000d;
		// Example: 9 beats over 7.2 s give 1.25 per second, which is 75 per minute.
		if (totalTimeInSecs >= 7) {
			double bps = (HeartRateMonitor.beats / totalTimeInSecs);
			int dpm = (int) (bps * 60d);
			// An out-of-range rate restarts the window and leaves the rate buffer untouched.
			// Because the rate stored below is at least 30, the division at the average always has
			// a nonzero count.
			if (dpm < 30 || dpm > 180) {
				HeartRateMonitor.startTime = System.currentTimeMillis();
				HeartRateMonitor.beats = 0;
				HeartRateMonitor.processing.set(false);
				return;
			}

			// Wrap around the beats buffer of 3 samples
			if (HeartRateMonitor.beatsIndex == HeartRateMonitor.beatsArray.length)
				HeartRateMonitor.beatsIndex = 0;
			HeartRateMonitor.beatsArray[HeartRateMonitor.beatsIndex] = dpm;
			HeartRateMonitor.beatsIndex++;

			int beatsArrayAvg = 0;
			int beatsArrayCnt = 0;
			for (int i = 0; i < HeartRateMonitor.beatsArray.length; i++) {
				if (HeartRateMonitor.beatsArray[i] > 0) {
					beatsArrayAvg += HeartRateMonitor.beatsArray[i];
					beatsArrayCnt++;

				}
			}
			HeartRateMonitor.beatsAvg = (beatsArrayAvg / beatsArrayCnt);

			// Avg Heart rate new

			HeartRateMonitor.beat_Avg_Old = HeartRateMonitor.beat_Avg_New;
			HeartRateMonitor.beat_Avg_New = HeartRateMonitor.beatsAvg;
			Log.i("Avg Beat", "-----" + HeartRateMonitor.beatsAvg);

			// Old and new come from consecutive computations, which run on every frame once the
			// window passes 7 s.
			int diff = HeartRateMonitor.beat_Avg_Old - HeartRateMonitor.beat_Avg_New;
			Log.e("HeartRateMonitor", "Beats avg " + diff);

			Log.i("pre&&Count", "-----1" + HeartRateMonitor.previewing + "  "
					+ HeartRateMonitor.counter);

			if (Math.abs(diff) < 15) {
				Log.i("pre&&Count", "-----2" + HeartRateMonitor.previewing
						+ "  " + HeartRateMonitor.counter);

				if (HeartRateMonitor.previewing && HeartRateMonitor.counter) {
					Log.i("pre&&Count", "-----3" + HeartRateMonitor.previewing
							+ "  " + HeartRateMonitor.counter);
				}
				
				// A reading is shown only during a run once the countdown is at 1 or less. The
				// window then restarts, and ShareLauncher opens Sharing 4 s later on the Looper of
				// the thread running this callback.
				if (HeartRateMonitor.startButton.getText().equals("Stop")
						&& HeartRateMonitor.count <= 1) {
					HeartRateMonitor.statustextView.setText("Measured");

					HeartRateMonitor.beatstextView.setText(String
							.valueOf(HeartRateMonitor.beatsAvg));
					HeartRateMonitor.beatstextView.setTextColor(0xFFFF0000);
					Handler myHandler = new Handler();
					myHandler.postDelayed(new ShareLauncher(this), 4000);
					HeartRateMonitor.startTime = System.currentTimeMillis();
					HeartRateMonitor.beats = 0;
				}
			}
		}
		// Frames at or below 200 during a run raise the alert. showFingerAlert ignores the call if
		// a dialog is already pending.
		if (imgAvg <= 200 && HeartRateMonitor.previewing) {
			HeartRateMonitor.showFingerAlert(R.string.alerttext);

		}

		HeartRateMonitor.processing.set(false);
	}
}

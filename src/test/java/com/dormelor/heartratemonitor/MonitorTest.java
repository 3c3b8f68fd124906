package com.dormelor.heartratemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.net.http.SslError;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormelor.heartratemonitor.animation.GifDecoderView;
import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 4 to 12: the monitor, opened from the app's start, and the rules its readings rest on. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

	/** Luma values whose frames have a red average of 229, 220, 189 and 255. */
	static final int BRIGHT = 213, DARK = 205, FINGER_OFF = 179, SATURATED = 240;

	ActivityController<HeartRateMonitor> controller;
	HeartRateMonitor monitor;
	Camera camera;

	@Before
	public void openFromStart() {
		// The app's state is static and outlives each test.
		HeartRateMonitor.alert = null;
		HeartRateMonitor.count = 10;
		HeartRateMonitor.beats = 0;
		HeartRateMonitor.averageIndex = HeartRateMonitor.beatsIndex = 0;
		HeartRateMonitor.beat_Avg_Old = HeartRateMonitor.beat_Avg_New = HeartRateMonitor.beatsAvg = 0;
		HeartRateMonitor.currentType = HeartRateMonitor.TYPE.GREEN;
		Arrays.fill(HeartRateMonitor.averageArray, 0);
		Arrays.fill(HeartRateMonitor.beatsArray, 0);
		Activity help = ScreensTest.acceptDisclaimer();
		ScreensTest.click(help, "Measure");
		controller = Robolectric.buildActivity(HeartRateMonitor.class,
				shadowOf(help).getNextStartedActivity()).setup();
		monitor = controller.get();
		camera = ReflectionHelpers.getStaticField(HeartRateMonitor.class, "camera");
		SurfaceHolder holder = ((SurfaceView) monitor.findViewById(R.id.preview)).getHolder();
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 640, 480);
		}
	}

	@After
	public void close() {
		ShadowDialog.reset();
	}

	static byte[] frame(int luma) {
		byte[] frame = new byte[320 * 240 * 3 / 2];
		Arrays.fill(frame, 0, 320 * 240, (byte) luma);
		Arrays.fill(frame, 320 * 240, frame.length, (byte) 128);
		return frame;
	}

	void feed(int luma) {
		shadowOf(camera).invokePreviewCallback(frame(luma));
	}

	void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Frames every 100 ms, half a second bright then half a second dark: 60 beats a minute. */
	void pulse(long millis) {
		for (long t = 0; t < millis; t += 100) {
			feed(t % 1000 < 500 ? BRIGHT : DARK);
			idle(100);
		}
	}

	View start() {
		View button = monitor.findViewById(R.id.startButton);
		button.performClick();
		idle(0);
		return button;
	}

	TextView text(int id) {
		return (TextView) monitor.findViewById(id);
	}

	View graph() {
		return ((ViewGroup) monitor.findViewById(R.id.cardioview)).getChildAt(0);
	}

	AnimationDrawable dial() {
		return (AnimationDrawable) monitor.findViewById(R.id.secondmeter).getBackground();
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle(0);
	}

	/** The screen after Stop, Ok or Cancel. */
	void assertReset() {
		assertEquals("Start", text(R.id.startButton).getText().toString());
		assertEquals("10", text(R.id.text).getText().toString());
		assertEquals("00", text(R.id.beats).getText().toString());
		assertFalse(HeartRateMonitor.previewing);
		assertFalse(dial().isRunning());
		assertFalse(graph() instanceof GifDecoderView);
		assertEquals(R.drawable.img, shadowOf(((ImageView) graph()).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void opensWithItsViewsAndHoldsWakeLockAndCameraWhileShown() {
		assertEquals("10", text(R.id.text).getText().toString());
		ShadowLegacyTypeface font = (ShadowLegacyTypeface) org.robolectric.shadow.api.Shadow
				.extract(text(R.id.beats).getTypeface());
		assertTrue(font.getFontDescription().getFamilyName().endsWith("digifaw.ttf"));
		assertEquals(R.drawable.img, shadowOf(((ImageView) graph()).getDrawable()).getCreatedFromResId());
		assertEquals(4, dial().getNumberOfFrames());
		assertTrue(monitor.findViewById(R.id.adView) instanceof AdView);
		assertTrue(monitor.findViewById(R.id.webView1) instanceof WebView);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(camera).isReleased());
	}
}

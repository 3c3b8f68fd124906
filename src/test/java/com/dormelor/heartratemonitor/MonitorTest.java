/*
 * Drives HeartRateMonitor under Robolectric. Each test first resets the monitor's static fields,
 * walks the start flow to reach it, and calls the preview surface callbacks so the camera gets set
 * up. Tests then feed synthetic NV21 frames through the shadow camera's preview callback and
 * advance the main looper's clock to run timers. Frames have uniform luma and neutral chroma, so
 * one number fixes each frame's red average. Assertions read views, dialogs and the monitor's
 * static fields by name, which ties these tests to those names.
 */
package com.dormelor.heartratemonitor;

import static org.junit.Assert.assertArrayEquals;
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
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormelor.heartratemonitor.animation.GifDecoderView;
import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.Arrays;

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
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

/** The monitor, opened from the app's start, and the rules its readings rest on. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

	/** Luma values whose frames have a red average of 229, 220, 189 and 255. */
	static final int BRIGHT = 213, DARK = 205, FINGER_OFF = 179, SATURATED = 240;

	/**
	 * Kept so that a test can pause the activity and check what it releases.
	 */
	ActivityController<HeartRateMonitor> controller;
	HeartRateMonitor monitor;
	/**
	 * The monitor's static camera, read by reflection; its shadow delivers the frames.
	 */
	Camera camera;

	@Before
	public void openFromStart() {
		// The app's state is static and outlives each test.
		HeartRateMonitor.alert = null;
		// 10 is the countdown value that assertReset expects the screen to show at rest.
		HeartRateMonitor.count = 10;
		HeartRateMonitor.beats = 0;
		HeartRateMonitor.averageIndex = HeartRateMonitor.beatsIndex = 0;
		HeartRateMonitor.beat_Avg_Old = HeartRateMonitor.beat_Avg_New = HeartRateMonitor.beatsAvg = 0;
		HeartRateMonitor.currentType = HeartRateMonitor.TYPE.GREEN;
		// The arrays are filled in place, so the monitor keeps the same array objects.
		Arrays.fill(HeartRateMonitor.averageArray, 0);
		Arrays.fill(HeartRateMonitor.beatsArray, 0);
		// Going through the disclaimer and help screens opens the monitor with the intent the app
		// itself sends.
		Activity help = ScreensTest.acceptDisclaimer();
		ScreensTest.click(help, "Measure");
		controller = Robolectric.buildActivity(HeartRateMonitor.class,
				shadowOf(help).getNextStartedActivity()).setup();
		monitor = controller.get();
		camera = ReflectionHelpers.getStaticField(HeartRateMonitor.class, "camera");
		SurfaceHolder holder = ((SurfaceView) monitor.findViewById(R.id.preview)).getHolder();
		// Calling each registered callback does what a real surface would do on appearing, which
		// lets the monitor start its preview.
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 640, 480);
		}
	}

	/**
	 * Builds a 320x240 NV21 frame. Every luma byte equals luma and every chroma byte is 128, so V
	 * - 128 is 0 and red depends on luma alone.
	 */
	static byte[] frame(int luma) {
		// 320 * 240 * 3 / 2 = 115200 bytes: 76800 luma bytes, then 38400 chroma bytes.
		byte[] frame = new byte[320 * 240 * 3 / 2];
		Arrays.fill(frame, 0, 320 * 240, (byte) luma);
		Arrays.fill(frame, 320 * 240, frame.length, (byte) 128);
		return frame;
	}

	void feed(int luma) {
		// Runs the monitor's preview callback directly, on this thread, with the given frame.
		shadowOf(camera).invokePreviewCallback(frame(luma));
	}

	void idle(long millis) {
		// Advances the main looper's clock and runs whatever falls due, which drives the countdown
		// and any posted work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Frames every 100 ms, half a second bright then half a second dark: 60 beats a minute. */
	void pulse(long millis) {
		// Ten frames a second. t % 1000 < 500 gives five BRIGHT frames, then five DARK ones, so
		// there is one bright-to-dark change each second.
		for (long t = 0; t < millis; t += 100) {
			feed(t % 1000 < 500 ? BRIGHT : DARK);
			idle(100);
		}
	}

	View start() {
		View button = monitor.findViewById(R.id.startButton);
		button.performClick();
		// idle(0) runs what the click posted without moving the clock.
		idle(0);
		return button;
	}

	TextView text(int id) {
		return (TextView) monitor.findViewById(id);
	}

	View graph() {
		// The graph is the card view's first child: an ImageView at rest and a GifDecoderView
		// while running.
		return ((ViewGroup) monitor.findViewById(R.id.cardioview)).getChildAt(0);
	}

	AnimationDrawable dial() {
		return (AnimationDrawable) monitor.findViewById(R.id.secondmeter).getBackground();
	}

	AlertDialog dialog() {
		// This is the latest dialog shown anywhere, so each test reads the dialog it has just
		// triggered.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Lets the button's handler and anything it posted finish before the test checks the
		// screen.
		idle(0);
	}

	/** The screen after Stop, Ok or Cancel. */
	void assertReset() {
		assertEquals("Start", text(R.id.startButton).getText().toString());
		assertEquals("10", text(R.id.text).getText().toString());
		assertEquals("00", text(R.id.beats).getText().toString());
		assertFalse(HeartRateMonitor.previewing);
		assertFalse(dial().isRunning());
		// At rest the graph is again a plain ImageView showing R.drawable.img, not the GIF view.
		assertFalse(graph() instanceof GifDecoderView);
		assertEquals(R.drawable.img, shadowOf(((ImageView) graph()).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void opensWithItsViewsAndHoldsWakeLockAndCameraWhileShown() {
		assertEquals("10", text(R.id.text).getText().toString());
		ShadowLegacyTypeface font = (ShadowLegacyTypeface) org.robolectric.shadow.api.Shadow
				.extract(text(R.id.beats).getTypeface());
		// The shadow typeface keeps the asset path it was loaded from, so the font is checked by
		// its file name.
		assertTrue(font.getFontDescription().getFamilyName().endsWith("digifaw.ttf"));
		assertEquals(R.drawable.img, shadowOf(((ImageView) graph()).getDrawable()).getCreatedFromResId());
		assertEquals(4, dial().getNumberOfFrames());
		assertTrue(monitor.findViewById(R.id.adView) instanceof AdView);
		assertTrue(monitor.findViewById(R.id.webView1) instanceof WebView);
		// The wake lock is held while the activity is resumed; pausing must drop it and release
		// the camera.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void adsAreRequestedAndNothingShowsWithoutAnAd() {
		// InterstitialAd never reports loaded in this setup, so nothing is started, no dialog
		// shows and the monitor stays open.
		assertNull(shadowOf(monitor).getNextStartedActivity());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertFalse(monitor.isFinishing());
	}

	@Test
	public void startRunsTimerDialAndGraphAndTheSurfaceSendsFramesToFrameCallback() {
		// start() returns the button, whose label reads Stop once a run begins.
		assertEquals("Stop", ((TextView) start()).getText().toString());
		idle(1000);
		// One second on the clock takes the countdown from 10 to 9.
		assertEquals("9", text(R.id.text).getText().toString());
		assertTrue(dial().isRunning());
		assertTrue(((ImageView) graph()).getDrawable() != null && graph() instanceof GifDecoderView);
		Camera.Parameters parameters = camera.getParameters();
		// The decoder is called with the preview's width and height, and 320x240 is the size
		// frame() builds.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
		assertEquals(320, parameters.getPreviewSize().width);
		assertEquals(240, parameters.getPreviewSize().height);
		feed(BRIGHT);
		// BRIGHT's red average, 229, lands in slot 0 of the averages ring.
		assertEquals(229, HeartRateMonitor.averageArray[0]);
	}

	@Test
	public void stopDuringARunResetsTheScreen() {
		start();
		idle(2000);
		// A second click on the same button acts as Stop.
		start();
		assertReset();
	}

	@Test
	public void aSteadyPulseIsMeasuredAndHandedToSharing() {
		start();
		// Nine seconds of the 60-a-minute pulse carries the countdown far enough to show a result.
		pulse(9000);
		assertEquals("Measured", text(R.id.test).getText().toString());
		int rate = Integer.parseInt(text(R.id.beats).getText().toString());
		// The rate is checked within a band around the pulse's 60, rather than exactly.
		assertTrue(String.valueOf(rate), rate >= 55 && rate <= 65);
		// 0xFFFF0000 is opaque red.
		assertEquals(0xFFFF0000, text(R.id.beats).getCurrentTextColor());
		// Four more seconds let the monitor pass the rate to Sharing on its own and close itself.
		idle(4000);
		Intent sharing = shadowOf(monitor).getNextStartedActivity();
		assertEquals(Sharing.class.getName(), sharing.getComponent().getClassName());
		assertEquals(String.valueOf(rate), sharing.getStringExtra("heart_rate"));
		assertTrue(monitor.isFinishing());
	}

	@Test
	public void aDimFrameDuringARunAlertsOnceAndOkResets() {
		// Before Start, a dim frame raises no alert.
		feed(FINGER_OFF);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		start();
		feed(FINGER_OFF);
		feed(FINGER_OFF);
		// Two dim frames in one run still give a single dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(monitor.getString(R.string.alerttext), shadowOf(dialog()).getMessage());
		// The neutral button closes the alert and resets the screen as Stop does.
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertReset();
		start();
		feed(FINGER_OFF);
		// After a reset, a new run can alert again.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void storeOrShareDialogOpensSharingOrResets() {
		start();
		// Setting beatsAvg and calling AlertIt directly skips measuring, so the dialog is tested
		// on its own.
		HeartRateMonitor.beatsAvg = 72;
		HeartRateMonitor.AlertIt();
		assertEquals("72", text(R.id.beats).getText().toString());
		assertEquals("Your heart rate is 72", shadowOf(dialog()).getMessage());
		// The positive button opens Sharing with the rate and resets the screen; the negative
		// button only resets.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("72", shadowOf(monitor).getNextStartedActivity().getStringExtra("heart_rate"));
		assertReset();
		start();
		HeartRateMonitor.AlertIt();
		// The count is 2 because the shown-dialogs list keeps earlier dialogs.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertReset();
	}

	@Test
	public void backAsksBeforeExitingAndNoStays() {
		monitor.onBackPressed();
		assertEquals(monitor.getString(R.string.doyouwanttoexit), shadowOf(dialog()).getMessage());
		// "No" is the positive button; "Yes" calls System.exit, which a test can't survive.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog().isShowing());
		// The dialog is dismissed and the monitor stays open.
		assertFalse(monitor.isFinishing());
	}

	@Test
	public void webViewKeepsLinksAndAsksOnCertificateErrors() {
		WebView web = (WebView) monitor.findViewById(R.id.webView1);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// true means the client handled the URL itself, by loading it in the same WebView.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/"));
		assertEquals("https://example.org/", shadowOf(web).getLastLoadedUrl());
		final StringBuilder answers = new StringBuilder();
		SslErrorHandler handler = new SslErrorHandler() {
			public void proceed() {
				answers.append("proceed ");
			}

			public void cancel() {
				answers.append("cancel");
			}
		};
		client.onReceivedSslError(web, handler, null);
		assertEquals(monitor.getString(R.string.invalid_cert), shadowOf(dialog()).getTitle());
		// Positive proceeds and negative cancels; answers records the calls in order.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		client.onReceivedSslError(web, handler, null);
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("proceed cancel", answers.toString());
	}

	@Test
	public void redAverageFollowsTheNv21LayoutAndClamps() {
		// A uniform BRIGHT frame averages exactly 229.
		assertEquals(229, ImageProcessing.decodeYUV420SPtoRedAvg(frame(BRIGHT), 240, 320));
		// Two rows of four pixels, then V,U pairs for columns 0-1 and 2-3: bright pixels with the
		// highest V clamp to 255, dark ones with the lowest to 0.
		byte[] frame = { (byte) 235, (byte) 235, 16, 16, (byte) 235, (byte) 235, 16, 16, (byte) 255, (byte) 128, 0,
				(byte) 128 };
		// Bright pixels give (1192 * 219 + 1634 * 127) >> 10 = 457, which clamps to 255. Dark
		// pixels give (1634 * -128) >> 10, a negative value that clamps to 0. That is (4 * 255) /
		// 8 = 127.
		assertEquals(127, ImageProcessing.decodeYUV420SPtoRedAvg(frame, 2, 4));
	}

	@Test
	public void aBeatIsAFrameTurningDarkerThanTheLastFourAndUnusableFramesAreSkipped() {
		feed(BRIGHT);
		feed(BRIGHT);
		feed(DARK);
		feed(DARK);
		// beats is a double, hence the zero delta.
		assertEquals(1, HeartRateMonitor.beats, 0);
		// Luma 0 gives a red average of 0 and SATURATED gives 255, and the next frame arrives
		// while processing is set. None of these three frames advances averageIndex.
		feed(0);
		feed(SATURATED);
		HeartRateMonitor.processing.set(true);
		feed(BRIGHT);
		HeartRateMonitor.processing.set(false);
		assertEquals(4, HeartRateMonitor.averageIndex);
		feed(BRIGHT);
		feed(DARK);
		assertEquals(2, HeartRateMonitor.beats, 0);
		// averageIndex keeps counting past the ring size: the fifth frame writes slot 0 and the
		// sixth writes slot 1.
		assertArrayEquals(new int[] { 229, 220, 220, 220 }, HeartRateMonitor.averageArray);
	}

	void window(long millis, double beats) {
		// Backdates startTime and sets beats, so the next frame closes a window of that length
		// with that many beats.
		HeartRateMonitor.startTime = ShadowSystem.currentTimeMillis() - millis;
		HeartRateMonitor.beats = beats;
		feed(BRIGHT);
	}

	@Test
	public void ratesNeedSevenSecondsAndThirtyToOneEightyAndAreTakenWhenTheirAverageHolds() {
		// Primes the averages ring with a bright frame.
		feed(BRIGHT);
		// 6.9 s is too short. 3 beats in 7 s is about 26 a minute and 22 beats is about 189, both
		// outside the accepted range.
		window(6900, 14);
		window(7000, 3);
		window(7000, 22);
		assertArrayEquals(new int[3], HeartRateMonitor.beatsArray);
		// Each window here resets startTime to now and beats to 0, even the ones whose rate is
		// thrown away.
		assertEquals(ShadowSystem.currentTimeMillis(), HeartRateMonitor.startTime);
		assertEquals(0, HeartRateMonitor.beats, 0);
		start();
		HeartRateMonitor.count = 2;
		// 14 beats in 7 s gives 120, then 7 beats gives 60 twice, so the three-slot rate array
		// holds 120, 60 and 60.
		window(7000, 14);
		window(7000, 7);
		window(7000, 7);
		// Averages 120, 90, then 80 within 15 of 90, but the countdown is not yet at 1.
		assertEquals(80, HeartRateMonitor.beatsAvg);
		assertEquals("Heart Rate Monitor", text(R.id.test).getText().toString());
		HeartRateMonitor.count = 1;
		// 9.34 beats in 7 s gives 80.06 a minute, which is truncated to 80.
		window(7000, 9.34);
		// 80 replaces the oldest rate: (80 + 60 + 60) / 3 = 66, within 15 of 80.
		assertEquals("Measured", text(R.id.test).getText().toString());
		assertEquals("66", text(R.id.beats).getText().toString());
	}
}

/*
 * Runs the measuring screen around a camera preview. onResume opens the camera and wake lock, the
 * surface callback starts a torch-lit preview at the smallest fitting size, and every frame goes
 * to FrameCallback. Measuring state lives in static fields shared with FrameCallback and
 * ShareLauncher: the brightness and rate ring buffers, the beat window, the GREEN/RED state, the
 * countdown digit and the previewing flag. The Start/Stop button, the dialog buttons and onPause
 * drive each run by posting start_app or stop_app to a static Handler, which starts or stops the
 * meter animation and swaps the graph.
 */
package com.dormelor.heartratemonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.dormelor.heartratemonitor.animation.GifDecoderView;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class HeartRateMonitor extends Activity {

	private static final String NUM_FONT = "digifaw.ttf";
	private static final String TAG = "HeartRateMonitor";
	/**
	 * Drives the second-meter background. It is replaced with a freshly loaded drawable after
	 * every stop or dialog button, so handler messages act on the drawable being shown.
	 */
	private static AnimationDrawable animation;
	public static AnimationDrawable animation2;
	static CountDownTimer measureCountDownTimer;
	/**
	 * Set by FrameCallback while it works on a frame; frames arriving in the meantime are skipped.
	 */
	static final AtomicBoolean processing = new AtomicBoolean(false);
	/**
	 * Set by start_app and cleared by Stop, the dialog buttons, onPause and onResume.
	 * FrameCallback raises the finger alert only while it is set.
	 */
	static boolean previewing = false;
	private static SurfaceView preview = null;
	private static SurfaceHolder previewHolder = null;
	private static Camera camera = null;
	private static TextView timertextView = null;
	static TextView beatstextView = null;
	static Button startButton = null;
	private static ImageView heart = null;
	private static PowerManager.WakeLock wakeLock = null;
	/**
	 * Per-minute averages from FrameCallback's last two computations. A reading is shown only when
	 * they differ by less than 15.
	 */
	static int beat_Avg_Old = 0, beat_Avg_New = 0;
	static int averageIndex = 0;
	private static final int averageArraySize = 4;
	/**
	 * Ring buffer of recent frame brightness averages. 0 marks an empty slot, and averageIndex is
	 * the next slot to write, wrapped by FrameCallback.
	 */
	static final int[] averageArray = new int[averageArraySize];
	private static int start_app = 1;
	private static int stop_app = 2;
	static Context context = null;
	private static ImageView secondmeter;
	/**
	 * Set when the countdown finishes and cleared by stop_app.
	 */
	static boolean counter = false;

	public static enum TYPE {
		GREEN, RED
	};

	/**
	 * Moves to RED when a frame drops below the rolling average and to GREEN when one rises above
	 * it; a frame equal to the average keeps the current state.
	 */
	static TYPE currentType = TYPE.GREEN;

	public static TYPE getCurrent() {
		return currentType;
	}

	static int beatsIndex = 0;
	private static final int beatsArraySize = 3;
	/**
	 * The last accepted per-minute rates, written in rotation at beatsIndex; 0 marks an empty
	 * slot.
	 */
	static final int[] beatsArray = new int[beatsArraySize];
	private static RelativeLayout cardioview;
	/**
	 * Beats counted since startTime. Together they form the window that FrameCallback turns into a
	 * rate, and both are reset when a window ends.
	 */
	static double beats = 0.0;
	static long startTime = 0;
	/**
	 * Asset name of the graph GIF for this screen density, read by showGraph.
	 */
	private static String gifPath = "";

	/**
	 * Start and stop are funneled through here. Start runs the meter animation, sets previewing
	 * and shows the GIF. Stop halts the animation, resets count to 10, clears counter and restores
	 * the static graph image.
	 */
	private static Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == start_app) {
				animation.start();
				previewing = true;
				showGraph();
			}
			if (msg.what == stop_app) {
				animation.stop();
				count = 10;
				counter = false;
				hideGraph();
			}
		};

	};

	Button about;
	Button history;
	/**
	 * Countdown digit on screen, decremented on each tick and on finish. FrameCallback shows a
	 * reading only once it is 1 or less.
	 */
	static int count = 10;
	AdView mAdView;

	/**
	 * Binds views into the static fields used by the timer, handler, dialogs and FrameCallback, so
	 * it must run before any of them. It also keeps this activity as the context for dialogs and
	 * Sharing intents.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_screen);
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		showFullScreenAd();
		context = this;
		preview = (SurfaceView) findViewById(R.id.preview);
		previewHolder = preview.getHolder();
		previewHolder.addCallback(surfaceCallback);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		cardioview = (RelativeLayout) findViewById(R.id.cardioview);
		about = (Button) findViewById(R.id.about);
		history = (Button) findViewById(R.id.history);
		statustextView = (TextView) findViewById(R.id.test);

		try {
			WebView mWebView = (WebView) findViewById(R.id.webView1);

			mWebView.setWebViewClient(new MyWebViewClient());
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// High and extra-high densities get their own GIF; every other density falls back to
			// the mdpi file.
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_HIGH:
				gifPath = "heart_rate_graph_hdpi.gif";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				gifPath = "heart_rate_graph_xhdpi.gif";
				break;

			default:
				gifPath = "heart_rate_graph_mdpi.gif";
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		secondmeter = (ImageView) findViewById(R.id.secondmeter);
		animation = (AnimationDrawable) secondmeter.getBackground();
		heart = (ImageView) findViewById(R.id.heart);
		timertextView = (TextView) findViewById(R.id.text);
		beatstextView = (TextView) findViewById(R.id.beats);
		Typeface numFace = Typeface.createFromAsset(getAssets(), NUM_FONT);
		timertextView.setTypeface(numFace);
		beatstextView.setTypeface(numFace);
		startButton = (Button) findViewById(R.id.startButton);
		startButton.setText("Start");

		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!previewing) {
					measureCountDownTimer = new MeasureCountDownTimer(
							(1000 * 10) + 1000, 1000).start();
					startButton.setText("Stop");
					handler.sendEmptyMessage(start_app);
				} else {
					previewing = false;
					startButton.setText("Start");
					handler.sendEmptyMessage(stop_app);
					measureCountDownTimer.cancel();
					beatstextView.setText("00");
					timertextView.setText("10");
					// Reloading the background creates a new drawable, and fetching it again keeps
					// animation pointing at what is shown.
					secondmeter.setBackgroundDrawable(null);
					secondmeter.setBackgroundResource(R.drawable.speedameter);
					animation = (AnimationDrawable) secondmeter.getBackground();
				}
			}
		});
		history.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent_history = new Intent(HeartRateMonitor.this,
						History.class);
				startActivity(intent_history);
				// The monitor finishes when History opens, while About returns here.
				finish();

			}
		});
		about.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent_about = new Intent(HeartRateMonitor.this,
						About.class);
				startActivity(intent_about);

			}
		});
		// Initialize the WakeLock
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen on; it is acquired in onResume and released in onPause.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"DoNotDimScreen");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		wakeLock.acquire();
		// The camera exists only between onResume and onPause, and the surface callbacks use it
		// during that span.
		camera = Camera.open();
		previewing = false;
		startTime = System.currentTimeMillis();
	}

	@Override
	public void onPause() {
		super.onPause();
		previewing = false;
		handler.sendEmptyMessage(stop_app);
		wakeLock.release();
		// The preview callback is detached before stopping and releasing, so no frame reaches
		// FrameCallback for a released camera.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;

	}

	private static Camera.PreviewCallback previewCallback = new FrameCallback();
	/**
	 * Shared by the finger and share dialogs. Each is built only while this is null and each
	 * button clears it, so a second dialog is not stacked on a pending one.
	 */
	static AlertDialog.Builder alert = null;

	private static SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				// Failures here are logged, not rethrown, so the activity keeps running without a
				// preview.
				camera.setPreviewDisplay(previewHolder);
				camera.setPreviewCallback(previewCallback);
			} catch (Throwable t) {
				Log.e("PreviewDemo-surfaceCallback",
						"Exception in setPreviewDisplay()", t);
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			try {
				Camera.Parameters parameters = camera.getParameters();
				// Turn on the torch light
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				// The smallest fitting size gives decodeYUV420SPtoRedAvg the fewest pixels per
				// frame. If no size fits, the camera keeps its current size.
				Camera.Size size = getSmallestPreviewSize(width, height,
						parameters);
				if (size != null) {
					parameters.setPreviewSize(size.width, size.height);
					Log.d(TAG, "Using width=" + size.width + " height="
							+ size.height);
				}
				camera.setParameters(parameters);
				camera.startPreview();
			} catch (Exception e) {
				Log.e(TAG, "Exception in surfaceChanged()", e);
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// Ignore
		}
	};

	/**
	 * Counts the on-screen digit down from count, which stop_app resets to 10.
	 */
	public class MeasureCountDownTimer extends CountDownTimer {

		public MeasureCountDownTimer(long millisInFuture, long interval) {
			super(millisInFuture, interval);
		}

		@Override
		public void onFinish() {
			// Once count has passed zero, the display stays at 0 instead of showing a negative
			// number.
			if (count < 0) {
				timertextView.setText("0");
			} else
				timertextView.setText(count-- + "");
			animation.stop();
			counter = true;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (count < 0) {
				timertextView.setText("0");
			} else
				timertextView.setText(count-- + "");
		}

	}

	/**
	 * Shows the current beatsAvg, offers to share it, then restarts the beat window.
	 */
	static void AlertIt() {
		beatstextView.setText(String.valueOf(beatsAvg));
		showAlert(String.valueOf(beatsAvg));
		startTime = System.currentTimeMillis();
		beats = 0;
	}

	public static void showFingerAlert(int alerttext) {

		if (alert == null) {
			alert = new AlertDialog.Builder(context);
			alert.setTitle(R.string.app_name);
			alert.setIcon(R.drawable.heartrate_launch_icon);
			alert.setMessage(alerttext);
			alert.setNeutralButton("Ok",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// OK undoes the run the same way the Stop button does, and clears
							// alert so a later alert can appear.
							measureCountDownTimer.cancel();
							timertextView.setText("10");
							secondmeter.setBackgroundDrawable(null);
							secondmeter
									.setBackgroundResource(R.drawable.speedameter);
							animation = (AnimationDrawable) secondmeter
									.getBackground();
							beatstextView.setText("00");
							previewing = false;
							startButton.setText("Start");
							handler.sendEmptyMessage(stop_app);
							alert = null;
						}
					});
			alert.show();
		}
	}

	/**
	 * Offers to share the measured value. Yes resets the screen, stops the run and opens Sharing
	 * with it; Cancel resets the screen and stops the run.
	 */
	public static void showAlert(final String value) {

		// Skipped while the finger alert or an earlier share dialog is still pending.
		if (alert == null) {
			alert = new AlertDialog.Builder(context);
			alert.setTitle("Do you want to store or share");
			alert.setIcon(R.drawable.heartrate_launch_icon);
			alert.setMessage("Your heart rate is " + value);
			alert.setPositiveButton("Yes",

			new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					measureCountDownTimer.cancel();
					timertextView.setText("10");
					secondmeter.setBackgroundDrawable(null);
					secondmeter.setBackgroundResource(R.drawable.speedameter);
					animation = (AnimationDrawable) secondmeter.getBackground();

					beatstextView.setText("00");
					previewing = false;
					startButton.setText("Start");
					handler.sendEmptyMessage(stop_app);

					// The value goes in the heart_rate extra, the same key ShareLauncher uses.
					Intent intent = new Intent(context, Sharing.class);
					intent.putExtra("heart_rate", value);
					context.startActivity(intent);
					alert = null;

				}
			});
			alert.setNegativeButton("Cancel",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							measureCountDownTimer.cancel();
							timertextView.setText("10");
							secondmeter.setBackgroundDrawable(null);
							secondmeter
									.setBackgroundResource(R.drawable.speedameter);
							animation = (AnimationDrawable) secondmeter
									.getBackground();

							beatstextView.setText("00");
							previewing = false;
							startButton.setText("Start");
							handler.sendEmptyMessage(stop_app);
							alert = null;

						}
					});

			alert.show();
		}

	}

	/**
	 * Among supported sizes that fit within width by height, returns the one with the smallest
	 * area, or null if none fits. Example: for a 640x480 surface and sizes 1280x720, 352x288 and
	 * 176x144, the first size is skipped, and 176x144 (25,344) beats 352x288 (101,376).
	 */
	private static Camera.Size getSmallestPreviewSize(int width, int height,
			Camera.Parameters parameters) {
		Camera.Size result = null;

		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					if (newArea < resultArea)
						result = size;
				}
			}
		}

		return result;
	}

	public void onHelp(View v) {
		startActivity(new Intent(this, HelpActivity.class));
	}

	static int beatsAvg;
	static TextView statustextView;

	@Override
	public void onBackPressed() {
		// "No" is the positive button and does nothing; "Yes" is the negative button and ends the
		// whole process through System.exit.
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.app_name))
				.setMessage(
						getResources().getString(R.string.doyouwanttoexit))
				.setPositiveButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				})
				.setNegativeButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						System.exit(0);
					}
				}).show();
	}

	/**
	 * Replaces the graph area with a decoder view for the density-specific GIF; if opening the
	 * asset fails, the error is only printed.
	 */
	private static void showGraph() {
		InputStream stream = null;
		try {
			stream = context.getAssets().open(gifPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		GifDecoderView gif1 = new GifDecoderView(context, stream);
		cardioview.removeAllViews();
		cardioview.addView(gif1);
	}

	/**
	 * Swaps the graph area back to the static drawable.
	 */
	private static void hideGraph() {
		ImageView view = new ImageView(context);
		view.setImageResource(R.drawable.img);
		cardioview.removeAllViews();
		cardioview.addView(view);
	}
	private class MyWebViewClient extends WebViewClient {

		/**
		 * Leaves a certificate error to the user: Continue proceeds with the load and Cancel
		 * cancels it.
		 */
		@Override
		public void onReceivedSslError(final WebView view,
				final SslErrorHandler handler, final SslError error) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					HeartRateMonitor.this);

			builder.setTitle(R.string.invalid_cert);
			builder.setMessage(R.string.notification_error_ssl_cert_invalid);
			builder.setPositiveButton("Continue",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							handler.proceed();
						}
					});
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							handler.cancel();
						}
					});

			final AlertDialog dialog = builder.create();

			dialog.show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

	}
	/**
	 * The interstitial is shown from the listener as soon as it finishes loading.
	 */
	private void showFullScreenAd() {
		final InterstitialAd mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
		mInterstitialAd.setAdListener(new AdListener() {
			public void onAdLoaded() {
				showInterstitial(mInterstitialAd);
			}
		});
	}

	private void showInterstitial(InterstitialAd mInterstitialAd) {
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
	}
}

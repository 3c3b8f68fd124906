/*
 * Drives the screens around the monitor under Robolectric. It clicks views found by their text,
 * reads the intent each activity started, and builds the target activity with that intent, so the
 * flow is checked as the app wires it. The preference file and key are spelled out here and must
 * stay equal to the values DisclaimerActivity uses. DatabaseStore's static database is shared
 * across History and Sharing, and the After method closes it and sets it to null. MonitorTest
 * reuses acceptDisclaimer and click.
 */
package com.dormelor.heartratemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start flow and the screens beside the monitor. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Mode 0 is MODE_PRIVATE.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("heartrate", 0);
	}

	static Activity launch() {
		// setupActivity runs create, start and resume, as a real launch would.
		return Robolectric.setupActivity(HelpActivity.class);
	}

	/**
	 * Fails unless from started an activity of the expected class; if nothing was started,
	 * getComponent throws a NullPointerException. The target is built with that same intent, so
	 * its extras reach onCreate.
	 */
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/**
	 * Reads the adapter's strings through the ListView, in the order they are displayed.
	 */
	static String[] rows(History history) {
		ListView list = (ListView) history.findViewById(R.id.list);
		String[] rows = new String[list.getCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = (String) list.getItemAtPosition(i);
		return rows;
	}

	@After
	public void closeDatabase() {
		// The app never closes its static database; a leaked one can crash the test JVM.
		if (DatabaseStore.database != null)
			DatabaseStore.database.close();
		// The next test then starts with no database set.
		DatabaseStore.database = null;
	}

	@Test
	public void firstLaunchShowsDisclaimerAndAcceptLeadsToHelp() {
		// Clearing the preferences makes this a first launch, whatever the earlier tests stored.
		prefs().edit().clear().commit();
		Activity launcher = launch();
		assertTrue(launcher.isFinishing());
		DisclaimerActivity disclaimer = next(launcher, DisclaimerActivity.class);
		TextView text = (TextView) disclaimer.findViewById(R.id.textView7);
		// The disclaimer text must carry at least one link and respond to taps through
		// LinkMovementMethod.
		assertTrue(text.getUrls().length > 0);
		assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
		click(disclaimer, "Accept");
		assertTrue(prefs().getBoolean("disclaimer", false));
		assertTrue(disclaimer.isFinishing());
		Activity help = next(disclaimer, HelpActivity.class);
		assertFalse(help.isFinishing());
		assertTrue(find(help.getWindow().getDecorView(), help.getString(R.string.help)) != null);
		// With the flag stored, a new launch stays on the help screen.
		assertFalse(launch().isFinishing());
	}

	@Test
	public void cancelStoresNothingSoTheNextLaunchShowsTheDisclaimerAgain() {
		prefs().edit().clear().commit();
		DisclaimerActivity disclaimer = next(launch(), DisclaimerActivity.class);
		click(disclaimer, "Cancel");
		assertTrue(disclaimer.isFinishing());
		// Cancel writes nothing at all, not even false.
		assertFalse(prefs().contains("disclaimer"));
		next(launch(), DisclaimerActivity.class);
	}

	@Test
	public void helpOpensTheMonitorWhoseHelpButtonOpensHelp() {
		HeartRateMonitor monitor = openMonitor();
		click(monitor, "Help");
		next(monitor, HelpActivity.class);
	}

	@Test
	public void storedReadingsAreListedNewestFirstAndCanBeDeletedOrCleared() {
		Sharing sharing = Robolectric.buildActivity(Sharing.class,
				new Intent().putExtra("heart_rate", "64")).setup().get();
		assertEquals("64", ((TextView) sharing.findViewById(R.id.rate)).getText().toString());
		((EditText) sharing.findViewById(R.id.name)).setText("Ann");
		click(sharing, "Store");
		next(sharing, History.class);
		sharing = Robolectric.buildActivity(Sharing.class, new Intent().putExtra("heart_rate", "72")).setup().get();
		((EditText) sharing.findViewById(R.id.name)).setText("Bob");
		click(sharing, "Store");
		History history = next(sharing, History.class);
		String[] rows = rows(history);
		assertEquals(2, rows.length);
		// Bob was stored second but is listed first; the regex fixes the row format.
		assertTrue(rows[0], rows[0].matches("Bob  72 bpm  \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertTrue(rows[1], rows[1].startsWith("Ann  64 bpm"));
		ListView list = (ListView) history.findViewById(R.id.list);
		// Calling the listener at position 0 deletes the top row, Bob's.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals(1, rows(history).length);
		assertTrue(rows(history)[0].startsWith("Ann"));
		click(history, "Clear");
		assertEquals(0, rows(history).length);
		history.onBackPressed();
		assertTrue(history.isFinishing());
		// Back from History opens the monitor and closes History.
		next(history, HeartRateMonitor.class);
	}

	@Test
	public void historyShowsAnEmptyListWhenTheQueryFails() {
		// An in-memory database that is closed before use makes the store's query fail; History
		// must still open, with an empty list.
		DatabaseStore.database = SQLiteDatabase.create(null);
		DatabaseStore.database.close();
		History history = Robolectric.setupActivity(History.class);
		assertEquals(0, rows(history).length);
	}

	@Test
	public void shareSendsTheRateThroughTheChooser() {
		Sharing sharing = Robolectric.buildActivity(Sharing.class,
				new Intent().putExtra("heart_rate", "72")).setup().get();
		click(sharing, "Share");
		Intent chooser = shadowOf(sharing).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the send intent as EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("72"));
	}

	@Test
	public void aboutOpensFromTheMonitorAndBackReturnsToIt() {
		HeartRateMonitor monitor = openMonitor();
		click(monitor, "About");
		About about = next(monitor, About.class);
		assertTrue(find(about.getWindow().getDecorView(), about.getString(R.string.about)) != null);
		// About opens over the monitor without closing it, so back from About only has to finish
		// it.
		assertFalse(monitor.isFinishing());
		about.onBackPressed();
		assertTrue(about.isFinishing());
	}

	/** Launches the app, accepts the disclaimer and returns the help screen it leads to. */
	static Activity acceptDisclaimer() {
		// Clearing the preferences first makes sure the disclaimer appears, whatever earlier tests
		// left behind.
		prefs().edit().clear().commit();
		Activity disclaimer = next(launch(), DisclaimerActivity.class);
		click(disclaimer, "Accept");
		return next(disclaimer, HelpActivity.class);
	}

	static HeartRateMonitor openMonitor() {
		Activity help = acceptDisclaimer();
		click(help, "Measure");
		return next(help, HeartRateMonitor.class);
	}

	/** Clicks the view showing the text, as a finger would. */
	static void click(Activity activity, String text) {
		// When no view shows the text, find returns null and the click throws a
		// NullPointerException.
		find(activity.getWindow().getDecorView(), text).performClick();
	}

	/**
	 * Searches depth first and returns the first match in child order; a match needs the whole
	 * text to be equal.
	 */
	static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}

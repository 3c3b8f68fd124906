/*
 * Keeps the list in step with the database. load() clears the adapter and the parallel ids list,
 * then refills both from one cursor, so list position i always maps to ids[i]. A long press
 * deletes by that id and reloads, and Clear removes every row and reloads. Back opens the monitor
 * instead of returning to whatever started this screen.
 */
package com.dormelor.heartratemonitor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the stored readings, newest first. A long press deletes one, Clear deletes them all.
 */
public class History extends Activity {

	private DatabaseStore store;
	private ArrayAdapter<String> adapter;
	/** The table's id of each row of the list. */
	private final ArrayList<String> ids = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		store = new DatabaseStore(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes ids because load() adds to both lists in the same order.
				store.deleteEntry(ids.get(position));
				load();
				// Returning true consumes the press, so no ordinary item click follows it.
				return true;
			}
		});
		load();
	}

	private void load() {
		adapter.clear();
		ids.clear();
		Cursor cursor = store.getData();
		// A null cursor from the store leaves both lists empty, so the screen shows no rows.
		if (cursor == null)
			return;
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(cursor.getColumnIndex("id")));
			// Each row reads as name, rate with "bpm" and the stored date-time, separated by two
			// spaces, for example "Bob  72 bpm  " followed by the stamp.
			adapter.add(cursor.getString(cursor.getColumnIndex("name")) + "  "
					+ cursor.getString(cursor.getColumnIndex("heart_rate")) + " bpm  "
					+ cursor.getString(cursor.getColumnIndex("date_time")));
		}
		// Closing after every load keeps each delete or clear from leaving an open cursor behind.
		cursor.close();
	}

	public void onClear(View view) {
		store.removehistory();
		load();
	}

	/** The monitor closed itself to open this screen, so back opens it again. */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, HeartRateMonitor.class));
		finish();
	}
}

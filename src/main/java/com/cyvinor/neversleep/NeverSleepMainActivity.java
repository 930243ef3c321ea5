/*
 * Lets the user choose which installed apps are kept awake, and sets the service's two switches.
 * Tapping a row flips its box and writes the choice both to PackageListAdapter's shared isSelected
 * map and to the database through updatePackage; the adapter is handed the same
 * NeverSleepSQLHelper instance. The enable switch saves its key and restarts NeverSleepService,
 * while the always-show switch saves its key and sends the new state as an intent extra. The list
 * is filled only by reloadList, which runs on every resume and whenever the recent-only box
 * changes.
 */
package com.cyvinor.neversleep;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

/**
 * The app's start: lists the apps to pick and holds the switches of the service.
 */
public class NeverSleepMainActivity extends Activity {
	private NeverSleepSQLHelper mDBHelper;
	private PackageListAdapter mAdapter;
	private CheckBox mRecentOnly;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mDBHelper = new NeverSleepSQLHelper(this, "NeverSleepDB");
		mAdapter = new PackageListAdapter(this, mDBHelper);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PackageListAdapter.ViewHolder holder = (PackageListAdapter.ViewHolder) view.getTag();
				holder.cBox.toggle();
				PackageListAdapter.isSelected.put(holder.packageName, holder.cBox.isChecked());
				// With the box now ticked the package is inserted with insert or ignore, so a
				// repeat is harmless; with it unticked, its row is deleted.
				mDBHelper.updatePackage(holder.packageName, holder.cBox.isChecked());
			}
		});

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		CheckBox enable = (CheckBox) findViewById(R.id.enable);
		enable.setChecked(prefs.getBoolean("enable_never_sleep", false));
		enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("enable_never_sleep", isChecked).commit();
				// The service reads the key only when it is created.
				Intent serviceIntent = new Intent(NeverSleepMainActivity.this, NeverSleepService.class);
				// Stopping first makes the next start create a fresh instance, because
				// startService on a running service only delivers another start command.
				stopService(serviceIntent);
				startService(serviceIntent);
			}
		});

		CheckBox alwaysShow = (CheckBox) findViewById(R.id.always_show);
		alwaysShow.setChecked(prefs.getBoolean("enable_always_show_on_notification", false));
		alwaysShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("enable_always_show_on_notification", isChecked).commit();
				Intent serviceIntent = new Intent(NeverSleepMainActivity.this, NeverSleepService.class);
				serviceIntent.putExtra(NeverSleepService.INTENT_EXTRA_DATA_SET_ALWAYS_SHOW_ON_NOTIFICATION, isChecked
						? NeverSleepService.INTENT_EXTRA_DATA_ENABLE_ALWAYS_SHOW_ON_NOTIFICATION
						: NeverSleepService.INTENT_EXTRA_DATA_DISABLE_ALWAYS_SHOW_ON_NOTIFICATION);
				// No restart here: the running service learns the new state through the extra.
				startService(serviceIntent);
			}
		});

		mRecentOnly = (CheckBox) findViewById(R.id.recent_only);
		mRecentOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// reloadList reads isChecked at call time, so the list follows the box on every
				// change.
				reloadList();
			}
		});

		// Runs on every creation; if the service already runs, this only delivers a new start
		// command.
		startService(new Intent(this, NeverSleepService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded here so that an app added from the notification shows ticked.
		reloadList();
	}

	private void reloadList() {
		// The adapter rebuilds its rows for the current filter, and notifyDataSetChanged then
		// makes the ListView redraw from them.
		mAdapter.updatePackageList(this, mRecentOnly.isChecked());
		mAdapter.notifyDataSetChanged();
	}
}

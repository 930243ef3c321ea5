/*
 * Drives NeverSleepMainActivity in Robolectric against apps installed through Device, and checks
 * the listed rows, the stored choices and the service intents. Each test installs apps and records
 * their use before calling launch, which sets up the activity through resume so the list is
 * already filled. rows and tap build each row view fresh from the adapter and read the ViewHolder
 * in its tag. reload pauses and resumes the activity so that onResume rebuilds the list from the
 * database.
 */
package com.cyvinor.neversleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NeverSleepMainActivityTest {
	private static final String SELF = "com.cyvinor.neversleep";
	private ActivityController<NeverSleepMainActivity> controller;

	/**
	 * Device.showOwnIcon runs first because this app itself appears as a row, as SELF.
	 */
	private NeverSleepMainActivity launch() {
		Device.showOwnIcon();
		controller = Robolectric.buildActivity(NeverSleepMainActivity.class).setup();
		return controller.get();
	}

	/** Each row as its package name, with " ticked" when its box is ticked. */
	private List<String> rows() {
		ListView list = (ListView) controller.get().findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing null as convertView makes the adapter build a new row each time, so the box
			// shows the adapter's current state for that position.
			PackageListAdapter.ViewHolder holder = (PackageListAdapter.ViewHolder) adapter.getView(i, null, list).getTag();
			rows.add(holder.packageName + (holder.cBox.isChecked() ? " ticked" : ""));
		}
		return rows;
	}

	private void tap(String pkg) {
		ListView list = (ListView) controller.get().findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (pkg.equals(((PackageListAdapter.ViewHolder) row.getTag()).packageName)) {
				// performItemClick runs the activity's click listener, which toggles the box and
				// stores or removes the package.
				list.performItemClick(row, i, 0);
			}
		}
	}

	private void reload() {
		controller.pause().resume();
	}

	@Test
	public void listsStoredAppsFirstTickedAndTapsStoreOrRemoveThem() {
		Device.install("com.example.maps", "Maps");
		Device.install("com.example.reader", "Reader");
		Device.install("com.example.home", "Home", Color.GREEN, Intent.CATEGORY_HOME);
		// Home has a MAIN activity of the home category, while Daemon has none, so Daemon is the
		// one app the test expects to be left out.
		Device.install("com.example.daemon", "Daemon", Color.BLACK, null);
		new NeverSleepSQLHelper(Device.context(), "NeverSleepDB").updatePackage("com.example.reader", true);
		launch();

		List<String> rows = rows();
		assertEquals("com.example.reader ticked", rows.get(0));
		// Four rows are expected: Reader, Maps, Home and this app.
		assertEquals(4, rows.size());
		assertTrue(rows.containsAll(Arrays.asList("com.example.home", "com.example.maps", SELF)));

		tap("com.example.maps");
		reload();
		// Maps, now stored, must be among the first two rows together with Reader, in either
		// order.
		assertTrue(rows().subList(0, 2).contains("com.example.maps ticked"));

		tap("com.example.maps");
		reload();
		// The second tap removes Maps again, leaving Reader as the only stored app at the top.
		assertEquals("com.example.reader ticked", rows().get(0));
		assertTrue(rows().contains("com.example.maps"));
	}

	@Test
	public void recentAppsOnlyListsLauncherAppsUsedInTheLastEightHours() {
		Device.install("com.example.maps", "Maps");
		Device.install("com.example.reader", "Reader");
		Device.install("com.example.daemon", "Daemon", Color.BLACK, null);
		Device.used("com.example.maps", 60);
		Device.used("com.example.reader", 9 * 60);
		Device.used("com.example.daemon", 30);
		// The click ticks recent-only. Maps at 60 minutes is in, and Reader at 540 minutes is past
		// eight hours, which is 480 minutes. Daemon is recent but has no launcher activity, and
		// this app has no recorded use.
		launch().findViewById(R.id.recent_only).performClick();

		assertEquals(Arrays.asList("com.example.maps"), rows());
	}

	@Test
	public void switchesSaveTheirKeysAndTellTheService() {
		NeverSleepMainActivity activity = launch();
		ShadowActivity shadow = shadowOf(activity);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// The first started service is the one started at the end of onCreate.
		assertEquals(NeverSleepService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());

		activity.findViewById(R.id.enable).performClick();
		assertTrue(prefs.getBoolean("enable_never_sleep", false));
		// Ticking enable restarts the service, so a stop comes before the next start.
		assertEquals(NeverSleepService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
		assertEquals(NeverSleepService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());

		activity.findViewById(R.id.always_show).performClick();
		assertTrue(prefs.getBoolean("enable_always_show_on_notification", false));
		// Each click flips the box, so the extra goes from enable to disable.
		assertEquals("enable", shadow.getNextStartedService()
				.getStringExtra(NeverSleepService.INTENT_EXTRA_DATA_SET_ALWAYS_SHOW_ON_NOTIFICATION));
		activity.findViewById(R.id.always_show).performClick();
		assertEquals("disable", shadow.getNextStartedService()
				.getStringExtra(NeverSleepService.INTENT_EXTRA_DATA_SET_ALWAYS_SHOW_ON_NOTIFICATION));
	}
}

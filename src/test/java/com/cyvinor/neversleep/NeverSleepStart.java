/*
 * Boots the app the way a launcher would and prints its screen as text, to be looked at rather
 * than tested. It installs three apps, records Reader's use, and starts the activity named by this
 * package's launch intent. It then starts the service with the very intent the activity sent. The
 * boxes are read from the parent of the enable box, and the rows from the list's adapter.
 */
package com.cyvinor.neversleep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, and prints its screen: mvn -q test -Dtest=NeverSleepStart.
 * It does the device's part only (installed apps, their use, starting the service) and checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class NeverSleepStart {
	@Test
	public void start() throws Exception {
		Device.install("com.example.maps", "Maps", Color.BLUE, Intent.CATEGORY_LAUNCHER);
		Device.install("com.example.reader", "Reader", Color.RED, Intent.CATEGORY_LAUNCHER);
		Device.install("com.example.home", "Home", Color.GREEN, Intent.CATEGORY_HOME);
		Device.used("com.example.reader", 5);
		Device.showOwnIcon();

		Intent launch = Device.context().getPackageManager().getLaunchIntentForPackage(Device.context().getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		Intent service = shadowOf(activity).getNextStartedService();
		// The activity only requests the service and Robolectric does not create it, so it is
		// built here from that intent.
		Robolectric.buildService(NeverSleepService.class, service).create().startCommand(0, 1);

		ViewGroup screen = (ViewGroup) activity.findViewById(R.id.enable).getParent();
		for (int i = 0; i < screen.getChildCount(); i++) {
			// Only CheckBox children are printed; other views in that parent are skipped.
			if (screen.getChildAt(i) instanceof CheckBox) {
				CheckBox box = (CheckBox) screen.getChildAt(i);
				System.out.println((box.isChecked() ? "[x] " : "[ ] ") + box.getText());
			}
		}
		ListView list = (ListView) activity.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			PackageListAdapter.ViewHolder row = (PackageListAdapter.ViewHolder) list.getAdapter().getView(i, null, list).getTag();
			System.out.println("    " + (row.cBox.isChecked() ? "[x] " : "[ ] ") + row.title.getText());
		}
	}
}

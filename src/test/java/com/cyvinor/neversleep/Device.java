package com.cyvinor.neversleep;

import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.content.Intent;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** The Android host's part for the tests and the start: installed apps and their use. */
final class Device {
	private Device() {
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Installs an app; with a category, it gets a MAIN activity of that category. */
	static void install(String pkg, String label, int color, String category) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		ShadowPackageManager pm = shadowOf(context().getPackageManager());
		pm.installPackage(info);
		pm.setApplicationIcon(pkg, new ColorDrawable(color));
		if (category != null) {
			ComponentName main = new ComponentName(pkg, pkg + ".Main");
			pm.addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(category);
			pm.addIntentFilterForActivity(main, filter);
		}
	}

	static void install(String pkg, String label) {
		install(pkg, label, Color.GRAY, Intent.CATEGORY_LAUNCHER);
	}

	/** Robolectric knows no icon of this app's own until it is given, as a device would. */
	static void showOwnIcon() {
		shadowOf(context().getPackageManager()).setApplicationIcon(context().getPackageName(),
				context().getDrawable(R.drawable.ic_launcher));
	}

	/** Records that the app was last used minutesAgo minutes ago. */
	static void used(String pkg, int minutesAgo) {
		long time = System.currentTimeMillis() - minutesAgo * 60 * 1000L;
		ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) context().getSystemService(Context.USAGE_STATS_SERVICE));
		usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
				.setPackageName(pkg).setFirstTimeStamp(time).setLastTimeStamp(time).setLastTimeUsed(time).build());
	}
}

/*
 * Runs NeverSleepService under Robolectric and checks what it holds: the wake lock, a 1x1 overlay
 * view, the notification with id 0 and its restart alarms. start writes both preference keys
 * before creating the service, since the service reads them at creation, then delivers a first
 * start command; send delivers later commands to the same instance. idle advances the main
 * looper's clock, so idle(5) lets five seconds of the service's scheduled work run, and the store
 * is changed directly between idles. In these tests the app on top is the one with the latest use
 * recorded through Device.used.
 */
package com.cyvinor.neversleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class NeverSleepServiceTest {
	private static final String READER = "com.example.reader";
	private final Context context = Device.context();
	/**
	 * Uses NeverSleepDB, the database name the activity uses, to store and remove packages between
	 * idles.
	 */
	private final NeverSleepSQLHelper store = new NeverSleepSQLHelper(context, "NeverSleepDB");
	private ServiceController<NeverSleepService> controller;

	private NeverSleepService start(boolean enable, boolean alwaysShow) {
		// A device with usage access always has a last used app: here this one, 30 minutes ago.
		Device.used(context.getPackageName(), 30);
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("enable_never_sleep", enable)
				.putBoolean("enable_always_show_on_notification", alwaysShow).commit();
		// The first command gets startId 1, and send uses 2.
		controller = Robolectric.buildService(NeverSleepService.class).create().startCommand(0, 1);
		// idle(0) runs whatever is already posted without moving the clock.
		idle(0);
		return controller.get();
	}

	private void send(Intent intent) {
		controller.withIntent(intent).startCommand(0, 2);
		idle(0);
	}

	private void readerOnTopAndStored() {
		Device.install(READER, "Reader");
		Device.used(READER, 1);
		store.updatePackage(READER, true);
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private boolean wakeLockHeld() {
		// Only the latest wake lock created is checked; it is null when none was ever created.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		return lock != null && lock.isHeld();
	}

	private List<View> overlays() {
		return ((ShadowWindowManagerImpl) Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private Notification notification() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	private static String text(Notification n, String key) {
		// Throws if the key is missing, which fails the test as well.
		return n.extras.getCharSequence(key).toString();
	}

	@Test
	public void keepsAwakeOnlyWhileAStoredAppIsOnTopAndUnlocked() {
		readerOnTopAndStored();
		start(true, false);

		assertTrue(wakeLockHeld());
		assertEquals(1, overlays().size());
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlays().get(0).getLayoutParams();
		// The overlay is one pixel by one pixel.
		assertEquals(1, params.width);
		assertEquals(1, params.height);
		// The notification names the kept app by its label.
		assertTrue(text(notification(), Notification.EXTRA_TEXT).contains("Reader"));

		store.updatePackage(READER, false);
		idle(5);
		assertFalse(wakeLockHeld());
		assertTrue(overlays().isEmpty());
		// Five seconds after the package is removed, the lock, the overlay and the notification
		// are all gone.
		assertNull(notification());

		store.updatePackage(READER, true);
		idle(5);
		assertTrue(wakeLockHeld());
		// A locked keyguard releases the lock even though Reader stays stored and on top.
		shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
		idle(5);
		assertFalse(wakeLockHeld());
		assertTrue(overlays().isEmpty());
		assertNull(notification());
	}

	@Test
	public void holdsNothingWhenDisabled() {
		readerOnTopAndStored();
		start(false, false);
		idle(5);

		assertFalse(wakeLockHeld());
		assertTrue(overlays().isEmpty());
		assertNull(notification());
	}

	@Test
	public void alwaysShowNotificationFollowsItsSwitchAndReturnsWhenTheKeptAppLeaves() {
		String title = context.getString(R.string.notification_sleep_always_showing_title);
		start(true, false);
		// With always-show off and no kept app, no notification is posted.
		assertNull(notification());
		send(new Intent().putExtra(NeverSleepService.INTENT_EXTRA_DATA_SET_ALWAYS_SHOW_ON_NOTIFICATION, "enable"));
		assertEquals(title, text(notification(), Notification.EXTRA_TITLE));
		send(new Intent().putExtra(NeverSleepService.INTENT_EXTRA_DATA_SET_ALWAYS_SHOW_ON_NOTIFICATION, "disable"));
		assertNull(notification());

		// With always-show on, the keep-awake notification gives way to it at once.
		readerOnTopAndStored();
		// Now Reader is stored and on top, so its keep-awake notification takes slot 0 instead of
		// the always-show one.
		send(new Intent().putExtra(NeverSleepService.INTENT_EXTRA_DATA_SET_ALWAYS_SHOW_ON_NOTIFICATION, "enable"));
		idle(5);
		assertTrue(text(notification(), Notification.EXTRA_TEXT).contains("Reader"));
		store.updatePackage(READER, false);
		idle(5);
		assertFalse(wakeLockHeld());
		// Once Reader is removed, the lock goes and the always-show notification comes back in the
		// same slot.
		assertEquals(title, text(notification(), Notification.EXTRA_TITLE));
	}

	@Test
	public void addActionStoresTheTopAppAndOpensTheScreenForThisApp() {
		Device.install(READER, "Reader");
		Device.used(READER, 1);
		start(true, false);
		assertFalse(wakeLockHeld());

		// Reader, used one minute ago, is newer than this app at 30 minutes, so the add action
		// stores Reader and keeps it awake without opening a screen.
		send(new Intent(NeverSleepService.INTENT_EXTRA_DATA_ADD_APP_TO_NEVERSLEEP));
		assertTrue(wakeLockHeld());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());

		// Now this app is the latest used, so the add action opens the main activity instead.
		Device.used(context.getPackageName(), 0);
		send(new Intent(NeverSleepService.INTENT_EXTRA_DATA_ADD_APP_TO_NEVERSLEEP));
		assertEquals(NeverSleepMainActivity.class.getName(),
				shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void armsRestartAlarms() {
		NeverSleepService service = start(true, false);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// 20 * 60 * 1000 ms puts the first alarm twenty minutes after now.
		assertRestartAlarm(alarms.getNextScheduledAlarm(), 20 * 60 * 1000);

		service.onTaskRemoved(new Intent());
		// After onTaskRemoved the next alarm is one second ahead.
		assertRestartAlarm(alarms.getNextScheduledAlarm(), 1000);
	}

	private static void assertRestartAlarm(ShadowAlarmManager.ScheduledAlarm alarm, long ahead) {
		// Exact equality needs the clock unchanged since the alarm was set, and these tests idle
		// only for zero seconds before this check.
		assertEquals(SystemClock.elapsedRealtime() + ahead, alarm.triggerAtTime);
		assertEquals(NeverSleepService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}

/*
 * Keeps the screen awake while a package listed in a local SQLite table is in the foreground.
 * onStartCommand starts a Handler loop, doPeriodicTask, that runs every 5 seconds: while the
 * device is unlocked it asks findTopApp for the foreground package and checks it with
 * queryAppfromDB, then either attaches a 1x1 overlay, takes a timed full wake lock and posts a
 * notification, or undoes all three. Notification id 0 is shared by a keep-awake variant and an
 * optional always-show variant, and tapping the always-show one sends this service an add-app
 * action that stores the current top app in the table. The fields mIsNotified, mNotifiedApp and
 * mWakeWindow record what is posted and attached, so repeated ticks neither re-post nor attach
 * twice. Alarms set in onTaskRemoved and ensureServiceStaysRunning start the service again if it
 * goes away.
 */
package com.cyvinor.neversleep;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class NeverSleepService extends Service
{
	/**
	 * Compile-time constant; while it is false, every `if (DEBUG)` log below is skipped.
	 */
	private static final boolean DEBUG = false;
    private static final String TAG = "NeverSleepService";

    public static final String PKG_NAME_GOOGLE_MAP = "com.google.android.apps.maps";

	/**
	 * Extra key read in onStartCommand: the enable value turns the always-show notification on,
	 * and any other non-null value turns it off and cancels it.
	 */
	public static String INTENT_EXTRA_DATA_SET_ALWAYS_SHOW_ON_NOTIFICATION = "set_always_show_on_notification";
	public static String INTENT_EXTRA_DATA_ENABLE_ALWAYS_SHOW_ON_NOTIFICATION = "enable";
	public static String INTENT_EXTRA_DATA_DISABLE_ALWAYS_SHOW_ON_NOTIFICATION = "disable";
	/**
	 * Used both as an intent action and as an extra key, but onStartCommand tests only the action.
	 */
	public static String INTENT_EXTRA_DATA_ADD_APP_TO_NEVERSLEEP = "add_app_to_neversleep";

    /**
     * Full wake lock set to not reference counted in onCreate, so a single release drops it
     * however many ticks called acquire.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Each acquire lasts 30 s, and ticks every 5 s renew it, so the lock lapses at most 30 s after
     * the last renewal even if it is never released.
     */
    private final long WAKE_LOCK_TIMEOUT = 30 * 1000;
    
    private NeverSleepSQLHelper mDBHelper;

	private final int PERIODIC_EVENT_TIMEOUT = 5 * 1000; // millisecond
	private Handler mPeriodicEventHandler;
	/**
	 * True while the keep-awake notification is posted; set by createNotification and cleared by
	 * cancelNotification.
	 */
	private boolean mIsNotified = false;
	private String mNotifiedApp = null;  // the app that the last posted notification names
	
	private Context mContext = null;
	private android.view.WindowManager mWindowManager;
	private android.view.WindowManager.LayoutParams mWindowParams;
	private android.view.View mView;
	/**
	 * Guards addView and removeView so the overlay is attached at most once and removed only when
	 * attached.
	 */
	private boolean mWakeWindow = false;  // whether the overlay view is currently attached

	BroadcastReceiver mActionReceiver = null;
	/**
	 * Set on the first start command, so later starts never create a second Handler loop.
	 */
	private boolean mIsServiceAlreadyRunning = false;
	
	/**
	 * Read from preferences in onCreate, then changed by the set-always-show extra of start
	 * intents.
	 */
	boolean mIsAlwaysShowOnNotification = false;
	/**
	 * Within this class it is otherwise changed only by onDestroy, so toggling the preference
	 * takes effect when the service is created again.
	 */
	boolean mIsNeverSleepEnabled = false;

	@Override
	public void onCreate()
	{
		super.onCreate();

		mContext = this;
		
		mDBHelper = new NeverSleepSQLHelper(this, "NeverSleepDB");
		
		Log.d(TAG, "onCreate");
		
		mWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
		// With reference counting off, repeated acquire calls from successive ticks need only one
		// release.
		mWakeLock.setReferenceCounted(false);
		
		// 1 x 1 pixel transparent overlay that keeps the screen on while attached
		mWindowParams = new android.view.WindowManager.LayoutParams( 1,	1,
		                android.view.WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
		                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
		                // never takes touch input or focus
		                android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
		                android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
		                PixelFormat.TRANSLUCENT);
		
		mView = new android.view.View(this);
		
		mView.setBackgroundColor(Color.TRANSPARENT);
		
		mWindowManager = (android.view.WindowManager) getSystemService(Context.WINDOW_SERVICE);
		
		mIsAlwaysShowOnNotification = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("enable_always_show_on_notification", false);
		mIsNeverSleepEnabled = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("enable_never_sleep",false);
		// Arms the restart alarm loop once per service instance.
		ensureServiceStaysRunning();
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		
		// Clearing the flag sends the next doPeriodicTask run into its disabled branch, which
		// releases everything and does not post itself again.
		mIsNeverSleepEnabled = false;
		releaseWakeLock();
		// Passing true cancels id 0 outright instead of swapping in the always-show notification.
		cancelNotification(true);
	}
	
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTaskRemoved(final Intent rootIntent)
    {
    	Log.d(TAG, "onTaskRemoved:"+rootIntent);
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        // FLAG_ONE_SHOT lets the pending intent fire once; the alarm starts this service 1 s after
        // its task is removed.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	super.onTaskRemoved(rootIntent);
        }
    }

    /**
     * On KitKat and later, each handler message re-sets a 20-minute alarm that starts this service
     * and queues the next message 2 minutes later. The same request code and intent yield a
     * matching PendingIntent, so each set replaces the previous alarm. The alarm therefore fires
     * only if the loop stops for 20 minutes.
     */
    private void ensureServiceStaysRunning() {
        // Keeps re-arming a restart alarm from a Handler
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final Intent restartIntent = new Intent(this, NeverSleepService.class);
            restartIntent.putExtra("ALARM_RESTART_SERVICE_DIED", true);

            final AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            Handler restartServiceHandler = new Handler() {
                @Override public void handleMessage(Message msg) {
                    PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 0, restartIntent, 0);
                    alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 20 * 60 * 1000, pintent);
                    // restart this handler every 2 minute to see if the service is still running
                    sendEmptyMessageDelayed(0, 2 * 60 * 1000);
                }
            };

            // The first message is handled right away, which arms the alarm immediately.
            restartServiceHandler.sendEmptyMessageDelayed(0, 0);
        }
    }
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// only started
		return null;
	}
	
	/**
	 * Returns the foreground package or null. Below Lollipop it takes the most recent task; from
	 * Lollipop on it takes the usage-stats entry with the latest last-used time. Either result is
	 * kept only if the package has a launcher or home launch intent, or provides a HOME activity.
	 */
	public String findTopApp() {
		String topApp = null;
       	
    	ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			List<ActivityManager.RecentTaskInfo> recentTasks = null;
			// A limit of 1 means at most one task, so only the i == 0 branch ever sets topApp.
			recentTasks = am.getRecentTasks(1, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
			 
	    	int i = 0;
	    	// Index i and the iterator advance together, the iterator through it.next() at the end
	    	// of the body.
	    	for (Iterator<ActivityManager.RecentTaskInfo> it = recentTasks.iterator(); it.hasNext(); i++)
	    	{
	    		ActivityManager.RecentTaskInfo recentInfo = recentTasks.get(i);
	
	    		// Start from baseIntent; use origActivity only when it is set.
	    		Intent intent = new Intent(recentInfo.baseIntent);
	    		if (recentInfo.origActivity != null) {
	    			intent.setComponent(recentInfo.origActivity);
	    		}
	    		if (DEBUG) Log.v(TAG, "Loading recent: " + recentInfo.baseIntent + " this CMP: " + recentInfo.origActivity);
	
	    		PackageManager pm = getPackageManager();
	    		ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
	    		if (resolveInfo == null) {
	    			Log.w(TAG, "resolveInfo is null, maybe it is uninstalled.");
	    			// Breaking here leaves topApp null, which the launch check below rejects.
	    			break;
	    		}
	    		
	    		ActivityInfo info = resolveInfo.activityInfo;
	    		if (DEBUG) Log.v(TAG, "Info:" + info);
			
                if (DEBUG && info != null) Log.v(TAG, "pkg:" + info.packageName + " activity:" + info.name +
	            		"name:" + info.loadLabel(pm).toString());
				if (DEBUG) Log.v(TAG, "Info:" + intent.getCategories());
           		if ( i == 0 ) {
            		topApp = info.packageName;
           		}
           		it.next();
	    	}
		} else {
			UsageStatsManager usageStatsManager = (UsageStatsManager)mContext.getSystemService(Context.USAGE_STATS_SERVICE); 
			long time = System.currentTimeMillis(); 

			// 1000 * 600 ms is a 10-minute window ending now.
			List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 1000 * 600, time); 
			if (stats != null && stats.isEmpty()) { 
				// Falls back to 24 hours (86,400,000 ms) when the 10-minute query returns an empty
				// list.
				stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,  time - 1000 * 60 * 60 * 24, time); 
			}
			if (stats != null) { 
				if (DEBUG) Log.d(TAG,"List:"+stats);
				// Keyed by last-used time, so lastKey is the most recent app; entries with equal
				// times overwrite, and the later one in the list wins. For example, with times 100
				// and 250, the package used at 250 is chosen.
				SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>(); 
				for (UsageStats usageStats : stats) { 
					if (DEBUG)Log.d(TAG, "statPkg:"+usageStats.getPackageName()+" LastTimeUsed:"+usageStats.getLastTimeUsed()+" "+usageStats.getTotalTimeInForeground());
					mySortedMap.put(usageStats.getLastTimeUsed(), usageStats); 
				} 
				if (mySortedMap != null && !mySortedMap.isEmpty()) { 
					topApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
				}
			}
		}
		
		// Now check the package is accessible from Launcher
		PackageManager pm = mContext.getPackageManager();
		
		Intent intent = pm.getLaunchIntentForPackage(topApp);
		if (DEBUG) Log.d(TAG, "topApp:"+topApp+" load:"+intent);
		// Without a launch intent the package is kept only if it provides an activity for
		// ACTION_MAIN with CATEGORY_HOME, such as a launcher; otherwise topApp becomes null.
		if (intent == null) {
			// no launch intent; accept it only if it is a home app
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_HOME);
			List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
			Iterator<ResolveInfo> it = pkgAppsList.iterator();
			boolean foundHome = false;
			while (it.hasNext()) {
				ResolveInfo resolveInfo = it.next();
				ActivityInfo info = resolveInfo.activityInfo;
				if ( topApp.equals(info.packageName)) {
					foundHome = true;
					break;
				}
			}
            if (foundHome == false) topApp = null;
		} else if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) || intent.hasCategory(Intent.CATEGORY_HOME)) {
			if (DEBUG) Log.d(TAG, "found topApp is installed:"+topApp);
		} else {
			topApp = null;
		}
        
		return topApp;
	}
	
	/** Called by the system every time a client starts the service by calling
	 *  {@link android.content.Context#startService} */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		if (DEBUG) Log.d(TAG, "onStartCommand("+ intent + ")");
		if (intent != null) {
			String enableAlwaysShow = intent.getStringExtra(INTENT_EXTRA_DATA_SET_ALWAYS_SHOW_ON_NOTIFICATION);
			if (enableAlwaysShow != null) {
				if (enableAlwaysShow.equals(INTENT_EXTRA_DATA_ENABLE_ALWAYS_SHOW_ON_NOTIFICATION)) {
					if (DEBUG) Log.e(TAG, "Enable Always Show notification");
					mIsAlwaysShowOnNotification = true;
				} else {
					if (DEBUG) Log.e(TAG, "Disable Always Show notification");
					mIsAlwaysShowOnNotification = false;
					cancelNotification(true);
				}
			}
			
			String action = intent.getAction();
			// The add-app action stores the current top app via updatePackage(topApp, true); if
			// that app is this one, the main activity opens instead of a silent add.
			if (action != null && action.equals(INTENT_EXTRA_DATA_ADD_APP_TO_NEVERSLEEP)) {
				// add top running app to NeverSleep list.
				String topApp = findTopApp();
				
				Log.d(TAG, "topApp:"+topApp);
				if (topApp != null) {
					mDBHelper.updatePackage(topApp, true);
					
					// if this app is ourself, open NeverSleep Main activity to let the user know...
					String myPkgName = getApplicationContext().getPackageName();
					if (topApp.equals(myPkgName)) {
						Intent activityIntent = new Intent(mContext, NeverSleepMainActivity.class);
						activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(activityIntent);
					}
					// When the loop already runs, the pending tick is dropped and one runs now, so
					// the newly added app is kept awake at once rather than after up to 5 s.
					// Returning here skips re-posting the always-show notification.
					if (mIsServiceAlreadyRunning) {
						mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
						mPeriodicEventHandler.post(doPeriodicTask);
	
						return START_STICKY;
					}
				}
			}
		}
		
		// The always-show notification is posted again on every start command that reaches here.
		if (mIsAlwaysShowOnNotification) {
			// Notify as ongoing
			Log.e(TAG, "create persistent notification!!!");
			createNotification(mContext, true);
		}

		if (!mIsServiceAlreadyRunning) {
			mIsServiceAlreadyRunning = true;

			// The Handler binds to the thread calling onStartCommand, so every tick runs there.
			mPeriodicEventHandler = new Handler();
			mPeriodicEventHandler.post(doPeriodicTask);
		}
		return START_STICKY;
	}

	private Runnable doPeriodicTask = new Runnable() {
		public void run() {
			if (mIsNeverSleepEnabled) { // Run enabled
			
				String topApp = null;
				// While the keyguard is locked, nothing is kept awake regardless of the top app.
				if (!isKeyguardEnabled()) {
					topApp = findTopApp();
					// A keep-awake needs both a resolvable top app and a matching row in the
					// table.
					if (topApp != null && queryAppfromDB(topApp) == true) {
						acquireWakeLock();
						createNotification(mContext, false, topApp);
					} else {
						// With override false, an enabled always-show notification replaces the
						// keep-awake one instead of a bare cancel.
						cancelNotification(false);
						releaseWakeLock();
					}
				} else {
					cancelNotification(false);
					releaseWakeLock();
				}
				if (DEBUG) Log.d(TAG, "doPeriodicTask topApp:"+topApp);

				// Only the enabled branch posts the next tick, so the disabled branch ends the
				// loop.
				mPeriodicEventHandler.postDelayed(doPeriodicTask, PERIODIC_EVENT_TIMEOUT);
				
			} else {
				if (DEBUG) Log.d(TAG, "doPeriodicTask disabled!!!!");
				releaseWakeLock();
				// True cancels id 0 even when always-show is on.
				cancelNotification(true);
			}
		}
	};
	
	/**
	 * True when neverSleepPkgList has at least one row whose package_name equals appName. The name
	 * is bound to the ? placeholder, and the database is opened and closed on each call, which
	 * happens once per 5-second tick.
	 */
	private boolean queryAppfromDB(String appName) {

		SQLiteDatabase modifiablePackageDB = mDBHelper.getReadableDatabase();
		String selectQuery = "select package_name from neverSleepPkgList WHERE package_name = ?";
		boolean ret = false;
		
		Cursor cursor = modifiablePackageDB.rawQuery(selectQuery, new String[] { appName });
		
		if (cursor.getCount() > 0) {
			ret = true;
		}
		
		cursor.close();
		modifiablePackageDB.close();
		
		return ret;
	}

    /**
     * Utility method to check if the device in locked by a keyguard.
     *
     * @return true if locked and false otherwise
     */
    private boolean isKeyguardEnabled() {
        boolean enabled = false;
        // Below Jelly Bean this always returns false, so the device is treated as unlocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            enabled = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
        }
        return enabled;
    }

	/**
	 * Passes a null topApp; a keep-awake request without a name is logged as an error because its
	 * text needs the app label.
	 */
	private void createNotification(Context context, boolean alwaysShow) {
		if ( false == alwaysShow ) {
			Log.e(TAG,"no topAPP name but want to show keep awake notification?");
		}
		createNotification(context, alwaysShow, null);
	}
	
	private void createNotification(Context context, boolean alwaysShow, String topApp) {
		// mIsNotified is set only for the keep-awake notification. That one is posted once until
		// cancelNotification clears the flag or another app is on top, while the always-show
		// notification is re-posted on each call. Both use id 0, so each replaces the other.
		if ( mIsNotified == false || (topApp != null && !topApp.equals(mNotifiedApp)) ){
			// Remembering the app makes a switch from one listed app to another re-post with the
			// new label; always-show calls reset it to null.
			mNotifiedApp = topApp;
			// Action taken when the notification is clicked.
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			PendingIntent pendingIntent;
			// Tapping always-show sends the add-app action back to this service; tapping
			// keep-awake opens the main activity.
			if (alwaysShow) {
				Intent notifyIntent = new Intent(context, NeverSleepService.class);
				notifyIntent.putExtra(INTENT_EXTRA_DATA_ADD_APP_TO_NEVERSLEEP,"true");
				notifyIntent.setAction(INTENT_EXTRA_DATA_ADD_APP_TO_NEVERSLEEP);
				pendingIntent = PendingIntent.getService(context, 0, notifyIntent, 0);
			} else {
				Intent notifyIntent = new Intent(context, NeverSleepMainActivity.class);
				notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);
			}
			
			Resources res = getResources();
			String topAppName = null;
			if (topApp != null) {
				try {
					// If the package is not found, the stack trace is printed and topAppName stays
					// null in the summary text.
					topAppName = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(topApp, 0)).toString();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace(); 
				}
            }
			// Builds the notification and issues it.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				final Notification notification = new Notification();
				CharSequence cs;
				if (alwaysShow) {
					notification.icon = R.drawable.the_moon;
					notification.tickerText = res.getString(R.string.notification_sleep_always_showing_title);
					cs = res.getString(R.string.notification_sleep_always_showing_summary);
				} else {
					notification.icon = R.drawable.ic_launcher;
					notification.tickerText = res.getString(R.string.sleep_enable_title);
					cs = res.getString(R.string.notification_sleep_enable_summary,topAppName);
					mIsNotified = true;
				}
				notification.setLatestEventInfo(context,notification.tickerText,cs,pendingIntent);
				// Plain assignment replaces any other flags with FLAG_NO_CLEAR alone; the builder
				// branch does the same.
				notification.flags = Notification.FLAG_NO_CLEAR;
       			notificationManager.notify(0, notification);
			} else {
			    NotificationCompat.Builder notificationBuilder = 
			    		new NotificationCompat.Builder(mContext)
    					.setContentIntent(pendingIntent)
    					.setDefaults(0)
						.setColor(Color.BLACK);				
				if (alwaysShow) {
					notificationBuilder.setSmallIcon(R.drawable.the_moon)
					.setContentTitle(res.getString(R.string.notification_sleep_always_showing_title))
					.setContentText(res.getString(R.string.notification_sleep_always_showing_summary))
					.setStyle(
							new NotificationCompat.BigTextStyle()
								.bigText(res.getString(R.string.notification_sleep_always_showing_summary)));
				} else {
					notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(res.getString(R.string.sleep_enable_title))
					.setContentText(res.getString(R.string.notification_sleep_enable_summary,topAppName))
					.setStyle(
							new NotificationCompat.BigTextStyle()
								.bigText(res.getString(R.string.notification_sleep_enable_summary,topAppName)));
					mIsNotified = true;
				}
			    Notification notification =  notificationBuilder.build();
			    
			    // Notification cannot be cleared by the user
			    notification.flags = Notification.FLAG_NO_CLEAR;
			
			    notificationManager.notify(0, notification);
			}
		}
	}

	/**
	 * With override false and always-show on, the keep-awake notification is replaced by the
	 * always-show one; otherwise id 0 is cancelled.
	 */
	private void cancelNotification(boolean override) {
		
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		boolean done = false;
		// Cleared first, so that the always-show notification below is posted in place of the
		// keep-awake one.
		mIsNotified = false;
		
		if ((override == false) && (mIsAlwaysShowOnNotification)) {
			createNotification(mContext, true);
			done = true;
		}
		if (!done) {
			notificationManager.cancel(0);
		}
	}

    private void acquireWakeLock() {
        
        // Attaching the overlay with FLAG_KEEP_SCREEN_ON keeps the screen on in addition to the
        // wake lock.
        if (mWakeWindow == false) {
			Log.d(TAG,"Add WakeLockView");
			mWindowManager.addView(mView, mWindowParams);
			mWakeWindow = true;
        }
		if (mWakeLock != null) {
			// Each call restarts the 30 s timeout, so steady 5-second ticks keep the lock held.
			mWakeLock.acquire(WAKE_LOCK_TIMEOUT);
		} else {
			Log.e(TAG,"Wakelock reference is null while acquiring.");
		}
    }

    private void releaseWakeLock() {
        
        if (mWakeWindow) {
			Log.d(TAG,"Remove WakeLockView");
			mWindowManager.removeView(mView);
	        mWakeWindow = false;
        }
		if (mWakeLock != null) {
	        // The timed lock may already have expired, so release is attempted only while it is
	        // held.
	        if (mWakeLock.isHeld()) {
	            try {
	            	mWakeLock.release();
	            } catch (Throwable th) {
	                // ignoring this exception, probably wakeLock was already released
					Log.w(TAG,"Ignoring this exception, probably wakeLock was already released");
	            }
	        }
		} else {
			Log.e(TAG,"Wakelock reference is null");
		}
	}
	

}

/*
 * Backs a list of installed apps, each row with an icon, a label and a checkbox that is ticked
 * when the package name is stored in the neverSleepPkgList table. updatePackageList rebuilds the
 * list, either from every home and launcher activity or from recently used ones. Each package
 * found is looked up in the database, and its tick state is recorded in the static isSelected map.
 * getView then reads the list and the map to fill each row. The list is empty until
 * updatePackageList has run, because getCount returns zero while mPkgList is null.
 */
package com.cyvinor.neversleep;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class PackageListAdapter extends BaseAdapter{
	private static final String TAG = "PackageListAdapter";
	private static final boolean DEBUG = false;
	private LayoutInflater mInflater;
	/**
	 * Maps a package name to its tick state. It is static, so the map is shared by every instance,
	 * and each new adapter replaces it in init.
	 */
	public static Map<String, Boolean> isSelected;
	private Context mContext =null;
	private NeverSleepSQLHelper mSQLHelper=null;
	private List<String> mPkgList;
	private SQLiteDatabase mDB;
	/**
	 * Maximum number of tasks requested from getRecentTasks on platforms older than Lollipop.
	 */
	private int MAX_RECENT_APP_NUM=1000;
	
	public PackageListAdapter(Context context,NeverSleepSQLHelper sqlHelper) {

		mContext = context;
		mInflater = LayoutInflater.from(context);
		mSQLHelper = sqlHelper;
		init();
	}

	private void checkAndInsertInstalledPkg(SQLiteDatabase db, ActivityInfo activity) {
		String pkgName = activity.packageName;
		checkAndInsertInstalledPkg(db, pkgName);
	}

	/**
	 * A package that has a database row goes to the front of the list, ticked, and any other
	 * package goes to the end, unticked. Stored packages therefore end up in reverse order of
	 * discovery: stored A, then stored B, gives [B, A, ...].
	 */
	private void checkAndInsertInstalledPkg(SQLiteDatabase db, String pkgName) {
		Cursor cur = db.rawQuery("select package_name from neverSleepPkgList " +
				"WHERE package_name = ?", new String[] { pkgName });
		if (cur.getCount() > 0) {
			//prepend
			mPkgList.add(0, pkgName);
			isSelected.put(pkgName, true);
		} else {
			//append
			mPkgList.add(pkgName);
			isSelected.put(pkgName, false);
		}
		cur.close();
	}
	
	private void importAllPkg(Context context, SQLiteDatabase db) {
		
		PackageManager pm = context.getPackageManager();
		// The first pass lists home activities and the second lists launcher activities. The
		// contains check means an app found in both passes, or with several matching activities,
		// is listed only once.
		for(int i=0; i<2; i++)
		{
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			if(i==0)
			{
				mainIntent.addCategory(Intent.CATEGORY_HOME);
			}
			else{
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			}
			List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
			Iterator<ResolveInfo> pkgIt = pkgAppsList.iterator();
			while (pkgIt.hasNext()) {
				ResolveInfo resInfo = pkgIt.next();
				 ActivityInfo activity = resInfo.activityInfo;
				if(!mPkgList.contains(activity.packageName))
				{
					checkAndInsertInstalledPkg(db, activity);
				}
			}
		}
	}

	/**
	 * Imports launcher and home apps that were used recently.
	 */
	private void importOnlyRecentApp(Context context, SQLiteDatabase db) 
	{
		// Below API 21, recent tasks are used, kept only when their base intent is a launcher or
		// home intent. origActivity, when present, makes the intent resolve to the activity that
		// started the task.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(MAX_RECENT_APP_NUM,
																				ActivityManager.RECENT_IGNORE_UNAVAILABLE);
			for (ActivityManager.RecentTaskInfo recentInfo : recentTasks) {
				Intent intent = new Intent(recentInfo.baseIntent);
				if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) ||
				    	intent.hasCategory(Intent.CATEGORY_HOME)) {
					if (recentInfo.origActivity != null) {
						intent.setComponent(recentInfo.origActivity);
					}
					PackageManager pm = context.getPackageManager();
					ResolveInfo resolveInfo = pm.resolveActivity(intent,
						    PackageManager.GET_SIGNATURES);
					// resolveActivity returns null when no installed activity matches, so that
					// task is skipped.
					if (resolveInfo == null) {
						Log.w(TAG, "resolveInfo is null, maybe it is uninstalled.");
						continue;
					}
					ActivityInfo activity = resolveInfo.activityInfo;
					if (!mPkgList.contains(activity.packageName)) {
						checkAndInsertInstalledPkg(db, activity);
					}
				}
			}   
		} 
		// [api level 21+] implemented using the UsageStatsManager  
		// package android.app.usage
		else {
			UsageStatsManager usageStatsManager = (UsageStatsManager)mContext.getSystemService(Context.USAGE_STATS_SERVICE);
			long current = System.currentTimeMillis();   
			// Covers the last 8 hours: 1000 * 3600 * 8 = 28,800,000 ms, which fits in an int.
			List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, current - 1000 * 3600 * 8, current); 
			if(stats != null) {   
				// The keys are last-used times in reverse order, so iteration runs from newest to
				// oldest. Two stats with the same time share one key, and the later one replaces
				// the earlier.
				SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>(Collections.reverseOrder());   
				for(UsageStats usageStats : stats) {   
					mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);   
				}   
				if(mySortedMap != null && !mySortedMap.isEmpty()) {   
					for (Map.Entry<Long, UsageStats> mapEntry : mySortedMap.entrySet()) {
						String pkgName = mapEntry.getValue().getPackageName();
						PackageManager pm = context.getPackageManager();
						// A null launch intent means the package has no launcher entry. Its home
						// activities are then searched instead, so that home apps are still
						// listed.
						Intent intent = pm.getLaunchIntentForPackage(pkgName);
						if (intent == null) {
							Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
							mainIntent.addCategory(Intent.CATEGORY_HOME);
							List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
							Iterator<ResolveInfo> pkgIt = pkgAppsList.iterator();
							while (pkgIt.hasNext()) {
								ResolveInfo resInfo = pkgIt.next();
								ActivityInfo activity = resInfo.activityInfo;
								if (pkgName.equals(activity.packageName)) {
									if (!mPkgList.contains(activity.packageName)) {
										checkAndInsertInstalledPkg(db, activity);
									}
								}
							}
							continue;
						}
						else if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) ||
							 	 intent.hasCategory(Intent.CATEGORY_HOME)) {
							if (!mPkgList.contains(pkgName)) {
								checkAndInsertInstalledPkg(db, pkgName);
							}
						}
					}   
				} 
			}   
		}  
	}
	public void updatePackageList(Context context, boolean current) {
		// The list starts fresh on each call, but isSelected is not cleared. Every package that is
		// listed again gets its entry rewritten by checkAndInsertInstalledPkg.
		mPkgList = new ArrayList <String>();
		mDB = mSQLHelper.getReadableDatabase();
		if (current) {
			importOnlyRecentApp(context, mDB);
		} else {
			importAllPkg(context, mDB);
		}
		mDB.close();
	}
	@Override
	public int getCount() {
		return (mPkgList != null) ? mPkgList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Rows are found by position in mPkgList inside getView, not through getItem or getItemId.
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}

	private void init(){
		Log.d(TAG, "in init()");
		isSelected = new HashMap<String, Boolean>();
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		final ViewHolder holder;
		// A recycled row reuses the holder stored in its tag, so the views are looked up only once
		// per inflated row.
		if(convertView == null)
		{	
			holder=new ViewHolder();  
			
			convertView = mInflater.inflate(R.layout.package_list, null);
			holder.img = (ImageView)convertView.findViewById(R.id.img);
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.cBox = (CheckBox) convertView.findViewById(R.id.cb);
			convertView.setTag(holder);
		}else {   
             holder = (ViewHolder)convertView.getTag();   
        }
		
		//set a default icon for this package
		boolean iconFound = false;
		String displayName = "NULL";
		try{
			PackageManager pm = mContext.getPackageManager();
			String packageName = mPkgList.get(position);
			if(packageName != null){
				// Set before the lookups, which throw for a package that is gone, so that a
				// recycled row never keeps the previous row's package and tick.
				holder.packageName = packageName;
				// Unboxing here relies on checkAndInsertInstalledPkg having put an entry for every
				// name it added to mPkgList.
				holder.cBox.setChecked(isSelected.get(packageName));
				Drawable icon = pm.getApplicationIcon(packageName);
				displayName = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
				holder.img.setImageDrawable(icon);
				iconFound =  true;
			}
		}catch(PackageManager.NameNotFoundException e){
			Log.e(TAG, "Cannot find package. " + e);
		}
		// Runs when the package lookup failed, and the title then shows the string "NULL".
		if (!iconFound) {
			holder.img.setImageResource(R.drawable.ic_launcher);
		}
		
		holder.title.setText(displayName);
		return convertView;
	}
	
	
	/**
	 * Holds one row's views plus the package it currently shows, which is set again each time the
	 * row is bound.
	 */
	public final class ViewHolder{
		public ImageView img;
		public TextView  title;
		public CheckBox	cBox;
		public String packageName;
	}
}

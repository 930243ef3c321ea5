package com.cyvinor.neversleep;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the packages to keep awake: one row of neverSleepPkgList per stored package.
 */
public class NeverSleepSQLHelper extends SQLiteOpenHelper {
	private static final int DB_VERSION = 1;

	public NeverSleepSQLHelper(Context context, String name) {
		super(context, name, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table neverSleepPkgList (package_name text primary key)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Stores the package (once) when enable is true, removes it otherwise. Callers close the
	 * database after each query, so it is opened again here and closed afterwards.
	 */
	public void updatePackage(String packageName, boolean enable) {
		SQLiteDatabase db = getWritableDatabase();
		if (enable) {
			db.execSQL("insert or ignore into neverSleepPkgList (package_name) values (?)", new Object[] { packageName });
		} else {
			db.execSQL("delete from neverSleepPkgList where package_name = ?", new Object[] { packageName });
		}
		db.close();
	}
}

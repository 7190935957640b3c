/*
 * Defines the SDK's on-disk schema: table_appinfo, keyed by a unique md5, and
 * table_extra_info_stat, keyed by a unique stat_field. SQLiteOpenHelper calls onCreate for a new
 * file and onUpgrade when the stored version is below DB_VERSION. DataSource depends on every
 * column in its projections existing after either path.
 */
package com.lorlebex.sdk.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "lorlebex_sdk.db";
	private static final int DB_VERSION = 3;

    /**
     * Equal to DB_VERSION, so the second block of onUpgrade runs for any upgrade from version 1 or
     * 2.
     */
    private static final int INITIAL_APK_VERSION = 3;

	private static final String CREATE_APP_INFO_TABLE_SQL = "CREATE TABLE IF NOT EXISTS table_appinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, md5 CHAR(50) UNIQUE, package_name CHAR(100), apk_path TEXT, cert_sha1 TEXT, apk_size INT, risk_score INT, risk_category TEXT, virus_name CHAR(200), upload INT, deep_scan INT, intents TEXT, features TEXT, providers TEXT, app_permissions TEXT, hmc TEXT, networks TEXT, version_code INT,version_name TEXT,deep_scan_finished INT)";
	
	private static final String CREATE_STAT_INFO_TABLE_SQL = "CREATE TABLE IF NOT EXISTS table_extra_info_stat (_id INTEGER PRIMARY KEY AUTOINCREMENT, stat_field CHAR(50) UNIQUE, stat_value TEXT )";
	
	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_APP_INFO_TABLE_SQL);
		db.execSQL(CREATE_STAT_INFO_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// From version 1 both blocks run and add 12 columns; from version 2 only the second block
		// runs and adds 11.
		Log.e("TL","old: " + oldVersion + ", new: " + newVersion);

        // add the columns introduced by each schema version
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE table_appinfo ADD COLUMN cert_sha1 TEXT");
        }
        if (oldVersion < INITIAL_APK_VERSION) {
            db.execSQL("ALTER TABLE table_appinfo ADD COLUMN upload INT");
            db.execSQL("ALTER TABLE table_appinfo ADD COLUMN deep_scan INT");
            db.execSQL("ALTER TABLE table_appinfo ADD COLUMN intents TEXT");
            db.execSQL("ALTER TABLE table_appinfo ADD COLUMN features TEXT");
            db.execSQL("ALTER TABLE table_appinfo ADD COLUMN providers TEXT");
            db.execSQL("ALTER TABLE table_appinfo ADD COLUMN app_permissions TEXT");
            db.execSQL("ALTER TABLE table_appinfo ADD COLUMN hmc TEXT");
            db.execSQL("ALTER TABLE table_appinfo ADD COLUMN networks TEXT");
            db.execSQL("ALTER TABLE table_appinfo ADD COLUMN version_code INT");
            db.execSQL("ALTER TABLE table_appinfo ADD COLUMN version_name TEXT");
            db.execSQL("ALTER TABLE table_appinfo ADD COLUMN deep_scan_finished INT");
        }
        // IF NOT EXISTS makes these no-ops for tables already present, and creates
        // table_extra_info_stat when an older file lacks it.
        db.execSQL(CREATE_APP_INFO_TABLE_SQL);
        db.execSQL(CREATE_STAT_INFO_TABLE_SQL);
	}

}

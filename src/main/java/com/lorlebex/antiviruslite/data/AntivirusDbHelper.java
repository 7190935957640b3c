/*
 * Creates and migrates the SQLite schema of the app database at version 14. SQLiteOpenHelper calls
 * onCreate for a file with no stored version and onUpgrade for a file with a lower one, when a
 * readable or writable database is first opened. onCreate builds the antivirus table with its two
 * indexes, the other tables and a trimming trigger. onUpgrade adds the antivirus columns an old
 * file lacks through version gates, then re-runs CREATE IF NOT EXISTS for most of the other
 * tables. Both paths set static flags on AntivirusApp that record which schema changes were
 * applied.
 */
package com.lorlebex.antiviruslite.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.lorlebex.antiviruslite.AntivirusApp;

/**
 * Owns the schema of "lorlebex.db". onCreate builds the current layout in one pass. onUpgrade
 * patches an older file. SQLiteOpenHelper runs each in a transaction, so an exception rolls the
 * schema back and leaves the stored version unchanged.
 */
public class AntivirusDbHelper extends SQLiteOpenHelper {

    public static final Uri APKINFO_URI = Uri
            .parse("content://com.lorlebex.com/apkinfo");

    /**
     * The null cursor factory selects the default cursors. The version passed here is what
     * SQLiteOpenHelper compares against the stored version to choose onCreate or onUpgrade.
     */
    public AntivirusDbHelper(Context context) {
        super(context, "lorlebex.db", null, DATABASE_VERSION);
    }

    /**
     * Raising this needs a new oldVersion gate in onUpgrade and the same change in onCreate,
     * because a fresh install runs only onCreate and an existing file runs only onUpgrade.
     */
    private static final int DATABASE_VERSION = 14;

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("AV", "DBHelper onCreate()");
        // md5 is UNIQUE, so a second row with the same md5 violates the constraint. These columns
        // carry no defaults, while onUpgrade adds app_is_trusted, app_is_legit, last_update and
        // app_is_locked with defaults 0, 999, -1 and 0. A row inserted without those columns
        // therefore reads NULL on a fresh install but the default on an upgraded file.
        String sql = "CREATE TABLE IF NOT EXISTS antivirus (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", md5 CHAR(50) UNIQUE"
                + ", package_name CHAR(100)"
                + ", display_name CHAR(100)" + ", apk_path CHAR(100)"
                + ", apk_size INT"
                + ", apk_version CHAR(30)"
                + ", app_is_system INT"
                + ", app_is_local_scanned INT"
                + ", risk_score INT"
                + ", app_type INT"
                + ", payment_risk TEXT"
                + ", payment_is_trusted INT"
                + ", virus_name CHAR(200)"
                + ", permissions TEXT"
                + ", summary TEXT"
                + ", app_is_trusted INT"
                + ", cert_list TEXT"
                + ", app_is_legit INT"
                + ", last_update INT"
                + ", app_is_locked INT"
                + ")";

        db.execSQL(sql);

        // The indexes on display_name here and on apk_size below let filtering and ordering on
        // those columns avoid a full table scan.
        String indexSql = "CREATE INDEX IF NOT EXISTS " + "INDEX_DISPLAY_NAME"
                + " ON " + "antivirus" + "(" + "display_name" + ")";
        db.execSQL(indexSql);

        String sizeIndexSql = "CREATE INDEX IF NOT EXISTS "
                + "INDEX_DISPLAY_SIZE" + " ON " + "antivirus" + "("
                + "apk_size" + ")";
        db.execSQL(sizeIndexSql);

        // There is no constraint beyond the autoincrement key, so repeated actions each get their
        // own row.
        sql = "CREATE TABLE IF NOT EXISTS table_backup_restore (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", action_time LONG" + ", action_type text" + ", action_category text" + ", action_total_completed LONG"
                + ", action_total_incompleted LONG"
                + ")";
        db.execSQL(sql);
        // There is no key or UNIQUE column, so the same appid and folder pair can be stored more
        // than once.
        sql = "CREATE TABLE IF NOT EXISTS app_folder ("
                + "appid nvarchar(100), " + "folder nvarchar(200)" + ");";
        db.execSQL(sql);
        // domain is the primary key, so each domain has at most one row and inserting an existing
        // domain conflicts.
        sql = "CREATE TABLE IF NOT EXISTS table_webfilter_black_list ("
                + "domain TEXT PRIMARY KEY, " + "userid TEXT, " + "webfiltercategory TEXT," + "desc TEXT,"
                + "category INT, " + "state INT,"
                + "count INT,"
                + "timestamp TEXT"
                + ")";
        db.execSQL(sql);

        String push_messages_sql = "CREATE TABLE IF NOT EXISTS table_push_messages_executed (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "message_id LONG, " +
                "expire_time LONG)";

        db.execSQL(push_messages_sql);

        // md5 UNIQUE keeps one row per md5, but several rows with NULL md5 are still allowed
        // because SQLite treats NULLs as distinct.
        String apk_info_sql = "CREATE TABLE IF NOT EXISTS table_apk_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "apk_path TEXT, " +
                "display_name NVARCHAR(200)," +
                "virus_name NVARCHAR(200)," +
                "is_selected BOOLEAN," +
                "updated_date LONG," +
                "apk_size LONG," +
                "audit_state TEXT," +
                "audit_result INT," +
                "audit_summary TEXT," +
                "md5 TEXT UNIQUE," +
                "is_new BOOLEAN," +
                "session_id TEXT," +
                "submit_time LONG," +
                "upload_percent FLOAT" +
                ")";
        db.execSQL(apk_info_sql);


        // column_task_name is UNIQUE, so each task name maps to a single row.
        String table_task = "CREATE TABLE IF NOT EXISTS table_task (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "column_task_name text UNIQUE, " +
                "column_task_time LONG, " +
                "column_task_state INT, " +
                "column_task_priority INT" +
                ")";

        db.execSQL(table_task);

        // column_risk_type is UNIQUE, so at most one row exists per risk type value.
        String table_risk = "CREATE TABLE IF NOT EXISTS table_risk (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "column_risk_type text UNIQUE, " +
                "column_risk_title text, " +
                "column_risk_desc text, " +
                "column_risk_time LONG, " +
                "column_risk_level INT, " +
                "column_risk_state INT, " +
                "column_risk_score INT" +
                ")";

        db.execSQL(table_risk);

        // device_id is UNIQUE, so a device appears at most once.
        String table_device_list = "CREATE TABLE IF NOT EXISTS table_device_list (" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "device_id TEXT UNIQUE, " +
                "manufacturer TEXT, " +
                "device_type TEXT, " +
                "nickname TEXT, " +
                "small_icon TEXT, " +
                "large_icon TEXT, " +
                "gcm_reg_id TEXT, " +
                "bcp_reg_id TEXT," +
                "recent_latitude DOUBLE," +
                "recent_longitude DOUBLE " +
                ")";

        db.execSQL(table_device_list);

        String risk_history = "CREATE TABLE IF NOT EXISTS table_risk_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "column_history_action_id text, " +
                "column_history_risk_package_name text, " +
                "column_history_action text, " +
                "column_history_action_time LONG" +
                ")";

        db.execSQL(risk_history);

        // Keeps table_risk_history at 50 rows. After an insert that pushes the count past 50, the
        // trigger deletes the count minus 50 rows with the smallest _id. With 51 rows the limit is
        // 1, so the lowest _id goes, and because AUTOINCREMENT never reuses ids that is the oldest
        // row.
        String riskHistoryTrigger = "CREATE TRIGGER if not exists delete_risk_history AFTER INSERT ON table_risk_history " +
                "WHEN (select count(*) from table_risk_history) > 50" +
                " " +
                "BEGIN" +
                " " +
                "DELETE FROM table_risk_history WHERE table_risk_history._id IN " +
                " " +
                "(SELECT table_risk_history._id FROM table_risk_history ORDER BY table_risk_history._id limit (select count(*) -50 from table_risk_history ));" +
                " " +
                "END";
        db.execSQL(riskHistoryTrigger);


        String webFilterWhiteList = "CREATE TABLE IF NOT EXISTS table_webfilter_white_list (domain TEXT PRIMARY KEY, ignore_time LONG " +
                ")";

        db.execSQL(webFilterWhiteList);

        String dataCollectionTable = "CREATE TABLE IF NOT EXISTS table_data_collection (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "column_data_type text, " +
                "column_did text, " +
                "column_aid text, " +
                "column_ad_id text, " +
                "column_data_time LONG, " +
                "column_data_placement text" +
                ")";

        db.execSQL(dataCollectionTable);

        String table_ad_in_box = "CREATE TABLE IF NOT EXISTS table_advertisement (id TEXT PRIMARY KEY, " +
                "subject TEXT, description TEXT, imageIcon TEXT, imageBanner TEXT, link TEXT, " +
                "rating FLOAT " +
                ")";

        db.execSQL(table_ad_in_box);

        // filePath is the key, so each file path holds a single virusName.
        String table_sd_card_risky_file = "CREATE TABLE IF NOT EXISTS table_sd_card_risky_file (filePath TEXT PRIMARY KEY, virusName TEXT " +
                ")";
        db.execSQL(table_sd_card_risky_file);

        // Only ignoredMd5 is UNIQUE, so the same package name can appear under different md5
        // values.
        String table_ignore_apps = "CREATE TABLE IF NOT EXISTS table_ignored_apps (ignoredDisPlayName TEXT, ignoredPackageName TEXT, ignoredMd5 TEXT UNIQUE)";
        db.execSQL(table_ignore_apps);

        // This runs only after every statement above has succeeded; an exception leaves it unset
        // along with the rolled-back schema.
        AntivirusApp.latestSchemaApplied = true;
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("AV", "DBHelper onUpgrade() oldVersion = " + oldVersion + " newVersion = " + newVersion);
        // Only a version-1 file gets app_is_trusted here, and its existing rows read 0 through the
        // default. The gates that follow are independent ifs, not else-if, so an old file runs
        // every later block in turn: a version-3 file passes the < 5, < 9 and < 14 gates.
        if (oldVersion == 1){
            db.execSQL("ALTER TABLE antivirus ADD COLUMN app_is_trusted INT DEFAULT 0");
        } 
        
        // Existing rows get cert_list NULL, app_is_legit 999 and last_update -1. This path sets
        // certColumnsAdded; onCreate does not.
        if (oldVersion < 5) {
            Log.e("AV", "upgrade table");
            db.execSQL("ALTER TABLE antivirus ADD COLUMN cert_list TEXT");
            db.execSQL("ALTER TABLE antivirus ADD COLUMN app_is_legit INT DEFAULT 999");
            db.execSQL("ALTER TABLE antivirus ADD COLUMN last_update INT DEFAULT -1");

            AntivirusApp.certColumnsAdded = true;
        }
        if (oldVersion < 9) {
            // No default is given, so existing rows read NULL for app_type, payment_risk and
            // payment_is_trusted.
            db.execSQL("ALTER TABLE antivirus ADD COLUMN app_type INT");
            db.execSQL("ALTER TABLE antivirus ADD COLUMN payment_risk TEXT");
            db.execSQL("ALTER TABLE antivirus ADD COLUMN payment_is_trusted INT");

            // The white list is dropped here and rebuilt empty by the CREATE IF NOT EXISTS further
            // down in this same call, so a pre-9 file loses its white-list rows and gets the
            // current layout.
            db.execSQL("DROP TABLE IF EXISTS table_webfilter_white_list");
        }
        // onUpgrade runs only when the stored version is below newVersion. With DATABASE_VERSION
        // at 14, every upgrade passes this gate, so latestSchemaApplied is set on each upgrade
        // just as in onCreate.
        if (oldVersion < 14) {
            db.execSQL("ALTER TABLE antivirus ADD COLUMN app_is_locked INT DEFAULT 0");

            AntivirusApp.latestSchemaApplied = true;
        }
        // Every statement from here on is unconditional. CREATE TABLE IF NOT EXISTS only adds
        // tables an old file lacks and leaves existing ones unchanged, so a new column on any of
        // these tables needs its own ALTER in a version gate above.
        db.execSQL("CREATE TABLE IF NOT EXISTS table_backup_restore (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", action_time LONG" + ", action_type text" + ", action_category text" + ", action_total_completed LONG"
                + ", action_total_incompleted LONG"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS table_webfilter_black_list ("
                + "domain TEXT PRIMARY KEY, " + "userid TEXT, " + "webfiltercategory TEXT," + "desc TEXT,"
                + "category INT, " + "state INT,"
                + "count INT,"
                + "timestamp TEXT"
                + ")");

        String push_messages_sql = "CREATE TABLE IF NOT EXISTS table_push_messages_executed (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "message_id LONG, " +
                "expire_time LONG)";

        db.execSQL(push_messages_sql);

        String apk_info_sql = "CREATE TABLE IF NOT EXISTS table_apk_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "apk_path TEXT, " +
                "display_name NVARCHAR(200)," +
                "virus_name NVARCHAR(200)," +
                "is_selected BOOLEAN," +
                "updated_date LONG," +
                "apk_size LONG," +
                "audit_state TEXT," +
                "audit_result INT," +
                "audit_summary TEXT," +
                "md5 TEXT UNIQUE," +
                "is_new BOOLEAN," +
                "session_id TEXT," +
                "submit_time LONG," +
                "upload_percent FLOAT" +
                ")";
        db.execSQL(apk_info_sql);

        String table_task = "CREATE TABLE IF NOT EXISTS table_task (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "column_task_name text UNIQUE, " +
                "column_task_time LONG, " +
                "column_task_state INT, " +
                "column_task_priority INT" +
                ")";

        db.execSQL(table_task);

        String table_risk = "CREATE TABLE IF NOT EXISTS table_risk (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "column_risk_type text UNIQUE, " +
                "column_risk_title text, " +
                "column_risk_desc text, " +
                "column_risk_time LONG, " +
                "column_risk_level INT, " +
                "column_risk_state INT, " +
                "column_risk_score INT" +
                ")";

        db.execSQL(table_risk);

        String table_webfilter_black_list = "CREATE TABLE IF NOT EXISTS table_webfilter_black_list (" +
                "domain TEXT PRIMARY KEY, " +
                "userid TEXT, " +
                "webfiltercategory TEXT," +
                "desc TEXT," +
                "category INT, " +
                "state INT," +
                "count INT," +
                "timestamp TEXT" +
                ")";

        db.execSQL(table_webfilter_black_list);

        String table_device_list = "CREATE TABLE IF NOT EXISTS table_device_list (" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "device_id TEXT UNIQUE, " +
                "manufacturer TEXT, " +
                "device_type TEXT, " +
                "nickname TEXT, " +
                "small_icon TEXT, " +
                "large_icon TEXT, " +
                "gcm_reg_id TEXT, " +
                "bcp_reg_id TEXT," +
                "recent_latitude DOUBLE," +
                "recent_longitude DOUBLE " +
                ")";

        db.execSQL(table_device_list);

        String risk_history = "CREATE TABLE IF NOT EXISTS table_risk_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "column_history_action_id text, " +
                "column_history_risk_package_name text, " +
                "column_history_action text, " +
                "column_history_action_time LONG" +
                ")";

        db.execSQL(risk_history);

        // This is the same 50-row trimming trigger as in onCreate; IF NOT EXISTS skips it when the
        // file already has it.
        String riskHistoryTrigger = "CREATE TRIGGER if not exists delete_risk_history AFTER INSERT ON table_risk_history " +
                "WHEN (select count(*) from table_risk_history) > 50" +
                " " +
                "BEGIN" +
                " " +
                "DELETE FROM table_risk_history WHERE table_risk_history._id IN " +
                " " +
                "(SELECT table_risk_history._id FROM table_risk_history ORDER BY table_risk_history._id limit (select count(*) -50 from table_risk_history ));" +
                " " +
                "END";
        db.execSQL(riskHistoryTrigger);


        String webFilterWhiteList = "CREATE TABLE IF NOT EXISTS table_webfilter_white_list (domain TEXT PRIMARY KEY, ignore_time LONG " +
                ")";

        // Recreates the white list dropped by the < 9 gate, and creates it for any file that never
        // had it.
        db.execSQL(webFilterWhiteList);

        String dataCollectionTable = "CREATE TABLE IF NOT EXISTS table_data_collection (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "column_data_type text, " +
                "column_did text, " +
                "column_aid text, " +
                "column_ad_id text, " +
                "column_data_time LONG, " +
                "column_data_placement text" +
                ")";

        db.execSQL(dataCollectionTable);

        //for ad in box
        String table_ad_in_box = "CREATE TABLE IF NOT EXISTS table_advertisement (id TEXT PRIMARY KEY, " +
                "subject TEXT, description TEXT, imageIcon TEXT, imageBanner TEXT, link TEXT, " +
                "rating FLOAT " +
                ")";

        db.execSQL(table_ad_in_box);

        //for sd card file table
        String table_sd_card_risky_file = "CREATE TABLE IF NOT EXISTS table_sd_card_risky_file (filePath TEXT PRIMARY KEY, virusName TEXT " +
                ")";
        db.execSQL(table_sd_card_risky_file);

        //for ignore app
        String table_ignore_apps = "CREATE TABLE IF NOT EXISTS table_ignored_apps (ignoredDisPlayName TEXT, ignoredPackageName TEXT, ignoredMd5 TEXT UNIQUE)";
        db.execSQL(table_ignore_apps);
    }

}

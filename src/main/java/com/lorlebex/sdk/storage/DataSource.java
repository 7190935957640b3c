/*
 * Stores app scan records and name/value statistics in a local SQLite database through a
 * DatabaseHelper, sharing one SQLiteDatabase in the database field. Each query and update method
 * opens that database itself if the field is still null, so calling open first is optional.
 * Writers compile one statement, bind values for each item inside a transaction, mark it
 * successful and end it in a finally block through endTransactionSafely, so an exception before
 * setTransactionSuccessful rolls back the whole batch. Readers walk a cursor into AppInfo,
 * ScanResult2 or StatField objects. The query and update methods catch their own exceptions, so
 * callers see null, -1 or an empty list instead of an error.
 */
package com.lorlebex.sdk.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorlebex.sdk.SdkUtils;
import com.lorlebex.sdk.data.AppInfo;
import com.lorlebex.sdk.data.ScanResult2;
import com.lorlebex.sdk.data.StatField;

import java.util.ArrayList;
import java.util.List;

public class DataSource {
	
	private SQLiteDatabase database = null;
	private DatabaseHelper dbHelper = null;
	
	/**
	 * Projection for every table_appinfo query; the names must match the columns DatabaseHelper
	 * creates, because each field is fetched with getColumnIndex by name.
	 */
	private String[] appInfoColumns = new String[] {"_id" ,"md5", "package_name", "apk_path", "cert_sha1", "apk_size", "risk_score", "risk_category", "virus_name", "upload", "deep_scan", "intents", "features", "providers", "app_permissions", "hmc", "networks", "version_code","version_name","deep_scan_finished"};

	/**
	 * Projection for table_extra_info_stat; only stat_field and stat_value are read back.
	 */
	private String[] statColumns = new String[] {"_id" ,"stat_field", "stat_value"};
	
 	/**
 	 * The field initializer leaves dbHelper null here, so the first branch runs. Nothing touches
 	 * the database file until open or the first query or update.
 	 */
 	public DataSource(Context context) {
 		if(dbHelper == null)
 			dbHelper = new DatabaseHelper(context);
 		else {
 			dbHelper.close();
 			dbHelper = new DatabaseHelper(context);
 		}
	}
 	
 	
    public synchronized void open(Context context){  
		if(database == null) {
			try {
				// On the first call the helper creates the file or upgrades it through
				// DatabaseHelper.onCreate or onUpgrade.
				database = dbHelper.getWritableDatabase();
			} catch (SQLException ex) {
				// After a failure the field stays null, so each later method tries
				// getWritableDatabase again on its own.
				ex.printStackTrace();
				
				if(database != null) {
					database.close();
					dbHelper.close();
					database = null;
				}
			}
		}
    }  
    
    /**
     * The finally blocks call this even when beginTransaction was never reached, for example
     * because getWritableDatabase threw, and there endTransaction throws. Swallowing that keeps it
     * from replacing the method's result. endTransaction commits only if setTransactionSuccessful
     * ran; otherwise it rolls back.
     */
    private synchronized void endTransactionSafely(final SQLiteDatabase db) {
        if (db != null) {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        }
    }
	
	/**
	 * Returns null both when no row has this md5 and when any step throws.
	 */
	public AppInfo getAppInfo(final String md5) {
		AppInfo appInfo = null;
		try{
	      	if(database == null) 
	      		database = dbHelper.getWritableDatabase();
	      	String[] selectionArgs = new String[1];
	      	selectionArgs[0] = md5;
	      	// md5 is UNIQUE in the schema, so at most one row comes back, and the loop breaks
	      	// after the first row.
	      	Cursor cursor = database.query("table_appinfo", appInfoColumns, "md5 = ?", selectionArgs, null, null, null);  
	      	cursor.moveToFirst();
	      	while (!cursor.isAfterLast()) {  
                String pkgName = cursor.getString(cursor.getColumnIndex("package_name"));
                appInfo = new AppInfo(pkgName);
                appInfo.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
                appInfo.setApkPath(cursor.getString(cursor.getColumnIndex("apk_path")));
                appInfo.setCertSha1(cursor.getString(cursor.getColumnIndex("cert_sha1")));
                appInfo.setApkSize(cursor.getLong(cursor.getColumnIndex("apk_size")));
                appInfo.setIntents(cursor.getString(cursor.getColumnIndex("intents")));
                appInfo.setFeatures(cursor.getString(cursor.getColumnIndex("features")));
                appInfo.setProviders(cursor.getString(cursor.getColumnIndex("providers")));
                appInfo.setPermissions(cursor.getString(cursor.getColumnIndex("app_permissions")));
                appInfo.setNetworks(cursor.getString(cursor.getColumnIndex("networks")));
                appInfo.setHmc(cursor.getString(cursor.getColumnIndex("hmc")));
                appInfo.setDeepScan((int) cursor.getLong(cursor.getColumnIndex("deep_scan")));
                appInfo.setVersionCode((int) cursor.getLong(cursor.getColumnIndex("version_code")));
                appInfo.setVersionName(cursor.getString(cursor.getColumnIndex("version_name")));
				appInfo.setDeepScanFinished((int) cursor.getLong(cursor.getColumnIndex("deep_scan_finished")));
                break;
	        }
	      	cursor.close();
         } catch(Exception ex) {
         	appInfo = null;
         }

		return appInfo;		
	}

    /**
     * Maps the row at the cursor's current position; the caller positions and advances the cursor.
     * Only the identity and verdict columns are read, not upload or the deep-scan flags.
     */
    private static ScanResult2 readScanResult(Cursor cursor){
        ScanResult2 scanResult = new ScanResult2(cursor.getString(cursor.getColumnIndex("package_name")));
        scanResult.setApkPath(cursor.getString(cursor.getColumnIndex("apk_path")));
        scanResult.setApkSize(cursor.getInt(cursor.getColumnIndex("apk_size")));
        scanResult.setCertSha1(cursor.getString(cursor.getColumnIndex("cert_sha1")));
        scanResult.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
        scanResult.setRiskLevel(cursor.getInt(cursor.getColumnIndex("risk_score")));
        scanResult.setVirusName(cursor.getString(cursor.getColumnIndex("virus_name")));
        return scanResult;
    }
	
	/**
	 * Writes verdicts for a batch of apps keyed by md5 in one transaction, so an exception on any
	 * item discards the whole batch.
	 */
	public void updateScanResults(final List<ScanResult2> scanResults) {
	    try{
	      	if(database == null) 
	      		database = dbHelper.getWritableDatabase();

            database.beginTransaction();
	      	
	      	// UPDATE never inserts, so only rows already stored, for example by saveAppInfo,
	      	// change; an md5 with no row is passed over.
	      	String sql = "UPDATE table_appinfo SET risk_score = ?, virus_name = ?, upload = ?, deep_scan = ?" + " WHERE md5 = ?;";
	      	
	      	SQLiteStatement statement = database.compileStatement(sql);
	      	
			for (ScanResult2 scanResult : scanResults) {
                // A blank md5 skips only the binding, and execute still runs with the bindings
                // cleared by the previous pass. The WHERE clause then compares md5 with NULL,
                // which matches no row.
                if(!SdkUtils.isBlank(scanResult.getMd5())) {

                    statement.bindLong(1, scanResult.getRiskLevel());
                    statement.bindString(2, scanResult.getVirusName() != null ? scanResult.getVirusName() : "");
                    statement.bindLong(3, scanResult.getUpload());
                    statement.bindLong(4, scanResult.getDeepScan());
                    statement.bindString(5, scanResult.getMd5());
                }
                statement.execute();
                // Clearing after each execute keeps one item's values from carrying into the next.
                statement.clearBindings();
			}
			statement.close();
			database.setTransactionSuccessful();

        } catch(Exception ex) {
        	ex.printStackTrace();
        }
        finally {
            endTransactionSafely(database);

        }
	}


    /**
     * Same batch pattern as updateScanResults, but only the upload flag is written.
     */
    public void updateUploadState(final List<ScanResult2> scanResults) {
        try{
            if(database == null)
                database = dbHelper.getWritableDatabase();

            database.beginTransaction();

            String sql = "UPDATE table_appinfo SET upload = ?" +" WHERE md5 = ?;";

            SQLiteStatement statement = database.compileStatement(sql);

            for (ScanResult2 scanResult : scanResults) {

                    if(!SdkUtils.isBlank(scanResult.getMd5())) {
                        statement.bindLong(1, scanResult.getUpload());
                        statement.bindString(2, scanResult.getMd5());

                }
                statement.execute();
                statement.clearBindings();
            }
            statement.close();
            database.setTransactionSuccessful();

        } catch(Exception ex) {
            ex.printStackTrace();
        }
        finally {
            endTransactionSafely(database);
        }
    }


	public void saveAppInfo(final AppInfo appInfo) {
		try{
	      	if(database == null) 
	      		database = dbHelper.getWritableDatabase();

            database.beginTransaction();
	      	// REPLACE on the unique md5 deletes any existing row and inserts a new one, so columns
	      	// not listed here (risk_score, upload, deep-scan data) come back NULL and _id changes.
	      	String sql = "REPLACE INTO table_appinfo (md5, package_name, apk_size, apk_path, cert_sha1, version_code, version_name)" +
			      		"VALUES (?, ?, ?, ?, ?, ?, ?);";
	      	
	      	SQLiteStatement statement = database.compileStatement(sql);
	      	
	      	// Nulls are stored as empty strings. For example, two AppInfo objects with null md5
	      	// are both keyed by "", so saving the second replaces the first.
	      	statement.bindString(1, appInfo.getMd5() != null ? appInfo.getMd5() : "");
	      	statement.bindString(2, appInfo.getPackageName() != null ? appInfo.getPackageName() : "");
	      	statement.bindLong(3, appInfo.getApkSize());
	      	statement.bindString(4, appInfo.getApkPath() != null ? appInfo.getApkPath() : "");
	      	statement.bindString(5, appInfo.getCertSha1() != null ? appInfo.getCertSha1() : "");
	      	statement.bindLong(6, appInfo.getVersionCode());
	      	statement.bindString(7, appInfo.getVersionName() != null ? appInfo.getVersionName() : "");

	      	statement.execute();
	      	statement.clearBindings();
			statement.close();
			database.setTransactionSuccessful();

        } catch(Exception ex) {
        	ex.printStackTrace();
        }
        finally {
            endTransactionSafely(database);
        }
	}

	
	/**
	 * Deletes every row with this package name; any failure is ignored silently and the
	 * transaction rolls back.
	 */
	public void deleteAppInfo(final String packageName) {
		try{
	      	if(database == null) 
	      		database = dbHelper.getWritableDatabase();
            database.beginTransaction();
	      	String whereClause = "package_name = ?";

	      	database.delete("table_appinfo", whereClause, new String[] {packageName});
			database.setTransactionSuccessful();
        } catch(Exception ex) {
        	
        }
        finally {
            endTransactionSafely(database);

        }
	}
	
	/**
	 * Returns -1 when the count could not be read.
	 */
	public long countAppInfo() {
		long count = -1;

		try{
	      	if(database == null) 
	      		database = dbHelper.getWritableDatabase();

            database.beginTransaction();

	      	SQLiteStatement statement = database.compileStatement("select count(*) from table_appinfo");
	      	count = statement.simpleQueryForLong();
	      	statement.close();
			database.setTransactionSuccessful();

        } catch(Exception ex) {
        	ex.printStackTrace();
        }

        finally {
            endTransactionSafely(database);
        }
		
		return count;
	}
	
	/**
	 * Returns null when no row has this path.
	 */
	public String getMd5ByApkPath(String apkPath) {
		String md5 = null;
		try {
			if(database == null) 
	      		database = dbHelper.getWritableDatabase();
			String[] selectionArgs = new String[1];
		  	selectionArgs[0] = apkPath;
		  	 
		  	// In SQLite "==" is the same equality as "=".
		  	Cursor cursor = database.query("table_appinfo", appInfoColumns, "apk_path == ?", selectionArgs, null, null, null);  
		  	// the last matching row wins
		  	while (cursor.moveToNext()) {      
		  		md5 = cursor.getString(cursor.getColumnIndex("md5"));
	        }
		  	cursor.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		
		return md5;
	}

    /**
     * Returns an empty list, never null, when nothing matches or a query fails.
     */
    public List<ScanResult2> getPendingUploads() {
        List<ScanResult2> scanResultList = new ArrayList<ScanResult2>();

        try {
            if(database == null)
                database = dbHelper.getWritableDatabase();

            // Rows whose upload is NULL, as saveAppInfo leaves them, are not selected; only rows
            // set to exactly 1 by updateScanResults or updateUploadState are.
            String selection = "upload == 1 ";

            Cursor cursor = database.query("table_appinfo", appInfoColumns, selection, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                ScanResult2 scanResult = readScanResult(cursor);

                scanResultList.add(scanResult);

                cursor.moveToNext();
            }
            cursor.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return scanResultList;
    }
	
	/**
	 * stat_field is UNIQUE, so REPLACE works as an upsert by name. Saving "a"="1" and then "a"="2"
	 * leaves one row with value "2".
	 */
	public void saveExtraInfos(final List<StatField> statFields) {
		try{
	      	if(database == null) 
	      		database = dbHelper.getWritableDatabase();
            database.beginTransaction();

	      	String sql = "REPLACE INTO table_extra_info_stat (stat_field, stat_value)" +"VALUES (?, ?);";
	      	
	      	SQLiteStatement statement = database.compileStatement(sql);
	      	
	      	for (StatField stat : statFields) {
                statement.bindString(1, stat.getName() != null ? stat.getName() : "");
                statement.bindString(2, stat.getValue() != null ? stat.getValue() : "");

                statement.execute();
                statement.clearBindings();
			}
			statement.close();
			database.setTransactionSuccessful();

        } catch(Exception ex) {
        	ex.printStackTrace();
        }
		finally {
			endTransactionSafely(database);

		}
	}


	public List<StatField> getExtraInfos() {
		List<StatField> fields = new ArrayList<StatField>();

		try{
			if(database == null)
				database = dbHelper.getWritableDatabase();

			// With no ORDER BY, the fields come back in whatever order SQLite returns them.
			Cursor cursor = database.query("table_extra_info_stat", statColumns, null, null, null, null, null);
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				StatField field = new StatField(cursor.getString(cursor.getColumnIndex("stat_field")));
                field.setValue(cursor.getString(cursor.getColumnIndex("stat_value")));
                fields.add(field);
				cursor.moveToNext();
			}
			cursor.close();

		} catch(Exception ex) {
			ex.printStackTrace();
		}


		return fields;
	}


    /**
     * Writes deep-scan details for a single app. A blank md5 leaves the statement unbound, so no
     * row matches, yet the transaction still commits.
     */
    public void updateDeepScanInfo(final AppInfo appInfo) {
        try{
            if(database == null)
                database = dbHelper.getWritableDatabase();

            database.beginTransaction();

            String sql = "UPDATE table_appinfo SET intents = ?, features = ?, providers = ?, app_permissions = ?, hmc = ?, networks = ?" + " WHERE md5 = ?;";

            SQLiteStatement statement = database.compileStatement(sql);

            if(!SdkUtils.isBlank(appInfo.getMd5())) {
                statement.bindString(1, appInfo.getIntents() != null ? appInfo.getIntents() : "");
                statement.bindString(2, appInfo.getFeatures() != null ? appInfo.getFeatures() : "");
                statement.bindString(3, appInfo.getProviders() != null ? appInfo.getProviders() : "");
                statement.bindString(4, appInfo.getPermissions() != null ? appInfo.getPermissions() : "");
                statement.bindString(5, appInfo.getHmc() != null ? appInfo.getHmc() : "");
                statement.bindString(6, appInfo.getNetworks() != null ? appInfo.getNetworks() : "");
                statement.bindString(7, appInfo.getMd5());
            }
            statement.execute();
            statement.clearBindings();
            statement.close();
            database.setTransactionSuccessful();

        } catch(Exception ex) {
            ex.printStackTrace();
        }
        finally {
            endTransactionSafely(database);

        }
    }

	/**
	 * Stores the final verdict and sets deep_scan_finished to 1 for each item with an md5; the
	 * deep_scan column itself is left as it was.
	 */
	public void updateDeepScanFinished(final List<ScanResult2> scanResults) {
		try{
			if(database == null)
				database = dbHelper.getWritableDatabase();

			database.beginTransaction();

			String sql = "UPDATE table_appinfo SET risk_score = ?, virus_name = ?, deep_scan_finished = ?" + " WHERE md5 = ?;";

			SQLiteStatement statement = database.compileStatement(sql);

			for (ScanResult2 scanResult : scanResults) {
				if(!SdkUtils.isBlank(scanResult.getMd5())) {

					statement.bindLong(1, scanResult.getRiskLevel());
					statement.bindString(2, scanResult.getVirusName() != null ? scanResult.getVirusName() : "");
					statement.bindLong(3, 1);
					statement.bindString(4, scanResult.getMd5());
				}
				statement.execute();
				statement.clearBindings();
			}
			statement.close();
			database.setTransactionSuccessful();

		} catch(Exception ex) {
			ex.printStackTrace();
		}
		finally {
			endTransactionSafely(database);

		}
	}

}

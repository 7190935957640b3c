/*
 * Holds one process-wide DataSource, created and opened on the first getInstance call; later calls
 * return that instance and ignore their Context.
 */
package com.lorlebex.sdk.storage;

import android.content.Context;

public class DatabaseManager {

	private static DatabaseManager instance;
	
	private DataSource dataSource;
	
	public DataSource getDataSource() {
		return dataSource;
	}
	
	public static DatabaseManager getInstance(Context context) {
		if(instance == null) {
			instance = new DatabaseManager(context);
		}
		return instance;
		
	}
	
	private DatabaseManager(Context context) {
		if(dataSource == null) {
			dataSource = new DataSource(context);
		}
		dataSource.open(context);

	}
}

package com.baidu.mobads.appoffers;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;

/**
 * A helper class to manage database creation and version management. You
 * create a subclass implementing {@link #onOpen} and optionally
 * {@link #onCreate} and {@link #onUpgrade}, and this class takes care of opening the database
 * if it exists, creating it if it does not, and upgrading it as necessary.
 * Transactions are used to make sure the database is always in a sensible state.
 */
abstract class DatabaseOpenHelper {
	/**
	 * The last successfully opened handle, reused while it is open and writable.
	 */
	private SQLiteDatabase database = null;
	/**
	 * Catches onCreate, onUpgrade or onOpen calling back into getWritableDatabase.
	 */
	private boolean initializing = false;
	private final File dbFile;
	private final String dbName;
	private final int version;
	private final CursorFactory factory;

    /**
     * Create a new DatabaseOpenHelper If the database file already exists, it
     * will not be modified in the constructor.
     * 
     * @param dbFile path of the database file
     * @param factory to use for creating cursor objects, or null for the default
     * @param version number of the database (starting at 1); if the database is older,
     *     {@link #onUpgrade} will be used to upgrade the database
     */
	public DatabaseOpenHelper(String dbFile, CursorFactory factory, int version) {
		// 0 is what a new database reports, and it triggers onCreate, so it cannot be a target
		// version.
		if (version < 1)
			throw new IllegalArgumentException("Version must be >= 1, was " + version);

		this.dbFile = new File(dbFile);
		this.dbName = this.dbFile.getName();
		this.factory = factory;
		this.version = version;
	}

    /**
     * Create and/or open a database that will be used for reading and writing.
     * An already open writable database is returned as is.
     *
     * @return a database object valid until the next successful call
     *     replaces it.
     */
	public synchronized SQLiteDatabase getWritableDatabase() {
		if (database != null && database.isOpen() && !database.isReadOnly())
			return database; // The database is already open for business

		if (initializing) {
			throw new IllegalStateException("getWritableDatabase called recursively");
		}

		boolean success = false;
		SQLiteDatabase db = null;
		try {
			initializing = true;
			if (dbName == null)
				db = SQLiteDatabase.create(null);
			else
				db = SQLiteDatabase.openOrCreateDatabase(getDatabaseFile(dbName).getPath(), factory);
			int version = db.getVersion();
			// Any non-zero mismatch, including an older target than the file, goes to onUpgrade.
			if (version != this.version) {
				// The version is set inside the same transaction, so a failed create or upgrade
				// leaves the old version and is retried on the next open.
				db.beginTransaction();
				try {
					if (version == 0) {
						onCreate(db);
					} else {
						onUpgrade(db, version, this.version);
					}
					db.setVersion(this.version);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			onOpen(db);
			success = true;
			return db;
		} finally {
			initializing = false;
			if (success) {
				if (database != null) {
					try { database.close(); } catch (Exception e) { }
				}
				database = db;
			} else {
				if (db != null)
					db.close();
			}
		}
	}

    /**
     * Override this function to provide an alternative location of the db file
     * @param dbFileName
     * @return The file to be used as db file
     */
	public File getDatabaseFile(String dbFileName) {
		return dbFile;
	}
	
    /**
     * Called when the database is created for the first time. This should
     * create the database tables, add default database entries, etc.
     *
     * @param db The database.
     */
	public void onCreate(SQLiteDatabase db) {
	}

    /**
     * Called when the database needs to be upgraded.  The implementation
     * should use this method to drop tables, add tables, or do anything else it
     * needs to upgrade to the new schema version.
     *
     * @param db The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
    /**
     * Called when the database has been opened.  The implementation
     * should check {@link SQLiteDatabase#isReadOnly} before updating the
     * database.
     * 
     * @param db The database.
     */
    public abstract void onOpen(SQLiteDatabase db);
}

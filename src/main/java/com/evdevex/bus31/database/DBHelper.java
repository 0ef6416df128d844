package com.evdevex.bus31.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Gives access to the network's SQLite database, the file that SplashScreenActivity downloads.
 * Each DAO opens it for one query and closes it.
 */
public class DBHelper {
    private static final String DATABASE_NAME = "bus31.db";

    private static DBHelper instance;

    private Context context;

    /**
     * One instance per application.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DBHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DBHelper(Context context) {
        this.context = context;
    }

    public SQLiteDatabase openDatabase() {
        return SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Deletes the old database and returns the path where the new one is to be written.
     */
    public String cleanDatabase() {
        context.deleteDatabase(DATABASE_NAME);
        File file = context.getDatabasePath(DATABASE_NAME);
        file.getParentFile().mkdirs();
        return file.getPath();
    }
}

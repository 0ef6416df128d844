/*
 * Base class for the table readers. Each subclass names a table and turns the current cursor row
 * into an object. The shared load and loadAll methods open the database through the helper, query
 * that table and map each row, then close the cursor and the database before returning.
 */
package com.evdevex.bus31.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevex.bus31.data.JSONSerializable;

import java.util.ArrayList;

public abstract class DAO<T extends JSONSerializable> {
    protected DBHelper dbHelper;
    /**
     * Column position that every subclass reads as the row id.
     */
    protected static final int INDEX_ID = 0;

    public DAO(DBHelper db) {
        dbHelper = db;
    }

    /**
     * Returns null when no row has this _id; only the first matching row is mapped.
     */
    public T load(int id) {
        SQLiteDatabase db = dbHelper.openDatabase();
        Cursor c = db.query(getTableName(), null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);

        T object = null;
        if (c.moveToFirst()) {
            object = objectFromCursor(c);
        }
        c.close();
        db.close();
        return object;
    }

    public ArrayList<T> loadAll() {
        SQLiteDatabase db = dbHelper.openDatabase();
        Cursor c = db.query(getTableName(), null, null, null, null, null, null);

        ArrayList<T> objects = new ArrayList<>();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            T object = objectFromCursor(c);
            objects.add(object);
            c.moveToNext();
        }
        c.close();
        db.close();

        return objects;
    }

    protected abstract T objectFromCursor(Cursor c);
    protected abstract String getTableName();
}

/*
 * Reads Trips rows into Trip objects that hold only the id and headsign, and lists the trips whose
 * route column equals a given route id.
 */
package com.evdevex.bus31.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevex.bus31.data.Trip;

import java.util.ArrayList;

public class TripDAO extends DAO<Trip> {
    private static final String TABLE_NAME = "Trips";
    /**
     * Position of the headsign column in the Trips rows.
     */
    private static final int INDEX_HEADSIGN = 3;

    public TripDAO(DBHelper db) {
        super(db);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected Trip objectFromCursor(Cursor c) {
        Trip object = new Trip();
        object.id = c.getInt(INDEX_ID);
        object.headsign = c.getString(INDEX_HEADSIGN);
        return object;
    }

    /**
     * Opens and closes the database on each call, and returns an empty list when the route has no
     * trips.
     */
    public ArrayList<Trip> loadByRoute(int routeId) {
        SQLiteDatabase db = dbHelper.openDatabase();
        Cursor c = db.query(getTableName(), null, "route = ?", new String[]{String.valueOf(routeId)}, null, null, null);

        ArrayList<Trip> trips = new ArrayList<>();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Trip object = objectFromCursor(c);
            trips.add(object);
            c.moveToNext();
        }
        c.close();
        db.close();

        return trips;
    }
}

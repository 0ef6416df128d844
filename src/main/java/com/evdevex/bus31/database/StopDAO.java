/*
 * Reads Stops rows into Stop objects and loads the ordered stops of one trip by joining StopTimes,
 * which adds each stop's departure time. A single mapper serves both the plain table queries and
 * the join, and it tells them apart by the cursor's column count.
 */
package com.evdevex.bus31.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevex.bus31.data.Stop;
import com.evdevex.bus31.data.Trip;

import java.util.ArrayList;

public class StopDAO extends DAO<Stop> {
    private static final String TABLE_NAME = "Stops";

    /**
     * Positions in the Stops columns. Position 8 is where loadByTrip's join places
     * st.departure_time, after all the s.* columns.
     */
    private static final int INDEX_STOP_CODE = 3;
    private static final int INDEX_LAT = 5;
    private static final int INDEX_LON = 6;
    private static final int INDEX_NAME = 7;
    private static final int INDEX_DEPARTURE_TIME = 8;

    public StopDAO(DBHelper db) {
        super(db);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected Stop objectFromCursor(Cursor c) {
        Stop obj = new Stop();

        obj.id = c.getInt(INDEX_ID);
        obj.stopPointId = c.getString(INDEX_STOP_CODE);
        obj.lat = Double.parseDouble(c.getString(INDEX_LAT));
        obj.lon = Double.parseDouble(c.getString(INDEX_LON));
        obj.name = c.getString(INDEX_NAME);

        // departureTime is filled only when the cursor has a column at position 8; otherwise it
        // keeps its default.
        if (c.getColumnCount() > INDEX_DEPARTURE_TIME) {
            // Expects "HH:MM:SS". For example, "07:05:30" gives 7*3600000 + 5*60000 + 30*1000 =
            // 25,530,000 ms since midnight; text with fewer than three parts throws
            // ArrayIndexOutOfBoundsException.
            String[] time = c.getString(INDEX_DEPARTURE_TIME).split(":");

            int hours = Integer.parseInt(time[0]);
            int minutes = Integer.parseInt(time[1]);
            int seconds = Integer.parseInt(time[2]);

            obj.departureTime = hours * 3600 * 1000 + minutes * 60 * 1000 + seconds * 1000;
        }

        return obj;
    }

    public ArrayList<Stop> loadByTrip(Trip trip) {
        SQLiteDatabase db = dbHelper.openDatabase();
        // Sorting by stop_sequence returns the stops in the order the trip visits them; a trip
        // with no stop times yields an empty list.
        String query = "SELECT s.*, st.departure_time " + "FROM " + TABLE_NAME + " AS s " + "INNER JOIN StopTimes AS st ON s._id = st.stop " + "AND st.trip = ? " + "ORDER BY st.stop_sequence";
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(trip.id)});
        ArrayList<Stop> stops = new ArrayList<>();

        c.moveToFirst();
        while (!c.isAfterLast()) {
            Stop stopAux = objectFromCursor(c);
            stops.add(stopAux);
            c.moveToNext();
        }
        c.close();
        db.close();
        return stops;
    }
}

/*
 * Reads Schedule rows, mapping only an id and a frequency, and finds the rows for one route,
 * headsign and weekday whose start_sec to end_sec window contains a given time of day.
 */
package com.evdevex.bus31.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevex.bus31.data.Schedule;
import com.evdevex.bus31.util.TimeUtils;

import java.util.ArrayList;

public class ScheduleDAO extends DAO<Schedule> {
    private static final String TABLE_NAME = "Schedule";
    private static final int INDEX_FREQUENCY = 3;

    public ScheduleDAO(DBHelper db) {
        super(db);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }


    /**
     * time is milliseconds since midnight; it is divided down to seconds so it can be compared
     * with start_sec and end_sec, with both bounds inclusive. For example, 08:00 is 28,800,000 ms
     * and is queried as 28800.
     */
    public ArrayList<Schedule> loadByRouteAndTripAndTime(String routeName, String headsign, int weekday, long time) {
        SQLiteDatabase db = dbHelper.openDatabase();
        // weekday arrives as a Calendar day number and is converted through TimeUtils to the text
        // compared with the weekday column.
        final String weekdayStr = TimeUtils.weekDayToString(weekday);
        time = time / 1000;
        Cursor c = db.query(getTableName(), null, "route_short_name = ? AND headsign = ? AND weekday = ? AND start_sec <= ? AND end_sec >= ?", new String[]{routeName, headsign, weekdayStr, String.valueOf(time), String.valueOf(time)}, null, null, "route_short_name");

        ArrayList<Schedule> objects = new ArrayList<>();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Schedule object = objectFromCursor(c);
            objects.add(object);
            c.moveToNext();
        }
        c.close();
        db.close();

        return objects;
    }

    @Override
    protected Schedule objectFromCursor(Cursor c) {
        Schedule obj = new Schedule();
        obj.id = c.getInt(INDEX_ID);
        // The frequency is stored as text; StopTracker multiplies it by 1000 to get milliseconds.
        obj.frequency = Long.parseLong(c.getString(INDEX_FREQUENCY));
        return obj;
    }
}

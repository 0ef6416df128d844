/*
 * Reads shape points (sequence, latitude, longitude) from the Shapes table and loads the points
 * linked to one trip through the TripShapes join table, in sequence order.
 */
package com.evdevex.bus31.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdevex.bus31.data.Shape;
import com.evdevex.bus31.data.Trip;

import java.util.ArrayList;

public class ShapeDAO extends DAO<Shape> {
    private static final String TABLE_NAME = "Shapes";

    private static final int INDEX_SEQUENCE = 1;
    private static final int INDEX_LAT = 3;
    private static final int INDEX_LON = 4;

    public ShapeDAO(DBHelper db) {
        super(db);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected Shape objectFromCursor(Cursor c) {
        Shape obj = new Shape();
        obj.id = c.getInt(INDEX_ID);
        obj.sequence = c.getInt(INDEX_SEQUENCE);
        // Coordinates are read as text and parsed, so a non-numeric value throws
        // NumberFormatException.
        obj.lat = Double.parseDouble(c.getString(INDEX_LAT));
        obj.lon = Double.parseDouble(c.getString(INDEX_LON));
        return obj;
    }

    public ArrayList<Shape> loadByTrip(Trip trip) {
        SQLiteDatabase db = dbHelper.openDatabase();
        // Only points whose id TripShapes links to this trip are returned, sorted by
        // shape_pt_sequence so consecutive points follow the path; a trip with no linked points
        // yields an empty list.
        String query = "SELECT s.* FROM " + TABLE_NAME + " AS s " + "INNER JOIN TripShapes AS ts ON s._id = ts.shapes " + "AND ts.trip = ? " + "ORDER BY s.shape_pt_sequence";
        // The trip id is bound as a query parameter instead of being concatenated into the SQL
        // text.
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(trip.id)});
        ArrayList<Shape> shapes = new ArrayList<>();

        c.moveToFirst();
        while (!c.isAfterLast()) {
            Shape shape = objectFromCursor(c);
            shapes.add(shape);
            c.moveToNext();
        }
        c.close();
        db.close();
        return shapes;
    }
}

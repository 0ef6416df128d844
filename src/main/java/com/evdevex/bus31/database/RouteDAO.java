/*
 * Reads Routes rows into Route objects, mapping the id, type, line id, short name and color
 * columns by fixed position, and adds a lookup by short name; like the base class, it opens and
 * closes the database on each call.
 */
package com.evdevex.bus31.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.TextUtils;

import com.evdevex.bus31.data.Route;

public class RouteDAO extends DAO<Route> {
    private static final String TABLE_NAME = "Routes";
    /**
     * These positions depend on the table's column order; positions not listed are never read.
     */
    private static final int INDEX_COLOR = 2;
    private static final int INDEX_LINE_ID = 4;
    private static final int INDEX_SHORT_NAME = 6;
    private static final int INDEX_TYPE = 8;

    public RouteDAO(DBHelper db) {
        super(db);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected Route objectFromCursor(Cursor c) {
        Route obj = new Route();
        obj.id = c.getInt(INDEX_ID);
        obj.type = c.getString(INDEX_TYPE);
        obj.lineId = c.getString(INDEX_LINE_ID);
        obj.shortName = c.getString(INDEX_SHORT_NAME);
        // Route "B" gets a fixed color instead of the stored one
        if (TextUtils.equals(obj.shortName, "B")) {
            obj.color = Color.parseColor("#FFC107");
        } else {
            // The stored color is hex digits without an alpha channel, and OR-ing in 0xFF000000
            // makes it opaque, e.g. "FF0000" becomes 0xFFFF0000; text that is not hex throws
            // NumberFormatException.
            obj.color = 0xFF000000 | Integer.parseInt(c.getString(INDEX_COLOR), 16);
        }
        return obj;
    }


    /**
     * Returns null when no route has this short name; when several rows match, only the first row
     * the query returns is used.
     */
    public Route loadByName(String routeName) {
        SQLiteDatabase db = dbHelper.openDatabase();
        Cursor c = db.query(getTableName(), null, "route_short_name = ?", new String[]{routeName}, null, null, null);

        c.moveToFirst();
        Route route = null;
        if (!c.isAfterLast()) {
            route = objectFromCursor(c);
        }
        c.close();
        db.close();

        return route;
    }
}

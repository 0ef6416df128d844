/*
 * Shared string constants: the SharedPreferences file name and keys, the alarms file name, the
 * analytics tracking id, and the category and action labels attached to analytics events.
 */
package com.evdevex.bus31.util;

/**
 * Fields of an interface are implicitly public static final, so these are compile-time constants
 * read as Constants.NAME.
 */
public interface Constants {
    // SharedPreferences keys
    public final static String PREFS_NAME = "Bus31Prefs";
    public final static String PREFS_TAB = "tab";
    public final static String PREFS_FAVORITE = "favorite";
    // Alarms
    public final static String ALARMS_FILE = "Bus31Alarms";
    // Google Analytics
    public final static String GOOGLE_ANALYTICS_ID = "UA-XXXXXXXX-X";
    // Google Analytics : Categories
    public final static String GOOGLE_ANALYTICS_CATEGORY_DATABASE = "Database";
    /**
     * TisseoFetcher sends this category with GOOGLE_ANALYTICS_ACTION_TISSEO_FETCH_DATA and uses
     * the request URL as the label.
     */
    public final static String GOOGLE_ANALYTICS_CATEGORY_TISSEO = "Tisseo";
    public final static String GOOGLE_ANALYTICS_CATEGORY_UI = "UI";
    // Google Analytics : Actions
    public final static String GOOGLE_ANALYTICS_ACTION_DATABASE_IMPORT = "Import database";
    public final static String GOOGLE_ANALYTICS_ACTION_ROUTES_ALL = "Show all routes";
    public final static String GOOGLE_ANALYTICS_ACTION_ROUTES_AROUND_ME = "Show routes around me";
    public final static String GOOGLE_ANALYTICS_ACTION_FAVORITES = "Show bookmarks";
    public final static String GOOGLE_ANALYTICS_ACTION_TISSEO_DOWNLOAD_SCHEDULE = "Download schedule";
    public final static String GOOGLE_ANALYTICS_ACTION_TISSEO_FETCH_DATA = "Fetch data";
    public final static String GOOGLE_ANALYTICS_ACTION_TISSEO_START_TRACKING = "Start tracking";
    public final static String GOOGLE_ANALYTICS_ACTION_TISSEO_STOP_TRACKING = "Stop tracking";
}

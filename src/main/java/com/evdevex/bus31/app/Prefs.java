package com.evdevex.bus31.app;

import android.content.Context;
import android.content.SharedPreferences;
import com.evdevex.bus31.util.Constants;

/**
 * Favorite flags are booleans stored under "favorite." plus the route short name, in the private
 * "Bus31Prefs" file.
 */
public class Prefs {

	/**
	 * Returns the saved favorite state for the specified route
	 * 
	 * @param routeName
	 *            the internal name of the route, as returned by {@link com.evdevex.bus31.data.Route#shortName}
	 * @param context
	 *            the activity context
	 * @return <code>true</code> if this route was set to a favorite, <code>false</code> otherwise
	 */
	public static boolean isFavorite(String routeName, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		// A route that was never toggled reads as not favorite.
		return prefs.getBoolean("favorite." + routeName, false);
	}

	/**
	 * Toggles the favorite preference for the specified route
	 * 
	 * @param routeName
	 *            the internal name of the route
	 * @param context
	 *            the activity context
	 * @return <code>true</code> if the favorite preference was successfully set
	 */
	public static boolean toggleFavorite(String routeName, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		boolean favorites = prefs.getBoolean("favorite." + routeName, false);
		// A missing key counts as false, so the first toggle sets true. commit writes
		// synchronously and returns whether the value was persisted.
		return prefs.edit().putBoolean("favorite." + routeName, !favorites).commit();
	}

}

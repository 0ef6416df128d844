/*
 * Turns an alarm broadcast into a notification for one stop. It reads the stop id and departure
 * time from the intent extras, loads the stop from the database and posts a notification titled
 * with the stop name, showing the departure relative to now. It then always calls StopAlarm to
 * unset the alarm for that id, even when the id is missing (-1) or no stop is found.
 */
package com.evdevex.bus31.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.evdevex.bus31.R;
import com.evdevex.bus31.data.Stop;
import com.evdevex.bus31.data.StopAlarm;
import com.evdevex.bus31.database.DBHelper;
import com.evdevex.bus31.database.StopDAO;
import com.evdevex.bus31.util.TimeUtils;

public class AlarmReceiver extends BroadcastReceiver {

	public static final String EXTRA_STOP_ID = "stop_id";

	public static final String EXTRA_NEXT_DEPARTURE = "next_departure";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra yields -1, which skips the notification but still reaches the unset call
		// below.
		int stopId = intent.getIntExtra(EXTRA_STOP_ID, -1);
		if (stopId > -1) {
			// Load stop
			StopDAO stopDAO = new StopDAO(DBHelper.getInstance(context));
			Stop stop = stopDAO.load(stopId);
			if (stop != null) {
				// Create notification
				long nextDeparture = intent.getLongExtra(EXTRA_NEXT_DEPARTURE, -1);
				String departure = TimeUtils.getRelativeTimeSpanString(nextDeparture, System.currentTimeMillis());
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_stat_notify_alarm)
						.setContentTitle(stop.name)
						.setContentText(context.getString(R.string.alarm_notification_text, departure))
						.setDefaults(Notification.DEFAULT_ALL);
				// Fire notification
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The stop id doubles as the notification id, so a later alarm for the same stop
				// replaces its earlier notification instead of adding another.
				notificationManager.notify(stopId, builder.build());
			}
		}
		// By this point we're done, so unset the alarm so it doesn't ever fire again
		StopAlarm.getInstance(context).unsetAlarm(stopId);
	}

}

/*
 * Schedules a wake-up alarm a chosen number of minutes before a stop's next timed departure and
 * records per stop, in a private preferences file, whether one is set. A single instance is kept
 * in a static field and holds the Context from the first call. Setting or cancelling targets an
 * AlarmReceiver broadcast keyed by stop id and then broadcasts ALARM_CHANGED so listeners can
 * refresh; the reminder length lives in the same file with a default of 5.
 */
package com.evdevex.bus31.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.evdevex.bus31.app.AlarmReceiver;
import com.evdevex.bus31.net.StopDeparture;
import com.evdevex.bus31.util.Constants;

public class StopAlarm {
    /**
     * Action of the broadcast sent after every set or unset.
     */
    public static final String ALARM_CHANGED = "refresh_stops";

    private static final String KEY_REMINDER = "alarm_reminder";
    private static final int DEFAULT_REMINDER = 5;

    private static StopAlarm instance;

    private Context context;
    private AlarmManager alarmMgr;
    private SharedPreferences prefs;

    public static StopAlarm getInstance(Context context) {
        if (instance == null) {
            instance = new StopAlarm(context);
        }
        return instance;
    }

    private StopAlarm(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(Constants.ALARMS_FILE, Context.MODE_PRIVATE);
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * reminder is in minutes. Returns false when the tracker has no departures or none leaves
     * after the reminder window; stop.tracker must be non-null.
     */
    public boolean setAlarm(Stop stop, int reminder) {
        if (stop.tracker.mNextDepartures.size() == 0) {
            return false;
        }

        // Walk the departures of TYPE_TIME, skipping the others and those without a time, until one
        // leaves far enough ahead to fit the reminder
        StopDeparture sd;
        long delay = -1;
        int i = 0;
        do {
            sd = stop.tracker.mNextDepartures.get(i);
            if (sd != null && sd.time != StopDeparture.NO_MORE_DEPARTURE && sd.type == StopDeparture.TYPE_TIME) {
                // E.g. a departure 12 minutes away with reminder 5 gives 720000 - 300000 = 420000
                // ms, so the alarm fires 7 minutes from now.
                delay = (sd.time - System.currentTimeMillis()) - reminder * 60 * 1000;
            }
            i++;
        } while (i < stop.tracker.mNextDepartures.size() && delay < 0);

        // Still -1 when every entry was skipped; negative when every departure examined falls inside
        // the reminder window.
        if (delay <= -1) {
            return false;
        }

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(AlarmReceiver.EXTRA_STOP_ID, stop.id);
        intent.putExtra(AlarmReceiver.EXTRA_NEXT_DEPARTURE, sd.time);
        // The request code is the stop id and FLAG_CANCEL_CURRENT cancels any earlier pending
        // intent for that stop, so a new alarm supersedes the previous one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, stop.id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The elapsed-realtime clock is not shifted by wall-clock changes; the delay is added as a
        // relative offset.
        long time = SystemClock.elapsedRealtime() + delay;
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, alarmIntent);
        // commit writes synchronously, so isAlarmSet already sees the flag when listeners react to
        // ALARM_CHANGED.
        prefs.edit().putBoolean(String.valueOf(stop.id), true).commit();
        context.sendBroadcast(new Intent(ALARM_CHANGED));
        return true;
    }

    public void unsetAlarm(int stopId) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(AlarmReceiver.EXTRA_STOP_ID, stopId);
        // Cancel only finds the alarm if this intent matches setAlarm's, with the same receiver
        // and request code; extras play no part in that match.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, stopId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmMgr.cancel(alarmIntent);
        prefs.edit().putBoolean(String.valueOf(stopId), false).commit();
        context.sendBroadcast(new Intent(ALARM_CHANGED));
    }

    /**
     * Reads the flag written by setAlarm and unsetAlarm; nothing in this class clears it when the
     * alarm fires.
     */
    public boolean isAlarmSet(int stopId) {
        return prefs.getBoolean(String.valueOf(stopId), false);
    }

    public void setAlarmReminder(int time) {
        // Stored in the same file as the per-stop flags, under a key that is not a stop id.
        prefs.edit().putInt(KEY_REMINDER, time).commit();
    }

    public int getAlarmReminder() {
        return prefs.getInt(KEY_REMINDER, DEFAULT_REMINDER);
    }
}

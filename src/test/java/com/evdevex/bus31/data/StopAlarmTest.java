package com.evdevex.bus31.data;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListAdapter;

import com.evdevex.bus31.Fixtures;
import com.evdevex.bus31.app.AlarmReceiver;
import com.evdevex.bus31.app.StopsActivity;
import com.evdevex.bus31.net.StopDeparture;
import com.evdevex.bus31.net.StopTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopAlarmTest {
    private Application app;
    private ShadowAlarmManager alarms;
    private StopAlarm stopAlarm;

    @Before
    public void setUp() throws Exception {
        Fixtures.loadDatabase();
        Fixtures.tisseoServer();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The instance keeps the first caller's context for the life of the process: each test
        // runs in a new application.
        Field instance = StopAlarm.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        stopAlarm = StopAlarm.getInstance(app);
    }

    @Test
    public void anArmedAlarmPostsTheDepartureNotificationThenUnsetsItself() {
        StopsActivity stops = Fixtures.openStops(Fixtures.route("T1")).get();
        // The stop is tapped before it is armed because setAlarm reads its departures from
        // stop.tracker, as the next test shows.
        Fixtures.tapStop(stops, 1);
        Stop stop = (Stop) Fixtures.stopsList(stops).getAdapter().getItem(1);

        // With auto-schedule on, Robolectric fires a scheduled alarm once the looper clock reaches
        // its trigger time, so idling the main looper is what delivers it to AlarmReceiver.
        ShadowAlarmManager.setAutoSchedule(true);
        assertTrue(stopAlarm.setAlarm(stop, stopAlarm.getAlarmReminder()));
        assertTrue(stopAlarm.isAlarmSet(stop.id));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm type is ELAPSED_REALTIME_WAKEUP, so triggerAtTime is on the
        // SystemClock.elapsedRealtime() clock, which the next line subtracts.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);

        // Idle until one second short of the trigger, so that the empty check below proves the
        // notification does not come early; the following 1000 ms then reaches the trigger
        // exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(alarm.triggerAtTime - SystemClock.elapsedRealtime() - 1000));
        assertTrue(notifications().getAllNotifications().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        Notification notification = notifications().getNotification(stop.id);
        assertEquals("Purpan", shadowOf(notification).getContentTitle());
        assertTrue(shadowOf(notification).getContentText().toString().startsWith("Your departure leaves in "));
        // Firing clears the alarm, so the stop no longer reads as armed.
        assertFalse(stopAlarm.isAlarmSet(stop.id));
    }

    @Test
    public void refusesWithoutATimedDepartureOutsideTheReminder() {
        // A bare Stop with an empty departure list: there is nothing to time an alarm from.
        Stop stop = new Stop();
        stop.tracker = new StopTracker(null, stop, new Route(), new Trip());
        stop.tracker.mNextDepartures = new ArrayList<>();
        assertFalse(stopAlarm.setAlarm(stop, 5));

        // A frequency departure has no absolute time and is refused, even at 3 min with a 5 min
        // reminder.
        stop.tracker.mNextDepartures.add(departure(StopDeparture.TYPE_FREQUENCY, 3 * 60000));
        assertFalse(stopAlarm.setAlarm(stop, 5));

        stop.tracker.mNextDepartures.clear();
        stop.tracker.mNextDepartures.add(departure(StopDeparture.TYPE_TIME, 2 * 60000));
        stop.tracker.mNextDepartures.add(departure(StopDeparture.TYPE_TIME, 8 * 60000));
        assertEquals(5, stopAlarm.getAlarmReminder());
        stopAlarm.setAlarmReminder(10);
        // With a 10 min reminder, both departures (2 and 8 min away) leave within the reminder, so
        // no alarm is scheduled and nothing is stored.
        assertFalse(stopAlarm.setAlarm(stop, stopAlarm.getAlarmReminder()));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(stopAlarm.isAlarmSet(stop.id));

        stopAlarm.setAlarmReminder(5);
        assertTrue(stopAlarm.setAlarm(stop, stopAlarm.getAlarmReminder()));
        // With a 5 min reminder, the 2 min departure is skipped and the 8 min one is used: 8 − 5 =
        // 3 min, less the few milliseconds that passed since departure() read the clock, hence a
        // delay just under 3 min.
        long delay = alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue(delay > 2 * 60000 && delay <= 3 * 60000);
    }

    @Test
    public void anAlarmWithoutAStopPostsNothingAndStillUnsets() {
        // An explicit broadcast with no stop extra, as an alarm whose stop is gone would deliver.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(notifications().getAllNotifications().isEmpty());
        // Index 0 is the test's own broadcast to AlarmReceiver, so index 1 is the one the receiver
        // sent.
        assertEquals(StopAlarm.ALARM_CHANGED, shadowOf(app).getBroadcastIntents().get(1).getAction());
    }

    @Test
    public void theStopsListRefreshesOnAnAlarmChange() {
        StopsActivity stops = Fixtures.openStops(Fixtures.route("T1")).get();
        ListAdapter adapter = Fixtures.stopsList(stops).getAdapter();
        // A one-element array lets the anonymous observer set a flag, since a captured local must
        // be effectively final.
        boolean[] changed = new boolean[1];
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });

        app.sendBroadcast(new Intent(StopAlarm.ALARM_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(changed[0]);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static StopDeparture departure(int type, long fromNow) {
        StopDeparture departure = new StopDeparture();
        departure.type = type;
        // A timed departure holds an absolute wall-clock time, so fromNow is added to the current
        // time; any other type keeps the raw value given.
        departure.time = type == StopDeparture.TYPE_TIME ? System.currentTimeMillis() + fromNow : fromNow;
        return departure;
    }
}

/*
 * Keeps one stop's next departures current by having a Runnable re-post itself on a Handler.
 * requestUpdates starts the loop, and removeUpdates stops it at its next run. Each run reuses the
 * cached list while it is fresh and otherwise fetches: subway routes read the local Schedule
 * table, and other routes use the network fetcher with the day line, the night line or both.
 * mComputing blocks overlapping fetches, and every fetch path stores the result, clears mComputing
 * and notifies the listener.
 */
package com.evdevex.bus31.net;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.analytics.HitBuilders;
import com.evdevex.bus31.data.Route;
import com.evdevex.bus31.data.Schedule;
import com.evdevex.bus31.data.Stop;
import com.evdevex.bus31.data.Trip;
import com.evdevex.bus31.database.DBHelper;
import com.evdevex.bus31.database.ScheduleDAO;
import com.evdevex.bus31.util.Constants;
import com.evdevex.bus31.util.GA;
import com.evdevex.bus31.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class StopTracker {
    private static final int UPDATE_PERIOD = 2000;
    /**
     * Five-minute run interval, used while the first cached departure is NO_MORE_DEPARTURE.
     */
    private static final int UPDATE_PERIOD_SLEEP = 5 * 60000;
    /**
     * After 20 seconds the cache counts as expired, so with 2-second runs roughly every tenth run
     * fetches again.
     */
    private static final int EXPIRATION_DELAY = 20000;
    private static final int OUT_OF_DATE_DELAY = 2 * 60000;

    public interface OnStopUpdatedListener {
        /**
         * Called after every fetch and on every run that reuses fresh data, so it may receive the
         * same list many times.
         */
        void onNextDeparturesChanged(Stop stop, ArrayList<StopDeparture> departures);
    }

    private Stop mStop;
    private Route mRoute;
    private Trip mTrip;

    private OnStopUpdatedListener mListener;
    private boolean mRun;
    private Handler mHandler;

    public ArrayList<StopDeparture> mNextDepartures;
    /**
     * True from the start of a fetch until its callback stores the result; runs in between only
     * reschedule.
     */
    private boolean mComputing;

    private Activity mActivity;

    public StopTracker(Activity activity, Stop stop, Route route, Trip trip) {
        mActivity = activity;
        mStop = stop;
        mRoute = route;
        mTrip = trip;
    }

    /**
     * Only the first entry's requestTime is checked: a list fetched 21 seconds ago is expired,
     * while one fetched 19 seconds ago is reused.
     */
    public boolean dataExpired() {
        return mNextDepartures == null || mNextDepartures.isEmpty() || (new Date().getTime() - mNextDepartures.get(0).requestTime > EXPIRATION_DELAY);
    }

    /**
     * Unlike dataExpired, an empty list is never out of date here, while null always is.
     */
    public boolean dataIsOutOfDate() {
        return mNextDepartures == null || (!mNextDepartures.isEmpty() && new Date().getTime() - mNextDepartures.get(0).requestTime > OUT_OF_DATE_DELAY);
    }

    /**
     * The queued Runnable is not removed here; it ends the loop when it next runs and finds mRun
     * false. The analytics event is sent only if tracking was on.
     */
    public void removeUpdates() {
        if (mRun) {
            mRun = false;
            GA.getTracker(mActivity).send(new HitBuilders.EventBuilder().setCategory(Constants.GOOGLE_ANALYTICS_CATEGORY_TISSEO).setAction(Constants.GOOGLE_ANALYTICS_ACTION_TISSEO_STOP_TRACKING)
                    .setLabel(mRoute.shortName + " - " + mStop.name).build());
        }
    }

    /**
     * A null listener is ignored. The Handler is created on the first call and binds to the
     * calling thread's Looper, so every run executes on that thread.
     */
    public void requestUpdates(OnStopUpdatedListener listener) {
        if (listener != null) {
            mListener = listener;
            mRun = true;
            if (mHandler == null) {
                mHandler = new Handler();
            }
            // A run still queued from before is dropped, so that a single loop runs.
            mHandler.removeCallbacks(mTracker);
            mHandler.post(mTracker);
            GA.getTracker(mActivity).send(new HitBuilders.EventBuilder().setCategory(Constants.GOOGLE_ANALYTICS_CATEGORY_TISSEO).setAction(Constants.GOOGLE_ANALYTICS_ACTION_TISSEO_START_TRACKING)
                    .setLabel(mRoute.shortName + " - " + mStop.name).build());
        }
    }

    private Runnable mTracker = new Runnable() {
        @Override
        public void run() {
            if (mRun) {
                if (!mComputing && mStop.selected) {
                    mComputing = true;
                    // mComputing is set before fetching because network results arrive later in a
                    // callback; the branch that reuses fresh data clears it again at once.
                    if (dataExpired()) {
                        requestNextDepartures();
                    } else {
                        mComputing = false;
                        mListener.onNextDeparturesChanged(mStop, mNextDepartures);
                    }
                }

                mHandler.postDelayed(this, noMoreDepartures() ? UPDATE_PERIOD_SLEEP : UPDATE_PERIOD);
            } else {
                mHandler.removeCallbacks(this);
            }
        }
    };


    /**
     * When a night line id exists and it is not day time, night time uses only the night line and
     * any other hour merges both lines. Otherwise only the day line is fetched.
     */
    private void requestNextDepartures() {
        // Subway routes are answered from the local Schedule table instead of the network fetcher.
        if (mRoute.is(Route.TYPE_SUBWAY)) {
            fetchSubwayData();
        } else {
            long now = new Date().getTime();
            if (mRoute.lineIdNight != null && !TimeUtils.isDayTime(now)) {
                if (TimeUtils.isNightTime(now)) {
                    fetchNightData();
                } else {
                    fetchDayNightData();
                }
            } else {
                fetchDayData();
            }
        }
    }

    private void fetchSubwayData() {
        Calendar c = Calendar.getInstance();
        int weekday = c.get(Calendar.DAY_OF_WEEK);
        // Until 3am the previous day's schedule is used
        if (c.get(Calendar.HOUR_OF_DAY) <= 3) {
            // Calendar days run from 1 (Sunday) to 7 (Saturday), so Sunday 02:00 steps back to 0
            // and wraps to Saturday.
            if (--weekday < 1) {
                weekday = Calendar.SATURDAY;
            }
        }

        Calendar today = Calendar.getInstance();
        today.setTime(c.getTime());
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long timeFromMidnight = c.getTimeInMillis() - today.getTimeInMillis();
        // Hours 0 to 3 count as the previous day running past 24:00, matching the weekday shift.
        // For example, 01:30 is 5,400,000 ms, plus 86,400,000 gives 91,800,000, queried as 91800
        // seconds.
        if (c.get(Calendar.HOUR_OF_DAY) <= 3) {
            timeFromMidnight += (long) 24 * 60 * 60 * 1000;
        }

        ScheduleDAO scheduleDao = new ScheduleDAO(DBHelper.getInstance(mActivity));
        ArrayList<Schedule> schedules = scheduleDao.loadByRouteAndTripAndTime(mRoute.shortName, mTrip.headsign, weekday, timeFromMidnight);

        StopDeparture nextDeparture = new StopDeparture();
        nextDeparture.type = StopDeparture.TYPE_FREQUENCY;
        nextDeparture.requestTime = c.getTimeInMillis();

        if (schedules.isEmpty()) {
            // Default frequencies when no schedule matches the current time
            if (c.get(Calendar.HOUR_OF_DAY) >= 0 && c.get(Calendar.HOUR_OF_DAY) < 5) {
                nextDeparture.time = StopDeparture.NO_MORE_DEPARTURE;
            } else if (c.get(Calendar.HOUR_OF_DAY) == 5 && c.get(Calendar.MINUTE) <= 45) {
                nextDeparture.time = 9 * 60 * 1000;
            } else if (c.get(Calendar.HOUR_OF_DAY) < 20) {
                nextDeparture.time = 5 * 60 * 1000;
            } else if (c.get(Calendar.HOUR_OF_DAY) == 20 && c.get(Calendar.MINUTE) < 25) {
                nextDeparture.time = 5 * 60 * 1000;
            } else if (c.get(Calendar.HOUR_OF_DAY) >= 20) {
                nextDeparture.time = 7 * 60 * 1000;
            } else {
                nextDeparture.time = StopDeparture.NO_MORE_DEPARTURE;
            }
        } else {
            // Only the first matching row is used, and its seconds become milliseconds: 180 gives
            // 180000.
            nextDeparture.time = schedules.get(0).frequency * 1000L;
        }

        // The list is cleared and refilled in place, so a listener that kept the previous list
        // sees it change.
        if (mNextDepartures != null) {
            mNextDepartures.clear();
        } else {
            mNextDepartures = new ArrayList<>();
        }
        mNextDepartures.add(nextDeparture);
        mComputing = false;
        mListener.onNextDeparturesChanged(mStop, mNextDepartures);
    }

    private void fetchDayData() {
        new TisseoFetcher(mActivity, new TisseoFetcher.TisseoFetcherHandler() {
            @Override
            public void onResult(ArrayList<StopDeparture> nextDepartures) {
                mNextDepartures = nextDepartures;
                mComputing = false;
                mListener.onNextDeparturesChanged(mStop, nextDepartures);
            }
        }).execute(mRoute.lineId, mStop.stopPointId);
    }

    private void fetchNightData() {
        new TisseoFetcher(mActivity, new TisseoFetcher.TisseoFetcherHandler() {
            @Override
            public void onResult(ArrayList<StopDeparture> allDepartures) {
                mNextDepartures = allDepartures;
                mComputing = false;
                mListener.onNextDeparturesChanged(mStop, allDepartures);
            }
        }).execute(mRoute.lineIdNight, mStop.stopPointId);
    }

    private void fetchDayNightData() {
        new TisseoFetcher(mActivity, new TisseoFetcher.TisseoFetcherHandler() {
            @Override
            public void onResult(ArrayList<StopDeparture> departures) {
                // Day-line entries marked NO_MORE_DEPARTURE are dropped before deciding whether
                // the night line is needed.
                ArrayList<StopDeparture> dayDepartures = new ArrayList<>();
                for (int i = 0; i < departures.size(); i++) {
                    StopDeparture aux = departures.get(i);
                    if (aux.time != StopDeparture.NO_MORE_DEPARTURE) {
                        dayDepartures.add(aux);
                    }
                }

                final ArrayList<StopDeparture> allDepartures = dayDepartures;
                // With fewer than three day departures left, the night line's results are appended
                // after them, unfiltered. For example, one day departure is followed by all the
                // night entries.
                if (allDepartures.size() < 3) {
                    new TisseoFetcher(mActivity, new TisseoFetcher.TisseoFetcherHandler() {
                        @Override
                        public void onResult(ArrayList<StopDeparture> nightDepartures) {
                            allDepartures.addAll(nightDepartures);
                            mNextDepartures = allDepartures;
                            mComputing = false;
                            mListener.onNextDeparturesChanged(mStop, allDepartures);
                        }
                    }).execute(mRoute.lineIdNight, mStop.stopPointId);
                } else {
                    mNextDepartures = allDepartures;
                    mComputing = false;
                    mListener.onNextDeparturesChanged(mStop, allDepartures);
                }
            }
        }).execute(mRoute.lineId, mStop.stopPointId);
    }

    /**
     * Selects the five-minute interval. It is true only for a non-empty list whose first time is
     * NO_MORE_DEPARTURE, as the subway fallback sets from 00:00 to 04:59.
     */
    private boolean noMoreDepartures() {
        return mNextDepartures != null && !mNextDepartures.isEmpty() && mNextDepartures.get(0).time == StopDeparture.NO_MORE_DEPARTURE;
    }
}

/*
 * Fetches upcoming departures from a remote JSON schedules API on a background thread and passes
 * the parsed list to a callback on the UI thread. The caller passes the line id and operator code
 * to execute. doInBackground stamps the request time, requestTisseo builds the URL, logs an
 * analytics event and reads the whole response, and parseTisseoDepartures turns it into
 * StopDeparture objects. A network or top-level JSON failure yields an empty list, while an answer
 * with no departures yields a single NO_MORE_DEPARTURE entry, so the handler can tell the two
 * apart.
 */
package com.evdevex.bus31.net;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.evdevex.bus31.util.Constants;
import com.evdevex.bus31.util.GA;
import com.evdevex.bus31.util.TimeUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TisseoFetcher extends AsyncTask<String, Void, ArrayList<StopDeparture>> {

    /**
     * Query string with two {} placeholders, filled in order from the execute parameters: the
     * first becomes lineId, the second operatorCode.
     */
    private static final String TISSEO_URL = "stops_schedules.json?"
            + "network=Tisseo&lineId={}&operatorCode={}&key=YOUR_TISSEO_API_KEY";
    /**
     * The API's address, unless the setting below points at another one.
     */
    private static final String TISSEO_ADDRESS = "http://api.tisseo.fr/v1/";
    /**
     * System property that, when set, replaces TISSEO_ADDRESS as the base URL that the query
     * string is appended to.
     */
    private static final String TISSEO_ADDRESS_PROPERTY = "bus31.tisseo_url";
    /**
     * Regex for a literal {}; the braces are escaped because replaceFirst treats its first
     * argument as a regular expression.
     */
    private static final String PARAM_PLACEHOLDER = "\\{\\}";
    private static final String JSON_DEPARTURES = "departures";
    private static final String JSON_DEPARTURE = "departure";
    private static final String JSON_DATE_TIME = "dateTime";
    private static final String JSON_REAL_TIME = "realTime";
    /**
     * Only this exact value marks a departure as real time; any other value, or a missing field,
     * gives false.
     */
    private static final String JSON_REAL_TIME_YES = "yes";

    /**
     * Taken when doInBackground starts and copied into every StopDeparture built from that
     * response.
     */
    private long mRequestTime;
    private Activity mActivity;
    private TisseoFetcherHandler mHandler;

    public TisseoFetcher(Activity activity, TisseoFetcherHandler handler) {
        this.mActivity = activity;
        this.mHandler = handler;
    }

    @Override
    protected ArrayList<StopDeparture> doInBackground(String... params) {
        ArrayList<StopDeparture> nextDepartures = null;
        String tisseoResult;

        mRequestTime = new Date().getTime();
        try {
            tisseoResult = requestTisseo(params);
            nextDepartures = parseTisseoDepartures(tisseoResult);
        } catch (IOException e) {
        } catch (JSONException e) {
        }
        // Null here means the request or the parse threw, and the handler then gets an empty list
        // rather than null.
        if (nextDepartures == null) {
            nextDepartures = new ArrayList<StopDeparture>();
        }
        return nextDepartures;
    }

    @Override
    protected void onPostExecute(ArrayList<StopDeparture> nextDepartures) {
        // Runs on the UI thread; without a handler the result is dropped.
        if (this.mHandler != null) {
            this.mHandler.onResult(nextDepartures);
        }
    }

    private String requestTisseo(String... params) throws IOException {
        Log.d("#####", "APPEL TISSEO");
        HttpURLConnection urlConnection;
        InputStream in;
        String result = null;
        String url = System.getProperty(TISSEO_ADDRESS_PROPERTY, TISSEO_ADDRESS) + TISSEO_URL;
        Scanner scanner;

        for (String param : params) {
            // Each parameter is URL-encoded before substitution, and the encoded text holds no $
            // or backslash, so replaceFirst inserts it literally. Parameters beyond the second
            // find no placeholder and change nothing, while missing ones leave {} in the URL.
            url = url.replaceFirst(PARAM_PLACEHOLDER, URLEncoder.encode(param, "UTF-8"));
        }
        // The full request URL is sent as the event label before the connection opens, so the
        // event is recorded even if the request then fails.
        GA.getTracker(this.mActivity).send(
                new HitBuilders.EventBuilder().setCategory(
                        Constants.GOOGLE_ANALYTICS_CATEGORY_TISSEO).setAction(
                        Constants.GOOGLE_ANALYTICS_ACTION_TISSEO_FETCH_DATA).setLabel(url).build());
        urlConnection = (HttpURLConnection)new URL(url).openConnection();
        // Timeouts are in milliseconds; exceeding either throws an IOException, which
        // doInBackground turns into an empty list.
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(10000);

        try {
            in = new BufferedInputStream(urlConnection.getInputStream());
            // The \A delimiter matches only at the start of input, so the single token is the
            // entire body; an empty body leaves result null.
            scanner = new Scanner(in).useDelimiter("\\A");
            if (scanner.hasNext()) {
                result = scanner.next();
            }
        } finally {
            urlConnection.disconnect();
        }
        return result;
    }

    private ArrayList<StopDeparture> parseTisseoDepartures(String result) throws JSONException {
        JSONObject jsonResult, jsonDeparture, jsonDepartures;
        JSONArray jsonDepartureArray;
        String dateTime, realTime;
        ArrayList<StopDeparture> nextDepartures;
        StopDeparture stopDeparture;

        nextDepartures = new ArrayList<StopDeparture>();
        if (result != null) {
            jsonResult = new JSONObject(result);
            // A missing departures object throws JSONException out of this method, so the whole
            // fetch ends with an empty list.
            jsonDepartures = jsonResult.getJSONObject(JSON_DEPARTURES);
            jsonDepartureArray = jsonDepartures.optJSONArray(JSON_DEPARTURE);
            // A missing or empty departure array is reported as one NO_MORE_DEPARTURE entry.
            if (jsonDepartureArray != null && jsonDepartureArray.length() > 0) {
                int len = jsonDepartureArray.length();

                for (int i = 0; i < len; i++) {
                    try {
                        // An element that is not a JSON object is skipped without stopping the
                        // loop.
                        jsonDeparture = jsonDepartureArray.getJSONObject(i);
                        dateTime = jsonDeparture.optString(JSON_DATE_TIME);
                        realTime = jsonDeparture.optString(JSON_REAL_TIME);
                        stopDeparture = new StopDeparture();
                        stopDeparture.requestTime = mRequestTime;
                        // An entry without dateTime becomes a NO_MORE_DEPARTURE marker at its
                        // place in the list.
                        if (dateTime.length() == 0) {
                            stopDeparture.time = StopDeparture.NO_MORE_DEPARTURE;
                            nextDepartures.add(stopDeparture);
                        } else {
                            try {
                                // Entries whose dateTime does not parse are left out, and the
                                // remaining entries keep the response order.
                                stopDeparture.time = TimeUtils.parseTisseoDateTime(dateTime);
                                stopDeparture.realTime = realTime.equals(JSON_REAL_TIME_YES);
                                nextDepartures.add(stopDeparture);
                            } catch (ParseException e) {
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            } else {
                stopDeparture = new StopDeparture();
                stopDeparture.requestTime = mRequestTime;
                stopDeparture.time = StopDeparture.NO_MORE_DEPARTURE;
                nextDepartures.add(stopDeparture);
            }
        }
        return nextDepartures;
    }

    /**
     * Called once per fetch with a list that is never null.
     */
    public interface TisseoFetcherHandler {
        public void onResult(ArrayList<StopDeparture> nextDepartures);
    }
}

package com.evdevex.bus31.app;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.evdevex.bus31.R;
import com.evdevex.bus31.data.Route;
import com.evdevex.bus31.data.Stop;
import com.evdevex.bus31.data.Trip;
import com.evdevex.bus31.database.DBHelper;
import com.evdevex.bus31.database.StopDAO;
import com.evdevex.bus31.database.TripDAO;
import com.evdevex.bus31.database.RouteDAO;
import com.evdevex.bus31.util.Constants;
import com.evdevex.bus31.util.GA;
import com.evdevex.bus31.widget.RouteAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists non-night routes with at least one stop within AROUND_ME_RADIUS metres of the last known
 * location, three routes per row. Filtering waits for the Play Services location client to
 * connect.
 */
public class AroundMeFragment extends ListFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private AsyncTask mTask;

	private ArrayList<Route> mAllRoutes;

	private boolean mTabVisible;

	private GoogleApiClient mGoogleApiClient;

	private static final int REQUEST_ACCESS_FINE_LOCATION = 0;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Cancel the task if orientation has changed, parent activity will be recreated
		cancelTask();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Called when the Google API Client connects to Play Services
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		// Load and display routes once Play Services connection is established
		if (mAllRoutes == null) {
			// The first connection loads every route; later reconnections reuse the cached
			// mAllRoutes and only filter again.
			new LoadRoutesTask().execute();
		} else {
			new FilterRoutesTask().execute();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Do nothing
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Toast.makeText(getActivity(), R.string.around_me_unavailable, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Create the Google API Client
		mGoogleApiClient = new GoogleApiClient.Builder(getContext()).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Connect the client to Play Services
		if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// The request does not block: connect still runs, and a later grant triggers filtering
			// in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(getActivity(), new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_ACCESS_FINE_LOCATION);
		}
		mGoogleApiClient.connect();
	}

	@Override
	public void onStop() {
		// Disconnect the client from Play Services
		mGoogleApiClient.disconnect();
		super.onStop();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// grantResults can be empty when the request is interrupted. Only index 0 is checked
		// because a single permission was requested.
		if (requestCode == REQUEST_ACCESS_FINE_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			new FilterRoutesTask().execute();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.routes, container, false);
		setListBackground((ListView) v.findViewById(android.R.id.list));
		return v;
	}

	@Override
	public void onDestroy() {
		cancelTask();
		super.onDestroy();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Track if this fragment is visible or not
		mTabVisible = isVisibleToUser;
		// Update routes around me if this fragment has become visible
		if (mTabVisible && mGoogleApiClient.isConnected() && mAllRoutes != null) {
			new FilterRoutesTask().execute();
		}
		// Track this event
		if (mTabVisible) {
			GA.getTracker(getContext()).send(new HitBuilders.EventBuilder().setCategory(Constants.GOOGLE_ANALYTICS_CATEGORY_UI).setAction(Constants.GOOGLE_ANALYTICS_ACTION_ROUTES_AROUND_ME).build());
		}
	}

	/**
	 * Cancels the internal task (if it is running)
	 */
	private void cancelTask() {
		// Only a running task is cancelled. After cancel, AsyncTask skips onPostExecute, so no
		// adapter is set.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
	}

	private void setListBackground(ListView listView) {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		// The background bitmap is exactly one screen width in pixels.
		int width = display.getWidth();
		// Load row background
		Bitmap patch = BitmapFactory.decodeResource(getResources(), R.drawable.route_row);
		// Prepare 9-patch
		NinePatchDrawable drawable = new NinePatchDrawable(getResources(), patch, patch.getNinePatchChunk(), new Rect(), null);
		// The nine-patch is stretched to full width once and then tiled down the list. For
		// example, a 1080 px screen and a 100 px high patch give a 1080x100 ARGB bitmap of about
		// 432 KB.
		drawable.setBounds(0, 0, width, patch.getHeight());
		// Draw stretched row background to bitmap
		Bitmap bg = Bitmap.createBitmap(width, patch.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bg);
		drawable.draw(canvas);
		// Create full background drawable with repeating y pattern
		BitmapDrawable background = new BitmapDrawable(getResources(), bg);
		// Only Y is tiled because the bitmap already spans the full width.
		background.setTileModeY(Shader.TileMode.REPEAT);
		// Set drawable as ListView background
		listView.setBackgroundDrawable(background);
	}

	/**
	 * Task to load all routes in memory
	 * 
	 */
	class LoadRoutesTask extends AsyncTask<Void, Void, ArrayList<Route[]>> {

		@Override
		protected ArrayList<Route[]> doInBackground(Void... params) {
			// Load all routes
			RouteDAO routeDAO = new RouteDAO(DBHelper.getInstance(getActivity()));
			ArrayList<Route> routes = routeDAO.loadAll();
			// Split list to separate bus routes, trams and subways (route types TYPE_TRAM, TYPE_SUBWAY and TYPE_BUS)
			ArrayList<Route> tramAndSubway = new ArrayList<Route>();
			ArrayList<Route> busses = new ArrayList<Route>();
			for (Route route : routes) {
				if (!route.isNightRoute()) {
					// Night routes and routes of any other type are dropped and never shown on
					// this tab.
					if (route.is(Route.TYPE_TRAM) || route.is(Route.TYPE_SUBWAY)) {
						tramAndSubway.add(route);
					} else if (route.is(Route.TYPE_BUS)) {
						busses.add(route);
					}
				}
			}
			// Sort bus routes
			Collections.sort(busses);
			// Aggregate routes --> tramways, subway and bus routes
			mAllRoutes = new ArrayList<Route>();
			mAllRoutes.addAll(tramAndSubway);
			mAllRoutes.addAll(busses);
			// Split list into rows of three
			ArrayList<Route[]> splitRoutes = new ArrayList<Route[]>();
			// Packs routes three per row. For example, 7 routes give [r0,r1,r2], [r3,r4,r5],
			// [r6,null,null], so the adapter must accept null cells.
			int i = 0;
			Route[] row = null;
			for (Route route : mAllRoutes) {
				int column = i % 3;
				if (column == 0) {
					row = new Route[3];
					splitRoutes.add(row);
				}
				// Place route in row
				if (row != null) {
					row[column] = route;
				}
				i++;
			}
			// These rows are never displayed; onPostExecute only starts filtering.
			return splitRoutes;
		}

		@Override
		protected void onPostExecute(ArrayList<Route[]> result) {
			if (!isCancelled()) {
				// Filter the routes after loading them
				new FilterRoutesTask().execute();
			}
		}

		@Override
		protected void onPreExecute() {
			// Stored so cancelTask can stop the load on a configuration change or destroy.
			mTask = this;
			if (mTabVisible) {
				getActivity().setProgressBarIndeterminateVisibility(true);
			}
		}

	}

	/**
	 * Task to filter routes not around the user's current location
	 * 
	 */
	class FilterRoutesTask extends AsyncTask<Void, Void, ArrayList<Route[]>> {

		/**
		 * Set when no location is available. It only selects which message is shown.
		 */
		private boolean notConnected;

		/** Earth's radius, in metres */
		private static final int EARTH_RADIUS = 6371000;

		/** How close a route must be to the user's current location */
		private static final int AROUND_ME_RADIUS = 300;

		@Override
		protected ArrayList<Route[]> doInBackground(Void... params) {
			ArrayList<Route> displayedRoutes = new ArrayList<Route>();
			if (mGoogleApiClient.isConnected()) {
				// Get the user's current location
				Location location;
				try {
					location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
				} catch (RuntimeException re) {
					notConnected = true;
					return new ArrayList<Route[]>();
				}
				if (location != null) {
					// Get all routes of this network with their trips and stops
					DBHelper dbHelper = DBHelper.getInstance(getActivity());
					TripDAO tripDAO = new TripDAO(dbHelper);
					StopDAO stopDAO = new StopDAO(dbHelper);
					for (Route route : mAllRoutes) {
						// Trips and stops are loaded lazily and kept on the shared Route objects,
						// so later filter runs skip the database.
						if (route.trips.isEmpty()) {
							route.trips = tripDAO.loadByRoute(route.id);
						}
						// The first stop inside the radius adds the route and jumps to the next
						// route, so each route appears at most once.
						nextTrip: for (Trip trip : route.trips) {
							if (trip.stops.isEmpty()) {
								trip.stops = stopDAO.loadByTrip(trip);
							}
							for (Stop stop : trip.stops) {
								// At this point we have a stop, distance to the user's location is processed
								if (getDistanceInMeters(location.getLatitude(), location.getLongitude(), stop.lat, stop.lon) <= AROUND_ME_RADIUS) {
									// This route is around the user, add it to list
									displayedRoutes.add(route);
									// Continue to next route
									break nextTrip;
								}
							}
						}
					}
				} else {
					// The location could not be determined
					notConnected = true;
				}
			} else {
				notConnected = true;
			}
			// Split list into rows of three
			ArrayList<Route[]> splitRoutes = new ArrayList<Route[]>();
			int i = 0;
			Route[] row = null;
			for (Route route : displayedRoutes) {
				int column = i % 3;
				if (column == 0) {
					row = new Route[3];
					splitRoutes.add(row);
				}
				// Place route in row
				if (row != null) {
					row[column] = route;
				}
				i++;
			}
			return splitRoutes;
		}

		@Override
		protected void onPostExecute(ArrayList<Route[]> result) {
			// Display the routes around the user
			if (!isCancelled() && getActivity() != null) {
				setListAdapter(new RouteAdapter(getActivity(), R.layout.route_row, result));
				if (mTabVisible) {
					if (notConnected) {
						Toast.makeText(getActivity(), R.string.waiting_for_location, Toast.LENGTH_LONG).show();
					} else if (result.isEmpty()) {
						Toast.makeText(getActivity(), R.string.no_route_around_me, Toast.LENGTH_LONG).show();
					}
					getActivity().setProgressBarIndeterminateVisibility(false);
				}
				// Cleared only when results are shown, so cancelTask never touches a finished
				// task.
				mTask = null;
			}
		}

		@Override
		protected void onPreExecute() {
			mTask = this;
		}

		/**
		 * Returns the distance between two positions, in metres (straight line)
		 * 
		 * Distance between points A and B:<br>
		 * a = sin(Dlat/2)<sup>2</sup> + cos(lat1)·cos(lat2)·sin(Dlon/2)<sup>2</sup> <br>
		 * c = 2·atan2(√a, √(1−a)) <br>
		 * d = R*c
		 * 
		 * @param lat1
		 *            latitude of first position
		 * @param lon1
		 *            longitude of first position
		 * @param lat2
		 *            latitude of second position
		 * @param lon2
		 *            longitude of second position
		 * @return the distance between the two locations, in metres
		 */
		private long getDistanceInMeters(double lat1, double lon1, double lat2, double lon2) {
			// Haversine distance on a sphere of EARTH_RADIUS. For example, 0.001 degrees of
			// latitude is about 111 m, so 300 m is roughly 0.0027 degrees.
			double dLat = Math.toRadians(lat2 - lat1);
			double dLon = Math.toRadians(lon2 - lon1);
			double latRad1 = Math.toRadians(lat1);
			double latRad2 = Math.toRadians(lat2);
			// a = sin(Dlat/2)² + cos(lat1)·cos(lat2)·sin(Dlong/2)²
			double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(latRad1) * Math.cos(latRad2);
			// c = 2·atan2(√a, √(1−a))
			double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
			// d = R*c
			double d = EARTH_RADIUS * c;
			// Truncates toward zero: 300.9 m becomes 300 and still passes the inclusive 300 m
			// test.
			return (long) d;
		}

	}

}

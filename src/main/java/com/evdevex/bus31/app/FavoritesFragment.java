package com.evdevex.bus31.app;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.evdevex.bus31.R;
import com.evdevex.bus31.data.Route;
import com.evdevex.bus31.database.DBHelper;
import com.evdevex.bus31.database.RouteDAO;
import com.evdevex.bus31.util.Constants;
import com.evdevex.bus31.util.GA;
import com.evdevex.bus31.widget.RouteAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows routes flagged as favorite in Prefs, taken from the same non-night tram, subway and bus
 * set as the around-me tab.
 */
public class FavoritesFragment extends ListFragment {

	private AsyncTask mTask;

	private ArrayList<Route> mAllRoutes;

	private boolean mTabVisible;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Cancel the task if orientation has changed, parent activity will be recreated
		cancelTask();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load all routes to memory (asynchronously)
		new LoadRoutesTask().execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.routes, container, false);
		setListBackground((ListView) v.findViewById(android.R.id.list));
		return v;
	}

	@Override
	public void onStart() {
		// Load favorite routes once they have been loaded from database
		if (mAllRoutes != null) {
			new FilterRoutesTask().execute();
		}
		super.onStart();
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
		// Update favorite list if this fragment has become visible
		if (mTabVisible && mAllRoutes != null) {
			new FilterRoutesTask().execute();
		}
		// Track this event
		if (mTabVisible) {
			GA.getTracker(getContext()).send(new HitBuilders.EventBuilder().setCategory(Constants.GOOGLE_ANALYTICS_CATEGORY_UI).setAction(Constants.GOOGLE_ANALYTICS_ACTION_FAVORITES).build());
		}
	}

	/**
	 * Cancels the internal task (if it is running)
	 */
	private void cancelTask() {
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
	}

	private void setListBackground(ListView listView) {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		// Load row background
		Bitmap patch = BitmapFactory.decodeResource(getResources(), R.drawable.route_row);
		// Prepare 9-patch
		NinePatchDrawable drawable = new NinePatchDrawable(getResources(), patch, patch.getNinePatchChunk(), new Rect(), null);
		drawable.setBounds(0, 0, width, patch.getHeight());
		// Draw stretched row background to bitmap
		Bitmap bg = Bitmap.createBitmap(width, patch.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bg);
		drawable.draw(canvas);
		// Create full background drawable with repeating y pattern
		BitmapDrawable background = new BitmapDrawable(getResources(), bg);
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
			mTask = this;
			if (mTabVisible) {
				getActivity().setProgressBarIndeterminateVisibility(true);
			}
		}

	}

	/**
	 * Filters the route list according to the favorite preferences
	 * 
	 */
	class FilterRoutesTask extends AsyncTask<Void, Void, ArrayList<Route[]>> {

		@Override
		protected ArrayList<Route[]> doInBackground(Void... params) {
			ArrayList<Route> displayedRoutes = new ArrayList<Route>();
			// Keeps mAllRoutes order: trams and subways first, then sorted buses.
			for (Route route : mAllRoutes) {
				// Matches by shortName, the same key Prefs.toggleFavorite writes.
				if (Prefs.isFavorite(route.shortName, getContext())) {
					displayedRoutes.add(route);
				}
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
			// Display the favorite routes
			if (!isCancelled() && getActivity() != null) {
				// No favorites gives an empty row list, with no toast, unlike the around-me tab.
				setListAdapter(new RouteAdapter(getActivity(), R.layout.route_row, result));
				if (mTabVisible) {
					getActivity().setProgressBarIndeterminateVisibility(false);
				}
				mTask = null;
			}
		}

		@Override
		protected void onPreExecute() {
			mTask = this;
		}

	}

}

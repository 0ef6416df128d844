/*
 * Draws the chosen trip on a Google map as a polyline in the route colour with one marker per
 * stop, and shows next-departure details for one tapped stop. A trip from onTripSelected is loaded
 * by LoadShapesTask, which reads stops and shape points from the database only if they are
 * missing, and then calls drawShapes. onMapReady starts the same load if the trip arrived before
 * the map was ready. Selecting a stop hides its marker and places a separate overlay marker with
 * an info window at the same spot, whose snippet onNextDeparturesChanged rewrites. The selected
 * stop's tracker runs between onResume and onPause, and its id is saved with the instance state.
 */
package com.evdevex.bus31.app;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.evdevex.bus31.R;
import com.evdevex.bus31.data.Route;
import com.evdevex.bus31.data.Shape;
import com.evdevex.bus31.data.Stop;
import com.evdevex.bus31.data.Trip;
import com.evdevex.bus31.database.DBHelper;
import com.evdevex.bus31.database.ShapeDAO;
import com.evdevex.bus31.database.StopDAO;
import com.evdevex.bus31.net.StopDeparture;
import com.evdevex.bus31.net.StopTracker;
import com.evdevex.bus31.util.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StopsMapFragment extends Fragment implements OnMapReadyCallback,
		GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener,
        StopsActivity.OnTripSelectedListener, StopTracker.OnStopUpdatedListener {

	private static final String BUNDLE_STOP = "selected_stop";

	/**
	 * 50 dp converted to pixels in onCreate and used as camera padding around the route bounds.
	 */
	private static float sMapBoundsPadding;

	private GoogleMap mMap;
	/**
	 * Maps each stop marker to its Stop. The overlay marker is never a key.
	 */
	private HashMap<Marker, Stop> mMarkers;
	/**
	 * The selected stop's own marker, hidden while the overlay sits at its place. It is null when
	 * no stop is selected.
	 */
	private Marker mHiddenMarker;
	/**
	 * Overlay marker that shows the info window. It is reused across selections until the map is
	 * cleared.
	 */
	private Marker mSelectedMarker;
	private Route mRoute;
	private Trip mTrip;
	/**
	 * Hue in degrees taken from the route colour. Every marker uses it.
	 */
	private float mMarkerHue;
	/**
	 * Id of the selected stop, or -1 if none is selected.
	 */
	private int mSelectedStop;
	/**
	 * Set in onPreExecute and cleared when the task finishes or is cancelled. While it is set,
	 * onMapReady does not start a second load.
	 */
	private AsyncTask mTask;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		cancelTask();
		super.onConfigurationChanged(newConfig);
	}

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMyLocationEnabled(true);
        // Default center (Toulouse) and zoom level
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(43.603516, 1.442934), 12.0f));
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);

        // Loads only if a trip was already delivered and no load is pending.
        if (mRoute != null && mTrip != null && mTask == null) {
            new LoadShapesTask().execute();
        }
    }

	@Override
	public void onMapClick(LatLng point) {
		// Reached from a tap and from onPostExecute, which passes null. The point is never read.
		if (mSelectedMarker != null) {
			mSelectedMarker.remove();
			mSelectedMarker = null;
		}

        if (mHiddenMarker != null) {
            mHiddenMarker.setVisible(true);
            Stop stop = mMarkers.get(mHiddenMarker);
            stop.selected = false;
            stop.removeUpdates();
            mHiddenMarker = null;
        }

		for (Marker marker : mMarkers.keySet()) {
			marker.setAlpha(1.0f);
		}

		mSelectedStop = -1;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Tapping the overlay or the hidden marker keeps the current selection. Returning false
		// lets the map run its default marker-tap behaviour.
		if (!marker.equals(mHiddenMarker) && !marker.equals(mSelectedMarker)) {
			selectMarker(marker);
		}

		return false;
	}

	@Override
	public void onNextDeparturesChanged(Stop stop, ArrayList<StopDeparture> nextDepartures) {
		long now = new Date().getTime();
		// Updates count only while a stop is selected. Departures for any other stop are ignored
		// by the identity check below.
		if (mHiddenMarker != null && mSelectedMarker != null) {
			Stop selectedStop = mMarkers.get(mHiddenMarker);
			if (selectedStop != stop) {
				return;
			}
			
			if (nextDepartures.isEmpty()) {
				mSelectedMarker.setSnippet(getString(R.string.no_data_text));
			} else {
                StopDeparture nextDeparture = nextDepartures.get(0);

                // The no-more-departure marker is checked before the departure type.
                if (nextDeparture.time == StopDeparture.NO_MORE_DEPARTURE) {
					mSelectedMarker.setSnippet(getString(R.string.no_departure_short));
				} else if (nextDeparture.type == StopDeparture.TYPE_FREQUENCY) {
					// Frequency-based departure: time holds the interval
					long frequencyInMinutes = nextDeparture.time / 60_000L;
					// For example, a time of 600000 ms shows 10 minutes. Integer division drops
					// the rest, so 90000 ms shows 1.
					mSelectedMarker.setSnippet(getString(R.string.frequency_short, frequencyInMinutes));
				} else {
					// Shows a span relative to now followed by the clock time of the departure.
					String timeSpan = TimeUtils.getRelativeTimeSpanString(nextDeparture.time, now);
					String time = DateUtils.formatDateTime(getContext(), nextDeparture.time, DateUtils.FORMAT_SHOW_TIME);
					mSelectedMarker.setSnippet(getString(R.string.time, timeSpan, time));
				}
			}
			
			// Shown again so that the open info window displays the new snippet.
			mSelectedMarker.showInfoWindow();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// For example, at a display density of 2.0 this gives 100 pixels.
		sMapBoundsPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
		        .getDisplayMetrics());

		if (savedInstanceState != null) {
            mSelectedStop = savedInstanceState.getInt(BUNDLE_STOP, -1);
		} else {
			mSelectedStop = -1;
		}
		mMarkers = new HashMap<>();
		mHiddenMarker = null;
		mSelectedMarker = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.map, container, false);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later, once the map is ready.
        mapFragment.getMapAsync(this);
    }

    @Override
	public void onPause() {
		stopTrackerUpdates();
		super.onPause();
	}

    @Override
	public void onResume() {
		super.onResume();
		startTrackerUpdates();
	}

    @Override
	public void onStop() {
		cancelTask();
		super.onStop();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(BUNDLE_STOP, mSelectedStop);
	}

	@Override
	public void onTripSelected(Route route, Trip trip) {
		stopTrackerUpdates();
		
		mRoute = route;
		mTrip = trip;
		
		float[] hsv = new float[3];
		// For example, a pure red colour gives hue 0 and a pure blue one gives hue 240.
		Color.colorToHSV(mRoute.color, hsv);
		mMarkerHue = hsv[0];

		// The load starts only while the fragment is visible.
		if (isVisible()) {
            new LoadShapesTask().execute();
        }
	}

	private void cancelTask() {
		// Only a task already running is cancelled. It never reaches onPostExecute, so it is
		// dropped here for onMapReady to load again.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
			mTask = null;
		}
	}
	
	private void startTrackerUpdates() {
		if (mHiddenMarker != null) {
            Stop stop = mMarkers.get(mHiddenMarker);
            stop.requestUpdates(this);
		}
	}

	private void stopTrackerUpdates() {
		if (mHiddenMarker != null) {
            Stop stop = mMarkers.get(mHiddenMarker);
            // Updates are removed only while the stop is still flagged selected.
            if (stop.selected) {
                stop.removeUpdates();
            }
		}
	}
	
	private void drawShapes() {
		// Stops the tracker of the current selection before its marker is dropped.
		stopTrackerUpdates();
		
		if (mMap != null) {
			// clear() removes every marker, including the overlay, so the markers' stops and both
			// marker references are reset below.
			mMap.clear();
			mMarkers.clear();
			mHiddenMarker = null;
			mSelectedMarker = null;
			
			// A bounds builder with no points cannot be built, so the polyline and camera move
			// need at least one shape point.
			if (!mTrip.shapes.isEmpty()) {
				PolylineOptions polylineOpts = new PolylineOptions();
				LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

				for (Shape shape : mTrip.shapes) {
					LatLng latlng = new LatLng(shape.lat, shape.lon);
					polylineOpts.add(latlng);
					boundsBuilder.include(latlng);
				}

				polylineOpts.width(getResources().getDimension(R.dimen.polyline_width));
				polylineOpts.color(mRoute.color);
				
				mMap.addPolyline(polylineOpts);
				mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
				        (int) sMapBoundsPadding));
			}
			
			if (!mTrip.stops.isEmpty()) {
				for (Stop stop : mTrip.stops) {
					LatLng latlng = new LatLng(stop.lat, stop.lon);
					MarkerOptions markerOpts = new MarkerOptions();
					markerOpts.position(latlng);
					markerOpts.title(stop.name);
					markerOpts.icon(BitmapDescriptorFactory.defaultMarker(mMarkerHue));
					Marker marker = mMap.addMarker(markerOpts);
                    // Keeps any tracker the stop already has, so a redraw does not replace it.
                    if (stop.tracker == null) {
                        stop.tracker = new StopTracker(getActivity(), stop, mRoute, mTrip);
                    }
                    mMarkers.put(marker, stop);
				}
				
				// Selects again the stop whose id was kept, for instance after a restore. Each
				// entry with a matching id is selected in turn.
				if (mSelectedStop > -1) {
					for (Map.Entry<Marker, Stop> entry : mMarkers.entrySet()) {
						if (entry.getValue().id == mSelectedStop) {
							selectMarker(entry.getKey());
						}
					}
				}
			}
		}
	}
	
	private void selectMarker(Marker marker) {
		// Dims every stop marker to 0.3 alpha so the overlay stands out. onMapClick sets them back
		// to full opacity.
		for (Marker m : mMarkers.keySet()) {
			m.setAlpha(0.3f);
		}
		
		marker.setVisible(false);

		if (mSelectedMarker == null) {
			MarkerOptions markerOpts = new MarkerOptions();
			markerOpts.position(marker.getPosition());
			markerOpts.title(marker.getTitle());
			// The snippet reads "loading" until the first departure update rewrites it.
			markerOpts.snippet(getString(R.string.loading));
			markerOpts.icon(BitmapDescriptorFactory.defaultMarker(mMarkerHue));
			mSelectedMarker = mMap.addMarker(markerOpts);
		} else {
			mSelectedMarker.setPosition(marker.getPosition());
			mSelectedMarker.setTitle(marker.getTitle());
			mSelectedMarker.setSnippet(getString(R.string.loading));
			mSelectedMarker.setVisible(true);
		}
		mSelectedMarker.showInfoWindow();
		
		// The previously hidden marker is shown again before the new one takes its place.
		if (mHiddenMarker != null) {
			mHiddenMarker.setVisible(true);
			// The stop selected before stops its updates.
			Stop previous = mMarkers.get(mHiddenMarker);
			previous.selected = false;
			previous.removeUpdates();
		}
		
		mHiddenMarker = marker;
        Stop stop = mMarkers.get(mHiddenMarker);
        stop.selected = true;
        stop.requestUpdates(this);
		// Kept so the selection survives a redraw and is saved with the instance state.
		mSelectedStop = stop.id;
	}

	class LoadShapesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (mRoute != null && mTrip != null) {
				DBHelper dbHelper = DBHelper.getInstance(getContext());
				StopDAO stopDao = new StopDAO(dbHelper);
				ShapeDAO shapeDao = new ShapeDAO(dbHelper);

				// Stops and shapes are read from the database only when the trip has none loaded.
				// A tracker is still created for every stop on each load.
				if (mTrip.stops.isEmpty()) {
					mTrip.stops = stopDao.loadByTrip(mTrip);
				}				
				for (Stop stop : mTrip.stops) {
                    stop.tracker = new StopTracker(getActivity(), stop, mRoute, mTrip);
				}
				if (mTrip.shapes.isEmpty()) {
					mTrip.shapes = shapeDao.loadByTrip(mTrip);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A task cancelled by cancelTask skips the redraw and leaves mTask unchanged here.
			if (!isCancelled()) {
				// Clears any selection first, before the map is redrawn. A stop saved before a
				// restore, with no marker selected yet, is selected again by drawShapes.
				int selectedStop = mHiddenMarker == null ? mSelectedStop : -1;
				// For example, after a restore with mSelectedStop 42 and no marker selected, 42
				// survives this reset and drawShapes selects that stop again. If a marker was
				// selected, -1 is kept and the new trip starts with no stop selected.
				onMapClick(null);
				mSelectedStop = selectedStop;
				drawShapes();
				mTask = null;
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so mTask is set before any later
			// onMapReady checks it.
			mTask = this;
		}
	}
}

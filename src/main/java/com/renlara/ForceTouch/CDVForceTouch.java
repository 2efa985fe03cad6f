/*
 * Keeps a shared map of the WebView's current touch pointers, keyed by pointer id. Each entry is a
 * JSON object holding the position in density-independent units, a tap count, a timestamp in
 * seconds, the pressure and a radius estimate. The touch listener installed in pluginInitialize
 * updates the map for each gesture phase and then hands the event on to the WebView. JavaScript
 * reads a snapshot through execute("getForceTouchData"), which also refreshes the timestamps of
 * entries that are unchanged since the previous read. Both maps are static and are only created in
 * pluginInitialize, so they must exist before any touch or call arrives.
 */
package com.renlara.ForceTouch;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class CDVForceTouch extends CordovaPlugin {

	// -------------------------------------------------------------------------
	// Private
	// -------------------------------------------------------------------------

	protected final static String LOGTAG = "ForceTouch";

	/**
	 * Maximum time between two taps on the same point for them to be counted
	 * as consecutive taps.
	 */
	private final static int DOUBLETAP_MSEC = 300;

	/**
	 * Every response reports this value as it is, and nothing in this class changes it.
	 */
	private String forceCapability = "1";

	/**
	 * One set of tap-tracking state is shared by all pointers and carried from one getTapCount
	 * call to the next.
	 */
	private int tapCount = 0;
	private long startMillis = 0;
	private double posx = 0, posy = 0;
	private double screenDensity = 0;

	/** Holds back the latest force touch data information */
	static Map<String, JSONObject> ForceTouchPoints;
	/**
	 * Maps each pointer id to the timestamp text that execute last returned for it. Entries are
	 * never removed here.
	 */
	static Map<String, String> TimestampHistory;

	/**
	 * Initialize object
	 */
	@Override
	protected void pluginInitialize() {

		LOG.i(LOGTAG, "CDVForceTouch init");
		super.pluginInitialize();

		// Any existing maps are replaced with empty ones, not merged.
		ForceTouchPoints = new HashMap<String, JSONObject>();
		TimestampHistory = new HashMap<String, String>();

		DisplayMetrics metrics = new DisplayMetrics();
		cordova.getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		// Raw coordinates are divided by this scale factor, so x=300 px at density 2.0 is stored
		// as 150.
		screenDensity = metrics.density;

		// Every branch returns the WebView's own onTouchEvent result, so the page still receives
		// the touch after the map is updated.
		webView.getView().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					LOG.d(LOGTAG, "Action was DOWN");
					setForceTouchData(event);
					return webView.getView().onTouchEvent(event);

				case MotionEvent.ACTION_MOVE:
					LOG.d(LOGTAG, "Action was MOVE");
					moveForceTouchData(event);
					return webView.getView().onTouchEvent(event);

				case MotionEvent.ACTION_UP:
					LOG.d(LOGTAG, "Action was UP");
					cleanForceTouchData();
					return webView.getView().onTouchEvent(event);

				case MotionEvent.ACTION_CANCEL:
					LOG.d(LOGTAG, "Action was CANCEL");
					cleanForceTouchData();
					return webView.getView().onTouchEvent(event);

				case MotionEvent.ACTION_OUTSIDE:
					LOG.d(LOGTAG,
							"Movement occurred outside bounds of current screen element");
					// Removes only the pointer at the action index, not the whole map.
					removePoint(event);
					return webView.getView().onTouchEvent(event);

				case MotionEvent.ACTION_POINTER_DOWN:
					LOG.d(LOGTAG, "Action was POINTER DOWN");
					// Passing true makes the new pointer get a freshly computed tap count.
					addForceTouchData(event, true);
					return webView.getView().onTouchEvent(event);

				case MotionEvent.ACTION_POINTER_UP:
					LOG.d(LOGTAG, "Action was POINTER UP");
					removePoint(event);
					return webView.getView().onTouchEvent(event);

				default:
					return webView.getView().onTouchEvent(event);

				}
			}

		});

	}

	// -------------------------------------------------------------------------
	// PLUGIN API
	// -------------------------------------------------------------------------

	@Override
	public synchronized boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		if ("getForceTouchData".equals(action)) {
			JSONArray touches;
			int i = 0;

			touches = new JSONArray();
			for (Map.Entry<String, JSONObject> touchpoint : ForceTouchPoints
					.entrySet()) {
				JSONObject aux = touchpoint.getValue();

				// Refresh the timestamp of points that were not updated since the last call
				if (TimestampHistory.get(aux.getString("id")) != null
						&& (aux.getString("timestamp")).equals(TimestampHistory
								.get(aux.getString("id"))))
					aux.put("timestamp", SystemClock.uptimeMillis() / 1000d);
				
				// The stored text is the timestamp being returned. If a point has not moved before
				// the next call, the texts match and that point gets a new uptime-based timestamp.
				// The comparison is on the string form of the double.
				TimestampHistory.put(aux.getString("id"),
						aux.getString("timestamp"));

				// Entries come out in HashMap iteration order, not sorted by pointer id.
				touches.put(i++, aux);
			}

			JSONObject ret = new JSONObject();
			ret.put("forceTouchCapability", forceCapability);
			ret.put("touches", touches); 

			callbackContext.success(ret);

			return true;
		}

		// Cordova treats a false return as an unknown action.
		return false;
	}

	// -------------------------------------------------------------------------
	// Private
	// -------------------------------------------------------------------------

	private synchronized void setForceTouchData(MotionEvent event) {
		int id;
		// On ACTION_DOWN an entry is built for every pointer present in the event.
		int tamano = event.getPointerCount();

		// Capture touch points
		for (int j = 0; j < tamano; j++) {
			JSONObject aux = new JSONObject();
			JSONObject pos = new JSONObject();
			id = event.getPointerId(j);

			try {
				aux.put("id", id);

				pos.put("x", event.getX(j) / screenDensity);
				pos.put("y", event.getY(j) / screenDensity);
				aux.put("position", pos);

				aux.put("tapCount", getTapCount(event, j));
				// Event time uses the uptime clock in milliseconds. Dividing by 1000 gives seconds
				// on the same base as the refresh in execute.
				aux.put("timestamp", event.getEventTime() / 1000d);
				aux.put("force", (double) event.getPressure(j));
				// getSize is normally between 0 and 1, giving a radius between 18 and 82. For
				// example, a size of 0.25 gives 18 + 16 = 34.
				aux.put("majorRadius", 18 + (64 * event.getSize(j)));
				aux.put("majorRadiusTolerance", 6.4);

			} catch (JSONException ex) {
				LOG.e(LOGTAG, ex.getMessage());
			}
			// The entry is stored even if one of the puts above failed, so it may be partly
			// filled.
			ForceTouchPoints.put("" + id, aux);
		}
		
	}
	private synchronized void addForceTouchData(MotionEvent event, boolean new_point) {
		int j = event.getActionIndex();
		int id = event.getPointerId(j);
		JSONObject aux = new JSONObject();
		JSONObject pos = new JSONObject();

		try {
			aux.put("id", id);

			pos.put("x", event.getX(j) / screenDensity);
			pos.put("y", event.getY(j) / screenDensity);
			aux.put("position", pos);

			// When new_point is false, the tap count is copied from the entry already stored under
			// this id.
			if (new_point) 
				aux.put("tapCount", getTapCount(event, j));
			else 
				aux.put(
					"tapCount",
					ForceTouchPoints.get(""
							+ aux.getInt("id")).get("tapCount"));
			aux.put("timestamp", event.getEventTime() / 1000d);
			aux.put("force", (double) event.getPressure(j));
			aux.put("majorRadius", 18 + (64 * event.getSize(j)));
			aux.put("majorRadiusTolerance", 6.4);

		} catch (JSONException ex) {
			LOG.e(LOGTAG, ex.getMessage());
		}
				
		ForceTouchPoints.put("" + id, aux);

	}


	/**
	 * Starts a new count of 1 if more than 300 ms of wall-clock time passed since the previous
	 * call, or if x moved more than 6 units. Otherwise the count goes up by one. Taps at 0, 200
	 * and 450 ms at the same x give 1, 2, 3, because each call resets the reference time. The y
	 * position is stored but never compared.
	 */
	private int getTapCount(MotionEvent event, int j) {

		// get tap count
		long msec = System.currentTimeMillis();
		if (msec - startMillis > DOUBLETAP_MSEC) {
			tapCount = 1;
		} else if (Math.abs(posx - (event.getX(j) / screenDensity)) > 3 * 2) {
			tapCount = 1;
		} else {
			tapCount = tapCount + 1;
		}
		posx = event.getX(j) / screenDensity;
		posy = event.getY(j) / screenDensity;
		startMillis = msec;
		return tapCount;
	}

	private synchronized void moveForceTouchData(MotionEvent event) {
		
		int tamano = event.getPointerCount(); 

		// Capture touch points
		for (int i = 0; i < tamano; i++) {
		
			// A batch with no history cannot be compared, so it is always applied. Otherwise a
			// pointer is updated only if it differs from its last historical sample.
			if ( checkIfPointChanged(event, i) 
					|| event.getHistorySize() < 1)
			{
				JSONObject pos = new JSONObject();
				int id = event.getPointerId(i);
				// The stored entry is changed in place, so its id and tapCount are kept.
				JSONObject auxh = ForceTouchPoints.get(""
						+ id);
	
				try {
					pos.put("x", event.getX(i) / screenDensity);
					pos.put("y", event.getY(i) / screenDensity);
					auxh.put("position", pos);
	
					auxh.put("timestamp",
							event.getEventTime() / 1000d);
					auxh.put("force", (double) event.getPressure(i));
					auxh.put("majorRadius", 18 + (64 * event.getSize(i)));
					auxh.put("majorRadiusTolerance", 6.4);
	
				} catch (JSONException ex) {
					LOG.e(LOGTAG, ex.getMessage());
				}
	
				
				ForceTouchPoints.put("" + id, auxh);
			}
		} 
	}

	/**
	 * True only when the batch holds at least one historical sample and the current position,
	 * pressure or touch axes differ from the last one.
	 */
	private boolean checkIfPointChanged(MotionEvent event, int index) {
		
		// The latest historical sample sits at index getHistorySize() - 1.
		if(event.getHistorySize()>0){
			int last = event.getHistorySize() - 1; 
			if (event.getX(index) != event.getHistoricalX(index, last)
			 || event.getY(index) != event.getHistoricalY(index, last)
			 || event.getPressure(index) != event.getHistoricalPressure(index, last) 
			 || event.getTouchMajor(index) != event.getHistoricalTouchMajor(index, last)
			 || event.getTouchMinor(index) != event.getHistoricalTouchMinor(index, last)
			) {
				return true;
			}
			
			return false;
		}
		
		return false;
	}

	private synchronized void cleanForceTouchData() {
		// Drops every pointer on UP or CANCEL, while TimestampHistory keeps its old entries.
		ForceTouchPoints = new HashMap<String, JSONObject>();
	}

	private synchronized void removePoint(MotionEvent event) {
		// The action index tells which pointer left, so the other pointers stay in the map.
		int index_up = event.getActionIndex();
		ForceTouchPoints.remove("" + event.getPointerId(index_up));
		
	}

}

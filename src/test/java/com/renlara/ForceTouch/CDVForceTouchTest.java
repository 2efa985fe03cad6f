/*
 * Boots a Cordova web view from the plugin entries in plugin.xml under Robolectric, feeds
 * synthetic MotionEvents to its view, and reads the ForceTouch plugin's getForceTouchData answer
 * back from the native-to-JS queue as JSON. startCordova runs before every test and rebuilds all
 * three fields, so no touch state carries over between tests. Events are stamped with the shadowed
 * uptime, so ShadowSystemClock.advanceBy sets their times, while tap spaces taps with real sleeps.
 * Positions are checked in dp, which is half the pixel values given.
 */
package com.renlara.ForceTouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.xmlpull.v1.XmlPullParser;

/** Starts the plugin in Cordova's own host, as CordovaActivity does, on a density-2 screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class CDVForceTouchTest {

	/**
	 * Used by exec to call the plugin the same way the page's bridge would.
	 */
	private PluginManager pluginManager;
	/**
	 * Holds the encoded answers that exec pops off after each call.
	 */
	private NativeToJsMessageQueue queue;
	/**
	 * All touches go to this view, the engine's view, which is where the plugin has to pick them
	 * up.
	 */
	private View view;

	@Before
	public void startCordova() throws Exception {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
		ConfigXmlParser parser = new ConfigXmlParser();
		XmlPullParser xml = Xml.newPullParser();
		// plugin.xml is resolved against the working directory, so the tests must run from the
		// folder that contains it.
		xml.setInput(new FileReader("plugin.xml"));
		parser.parse(xml);
		CordovaPreferences prefs = parser.getPreferences();
		prefs.set("ResolveServiceWorkerRequests", false);

		CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
		CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, prefs));
		// init must come before getPluginManager and onCordovaInit, because that is the order in
		// which the manager is built and then handed to the Cordova interface.
		webView.init(cordova, parser.getPluginEntries(), prefs);
		pluginManager = webView.getPluginManager();
		cordova.onCordovaInit(pluginManager);
		view = webView.getView();

		// The web view exposes no getter for this queue, so reflection reads its private field to
		// let answers be popped directly.
		Field field = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
		field.setAccessible(true);
		queue = (NativeToJsMessageQueue) field.get(webView);
		// The mode is set before any exec, so every test reads its answers through the same bridge
		// mode.
		queue.setBridgeMode(0);
	}

	/**
	 * Fixed pressure 0.5 and size 0.25 for every finger; the 0.5 comes back as force, and the
	 * radius asserts rest on this 0.25.
	 */
	private static PointerCoords coords(float x, float y) {
		PointerCoords coords = new PointerCoords();
		coords.x = x;
		coords.y = y;
		coords.pressure = 0.5f;
		coords.size = 0.25f;
		return coords;
	}

	/** An event at the current uptime; each finger is {id, x px, y px}. */
	private static MotionEvent event(int action, float[]... fingers) {
		PointerProperties[] properties = new PointerProperties[fingers.length];
		PointerCoords[] coords = new PointerCoords[fingers.length];
		for (int i = 0; i < fingers.length; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = (int) fingers[i][0];
			coords[i] = coords(fingers[i][1], fingers[i][2]);
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both the current uptime; the 1, 1 give x and y precision,
		// and all flags, meta state and source are zero.
		return MotionEvent.obtain(now, now, action, fingers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void touch(int action, float[]... fingers) {
		view.dispatchTouchEvent(event(action, fingers));
	}

	private static float[] finger(int id, float x, float y) {
		return new float[] { id, x, y };
	}

	private static int pointer(int action, int index) {
		// Shift binds tighter than or, so the index goes into the high byte: POINTER_DOWN with
		// index 1 gives 5 | 1 << 8 = 261.
		return action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	}

	private String exec(String action) {
		pluginManager.exec("ForceTouch", action, "cb", "[]");
		// Each call leaves one encoded message in the queue, which popAndEncode removes, so
		// answers never pile up between calls.
		return queue.popAndEncode(false);
	}

	private JSONObject answer() throws Exception {
		String message = exec("getForceTouchData");
		// The encoded message starts with a status prefix before the JSON payload, so parsing
		// begins at the first brace.
		return new JSONObject(message.substring(message.indexOf('{')));
	}

	private JSONArray touches() throws Exception {
		return answer().getJSONArray("touches");
	}

	/**
	 * A TreeSet sorts the ids, so the result compares as text such as "[0, 1, 2]" whatever order
	 * the plugin lists them in.
	 */
	private String ids() throws Exception {
		JSONArray touches = touches();
		TreeSet<Integer> ids = new TreeSet<Integer>();
		for (int i = 0; i < touches.length(); i++)
			ids.add(touches.getJSONObject(i).getInt("id"));
		return ids.toString();
	}

	/** Taps one finger down and up after the given wall-clock time, and answers its tap count. */
	private int tap(float x, float y, long afterMillis) throws Exception {
		// A real sleep, since the ShadowSystemClock advances used elsewhere do not move this
		// wall-clock gap between taps.
		Thread.sleep(afterMillis);
		touch(MotionEvent.ACTION_DOWN, finger(0, x, y));
		// The count is read while the finger is still down, before the up event.
		int count = touches().getJSONObject(0).getInt("tapCount");
		touch(MotionEvent.ACTION_UP, finger(0, x, y));
		return count;
	}

	private static JSONObject byId(JSONArray touches, int id) throws Exception {
		for (int i = 0; i < touches.length(); i++)
			if (touches.getJSONObject(i).getInt("id") == id)
				return touches.getJSONObject(i);
		throw new AssertionError("no touch " + id + " in " + touches);
	}

	@Test
	public void cordovaStartsThePluginAndATouchOnTheWebViewIsReadInDp() throws Exception {
		touch(MotionEvent.ACTION_DOWN, finger(0, 300, 400));

		JSONObject position = touches().getJSONObject(0).getJSONObject("position");
		// xhdpi means density 2, so 300 by 400 px reads as 150 by 200 dp.
		assertEquals(150, position.getDouble("x"), 1e-6);
		assertEquals(200, position.getDouble("y"), 1e-6);
	}

	@Test
	public void aMoveWithOneHistoricalSampleUpdatesOnlyTheFingerThatMoved() throws Exception {
		touch(MotionEvent.ACTION_DOWN, finger(0, 300, 400));
		touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), finger(0, 300, 400), finger(1, 100, 60));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		MotionEvent move = event(MotionEvent.ACTION_MOVE, finger(0, 300, 400), finger(1, 100, 60));
		// addBatch turns the original sample into history and makes (420, 510) current, which
		// reads as 210 by 255 dp; finger 1 stays at (100, 60).
		move.addBatch(SystemClock.uptimeMillis(), new PointerCoords[] { coords(420, 510), coords(100, 60) }, 0);
		view.dispatchTouchEvent(move);

		JSONArray touches = touches();
		JSONObject moved = byId(touches, 0);
		assertEquals(210, moved.getJSONObject("position").getDouble("x"), 1e-6);
		assertEquals(255, moved.getJSONObject("position").getDouble("y"), 1e-6);
		// The unmoved finger keeps the timestamp of its pointer-down, one shadowed second before
		// the move.
		assertEquals(moved.getDouble("timestamp") - 1, byId(touches, 1).getDouble("timestamp"), 1e-3);
	}

	@Test
	public void eachFingerIsAnsweredWithItsDataAndAnUnknownActionIsRefused() throws Exception {
		touch(MotionEvent.ACTION_DOWN, finger(0, 300, 400));
		touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), finger(0, 300, 400), finger(1, 100, 60));
		// Timestamps are uptime in seconds, so the expected value comes from the same shadow
		// clock.
		double seconds = SystemClock.uptimeMillis() / 1000.0;

		JSONObject answer = answer();
		assertEquals("1", answer.getString("forceTouchCapability"));
		assertEquals(2, answer.getJSONArray("touches").length());
		JSONObject second = byId(answer.getJSONArray("touches"), 1);
		// Finger 1 went down at 100 by 60 px, which reads as 50 by 30 dp.
		assertEquals(50, second.getJSONObject("position").getDouble("x"), 1e-6);
		assertEquals(30, second.getJSONObject("position").getDouble("y"), 1e-6);
		assertEquals(1, second.getInt("tapCount"));
		assertEquals(seconds, second.getDouble("timestamp"), 1e-3);
		assertEquals(0.5, second.getDouble("force"), 1e-6);
		assertEquals(34, second.getDouble("majorRadius"), 1e-6);
		assertEquals(6.4, second.getDouble("majorRadiusTolerance"), 1e-6);

		// With no new event, the same finger's timestamp still reads two seconds later once the
		// clock moves two seconds.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		assertEquals(seconds + 2, byId(touches(), 1).getDouble("timestamp"), 1e-3);
		// A misspelled action name has to come back as the failure message, not as data.
		assertTrue(exec("getForceTouchDta").contains("F07 cb sInvalid action"));
	}

	@Test
	public void thePageReadsTheTouchesFromItsOwnThreadWhileFingersComeAndGo() throws Exception {
		AtomicBoolean touching = new AtomicBoolean(true);
		// A second thread calls exec in a loop while the test thread dispatches touches, so reads
		// overlap changes to the finger list.
		FutureTask<String> page = new FutureTask<String>(() -> {
			while (touching.get()) {
				String message = exec("getForceTouchData");
				// Any answer that is not the success form ends the loop and returns the message,
				// which then fails assertNull.
				if (!message.contains(" S01 "))
					return message;
			}
			return null;
		});
		new Thread(page).start();
		// Up to 2000 rounds of down, second down, move and up, ending early once the reader has
		// stopped.
		for (int i = 0; i < 2000 && !page.isDone(); i++) {
			touch(MotionEvent.ACTION_DOWN, finger(0, 300, 400));
			touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), finger(0, 300, 400), finger(1, 100, 60));
			touch(MotionEvent.ACTION_MOVE, finger(0, 310, 400), finger(1, 110, 60));
			touch(MotionEvent.ACTION_UP, finger(0, 310, 400));
		}
		touching.set(false);
		assertNull(page.get());
	}

	@Test
	public void fingersAreAddedMovedAndDroppedAsTheyComeAndGo() throws Exception {
		touch(MotionEvent.ACTION_DOWN, finger(0, 300, 400));
		touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), finger(0, 300, 400), finger(1, 100, 60));
		touch(MotionEvent.ACTION_MOVE, finger(0, 300, 400), finger(1, 200, 100));
		assertEquals(100, byId(touches(), 1).getJSONObject("position").getDouble("x"), 1e-6);
		touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 2), finger(0, 300, 400), finger(1, 200, 100), finger(2, 10, 10));
		assertEquals("[0, 1, 2]", ids());
		touch(pointer(MotionEvent.ACTION_POINTER_UP, 0), finger(0, 300, 400), finger(1, 200, 100), finger(2, 10, 10));
		assertEquals("[1, 2]", ids());
		// The OUTSIDE event drops finger 1, the pointer at index 0, and leaves only finger 2.
		touch(MotionEvent.ACTION_OUTSIDE, finger(1, 200, 100), finger(2, 10, 10));
		assertEquals("[2]", ids());
		touch(MotionEvent.ACTION_UP, finger(2, 10, 10));
		assertEquals("[]", ids());

		touch(MotionEvent.ACTION_DOWN, finger(0, 300, 400));
		touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), finger(0, 300, 400), finger(1, 100, 60));
		// CANCEL drops every finger at once, not just one pointer.
		touch(MotionEvent.ACTION_CANCEL, finger(0, 300, 400), finger(1, 100, 60));
		assertEquals("[]", ids());
	}

	@Test
	public void aTapWithin300msAnd6dpAcrossOfTheLastCountsUp() throws Exception {
		assertEquals(1, tap(200, 100, 0));
		// 10 px across is 5 dp, within range, so it counts up even though y jumps by 600 px.
		assertEquals(2, tap(210, 700, 0));
		// 14 px across is 7 dp, past the 6 dp limit, so the count restarts at 1.
		assertEquals(1, tap(224, 700, 0));
		// Same spot, but a 400 ms sleep is past 300 ms, so the count restarts at 1.
		assertEquals(1, tap(224, 700, 400));
	}
}

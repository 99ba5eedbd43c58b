/*
 * Exercises the map screens against TestSupport's server: how each screen is reached from a list
 * row or the menu, the markers and icons it draws, the info window, the camera, zoom, map-type,
 * my-location and call buttons, POI markers, polling and geocoding. Helpers reach a screen through
 * MainActivity's lists, read the GoogleMap through the screen's MapFragment, look up markers by
 * plate, title or history point, and tap the map view at a marker's projected screen point.
 * FixedGeocoder answers every test's address lookups through static fields, which @After resets
 * along with MainActivity.myLocation.
 */
package com.ts.track;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The live map (TrackMap2Activity), the history route map (HistoryMapActivity) and the
 * three older map screens, on the plain Google Maps stand-in of stubs/gms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapScreensTest.FixedGeocoder.class)
public class MapScreensTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * The Robolectric application, used for preferences, permissions, the location service and the
     * activities started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStatics() {
        // These statics outlive a test, so they are reset to keep one test's address or location
        // out of the next.
        FixedGeocoder.addresses = Collections.emptyList();
        MainActivity.myLocation = null;
    }

    @Test
    public void listRowOpensLiveMapWithEveryVehicleAndTheChosenOnesWindow() throws JSONException {
        TrackMap2Activity map = openLiveMap(0);   // row 0: 1KT-5521

        // Markers are keyed by the plate_no of their JSON row, so six keys means six distinct
        // vehicles in the server's reply.
        Map<String, Marker> byPlate = byPlate(map.markers);
        assertEquals(6, byPlate.size());
        assertEquals(R.drawable.green_e, byPlate.get("1KT-5521").getIconResourceId());    // running, heading 90
        assertEquals(R.drawable.yellow_n, byPlate.get("2KK-7788").getIconResourceId());   // engine on, stopped
        assertEquals(R.drawable.red_park, byPlate.get("3NG-4410").getIconResourceId());   // parked
        assertEquals(R.drawable.gpsv, byPlate.get("70-1234").getIconResourceId());        // gps "V"
        assertEquals(R.drawable.loss, byPlate.get("70-5678").getIconResourceId());        // 95 minutes old
        assertEquals(R.drawable.green_wn, byPlate.get("71-0099").getIconResourceId());    // running, heading 315
        assertPosition(13.2844, 100.9256, byPlate.get("71-0099").getPosition());

        // Only the chosen vehicle's window is open, and the camera is on it.
        for (Map.Entry<String, Marker> e : byPlate.entrySet()) {
            // The plate is the assertion message, and the window must be open for 1KT-5521 only,
            // closed for the other five.
            assertEquals(e.getKey(), e.getKey().equals("1KT-5521"), e.getValue().isInfoWindowShown());
        }
        // The time is checked by its pattern, two-digit fields, rather than by a fixed value.
        assertTrue(text(map, R.id.tv_time).matches(": \\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(": 1KT-5521", text(map, R.id.tv_plate_no));
        assertEquals(": 13.6739, 100.50599", text(map, R.id.tv_latlng));
        assertEquals(": 62", text(map, R.id.tv_speed));
        assertEquals(": Somchai Jaidee", text(map, R.id.tv_driver_name));
        assertEquals(": 081-234-5678", text(map, R.id.tv_driver_phone));
        assertEquals(": 12345678901234", text(map, R.id.tv_license));
        // The camera centres on the chosen vehicle at zoom 15.
        assertCamera(map, 13.6739, 100.50599, 15f);
        assertNull("POIs are off by default", map.pois);
    }

    @Test
    public void liveMapRedrawsFromTheServerEverySyncIntervalWhileInFront() throws JSONException {
        // The sync interval is stored as a string, and commit writes it before the screens open
        // and read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_SYNC_FREQUENCY", "30").commit();
        ActivityController<MainActivity> main = TestSupport.loginAndOpenMain();
        Intent row = liveMapIntent(main.get(), 3);   // 70-1234
        main.pause().stop();   // the list's own timer stops while the map is in front
        ActivityController<TrackMap2Activity> screen = Robolectric.buildActivity(TrackMap2Activity.class, row).setup();
        TrackMap2Activity map = screen.get();
        // Idling runs the map callback and the first draw before the first markers map is taken as
        // the baseline.
        shadowOf(Looper.getMainLooper()).idle();
        HashMap<Marker, JSONObject> first = map.markers;

        idleFor(Duration.ofSeconds(29));
        // Each poll replaces the markers map, so reference equality shows that no poll happened in
        // the first 29 seconds.
        assertTrue("no poll before the interval", first == map.markers);
        // The 30th second brings the poll; its markers are all new objects, and the followed
        // vehicle's window and camera are set again on it.
        HashMap<Marker, JSONObject> second = nextPoll(map, 1);
        assertTrue(Collections.disjoint(first.keySet(), second.keySet()));
        assertTrue(byPlate(second).get("70-1234").isInfoWindowShown());
        assertEquals(": 70-1234", text(map, R.id.tv_plate_no));
        assertCamera(map, 13.21143, 100.95459, 15f);

        // Left (a call, another app), the map stops polling; back in front, it polls again.
        screen.pause().stop();
        // 90 seconds, three intervals, pass with no poll while the map is stopped.
        idleFor(Duration.ofSeconds(90));
        assertTrue("no poll while the map is not in front", second == map.markers);
        screen.start().resume();
        // After resuming, polls come again every 30 seconds, checked twice in a row.
        nextPoll(map, 30);
        nextPoll(map, 30);
    }

    /** Lets the given seconds pass and waits for the poll they bring to be drawn. */
    private static HashMap<Marker, JSONObject> nextPoll(TrackMap2Activity map, int seconds) {
        HashMap<Marker, JSONObject> before = map.markers;
        idleFor(Duration.ofSeconds(seconds));
        // Waits for a new map holding all six vehicles, so a map still being filled is not
        // returned.
        TestSupport.waitFor(() -> map.markers != before && map.markers.size() == 6);
        return map.markers;
    }

    @Test
    public void mapTypeDialogChecksTheCurrentTypeAndSetsTheChosenOne() {
        MainActivity main = TestSupport.loginAndOpenMain().get();
        // The live map and the history map are held to the same dialog behaviour.
        assertMapTypeDialog(open(TrackMap2Activity.class, liveMapIntent(main, 0)));
        assertMapTypeDialog(open(HistoryMapActivity.class, historyMapIntent(main, 0)));
    }

    @Test
    public void zoomButtonsZoomAndAreDisabledAtTheLimits() {
        TrackMap2Activity map = openLiveMap(0);   // at zoom 15
        View in = map.findViewById(R.id.btnZoomIn);
        View out = map.findViewById(R.id.btnZoomOut);
        assertTrue(in.isEnabled() && out.isEnabled());

        // Six clicks take zoom 15 to 21, where zoom-in disables itself, and zoom-out is enabled
        // again.
        assertEquals(6, clickWhileEnabled(in));
        assertEquals(21f, googleMap(map).getCameraPosition().zoom, 0f);
        assertTrue(out.isEnabled());
        // Nineteen clicks take zoom 21 down to 2, the lower limit, where zoom-out disables itself.
        assertEquals(19, clickWhileEnabled(out));
        assertEquals(2f, googleMap(map).getCameraPosition().zoom, 0f);
        assertTrue(in.isEnabled());
    }

    @Test
    public void popupMapItemOpensLiveMapOnThatVehicle() {
        MainActivity main = TestSupport.loginAndOpenMain().get();
        TextView count = main.findViewById(R.id.tv_count_row);
        // A count text ending in " records" shows the list has loaded before its row is touched.
        TestSupport.waitFor(() -> count.getText().toString().endsWith(" records"));
        rowView(main.findViewById(R.id.lv_tracking), 1).findViewById(R.id.tv_popup_menu).performClick();   // 2KK-7788
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // The popup's first entry is Map, and clicking it starts the live map with the row's plate
        // and coordinates as extras.
        assertEquals("Map", items.getItemAtPosition(0).toString());
        items.performItemClick(null, 0, items.getItemIdAtPosition(0));
        Intent started = shadowOf(main).getNextStartedActivity();

        assertEquals(TrackMap2Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("2KK-7788", started.getStringExtra("plate_no"));
        assertEquals(13.7465, started.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(100.5348, started.getDoubleExtra("lng", 0), 1e-9);
    }

    @Test
    public void myLocationButtonMovesTheCameraToTheHostsLocation() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(13.7649);
        here.setLongitude(100.5383);
        here.setTime(System.currentTimeMillis());
        // The shadow LocationManager's last known GPS fix, which the screens read for the host's
        // location.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        MainActivity main = TestSupport.loginAndOpenMain().get();
        assertMyLocation(open(TrackMap2Activity.class, liveMapIntent(main, 0)));
        // The permission is taken away before the history map opens, so that screen too must ask
        // for it on opening.
        shadowOf(app).denyPermissions(FINE);
        assertMyLocation(open(HistoryMapActivity.class, historyMapIntent(main, 0)));
    }

    @Test
    public void tappingAVehicleOpensItsWindowWithTheGeocodedAddress() {
        // FixedGeocoder returns this one address for any position asked.
        FixedGeocoder.addresses = Collections.singletonList(address("Phaya Thai", "Phaya Thai Rd, Ratchathewi", "Bangkok"));
        TrackMap2Activity map = openLiveMap(0);
        View out = map.findViewById(R.id.btnZoomOut);
        for (int i = 0; i < 4; i++) out.performClick();   // zoom 11: 2KK-7788 is on screen

        Marker other = byPlate(map.markers).get("2KK-7788");
        tap(map, other.getPosition());
        // The address comes from a background lookup, so the test waits for its text to appear.
        TestSupport.waitFor(() -> text(map, R.id.tv_address).length() > 0);

        assertTrue(other.isInfoWindowShown());
        assertEquals(": 2KK-7788", text(map, R.id.tv_plate_no));
        assertEquals(": 13.7465, 100.5348", text(map, R.id.tv_latlng));
        assertEquals(": Anan Srisuk", text(map, R.id.tv_driver_name));
        // The address text is a leading space, then the feature name, address line and admin area
        // separated by spaces.
        assertEquals(" Phaya Thai Phaya Thai Rd, Ratchathewi Bangkok", text(map, R.id.tv_address));
        // The address is looked up where the tapped vehicle is.
        assertPosition(other.getPosition().latitude, other.getPosition().longitude, FixedGeocoder.asked);
    }

    @Test
    public void callButtonShowsForLongNumbersAndCallsOnceAllowed() {
        ActivityController<MainActivity> main = TestSupport.loginAndOpenMain();
        TrackMap2Activity noPhone = open(TrackMap2Activity.class, liveMapIntent(main.get(), 2));   // 3NG-4410, no phone
        // Row 2 has no phone, and the button is INVISIBLE, not GONE, so the window keeps its
        // layout.
        assertEquals(View.INVISIBLE, mapView(noPhone).findViewById(R.id.imgBtnCall).getVisibility());

        TrackMap2Activity map = open(TrackMap2Activity.class, liveMapIntent(main.get(), 0));      // 1KT-5521
        View call = mapView(map).findViewById(R.id.imgBtnCall);
        assertEquals(View.VISIBLE, call.getVisibility());
        // The last permission request is kept, to show later that a touch ending off the button
        // asks for nothing.
        ShadowActivity.PermissionsRequest before = shadowOf(map).getLastRequestedPermission();

        // A touch that ends off the button does nothing.
        View root = map.getWindow().getDecorView();
        // The button's centre in window coordinates, since the events go to the decor view, whose
        // coordinates are the window's.
        float[] at = centreInWindow(call);
        float x = at[0], y = at[1];
        dispatch(root, MotionEvent.ACTION_DOWN, x, y);
        // While the finger is down, the button shows the green phone drawable.
        assertEquals(R.drawable.ic_phone40_green, shadowOf(call.getBackground()).getCreatedFromResId());
        // The finger lifts one button height lower, outside the button, so no click follows and
        // the drawable returns to gray.
        dispatch(root, MotionEvent.ACTION_UP, x, y + call.getHeight());
        idleFor(Duration.ofMillis(200));
        assertEquals(R.drawable.ic_phone40_gray, shadowOf(call.getBackground()).getCreatedFromResId());
        assertSame(before, shadowOf(map).getLastRequestedPermission());

        // Without CALL_PHONE the touch asks for it.
        touch(root, x, y);
        ShadowActivity.PermissionsRequest asked = shadowOf(map).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
        // The request asks only for CALL_PHONE, with request code 9, and no call is started while
        // the permission is missing.
        assertEquals(9, asked.requestCode);
        assertNull(startedCall());

        // Once granted, it calls the driver's number without its hyphens.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        touch(root, x, y);
        // The number 081-234-5678 is dialled as tel:0812345678.
        assertEquals(Uri.parse("tel:0812345678"), startedCall().getData());
    }

    @Test
    public void poiMarkersComeFromTheServerWhenThePreferenceIsOn() {
        // PREF_MAP_SHOW_POI in the default preferences turns on the POI load from the server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_MAP_SHOW_POI", true).commit();
        TrackMap2Activity map = openLiveMap(0);
        // Waits for the three POIs to arrive, since they load after the map opens.
        TestSupport.waitFor(() -> map.pois != null && map.pois.size() == 3);

        Map<String, Marker> byName = byTitle(map.pois.keySet());
        assertPosition(13.7563, 100.5018, byName.get("Head Office").getPosition());
        assertPosition(13.668, 100.634, byName.get("Bang Na Warehouse").getPosition());
        assertPosition(13.0827, 100.883, byName.get("Laem Chabang Port").getPosition());
        // All three POIs share the one icon here.
        for (Marker m : byName.values()) assertEquals(R.drawable.poi_other_509, m.getIconResourceId());
        assertEquals(6, map.markers.size());   // the vehicles stay

        Marker headOffice = byName.get("Head Office");

        View out = map.findViewById(R.id.btnZoomOut);
        for (int i = 0; i < 4; i++) out.performClick();   // zoom 11: Head Office is on screen
        tap(map, headOffice.getPosition());
        assertTrue(headOffice.isInfoWindowShown());
        assertEquals(": Head Office", text(map, R.id.tv_poi_name));

        // A poll redraws the vehicles and leaves the POIs, here and on TrackMapActivity.
        assertPoiStaysAfterAPoll(map, headOffice, () -> map.markers);
        // The same intent, pointed at TrackMapActivity, checks that this screen keeps its POIs
        // across a poll too.
        Intent live = new Intent(map.getIntent()).setClass(app, TrackMapActivity.class);
        TrackMapActivity older = open(TrackMapActivity.class, live);
        TestSupport.waitFor(() -> older.pois != null && older.pois.size() == 3);
        assertPoiStaysAfterAPoll(older, byTitle(older.pois.keySet()).get("Head Office"), () -> older.markers);
    }

    private static void assertPoiStaysAfterAPoll(Activity map, Marker poi, Supplier<HashMap<Marker, JSONObject>> vehicles) {
        HashMap<Marker, JSONObject> before = vehicles.get();
        // Sixty seconds are let pass, and a new vehicle map of six marks the poll as done.
        idleFor(Duration.ofSeconds(60));
        TestSupport.waitFor(() -> vehicles.get() != before && vehicles.get().size() == 6);
        tap(map, poi.getPosition());
        // A tap on the POI after the poll must still open its window, which shows the POI markers
        // survived the redraw.
        TestSupport.waitFor(() -> poi.isInfoWindowShown() && text(map, R.id.tv_poi_name).equals(": Head Office"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anAddressFoundLateKeepsTheWindowOfThePointTappedSince() {
        Intent history = historyMapIntent(TestSupport.loginAndOpenMain().get(), 0);   // the oldest point
        for (Class<? extends Activity> screen : List.of(HistoryMapActivity.class, Maps2Activity.class)) {
            // Each background task is held from here on, so the test decides the order in which
            // the address lookups finish.
            TestSupport.holdBackgroundTasks();
            Activity map = open(screen, new Intent(history).setClass(app, screen));
            // Opening starts exactly one task.
            assertEquals(1, TestSupport.held.size());   // the oldest point's address
            // At zoom 2 the route is one spot, where the newest point lies on top.
            tap(map, position(((List<HistoryData>) history.getSerializableExtra("data")).get(32)));
            // The tap adds a second lookup, for the tapped point.
            assertEquals(2, TestSupport.held.size());
            Marker tapped = shownMarker(map);

            // The tap's lookup is run first, then the one from opening, which finishes late; the
            // window must stay on the tapped marker with its speed of 62.
            TestSupport.runHeld(1);
            shadowOf(Looper.getMainLooper()).idle();
            TestSupport.runHeld(0);
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(screen.getSimpleName(), tapped, shownMarker(map));
            assertEquals(": 62", text(map, R.id.tv_speed));
        }
    }

    @Test
    public void liveMapsScreenOpensWithLocationAllowedAndDoesNotWaitForTheAddress() {
        // Fine location is granted before opening, so MapsActivity has no permission to ask for.
        shadowOf(app).grantPermissions(FINE);
        TestSupport.loginAndOpenMain();
        TestSupport.holdBackgroundTasks();
        Intent maps = new Intent(app, MapsActivity.class)
                .putExtra("plate_no", "1KT-5521").putExtra("lat", 13.70).putExtra("lng", 100.55);
        MapsActivity screen = open(MapsActivity.class, maps);
        TestSupport.runHeld(0);   // its /Livetracking load

        // Idling is timed on the wall clock: the held address lookup never runs, so a main thread
        // waiting on it would take longer than 5 seconds.
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the main thread waited for the address", System.currentTimeMillis() - start < 5000);
        assertEquals(": 1KT-5521", text(screen, R.id.tv_plate_no));
        // The address field shows "..." while its lookup is still held.
        assertEquals("...", text(screen, R.id.tv_address));
    }

    @Test
    public void mapTypeButtonBeforeTheMapIsReadyDoesNothing() throws ClassNotFoundException {
        MainActivity main = TestSupport.loginAndOpenMain().get();
        Intent live = liveMapIntent(main, 0);
        Intent history = historyMapIntent(main, 0);
        // Five screens: the live map, TrackMapActivity, the history map, Maps2Activity, and
        // MapsActivity on a plate absent from the reply.
        List<Intent> screens = List.of(live, new Intent(live).setClass(app, TrackMapActivity.class), history,
                new Intent(history).setClass(app, Maps2Activity.class), new Intent(app, MapsActivity.class)
                        .putExtra("plate_no", "9ZZ-9999").putExtra("lat", 13.70).putExtra("lng", 100.55));
        for (Intent intent : screens) {
            // The latest dialog before the click; the same instance after it shows that no dialog
            // opened.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            // The class is read from the intent's component, so each screen is built as its own
            // type.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Created, with the looper not run since: the map fragment has not handed out the map.
            Activity screen = Robolectric.buildActivity(type, intent).create().get();
            screen.findViewById(R.id.bt_maptype).performClick();
            // The class name is the assertion message, naming the screen that failed.
            assertSame(intent.getComponent().getClassName(), before, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void historyRowOpensTheRouteMapOnThatPoint() {
        FixedGeocoder.addresses = Collections.singletonList(address("Bang Na", "Bang Na-Trat Rd", "Bangkok"));
        MainActivity main = TestSupport.loginAndOpenMain().get();
        HistoryMapActivity map = open(HistoryMapActivity.class, historyMapIntent(main, 0));   // the oldest point, parked

        // Each of the 33 route points gets a marker, matching the "Total 33 records" of the list.
        assertEquals(33, map.markers.size());
        List<HistoryData> route = map.historyList;
        // markerOf matches by identity, so historyList must hold the same HistoryData objects as
        // the markers map.
        Marker first = markerOf(map.markers, route.get(0));
        Marker last = markerOf(map.markers, route.get(32));
        assertEquals(R.drawable.red_park, first.getIconResourceId());
        assertEquals(R.drawable.yellow_wn, markerOf(map.markers, route.get(5)).getIconResourceId()); // engine on, heading 310
        assertEquals(R.drawable.green_e, last.getIconResourceId());                                  // 62 km/h, heading 90
        assertPosition(13.6739, 100.50599, last.getPosition());

        // The tapped row's point has its window open, with the address once geocoded.
        TestSupport.waitFor(() -> text(map, R.id.tv_address).length() > 0);
        assertTrue(first.isInfoWindowShown());
        assertEquals(": 1KT-5521", text(map, R.id.tv_plate_no));
        assertEquals(": " + route.get(0).getData_date(), text(map, R.id.tv_time));
        // Unlike the live map, the history window's position has no space after the colon or the
        // comma.
        assertEquals(":13.668,100.634", text(map, R.id.tv_latlng));
        assertEquals(": 0", text(map, R.id.tv_speed));
        assertEquals(": 12345678901234", text(map, R.id.tv_license));
        assertEquals(" Bang Na Bang Na-Trat Rd Bangkok", text(map, R.id.tv_address));
        // The camera is centred on the opened point.
        assertPosition(13.668, 100.634, googleMap(map).getCameraPosition().target);

        // A tap on the map opens the top-most marker there: at zoom 2 the whole route is one spot.
        tap(map, last.getPosition());
        TestSupport.waitFor(() -> last.isInfoWindowShown() && text(map, R.id.tv_speed).equals(": 62"));
        assertEquals(": " + route.get(32).getData_date(), text(map, R.id.tv_time));

        // Zoomed in to the limit, the route is one blue line through the points in their order.
        clickWhileEnabled(map.findViewById(R.id.btnZoomIn));
        assertEquals(21f, googleMap(map).getCameraPosition().zoom, 0f);
        List<float[]> lines = drawnLines(mapView(map));
        // 33 points give 32 segments, one for each pair of neighbours.
        assertEquals(32, lines.size());
        for (int i = 0; i < 32; i++) {
            Point from = googleMap(map).getProjection().toScreenLocation(position(route.get(i)));
            Point to = googleMap(map).getProjection().toScreenLocation(position(route.get(i + 1)));
            // Segment i runs from point i's projected screen point to point i+1's, in colour
            // rgb(0, 0, 250) and width 20.
            assertArrayEquals(new float[]{from.x, from.y, to.x, to.y, Color.rgb(0, 0, 250), 20f}, lines.get(i), 0f);
        }
    }

    @Test
    public void olderMapScreensOpenWithTheirExtrasAndDrawTheirMarkers() throws JSONException {
        ActivityController<MainActivity> main = TestSupport.loginAndOpenMain();
        Intent live = liveMapIntent(main.get(), 0);

        // TrackMapActivity reads the same extras as TrackMap2Activity.
        TrackMapActivity trackMap = open(TrackMapActivity.class, new Intent(live).setClass(app, TrackMapActivity.class));
        // TrackMapActivity fills its markers only after its own load, so they can still be null
        // just after opening.
        TestSupport.waitFor(() -> trackMap.markers != null);
        assertEquals(6, trackMap.markers.size());
        assertEquals(R.drawable.red_park, byPlate(trackMap.markers).get("3NG-4410").getIconResourceId());
        assertTrue(byPlate(trackMap.markers).get("1KT-5521").isInfoWindowShown());
        assertEquals(": 1KT-5521", text(trackMap, R.id.tv_plate_no));
        assertCamera(trackMap, 13.6739, 100.50599, 15f);
        // Its window lies in the MapWrapperLayout, which lets the call button be touched.
        assertTrue(trackMap.findViewById(R.id.map_relative_layout) instanceof MapWrapperLayout);
        float[] call = centreInWindow(mapView(trackMap).findViewById(R.id.imgBtnCall));
        // A touch on the decor view at the button's centre asks for CALL_PHONE, which shows the
        // touch reaches the button in the window.
        touch(trackMap.getWindow().getDecorView(), call[0], call[1]);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(trackMap).getLastRequestedPermission().requestedPermissions);

        // MapsActivity loads /Livetracking itself. Its followed vehicle's window would geocode through
        // a fixed Google URL, so the plate is one that is not in the reply and no window opens.
        Intent maps = new Intent(app, MapsActivity.class)
                .putExtra("plate_no", "9ZZ-9999").putExtra("lat", 13.70).putExtra("lng", 100.55);
        MapsActivity mapsActivity = open(MapsActivity.class, maps);
        // MapsActivity's markers come from its own load, so the test waits for all six.
        TestSupport.waitFor(() -> mapsActivity.markers != null && mapsActivity.markers.size() == 6);
        Map<String, Marker> titled = byTitle(mapsActivity.markers.keySet());
        assertEquals(R.drawable.loss, titled.get("ทะเบียน: 70-5678").getIconResourceId());
        assertEquals(R.drawable.green_e, titled.get("ทะเบียน: 1KT-5521").getIconResourceId());
        // With no vehicle to follow, the camera stays on the lat and lng extras.
        assertPosition(13.70, 100.55, googleMap(mapsActivity).getCameraPosition().target);

        // Maps2Activity reads the same extras as HistoryMapActivity.
        Intent history = historyMapIntent(main.get(), 0);
        Maps2Activity maps2 = open(Maps2Activity.class, new Intent(history).setClass(app, Maps2Activity.class));
        // Maps2Activity also fills its markers after opening, so the test waits for them.
        TestSupport.waitFor(() -> maps2.markers != null);
        assertEquals(33, maps2.markers.size());
        Marker first = markerOf(maps2.markers, maps2.historyList.get(0));
        assertEquals(R.drawable.red_park, first.getIconResourceId());
        assertTrue(first.isInfoWindowShown());
        // Its route is drawn the same way, as 32 segments.
        assertEquals(32, drawnLines(mapView(maps2)).size());
    }

    // ------------------------------------------------------------------ the shared checks

    private void assertMapTypeDialog(Activity screen) {
        // Each pass opens the dialog, checks that the previous choice is ticked, picks the next
        // type and checks the map took it and the dialog closed.
        GoogleMap map = googleMap(screen);
        int[] types = {GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NORMAL};
        int checked = 0;   // Road Map
        for (int type : types) {
            screen.findViewById(R.id.bt_maptype).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Select Map Type", shadowOf(dialog).getTitle().toString());
            assertEquals(checked, dialog.getListView().getCheckedItemPosition());
            // Items are ordered so that position is the GoogleMap type minus one: satellite, type
            // 2, is item 1, and then item 1 is ticked on the next pass.
            shadowOf(dialog).clickOnItem(type - 1);
            assertEquals(type, map.getMapType());
            assertFalse(dialog.isShowing());
            checked = type - 1;
        }
    }

    /** The screen asks for fine location on opening; once granted, and on the button, the camera goes to the host's fix. */
    private void assertMyLocation(Activity screen) {
        // On opening, the screen asks for fine location with request code 1001.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{FINE}, asked.requestedPermissions);
        assertEquals(1001, asked.requestCode);

        shadowOf(app).grantPermissions(FINE);
        // grantPermissions only changes the permission state, so the activity's callback is called
        // directly, as the system would after its dialog.
        screen.onRequestPermissionsResult(1001, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // The host's fix is shown at zoom 16.
        assertCamera(screen, 13.7649, 100.5383, 16f);

        // Zooming out first means the button must bring the camera back to zoom 16, not just leave
        // it where it was.
        screen.findViewById(R.id.btnZoomOut).performClick();
        screen.findViewById(R.id.btnMyLocation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertCamera(screen, 13.7649, 100.5383, 16f);
    }

    // ------------------------------------------------------------------ reaching the screens

    /** Logs in and opens the live map from the list's row. */
    private static TrackMap2Activity openLiveMap(int row) {
        return open(TrackMap2Activity.class, liveMapIntent(TestSupport.loginAndOpenMain().get(), row));
    }

    /** Waits for the live list, taps its row (scrolled to, as a user would) and takes the intent it starts. */
    private static Intent liveMapIntent(MainActivity main, int row) {
        TextView count = main.findViewById(R.id.tv_count_row);
        TestSupport.waitFor(() -> count.getText().toString().endsWith(" records"));
        tapRow(main.findViewById(R.id.lv_tracking), row);
        // The row is expected to start TrackMap2Activity, and its intent is returned with the
        // extras for reuse.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TrackMap2Activity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Picks History in the menu, submits the form as it opens (first device 1KT-5521, the last 7 hours), taps the row. */
    private static Intent historyMapIntent(MainActivity main, int row) {
        shadowOf(main).clickMenuItem(R.id.menu_history);
        // Waits until the device spinner has an adapter and the fragment's _imei is set, so the
        // form is submitted for a device.
        TestSupport.waitFor(() -> ((Spinner) main.findViewById(R.id.sp_imei)).getAdapter() != null
                && ((HistoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.flContent))._imei.length() > 0);
        ListView list = TestSupport.submitHistory(main);
        // The submitted range is expected to yield 33 points, which the route tests count on.
        assertEquals("Total 33 records", ((TextView) main.findViewById(R.id.tv_count_row)).getText().toString());
        tapRow(list, row);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryMapActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Scrolls the row into view, once the adapter has bound it (the adapters set the click listener then), and taps it. */
    private static void tapRow(ListView list, int row) {
        list.performItemClick(rowView(list, row), row, list.getItemIdAtPosition(row));
    }

    private static View rowView(ListView list, int row) {
        // setSelection scrolls the list; the wait covers the adapter binding the row later.
        list.setSelection(row);
        TestSupport.waitFor(() -> list.getChildCount() > 0 && list.getFirstVisiblePosition() <= row
                && row <= list.getLastVisiblePosition());
        // The child index counts from the first visible row: row 5 with row 3 first visible is
        // child 2.
        return list.getChildAt(row - list.getFirstVisiblePosition());
    }

    /** Starts the screen and lets the map callback, which the map fragment posts, run. */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // ------------------------------------------------------------------ looking at the map

    /** The map the screen's MapFragment hands out, asked for the way the app asks for it. */
    private static GoogleMap googleMap(Activity screen) {
        MapFragment fragment = (MapFragment) screen.getFragmentManager().findFragmentById(R.id.map);
        // The one-element array lets the lambda hand the map out, and idling delivers the callback
        // before it is read.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static ViewGroup mapView(Activity screen) {
        // The MapFragment's view holds the map and the info window views, so window texts are
        // looked for there.
        return (ViewGroup) screen.getFragmentManager().findFragmentById(R.id.map).getView();
    }

    /** A text of the info window shown over the map. */
    private static String text(Activity screen, int id) {
        TextView view = mapView(screen).findViewById(id);
        // A missing view reads as "", so waits on a text simply go on until the window is shown.
        return view == null ? "" : view.getText().toString();
    }

    private static void assertCamera(Activity screen, double lat, double lng, float zoom) {
        CameraPosition camera = googleMap(screen).getCameraPosition();
        assertPosition(lat, lng, camera.target);
        // The zoom must match exactly, with no tolerance.
        assertEquals(zoom, camera.zoom, 0f);
    }

    private static void assertPosition(double lat, double lng, LatLng position) {
        // Positions must match within 1e-9 degrees.
        assertEquals(lat, position.latitude, 1e-9);
        assertEquals(lng, position.longitude, 1e-9);
    }

    private static Map<String, Marker> byPlate(Map<Marker, JSONObject> markers) {
        Map<String, Marker> byPlate = new HashMap<>();
        for (Map.Entry<Marker, JSONObject> e : markers.entrySet()) {
            // A row with no plate_no is keyed by "", and a repeated plate keeps only the last
            // marker.
            byPlate.put(e.getValue().optString("plate_no"), e.getKey());
        }
        return byPlate;
    }

    private static Map<String, Marker> byTitle(Collection<Marker> markers) {
        Map<String, Marker> byTitle = new HashMap<>();
        // Repeated titles keep only the last marker.
        for (Marker m : markers) byTitle.put(m.getTitle(), m);
        return byTitle;
    }

    private static Marker markerOf(Map<Marker, HistoryData> markers, HistoryData point) {
        for (Map.Entry<Marker, HistoryData> e : markers.entrySet()) {
            // Compared by identity, not equals, so an equal copy of a point finds no marker.
            if (e.getValue() == point) return e.getKey();
        }
        // A point with no marker fails the test, naming the point's date.
        throw new AssertionError("no marker for " + point.getData_date());
    }

    /** The route marker whose info window is shown, or null. */
    private static Marker shownMarker(Activity map) {
        // Only HistoryMapActivity and Maps2Activity are handled, and any other screen fails the
        // cast.
        Map<Marker, HistoryData> markers = map instanceof HistoryMapActivity
                ? ((HistoryMapActivity) map).markers : ((Maps2Activity) map).markers;
        for (Marker m : markers.keySet()) if (m.isInfoWindowShown()) return m;
        return null;
    }

    private static LatLng position(HistoryData point) {
        return new LatLng(point.getLat(), point.getLng());
    }

    /** The lines the map view draws: x0, y0, x1, y1, colour and width of each. */
    private static List<float[]> drawnLines(View mapView) {
        List<float[]> lines = new ArrayList<>();
        // A bitmap of the view's size gives draw a target, and the Canvas subclass records each
        // drawLine call instead of drawing it.
        Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bitmap) {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                // The colour int is stored as a float, as the expected array's is, so both sides
                // convert the same int and compare equal.
                lines.add(new float[]{x0, y0, x1, y1, paint.getColor(), paint.getStrokeWidth()});
            }
        });
        return lines;
    }

    // ------------------------------------------------------------------ touching

    /** A tap on the map view at a position, where the stand-in draws that marker. */
    private static void tap(Activity screen, LatLng at) {
        // The map's projection turns the position into a pixel in the map view.
        Point p = googleMap(screen).getProjection().toScreenLocation(at);
        touch(mapView(screen), p.x, p.y);
    }

    private static float[] centreInWindow(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre is the window position plus half the size: a 40-pixel-wide button at x 100
        // gives 120.
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    private static void touch(View target, float x, float y) {
        dispatch(target, MotionEvent.ACTION_DOWN, x, y);
        dispatch(target, MotionEvent.ACTION_UP, x, y);
        // The 200 ms idle lets delayed touch handling run before the next check.
        idleFor(Duration.ofMillis(200));
    }

    private static void dispatch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with no meta keys pressed.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        // The event goes back to the pool once dispatched.
        event.recycle();
    }

    private static int clickWhileEnabled(View button) {
        int clicks = 0;
        // Stops only once the button disables itself, and returns the number of clicks it took.
        for (; button.isEnabled(); clicks++) button.performClick();
        return clicks;
    }

    private static void idleFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** The ACTION_CALL intent among the activities started since the last look, or null. */
    private Intent startedCall() {
        Intent next;
        // Drains the queue of started activities, passing over any intent that is not a call.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CALL.equals(next.getAction())) return next;
        }
        return null;
    }

    private static Address address(String feature, String line, String adminArea) {
        Address address = new Address(Locale.US);
        address.setFeatureName(feature);
        address.setAddressLine(0, line);
        address.setAdminArea(adminArea);
        return address;
    }

    /**
     * Android's Geocoder with a set answer. Robolectric's ShadowGeocoder keeps its answer per
     * Geocoder, and the screens make their own Geocoder on a background thread.
     */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Volatile because the test thread writes these while the screens' background threads read
         * them.
         */
        static volatile List<Address> addresses = Collections.emptyList();
        static volatile LatLng asked;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Records the last position asked, which the tap test compares with the tapped
            // vehicle's.
            asked = new LatLng(latitude, longitude);
            // Returns at most maxResults addresses in a new list, so callers do not get the shared
            // list; maxResults 1 with two addresses gives the first only.
            return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
        }
    }
}

/*
 * Shows live vehicle positions on a Google map and keeps them current by polling the tracking
 * server on a timer; it can also show points of interest. onCreate wires the buttons and asks for
 * the map. onMapReady stores the map, fetches POIs once if the preference is on, and draws the
 * first vehicles from JSON passed in the launching intent. onResume starts a handler loop that
 * runs AsyncTrack every refresh_interval seconds, and each reply goes through renderMarker;
 * onPause stops the loop. The markers and pois maps link each Marker to its JSON row, so the tap
 * listeners can build a MyinfoWindow, and ReverseGeocodingTask fills in the address shown in that
 * window.
 */
package com.ts.track;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.ts.track.utility.RestClient;
import com.ts.track.utility.UserSessionManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackMap2Activity extends FragmentActivity implements OnMapReadyCallback {
    private final static int FINE_LOCATION_PERMISSION_REQUEST = 1;
    /**
     * onActivityResult checks for this code together with RESULT_OK.
     */
    private final static int CONNECTION_RESOLUTION_REQUEST = 2;
    /**
     * Has the same value as FINE_LOCATION_PERMISSION_REQUEST, so the result of findLocation's
     * request also reaches the REQ_LOCATION branch of onRequestPermissionsResult.
     */
    private final static int REQ_LOCATION = 1001;

    /**
     * Null until onMapReady runs; the methods that can run before then check for null first.
     */
    private GoogleMap mMap;
    private MapWrapperLayout mapWrapperLayout;
    private OnInfoWindowElemTouchListener infoButtonListener;
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    private ImageButton btnZoomIn, btnZoomOut, btnMyLocation;
    private FusedLocationProviderClient fused;
    AlertDialog.Builder builder;
    AlertDialog alertDialog, loadDialog;
    UserSessionManager mySession;
    MyinfoWindow infoW;
    Handler mHandler;
    Runnable mRunnable;
    JSONObject _json_data;
    JSONArray jsArr = null;
    /**
     * markers maps each vehicle marker from the latest render to its JSON row, and pois does the
     * same for POI markers; both tap listeners read both maps.
     */
    HashMap<Marker, JSONObject> markers, pois;
    /**
     * _plate_no comes from the intent and marks the vehicle whose info window opens and whose
     * position the camera follows.
     */
    String _plate_no, geoAddress = "", _activity;
    /**
     * Camera target, first read from the intent extras and then updated by renderMarker each time
     * the selected plate appears in a reply.
     */
    double _lat, _lng;
    int _groupId, _icon;
    private MapFragment mapFragment;

    private static final String TAG_LIVETRACKING = "Livetracking";
    private static final String TAG_DATA_DATE = "data_date";
    private static final String TAG_PLATE_NO = "plate_no";
    private static final String TAG_GPS_STATUS = "gps_status";
    private static final String TAG_LAT = "lat";
    private static final String TAG_LNG = "lng";
    private static final String TAG_SPEED = "speed";
    private static final String TAG_STATE = "state";
    private static final String TAG_HEADING = "heading";
    private static final String TAG_DIFF_MINUTE = "diff_minute";
    private static final String TAG_DRIVER_NAME = "driver_name";
    private static final String TAG_DRIVER_PHONE = "driver_phone";
    private static final String TAG_ADDRESS = "address";
    private static final String TAG_LICENSE = "license";
    private static final String TAG_FUEL_LEFT = "fuel_left";
    private static final String TAG_TEMP = "temp";
    private static final String TAG_IN1 = "input1";
    private static final String TAG_IN2 = "input2";
    private static final String TAG_POWER_STATUS = "power_status";
    private static final String TAG_ICON = "icon_path";
    /**
     * Poll period in seconds. It is static, so every instance shares it, and onCreate overwrites
     * it from preferences; a negative value stops polling in setAsyncState.
     */
    private static int refresh_interval = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map2);

        // getMapAsync calls onMapReady later on the main thread, so nothing that needs mMap can
        // run here.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        Button mapTypeButton = findViewById(R.id.bt_maptype);
        mapTypeButton.setOnClickListener(v -> showMapTypeSelectorDialog());

        btnZoomIn = findViewById(R.id.btnZoomIn);
        btnZoomOut = findViewById(R.id.btnZoomOut);
        btnMyLocation = findViewById(R.id.btnMyLocation);
        // Used only by the my-location button, through goToMyLocation and getCurrentLocationOnce.
        fused = LocationServices.getFusedLocationProviderClient(this);
        btnMyLocation.setOnClickListener(v -> goToMyLocation());

        mySession = new UserSessionManager(this);
        // Must be read before onResume, which runs after onCreate and uses the value to schedule
        // the first poll.
        refresh_interval = getSync_frequency(this);

        // Asks only for fine location, with request code 1, and only when it is not granted yet.
        findLocation();
    }

    /**
     * Either fine or coarse location is enough, so a user who grants only approximate location
     * still passes.
     */
    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for fine location only. The answer arrives in onRequestPermissionsResult under
     * REQ_LOCATION.
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQ_LOCATION);
    }

    /**
     * Both guards matter: the map may not exist yet, and the Maps SDK throws a SecurityException
     * when the location layer is turned on without location permission.
     */
    private void enableMyLocationLayer() {
        if (mMap == null) return;
        if (!hasLocationPermission()) return;

        mMap.setMyLocationEnabled(true); // <- วงจุดน้ำเงิน location
    }

    /**
     * Tries the cached last fix first because it answers at once; a null fix (nothing cached yet)
     * or a failure falls back to a fresh one-off request. With no permission it asks for it
     * instead, and a grant calls this method again from onRequestPermissionsResult.
     */
    private void goToMyLocation() {
        if (!hasLocationPermission()) {
            requestLocationPermission();
            return;
        }

        fused.getLastLocation()
                .addOnSuccessListener(location -> {
                    if (location != null) {
                        animateTo(location);
                    } else {
                        // บางเครื่องอาจเป็น null ก่อน ลอง request ใหม่
                        getCurrentLocationOnce();
                    }
                })
                .addOnFailureListener(e -> {
                    // fallback
                    getCurrentLocationOnce();
                });
    }

    /**
     * The lint warning is suppressed because the permission is checked at runtime on the next
     * line.
     */
    @SuppressLint("MissingPermission")
    private void getCurrentLocationOnce() {
        if (!hasLocationPermission()) return;

        // The token is local and nothing cancels it, so the request runs until it succeeds or
        // fails.
        CancellationTokenSource cts = new CancellationTokenSource();

        // Balanced power accuracy is cheaper than high accuracy and is enough to centre the
        // camera.
        fused.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cts.getToken())
                .addOnSuccessListener(location -> {
                    if (location != null) {
                        animateTo(location);
                    } else {
                        Toast.makeText(this, "เปิด Location แล้วลองอีกครั้ง", Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this, "ดึงตำแหน่งไม่สำเร็จ", Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Zoom 16 shows about street level; this zoom is used only for the user's own position, not
     * for vehicles.
     */
    private void animateTo(android.location.Location location) {
        LatLng me = new LatLng(location.getLatitude(), location.getLongitude());
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(me, 16f));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Other request codes, such as 9 from the call button or 10 from checkPermission, get no
        // handling here.
        if (requestCode == REQ_LOCATION) {
            // An empty grantResults array means the request was interrupted, and it is treated as
            // a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enableMyLocationLayer();
                goToMyLocation();
            } else {
                Toast.makeText(this, "ต้องอนุญาต Location จึงจะใช้ฟีเจอร์นี้ได้", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onMapReady(GoogleMap map) {
        // Every later step in this method needs the map, so it is stored first.
        mMap = map;
        // Asks for coarse and fine location together with code 10 when either is missing;
        // onRequestPermissionsResult does not act on code 10.
        checkPermission();

        // ✅ ปุ่มของ Google โผล่ทำให้ “หาย” ประมาณนี้ = false
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        // ✅ ผูกปุ่มของเราเอง
        btnZoomIn.setOnClickListener(v -> mMap.animateCamera(CameraUpdateFactory.zoomIn()));
        // Zoom in and out are bound only here, once the map exists, because their lambdas use
        // mMap.
        btnZoomOut.setOnClickListener(v -> mMap.animateCamera(CameraUpdateFactory.zoomOut()));
        // enable / disable ตาม zoom level
        mMap.setOnCameraIdleListener(this::updateZoomButtonsState);

        // Sets the buttons for the starting zoom; after that the camera idle listener updates them
        // after each gesture or animation.
        updateZoomButtonsState();
        // With permission the blue location dot appears at once; without it, the grant path in
        // onRequestPermissionsResult turns the layer on later.
        if (hasLocationPermission()) {
            enableMyLocationLayer();   // ✅ เปิดตั้งแต่แรก
        } else {
            requestLocationPermission(); // ✅ ขอสิทธิ์
        }
        // POI markers are added in onPostExecute, which runs on the main thread only after
        // onMapReady returns. renderMarker removes only vehicle markers, so they stay.
        if (isShowPOI(getApplicationContext())) {
            new POI_AsyncTask().execute();
        } else {
            // At this point no vehicle markers exist yet, because renderMarker runs further down,
            // so this clears only what the map already held.
            mMap.clear(); // ❌ ไม่แสดง POI
        }

        // The launching intent must supply these extras; getDouble and getInt return 0 for keys
        // that are absent.
        Bundle bundle = getIntent().getExtras();
        _activity = bundle.getString("activity");
        _plate_no = bundle.getString("plate_no");
        _lat = bundle.getDouble("lat");
        _lng = bundle.getDouble("lng");
        _groupId = bundle.getInt("groupId");
        String _json_str = bundle.getString("jsonStr");

        // A missing or malformed jsonStr leaves _json_data null, so renderMarker returns at once
        // and no vehicles appear until the first poll replies.
        if (_json_str != null) {
            try {
                _json_data = new JSONObject(_json_str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // renderMarker loops over markers to remove old ones, so the map has to exist before the
        // call.
        markers = new HashMap<>();
        renderMarker(_json_data);
    }

    // ✅ สำคัญ: ต้อง “อยู่นอก onMapReady”
    private void updateZoomButtonsState() {
        // Example: if the camera sits at getMaxZoomLevel, zoom in is disabled, and it comes back
        // on after the next idle below that level. The highest level depends on the map and map
        // type, so it is read each time.
        if (mMap == null) return;
        float zoom = mMap.getCameraPosition().zoom;

        btnZoomIn.setEnabled(zoom < mMap.getMaxZoomLevel());
        btnZoomOut.setEnabled(zoom > mMap.getMinZoomLevel());
    }

    /**
     * Runs from onCreate, before the map exists; onMapReady and checkPermission ask again if it is
     * still missing.
     */
    private void findLocation() {
        // Request location permissions when the activity is created
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, FINE_LOCATION_PERMISSION_REQUEST);
        }
    }

    /**
     * The order has to match the switch in showMapTypeSelectorDialog. GoogleMap numbers the types
     * NORMAL 1, SATELLITE 2, TERRAIN 3 and HYBRID 4, so mapType minus 1 gives the index to
     * pre-check: satellite, 2, checks index 1. MAP_TYPE_NONE, 0, gives -1 and checks nothing.
     */
    private static final CharSequence[] MAP_TYPE_ITEMS = {"Road Map", "Satellite", "Terrain", "Hybrid"};

    private void showMapTypeSelectorDialog() {
        // The button works once onMapReady has set the map.
        if (mMap == null) return;
        // Prepare the dialog by setting up a Builder.
        String fDialogTitle = "Select Map Type";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(fDialogTitle);

        // Find the current map type to pre-check the item representing the current state.
        int checkItem = mMap.getMapType() - 1;

        // Add an OnClickListener to the dialog, so that the selection will be handled.
        builder.setSingleChoiceItems(MAP_TYPE_ITEMS, checkItem, new DialogInterface.OnClickListener() {
            // Applies the choice at once and closes the dialog, so no OK button is needed.
            public void onClick(DialogInterface dialog, int item) {
                // item is the index number of the selected map type.

                switch (item) {
                    case 0:
                        // Normal map type from Google, the street and building labels.
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                    case 1:
                        // Satellite map type from Google, aerial photos.
                        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        break;
                    case 2:
                        // Terrain map type from Google, topographic data.
                        mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        break;
                    case 3:
                        // Hybrid map type from Google, a combination of street and satellite mapping.
                        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        break;
                    // Reached only for an index outside 0 to 3, which four items do not produce.
                    default:
                        // No case triggered. fall back to the Normal map type.
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                }

                // Dismiss the dialog.
                dialog.dismiss();
            }
        });

        // Build the dialog and show it.
        AlertDialog fMapTypeDialog = builder.create();
        // Tapping outside closes the dialog and leaves the map type unchanged.
        fMapTypeDialog.setCanceledOnTouchOutside(true);
        fMapTypeDialog.show();
    }

    /**
     * The preference is stored as a string, 60 seconds by default; Integer.valueOf throws
     * NumberFormatException if the stored text is not a whole number.
     */
    protected int getSync_frequency(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String frequency = prefs.getString("PREF_SYNC_FREQUENCY", "60");
        return Integer.valueOf(frequency);
    }

    /**
     * Off by default, so POIs are fetched only after the user turns the preference on.
     */
    protected boolean isShowPOI(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("PREF_MAP_SHOW_POI", false);
    }

    /**
     * Multiplies by the screen density and adds 0.5 before truncating, which rounds to the nearest
     * pixel: 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, so 26 px.
     */
    public static int getPixelsFromDp(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Below API 23 permissions are granted at install, so there is nothing to ask for at runtime.
     */
    public void checkPermission() { // จุดที่ขอ Permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //เพื่อตรวจสอบ เวอชั่นว่าเป็น Marshmallow ขึ้นไปรึป่าว
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        10);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clears a static flag owned by MainActivity before the normal menu handling.
        MainActivity.RESUME_FROM_ACTIVITY = false;
        return super.onOptionsItemSelected(item);
    }

    /**
     * true starts a fresh Handler and a Runnable that posts itself again; false removes that
     * Runnable. With refresh_interval 60 the first poll comes 60 s after onResume and then every
     * 60 s, so the intent's data is shown until then.
     */
    private void setAsyncState(final boolean state) {
        if (state) {// set async on
            if (refresh_interval > -1) {
                mHandler = new Handler();
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Group -1 is passed through to the groupId query parameter of the
                        // current-positions URL.
                        new AsyncTrack(mySession.getUsername(), mySession.getPwd(), -1).execute();

                        // Posting itself again keeps the loop going; it ends only when
                        // removeCallbacks removes it in onPause or in the negative-interval
                        // branch.
                        mHandler.postDelayed(this, refresh_interval * 1000);
                    }
                };
                mHandler.postDelayed(mRunnable, refresh_interval * 1000);
            } else {
                // A negative interval means no polling, so any loop already running is cancelled.
                if (mHandler != null) {
                    mHandler.removeCallbacks(mRunnable);
                }
            }
        } else {
            // mHandler stays null if polling was never started, so the check avoids calling
            // removeCallbacks on null.
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume builds a new Handler and Runnable; onPause removed the previous Runnable,
        // so only one loop is running at a time.
        setAsyncState(true);
    }

    /**
     * Stops the poll while the map is not in front; onResume starts a new one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        setAsyncState(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CONNECTION_RESOLUTION_REQUEST && resultCode == RESULT_OK)
            mGoogleApiClient.connect();
    }

    private void renderMarker(JSONObject json_data) {
        // Null when the intent had no usable JSON.
        if (json_data == null) return;

        String plate_no = "", state, gps_status, icon_path;
        double lat, lng;
        int speed, heading, diff_minute, icon;

        try {
            // Removes the previous poll's vehicle markers before redrawing, so they do not pile up
            // under the new ones; POI markers stay. markers then holds this poll's alone.
            for (Marker old : markers.keySet()) old.remove();
            markers = new HashMap<>();
            // Throws JSONException if the key is missing; the outer catch then logs it and the
            // camera stays where it is. AsyncTrack checks for this key before calling.
            jsArr = json_data.getJSONArray(TAG_LIVETRACKING);
            for (int i = 0; i < jsArr.length(); i++) {
                JSONObject c = jsArr.getJSONObject(i);
                if (c.has(TAG_DATA_DATE)) c.getString(TAG_DATA_DATE);
                // plate_no is required. A row without it throws, and the outer catch ends the
                // loop, so the rows after it are not drawn and the camera does not move.
                plate_no = c.getString(TAG_PLATE_NO);
                // A missing or null speed counts as 0, which BindImgState treats as stopped.
                speed = (c.has(TAG_SPEED) && !c.isNull(TAG_SPEED)) ? c.getInt(TAG_SPEED) : 0;
                state = (c.has(TAG_STATE)) ? c.getString(TAG_STATE) : "";
                heading = (c.has(TAG_HEADING) && !c.isNull(TAG_HEADING)) ? c.getInt(TAG_HEADING) : 0;
                gps_status = (c.has(TAG_GPS_STATUS)) ? c.getString(TAG_GPS_STATUS) : "";
                diff_minute = (c.has(TAG_DIFF_MINUTE) && !c.isNull(TAG_DIFF_MINUTE)) ? c.getInt(TAG_DIFF_MINUTE) : 0;
                // An empty or missing icon_path picks the generic colour icon set in BindImgState.
                icon_path = (c.has(TAG_ICON) && c.getString(TAG_ICON).length() > 0) ? c.getString(TAG_ICON) : "";
                lat = 0.0;
                lng = 0.0;
                // Both coordinates must be present and non-null. Otherwise the marker goes to 0,0.
                if (c.has(TAG_LAT) && c.has(TAG_LNG) && !c.isNull(TAG_LAT) && !c.isNull(TAG_LNG)) {
                    lat = c.getDouble(TAG_LAT);
                    lng = c.getDouble(TAG_LNG);
                }

                // Updating _lat and _lng here makes each poll move the camera to the selected
                // vehicle's latest position.
                if (plate_no.equals(_plate_no)) {
                    _lat = lat;
                    _lng = lng;
                }

                if (c.has(TAG_ADDRESS)) c.getString(TAG_ADDRESS);
                if (c.has(TAG_FUEL_LEFT)) c.getString(TAG_FUEL_LEFT);
                if (c.has(TAG_TEMP)) c.getString(TAG_TEMP);
                String _in1 = (c.has(TAG_IN1)) ? c.getString(TAG_IN1) : "";
                // Missing inputs default to values other than "1", so they read as off.
                String _in2 = (c.has(TAG_IN2)) ? c.getString(TAG_IN2) : "0";
                if (c.has(TAG_POWER_STATUS)) c.getString(TAG_POWER_STATUS);

                // Returns 0 when getIdentifier finds no drawable by that name.
                icon = BindImgState(icon_path, state, speed, heading, gps_status, diff_minute);

                boolean alarm = _in1.equals("1");
                boolean unload = _in2.equals("1");
                if (c.has(TAG_LICENSE)) c.getString(TAG_LICENSE);

                LatLng latlng = new LatLng(lat, lng);
                // The inner catch logs and skips only this row if building the icon or adding the
                // marker throws; the other rows still render.
                try {
                    BitmapDescriptor iconMap = BitmapDescriptorFactory.fromResource(icon);

                    // No title is set, and MyinfoWindow relies on that to treat the marker as a
                    // vehicle and not a POI.
                    Marker curr_marker = mMap.addMarker(new MarkerOptions()
                            .position(latlng)
                            .snippet("พิกัด: " + lat + "," + lng)
                            .icon(iconMap));

                    markers.put(curr_marker, c);

                    // The selected vehicle's window opens right away with geocoding off, so it
                    // shows no address.
                    if (plate_no.equals(_plate_no)) {
                        MyinfoWindow custom_info = new MyinfoWindow(curr_marker, c, false);
                        mMap.setInfoWindowAdapter(custom_info);
                        curr_marker.showInfoWindow();
                    }

                    // The listener is set again for every row and the last one wins; it also
                    // replaces the POI task's listener. It checks vehicles first, then POIs, and
                    // starts reverse geocoding for the tapped marker. Returning false keeps the
                    // Maps default of centring on the marker and showing its window with the
                    // current adapter.
                    mMap.setOnMarkerClickListener(marker -> {
                        JSONObject jsonObject = markers.get(marker);
                        if (jsonObject == null && pois != null) jsonObject = pois.get(marker);

                        if (jsonObject != null) {
                            infoW = new MyinfoWindow(marker, jsonObject, true);
                            LatLng selectedMarkerPosition = marker.getPosition();
                            new ReverseGeocodingTask(getApplicationContext(), infoW, marker)
                                    .execute(selectedMarkerPosition);
                        }

                        return false;
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("onPostExecute iconMap ", plate_no + "-->" + e.getMessage());
                }
            }

            // Move the Google Maps camera to the specified location
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(_lat, _lng), 15));
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("onPostExecute", plate_no + "-->" + e.getMessage());
        }
    }

    /**
     * Chooses the marker drawable. Staleness wins first: more than 30 minutes since the last
     * report shows "loss". A GPS status of "V" comes next. Only then do engine state and speed
     * pick the icon.
     */
    private int BindImgState(String icon_path, String state, int speed, int heading, String gps_status, int diff_minute) {
        // Example: no icon_path, state "1", speed 40, heading 90, gps "A", diff 5 gives
        // "drawable/green_e". With icon_path "car" the same row gives "drawable/car_run_e". Any
        // state other than "1" gives red_park or car_stop.
        int icon;
        String _drawable;
        // The test is strictly greater, so a report exactly 30 minutes old still counts as fresh.
        if (diff_minute > 30) {
            icon = R.drawable.loss;
        } else if (gps_status.equals("V")) {
            icon = R.drawable.gpsv;
        } else {
            if (icon_path.length() == 0) {
                if (state.equals("1")) {
                    if (speed > 0) {
                        _drawable = "drawable/green_" + IconHeading(heading);
                        // getIdentifier with a "type/name" string and a null type finds the
                        // resource in this package and returns 0 if there is none.
                        icon = getResources().getIdentifier(_drawable, null, getPackageName());
                    } else {
                        _drawable = "drawable/yellow_n";
                        icon = getResources().getIdentifier(_drawable, null, getPackageName());
                    }
                } else {
                    _drawable = "drawable/red_park";
                    icon = getResources().getIdentifier(_drawable, null, getPackageName());
                }
            } else {
                if (state.equals("1")) {
                    if (speed > 0) {
                        _drawable = "drawable/" + icon_path + "_run_" + IconHeading(heading);
                        icon = getResources().getIdentifier(_drawable, null, getPackageName());
                    } else {
                        _drawable = "drawable/" + icon_path + "_start";
                        icon = getResources().getIdentifier(_drawable, null, getPackageName());
                    }
                } else {
                    _drawable = "drawable/" + icon_path + "_stop";
                    icon = getResources().getIdentifier(_drawable, null, getPackageName());
                }
            }
        }
        return icon;
    }

    /**
     * heading is an int, so the decimal bounds only split whole degrees: 22 gives "n" and 23 gives
     * "en", 337 gives "wn" and 338 gives "n". Values outside 0 to 360 match no branch and return
     * "", which leaves a drawable name ending in an underscore.
     */
    private String IconHeading(int heading) {
        String _heading = "";
        // N:337.6-22.5, NE.22.6-67.5, E:67.6-112.5, SE: 112.6-157.5, S: 157.6-202.5, SW: 202.6-247.5, W: 247.6-292.5, NW: 292.6-337.5
        if (heading >= 337.6 && heading <= 360 || heading >= 0 && heading <= 22.5) {
            _heading = "n";
        } else if (heading >= 22.6 && heading <= 67.5) {
            _heading = "en";
        } else if (heading >= 67.6 && heading <= 112.5) {
            _heading = "e";
        } else if (heading >= 112.6 && heading <= 157.5) {
            _heading = "es";
        } else if (heading >= 157.6 && heading <= 202.5) {
            _heading = "s";
        } else if (heading >= 202.6 && heading <= 247.5) {
            _heading = "ws";
        } else if (heading >= 247.6 && heading <= 292.5) {
            _heading = "w";
        } else if (heading >= 292.6 && heading <= 337.5) {
            _heading = "wn";
        }
        return _heading;
    }

    /**
     * Info window adapter for one marker. A marker with a title is treated as a POI, with the POI
     * layout and the "lon" key; a marker without one is a vehicle, with the vehicle layout and the
     * "lng" key.
     */
    class MyinfoWindow implements GoogleMap.InfoWindowAdapter {

        View infoWindow;
        Marker marker;
        String marker_type = "vehicle", title = "", mAddress = "";
        JSONObject jsObj;
        LatLng latlng = null;
        boolean geocoding;

        public MyinfoWindow(Marker _marker, JSONObject jsonObj, boolean _geocoding) {
            jsObj = jsonObj;
            marker = _marker;
            geocoding = _geocoding;
            // Only POI markers get a title when created, so the title alone decides the marker
            // type.
            title = (marker.getTitle() != null) ? marker.getTitle() : "";
            Log.d("Marker title: ", title);
            if (title.length() > 0) {
                marker_type = "POI";
                infoWindow = getLayoutInflater().inflate(R.layout.infowindow_poi, null);
                try {
                    // If this fails, latlng stays null and only a log line records it.
                    latlng = new LatLng(jsObj.getDouble("lat"), jsObj.getDouble("lon"));
                } catch (Exception e) {
                    Log.d("Exception", e.getMessage());
                }
            } else {
                marker_type = "vehicle";
                infoWindow = getLayoutInflater().inflate(R.layout.infowindow, null);
                try {
                    latlng = new LatLng(jsObj.getDouble("lat"), jsObj.getDouble("lng"));
                } catch (Exception e) {
                    Log.d("Exception", e.getMessage());
                }
            }
        }

        /**
         * Called by ReverseGeocodingTask; getInfoContents shows the new value the next time the
         * window is drawn.
         */
        public void setmAddress(String mAddress) {
            this.mAddress = mAddress;
        }
        /**
         * Returning null keeps the Maps default frame and puts getInfoContents inside it.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            if (marker_type == "POI") {
                try {
                    final TextView tv_poi_name = infoWindow.findViewById(R.id.tv_poi_name);
                    final TextView tv_latlng = infoWindow.findViewById(R.id.tv_latlng);
                    final TextView tv_address = infoWindow.findViewById(R.id.tv_address);

                    tv_poi_name.setText(": " + jsObj.getString("poi_name"));
                    // mAddress starts as "", so the address line is empty until the geocoding task
                    // fills it in and shows the window again.
                    if (geocoding) tv_address.setText(mAddress);
                } catch (JSONException e) {
                    Log.d("JSONException", e.getMessage());
                } catch (Exception e) {
                    Log.d("Exception", e.getMessage());
                }
            } else {
                try {
                    final TextView tv_time = infoWindow.findViewById(R.id.tv_time);
                    final TextView tv_plate_no = infoWindow.findViewById(R.id.tv_plate_no);
                    final TextView tv_latlng = infoWindow.findViewById(R.id.tv_latlng);
                    final TextView tv_speed = infoWindow.findViewById(R.id.tv_speed);
                    final TextView tv_driver_name = infoWindow.findViewById(R.id.tv_driver_name);
                    final TextView tv_driver_phone = infoWindow.findViewById(R.id.tv_driver_phone);
                    final TextView tv_address = infoWindow.findViewById(R.id.tv_address);
                    final TextView tv_license = infoWindow.findViewById(R.id.tv_license);
                    final ImageButton imgBtnCall = infoWindow.findViewById(R.id.imgBtnCall);

                    // getString throws for a missing key, and the catch below skips every field
                    // after it, leaving the views as they were.
                    tv_time.setText(": " + jsObj.getString("data_date"));
                    tv_plate_no.setText(": " + jsObj.getString("plate_no"));
                    tv_latlng.setText(": " + jsObj.getString("lat") + ", " + jsObj.getString("lng"));
                    tv_speed.setText(": " + jsObj.getString("speed"));
                    tv_driver_name.setText(": " + ((jsObj.getString("driver_name") != null) ? jsObj.getString("driver_name") : ""));
                    // Removes parentheses, whitespace and hyphens before counting digits: "(02)
                    // 123-4567" becomes "021234567", 9 characters, so the call button stays
                    // hidden.
                    String driver_phone = ((jsObj.getString(TAG_DRIVER_PHONE) != null) ? jsObj.getString(TAG_DRIVER_PHONE) : "").replaceAll("[()\\s-]+", "");
                    tv_driver_phone.setText(": " + ((jsObj.getString("driver_phone") != null) ? jsObj.getString("driver_phone") : ""));
                    if (jsObj.has(TAG_LICENSE))
                        tv_license.setText(": " + jsObj.getString("license"));
                    geoAddress = "...";
                    if (geocoding) tv_address.setText(mAddress);

                    // The call button appears only when the cleaned number has at least 10
                    // characters.
                    if (driver_phone.length() >= 10) {
                        // Receives the button and two drawables for its states; onClickConfirmed
                        // below is the action it calls back.
                        infoButtonListener = new OnInfoWindowElemTouchListener(imgBtnCall,
                                getResources().getDrawable(R.drawable.ic_phone40_gray),
                                getResources().getDrawable(R.drawable.ic_phone40_green)) {
                            @Override
                            protected void onClickConfirmed(View v, Marker marker) {
                                // Before API 23 CALL_PHONE is granted at install, so the call goes
                                // ahead without asking.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    phoneCall(driver_phone);
                                } else {
                                    if (ActivityCompat.checkSelfPermission(TrackMap2Activity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                        phoneCall(driver_phone);
                                    } else {
                                        final String[] PERMISSIONS_CALL_PHONE = {Manifest.permission.CALL_PHONE};
                                        //Asking request Permissions
                                        ActivityCompat.requestPermissions(TrackMap2Activity.this, PERMISSIONS_CALL_PHONE, 9);
                                    }
                                }
                            }

                            private void phoneCall(String _phone) {
                                // Checks again because the call can also be reached through the
                                // pre-M branch without a runtime check.
                                if (ActivityCompat.checkSelfPermission(TrackMap2Activity.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                                    callIntent.setData(Uri.parse("tel:" + _phone));
                                    PendingIntent pendingIntent = null;
                                    // From API 31 a PendingIntent must declare whether it is
                                    // mutable; FLAG_IMMUTABLE meets that requirement.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        pendingIntent = PendingIntent.getActivity(TrackMap2Activity.this.getBaseContext(), 0,
                                                callIntent, PendingIntent.FLAG_IMMUTABLE);
                                    } else {
                                        pendingIntent = PendingIntent.getActivity(TrackMap2Activity.this.getBaseContext(), 0,
                                                callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    }
                                    try {
                                        // Starts the call activity; if the PendingIntent has been
                                        // cancelled, the error is only logged.
                                        pendingIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(TrackMap2Activity.this, "You don't assign permission.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        };

                        imgBtnCall.setOnTouchListener(infoButtonListener);
                        imgBtnCall.setVisibility(View.VISIBLE);
                    } else {
                        imgBtnCall.setVisibility(View.INVISIBLE);
                    }
                } catch (JSONException e) {
                    Log.d("Exception", e.getMessage());
                }
            }
            return infoWindow;
        }
    }

    // POI Async Task
    private class POI_AsyncTask extends AsyncTask<String, String, JSONObject> {
        /**
         * Built when the task is constructed, on the main thread; the user name is URL-encoded for
         * the query string.
         */
        String mURL = getResources().getString(R.string.api_domain)
                + "/mobile-cs/poi?login="
                + Uri.encode(mySession.getUsername());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new map for each fetch, so pois holds only this fetch's markers.
            pois = new HashMap<Marker, JSONObject>();
        }

        protected JSONObject doInBackground(String... args) {
            // With no session the task returns null, and onPostExecute stops at once.
            if (mySession.getUserDetails() == null)
                return null;
            else
                return RestClient.get(mURL, mySession.getLogin(), mySession.getPwd());
        }

        @Override
        protected void onPostExecute(JSONObject json_data) {
            String poi_name;
            int icon;
            double lat, lng;

            // doInBackground yields null when there is no session
            if (json_data == null) return;

            try {
                // Uses the same jsArr field as renderMarker, so after this runs it holds the POI
                // array.
                jsArr = json_data.getJSONArray("pois");
                for (int i = 0; i < jsArr.length(); i++) {
                    JSONObject c = jsArr.getJSONObject(i);
                    poi_name = c.getString("poi_name");
                    icon = BindImgPOI(c.getString("icon"));

                    lat = 0.0;
                    lng = 0.0;
                    // POI rows use "lon" where vehicle rows use "lng". A row without both keys is
                    // placed at 0,0.
                    if (c.has("lat") && c.has("lon")) {
                        lat = c.getDouble("lat");
                        lng = c.getDouble("lon");
                    }

                    LatLng latlng = new LatLng(lat, lng);

                    // The title is what MyinfoWindow uses to recognise this as a POI marker.
                    Marker curr_marker = mMap.addMarker(new MarkerOptions()
                            .position(latlng)
                            .title(poi_name)
                            .icon(BitmapDescriptorFactory.fromResource(icon)));

                    pois.put(curr_marker, c);

                    // Checks POIs first, then vehicles. Returning true skips the Maps default, so
                    // the window opens without the camera moving. No geocoding task starts on this
                    // path, so the address stays empty. renderMarker replaces this listener on its
                    // next run.
                    mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            Log.d("POI title", (marker.getTitle() != null) ? marker.getTitle() : "-");

                            JSONObject jsObj = pois.get(marker);
                            if (jsObj == null) jsObj = markers.get(marker);

                            if (jsObj != null) {
                                Log.d("POI jsonobj", jsObj.toString());
                                infoW = new MyinfoWindow(marker, jsObj, true);
                                mMap.setInfoWindowAdapter(infoW);
                                marker.showInfoWindow();
                                return true;
                            }
                            return false;
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("onPostExecute", e.getMessage());
            }
        }

        /**
         * Example: "Icons/Fuel.png" becomes "icons/fuel.png", then "icons_fuel.png", then
         * "drawable/poi_icons_fuel". An empty name gets the fallback drawable.
         */
        private int BindImgPOI(String iconFileName) {
            String _drawable;

            if (iconFileName.length() > 0) {
                iconFileName = iconFileName.toLowerCase();
                iconFileName = iconFileName.replace('/', '_');
                _drawable = "drawable/poi_" + iconFileName.substring(0, iconFileName.indexOf('.'));
            } else {
                _drawable = "drawable/poi_other_509";
            }

            return getResources().getIdentifier(_drawable, null, getPackageName());
        }
    }

    /**
     * One poll of current vehicle positions for the signed-in user; the reply is drawn by
     * renderMarker on the main thread.
     */
    private class AsyncTrack extends AsyncTask<Void, Void, JSONObject> {
        private String mUsername;
        private String mPwd;
        private int mGroup;
        private String mServer;
        private String mURL;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // markers keeps the markers on the map until renderMarker draws the reply, so a
            // failed poll leaves them tappable.
        }

        AsyncTrack(String Username, String Pwd, int Group) {
            mUsername = Username;
            mPwd = Pwd;
            mGroup = Group;
            // Runs on the main thread when the Runnable creates the task, reading the server entry
            // from the session details.
            mServer = mySession.getUserDetails().get("server");

            // With user "a b" and group -1 this gives
            // <api_domain>/mobile-cs/current?login=a%20b&groupId=-1&orderby=plate_no&direction=asc.
            mURL = String.format("%s/mobile-cs/current?login=%s&groupId=%s&orderby=%s&direction=%s",
                    getResources().getString(R.string.api_domain),
                    Uri.encode(mUsername),
                    mGroup,
                    "plate_no",
                    "asc");
        }

        protected JSONObject doInBackground(Void... args) {
            ContentValues params = new ContentValues();
            JSONObject jsObj = null;
            String create_time;

            try {

                // Fetches only when the session has a name; otherwise jsObj stays null and
                // onPostExecute draws nothing.
                if (mySession.getUserDetails().get("name") != null) {
                    params.put("server", mServer);
                    params.put("Username", mUsername);
                    params.put("Group", mGroup);
                    params.put("Orderby", "plate_no");
                    params.put("Direction", "asc");
                    jsObj = RestClient.get(mURL, mUsername, mPwd);

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    create_time = dateFormat.format(Calendar.getInstance().getTime());
                    // If RestClient.get returns null, toString throws here and the catch returns
                    // null, so a failed fetch counts as no reply.
                    Log.d("Map-live-data", mUsername + "|" + create_time + "|" + jsObj.toString());
                }
            } catch (Exception e) {
                jsObj = null;
                e.printStackTrace();
            }
            return jsObj;
        }

        @Override
        protected void onPostExecute(JSONObject json_data) {
            // A null reply or one without the Livetracking array leaves the current markers as
            // they are.
            if (json_data != null && json_data.has(TAG_LIVETRACKING)) {
                renderMarker(json_data);
            }
        }
    }

    /**
     * Looks up a street address for a tapped marker in the background and passes it to that
     * marker's MyinfoWindow.
     */
    private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {

        MyinfoWindow mMyinfoWindow;
        Marker mMarker;
        Context mContext;

        public ReverseGeocodingTask(Context context, MyinfoWindow myinfoWindow, Marker marker) {
            mContext = context;
            mMyinfoWindow = myinfoWindow;
            mMarker = marker;
        }

        protected String doInBackground(LatLng... params) {
            // Built from the application context that the tap listener passes in.
            Geocoder geocoder = new Geocoder(mContext);
            LatLng latLng = params[0];
            String address = "";
            List<Address> addresses = null;
            try {
                // Asks for a single match; an IOException, such as no network, leaves the address
                // as "".
                addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address addr = addresses.get(0);
                    // Each part that is present is added after a space, so a non-empty result
                    // starts with a space, and parts that repeat each other appear twice.
                    address = (addr.getFeatureName() != null) ? address + " " + addr.getFeatureName() : address;
                    address = (addr.getAddressLine(0) != null) ? address + " " + addr.getAddressLine(0) : address;
                    address = (addr.getAddressLine(1) != null) ? address + " " + addr.getAddressLine(1) : address;
                    address = (addr.getSubLocality() != null) ? address + " " + addr.getSubLocality() : address;
                    address = (addr.getAdminArea() != null) ? address + " " + addr.getAdminArea() : address;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return address;
        }

        protected void onPostExecute(String addressText) {
            Log.d("onPostExecute", addressText);
            // The address is stored even when the window has closed, so it is there if this
            // adapter is used again.
            mMyinfoWindow.setmAddress(addressText);
            // A marker tapped since then keeps its own window.
            if (!mMarker.isInfoWindowShown()) return;
            mMap.setInfoWindowAdapter(mMyinfoWindow);
            mMarker.showInfoWindow();
        }
    }
}

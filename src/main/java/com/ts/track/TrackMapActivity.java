/*
 * Shows live vehicle positions on a Google map, optionally with points of interest, and keeps them
 * current by polling a tracking endpoint. onCreate loads the map asynchronously, and onMapReady
 * reads the launching intent's extras, draws the first snapshot through renderMarker and may start
 * POI_AsyncTask. While the activity is resumed, a Handler reruns AsyncTrack every refresh_interval
 * seconds, and each reply is redrawn by renderMarker, which swaps the markers map that the click
 * listeners and MyinfoWindow read. Depending on which click listener was set last, tapping a
 * marker either shows a MyinfoWindow at once or starts a ReverseGeocodingTask that installs one
 * with the looked-up address. A GoogleApiClient is connected in onStart and disconnected in
 * onStop.
 */
package com.ts.track;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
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

/**
 * Map, session and polling state live on the UI thread; the marker maps and jsArr are written from
 * onMapReady and from AsyncTask onPostExecute methods, which all run on the main thread, so those
 * writes run one after another.
 */
public class TrackMapActivity extends BaseActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Poll period in seconds, read from preferences in onCreate; being static, it is shared by
     * every instance of the activity. A negative value turns polling off in setAsyncState.
     */
    private static int refresh_interval = 60;
    UserSessionManager mySession;
    JSONArray jsArr = null;
    /**
     * Vehicle markers from the latest render, each mapped to the JSON row it was drawn from;
     * renderMarker removes the old markers and replaces this map on every redraw, so lookups find
     * only markers currently on the map.
     */
    HashMap<Marker, JSONObject> markers;
    /**
     * POI markers mapped to their JSON rows; created empty in POI_AsyncTask.onPreExecute and left
     * null when POIs are off, which is why the vehicle click listener checks it for null.
     */
    HashMap<Marker, JSONObject> pois;
    MyinfoWindow infoW;
    String geoAddress = "";
    AlertDialog.Builder builder;
    AlertDialog alertDialog;
    AlertDialog loadDialog;
    private Location mLastLocation;
    private static final int FINE_LOCATION_PERMISSION_REQUEST = 1;
    private static final int CONNECTION_RESOLUTION_REQUEST = 2;
    private MapFragment mapFragment;
    private GoogleMap mMap;
    private GoogleApiClient mGoogleApiClient;

    private OnInfoWindowElemTouchListener infoButtonListener;
    private ViewGroup infoWindow;
    private MapWrapperLayout mapWrapperLayout;

    String _activity;
    /**
     * Plate of the vehicle the screen was opened for; renderMarker opens its info window and
     * follows its position with the camera.
     */
    String _plate_no ;
    /**
     * Camera target; starts from the intent extras and is overwritten whenever a rendered row
     * carries the plate in _plate_no.
     */
    double _lat ;
    double _lng ;
    int _groupId;
    JSONObject _json_data;
    int _icon;
    /**
     * Listed in the same order as the switch in showMapTypeSelectorDialog and as GoogleMap map
     * types 1 to 4, so an item's index is its map type minus 1.
     */
    private static final CharSequence[] MAP_TYPE_ITEMS = {"Road Map", "Satellite", "Terrain", "Hybrid"};

    Handler mHandler;
    Runnable mRunnable;


    /**
     * JSON keys of the tracking reply; TAG_LIVETRACKING names the array of per-vehicle rows and
     * the other keys are fields inside each row.
     */
    private static final String TAG_LIVETRACKING = "Livetracking";

    private static final String TAG_PLATE_NO = "plate_no";
    private static final String TAG_DATA_DATE = "data_date";
    private static final String TAG_SPEED = "speed";
    private static final String TAG_LAT = "lat";
    private static final String TAG_LNG = "lng";
    private static final String TAG_DRIVER_NAME = "driver_name";
    private static final String TAG_DRIVER_PHONE = "driver_phone";
    private static final String TAG_ADDRESS = "address";
    private static final String TAG_FUEL_LEFT = "fuel_left";
    private static final String TAG_TEMP = "temp";
    private static final String TAG_STATE = "state";
    private static final String TAG_IN1 = "input1";
    private static final String TAG_IN2 = "input2";
    private static final String TAG_LICENSE ="license";
    private static final String TAG_POWER_STATUS = "power_status";
    private static final String TAG_HEADING = "heading";
    private static final String TAG_ICON = "icon_path";
    private static final String TAG_GPS_STATUS= "gps_status";
    private static final String TAG_DIFF_MINUTE = "diff_minute";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // getMapAsync only queues the callback; mMap stays null until onMapReady runs, so the
        // map-type button guards on it.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapWrapperLayout = findViewById(R.id.map_relative_layout);
        mapFragment.getMapAsync(this);

        Button bt_maptype = findViewById(R.id.bt_maptype);
        bt_maptype.setOnClickListener(v -> showMapTypeSelectorDialog());

        mySession = new UserSessionManager(this);
        // Read before onResume starts polling, so the first postDelayed already uses the stored
        // period.
        refresh_interval= getSync_frequency(TrackMapActivity.this);
        // The client must exist before onStart calls connect on it.
        buildGoogleAPIClient();
        findLocation();
    }

    private void buildGoogleAPIClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Asks for fine location with request code 1 only while it is not granted; once granted it
     * does nothing. Called at creation and again from onConnected.
     */
    private void findLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                    FINE_LOCATION_PERMISSION_REQUEST);
        }
    }


    private void showMapTypeSelectorDialog() {
        // The button works once onMapReady has set the map.
        if (mMap == null) return;
        // Prepare the dialog by setting up a Builder.
        final String fDialogTitle = "Select Map Type";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // GoogleMap numbers NORMAL through HYBRID as 1 to 4, so subtracting 1 gives the list
        // index: SATELLITE (2) pre-checks index 1, and MAP_TYPE_NONE (0) gives -1, which checks no
        // item.
        builder.setTitle(fDialogTitle);

        // Find the current map type to pre-check the item representing the current state.
        int checkItem = mMap.getMapType() - 1;

        // Add an OnClickListener to the dialog, so that the selection will be handled.
        builder.setSingleChoiceItems(
                MAP_TYPE_ITEMS,
                checkItem,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // item is the clicked index in MAP_TYPE_ITEMS; each case maps it to the
                        // matching GoogleMap constant, and any other index falls back to the road
                        // map.
                        switch (item) {
                            case 0:
                                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                break;
                            case 1:
                                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                break;
                            case 2:
                                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                                break;
                            case 3:
                                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                break;
                            default:
                                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        }
                        // Dismissing on the first pick makes the dialog a one-tap chooser.
                        dialog.dismiss();
                    }
                }
        );
        // Build the dialog and show it.
        AlertDialog fMapTypeDialog = builder.create();
        // Tapping outside closes the dialog without changing the map type.
        fMapTypeDialog.setCanceledOnTouchOutside(true);
        fMapTypeDialog.show();
    }

    /**
     * Stored as a string preference and parsed with Integer.valueOf, so "30" yields 30 seconds; an
     * absent key yields 60.
     */
    protected int getSync_frequency(Context context) {
        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(this);
        String sFreq = prfs.getString("PREF_SYNC_FREQUENCY", "60");
        return Integer.valueOf(sFreq);
    }

    protected boolean isShowPOI(Context context) {
        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(this);
        return prfs.getBoolean("PREF_MAP_SHOW_POI", false);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 59 dp at density 1.5 gives 88.5
     * + 0.5 = 89.0, so 89 px; at density 2.0 it gives 118.5, truncated to 118.
     */
    public static int getPixelsFromDp(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    @Override
    public void onMapReady(GoogleMap gMap) {
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapWrapperLayout = findViewById(R.id.map_relative_layout);
        // The 39+20 dp offset is converted with getPixelsFromDp, so it scales with screen density.
        mapWrapperLayout.init(gMap, getPixelsFromDp(this, 39+20));
        mMap = gMap;
        //check permission
        checkPermission();

        // The my-location layer is enabled here only when both location permissions are already
        // granted at the moment the map becomes ready.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }

        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);

        // POIs load asynchronously, so they appear after the vehicle markers drawn below; when
        // POIs are off, clear() empties the map before any vehicle marker is added.
        if (isShowPOI(getApplicationContext())) {
            // POI
            new POI_AsyncTask().execute();
        } else {
            mMap.clear();
        }

        // Initial state comes from the launching intent: plate and coordinates for the camera, and
        // jsonStr holding a reply with the same Livetracking array that AsyncTrack receives.
        Bundle extras = getIntent().getExtras();
        _activity = extras.getString("activity");
        _plate_no = extras.getString("plate_no");
        _lat = extras.getDouble("lat");
        _lng = extras.getDouble("lng");
        _groupId = extras.getInt("groupId");
        String sJson = extras.getString("jsonStr");
        // A missing or unparsable jsonStr leaves _json_data null, and renderMarker then returns
        // without drawing or moving the camera.
        if(sJson !=null)
            try {
                _json_data = new JSONObject(sJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        // Must exist before renderMarker, which iterates its keys to remove old markers.
        markers = new HashMap<Marker, JSONObject>();
        renderMarker(_json_data);
    }

    /**
     * On M and later, requests both coarse and fine location with request code 10 when either is
     * missing; earlier versions grant at install time and skip the request.
     */
    public void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        10);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clears this flag on every menu selection, including Up, before the default handling
        // runs.
        MainActivity.RESUME_FROM_ACTIVITY = false;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Rechecks fine location each time the client connects.
        findLocation();
    }

    /**
     * Starts or stops the periodic poll. Each start builds a new Handler and Runnable; the
     * Runnable starts an AsyncTrack for group -1 and reposts itself, so polls repeat every
     * refresh_interval seconds (60 gives 60000 ms) until removeCallbacks. The first poll runs a
     * full period after resume; until then the snapshot drawn in onMapReady stays on the map.
     */
    private void setAsyncState(boolean start)
    {
        if (start){
            if (refresh_interval > -1){
                mHandler = new Handler();
                mRunnable = new Runnable() {
                    public void run() {
                        new AsyncTrack(mySession.getUsername(), mySession.getPwd(), -1).execute();

                        // Rescheduling right after starting the task keeps polls on a fixed period
                        // regardless of how long each request takes.
                        mHandler.postDelayed(this, refresh_interval * 1000);
                    }
                };

                mHandler.postDelayed(mRunnable, refresh_interval * 1000);
            } else {
                // A negative interval only cancels a loop left from an earlier start.
                if (mHandler !=null)
                    mHandler.removeCallbacks(mRunnable);
            }
        } else {
            // Only the most recent Runnable is removed; onPause runs before every later onResume,
            // so at most one loop is posted at a time.
            if (mHandler !=null)
                mHandler.removeCallbacks(mRunnable);
        }
    }

    @Override
    protected void onStart() {
        // Connect and disconnect pair with onStart and onStop; the client was built in onCreate,
        // so it is non-null here.
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        setAsyncState(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Builds only when the client is null, so normally the one from onCreate is kept.
        buildGoogleAPIClient();
        setAsyncState(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setAsyncState(false);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Toast.makeText(this, "Connection suspended", Toast.LENGTH_SHORT).show();
    }

    /**
     * With a resolution, Play services shows its own fix screen and reports to onActivityResult
     * under request code 2; if that intent cannot be sent, the client simply reconnects. Without a
     * resolution, an error dialog is shown under request code 1.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, CONNECTION_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                mGoogleApiClient.connect();
            }
        } else {
            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), this,
                    FINE_LOCATION_PERMISSION_REQUEST).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reconnects only after a successful resolution; a cancelled one leaves the client
        // disconnected until the next onStart.
        if (requestCode == CONNECTION_RESOLUTION_REQUEST && resultCode == RESULT_OK) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Redraws every vehicle from a response holding a "Livetracking" array. It removes the old
     * vehicle markers first and records each new marker's JSON in markers for click lookup.
     */
    private void renderMarker(JSONObject json) {
        // A null reply, such as from a missing jsonStr extra, leaves the current markers and
        // camera untouched.
        if(json == null)
            return;

        String strPlate_no = "";

        try {
            // Removes the previous poll's vehicle markers, not the POI markers; markers then holds
            // this poll's alone.
            for (Marker old : markers.keySet()) old.remove();
            markers = new HashMap<>();

            // getJSONArray throws when the key is absent; the outer catch logs it with the last
            // plate read, after the old markers have already been removed.
            jsArr = json.getJSONArray(TAG_LIVETRACKING);
            for (int i = 0; i < jsArr.length(); i++) {
                JSONObject c = jsArr.getJSONObject(i);

                String data_date = "";
                if (c.has(TAG_DATA_DATE))
                    data_date = c.getString(TAG_DATA_DATE);
                // plate_no is required: getString throws for a missing one and ends the whole pass
                // through the outer catch. Optional fields default to "" or 0 when absent, and the
                // numeric ones also when null.
                String plate_no = c.getString(TAG_PLATE_NO);
                strPlate_no = plate_no;
                int speed = 0;
                if(c.has(TAG_SPEED) && !c.isNull(TAG_SPEED))
                    speed = c.getInt(TAG_SPEED);
                String state = "";
                if(c.has(TAG_STATE))
                    state = c.getString(TAG_STATE);
                int heading = 0;
                if(c.has(TAG_HEADING)  && !c.isNull(TAG_HEADING))
                    heading = c.getInt(TAG_HEADING);

                String gps_status = "";
                if(c.has(TAG_GPS_STATUS))
                    gps_status = c.getString(TAG_GPS_STATUS);
                int diff_minute = 0;
                if(c.has(TAG_DIFF_MINUTE)  && !c.isNull(TAG_DIFF_MINUTE))
                    diff_minute = c.getInt(TAG_DIFF_MINUTE);
                String icon_path = "";
                // An empty icon_path keeps the generic colour icons in BindImgState.
                if(c.has(TAG_ICON) && c.getString(TAG_ICON).length() > 0)
                    icon_path = c.getString(TAG_ICON);
                double latitude = 0;
                double longitude = 0;

                // Rows without usable coordinates are drawn at 0,0.
                if (c.has(TAG_LAT) && c.has(TAG_LNG)  && !c.isNull(TAG_LAT) && !c.isNull(TAG_LNG)) {
                    latitude = c.getDouble(TAG_LAT);
                    longitude = c.getDouble(TAG_LNG);
                }
                // Tracking the focused vehicle here lets the camera move after the loop follow its
                // newest position.
                if(plate_no.equals(_plate_no)) {
                    _lat = latitude;
                    _lng = longitude;
                }
                String address = "";
                if (c.has(TAG_ADDRESS)) {
                    address = c.getString(TAG_ADDRESS);
                }

                String fuel_left = "";
                if (c.has(TAG_FUEL_LEFT)) {
                    fuel_left = c.getString(TAG_FUEL_LEFT);
                }

                String temp = "";
                if (c.has(TAG_TEMP)) {
                    temp = c.getString(TAG_TEMP);
                }

                String in1 = "";
                if (c.has(TAG_IN1)) {
                    in1 = c.getString(TAG_IN1);
                }

                String in2 = "0";
                if (c.has(TAG_IN2)) {
                    in2 = c.getString(TAG_IN2);
                }
                String power_status = "";
                if (c.has(TAG_POWER_STATUS)) {
                    power_status = c.getString(TAG_POWER_STATUS);
                }

                // The icon depends only on these fields; for example state "1", speed 40, heading
                // 90 and no icon_path give drawable green_e.
                int icon = BindImgState(icon_path, state, speed, heading, gps_status, diff_minute);
                boolean blinkOnIn1 = false;
                boolean blinkOnIn2 = false;
                if (in1.equals("1"))
                    blinkOnIn1 = true;
                if (in2.equals("1"))
                    blinkOnIn2 = true;
                String license = "";
                if (c.has(TAG_LICENSE)) {
                    license = c.getString(TAG_LICENSE);
                }
                LatLng latlng = new LatLng(latitude, longitude);
                try {
                    // A failure while adding this vehicle's marker is logged and the loop moves on
                    // to the next row; failures while reading the row above fall to the outer
                    // catch and stop the loop.
                    BitmapDescriptor icon_bm = BitmapDescriptorFactory.fromResource(icon);

                    // No title is set, which is how MyinfoWindow tells vehicle markers from the
                    // titled POI markers.
                    Marker vehicleMarker = mMap.addMarker(new MarkerOptions().position(latlng).snippet("พิกัด: " + latitude + "," + longitude).icon(icon_bm));
                    markers.put(vehicleMarker, c);

                    if(plate_no.equals(_plate_no))
                    {
                        // The focused vehicle's window opens without geocoding, so its address
                        // field stays empty until the marker is tapped.
                        MyinfoWindow infow = new MyinfoWindow(vehicleMarker, c, false);
                        mMap.setInfoWindowAdapter(infow);

                        vehicleMarker.showInfoWindow();
                    }

                    // The map holds one click listener, so this replaces whatever was set before,
                    // including POI_AsyncTask's; the last one set decides tap handling. Returning
                    // false lets the map open the window with the adapter currently set, and the
                    // geocoding task installs infoW once the address arrives.
                    mMap.setOnMarkerClickListener(marker -> {
                        JSONObject jsonObject = markers.get(marker);
                        if (jsonObject == null && pois != null) jsonObject = pois.get(marker);
                        if (jsonObject != null) {
                            infoW = new MyinfoWindow(marker, jsonObject, true);
                            LatLng markerPosition = marker.getPosition();

                            Context context = getApplicationContext();
                            ReverseGeocodingTask reverseGeocodingTask =
                                    new ReverseGeocodingTask(context, infoW, marker);
                            reverseGeocodingTask.execute(markerPosition);
                        }
                        return false; // return false to display the info window
                    });
                }catch(Exception e)
                {
                    e.printStackTrace();
                    Log.d("onPostExecute iconMap ", plate_no + "-->" + e.getMessage());
                }
            }

            // Runs after the loop at zoom 15 on the focused vehicle; if no row matched _plate_no,
            // it centres on the intent's coordinates.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(_lat, _lng), 15));

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("onPostExecute", strPlate_no + "-->" + e.getMessage());
        }
    }

    /**
     * Picks a drawable id in priority order: more than 30 minutes since the last report gives
     * loss, then GPS status "V" gives gpsv, then the state and speed icon. With icon_path "truck",
     * state "1" and speed 0 give truck_start, state "1" with speed 30 and heading 180 gives
     * truck_run_s, and any other state gives truck_stop. getIdentifier returns 0 when no drawable
     * has the built name.
     */
    private int BindImgState(String icon_path, String v_state, int speed, int heading, String gps_status, int diff_minute) {
        int res_id;
        // A stale report wins over every other status, whether or not icon_path is set.
        if (diff_minute > 30) {
            res_id = R.drawable.loss;
        } else {
            if (gps_status.equals("V")) {
                res_id = R.drawable.gpsv;
            } else {
                if(icon_path.length()==0) {
                    if (v_state.equals("1")) {
                        // running green
                        if (speed > 0)
                            res_id = getResources().getIdentifier("drawable/" + "green_" + IconHeading(heading), null, getPackageName());
                            // run yellow
                        else
                            res_id = getResources().getIdentifier("drawable/" + "yellow_n", null, getPackageName());
                    } else {
                        // red
                        res_id = getResources().getIdentifier("drawable/" + "red_park", null, getPackageName());
                    }
                } else {
                    // running green
                    if (v_state.equals("1")) {
                        if (speed > 0)
                        // run speed&heading
                            res_id = getResources().getIdentifier("drawable/" + icon_path + "_run_"+IconHeading(heading), null, getPackageName());
                        else {
                        // run yellow
                            res_id = getResources().getIdentifier("drawable/" + icon_path + "_start", null, getPackageName());
                        }
                    } else {
                        // red
                        res_id = getResources().getIdentifier("drawable/" + icon_path + "_stop", null, getPackageName());
                    }
                }
            }
        }

        return res_id;
    }

    /**
     * Maps a compass heading in degrees to one of eight suffixes in 45-degree sectors centred on
     * each direction; with integer headings the fractional bounds just split neighbours, so 22 is
     * n, 23 is en, 90 is e and 338 is n. Headings outside 0 to 360 return an empty string.
     */
    private String IconHeading(int heading)
    {
        String direction = "";
        if(heading>=22.6 && heading<=67.5)
            direction = "en";
        else if(heading>=67.6 && heading<=112.5)
            direction = "e";
        else if(heading>=112.6 && heading<=157.5)
            direction = "es";
        else if(heading>=157.6 && heading<=202.5)
            direction = "s";
        else if(heading>=202.6 && heading<=247.5)
            direction = "ws";
        else if(heading>=247.6 && heading<=292.5)
            direction = "w";
        else if(heading>=292.6 && heading<=337.5)
            direction = "wn";
        else if (heading>=337.6 && heading<=360 || heading>=0 && heading<=22.5)
            direction = "n";
        return direction;
    }


    /**
     * One poll of the current-position endpoint: the constructor builds the URL on the UI thread,
     * doInBackground fetches it, and onPostExecute hands a reply with a Livetracking array to
     * renderMarker on the main thread.
     */
    private class AsyncTrack extends AsyncTask<Void, Void, JSONObject> {
        private String mServer;
        private String mUsername;
        private String mPwd;
        private int mGroup;
        private String mURL;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // markers keeps the markers on the map until renderMarker draws the reply, so a
            // failed poll leaves them tappable.
        }

        AsyncTrack(String user, String pwd, int groupId) {
            this.mUsername = user;
            this.mPwd = pwd;
            this.mGroup = groupId;
            this.mServer = mySession.getUserDetails().get("server");
            // For login "a b" and group -1 the URL ends in
            // /mobile-cs/current?login=a%20b&groupId=-1&orderby=plate_no&direction=asc; Uri.encode
            // escapes the login so spaces or ampersands cannot split the query.
            this.mURL = String.format("%s/mobile-cs/current?login=%s&groupId=%s&orderby=%s&direction=%s",
                    getResources().getString(R.string.api_domain),
                    Uri.encode(this.mUsername),
                    this.mGroup,
                    "plate_no",
                    "asc");
        }

        @Override
        protected JSONObject doInBackground(Void... param) {
            ContentValues values = new ContentValues();
            JSONObject json = null;
            try {
                // Fetches only when the session has a name; otherwise null is returned and
                // onPostExecute draws nothing.
                if (mySession.getUserDetails().get("name") != null) {
                    values.put("server", mServer);
                    values.put("Username", this.mUsername);
                    values.put("Group", this.mGroup);
                    values.put("Orderby", "plate_no");
                    values.put("Direction", "asc");
                    json = RestClient.get(mURL, this.mUsername, this.mPwd);
                    String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

                    // If RestClient.get returned null, toString throws here and the catch still
                    // returns null, so nothing is drawn.
                    Log.d("Map-live-data", this.mUsername + "|" + timeStamp + "|"+ json.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            // Null replies and replies without the array leave the current markers in place.
            if (json != null) {
                if (json.has(TAG_LIVETRACKING)) {
                    renderMarker(json);
                }
            }
        }
    }

    /**
     * Info-window adapter for one marker and its JSON row. A non-empty marker title selects the
     * POI layout and reads lat and lon; otherwise it uses the vehicle layout with lat and lng. The
     * layout is inflated once in the constructor and refilled on each getInfoContents call, and
     * mAddress is filled later by ReverseGeocodingTask.
     */
    class MyinfoWindow implements GoogleMap.InfoWindowAdapter {
        View _infoWindow;
        Marker _marker;
        JSONObject _jsObj;
        boolean _geocoding;
        String _marker_type = "vehicle";

        LatLng _latlng = null;
        String _title = "";
        String mAddress = "";

        public MyinfoWindow(Marker marker, JSONObject jsonObj, boolean geocoding) {
            _jsObj = jsonObj;
            _marker = marker;
            _geocoding = geocoding;
            _title = (_marker.getTitle() != null ? _marker.getTitle() : "");
            Log.d("Marker title: ", _title );
            if (_title.length() > 0) {
                _marker_type = "POI";
                _infoWindow = getLayoutInflater().inflate(
                        R.layout.infowindow_poi, null);
                try {
                    _latlng = new LatLng(_jsObj.getDouble("lat"), _jsObj.getDouble("lon"));
                } catch (Exception e) {
                    Log.d("Exception", e.getMessage());
                }
            } else {
                _marker_type = "vehicle";
                _infoWindow = getLayoutInflater().inflate(
                        R.layout.infowindow, null);
                try {
                    _latlng = new LatLng(_jsObj.getDouble("lat"), _jsObj.getDouble("lng"));
                } catch (Exception e) {
                    Log.d("Exception", e.getMessage());
                }
            }
        }

        public void setmAddress(String mAddress){
            this.mAddress = mAddress;
        }

        @Override
        public View getInfoWindow(Marker marker) {

            // Returning null makes the map draw its default frame and call getInfoContents for the
            // body.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // The POI window shows only the name and, when geocoding was requested, the stored
            // address; it returns the view even when filling it failed.
            if (_marker_type == "POI") {
                try {

                    TextView textPoiName = _infoWindow
                            .findViewById(R.id.tv_poi_name);
                    TextView textLatLng = _infoWindow
                            .findViewById(R.id.tv_latlng);
                    TextView textAddress = _infoWindow
                            .findViewById(R.id.tv_address);

                    // POI name
                    textPoiName.setText(": "
                            + _jsObj.getString("poi_name"));

                    // Address
                        if (_geocoding)
                            textAddress.setText(mAddress);

                } catch (JSONException e) {
                    Log.d("JSONException", e.getMessage());
                } catch (Exception e) {
                    Log.d("Exception", e.getMessage());
                }
                return _infoWindow;
            } else {
                try {

                    TextView textDate = _infoWindow
                            .findViewById(R.id.tv_time);
                    TextView textPlateNo = _infoWindow
                            .findViewById(R.id.tv_plate_no);
                    TextView textLatLng = _infoWindow
                            .findViewById(R.id.tv_latlng);
                    TextView textSpeed = _infoWindow
                            .findViewById(R.id.tv_speed);
                    TextView textDriverName = _infoWindow
                            .findViewById(R.id.tv_driver_name);
                    TextView textDriveCall = _infoWindow
                            .findViewById(R.id.tv_driver_phone);
                    TextView textAddress = _infoWindow
                            .findViewById(R.id.tv_address);
                    TextView textLicense = _infoWindow
                            .findViewById(R.id.tv_license);

                    final ImageButton btnCall = _infoWindow
                            .findViewById(R.id.imgBtnCall);

                    // data_date
                        textDate.setText(": "
                                + _jsObj.getString("data_date"));

                    // plate_no
                    textPlateNo.setText(": " + _jsObj.getString("plate_no"));

                    // latlng
                    textLatLng.setText(": " + _jsObj.getString("lat")
                            + ", " + _jsObj.getString("lng"));

                    // speed
                    textSpeed.setText(": " + _jsObj.getString("speed"));

                    // driver name
                    textDriverName
                            .setText(": "
                                    + (_jsObj.getString("driver_name") != null ? _jsObj
                                    .getString("driver_name") : ""));

                    // driver tel. number

                    String driver_call = _jsObj.getString("driver_phone") != null ? _jsObj
                            .getString("driver_phone") : "";
                    // Strips parentheses, whitespace and hyphens to get the dial string: "(081)
                    // 234-5678" becomes "0812345678", 10 digits, so the call button is shown; a
                    // 9-digit result hides it.
                    String driver_phone = driver_call.replaceAll("[()\\s-]+", "");
                    textDriveCall.setText(": " + driver_call);
                    if(_jsObj.has("license"))
                        textLicense.setText(": " + _jsObj.getString("license") );

                    geoAddress = "...";
                    if (_geocoding)
                        textAddress.setText(mAddress);

                    // The call button's touch listener is wired only for dial strings of 10 or
                    // more digits; shorter ones leave the button invisible.
                    if (driver_phone.length() >= 10) {
                        // listener btn

                        infoButtonListener = new OnInfoWindowElemTouchListener(btnCall,
                                getResources().getDrawable(R.drawable.ic_phone40_gray),
                                getResources().getDrawable(R.drawable.ic_phone40_green)) {
                            @Override
                            protected void onClickConfirmed(View v, Marker marker) {
                                // Below M the call permission is granted at install time; on newer
                                // versions a missing permission triggers a request with code 9
                                // instead of a call.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                                    phoneCall(driver_phone);
                                } else if (ActivityCompat.checkSelfPermission(TrackMapActivity.this, Manifest.permission.CALL_PHONE)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    phoneCall(driver_phone);
                                } else {
                                    ActivityCompat.requestPermissions(TrackMapActivity.this,
                                            new String[]{Manifest.permission.CALL_PHONE}, 9);
                                }
                            }
                            // Checks the permission again before sending, since the pre-M branch
                            // calls here without checking; the ACTION_CALL intent is wrapped in a
                            // PendingIntent and sent right away.
                            private void phoneCall(String phone){
                                if (ActivityCompat.checkSelfPermission(TrackMapActivity.this, Manifest.permission.CALL_PHONE)
                                        == PackageManager.PERMISSION_GRANTED)
                                {
                                    Intent callIntent = new Intent(Intent.ACTION_CALL);

                                    callIntent.setData(Uri.parse("tel:" + phone));

                                    PendingIntent pi = null ;
                                    // FLAG_IMMUTABLE exists from M onward, so older versions use
                                    // FLAG_UPDATE_CURRENT.
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                        pi = PendingIntent.getActivity(TrackMapActivity.this.getBaseContext(), 0, callIntent,PendingIntent.FLAG_IMMUTABLE);
                                    else
                                        pi = PendingIntent.getActivity(TrackMapActivity.this.getBaseContext(), 0, callIntent,PendingIntent.FLAG_UPDATE_CURRENT);

                                    try {

                                        pi.send();

                                    } catch (PendingIntent.CanceledException e) {
                                        e.printStackTrace();
                                    }

                                }
                                else{
                                    Toast.makeText(TrackMapActivity.this,
                                            "You don't assign permission.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        };


                        btnCall.setOnTouchListener(infoButtonListener);

                        mapWrapperLayout.setMarkerWithInfoWindow(marker,
                                _infoWindow);

                        btnCall.setVisibility(View.VISIBLE);
                    } else {
                        btnCall.setVisibility(View.INVISIBLE);
                    }
                } catch (JSONException e) {
                    // A missing key stops filling the remaining fields, and the partly filled view
                    // is still returned.
                    Log.d("Exception", e.getMessage());
                }
                return _infoWindow;
            }
        }
    }

    /**
     * Loads the user's points of interest once, when enabled in preferences, and adds a titled
     * marker per row. It replaces the map's click listener with one that looks up POIs first, then
     * vehicles, and opens the window itself.
     */
    private class POI_AsyncTask extends AsyncTask<String, String, JSONObject> {
        String mURL;

        POI_AsyncTask() {
            super();
            this.mURL = getResources().getString(R.string.api_domain)
                    + "/mobile-cs/poi"
                    + "?login="
                    + Uri.encode(mySession.getUsername());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Reset on the main thread before the request, so the vehicle listener never sees a
            // POI map from an earlier load.
            pois = new HashMap<Marker, JSONObject>();
        }

        @Override
        protected JSONObject doInBackground(String... param) {
            JSONObject json = null;

            if (mySession.getUserDetails() == null)
                return null;
            // Authenticates with the session's login and password; a null reply makes
            // onPostExecute return without adding markers.
            json = RestClient.get(this.mURL, mySession.getLogin(), mySession.getPwd());

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            if (json == null)
                return;

            try {
                // Shares the jsArr field with renderMarker; both run on the main thread, so they
                // cannot overlap.
                jsArr = json.getJSONArray("pois");

                for (int i = 0; i < jsArr.length(); i++) {
                    JSONObject c = jsArr.getJSONObject(i);

                    String poi_name = c.getString("poi_name");
                    int icon = BindImgPOI(c.getString("icon"));

                    double latitude = 0;
                    double longitude = 0;

                    // Rows lacking lat or lon are placed at 0,0.
                    if (c.has("lat") && c.has("lon")) {
                        latitude = c.getDouble("lat");
                        longitude = c.getDouble("lon");
                    }


                    LatLng latlng = new LatLng(latitude, longitude);
                    // The title is what makes MyinfoWindow treat this marker as a POI.
                    Marker poiMarker = mMap.addMarker(new MarkerOptions()
                            .position(latlng).title(poi_name)
                            .icon(BitmapDescriptorFactory.fromResource(icon)));
                    pois.put(poiMarker, c);

                    // Returning true after showing the window stops the map from also running its
                    // default tap behaviour; a marker in neither map returns false.
                    mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            String title = (marker.getTitle() != null ? marker.getTitle() : "-");
                            Log.d("POI title", title);
                            JSONObject jsonObject = pois.get(marker);
                            if (jsonObject == null)
                                jsonObject = markers.get(marker);
                            if (jsonObject != null) {
                                Log.d("POI jsonobj", jsonObject.toString());
                                infoW = new MyinfoWindow(marker,
                                        jsonObject, true);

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
         * Turns a server icon path into a drawable name: "Shops/Cafe.PNG" is lowercased to
         * "shops/cafe.png", slashes become underscores, the text from the first dot is cut, giving
         * "drawable/poi_shops_cafe". An empty path uses poi_other_509.
         */
        private int BindImgPOI(String iconFileName) {
            String mDrawableName = "";
            if (iconFileName.length() > 0) {
                iconFileName = iconFileName.toLowerCase();
                mDrawableName = iconFileName.replace('/','_');
                mDrawableName = mDrawableName.substring(0, mDrawableName.indexOf('.'));
                mDrawableName = "drawable/poi_"+ mDrawableName;
            } else
                mDrawableName = "drawable/poi_other_509";

            // Returns 0 when no drawable has that name.
            int resID = getResources().getIdentifier(
                    mDrawableName, null,
                    getPackageName());
            return resID;
        }
    }

    /**
     * Looks up a street address for a tapped marker's position off the main thread, then stores it
     * in the given MyinfoWindow and, if that marker's window is still open, installs the adapter
     * and reopens it to redraw.
     */
    private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String>{
        Context mContext;
        MyinfoWindow mMyinfoWindow;
        Marker mMarker;

        public ReverseGeocodingTask(Context context,MyinfoWindow myinfoWindow, Marker marker){
            super();
            mContext = context;
            mMyinfoWindow = myinfoWindow;
            mMarker = marker;
        }

        @Override
        protected String doInBackground(LatLng... params) {
            Geocoder geocoder = new Geocoder(mContext);
            double latitude = params[0].latitude;
            double longitude = params[0].longitude;

            List<Address> addresses = null;
            String addressText = "";

            try {
                // Asks for at most one result; an IOException leaves addresses null and the text
                // empty.
                addresses = geocoder.getFromLocation(latitude, longitude,1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (addresses != null && addresses.size() > 0 ) {
                Address address = addresses.get(0);

                if (address.getFeatureName() != null) {
                    addressText = " " + address.getFeatureName();
                }

                if (address.getAddressLine(0) != null) {
                    addressText = addressText + " " + address.getAddressLine(0);
                }

                if (address.getAddressLine(1) != null) {
                    addressText = addressText + " " + address.getAddressLine(1);
                }

                if (address.getSubLocality() != null) {
                    addressText = addressText + " " + address.getSubLocality();
                }

                if (address.getAdminArea() != null) {
                    addressText = addressText + " " + address.getAdminArea();
                }

            }

            return addressText;
        }

        @Override
        protected void onPostExecute(String addressText) {
            Log.d("onPostExecute", addressText);

            // Stored even when the window has closed, so a later showInfoWindow with this adapter
            // shows the address.
            mMyinfoWindow.setmAddress(addressText);
            // A marker tapped since then keeps its own window.
            if (!mMarker.isInfoWindowShown()) return;

            mMap.setInfoWindowAdapter(mMyinfoWindow);
            // Showing again makes the map call getInfoContents once more, which picks up the new
            // address.
            mMarker.showInfoWindow();
        }
    }

}

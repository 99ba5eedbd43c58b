/*
 * Shows a live map of a user's vehicles and refreshes it on a timer. onCreate reads the selected
 * plate and position from the launching intent, waits for the map, and schedules a self-repeating
 * runnable that starts AsyncTrack at the preference-driven interval. Each AsyncTrack fetches the
 * Livetracking JSON, clears the map, draws one marker per record with an icon chosen by
 * BindImgState, and moves the camera to the selected vehicle. Tapping a marker installs a
 * MyinfoWindow that fills a custom layout from the record and starts ReverseGeocoding, which
 * writes the shared geoAddress field and re-shows the window. A Play services client runs
 * alongside, connected in onStart and disconnected in onStop, to read the device's last location.
 */
package com.ts.track;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ts.track.utility.RestClient;
import com.ts.track.utility.UserSessionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own map-ready callback and as both connection listeners for the Play services
 * client built in buildGoogleAPIClient.
 */
public class MapsActivity extends FragmentActivity
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Created only in onCreate, and only when the user passes the login check and the interval is
     * not below zero; otherwise both stay null and the pause and resume code skips them.
     */
    Runnable refresh;
    Handler handler;
    /**
     * Maps each drawn marker to the JSON record it came from. Each AsyncTrack replaces it with a
     * new map in onPreExecute, so lookups only find markers from the latest fetch.
     */
    HashMap<Marker, JSONObject> markers;
    private GoogleApiClient mGoogleApiClient;
    private GoogleMap mMap;
    int _icon;
    /**
     * Plate number of the vehicle the screen was opened for; the record with this plate gets the
     * camera and an open info window.
     */
    String _plate_no;
    private MapFragment mapFragment;
    String _activity;
    /**
     * Camera target; it starts from the intent extras and is overwritten by the matching record on
     * each fetch.
     */
    double _lng;
    double _lat;
    /**
     * Holds the array from the most recent fetch and is replaced on the next one.
     */
    JSONArray vehicleRecords = null;
    UserSessionManager session;
    /**
     * The adapter from the last marker tap; it is replaced on every tap.
     */
    MyinfoWindow infoW;
    /**
     * Shared between ReverseGeocoding, which writes it off the main thread, and getInfoContents,
     * which shows it once the lookup has finished.
     */
    String geoAddress = "";
    private Location mLastLocation;
    /*
     * Define a request code to send to Google Play services This code is
     * returned in Activity.onActivityResult
     */
    private final static int CONNECTION_RESOLUTION_REQUEST = 2;
    private final static int FINE_LOCATION_PERMISSION_REQUEST = 1;

    private static final String TAG_LIVETRACKING = "Livetracking";
    private static final String TAG_DATA_DATE = "data_date";
    private static final String TAG_PLATE_NO = "plate_no";
    private static final String TAG_ICON = "icon_path";
    private static final String TAG_LAT = "lat";
    private static final String TAG_LNG = "lng";
    private static final String TAG_SPEED = "speed";
    private static final String TAG_HEADING = "heading";
    private static final String TAG_IN1 = "input1";
    private static final String TAG_IN2 = "input2";
    private static final String TAG_LICENSE = "license";
    private static final String TAG_STATE = "state";
    private static final String TAG_ADDRESS = "address";
    private static final String TAG_TEMP = "temp";
    private static final String TAG_FUEL_LEFT = "fuel_left";
    private static final String TAG_DRIVER_NAME = "driver_name";
    private static final String TAG_DRIVER_PHONE = "driver_phone";
    private static final String TAG_POWER_STATUS = "power_status";
    private static final String TAG_GPS_STATUS = "gps_status";
    private static final String TAG_DIFF_MINUTE = "diff_minute";
    /**
     * Seconds between refreshes. Being static, it is shared by every instance and is re-read from
     * preferences in onCreate and onResume.
     */
    private static int refresh_interval = 30;

    /**
     * The order must follow the map type constants minus one, because showMapTypeSelectorDialog
     * uses getMapType() - 1 as the checked index and the click switch maps index 0 to 3 back to
     * those types.
     */
    private static final CharSequence[] MAP_TYPE_ITEMS =
            {"Road Map", "Satellite", "Terrain", "Hybrid"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        Button bt_maptype = findViewById(R.id.bt_maptype);
        bt_maptype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                showMapTypeSelectorDialog();
            }
        });
        session = new UserSessionManager(MapsActivity.this);
        // Only when checkLogin returns false are the extras read, the map requested and the
        // refresh timer set up.
        if (!session.checkLogin()) {
            Bundle b = getIntent().getExtras();
            _activity = b.getString("activity");
            _plate_no = b.getString("plate_no");
            _lat = b.getDouble("lat");
            _lng = b.getDouble("lng");
            // Obtain the MapFragment and get notified when the map is ready to be used.
            mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);

            // Runs before the timer is created so that a negative preference value stops any
            // runnable from being posted.
            refresh_interval = getSync_frequency(this);

            if(refresh_interval > -1) {
                handler = new Handler();
                refresh = new Runnable() {
                    public void run() {
                        new AsyncTrack(session.getUsername(), -1).execute();
                        // The runnable reschedules itself, so one post keeps the refresh going.
                        // For example, 60 gives a refresh every 60000 ms after the first fetch,
                        // which onMapReady starts.
                        handler.postDelayed(this, refresh_interval * 1000);
                    }
                };
                // The first timed fetch waits a full interval, because onMapReady already makes
                // the initial one.
                handler.postDelayed(refresh, refresh_interval * 1000);
            }else{
                if(handler !=null) {
                    handler.removeCallbacks(refresh);
                }
            }
        }
        // Create an instance of GoogleAPIClient.
        buildGoogleAPIClient();
        // On a first launch the client has not connected yet, since connect happens in onStart, so
        // the location read normally happens later from onConnected.
        findLocation();
    }

    private void buildGoogleAPIClient() {
        // The null check lets onResume call this again without replacing a client that is already
        // connected.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }
    /**
     * Either requests the fine location permission or, when it is granted and the client is
     * connected, stores the fused provider's last known location. When granted but not yet
     * connected it does nothing.
     */
    private void findLocation() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, FINE_LOCATION_PERMISSION_REQUEST );
        } else if (mGoogleApiClient.isConnected()) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }
    }

    private void showMapTypeSelectorDialog() {
        // The button works once onMapReady has set the map.
        if (mMap == null) return;
        // Prepare the dialog by setting up a Builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Map Type");

        // Find the current map type to pre-check the item representing the current state.
        int checkItem = mMap.getMapType() - 1;

        // Add an OnClickListener to the dialog, so that the selection will be handled.
        builder.setSingleChoiceItems(
        MAP_TYPE_ITEMS,
        checkItem,
        new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int item) {
        // Perform an action depending on which item was selected.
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
            // Any index outside the four items falls back to the road map.
            default:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
                dialog.dismiss();
            }
        }
        );

// Build the dialog and show it.
        AlertDialog mapTypeDialog = builder.create();
        // Tapping outside the dialog closes it and leaves the map type as it was.
        mapTypeDialog.setCanceledOnTouchOutside(true);
        mapTypeDialog.show();

    }
    /**
     * Reads the sync frequency from the default shared preferences. A missing key yields "60", so
     * the refresh runs every 60 seconds by default.
     */
    protected int getSync_frequency(Context context) {
        // Get the frequency from the default shared preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MapsActivity.this);
        String value = settings.getString("PREF_SYNC_FREQUENCY","60");
        // A stored value that is not an integer makes Integer.valueOf throw NumberFormatException,
        // which reaches onCreate or onResume. A value of -1 or less turns the timed refresh off.
        return Integer.valueOf(value);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The my-location layer needs the fine location permission, so it is turned on only when
        // that permission is already granted; otherwise a request is made and the layer stays off
        // on this map.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, FINE_LOCATION_PERMISSION_REQUEST);
        } else {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
        }

        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);
        // Enable / Disable my location button
        mMap.getUiSettings().setMyLocationButtonEnabled(true);

        // The first fetch starts once the map is there to draw it.
        new AsyncTrack(session.getUsername(), -1).execute();
    }

    /**
     * One fetch-and-draw cycle: it builds the request URL off the main thread and updates the
     * markers on it. A new instance is needed for each run, because an AsyncTask can execute only
     * once.
     */
    private class AsyncTrack extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Built when the task is constructed, from the api_domain string resource plus
         * "/Livetracking"; doInBackground then appends the query string.
         */
        private String mURL = getResources().getString(R.string.api_domain) + "/" + TAG_LIVETRACKING;
        private String mServer;
        private String mUsername;
        private int mGroup;

        /**
         * Reads the server from the session's user details at construction time, on the thread
         * that creates the task.
         */
        AsyncTrack(String username, int group) {
            this.mServer = session.getUserDetails().get("server");
            this.mUsername = username;
            this.mGroup = group;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resets the marker lookup before the fetch, so the click listener never finds records
            // from an earlier cycle.
            markers = new HashMap<>();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            ContentValues contentValues = new ContentValues();

            // Without a stored name no request is made; returning null makes onPostExecute return
            // early and leaves the map as it is.
            if (session.getUserDetails().get("name") == null) {
                return null;
            } else {
                // With server "s1" and user "bob", the URL ends in
                // "/Livetracking?server=s1&username=bob&group=-1&orderby=plate_no&direction=asc".
                // The server and user are URL-encoded, while the group is formatted as a number.
                mURL = mURL + String.format("?server=%s&username=%s&group=%s&orderby=%s&direction=%s",
                        Uri.encode(this.mServer), Uri.encode(this.mUsername), this.mGroup, "plate_no", "asc");
                contentValues.put("server", this.mServer);
                contentValues.put("Username", this.mUsername);
                contentValues.put("Group", this.mGroup);
                contentValues.put("Orderby", "plate_no");
                contentValues.put("Direction", "asc");
            }
            // The parsed reply goes to onPostExecute on the main thread, where null is treated as
            // nothing to draw.
            return RestClient.get(mURL);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // A null reply leaves the previous markers on the map.
            if (json == null) {
                return;
            }
            try {

                // The map is cleared before the array is read, so a reply without a "Livetracking"
                // array leaves the map empty. A record missing plate_no throws when it is read and
                // stops the loop, so only the records before it stay drawn.
                mMap.clear();

                // Declared once outside the loop, so optional string fields read only under a
                // has() check keep the previous record's value when a later record lacks them.
                String _date, _license2, _plate_no2, _address, _temp, _fuel_left, _driver_name, _driver_phone;
                _date = _license2 = _plate_no2 = _address = _temp = _fuel_left = _driver_name = _driver_phone = "";
                String _state, _input1, _input2, _power_status, _icon_path, _gps_status;
                int _heading, _diff_minute, speed;
                speed = _heading = _diff_minute = 0;
                _state = _input1 = _input2 = _power_status = _icon_path = _gps_status = "";
                double _lat = 0;
                double _lng = 0;
                // Getting Array of Result
                vehicleRecords = json.getJSONArray(TAG_LIVETRACKING);

                // looping through All Result
                for (int i = 0; i < vehicleRecords.length(); i++) {

                    JSONObject c = vehicleRecords.getJSONObject(i);

                    // A record without data_date gets no marker and cannot become the selected
                    // vehicle.
                    if (c.has(TAG_DATA_DATE)) {
                        _date = c.getString(TAG_DATA_DATE);
                    }else{
                        continue;
                    }
                    _plate_no2 = c.getString(TAG_PLATE_NO);
                    // JSONObject.getInt also accepts numeric strings such as "45". A value that is
                    // not numeric throws JSONException, which ends the whole loop in the catch
                    // below.
                    speed = (c.has(TAG_SPEED)) ? c.getInt(TAG_SPEED) : 0;
                    _state = (c.has(TAG_STATE)) ? c.getString(TAG_STATE) : "";
                    _heading = (c.has(TAG_HEADING)) ? c.getInt(TAG_HEADING) : 0;
                    _gps_status = (c.has(TAG_GPS_STATUS)) ? c.getString(TAG_GPS_STATUS) : "";
                    _diff_minute = (c.has(TAG_DIFF_MINUTE)) ?c.getInt(TAG_DIFF_MINUTE) :0;
                    // An icon_path that is absent or empty both give "", which makes BindImgState
                    // use the generic colour icons.
                    _icon_path = (c.has(TAG_ICON) && c.getString(TAG_ICON).length() > 0) ?c.getString(TAG_ICON) : "";

                    // A record that lacks either coordinate is placed at latitude 0, longitude 0.
                    if (c.has(TAG_LAT) && c.has(TAG_LNG)) {
                        _lat = c.getDouble(TAG_LAT);
                        _lng = c.getDouble(TAG_LNG);
                    } else {
                        _lat = 0;
                        _lng = 0;
                    }

                    // Copies the coordinates into the activity fields that the camera move after
                    // the loop uses. If no record matches, the camera keeps the last stored
                    // position, starting from the intent extras.
                    if (_plate_no2.equals(_plate_no)){
                        MapsActivity.this._lat = _lat;
                        MapsActivity.this._lng = _lng;
                    }
                    if (c.has(TAG_ADDRESS)) {
                        _address = c.getString(TAG_ADDRESS);
                    }
                    if (c.has(TAG_FUEL_LEFT)) {
                        _fuel_left = c.getString(TAG_FUEL_LEFT);
                    }
                    if (c.has(TAG_TEMP)) {
                        _temp = c.getString(TAG_TEMP);
                    }
                    if (c.has(TAG_IN1)) {
                        _input1 = c.getString(TAG_IN1);
                    }
                    if (c.has(TAG_IN2)) {
                        _input2 = c.getString(TAG_IN2);
                    }
                    if (c.has(TAG_POWER_STATUS)) {
                        _power_status = c.getString(TAG_POWER_STATUS);
                    }

                    // icon
                    int _icon = BindImgState(_icon_path, _state, speed, _heading, _gps_status, _diff_minute);

                    _input1 = (_input1.equals("1")) ? "1" : "";
                    _input2 = (_input2.equals("1")) ? "1" : "";

                    if (c.has(TAG_LICENSE)) {
                        _license2 = c.getString(TAG_LICENSE);
                    }

                    // The title and snippet are used by the default window. Once a MyinfoWindow
                    // adapter is set, the custom layout replaces them.
                    LatLng markerPosition = new LatLng(_lat, _lng);
                    Marker marker = mMap.addMarker(new MarkerOptions().
                            position(markerPosition).
                            title("ทะเบียน: "+_plate_no2).
                            snippet("พิกัด: "+_lat+","+_lng).
                            icon(BitmapDescriptorFactory.fromResource(_icon)));

                    // Stores the full record so a later tap can rebuild the info window from it.
                    markers.put(marker, c);
                    // Only the selected vehicle's window opens by itself after a refresh; other
                    // vehicles show theirs when tapped.
                    if (_plate_no2.equals(_plate_no)){
                        // Setting a custom info window adapter for the google map
                        MyinfoWindow window = new MyinfoWindow(marker, c);
                        mMap.setInfoWindowAdapter(window);
                        marker.showInfoWindow();
                    }

                    // The listener is set again on each pass, but every copy does the same work,
                    // so the one from the last record is the one in effect.
                    mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            JSONObject jsonObject = markers.get(marker);

                            // Show the info window when vehicle data is attached to the marker.
                            if (jsonObject != null) {
                                // Setting a custom info window adapter for the google map
                                infoW = new MyinfoWindow(marker, jsonObject);
                                mMap.setInfoWindowAdapter(infoW);
                                marker.showInfoWindow();
                            }

                            // Return false to indicate that we have not consumed the event and that we wish
                            // for the default behavior to occur (which is for the camera to move such that the
                            // marker is centered and for the marker's info window to open, if it has one).
                            return false;
                        }
                    });
                }
                // Runs once after all markers are drawn, moving the camera to the selected
                // vehicle's latest position without animating.
                mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(MapsActivity.this._lat, MapsActivity.this._lng)));
            } catch(JSONException e)
            {
                e.printStackTrace();
                Log.d("onPostExecute", e.getMessage());
            }
        }
    }

    /**
     * Looks up a street address for one coordinate pair through the Google Geocoding web service.
     * It keeps a reference to the marker so it can refresh that marker's window when it finishes.
     */
    private class ReverseGeocoding extends AsyncTask<Double, Void, String> {

        /**
         * The coordinates, the key parameter and a language parameter are appended to this prefix
         * in doInBackground.
         */
        private String REVERSE_GEOCODING_URL = "https://maps.googleapis.com/maps/api/geocode/json?latlng=";
        private String GEOCODINGKEY = "&key=YOUR_GEOCODING_API_KEY";

        Context context;
        private Address address;
        private Marker marker;

        public ReverseGeocoding(Context context, Marker marker) {
            this.context = context;
            this.marker = marker;
        }

        @Override
        protected void onPostExecute(String result) {
            // A window shows a copy of its view, so it is shown again to take the address.
            if (marker.isInfoWindowShown()) marker.showInfoWindow();
        }

        @Override
        protected String doInBackground(Double... params) {

            // Expects latitude in params[0] and longitude in params[1]. A null latitude skips the
            // request and returns the current geoAddress.
            if (params[0] != null) {
                URL url = null;
                try {
                    // For latitude 13.75, longitude 100.5 and a device language of "th", the URL
                    // reads latlng=13.75,100.5, followed by the key parameter and then
                    // &language=th.
                    url = new URL(REVERSE_GEOCODING_URL + params[0] + "," + params[1] + GEOCODINGKEY + "&language=" + Locale.getDefault().getLanguage());
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    // Gives up after 15 seconds of connecting or 10 seconds without data. The
                    // resulting exception is caught below, leaving geoAddress unchanged.
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.setDoInput(true);

                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();

                    int response = urlConnection.getResponseCode();

                    // Any status other than 200 skips parsing, so the window keeps its current
                    // address text.
                    if(response == HttpURLConnection.HTTP_OK) {

                        String inputLine = readResponse(urlConnection.getInputStream()).toString();
                        // Starting from an empty object lets a reply that cannot be parsed fall
                        // through to the "results" lookup instead of leaving json null.
                        JSONObject json = new JSONObject();
                        try {
                            json = new JSONObject(inputLine);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // An error reply returns without touching geoAddress, so the window keeps
                        // the "..." placeholder.
                        if (json.has("error_message")) {
                            Log.d("geocoding", json.getString("error_message"));
                            return "";
                        } else {

                            try {
                                // This throws JSONException when "results" is missing or empty,
                                // including after the parse above failed and json stayed empty.
                                // The exception is caught, so geoAddress is left unchanged.
                                JSONObject first = json.getJSONArray("results").getJSONObject(0);

                                geoAddress = first.getString("formatted_address");
                                Log.d("test", "formattted address:" + geoAddress);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }

            }
            // On any failure this returns whatever geoAddress already held, normally the "..."
            // placeholder. The returned value is not consumed; only the field write above matters
            // to getInfoContents.
            return geoAddress;
        }


        /**
         * Joins every line of the stream without separators, which is harmless for a JSON body.
         * The reader is not closed here.
         */
        private StringBuilder readResponse(InputStream inputstream) throws IOException, NullPointerException {

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder;
        }

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Repeats the location read now that the client is connected, since the call from onCreate
        // ran before the connection existed.
        findLocation();
    }

    @Override
    protected void onStart() {
        // Connecting here and disconnecting in onStop ties the client's connection to the
        // activity's visible lifetime.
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
        // Removes the pending refresh so no fetches run while the activity is in the background.
        super.onPause();
        /** Method for * Auto sync */
        if(handler!=null) {
            handler.removeCallbacks(refresh);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the interval again, so a preference changed while the activity was away takes
        // effect. The existing runnable is removed before it is reposted, so it is never queued
        // twice.
        buildGoogleAPIClient();
        session.checkLogin();

        refresh_interval = getSync_frequency(this);
        /** Method for * Auto sync */
        if (refresh_interval > -1) {
            if (handler != null) {
                handler.removeCallbacks(refresh);
                handler.postDelayed(refresh, refresh_interval * 1000);
            }
        } else {
            if (handler != null) {
                handler.removeCallbacks(refresh);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(handler!=null) {
            handler = null;
        }
    }


    @Override
    public void onConnectionSuspended(int cause) {
        Toast.makeText(this, "Connection suspended", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        /*
         * Google Play services can resolve some errors it detects. If the error
         * has a resolution, try sending an Intent to start a Google Play
         * services activity that can resolve error.
         */
        if (result.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                result.startResolutionForResult(
                        this,
                        CONNECTION_RESOLUTION_REQUEST);
                 /*
                  * Thrown if Google Play services canceled the original
                  * PendingIntent
                  */
            } catch (IntentSender.SendIntentException e) {
                // Retry the connection
                mGoogleApiClient.connect();
            }
        } else {
            /*
             * If no resolution is available, display a dialog to the
             * user with the error.
             */
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(),
                    this, FINE_LOCATION_PERMISSION_REQUEST).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Decide what to do based on the original request code
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful resolution from onConnectionFailed triggers a reconnect; any other
        // request code or result is ignored.
        switch (requestCode) {

            case CONNECTION_RESOLUTION_REQUEST:
            /*
             * If the result code is Activity.RESULT_OK, try
             * to connect again
             */
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        mGoogleApiClient.connect();
                        break;
                }
            break;
        }
    }

    /**
     * Info window adapter for one marker's record. It keeps one inflated view and refills it each
     * time the map asks for the window's contents.
     */
    class MyinfoWindow implements GoogleMap.InfoWindowAdapter {
        View infoWindow;
        JSONObject jsObj;
        Marker _marker;
        /**
         * Makes sure each instance starts at most one reverse geocoding request. A new marker tap
         * builds a new instance, so each tap looks the address up again.
         */
        boolean lookedUp;
        private OnInfoWindowElemTouchListener infoButtonListener;
         public MyinfoWindow (final Marker marker, JSONObject _jsObj){

             jsObj = _jsObj;
             _marker = marker;

             // Inflated once per adapter and returned on every getInfoContents call, so its text
             // views are overwritten in place.
             infoWindow = getLayoutInflater().
                     inflate(R.layout.infowindow, null);

             try {
                 LatLng latLng = new LatLng(jsObj.getDouble("lat"), jsObj.getDouble("lng"));
             }catch(Exception e2){
                 Log.d("Exception", e2.getMessage());
             }
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null here makes the map keep its default window frame and ask
            // getInfoContents for the inner view.
            return null;
        }

        @Override
        public  View getInfoContents(Marker marker) {

            try {

            TextView tv_time = infoWindow.findViewById(R.id.tv_time);
            TextView tv_plate_no = infoWindow.findViewById(R.id.tv_plate_no);
            TextView tv_latlng = infoWindow.findViewById(R.id.tv_latlng);
            TextView tv_speed = infoWindow.findViewById(R.id.tv_speed);
            TextView tv_driver_name = infoWindow.findViewById(R.id.tv_driver_name);
            TextView tv_driver_phone = infoWindow.findViewById(R.id.tv_driver_phone);
            TextView tv_address = infoWindow.findViewById(R.id.tv_address);
            TextView tv_license = infoWindow.findViewById(R.id.tv_license);
            ImageButton button = infoWindow.findViewById(R.id.imgBtnCall);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(MapsActivity.this, "test", Toast.LENGTH_SHORT).show();
                }
            });

            // getString throws JSONException when a key is missing, for example a record without
            // driver_name. The catch then leaves the fields after it unset, and the view is still
            // returned.
            tv_time.setText(": " + jsObj.getString("data_date"));
            tv_plate_no.setText(": " + jsObj.getString("plate_no"));
            tv_latlng.setText(": " + jsObj.getString("lat") + ", " + jsObj.getString("lng"));
            tv_speed.setText(": " + jsObj.getString("speed"));
            tv_driver_name.setText(": " + jsObj.getString("driver_name"));
            tv_driver_phone.setText(": " + jsObj.getString("driver_phone"));

            // The license is optional, so a record without one keeps whatever text the layout
            // supplies.
            if (jsObj.has(TAG_LICENSE)) {
                tv_license.setText(": " + jsObj.getString(TAG_LICENSE));
            }

            // The address is looked up once per window, off the main thread. Until the lookup's
            // onPostExecute shows the window again, "..." stands for it; a failed lookup leaves it.
            if (!lookedUp) {
                lookedUp = true;
                geoAddress = "...";
                LatLng latlng = new LatLng(jsObj.getDouble("lat"), jsObj.getDouble("lng"));
                new ReverseGeocoding(getBaseContext(), marker).execute(latlng.latitude, latlng.longitude);
            }
            // Shows "..." on the first call. When ReverseGeocoding's onPostExecute shows the
            // window again, this shows the looked-up address if one was found.
            tv_address.setText(geoAddress);

            }catch(JSONException e){
               // A JSON failure here is only logged, and the partly filled view is still shown.
               Log.d("Exception", e.getMessage());
            }

            return infoWindow;
        }
    }

    /**
     * Checks are made in a fixed order: staleness, then GPS status, then whether a custom icon
     * prefix exists, then engine state and speed. For example, diffMinute 45 with gps "V" gives
     * the loss icon, because staleness is checked first.
     */
    private int BindImgState(String iconPath, String state, int speed, int heading, String gps, int diffMinute) {

        int drawableResourceId = -1;
        String ImgDrawable = "";

        // not sync over 30 munites
        if (diffMinute > 30){
            return R.drawable.loss;
        }else {
            // V is gps fail
            if (gps.equals("V")) {
                return R.drawable.gpsv;
            } else {
                // no icon
                if (iconPath.length() == 0) {
                    //engine on
                    if (state.equals("1")) {
                        // running
                        if (speed > 0) {
                            // A running vehicle with heading 90 and no icon prefix resolves
                            // "drawable/green_e".
                            ImgDrawable = "drawable/green_" + IconHeading(heading);
                            drawableResourceId = this.getResources().getIdentifier(ImgDrawable, null, this.getPackageName());
                        }
                        // to start
                        else {
                            ImgDrawable = "drawable/yellow_n";
                            drawableResourceId = this.getResources().getIdentifier(ImgDrawable, null, this.getPackageName());
                        }
                        // engine off
                    } else {
                        ImgDrawable = "drawable/red_park";
                        drawableResourceId = this.getResources().getIdentifier(ImgDrawable, null, this.getPackageName());
                    }
                    // have icon
                } else {
                    //engine on
                    if (state.equals("1")) {
                        // running
                        if (speed > 0) {
                            // With icon prefix "bus", state "1", speed 20 and heading 180, this
                            // resolves "drawable/bus_run_s". The same prefix at speed 0 resolves
                            // "drawable/bus_start", and any state other than "1" resolves
                            // "drawable/bus_stop".
                            ImgDrawable = "drawable/" + iconPath + "_run_" + IconHeading(heading);
                            drawableResourceId = this.getResources().getIdentifier(ImgDrawable, null, this.getPackageName());
                        }
                        // to start
                        else {
                            ImgDrawable = "drawable/" + iconPath + "_start";
                            drawableResourceId = this.getResources().getIdentifier(ImgDrawable, null, this.getPackageName());
                        }
                        // engine off
                    } else {
                        ImgDrawable = "drawable/" + iconPath + "_stop";
                        drawableResourceId = this.getResources().getIdentifier(ImgDrawable, null, this.getPackageName());
                    }
                }
            }
        }
        // getIdentifier returns 0 when no drawable has the built name, and that 0 is what comes
        // back here.
        return drawableResourceId;
    }

    /**
     * Turns a heading in degrees into one of eight compass suffixes, each covering a 45-degree
     * sector centred on its direction.
     */
    private String IconHeading(int heading){

        String _icon_heading = "";

        // Since heading is an int, the fractional bounds leave no gaps between sectors. For
        // example, 67 falls in "en" and 68 in "e".
        if (heading >= 22.6 && heading <= 67.5) {
            _icon_heading = "en";
        }else if (heading >= 67.6 && heading <= 112.5){
            _icon_heading = "e";
        }else if (heading >=112.6 && heading <= 157.5){
            _icon_heading = "es";
        }else if (heading >=157.6 && heading <= 202.5){
            _icon_heading = "s";
        }else if (heading >=202.6 && heading <= 247.5){
            _icon_heading = "ws";
        }else if (heading >=247.6 && heading <= 292.5){
            _icon_heading = "w";
        }else if (heading >=292.6 && heading <= 337.5){
            _icon_heading = "wn";
        }else if ((heading >=337.6 && heading <= 360) || (heading >=0 && heading <= 22.5)){
            // North wraps around zero, covering 338 to 360 and 0 to 22.
            _icon_heading = "n";
        }
        // A heading below 0 or above 360 matches no sector and yields "", so the running icon name
        // ends in a bare underscore.
        return _icon_heading;
    }
}

/*
 * Shows a live list of tracked units fetched as JSON from the API domain, with a group picker, a
 * search filter, pull-to-refresh and a repeating reload timer. onCreateView sends a user whose
 * session username is empty to LoginActivity. Otherwise it reads the GPS and sync-frequency
 * preferences, loads the group list in the background and wires the group button and search box.
 * Each load runs as an AsyncTrack: onPreExecute clears the lists, doInBackground calls RestClient,
 * and onPostExecute either fills trackList through parseResult and refreshes the adapter or shows
 * an error dialog. setAsyncState starts and stops the handler timer that repeats these loads;
 * onResume starts it and triggers an immediate load, while onPause, onDetach and onDestroy stop
 * it.
 */
package com.ts.track;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationServices;
import com.ts.track.utility.RestClient;
import com.ts.track.utility.UserSessionManager;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackFragment extends BaseFragment {
    ListView lv;
    TrackAdapter adapter;

    AlertDialog.Builder alert_builder;
    AlertDialog.Builder logout_alert_builder;
    AlertDialog.Builder loadBuilder;

    /**
     * After a successful parse, trackList_all is set to the same object as trackList, so from then
     * on clearing either list empties both.
     */
    ArrayList<TrackData> trackList_all = new ArrayList<>();
    ArrayList<TrackData> trackList = new ArrayList<>();
    private double mLat;
    private double mLng;
    /**
     * Static, so the value read from PREF_ALLOW_GPS outlives this fragment instance. It decides
     * whether onCreateView asks for the last known location or clears MainActivity.myLocation.
     */
    private static boolean allow_GPS = true;
    SwipeRefreshLayout mSwipeRefreshLayout;
    TextView tv_count_row;
    View vw;
    Button btnGroup;
    ArrayList<GroupList> _arrGroup_list = new ArrayList<>();
    TrackGroupAdapter group_adapter;
    /**
     * Group id sent as groupId on each load; -1 matches the "All Group" entry that AsyncGroupList
     * puts first. The timer's runnable reads this field at each run, so a new pick also applies to
     * later automatic loads.
     */
    int _group_id = -1;
    /**
     * Seconds between automatic loads. It is static and keeps 10 only until onCreateView replaces
     * it with the sync-frequency preference; any value below zero turns the timer off in
     * setAsyncState.
     */
    private static int refresh_interval = 10;
    /**
     * True while a timer chain is posted. setAsyncState sets and clears it, and onPostExecute
     * reads it so that a successful load doesn't start a second chain.
     */
    boolean timer_active = false;
    UserSessionManager mySession;
    String mURL ;
    Runnable mRunnable;
    Handler mHandler;
    AsyncTrack myAsyncTrack = null;
    static final String TAG = "TrackFragment";

    /**
     * Keys read from each element of the Livetracking array in the live-data reply.
     */
    private static final String TAG_LIVETRACKING ="Livetracking";
    private static final String TAG_IMEI ="imei";
    private static final String TAG_TRACK1 ="track1";
    private static final String TAG_TRACKER_MODEL ="model";
    private static final String TAG_LICENSE ="license";
    private static final String TAG_DATA_DATE ="data_date";
    private static final String TAG_STATE ="state";
    private static final String TAG_SPEED ="speed";
    private static final String TAG_GPS_STATUS ="gps_status";
    private static final String TAG_POWER_STATUS ="power_status";
    private static final String TAG_DIFF_MINUTE ="diff_minute";
    private static final String TAG_ADDRESS ="address";
    private static final String TAG_FUEL_LEFT ="fuel_left";
    private static final String TAG_TEMP ="temp";
    private static final String TAG_LAT ="lat";
    private static final String TAG_LNG ="lng";
    private static final String TAG_HEADING ="heading";
    private static final String TAG_ICON ="icon_path";
    private static final String TAG_PLATE_NO ="plate_no";
    private static final String TAG_IN1 ="input1";
    private static final String TAG_IN2 ="input2";
    private static final String TAG_DLT_SYNCH ="dlt_synch";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        vw = inflater
                .inflate(R.layout.fragment_track, container, false);
        btnGroup = vw.findViewById(R.id.btnGroup);
        lv = vw.findViewById(R.id.lv_tracking);
        // The adapter is built before the session check, so lv has an adapter even when the view
        // is returned right after sending the user to login.
        adapter = new TrackAdapter(getContext(),vw,R.layout.fragment_track_lv,trackList,mLat,mLng, _group_id);
        lv.setAdapter(adapter);

        loadBuilder = new AlertDialog.Builder(getActivity());
        loadBuilder.setTitle("Live Tracking");
        loadBuilder.setCancelable(false);
        loadBuilder.setView(R.layout.layout_loading_dialog);
        mySession = new UserSessionManager(getActivity());
        mSwipeRefreshLayout = vw.findViewById(R.id.activity_main_swipe_refresh_layout);
        // The spinner is stopped at once rather than left running for the load, since AsyncTrack
        // shows its own loading dialog; onItemsLoadComplete stops the spinner again when the reply
        // arrives.
        mSwipeRefreshLayout.setOnRefreshListener(
                () -> {
                    if(mSwipeRefreshLayout.isRefreshing())
                    {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    refreshItems();
                }
        );
        // An empty username means no stored login. In that case none of the listeners, the group
        // load or the preference reads below are set up for this view.
        if(mySession.getUsername().equals("")) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else {
            Log.d(TAG,"onCreateView");

            allow_GPS = get_allowGPS(getActivity());
            if(!allow_GPS){
                    MainActivity.myLocation = null;
            }
            else {
                getLocation(getActivity());
            }
            // Fills _arrGroup_list once per view creation. Until its reply arrives, or if the
            // reply has no GroupList, the group dialog shows an empty list.
            AsyncGroupList asyncGroupList = new AsyncGroupList(getActivity(),mySession.getServer(),mySession.getUsername(), mySession.getPwd());
            asyncGroupList.execute();

            btnGroup.setOnClickListener(view -> {
                AlertDialog.Builder groupDialogBuilder = new AlertDialog.Builder(getContext());
                groupDialogBuilder.setIcon(R.drawable.ic_launcher);
                groupDialogBuilder.setTitle("Select Group:-");
                // A fresh adapter over _arrGroup_list is built on each click, so the dialog shows
                // the groups from the latest AsyncGroupList reply.
                group_adapter = new TrackGroupAdapter(getContext(), R.layout.fragment_track_group, _arrGroup_list);

                groupDialogBuilder.setNegativeButton("cancel", (dialogInterface, i) -> dialogInterface.dismiss());

                groupDialogBuilder.setAdapter(group_adapter, (dialogInterface, i) -> {

                    // The chosen id takes effect at once through refreshItems, which clears the
                    // current rows and loads only that group.
                    _group_id = group_adapter.getItem(i).getGroup_id();
                    refreshItems();
                });
                groupDialogBuilder.show();
            });

            // Read here, before onResume calls setAsyncState, so the first timer already uses the
            // preference value.
            refresh_interval = getSync_frequency(getActivity());
            EditText et_search = vw.findViewById(R.id.search);
            et_search.addTextChangedListener(filterTextWatcher);

            lv.setTextFilterEnabled(true);
            // Shows the count of rows held now, which is zero unless this instance still holds
            // rows from an earlier load.
            showNumberOfItems();

            vw.setBackgroundColor(getResources().getColor(android.R.color.white));

        }
        return vw;
    }
    /**
     * Reads the last known location only when fine or coarse location permission is granted;
     * otherwise it requests both under request code 10 and sets nothing in this call. The lookup
     * is asynchronous, so MainActivity.myLocation is updated some time after this method returns.
     * Any Throwable is only logged.
     */
    private void getLocation(Context context)
    {
        try {
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                LocationAvailability isLocationAvailable = fusedLocationClient.getLocationAvailability();

                fusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), location -> {
                    // A null last location leaves whatever MainActivity.myLocation held before.
                    if (location != null) {
                        MainActivity.myLocation = location;
                        Log.d(TAG,"--------->get location1: "+ location.getLatitude() + "," + location.getLongitude());
                    }
                }).addOnFailureListener(e -> {
                    Log.d("fusedLocationClient","Error trying to get last GPS location");
                    e.printStackTrace();
                });

            }
            else{
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},10);
            }
        }
        catch (Throwable e){
            Log.d(TAG,"cloud not request location service-->" +e.getMessage());
        }

    }
    /**
     * Reads PREF_SYNC_FREQUENCY as a string of whole seconds, 60 when unset. For "30" this returns
     * 30 and the timer fires every 30 seconds, while "-1" turns the timer off. Text that isn't an
     * integer makes parseInt throw NumberFormatException, which this method does not catch.
     */
    protected int getSync_frequency(Context context){
        SharedPreferences  shared = PreferenceManager.getDefaultSharedPreferences(context);
        String interval = shared.getString("PREF_SYNC_FREQUENCY","60");
        if (interval == null){
            interval = "0";
        }
        return Integer.parseInt(interval);
    }
    /**
     * A missing preference counts as allowed.
     */
    protected boolean get_allowGPS(Context context){
        SharedPreferences  shared = PreferenceManager.getDefaultSharedPreferences(context);
        return shared.getBoolean("PREF_ALLOW_GPS",true);
    }
    /**
     * Writes "Total: N" from the size of trackList, for example "Total: 12". It is called once on
     * view creation and after each filter pass; onPostExecute writes the same view in another
     * format.
     */
    private void showNumberOfItems(){
        int count = trackList.size();
        tv_count_row = vw.findViewById(R.id.tv_count_row);
        tv_count_row.setText(String.format("Total: %d", count));
    }
    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }
        // Each text change starts an asynchronous filter pass on the adapter. The count is
        // refreshed only in the completion callback, after the pass has published its results.
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (adapter != null ) {
                adapter.getFilter().filter(s, filterCount -> {
                    showNumberOfItems();
                    Log.d("log", "result count:" + filterCount);
                });

            }
            else{
                Log.d("filter","no filter availible");
            }
        }
    };


    /**
     * Appends one TrackData per Livetracking element to trackList and returns how many were added.
     * It never clears the list first, so it relies on AsyncTrack.onPreExecute having emptied it. A
     * detached fragment returns 0 without touching anything, and a null reply clears both lists.
     * imei and model are required: a missing one makes getString throw, which leaves the rows
     * parsed so far in the list and passes the JSONException to the caller.
     */
    private Integer parseResult(JSONObject objData) throws JSONException {
        if (!isAdded()) return 0;
        int count = 0;
        if (objData != null) {
            adapter.setmJsondata(objData);
            JSONObject jsonObject;
            JSONArray posts = objData.getJSONArray(TAG_LIVETRACKING);
            for (int i = 0; i < posts.length(); i++) {
                jsonObject = posts.getJSONObject(i);
                String license = "";
                TrackData trackData = new TrackData();
                // Rows are numbered from 1 in reply order, so after the loop count equals the
                // number of rows added; for example, 3 elements get numbers 1, 2 and 3 and the
                // method returns 3.
                trackData.setNo(++count);
                trackData.setImei(jsonObject.getString(TAG_IMEI));
                trackData.setTracker_model(jsonObject.getString(TAG_TRACKER_MODEL));
                if (jsonObject.has(TAG_ICON)) {
                    trackData.setIconPath(jsonObject.getString(TAG_ICON));
                }
                if (jsonObject.has(TAG_PLATE_NO)) {
                    trackData.setPlate_no(jsonObject.getString(TAG_PLATE_NO));
                }
                if (jsonObject.has(TAG_DATA_DATE)) {
                    trackData.setData_date(jsonObject.getString(TAG_DATA_DATE));
                }
                if (jsonObject.has(TAG_STATE)) {
                    trackData.setState(jsonObject.getString(TAG_STATE));
                }
                // speed, heading and diff_minute are read as ints and are skipped when JSON null,
                // because getInt would throw on null; they then keep TrackData's defaults.
                if (jsonObject.has(TAG_SPEED) && !jsonObject.isNull(TAG_SPEED)) {
                    trackData.setSpeed(jsonObject.getInt(TAG_SPEED));
                }
                if (jsonObject.has(TAG_HEADING) && !jsonObject.isNull(TAG_HEADING)) {
                    trackData.setHeading(jsonObject.getInt(TAG_HEADING));
                }
                if (jsonObject.has(TAG_GPS_STATUS)) {
                    trackData.setGps_status(jsonObject.getString(TAG_GPS_STATUS));
                }
                if (jsonObject.has(TAG_POWER_STATUS)) {
                    trackData.setPower_status(jsonObject.getString(TAG_POWER_STATUS));
                }
                if (jsonObject.has(TAG_DIFF_MINUTE) && !jsonObject.isNull(TAG_DIFF_MINUTE)) {
                    trackData.setDiff_minute(jsonObject.getInt(TAG_DIFF_MINUTE));
                }
                // A JSON null fuel_left becomes an empty string, while an absent key leaves the
                // field unset.
                if (jsonObject.has(TAG_FUEL_LEFT )) {

                    if (jsonObject.isNull(TAG_FUEL_LEFT)){
                        trackData.setFuel_left("");
                    }
                    else {
                        trackData.setFuel_left(jsonObject.getString(TAG_FUEL_LEFT));
                    }
                }
                if (jsonObject.has(TAG_TEMP ) && !jsonObject.isNull(TAG_TEMP)) {
                    trackData.setTemp(jsonObject.getString(TAG_TEMP));
                }
                if (jsonObject.has(TAG_IN1)) {
                    trackData.setIn1(jsonObject.getString(TAG_IN1));
                }
                if (jsonObject.has(TAG_IN2)) {
                    trackData.setIn2(jsonObject.getString(TAG_IN2));
                }
                if (jsonObject.has(TAG_ADDRESS)) {
                    trackData.setAddress(jsonObject.getString(TAG_ADDRESS));
                }
                if (jsonObject.has(TAG_LAT)) {
                    trackData.setLat(jsonObject.getString(TAG_LAT));
                }
                if (jsonObject.has(TAG_LNG)) {
                    trackData.setLng(jsonObject.getString(TAG_LNG));
                }
                if (jsonObject.has(TAG_LICENSE)) {
                    trackData.setLicense(jsonObject.getString(TAG_LICENSE));
                }
                // In org.json, JSONObject.NULL equals null, so a JSON null track1 is skipped here
                // as well as a missing one.
                if (jsonObject.has(TAG_TRACK1) && !jsonObject.get(TAG_TRACK1).equals(null)) {
                    // Strip everything up to '%', drop '^' and join the '$'-separated parts with spaces
                    String raw = jsonObject.getString(TAG_TRACK1);
                    int pos_p = raw.indexOf('%');
                    if (pos_p>-1) raw = raw.substring(pos_p+1);

                    StringBuilder buffer = new StringBuilder();
                    // The substring calls drop the buffer's last character. For a part closed by
                    // '$' that character is the '$' itself, and for the final part after the loop
                    // it is the part's own last character. Example: "x%AB^CD$EF#" becomes
                    // "AB^CD$EF#" after the cut, then gives "ABCD" at the '$' and "EF" at the end,
                    // for "ABCD EF". A string ending in '$' leaves the buffer empty, so nothing
                    // more is added after the loop.
                    for (char c : raw.toCharArray()) {

                        if (c != '^') {
                            buffer.append(c);
                        }
                        if (c=='$'){
                            license = license +
                                    ((license.length()>0?" "+buffer.substring(0,buffer.length()-1):buffer.substring(0,buffer.length()-1)));
                            buffer = new StringBuilder();
                        }
                    }
                    if(buffer.length()>0){
                        license = license +
                                ((license.length()>0?" "+buffer.substring(0,buffer.length()-1):buffer.substring(0,buffer.length()-1)));
                    }
                    trackData.setTrack1(license);
                }
                if (jsonObject.has(TAG_DLT_SYNCH)) {
                    trackData.setDlt_synch(jsonObject.getString(TAG_DLT_SYNCH));
                }
                trackList.add(trackData);
            }

            // Makes trackList_all the same object as trackList rather than a copy.
            trackList_all = trackList;
        }
        else {
            trackList.clear();
            trackList_all.clear();
        }

        return count;
    }

    public interface OnFragmentInteractionListener {

    }

    /**
     * Fetches the customer groups for the session user behind a progress dialog and rebuilds
     * _arrGroup_list from the reply.
     */
    private class AsyncGroupList extends AsyncTask<String,String,JSONObject> {

        private Context mContext;
        private String mServer;
        private String mUsername;
        private String mPwd;
        private int mGroup;

        private String mURL;
        public  ProgressDialog groupListDialog;

        AsyncGroupList(Context context, String server, String username, String pwd) {
            mContext = context;
            mServer = server;
            mUsername = username;
            mPwd = pwd;
            groupListDialog = new ProgressDialog(mContext);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            groupListDialog.setMessage("Loading, please wait");
            groupListDialog.show();


        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jo;
            ContentValues param = new ContentValues();
            param.put("server", mServer);
            param.put("login", mUsername);
            // The URL is the api_domain string resource plus the group-list path. The server and
            // login values go in the parameters rather than in the URL.
            mURL = mContext.getResources().getString(R.string.api_domain) + "/mobile-cs/group-list";
            jo = RestClient.get(mURL, mUsername, mPwd, param);
            Log.d("GroupList",jo.toString());
            return jo;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            groupListDialog.dismiss();
            try {
                JSONArray posts;
                if (jsonObject.has("GroupList")) {
                    posts = jsonObject.getJSONArray("GroupList");

                    // The "All Group" entry with id -1 is added only when the reply contains
                    // GroupList. Each run replaces the groups of the run before.
                    _arrGroup_list.clear();
                    _arrGroup_list.add(new GroupList(-1,"--- All Group---"));
                    int group_id;
                    String group_name;
                    // A bad element makes getInt or getString throw, and the loop stops with the
                    // entries read so far kept in the list.
                    for (int i = 0; i < posts.length(); i++) {
                        JSONObject obj = posts.getJSONObject(i);
                        group_id = obj.getInt("customer_group_id");
                        group_name = obj.getString("customer_group_name");
                        _arrGroup_list.add(new GroupList(group_id, group_name));

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Performs one live-data load from the mobile-cs current endpoint for one group, with a
     * non-cancellable loading dialog while it runs. An AsyncTask instance runs only once, so
     * refreshItems and the timer each create a new one per load.
     */
    private class AsyncTrack extends AsyncTask<Void, Void, JSONObject> {
        private Context mContext;
        private String mServer;
        private String mUsername;
        private String mPwd;
        private int mGroup;
        AlertDialog alert_dialog;
        AlertDialog load_dialog;

        AsyncTrack(Context context, String server, String username, String pwd, int group) {
            mContext = context;
            mServer = server;
            mUsername = username;
            mPwd = pwd;
            mGroup = group;
            Log.d("AsyncTrack","created AsyncTrack");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // getContext() returns null once the fragment is detached. A task cancelled here never
            // reaches onPostExecute, because AsyncTask calls onCancelled in its place.
            if (mContext == null) {
                this.cancel(true);
                return;
            }
            // parseResult only appends, so this clearing keeps the rows of one load from stacking
            // onto the next. The list view stays empty from here until the reply is parsed.
            trackList.clear();
            trackList_all.clear();
            if (load_dialog!=null) load_dialog.dismiss();
            if (alert_dialog!=null) alert_dialog.dismiss();

            // Replaces the fragment's loadBuilder field, so the builder set up in onCreateView is
            // not used for this dialog.
            loadBuilder = new AlertDialog.Builder(mContext);
            loadBuilder.setView(R.layout.layout_loading_dialog);
            // cancel(true) also interrupts the thread running doInBackground, and a cancelled
            // AsyncTask skips onPostExecute. After Stop, the list stays empty, the swipe spinner
            // isn't touched and this load starts no timer.
            loadBuilder.setPositiveButton("Stop Loading", (dialogInterface, which) -> {
                Log.d("AsyncTrack","cancel asyncTrack");
                // This cancels the load that shows this dialog, whether refreshItems or the timer
                // started it.
                AsyncTrack.this.cancel(true);
                dialogInterface.dismiss();
            });
            loadBuilder.setCancelable(false);
            loadBuilder.setTitle("TS Track Loading");
            load_dialog = loadBuilder.create();
            load_dialog.setTitle(getResources().getString(R.string.loading_title));
            load_dialog.show();

            // Prepared here but shown only by the error paths of onPostExecute, which rebuild
            // alert_dialog from this shared builder with the message set.
            alert_builder = new AlertDialog.Builder(mContext);
            alert_builder.setView(R.layout.layout_alert_dialog);
            alert_builder.setPositiveButton("Ok", (dialog, which) -> dialog.dismiss());
            alert_builder.setTitle("TS Track");
            alert_dialog = alert_builder.create();
            alert_dialog.setTitle("TS Track");

        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jo = new JSONObject();
            // onPreExecute has cleared the lists on the UI thread, where the list view reads them.
            try {
                // The local error replies carry status_code 0 and status_msg, as RestClient's do,
                // since onPostExecute shows status_msg.
                if (mySession.getUserDetails().get("name") == null) {
                    jo.put("code",0);
                    jo.put("err_msg","user not found");
                    jo.put("status_code",0);
                    jo.put("status_msg","user not found");
                    return jo;
                }else {
                    ContentValues param = new ContentValues();
                    param.put("login", mUsername);
                    param.put("groupId", mGroup);
                    param.put("orderby", "plate_no");
                    param.put("direction", "asc");

                    // The query travels in this URL string; the three-argument RestClient.get
                    // below receives only the URL and credentials. Only the username is
                    // URI-encoded, while the group id, sort values and
                    // MainActivity.CurrentAppVersion go in as they are. The result is stored in
                    // the fragment's mURL field. Example: user "a b" with group -1 gives
                    // login=a%20b&groupId=-1&orderby=plate_no&direction=asc.
                    mURL = String.format("%s/mobile-cs/current?login=%s&groupId=%s&orderby=%s&direction=%s&version=%s",mContext.getResources().getString(R.string.api_domain),Uri.encode(mUsername),mGroup,"plate_no", "asc", MainActivity.CurrentAppVersion);
                    Log.d(TAG, "mURL: " + mURL);
                    Log.d(TAG, "mUsername: " + mUsername);
                    jo = RestClient.get(mURL,mUsername, mPwd);
                    // The timestamp is used only in the log line below.
                    String datetime_msg = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                    Log.d("Live-data",mURL);
                    Log.d("Live-data",mUsername+"|"+datetime_msg+"|"+jo.toString());

                    return jo;
                }
            }
            catch (Exception e) {
                // Any exception from the request becomes the same shape as a server error, with
                // status_code 0 and status_msg, so onPostExecute shows it in the plain alert. If
                // the exception message is null, org.json's put removes the key instead, and
                // onPostExecute then falls into its JSONException branch.
                e.printStackTrace();

                try {
                    jo.put("code",0);
                    jo.put("message",e.getMessage());
                    jo.put("status_code",0);
                    jo.put("status_msg",e.getMessage());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                return jo;
            }
        }

        @Override
        protected void onPostExecute(JSONObject jo_data) {
            try {
                // Holds the main thread for 100 ms before the dialogs are dismissed.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (alert_dialog!=null)  alert_dialog.dismiss();
            if (load_dialog!=null)  load_dialog.dismiss();

            // The swipe spinner stops for every reply, success or error.
            onItemsLoadComplete();
            // Only the presence of the Livetracking key marks success. Any other reply, whatever
            // its status_code, goes to the error branch.
            if (jo_data.has(TAG_LIVETRACKING)){
                try {
                    // The returned count isn't used; the total below reads trackList.size()
                    // instead.
                    parseResult(jo_data);
                    adapter.notifyDataSetChanged();
                    // timer_active keeps a successful load from starting a second timer loop while
                    // one is already running, and a load that ends while the list is paused or
                    // gone starts none: onResume starts the timer again.
                    if (!timer_active && isResumed()) {
                        setAsyncState(true);
                    }
                    if (getView() != null) {
                        TextView tv = getView().findViewById(R.id.tv_count_row);
                        // Writes "Total N records", e.g. "Total 12 records", unlike the "Total:
                        // 12" that showNumberOfItems writes to the same view.
                        tv.setText(String.format("Total %d records", trackList.size()));
                    }
                    if (alert_dialog!=null)  alert_dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure stops the timer. Rows parsed before the failing element stay
                    // in the list, and the adapter is not notified.
                    setAsyncState(false);
                    alert_builder.setMessage("err-->"+e.getMessage());
                    alert_dialog =alert_builder.create();
                    alert_dialog.show();
                }
            }
            else {
                // With the timer stopped, automatic loads stay off until onResume or a later
                // successful manual load starts it again.
                setAsyncState(false);
                String msg;
                try {
                    // A reply without status_msg or status_code throws here and is shown through
                    // the JSONException branch below.
                    msg = jo_data.getString("status_msg");
                    int error_code = jo_data.getInt("status_code");
                    // HTTP 401 opens a re-login dialog whose only button clears the whole session
                    // and starts LoginActivity. Every other code, including the 0 of local errors,
                    // gets the plain alert.
                    if (error_code == HttpURLConnection.HTTP_UNAUTHORIZED){
                        logout_alert_builder = new AlertDialog.Builder(mContext);
                        logout_alert_builder.setTitle("Re-Login");

                        logout_alert_builder.setCancelable(false); //Override default dialog's onBackPress() to ignore back key pressed
                        logout_alert_builder.setView(R.layout.layout_logout_dialog);
                        logout_alert_builder.setPositiveButton(R.string.force_logout, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mySession.ClearAll();
                                Intent intent = new Intent(mContext,LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);
                            }
                        });
                        logout_alert_builder.setMessage(msg);
                        alert_dialog =logout_alert_builder.create();
                        alert_dialog.show();
                    }
                    else {
                        alert_builder.setMessage(msg);
                        alert_dialog =alert_builder.create();
                        alert_dialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    alert_builder.setMessage(e.getMessage());
                    alert_dialog =alert_builder.create();
                    alert_dialog.show();
                }

            }
        }

    }
    /**
     * When enabled is true and refresh_interval is 0 or more, it makes a new Handler on the
     * calling thread's looper and posts a runnable that starts an AsyncTrack and reposts itself
     * every refresh_interval seconds. Example: 30 gives the first automatic load 30 s after
     * enabling, then one every 30 s, each timed from the previous run rather than from the end of
     * its load. Only the latest handler and runnable are kept, so each enable must be followed by
     * a disable before the next.
     */
    private void setAsyncState(boolean enabled){
        if (enabled) {
            if (refresh_interval>-1) {
                mHandler = new Handler();
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // An empty username ends the chain: the runnable neither loads nor reposts
                        // itself.
                        if(!mySession.getUsername().equals("")) {
                            AsyncTrack asyncTrack = new AsyncTrack(getContext(), mySession.getServer(), mySession.getUsername(), mySession.getPwd(), _group_id);
                            asyncTrack.execute();
                            mHandler.postDelayed(this, refresh_interval *1000);
                        }
                    }
                };
                // Start the initial runnable task by posting through the handler
                mHandler.postDelayed(mRunnable, refresh_interval * 1000);
                timer_active = true;
            }
            else {

                // A negative interval only cancels a chain already posted.
                if (mHandler!=null) mHandler.removeCallbacks(mRunnable);
                timer_active = false;
            }
        }
        else {
            if (mHandler!=null) mHandler.removeCallbacks(mRunnable);
            timer_active = false;
        }
    }
    /**
     * execute() runs onPreExecute at once on the calling thread, so by the next line the lists are
     * already cleared and notifyDataSetChanged shows the empty list while the load runs. Nothing
     * happens without a stored username.
     */
    private void refreshItems() {
        if (!mySession.getUsername().equals(""))
        {
            myAsyncTrack = (AsyncTrack) new AsyncTrack(getContext(),mySession.getServer(),mySession.getUsername(), mySession.getPwd(), _group_id).execute();
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Called from onPostExecute for success and error replies alike.
     */
    private void onItemsLoadComplete() {
        // Stop refresh animation
        mSwipeRefreshLayout.setRefreshing(false);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The timer is started before the immediate load, so that load's success finds
        // timer_active already true and starts no second chain.
        setAsyncState(true);
        // MainActivity.RESUME_FROM_ACTIVITY skips the immediate load for one resume only, since it
        // is reset right after; the timer still starts.
        if (!MainActivity.RESUME_FROM_ACTIVITY && isAdded()) refreshItems();
        MainActivity.RESUME_FROM_ACTIVITY = false;

    }

    @Override
    public void onDetach() {
        super.onDetach();

        setAsyncState(false);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setAsyncState(false);

    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause, onDetach and onDestroy all stop the timer. Repeated calls are harmless:
        // removeCallbacks with nothing pending does nothing, and timer_active just stays false.
        setAsyncState(false);
    }
}

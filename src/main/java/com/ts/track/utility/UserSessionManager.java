/*
 * Saves the logged-in user's session in the private SharedPreferences file named by PREFER_NAME
 * and reads it back. createUserLoginSession writes the server, registration id, name, password,
 * login flag, raw user property JSON and one boolean per alert type. setPreference and
 * setAlertOption later rewrite the alert flags, and the getters return stored values with "" or
 * false as defaults. All writes go through one shared editor and reach storage only when commit is
 * called. checkLogin opens LoginActivity while the login flag is absent or false.
 */
package com.ts.track.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ts.track.LoginActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

// Session Manager Class
public class UserSessionManager {
    // Sharedpref file name
    final static String PREFER_NAME = "tstrack.pref";
    public final static String PROPERTY_REG_ID = "registration_id";
    private final static String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Log tag used when parsing the login properties fails.
     */
    final static String TAG = "TSTrack";
    // All Shared Preferences Keys
    static final String IS_USER_LOGIN = "IsUserLoggedIn";
    public static final String KEY_PWD = "pwd";
    public static final String KEY_SERVER = "server";
    public static final String KEY_NAME = "name";
    /**
     * Each PREF_NOTIFICATION_ key is both the stored preference name and the strKey that callers
     * pass to getAlertOption and setAlertOption.
     */
    static final String PREF_NOTIFICATION_ABNORMAL_GPS = "PREF_NOTIFICATION_ABNORMAL_GPS";
    static final String PREF_NOTIFICATION_ABNORMAL_FUEL = "PREF_NOTIFICATION_ABNORMAL_FUEL";
    static final String PREF_NOTIFICATION_SPEED_OVER_DEVICE = "PREF_NOTIFICATION_SPEED_OVER_DEVICE";
    static final String PREF_NOTIFICATION_SPEED_OVER_CLOUD = "PREF_NOTIFICATION_SPEED_OVER_CLOUD";
    static final String PREF_NOTIFICATION_ENGINE = "PREF_NOTIFICATION_ENGINE";
    static final String PREF_NOTIFICATION_STATION_IN = "PREF_NOTIFICATION_STATION_IN";
    static final String PREF_NOTIFICATION_STATION_OUT = "PREF_NOTIFICATION_STATION_OUT";
    static final String PREF_NOTIFICATION_FIXZONE_OUT = "PREF_NOTIFICATION_FIXZONE_OUT";
    static final String PREF_NOTIFICATION_INPUT1 = "PREF_NOTIFICATION_INPUT1";
    static final String PREF_NOTIFICATION_INPUT2 = "PREF_NOTIFICATION_INPUT2";
    static final String PREF_NOTIFICATION_POWER = "PREF_NOTIFICATION_POWER";
    static final String PREF_NOTIFICATION_GPS_ANTENNA_CONNECT = "PREF_NOTIFICATION_GPS_ANTENNA_CONNECT";
    static final String PREF_NOTIFICATION_GPS_ANTENNA_DISCONNECT = "PREF_NOTIFICATION_GPS_ANTENNA_DISCONNECT";

    /**
     * Filled from jsEngine rather than jsProp at login; setPreference never changes it.
     */
    static final String PREF_ENGINE_CUT = "PREF_ENGINE_CUT";

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Shared Preferences
    SharedPreferences pref;
    // Editor for Shared preferences
    SharedPreferences.Editor editor;
    // Context
    Context _context;
    /**
     * In-memory copy set only by createUserLoginSession on this instance. getUserProperties reads
     * the persisted userProp string instead, so it also works on a new instance.
     */
    JSONObject _jsProp;
    String regId = "";
    String server = "";

    // Constructor
    public UserSessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREFER_NAME, PRIVATE_MODE);
        // One editor serves every method. Puts left uncommitted by a failed method stay pending
        // and are saved by the next commit from any method.
        editor = pref.edit();
    }

    /**
     * Removes every key, including the login flag, so isUserLoggedIn returns false and every
     * getter falls back to its default.
     */
    public void ClearAll()
    {
        editor.clear();
        editor.commit();
    }

    /**
     * Create login session
     */
    public void createUserLoginSession(String svr, String regId, String name, String pwd, JSONObject jsProp, JSONObject jsEngine){
        // Set before the try so these values are kept even if a property is missing.
        _jsProp = jsProp;
        this.regId = regId;
        try {
            // The identity fields are put before any alert parsing, so a missing alert key still
            // leaves them saved.
            editor.putString(KEY_SERVER, svr);
            editor.putString(PROPERTY_REG_ID, regId);
            editor.putString(KEY_NAME, name);
            editor.putString(KEY_PWD, pwd);

            // Storing login value as TRUE
            editor.putBoolean(IS_USER_LOGIN, true);
            editor.putString("userProp", jsProp.toString());

            // A flag is true only when the value reads exactly "1"; "0", "true" or "yes" all store
            // false. getString throws JSONException for a missing key, which skips the remaining
            // flags but not the commit below. Only JSONException is caught, so a null jsProp or
            // jsEngine throws out of the method.
            editor.putBoolean(PREF_NOTIFICATION_ABNORMAL_FUEL, jsProp.getString("abnormal_fuel_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_ABNORMAL_GPS, jsProp.getString("abnormal_gps_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_SPEED_OVER_DEVICE, jsProp.getString("speed_over_device_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_SPEED_OVER_CLOUD, jsProp.getString("speed_over_cloud_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_ENGINE, jsProp.getString("engine_on_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_STATION_IN, jsProp.getString("station_in_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_STATION_OUT, jsProp.getString("station_out_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_FIXZONE_OUT, jsProp.getString("fixzone_out_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_INPUT1, jsProp.getString("input1_on_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_INPUT2, jsProp.getString("input2_on_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_POWER, jsProp.getString("power_on_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_GPS_ANTENNA_CONNECT, jsProp.getString("gps_antenna_connect_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_GPS_ANTENNA_DISCONNECT, jsProp.getString("gps_antenna_disconnect_alert").equals("1"));
            editor.putBoolean(PREF_ENGINE_CUT, jsEngine.getString("enable_engine_cut").equals("1"));

        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
        // Kept outside the try so that everything put before a parse failure is still saved,
        // including the login flag.
        editor.commit();
    }

    /**
     * Check login method wil check user login status If false it will redirect
     * user to login page Else won't do anything
     */
    public boolean checkLogin() {
        // Check login status
        if (!this.isUserLoggedIn()) {
            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(_context, LoginActivity.class);
            // Closing all the Activities
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Add new Flag to start new Activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Staring Login Activity
            _context.startActivity(i);
            // true means the login screen was launched; false means the user is already logged in.
            return true;
        }
        return false;

    }

    public JSONObject getUserProperties(){
        JSONObject jsResult = new JSONObject();
        // With the "" default the JSONObject constructor throws when nothing was stored, so an
        // empty object is returned instead.
        String userProp = pref.getString("userProp", "");
        try {
            jsResult = new JSONObject(userProp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsResult;
    }


        /**
         * Get stored session data
         */
    public HashMap<String, String> getUserDetails(){
        //Use hashmap to store user credentials
        HashMap<String, String> user = new HashMap<>();
        // server and user name
        user.put(KEY_SERVER, pref.getString(KEY_SERVER, null));
        // Missing keys map to null here, whereas getServer and getLogin return "".
        user.put(KEY_NAME, pref.getString(KEY_NAME, null));
        // return user
        return user;
    }

    /**
     * Rewrites eleven of the login-time alert flags; abnormal fuel, fixzone out and engine cut
     * keep their current values. commit is inside the try, so a missing key saves nothing now, but
     * the flags already put stay pending in the shared editor.
     */
    public void setPreference(JSONObject jsProp)
    {
        try {
            editor.putBoolean(PREF_NOTIFICATION_ABNORMAL_GPS, jsProp.getString("abnormal_gps_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_SPEED_OVER_DEVICE, jsProp.getString("speed_over_device_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_SPEED_OVER_CLOUD, jsProp.getString("speed_over_cloud_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_ENGINE, jsProp.getString("engine_on_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_STATION_IN, jsProp.getString("station_in_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_STATION_OUT, jsProp.getString("station_out_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_INPUT1, jsProp.getString("input1_on_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_INPUT2, jsProp.getString("input2_on_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_POWER, jsProp.getString("power_on_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_GPS_ANTENNA_CONNECT, jsProp.getString("gps_antenna_connect_alert").equals("1"));
            editor.putBoolean(PREF_NOTIFICATION_GPS_ANTENNA_DISCONNECT, jsProp.getString("gps_antenna_disconnect_alert").equals("1"));

            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("MySession","setPreference error-->" + e.getMessage());
        }


    }

    /**
     * Returns false for any key never stored, such as before login or after ClearAll.
     */
    public boolean getAlertOption(String strKey)    {
        return pref.getBoolean(strKey,false);
    }

    /**
     * Commits at once, which also saves any edits left pending in the shared editor.
     */
    public void setAlertOption(String strKey,boolean blnValue)    {
        editor.putBoolean(strKey,blnValue);
        editor.commit();
    }

    /**
     * Reads the engine-cut setting stored from jsEngine at login.
     */
    public boolean enable_engine_cut(){
        return pref.getBoolean(PREF_ENGINE_CUT,false);
    }

    public String getServer(){
        return pref.getString(KEY_SERVER, "");
    }

    public String getLogin(){
        return pref.getString(KEY_NAME, "");
    }


    /**
     * Quick check for login
     **/
    // Get Login State
    public boolean isUserLoggedIn() {
        return pref.getBoolean(IS_USER_LOGIN, false);
    }

    /**
     * Reads the same key as getLogin.
     */
    public String getUsername(){
        return pref.getString(KEY_NAME,"");
    }
    /**
     * Returns the password stored at login, or "" when none is stored.
     */
    public String getPwd(){
        return pref.getString(KEY_PWD,"");
    }

}

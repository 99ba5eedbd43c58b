/*
 * Shows the alert-notification settings as checkboxes and sends each toggle to the server. The
 * outer fragment's onCreateView copies the session login and password into static fields, inflates
 * its layout, and swaps a MyPreferenceFragment into R.id.flContent. That inner fragment reads each
 * checkbox's starting state from the session. Its change listeners store the new value in the
 * session and start one background post per server key through SaveBackground and SavePref. A
 * failed post flips the box and the session option back and shows the reason in a shared alert
 * dialog. SavePref reads the static credentials, so it depends on the outer onCreateView having
 * run first.
 */
package com.ts.track;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ts.track.utility.RestClient;
import com.ts.track.utility.UserSessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends BaseFragment {
    private static final int ARG_SECTION_NUMBER = 4;
    static final String PREF_SYNC_FREQUENCY = "PREF_SYNC_FREQUENCY";

    //Notification
    static final String PREF_NOTIFICATION_ABNORMAL_GPS = "PREF_NOTIFICATION_ABNORMAL_GPS";
    static final String PREF_NOTIFICATION_ABNORMAL_FUEL = "PREF_NOTIFICATION_ABNORMAL_FUEL";
    /**
     * PREF_ names are the checkbox keys in R.xml.preferences and the keys of the session's local
     * alert options. PROP_ names are the keys posted to the server. Where one PREF_ key has an on
     * and an off PROP_ key, the listener posts both with the same value.
     */
    static final String PROP_NOTIFICATION_ABNORMAL_GPS = "abnormal_gps_alert";
    static final String PROP_NOTIFICATION_ABNORMAL_FUEL = "abnormal_fuel_alert";

    /**
     * The two speed-over listeners below post their own literal server keys,
     * speed_over_device_alert and speed_over_cloud_alert.
     */
    static final String PREF_NOTIFICATION_SPEED_OVER_DEVICE = "PREF_NOTIFICATION_SPEED_OVER_DEVICE";
    static final String PREF_NOTIFICATION_SPEED_OVER_CLOUD = "PREF_NOTIFICATION_SPEED_OVER_CLOUD";
    static final String PROP_NOTIFICATION_SPEED_OVER = "speed_over_alert";

    /**
     * One checkbox drives both the engine-on and engine-off server keys.
     */
    static final String PREF_NOTIFICATION_ENGINE = "PREF_NOTIFICATION_ENGINE";
    static final String PROP_NOTIFICATION_ENGINE_ON = "engine_on_alert";
    static final String PROP_NOTIFICATION_ENGINE_OFF = "engine_off_alert";

    static final String PREF_NOTIFICATION_STATION_IN = "PREF_NOTIFICATION_STATION_IN";
    static final String PROP_NOTIFICATION_STATION_IN = "station_in_alert";

    static final String PREF_NOTIFICATION_STATION_OUT = "PREF_NOTIFICATION_STATION_OUT";
    static final String PROP_NOTIFICATION_STATION_OUT = "station_out_alert";

    static final String PREF_NOTIFICATION_FIXZONE_OUT = "PREF_NOTIFICATION_FIXZONE_OUT";
    static final String PROP_NOTIFICATION_FIXZONE_OUT = "fixzone_out_alert";

    static final String PREF_NOTIFICATION_INPUT1 = "PREF_NOTIFICATION_INPUT1";
    static final String PROP_NOTIFICATION_INPUT1_ON = "input1_on_alert";
    static final String PROP_NOTIFICATION_INPUT1_OFF = "input1_off_alert";

    static final String PREF_NOTIFICATION_INPUT2 = "PREF_NOTIFICATION_INPUT2";
    static final String PROP_NOTIFICATION_INPUT2_ON = "input2_on_alert";
    static final String PROP_NOTIFICATION_INPUT2_OFF = "input2_off_alert";

    static final String PREF_NOTIFICATION_POWER = "PREF_NOTIFICATION_POWER";
    static final String PROP_NOTIFICATION_POWER_ON = "power_on_alert";
    static final String PROP_NOTIFICATION_POWER_OFF = "power_off_alert";

    static final String PREF_NOTIFICATION_GPS_ANTENNA_CONNECT = "PREF_NOTIFICATION_GPS_ANTENNA_CONNECT";
    static final String PROP_NOTIFICATION_GPS_ANTENNA_CONNECT = "gps_antenna_connect_alert";

    static final String PREF_NOTIFICATION_GPS_ANTENNA_DISCONNECT = "PREF_NOTIFICATION_GPS_ANTENNA_DISCONNECT";
    static final String PROP_NOTIFICATION_GPS_ANTENNA_DISCONNECT = "gps_antenna_disconnect_alert";

    static final String TAG = "SettingFragment";

    /**
     * Set in onCreateView. The preference listeners use their own session object, made in
     * MyPreferenceFragment.onCreate, not this field.
     */
    protected UserSessionManager mMySession;

    public SettingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The credentials go into the static _login and _pwd so that the static inner fragment's
        // SavePref can read them without an outer instance. They keep the values read at the most
        // recent onCreateView.
        mMySession = new UserSessionManager(getContext());
        _login = mMySession.getUsername();
        _pwd = mMySession.getPwd();

        View v = inflater.inflate(R.layout.fragment_setting, container, false);

        // PreferenceFragment is an android.app fragment, so it is added through the activity's
        // framework FragmentManager. It replaces whatever sits in the activity's R.id.flContent
        // container. commit is asynchronous, so the preference screen appears after this method
        // returns.
        SettingFragment.MyPreferenceFragment myPref = new SettingFragment.MyPreferenceFragment();
        getActivity().getFragmentManager().beginTransaction()
                .replace(R.id.flContent, myPref)
                .commit();
        return v;
    }

    /**
     * These are static, so every instance and MyPreferenceFragment share them. They stay empty
     * until the first onCreateView.
     */
    static String _login = "";
    static String _pwd = "";
    static String _server = "";


    /**
     * This is a static nested class, so the framework can recreate it without an outer instance.
     * It reaches outer state only through static fields.
     */
    public static class MyPreferenceFragment extends PreferenceFragment
    {
        static AlertDialog loadDialog = null;
        static  AlertDialog.Builder loadBuilder = null;

        /**
         * alertBuilder is rebuilt in each onCreate with that fragment's activity. alertDialog
         * holds the last failure dialog created.
         */
        static AlertDialog alertDialog = null;
        static  AlertDialog.Builder alertBuilder = null;

        /**
         * Scratch fields reused for each checkbox in turn during onCreate. Each listener declares
         * its own isChk from newValue, so these fields do not track the live state.
         */
        CheckBoxPreference pref = null;
        boolean isChk = false;

        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // The builder is configured once and reused. onPostExecute changes only its message
            // before each create(). Because it is not cancelable, only the Ok button closes the
            // dialog.
            alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle("Setting");
            alertBuilder.setCancelable(false);
            alertBuilder.setView(R.layout.layout_alert_dialog);

            //closing the dialog
            alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });


            // This must run before any findPreference call, which returns null for keys that are
            // not loaded. Each key used below must be a CheckBoxPreference in R.xml.preferences;
            // otherwise the cast or setChecked throws.
            addPreferencesFromResource(R.xml.preferences);

            // Every listener below captures this local session and writes the local option through
            // setAlertOption.
            UserSessionManager mMySession = new UserSessionManager(getActivity());
            String apiDomain = getResources().getString(R.string.api_domain);
            String login = mMySession.getUsername();
            String pwd =mMySession.getPwd();

            // Fetched only to be logged.
            JSONObject userInfo = mMySession.getUserProperties();
            Log.d(TAG, userInfo.toString());

            // Each checkbox follows the same pattern: read the stored option, show it on the box,
            // then install a listener that saves later changes.
            isChk = mMySession.getAlertOption(PREF_NOTIFICATION_ABNORMAL_GPS);
            Log.d(TAG, PROP_NOTIFICATION_ABNORMAL_GPS + "=" + isChk);
            pref = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_ABNORMAL_GPS);
            pref.setChecked(isChk);
            // Returning true from the listener lets the checkbox take the new value at once,
            // before the server answers.
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String name = PROP_NOTIFICATION_ABNORMAL_GPS;
                    boolean isChk = (boolean) newValue;
                    // The server call runs in the background. The local option on the next line is
                    // stored and true is returned at once; a failed save sets the checkbox and
                    // the session back and says why.
                    SaveBackground(name, isChk, preference);

                    mMySession.setAlertOption(PREF_NOTIFICATION_ABNORMAL_GPS, isChk);
                    return true;
                }
            });

            isChk = mMySession.getAlertOption(PREF_NOTIFICATION_ABNORMAL_FUEL);
            Log.d(TAG, PROP_NOTIFICATION_ABNORMAL_FUEL + "=" + isChk);
            pref = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_ABNORMAL_FUEL);
            pref.setChecked(isChk);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String name = PROP_NOTIFICATION_ABNORMAL_FUEL;
                    boolean isChk = (boolean) newValue;
                    SaveBackground(name, isChk, preference);

                    mMySession.setAlertOption(PREF_NOTIFICATION_ABNORMAL_FUEL, isChk);
                    return true;
                }
            });



            isChk = mMySession.getAlertOption(PREF_NOTIFICATION_SPEED_OVER_DEVICE);
            pref = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_SPEED_OVER_DEVICE);
            pref.setChecked(isChk);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The server key here is a literal rather than a PROP_ constant, and it
                    // differs from the PREF_ key.
                    String name = "speed_over_device_alert";
                    boolean isChk = (boolean) newValue;
                    SaveBackground(name, isChk, preference);
                    mMySession.setAlertOption(PREF_NOTIFICATION_SPEED_OVER_DEVICE, isChk);
                    return true;
                }
            });

            isChk = mMySession.getAlertOption(PREF_NOTIFICATION_SPEED_OVER_CLOUD);
            pref = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_SPEED_OVER_CLOUD);
            pref.setChecked(isChk);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String name = "speed_over_cloud_alert";
                    boolean isChk = (boolean) newValue;
                    SaveBackground(name, isChk, preference);
                    mMySession.setAlertOption(PREF_NOTIFICATION_SPEED_OVER_CLOUD, isChk);
                    return true;
                }
            });



            isChk = mMySession.getAlertOption(PREF_NOTIFICATION_ENGINE);
            pref = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_ENGINE);
            pref.setChecked(isChk);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Engine on and engine off share one checkbox, so two separate posts start
                    // with the same value. Each task checks only its own result. If both fail, the
                    // box is set back twice to the same value and two dialogs appear. If only one
                    // fails, the box shows the old value even though the other server key took the
                    // new one.
                    String name = PROP_NOTIFICATION_ENGINE_ON;
                    boolean isChk = (boolean) newValue;
                    SaveBackground(name, isChk, preference);
                    mMySession.setAlertOption(PREF_NOTIFICATION_ENGINE, isChk);

                    name = PROP_NOTIFICATION_ENGINE_OFF;
                    SaveBackground(name, isChk, preference);
                    // This repeats the session write with the same value, so the option ends as
                    // set on the line before.
                    mMySession.setAlertOption(PREF_NOTIFICATION_ENGINE, isChk);

                    return true;
                }
            });


            isChk = mMySession.getAlertOption(PREF_NOTIFICATION_STATION_IN);
            pref = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_STATION_IN);
            pref.setChecked(isChk);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String name = PROP_NOTIFICATION_STATION_IN;
                    boolean isChk = (boolean) newValue;
                    SaveBackground(name, isChk, preference);

                    mMySession.setAlertOption(PREF_NOTIFICATION_STATION_IN, isChk);
                    return true;
                }
            });


            isChk = mMySession.getAlertOption(PREF_NOTIFICATION_STATION_OUT);
            pref = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_STATION_OUT);
            pref.setChecked(isChk);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String name = PROP_NOTIFICATION_STATION_OUT;
                    boolean isChk = (boolean) newValue;
                    SaveBackground(name, isChk, preference);

                    mMySession.setAlertOption(PREF_NOTIFICATION_STATION_OUT, isChk);
                    return true;
                }
            });


            isChk = mMySession.getAlertOption(PREF_NOTIFICATION_FIXZONE_OUT);
            pref = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_FIXZONE_OUT);
            pref.setChecked(isChk);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String name = PROP_NOTIFICATION_FIXZONE_OUT;
                    boolean isChk = (boolean) newValue;
                    SaveBackground(name, isChk, preference);

                    mMySession.setAlertOption(PREF_NOTIFICATION_FIXZONE_OUT, isChk);
                    return true;
                }
            });



            isChk = mMySession.getAlertOption(PREF_NOTIFICATION_INPUT1);
            pref = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_INPUT1);
            pref.setChecked(isChk);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String name = PROP_NOTIFICATION_INPUT1_ON;
                    boolean isChk = (boolean) newValue;
                    SaveBackground(name, isChk, preference);

                    mMySession.setAlertOption(PREF_NOTIFICATION_INPUT1, isChk);

                    // Input 1 uses the same on/off pairing as the engine checkbox: two posts and
                    // one session option.
                    name = PROP_NOTIFICATION_INPUT1_OFF;
                    SaveBackground(name, isChk, preference);
                    mMySession.setAlertOption(PREF_NOTIFICATION_INPUT1, isChk);

                    return true;
                }
            });


            isChk = mMySession.getAlertOption(PREF_NOTIFICATION_INPUT2);
            pref = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_INPUT2);
            pref.setChecked(isChk);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String name = PROP_NOTIFICATION_INPUT2_ON;
                    boolean isChk = (boolean) newValue;
                    SaveBackground(name, isChk, preference);

                    mMySession.setAlertOption(PREF_NOTIFICATION_INPUT2, isChk);

                    // Input 2 is paired the same way. Failures are reported per post.
                    name = PROP_NOTIFICATION_INPUT2_OFF;
                    SaveBackground(name, isChk, preference);
                    mMySession.setAlertOption(PREF_NOTIFICATION_INPUT2, isChk);

                    return true;
                }
            });


            isChk = mMySession.getAlertOption(PREF_NOTIFICATION_POWER);
            pref = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_POWER);
            pref.setChecked(isChk);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String name = PROP_NOTIFICATION_POWER_ON;
                    boolean isChk = (boolean) newValue;
                    SaveBackground(name, isChk, preference);
                    mMySession.setAlertOption(PREF_NOTIFICATION_POWER, isChk);

                    // The power on and off keys follow the same two-post pattern. The session
                    // write is repeated with the same value.
                    name = PROP_NOTIFICATION_POWER_OFF;
                    SaveBackground(name, isChk, preference);

                    mMySession.setAlertOption(PREF_NOTIFICATION_POWER, isChk);

                    return true;
                }
            });

            isChk = mMySession.getAlertOption(PREF_NOTIFICATION_GPS_ANTENNA_CONNECT);
            pref = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_GPS_ANTENNA_CONNECT);
            pref.setChecked(isChk);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The antenna connect and disconnect alerts have separate checkboxes, each
                    // with a single server key.
                    String name = PROP_NOTIFICATION_GPS_ANTENNA_CONNECT;
                    boolean isChk = (boolean) newValue;
                    SaveBackground(name, isChk, preference);

                    mMySession.setAlertOption(PREF_NOTIFICATION_GPS_ANTENNA_CONNECT, isChk);
                    return true;
                }
            });

            isChk = mMySession.getAlertOption(PREF_NOTIFICATION_GPS_ANTENNA_DISCONNECT);
            pref = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_GPS_ANTENNA_DISCONNECT);
            pref.setChecked(isChk);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String name = PROP_NOTIFICATION_GPS_ANTENNA_DISCONNECT;
                    boolean isChk = (boolean) newValue;

                    SaveBackground(name, isChk, preference);

                    mMySession.setAlertOption(PREF_NOTIFICATION_GPS_ANTENNA_DISCONNECT, isChk);
                    return true;
                }
            });

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return super.onCreateView(inflater , container , savedInstanceState);
        }

        // Sends the preference to the server off the main thread
        private void SaveBackground(final String name, final boolean isChk, final Preference preference){
            // The anonymous task holds a reference to this fragment. If the fragment is detached
            // before the task runs, getResources() in SavePref throws IllegalStateException. The
            // generic catch there reports it as a failed save.
            new AsyncTask<Void, Void, String>() {
                // Runs on a worker thread, so the blocking network call in SavePref stays off the
                // main thread.
                @Override
                protected String doInBackground(Void... voids) {
                    return SavePref(name, isChk);
                }

                // Runs on the main thread, so it may change the preference and show a dialog. A
                // null result means the save succeeded, and nothing changes.
                @Override
                protected void onPostExecute(String failure) {
                    if (failure == null) return;
                    // The server kept the old value, so the box and the session show it again.
                    ((CheckBoxPreference) preference).setChecked(!isChk);
                    // preference.getKey() is the PREF_ name, so the session option matches the box
                    // again. A fresh session object is made from the preference's context for this
                    // write.
                    new UserSessionManager(preference.getContext()).setAlertOption(preference.getKey(), !isChk);
                    // alertBuilder is static, so the dialog is built with the activity from the
                    // most recent onCreate.
                    alertBuilder.setMessage(failure);
                    alertDialog = alertBuilder.create();
                    alertDialog.show();
                }
            }.execute(null, null, null);
        }


        /**
         * Posts one setting to the server as {login, key, value}, with value "1" when checked and
         * "0" when not. For example, unticking the fuel box sends key abnormal_fuel_alert with
         * value "0". This runs on a worker thread. It returns null once saved, else why the save
         * failed.
         */
        private String SavePref(String name, boolean isChk){

            // The endpoint is the api_domain string resource followed by this fixed path.
            String JSONURL = getResources().getString(R.string.api_domain) + "/mobile-cs/pref-save";
            // The credentials come from the outer fragment's static fields, which its onCreateView
            // fills in.
            String login = SettingFragment._login;
            String pwd = SettingFragment._pwd;

            try {
                JSONObject postData = new JSONObject();
                postData.put("login", login);
                postData.put("key", name);
                String v = "";
                if (isChk){
                    v = "1";
                }else{
                    v = "0";
                }
                postData.put("value", v);

                // The password is passed to RestClient.post separately and is not put in the JSON
                // body.
                JSONObject result = RestClient.post(JSONURL, login, pwd, postData);

                // A null result fails here with a NullPointerException, which the generic catch
                // below turns into a failure message.
                Log.d("SavePref", result.toString());

                // Only code 1 counts as saved. A missing code makes getInt throw JSONException,
                // which is handled below. If there is no message, optString gives an empty string,
                // so only the prefix is returned.
                if (result.getInt("code") == 1) {
                    Log.d("SavePref", "save ok");
                    return null;
                }
                Log.d("SavePref", "save failed");
                return "save failed-->" + result.optString("message");

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("SavePref", "save failed-->" + e.getMessage());
                return "save failed-->" + e.getMessage();
            } catch (Exception e2) {
                e2.printStackTrace();
                Log.d("SavePref", "save failed-->" + e2.getMessage());
                return "save failed-->" + e2.getMessage();
            }
        }
    }

    /**
     * Callback contract for hosting activities; it passes a Uri.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

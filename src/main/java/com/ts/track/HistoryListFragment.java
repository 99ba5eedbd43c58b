/*
 * Shows the recorded history of one device over a date and time range as a list of rows with
 * summary totals. onCreateView reads the device, plate and range from the fragment arguments,
 * binds the header and summary views, gives the adapter the shared historyList and starts an
 * AsyncHistory request. The task fetches JSON in the background and parses its records into a
 * private row list and its totals into fragment fields. Back on the UI thread, it either copies
 * the rows into historyList and refreshes the views or shows an error in the shared alert builder.
 * onDestroyView cancels the task so a pending result is not posted to a destroyed view.
 */
package com.ts.track;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ts.track.utility.RestClient;
import com.ts.track.utility.UserSessionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryListFragment extends BaseFragment {

    final static String TAG = "HistoryListFragment";

    UserSessionManager session;
    /**
     * Request parameters taken from the fragment arguments; each date string must hold at least
     * three '/'-separated parts, because doInBackground indexes parts 0 to 2.
     */
    private String mImei, mPlateNo, mDate1, mDate2, mTime1, mTime2;
    String mServer;

    ListView lv;
    HistoryAdapter adapter;
    ArrayList<HistoryData> historyList;
    /**
     * Assigned the raw response on the background thread in doInBackground.
     */
    JSONObject json_data;

    private TextView tv_run_duration, tv_start_duration, tv_fuel, tv_distance,
            tv_park_duration, tv_fuel_cost, tv_total;
    /**
     * Summary texts written in doInBackground, with "" when a key is missing, and copied to the
     * views only when the result has code 1.
     */
    private String mRun_duration = "", mStart_duration = "", mFuel = "", mDistance = "",
            mPark_duration = "", mFuel_cost = "";
    /**
     * Key of the record array; a response without it is rewritten into a code 0 error result.
     */
    private static final String TAG_HISTORYTRACKING = "record_data";
    private static final String TAG_DATA_DATE = "data_date";
    private static final String TAG_CAR_STATUS = "car_status";
    private static final String TAG_STATE = "state";
    private static final String TAG_GPS_STATUS = "gps_status";
    private static final String TAG_HEADING = "heading";
    private static final String TAG_SPEED = "speed";
    private static final String TAG_IN1 = "input1";
    private static final String TAG_IN2 = "input2";
    private static final String TAG_LAT = "lat";
    private static final String TAG_LNG = "lng";
    private static final String TAG_LICENSE = "license";
    private static final String TAG_POWER_STATUS = "power_status";
    private static final String TAG_FUEL_LEFT = "fuel_left";
    private static final String TAG_TEMP = "temp";
    private static final String TAG_TRACK1 = "track1";
    private static final String TAG_DRIVER_ID_STATUS = "driver_id_status";

    /**
     * One builder serves every error alert; each use sets the message and then calls create, so a
     * dialog shows the message set just before it.
     */
    AlertDialog.Builder alertBuilder;
    AlertDialog alertDialog;
    // The request of the current view; a new view starts its own.
    AsyncHistory historyTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        mImei = arguments.getString("imei");
        mPlateNo = arguments.getString("plate_no");
        mDate1 = arguments.getString("date1");
        mDate2 = arguments.getString("date2");
        mTime1 = arguments.getString("time1");
        mTime2 = arguments.getString("time2");

        View rootView = inflater.inflate(R.layout.fragment_history_list, container, false);

        lv = rootView.findViewById(R.id.listView1);

        //alertDialog
        alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle("History Tracking");

        // The alert can only be closed with the Ok button, which dismisses it.
        alertBuilder.setCancelable(false);
        alertBuilder.setView(R.layout.layout_alert_dialog);
        alertBuilder.setPositiveButton("Ok", (dialog, which) -> {
            dialog.dismiss();
        });

        ((TextView) rootView.findViewById(R.id.tv_plate_no)).setText(mPlateNo);
        TextView tv_date1 = rootView.findViewById(R.id.tv_date1);
        TextView tv_date2 = rootView.findViewById(R.id.tv_date2);
        TextView tv_time1 = rootView.findViewById(R.id.tv_time1);
        TextView tv_time2 = rootView.findViewById(R.id.tv_time2);
        tv_date1.setText(mDate1);
        tv_time1.setText(mTime1);
        tv_date2.setText(mDate2);
        tv_time2.setText(mTime2);

        tv_run_duration = rootView.findViewById(R.id.tv_run_duration);
        tv_start_duration = rootView.findViewById(R.id.tv_start_duration);
        tv_fuel = rootView.findViewById(R.id.tv_fuel);
        tv_distance = rootView.findViewById(R.id.tv_distance);
        tv_park_duration = rootView.findViewById(R.id.tv_park_duration);
        tv_fuel_cost = rootView.findViewById(R.id.tv_fuel_cost);

        historyList = new ArrayList<>();

        session = new UserSessionManager(getActivity());
        // Login is checked before the user details are read; the details need a "server" entry,
        // since toString is called on it.
        session.checkLogin();
        mServer = session.getUserDetails().get("server").toString();

        // The adapter is given historyList itself, so filling that list and calling
        // notifyDataSetChanged is enough to show new rows.
        adapter = new HistoryAdapter(getActivity(), lv, R.layout.fragment_history_list_lv, mPlateNo, historyList);
        lv.setAdapter(adapter);

        // The activity is passed as context so the progress dialog has a window to attach to.
        historyTask = new AsyncHistory(getActivity(), mServer, session.getUsername(), session.getPwd(), mImei, mDate1, mDate2, mTime1, mTime2);
        historyTask.execute();

        rootView.setBackgroundColor(getResources().getColor(android.R.color.white));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The login check runs again each time the fragment returns to the foreground, not only on
        // creation.
        session.checkLogin();
    }

    /**
     * The screen is left or turned: the request of this view is dropped with its progress dialog,
     * whose window goes with the activity on a turn.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the parsed rows
        // never reach historyList or the views.
        historyTask.cancel(true);
        if (historyTask.pd != null) historyTask.pd.dismiss();
    }

    /**
     * Loads history for one device and time range, builds its rows in the background, then
     * puts them in historyList and updates the list and summary views.
     */
    private class AsyncHistory extends AsyncTask<String, String, JSONObject> {

        ProgressDialog pd;
        // The rows built off the UI thread; historyList, which the list view reads, gets them in
        // onPostExecute.
        ArrayList<HistoryData> rows = new ArrayList<>();
        String result;
        Context _ctx;
        String _server, _userName, _pwd, _imei, _date1, _date2, _time1, _time2;

        /**
         * Copies every request value into the task's own fields; doInBackground reads its inputs
         * only from these.
         */
        AsyncHistory(Context ctx, String server, String userName, String pwd, String imei, String date1, String date2, String time1, String time2) {
            this._ctx = ctx;
            this._server = server;
            this._userName = userName;
            this._pwd = pwd;
            this._imei = imei;
            this._date1 = date1;
            this._date2 = date2;
            this._time1 = time1;
            this._time2 = time2;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before onPostExecute refills the shared list, so repeated
            // loads never append to old rows.
            historyList.clear();
            // Kept in a field so both onPostExecute and onDestroyView can dismiss it.
            pd = new ProgressDialog(_ctx);
            pd.setMessage("loading");
            pd.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject response = new JSONObject();
            try {
                // Reverses the three parts: an input of the form a/b/c becomes c-b-a, so
                // day/month/year text is sent as year-month-day.
                String[] date1Array = _date1.split("/");
                String _startdate = date1Array[2] + "-" + date1Array[1] + "-" + date1Array[0];
                String[] date2Array = _date2.split("/");
                String _enddate = date2Array[2] + "-" + date2Array[1] + "-" + date2Array[0];

                // The base address comes from the api_domain string resource; the values are
                // inserted without URL encoding, so they are sent exactly as given.
                String url = String.format("%s/mobile-cs/history-list?imei=%s&sdate=%s&edate=%s&stime=%s&etime=%s",
                        _ctx.getResources().getString(R.string.api_domain),
                        _imei, _startdate, _enddate, _time1, _time2);
                // Sends the session user name and password with the request.
                response = RestClient.get(url, _userName, _pwd);
                Log.d(TAG, "mURL: " + url);
                Log.d(TAG, response.toString());

                json_data = response;

                if (response != null) {
                    // getString also returns numeric values as text, so the summary views receive
                    // whatever the server sent, unformatted.
                    mDistance = response.has("distance") ? response.getString("distance") : "";
                    mRun_duration = response.has("run_time") ? response.getString("run_time") : "";
                    mStart_duration = response.has("start_time") ? response.getString("start_time") : "";
                    mPark_duration = response.has("park_time") ? response.getString("park_time") : "";
                    mFuel = response.has("fuel_used") ? response.getString("fuel_used") : "";
                    mFuel_cost = response.has("fuel_cost") ? response.getString("fuel_cost") : "";

                    // When the array is present the server's own code is kept unchanged, so
                    // onPostExecute shows the rows only if the server sent code 1.
                    if (response.has(TAG_HISTORYTRACKING)) {
                        JSONArray jsonArray = response.getJSONArray(TAG_HISTORYTRACKING);
                        // A type mismatch in any record, such as a non-numeric speed, throws
                        // JSONException, and the catch below turns the whole result into a code 0
                        // error.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            HistoryData record = new HistoryData();
                            // Numbering is one-based: the first array element gets 1, the second
                            // 2.
                            record.setNo(i + 1);
                            // Each key is optional; when it is missing, the record keeps its own
                            // default for that field.
                            if (jsonObject.has(TAG_DATA_DATE))
                                record.setData_date(jsonObject.getString(TAG_DATA_DATE));

                            if (jsonObject.has(TAG_CAR_STATUS))
                                record.setCar_status(jsonObject.getString(TAG_CAR_STATUS));

                            if (jsonObject.has(TAG_STATE))
                                record.setState(jsonObject.getString(TAG_STATE));

                            if (jsonObject.has(TAG_GPS_STATUS))
                                record.setGps_status(jsonObject.getString(TAG_GPS_STATUS));

                            if (jsonObject.has(TAG_HEADING))
                                record.setHeading(jsonObject.getInt(TAG_HEADING));

                            if (jsonObject.has(TAG_SPEED))
                                record.setSpeed(jsonObject.getInt(TAG_SPEED));

                            if (jsonObject.has(TAG_IN1))
                                record.setIn1(jsonObject.getString(TAG_IN1));

                            if (jsonObject.has(TAG_IN2))
                                record.setIn2(jsonObject.getString(TAG_IN2));

                            if (jsonObject.has(TAG_LAT))
                                record.setLat(jsonObject.getDouble(TAG_LAT));

                            if (jsonObject.has(TAG_LNG))
                                record.setLng(jsonObject.getDouble(TAG_LNG));

                            // License and power status are stored only when they are non-empty
                            // text.
                            if (jsonObject.has(TAG_LICENSE) && jsonObject.getString(TAG_LICENSE).length() > 0)
                                record.setLicense(jsonObject.getString(TAG_LICENSE));

                            if (jsonObject.has(TAG_POWER_STATUS) && jsonObject.getString(TAG_POWER_STATUS).length() > 0)
                                record.setPower_status(jsonObject.getString(TAG_POWER_STATUS));

                            // A JSON null fuel value is skipped; getDouble also accepts a numeric
                            // string.
                            if (jsonObject.has(TAG_FUEL_LEFT) && !jsonObject.isNull(TAG_FUEL_LEFT))
                                record.setFuel_left(jsonObject.getDouble(TAG_FUEL_LEFT));

                            // Temperature is skipped when it is JSON null or an empty string; any
                            // other non-numeric text throws.
                            if (jsonObject.has(TAG_TEMP) && !jsonObject.isNull(TAG_TEMP) && !jsonObject.getString(TAG_TEMP).equals(""))
                                record.setTemp(jsonObject.getDouble(TAG_TEMP));

                            // JSONObject.NULL.equals(null) is true, so a JSON null track1 is
                            // skipped here.
                            if (jsonObject.has(TAG_TRACK1) && !jsonObject.get(TAG_TRACK1).equals(null)) {
                                String s = jsonObject.getString(TAG_TRACK1);

                                // Drops everything up to and including the first '%'; text without
                                // '%' is used whole.
                                int scharPos = s.indexOf('%');
                                if (scharPos > -1) {
                                    s = s.substring(scharPos + 1);
                                }

                                // Every '^' is dropped, and each '$' closes a segment; for example
                                // "%AB^C$DE?" becomes "ABC DE".
                                char[] charArray = s.toCharArray();
                                StringBuilder _builder = new StringBuilder();
                                StringBuilder _value = new StringBuilder();
                                for (char c : charArray) {
                                    if (c != '^') {
                                        _builder.append(c);
                                    }

                                    if (c == '$') {
                                        // Removes the closing '$' from the segment and joins
                                        // segments with one space, with no leading space before
                                        // the first.
                                        _value.append(_value.length() > 0 ? " " + _builder.substring(0, _builder.length() - 1) : _builder.substring(0, _builder.length() - 1));
                                        _builder = new StringBuilder();
                                    }
                                }
                                // A trailing segment with no '$' also loses its last character,
                                // which removes the "?" in "DE?".
                                if (_builder.length() > 0) {
                                    _value.append(_value.length() > 0 ? " " + _builder.substring(0, _builder.length() - 1) : _builder.substring(0, _builder.length() - 1));
                                }

                                record.setTrack1(_value.toString());
                            }

                            if (jsonObject.has(TAG_DRIVER_ID_STATUS))
                                record.setDriver_id_status(jsonObject.getInt(TAG_DRIVER_ID_STATUS));


                            rows.add(record);
                        }
                    } else {
                        // A response without records is forced to code 0; an existing message is
                        // written back unchanged, otherwise a default message is set.
                        response.put("code", 0);
                        if (response.has("message"))
                            response.put("message", response.getString("message"));
                        else
                            response.put("message", "err-->no locations record found");
                    }
                }
            } catch (JSONException e) {
                try {
                    // Any JSONException during parsing gives code 0 with the exception text after
                    // "err-->", and the rows parsed so far are not shown.
                    response.put("code", 0);
                    response.put("message", "err-->" + e.getMessage());
                } catch (JSONException e1) {
                    e.printStackTrace();
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // The progress dialog is closed first, whichever branch follows.
            if (pd != null) {
                pd.dismiss();
            }

            String message;
            try {
                // There are three outcomes: code 1 shows the rows, any other code shows the server
                // message, and no code shows a fixed alert.
                if (json.has("code")) {
                    if (json.getInt("code") == 1) {

                        // The rows are moved in one step on the UI thread, after onPreExecute has
                        // cleared the list.
                        historyList.addAll(rows);
                        adapter.notifyDataSetChanged();
                        tv_run_duration.setText(mRun_duration);
                        tv_start_duration.setText(mStart_duration);
                        tv_fuel.setText(mFuel);
                        tv_distance.setText(mDistance);
                        tv_park_duration.setText(mPark_duration);
                        tv_fuel_cost.setText(mFuel_cost);

                        // The view is gone when the user left the list before the load finished.
                        if (getView() != null)
                            ((TextView) getView().findViewById(R.id.tv_count_row)).setText("Total " + String.valueOf(historyList.size()) + " records");
                    } else {
                        // A missing message throws JSONException, and the catch below then shows
                        // the exception text instead.
                        message = json.getString("message");

                        alertBuilder.setMessage(message);
                        alertDialog = alertBuilder.create();
                        alertDialog.show();
                    }
                } else {
                    alertBuilder.setMessage("invalid response");
                    alertDialog = alertBuilder.create();
                    alertDialog.show();
                }
            } catch (JSONException e) {
                // Also reached when "code" is present but is not an integer.
                e.printStackTrace();

                alertBuilder.setMessage(e.getMessage());
                alertDialog = alertBuilder.create();
                alertDialog.show();
            }
        }
    }
}

/*
 * Lets the user pick one vehicle and a start and end date and time, then opens a
 * HistoryListFragment with those choices as string arguments. When the view is created, the login
 * is checked, the date and time buttons get a default range, and a background task fetches the
 * user's devices. On success the task fills a spinner of plate numbers, whose selection sets _imei
 * and _plate_no; on failure it shows an alert. Picker dialogs read their starting value from the
 * tapped button's text and write the chosen value back to both the button and the static
 * _date/_time fields that submit reads.
 */
package com.ts.track;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentTransaction;

import com.ts.track.utility.RestClient;
import com.ts.track.utility.StringUtils;
import com.ts.track.utility.UserSessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends BaseFragment {
    /**
     * The section number reported to {@link MainActivity} when attached.
     */
    private static final int ARG_SECTION_NUMBER = 2;
    /**
     * Created in onCreateView; onResume and the device-list task depend on it, so it must exist
     * before either runs.
     */
    UserSessionManager session;
    private android.view.Menu menu;
    View view;
    Button btn_submit, btn_date1,btn_date2, btn_time1, btn_time2;
    /**
     * _imei and _plate_no stay empty until the spinner reports a selection. _server and _userName
     * stay null when getUserDetails returns null.
     */
    String _imei="", _plate_no="",_server,_userName;
    JSONArray json_imei;
    List<String> plate_nos;
    /**
     * Static so that the static nested picker fragments, which hold no reference to this fragment,
     * can write them. They are shared by every instance. Dates use dd/MM/yyyy and times use HH:mm.
     */
    static String _date1="", _date2="",_time1="",_time2="";
    /**
     * Parallel to plate_nos: index i in both lists describes the same device.
     */
    ArrayList<Car> cars;
    /**
     * Built once in onCreateView and reused for every error alert; each failure sets a new message
     * and creates a fresh dialog from it.
     */
    AlertDialog.Builder alertBuilder;
    AlertDialog alertDialog;
    public HistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast means this fragment can only be attached to a MainActivity; any other host
        // throws ClassCastException.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(ARG_SECTION_NUMBER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             @androidx.annotation.Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_history, container, false);

        session = new UserSessionManager(getActivity());
        // The user details are read only after this check and only when they are non-null.
        session.checkLogin();
        if(session.getUserDetails() != null) {
            _server = session.getUserDetails()
                    .get("server")
                    .toString();
            _userName = session.getUserDetails()
                    .get("name")
                    .toString();
        }

        init_view(view);
        // The builder is set up before the task is started below, because onPostExecute uses it
        // when the request fails.
        alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle("Live Tracking");
        alertBuilder.setCancelable(false);
        alertBuilder.setView(R.layout.layout_alert_dialog);
        alertBuilder.setPositiveButton("Ok", (dialog, which) -> {
            dialog.dismiss();
        });
        // The request runs off the main thread; onPostExecute then runs on the main thread and may
        // touch the view.
        new AsyncDeviceList(session.getUsername(), session.getPwd()).execute();
        view.setBackgroundColor(getResources().getColor(android.R.color.white));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The login is checked again each time the fragment returns to the foreground, not only on
        // first creation.
        session.checkLogin();
    }

    private void init_view(View view) {
        String btn_date_text1 = "";
        String btn_date_text2 = "";
        String btn_time_text1 = "";
        String btn_time_text2 = "";
        // Default range: from seven hours ago until now
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, -7);
        // Calendar.MONTH is zero-based, hence the +1. LPad pads each part to two digits, so day 5
        // of month index 2 becomes "05/03" followed by the year.
        btn_date_text1 = StringUtils.LPad(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)),2,'0') + "/" + StringUtils.LPad(String.valueOf(cal.get(Calendar.MONTH) + 1),2,'0') + "/" + String.valueOf(cal.get(Calendar.YEAR));
        // HOUR_OF_DAY gives 0–23, so 9:05 pm is shown as "21:05".
        btn_time_text1 = StringUtils.LPad(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)),2,'0') + ":" + StringUtils.LPad(String.valueOf(cal.get(Calendar.MINUTE)),2,'0');

        // This adds back the seven hours to give the current time. Because Calendar.add rolls over
        // days, at 02:30 the start is 19:30 on the previous day.
        cal.add(Calendar.HOUR_OF_DAY, 7);
        btn_date_text2 = StringUtils.LPad(String.valueOf(cal.get((Calendar.DAY_OF_MONTH))),2,'0') + "/" + StringUtils.LPad(String.valueOf(cal.get(Calendar.MONTH) + 1),2,'0') + "/" + String.valueOf(cal.get(Calendar.YEAR));
        btn_time_text2   = StringUtils.LPad(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)),2,'0') + ":" + StringUtils.LPad(String.valueOf(cal.get(Calendar.MINUTE)),2,'0');
        btn_date1 = view.findViewById(R.id.btn_pick_date1);
        btn_date1.setText(btn_date_text1);
        // The static field starts with the button text so that submitting without opening a picker
        // still sends the default range.
        _date1 = btn_date_text1;
        btn_date1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                // The tag is how the shared DatePickerFragment tells which button and field it
                // serves; it must match the strings that class compares against. The framework
                // fragment manager is used because the picker extends android.app.DialogFragment.
                newFragment.show(getActivity().getFragmentManager(), "datePicker1");
            }
        });

        btn_date2 = view.findViewById(R.id.btn_pick_date2);
        btn_date2.setText(btn_date_text2);
        _date2 = btn_date_text2;
        btn_date2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getActivity().getFragmentManager(), "datePicker2");
            }
        });

        btn_time1 = view.findViewById(R.id.btn_pick_time1);
        btn_time1.setText(btn_time_text1);
        _time1 = btn_time_text1;
        btn_time1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new HistoryFragment.TimePickerFragment();
                // The tag "timePicker1" or "timePicker2" selects the button and field in
                // TimePickerFragment, in the same way as the date tags.
                newFragment.show(getActivity().getFragmentManager(), "timePicker1");
            }
        });

        btn_time2 = view.findViewById(R.id.btn_pick_time2);
        btn_time2.setText(btn_time_text2);
        _time2 = btn_time_text2;
        btn_time2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new HistoryFragment.TimePickerFragment();
                newFragment.show(getActivity().getFragmentManager(), "timePicker2");
            }
        });

        btn_submit = view.findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(v);
            }
        });
    }

    /**
     * The values are sent exactly as held: dates as dd/MM/yyyy and times as HH:mm. No check is
     * made that a device is chosen or that the start comes before the end.
     */
    public void submit(View v) {

        HistoryListFragment historyListFragment = new HistoryListFragment();
        Bundle bundle = new Bundle();
        FragmentTransaction fragmentTransaction  = getActivity().getSupportFragmentManager().beginTransaction();
        bundle.putString("imei", _imei);
        bundle.putString("plate_no", _plate_no);
        bundle.putString("date1", _date1);
        bundle.putString("date2", _date2);
        bundle.putString("time1", _time1);
        bundle.putString("time2", _time2);
        historyListFragment.setArguments(bundle);
        // Backing out returns to this form. Because replace destroys this view, onCreateView runs
        // again on return, and init_view resets the static fields to the default range.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.flContent,historyListFragment);
        fragmentTransaction.commit();
    }

    /**
     * Static nested, so it holds no reference to the enclosing fragment; it therefore finds its
     * button through the activity and stores the result in the static fields.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Start the picker at the date shown on the tapped button (dd/MM/yyyy)
            String[] tokens = {};
            Button btn = null;
            int day = 0;
            int month = 0;
            int year = 0;
            if(getTag().equals("datePicker1")){
                btn = getActivity().findViewById(R.id.btn_pick_date1);
            }else if(getTag().equals("datePicker2")){
                btn = getActivity().findViewById(R.id.btn_pick_date2);
            }

                // The text is always produced by LPad formatting, so "07/03/yyyy" splits into day
                // 7, month index 2 and the year, which is what DatePickerDialog expects.
                tokens = btn.getText().toString().split("/");
                day = Integer.parseInt(tokens[0]);
                month = Integer.parseInt(tokens[1])-1;
                year = Integer.parseInt(tokens[2]);
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The picker reports a zero-based month, hence the +1, which matches the format
            // init_view uses.
            String _date = StringUtils.LPad(String.valueOf(day),2,'0') + "/" + StringUtils.LPad(String.valueOf(month + 1),2,'0') + "/" + year;
            Button btn = null;
            Log.d("GET TAG---->", String.valueOf(getTag()));

            if(getTag().equals("datePicker1")){
                btn = getActivity().findViewById(R.id.btn_pick_date1);
                _date1 = _date;
            }else if(getTag().equals("datePicker2")){
                btn = getActivity().findViewById(R.id.btn_pick_date2);
                _date2 = _date;
            }

            // Both the field and the button are updated, so submit sends the new date and the next
            // picker opens on it.
            btn.setText(_date);
        }
    }

    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String[] tokens = {};
            Button btn = null;
            int hour = 0;
            int minute = 0;
            if(getTag().equals("timePicker1")){
                btn = getActivity().findViewById(R.id.btn_pick_time1);
            }else if(getTag().equals("timePicker2")){
                btn = getActivity().findViewById(R.id.btn_pick_time2);
            }

            // "19:30" splits into hour 19 and minute 30.
            tokens = btn.getText().toString().split(":");
            hour = Integer.parseInt(tokens[0]);
            minute = Integer.parseInt(tokens[1]);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // hourOfDay is 0–23 whichever display mode the dialog used, so the stored text is
            // always 24-hour, for example 7 pm becomes "19:00".
            String _time = StringUtils.LPad(String.valueOf(hourOfDay),2,'0') + ":" + StringUtils.LPad(String.valueOf(minute),2,'0');
            Button btn = null;
            Log.d("GET TAG---->", String.valueOf(getTag()));
            if(getTag().equals("timePicker1")){
                btn = getActivity().findViewById(R.id.btn_pick_time1);
                _time1 = _time;
            }else if(getTag().equals("timePicker2")){
                btn = getActivity().findViewById(R.id.btn_pick_time2);
                _time2 = _time;
            }

            btn.setText(_time);
        }
    }

    public interface OnFragmentInteractionListener {
    }



    /**
     * An inner, non-static class so that onPostExecute can fill the enclosing fragment's fields
     * and spinner.
     */
    private class AsyncDeviceList extends AsyncTask<String, String , JSONObject> {
        String mUsername, mPwd;

        public AsyncDeviceList (String username, String pwd) {
            mUsername = username;
            mPwd = pwd;
        }
        @Override
        protected JSONObject doInBackground(String... uri) {

            JSONObject payload = new JSONObject();

            // The resource is read through the fragment's view because the task has no context of
            // its own.
            String ENDPOINT = view.getResources().getString(R.string.api_domain);
            String RELATIVE_URL = "/mobile-cs/history-devices";
            String _uri = ENDPOINT + RELATIVE_URL;
            // Uri.encode escapes characters such as spaces or '&' in the username so they cannot
            // break the query string.
            _uri = _uri + String.format("?login=%s",Uri.encode(mUsername));

            try {
                payload = RestClient.get(_uri, mUsername, mPwd);
                // code 1 marks a completed request (RestClient.get sets it for a 200 reply) and code
                // 0 a failure or an exception, whose message is kept. onPostExecute branches on it.
                if (payload.getInt("code") == 1) payload.put("message", "ok");

            }catch(Exception e) {
                try {
                    payload.put("code", 0);
                    // On Android, putting a null value removes the key. So an exception with no
                    // message leaves only code 0, and onPostExecute shows no alert.
                    payload.put("message", e.getMessage());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            return payload;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The default of 1 means a code that cannot be read as an int takes the success
            // branch. A result with no code key skips both branches.
            int resultCode = 1;
            if(result.has("code")) {

                try {
                    resultCode = result.getInt("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(resultCode == 1){

                    // The spinner is looked up in the fragment's own view, which is still there when
                    // the user has left the screen before the list arrived.
                    Spinner sp = view.findViewById(R.id.sp_imei);

                    try {
                        // Fresh lists are created on each run, so a repeated result replaces the
                        // old entries instead of appending. If "devices" is missing, the lists
                        // stay empty.
                        plate_nos = new ArrayList<>();
                        cars = new ArrayList<>();
                        json_imei = result.getJSONArray("devices");


                        // plate_nos and cars are filled in step, one entry each per device, so a
                        // spinner position indexes the same device in cars. Both adds come after
                        // both getString calls, so a bad entry stops the loop without leaving the
                        // lists out of step.
                        for(int i = 0; i < json_imei.length(); i++){
                            JSONObject obj = json_imei.getJSONObject(i);
                            String imei = obj.getString("imei");
                            String plate_no = obj.getString("plate_no");

                            Car car = new Car();
                            car.set_imei(imei);
                            car.set_plate_no(plate_no);
                            cars.add(car);
                            plate_nos.add(plate_no);

                        }
                    } catch (Exception e) {
                        Log.d("Error", e.getMessage());
                        e.printStackTrace();
                    }

                    // The adapter gets whatever entries the loop finished before any error,
                    // possibly none, leaving the spinner empty.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_expandable_list_item_1, plate_nos);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // attaching data adapter to spinner
                    sp.setAdapter(adapter);

                    sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                            // position comes from the adapter built on plate_nos, which is parallel
                            // to cars. See the loop above.
                            _imei = cars.get(position).get_imei();
                            _plate_no = cars.get(position).get_plate_no();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // Clearing both fields makes submit send empty identifiers when
                            // nothing is selected.
                            _imei = "";
                            _plate_no = "";
                        }
                    });


                }else if (result.has("message")) {
                    try {

                        String  message = result.getString("message");
                        // The dialog takes the builder's title, its Ok button and its
                        // non-cancelable setting; only Ok dismisses it.
                        alertBuilder.setMessage(message);
                        alertDialog = alertBuilder.create();
                        alertDialog.show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The parse error's own message is shown instead, so the user still sees
                        // an alert.
                        alertBuilder.setMessage("err-->" + e.getMessage());
                        alertDialog = alertBuilder.create();
                        alertDialog.show();
                    }
                }
            }
        }
    }

    /**
     * Holds one device's identifier and plate number. Instances are made only in onPostExecute and
     * read back by spinner position.
     */
    public class Car{
        String _imei, _plate_no;

        public String get_imei() {
            return _imei;
        }

        public String get_plate_no() {
            return _plate_no;
        }

        public void set_imei(String imei) {
            this._imei = imei;
        }

        public void set_plate_no(String plate_no) {
            this._plate_no = plate_no;
        }
    }
}

/*
 * Shows the logged-in user's notifications in a pull-to-refresh list. Creating the view and each
 * swipe call LoadAndRefresh, which waits 100 ms and then starts AsyncNotification. Its background
 * step fetches JSON from the notification endpoint with the session's credentials and parses each
 * entry into NotificationData rows. On the UI thread, onPostExecute copies those rows into
 * notificationList, notifies the adapter and stops the refresh spinner. MyAdapter reads
 * notificationList directly for its count and row text, so that list is the state shared by the
 * task and the view.
 */
package com.ts.track;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ts.track.utility.RestClient;
import com.ts.track.utility.UserSessionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends BaseFragment {
    /**
     * Passed to MainActivity.onSectionAttached when the fragment attaches.
     */
    private static final int ARG_SECTION_NUMBER = 3;
    private Context mContext;
    MyAdapter adapter;
    View vw;
    ListView lv;

    /**
     * Keys read from each notification entry; TAG_GCMMESSAGE is the key of the entries array in
     * the response.
     */
    private static final String TAG_MSG_TYPE = "msg_type";
    private static final String TAG_SEND_DATE = "send_date";
    private static final String TAG_MESSAGE = "msg";
    private static final String TAG_LAT = "lat";
    private static final String TAG_LNG = "lng";
    private static final String TAG_GCMMESSAGE = "data";
    /**
     * Filled in place with clear and addAll, never reassigned, so the adapter built on this
     * instance always sees the current rows.
     */
    ArrayList<NotificationData> notificationList = new ArrayList<>();

    AlertDialog.Builder alertBuilder;
    AlertDialog alertDialog;
    SwipeRefreshLayout mSwipeRefreshLayout;
    UserSessionManager session;

    /**
     * The activity is cast to MainActivity, so attaching to any other activity throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(ARG_SECTION_NUMBER);
    }

    /**
     * Sets up the session that onResume and LoadAndRefresh use later, so those depend on this
     * method having run first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        //check session
        session = new UserSessionManager(getActivity());
        session.checkLogin();

        vw = inflater.inflate(R.layout.fragment_notification,container, false);

        mSwipeRefreshLayout = vw.findViewById(R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this::LoadAndRefresh);
        lv = vw.findViewById(R.id.lv_notification);
        // The request only starts after a 100 ms post, so the adapter set just below exists by the
        // time onPostExecute calls notifyDataSetChanged.
        LoadAndRefresh();
        // The adapter wraps the same notificationList instance that the task refills.
        adapter = new MyAdapter(getActivity(), R.layout.fragment_notification_lv,notificationList);
        lv.setAdapter(adapter);
        vw.setBackgroundColor(getResources().getColor(android.R.color.white));
        return vw;
    }

    @Override
    public void onResume() {
        super.onResume();
        session.checkLogin();
    }

    /**
     * Fetches and parses off the UI thread, then shows errors and publishes rows on the UI thread;
     * each instance runs once.
     */
    private class AsyncNotification extends AsyncTask<Void, Void, JSONObject> {
        Context _ctx;
        private String mUsername;
        private String mPwd;
        private String mURL;
        // The rows built off the UI thread; notificationList, which the list view reads, gets them
        // in onPostExecute. It stays null when no request is made.
        private ArrayList<NotificationData> rows;

        AsyncNotification(Context context, String username, String pwd) {
            super();
            _ctx = context;
            mUsername = username;
            mPwd = pwd;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... arg0) {
            // Starts empty and is replaced by the server response when one arrives, so the codes
            // put below are added to or overwrite the server's fields.
            JSONObject returnJSON = new JSONObject();
            try {
                // With no "name" in the session the task returns null; onPostExecute's
                // result.getInt then throws NullPointerException, its generic catch shows a
                // dialog, and rows stays null so the list is untouched.
                String name = session.getUserDetails().get("name");
                if (name == null){
                    return  null;
                } else  {
                    String restApi = "mobile-cs/android/notification?login="; //api/service GET
                    // With domain D and username u the URL becomes
                    // D/mobile-cs/android/notification?login=u, where Uri.encode percent-encodes
                    // u, so a space becomes %20.
                    String domain = vw.getResources().getString(R.string.api_domain);
                    //--construct url
                    mURL = String.format("%s/%s%s",domain, restApi, Uri.encode(mUsername));
                    // fetch the notification data
                    JSONObject response = RestClient.get(mURL,mUsername,mPwd);
                    //--new data replaces the old in onPostExecute
                    rows = new ArrayList<>();

                    // If the response has neither "data" nor an integer "code", getInt throws and
                    // the outer catch reports code 0 with the exception text.
                    if (response != null) {
                        returnJSON = response;
                        // A successful response without "data" counts as success (code 1) but
                        // leaves the list empty. A failed one keeps its code 0 and message.
                        if (response.has(TAG_GCMMESSAGE)) {
                            // getJSONArray throws when "data" is not an array; the outer catch
                            // then reports code 0, and rows keeps whatever was parsed before the
                            // failure, which onPostExecute still shows.
                            JSONArray datas = response.getJSONArray(TAG_GCMMESSAGE);
                            // looping through all notifications
                            for (int i = 0; i < datas.length(); i++) {
                                JSONObject jsonObj = datas.getJSONObject(i);
                                NotificationData notifData = new NotificationData();
                                // Each field is set only when its key exists; a missing key leaves
                                // that field at NotificationData's default.
                                if (jsonObj.has(TAG_MSG_TYPE)) {
                                    notifData.setMsg_type(jsonObj.getString(TAG_MSG_TYPE));
                                }
                                if (jsonObj.has(TAG_SEND_DATE)) {
                                    notifData.setSend_date(jsonObj.getString(TAG_SEND_DATE));
                                }
                                if (jsonObj.has(TAG_MESSAGE)) {
                                    notifData.setMsg(jsonObj.getString(TAG_MESSAGE));
                                }
                                if (jsonObj.has(TAG_LAT)) {
                                    notifData.setLat(jsonObj.getString(TAG_LAT));
                                }
                                if (jsonObj.has(TAG_LNG)) {
                                    notifData.setLng(jsonObj.getString(TAG_LNG));
                                }
                                rows.add(notifData);
                            }

                            try {
                                // Marks the parse as successful even if the server sent another
                                // code, so onPostExecute shows no dialog.
                                returnJSON.put("code", 1);
                                returnJSON.put("message", "ok");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else if (response.getInt("code") == 1) {
                            try {
                                returnJSON.put("code", 1);
                                returnJSON.put("message", "no notification message");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            // No response at all is reported as a failure; rows is already an
                            // empty list, so the shown list is cleared.
                            returnJSON.put("code", 0);
                            returnJSON.put("message", "no data response");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // This overwrites any "code" or "message" the server sent, because returnJSON may
                // already be the server response.
                try {
                    returnJSON.put("code", 0);
                    returnJSON.put("message", "err-->" + e.getMessage());
                } catch (JSONException er) {
                    er.printStackTrace();
                }
            }
            return returnJSON;
        }

        @Override
        protected void onPostExecute(JSONObject result){
            try {
                // The builder is made on every run but shown only for a failure or an exception.
                alertBuilder = new AlertDialog.Builder(_ctx);
                alertBuilder.setTitle("Live Tracking");
                alertBuilder.setCancelable(false);
                alertBuilder.setView(R.layout.layout_alert_dialog);
                alertBuilder.setPositiveButton("Ok", (dialogInterface, i) -> dialogInterface.dismiss());
                // Code 1 means success and needs no dialog; any other code shows the result's
                // "message".
                if ((result.getInt("code") == 1) || result.has("GCMMessage")) {
                    //--do nothing
                } else {
                    // getString throws if "message" is absent, and the JSONException catch then
                    // shows the exception text instead.
                    String result_notif = result.getString("message");
                    alertBuilder.setMessage(result_notif);
                    alertDialog = alertBuilder.create();
                    alertDialog.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                String err = e.getMessage();
                //show dialog
                alertBuilder.setMessage(err);
                alertDialog = alertBuilder.create();
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
                String err = e.getMessage();
                //show dialog
                alertBuilder.setMessage(err);
                alertDialog = alertBuilder.create();
                alertDialog.show();
            }
            // rows is null only when no request was made, and then the list keeps its previous
            // content.
            if (rows != null) {
                notificationList.clear();
                notificationList.addAll(rows);
            }
            // Runs on the UI thread so the list view redraws with the replaced rows.
            adapter.notifyDataSetChanged();
            //--refresh complete---
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Row adapter that binds each NotificationData to the type, date and message text views of the
     * row layout.
     */
    public class MyAdapter extends ArrayAdapter<NotificationData> {
        int Resource;
        ViewHolder holder;
        Context mContext;

        public MyAdapter(Context context, int resource, ArrayList<NotificationData> objects) {
            super(context, resource, objects);
            Resource = resource;
            this.mContext = context;
        }
        @Override
        public int getCount() {
            // Counts notificationList rather than the list given to the constructor; here both are
            // the same instance.
            return notificationList.size();
        }


        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // Replaced by the stored holder when a recycled row is passed in.
            holder = new ViewHolder();   // ViewHolder pattern
            if (view == null) {

                // inflate the layout

                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

                // Passing false for attach lets the ListView add the row itself while still using
                // parent's layout params.
                view = inflater.inflate(Resource, parent, false);
                holder.tv_msg_type = view.findViewById(R.id.tv_msg_type);
                holder.tv_send_date = view.findViewById(R.id.tv_send_date);
                holder.tv_msg = view.findViewById(R.id.tv_msg);
                // store the holder with the view.
                view.setTag(holder);

            } else {
                // A recycled row already holds its text views in its tag, so no findViewById
                // lookups are repeated.
                holder = (ViewHolder) view.getTag();
            }

            // position indexes notificationList, which getCount bounds, so it stays in range while
            // the list is only changed on the UI thread.
            holder.tv_msg_type.setText(notificationList.get(position).getMsg_type());
            holder.tv_send_date.setText(notificationList.get(position).getSend_date());
            holder.tv_msg.setText(notificationList.get(position).getMsg());
            return view;
        }

        private class ViewHolder {
            public TextView tv_msg_type;
            public TextView tv_send_date;
            public TextView tv_msg;
        }
    }

    /**
     * The Handler posts to the calling thread, the UI thread here, so the task is started from
     * that thread after the 100 ms delay.
     */
    private void LoadAndRefresh() {
        //--start--
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A new task is made on each call because an AsyncTask instance can execute only
                // once.
                new AsyncNotification(getActivity(), session.getUsername(), session.getPwd()).execute();
            }
        }, 100);
    }
}

/*
 * Lets the user send an engine-cut or engine-cut-cancel command for one tracker, identified by the
 * IMEI and plate number passed in the fragment arguments. onCreate reads those arguments and opens
 * the user session. onCreateView shows the plate and IMEI and binds two buttons, each of which
 * clears the response label and starts a fresh EngineCutTask with the session's username and
 * password. The task posts the IMEI in the background and then, on the UI thread, writes the
 * server's message into the response label.
 */
package com.ts.track;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ts.track.utility.RestClient2;
import com.ts.track.utility.UserSessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class EngineCutFragment extends Fragment {
    /**
     * Argument keys read in onCreate; without them both fields stay null and the labels show
     * nothing.
     */
    private static final String ARG_IMEI = "imei";
    private static final String ARG_PLATE_NO = "plate_no";

    private View mLoginFormView;

    private String mImei;

    private String mPlateNo;
    UserSessionManager mySession;
    TextView tv_resp;

    public EngineCutFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mImei = getArguments().getString(ARG_IMEI);
            mPlateNo = getArguments().getString(ARG_PLATE_NO);
        }
        mySession = new UserSessionManager(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_engine_cut, container, false);
        ((TextView) view.findViewById(R.id.tv_plate_no)).setText(mPlateNo);
        ((TextView) view.findViewById(R.id.tv_imei)).setText(mImei);

        // btn_engine_cut1 sends the cut and btn_engine_cut0 the cancel; only the Boolean given to
        // EngineCutTask tells them apart.
        Button engine_cut_cancel = view.findViewById(R.id.btn_engine_cut0);
        Button engine_cut = view.findViewById(R.id.btn_engine_cut1);
        tv_resp = view.findViewById(R.id.tv_resp);
        engine_cut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the label first keeps the previous command's answer from being read as
                // the reply to this one.
                tv_resp.setText("");
                // An AsyncTask can run only once, so each click builds a new task, reading the
                // credentials from the session at click time.
                new EngineCutTask(mySession.getUsername(), mySession.getPwd(), mImei, true, getContext()).execute();
            }
        });
        engine_cut_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_resp.setText("");
                new EngineCutTask(mySession.getUsername(), mySession.getPwd(), mImei, false, getContext()).execute();
            }
        });

        return view;
    }

    private class EngineCutTask extends AsyncTask<String, String, JSONObject> {
        private final String mUsername;
        private final String mPassword;
        private final String mIMEI;
        private final Boolean mEngineCut;
        private ProgressDialog dialog;

        protected EngineCutTask(String username, String password, String IMEI, Boolean engineCut, Context context) {
            this.mUsername = username;
            this.mPassword = password;
            this.mIMEI = IMEI;
            this.mEngineCut = engineCut;
            dialog = new ProgressDialog(context);
        }


        @Override
        protected JSONObject doInBackground(String... params) {
            // Starts empty so that when building the request fails, an empty object is returned
            // and onPostExecute reports no answer.
            JSONObject json = new JSONObject();
            JSONObject jsonInput = new JSONObject();

            try {
                String url = "";
                // mEngineCut picks the endpoint: true posts to /engine-cut and false posts to
                // /engine-cut-cancel.
                if (mEngineCut) {
                    // The resources come from the fragment's view, which stays when the user has
                    // left the screen before the background work runs.
                    url = tv_resp.getResources().getString(R.string.api_domain) + "/mobile-cs/engine-cut";
                } else {
                    url = tv_resp.getResources().getString(R.string.api_domain) + "/mobile-cs/engine-cut-cancel";
                }
                jsonInput.put("imei", mIMEI);

                json = RestClient2.post(url, mUsername, mPassword, jsonInput);
                // The reply is already stored in json, so an interrupt during this 200 ms pause
                // still returns it.
                Thread.sleep(200);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // An empty or partial reply makes getString or getInt throw. That is caught here, and
            // the label says in red that no answer came.
            try {
                String message = json.getString("message");
                // Code 1 shows the server message with a success suffix in blue; any other code
                // shows the message alone in red.
                if (json.getInt("code") == 1) {
                    tv_resp.setTextColor(Color.BLUE);
                    message += " command was sent successful";
                } else {
                    tv_resp.setTextColor(Color.RED);
                }

                tv_resp.setText(message);
            } catch (JSONException e) {
                e.printStackTrace();
                tv_resp.setTextColor(Color.RED);
                tv_resp.setText("no answer to the command: " + e.getMessage());
            } finally {
                // Placed in finally so the dialog is dismissed whether or not the reply parsed.
                dialog.dismiss();
            }
        }
    }

}

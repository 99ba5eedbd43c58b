/*
 * Reads the typed username and password, posts them on a background task, and on a reply whose
 * code is 1 stores the server, user and engine data in the session before opening MainActivity.
 * Any other code, or a reply missing one of the keys read, leaves the user on this screen with a
 * message in tv_message.
 */
package com.ts.track;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.ts.track.utility.RestClient;
import com.ts.track.utility.UserSessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the user in against the server and stores the session, then opens MainActivity.
 */
public class LoginActivity extends BaseActivity {
    UserSessionManager session;
    EditText et_username, et_password;
    TextView tv_message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new UserSessionManager(this);
        setContentView(R.layout.activity_login);
        et_username = findViewById(R.id.et_username);
        et_password = findViewById(R.id.et_password);
        tv_message = findViewById(R.id.tv_message);
        findViewById(R.id.btn_login).setOnClickListener(v -> {
            tv_message.setText("");
            // The username is trimmed but the password is sent exactly as typed, so spaces around
            // it count.
            new LoginTask(et_username.getText().toString().trim(), et_password.getText().toString()).execute();
        });
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // finish() then drops this screen, so Back from MainActivity does not return to the login
        // form.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Posts the credentials off the main thread. A 401 reply comes back with code 0 and the
     * server's message.
     */
    private class LoginTask extends AsyncTask<Void, Void, JSONObject> {
        private final String mUsername;
        private final String mPwd;

        LoginTask(String username, String pwd) {
            mUsername = username;
            mPwd = pwd;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject body = new JSONObject();
            try {
                // The body holds only the login name; the password reaches RestClient.post as its
                // own argument.
                body.put("login", mUsername);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The endpoint is built from the api_domain string resource, so the server is changed
            // there and not in code.
            return RestClient.post(getResources().getString(R.string.api_domain) + "/mobile-cs/login", mUsername, mPwd, body);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            try {
                // A reply lacking code, server, user or engine throws JSONException, and its text
                // is shown instead of logging in.
                if (json.getInt("code") == 1) {
                    // No push registration exists, so the registration id is empty.
                    session.createUserLoginSession(json.getString("server"), "", mUsername, mPwd,
                            json.getJSONObject("user"), json.getJSONObject("engine"));
                    openMain();
                } else {
                    tv_message.setText(json.getString("message"));
                }
            } catch (JSONException e) {
                tv_message.setText(e.getMessage());
            }
        }
    }
}

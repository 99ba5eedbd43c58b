package com.ts.track.utility;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.ts.track.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import trackserver.TrackServer;

/**
 * RestClient.get(url, user, pwd, params), which the live list's group dialog uses,
 * brings back a 401 with the server's message for refused credentials, and sends each value whole.
 * Tests through the app take the other paths: the right password, and the 401 of get(url, user, pwd).
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    @BeforeClass
    public static void startServer() {
        TrackServer.start();
    }

    @Test
    public void getWithParams_wrongPassword_gives401WithServerMessage() throws Exception {
        ContentValues params = new ContentValues();
        params.put("server", "ts1");
        params.put("login", "demo");

        JSONObject reply = RestClient.get(
                RuntimeEnvironment.getApplication().getString(R.string.api_domain) + "/mobile-cs/group-list",
                "demo", "oops", params);

        assertEquals(401, reply.getInt("status_code"));
        assertEquals(0, reply.getInt("code"));
        // For a non-200 reply RestClient keeps the raw body under "message".
        assertEquals("Invalid username or password", new JSONObject(reply.getString("message")).getString("message"));
    }

    @Test
    public void getWithParams_sendsValuesWithSpacesAndAmpersandsWhole() throws Exception {
        ContentValues params = new ContentValues();
        params.put("server", "ts 1 & co");
        params.put("login", "demo");

        JSONObject reply = RestClient.get(
                RuntimeEnvironment.getApplication().getString(R.string.api_domain) + "/mobile-cs/group-list",
                "demo", "demo123", params);

        // The server names the whole value it read when it refuses a server the user is not on.
        assertEquals(403, reply.getInt("status_code"));
        assertEquals("demo is not on server ts 1 & co", new JSONObject(reply.getString("message")).getString("message"));
    }
}

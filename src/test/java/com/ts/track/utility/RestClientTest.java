package com.ts.track.utility;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.ts.track.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import trackserver.TrackServer;

/**
 * Issue #3: RestClient reaches the tracking server stand-in (stubs/server) over HTTPS at the
 * app's api_domain, with Basic credentials: the login's data for the right password, a 401 with
 * the server's message for a wrong one. Expected values come from stubs/server/data.json.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    @BeforeClass
    public static void startServer() {
        TrackServer.start();
    }

    private static String api(String path) {
        return RuntimeEnvironment.getApplication().getString(R.string.api_domain) + path;
    }

    private static List<String> column(JSONArray rows, String key) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) out.add(rows.getJSONObject(i).getString(key));
        return out;
    }

    /** For a non-200 reply RestClient keeps the raw body under "message". */
    private static String serverMessage(JSONObject reply) throws Exception {
        return new JSONObject(reply.getString("message")).getString("message");
    }

    // RestClient.get(url, user, pwd): credentials only, the query is in the url.

    @Test
    public void get_rightPassword_returnsTheLoginsVehiclesInOrder() throws Exception {
        JSONObject reply = RestClient.get(
                api("/mobile-cs/current?login=demo&groupId=-1&orderby=plate_no&direction=asc&version=1.0"),
                "demo", "demo123");

        assertEquals(200, reply.getInt("status_code"));
        assertEquals(List.of("1KT-5521", "2KK-7788", "3NG-4410", "70-1234", "70-5678", "71-0099"),
                column(reply.getJSONArray("Livetracking"), "plate_no"));
    }

    @Test
    public void get_wrongPassword_gives401WithServerMessage() throws Exception {
        JSONObject reply = RestClient.get(
                api("/mobile-cs/current?login=demo&groupId=-1&orderby=plate_no&direction=asc"), "demo", "oops");

        assertEquals(401, reply.getInt("status_code"));
        assertEquals(0, reply.getInt("code"));
        assertEquals("Invalid username or password", serverMessage(reply));
    }

    // RestClient.get(url, user, pwd, params): the ContentValues become the query string.

    @Test
    public void getWithParams_rightPassword_returnsTheGroupList() throws Exception {
        ContentValues params = new ContentValues();
        params.put("server", "ts1");
        params.put("login", "demo");

        JSONObject reply = RestClient.get(api("/mobile-cs/group-list"), "demo", "demo123", params);

        assertEquals(200, reply.getInt("status_code"));
        JSONArray groups = reply.getJSONArray("GroupList");
        assertEquals(List.of("Bangkok Delivery", "Chonburi Trucks"), column(groups, "customer_group_name"));
        assertEquals(1, groups.getJSONObject(0).getInt("customer_group_id"));
    }

    @Test
    public void getWithParams_wrongPassword_gives401WithServerMessage() throws Exception {
        ContentValues params = new ContentValues();
        params.put("server", "ts1");
        params.put("login", "demo");

        JSONObject reply = RestClient.get(api("/mobile-cs/group-list"), "demo", "oops", params);

        assertEquals(401, reply.getInt("status_code"));
        assertEquals(0, reply.getInt("code"));
        assertEquals("Invalid username or password", serverMessage(reply));
    }
}

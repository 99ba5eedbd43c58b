package com.ts.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ts.track.utility.RestClient;
import com.ts.track.utility.UserSessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    /**
     * The preference keys of the thirteen check boxes; DEMO lines up with them index by index.
     */
    private static final String[] KEYS = {
            "PREF_NOTIFICATION_ABNORMAL_GPS", "PREF_NOTIFICATION_ABNORMAL_FUEL",
            "PREF_NOTIFICATION_SPEED_OVER_DEVICE", "PREF_NOTIFICATION_SPEED_OVER_CLOUD",
            "PREF_NOTIFICATION_ENGINE", "PREF_NOTIFICATION_STATION_IN",
            "PREF_NOTIFICATION_STATION_OUT", "PREF_NOTIFICATION_FIXZONE_OUT",
            "PREF_NOTIFICATION_INPUT1", "PREF_NOTIFICATION_INPUT2", "PREF_NOTIFICATION_POWER",
            "PREF_NOTIFICATION_GPS_ANTENNA_CONNECT", "PREF_NOTIFICATION_GPS_ANTENNA_DISCONNECT"};
    /** demo's alert settings in stubs/server/data.json, in the order of KEYS. */
    private static final boolean[] DEMO = {
            false, true, true, false, true, true, false, false, false, false, true, false, true};

    @Test
    public void boxesShowTheStoredAlertSettings() {
        SettingFragment.MyPreferenceFragment prefs = openSettings();

        for (int i = 0; i < KEYS.length; i++) {
            // The key is the failure message, so a mismatch names the box.
            assertEquals(KEYS[i], DEMO[i], box(prefs, KEYS[i]).isChecked());
        }
    }

    @Test
    public void tickingABoxStoresItInTheSessionAndOnTheServer() throws Exception {
        SettingFragment.MyPreferenceFragment prefs = openSettings();
        UserSessionManager session = new UserSessionManager(prefs.getActivity());

        tick(prefs, "PREF_NOTIFICATION_ABNORMAL_GPS");
        assertTrue(box(prefs, "PREF_NOTIFICATION_ABNORMAL_GPS").isChecked());
        assertTrue(session.getAlertOption("PREF_NOTIFICATION_ABNORMAL_GPS"));
        // The server keeps alert values as the strings 1 and 0.
        TestSupport.waitFor(() -> "1".equals(alertOnNextLogin(prefs, "abnormal_gps_alert")));

        // The engine box sends both the on and the off alert; untick it and tick the GPS box back.
        tick(prefs, "PREF_NOTIFICATION_ENGINE");
        tick(prefs, "PREF_NOTIFICATION_ABNORMAL_GPS");
        // The engine box starts ticked in DEMO, so the first tap above turned it off.
        assertEquals(false, session.getAlertOption("PREF_NOTIFICATION_ENGINE"));
        TestSupport.waitFor(() -> "0".equals(alertOnNextLogin(prefs, "engine_on_alert"))
                && "0".equals(alertOnNextLogin(prefs, "abnormal_gps_alert")));
        tick(prefs, "PREF_NOTIFICATION_ENGINE");
        // Ticking it again sets the on alert back to 1.
        TestSupport.waitFor(() -> "1".equals(alertOnNextLogin(prefs, "engine_on_alert")));
    }

    @Test
    public void refusedSaveSetsTheBoxBackAndSaysWhy() {
        MainActivity main = TestSupport.loginAndOpenMain().get();
        // The stored password no longer matches, so the server refuses the save.
        main.getSharedPreferences("tstrack.pref", 0).edit().putString(UserSessionManager.KEY_PWD, "changed").commit();
        // Uses this same activity so that the save sends the changed password.
        SettingFragment.MyPreferenceFragment prefs = openSettings(main);
        UserSessionManager session = new UserSessionManager(main);

        tick(prefs, "PREF_NOTIFICATION_ABNORMAL_GPS");
        // The box is polled since it is set back only when the refused reply arrives.
        TestSupport.waitFor(() -> !box(prefs, "PREF_NOTIFICATION_ABNORMAL_GPS").isChecked());
        assertFalse(session.getAlertOption("PREF_NOTIFICATION_ABNORMAL_GPS"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("save failed-->Invalid username or password", shadowOf(dialog).getMessage().toString());
        // DEMO has this alert off, and the refused save left it that way on the server.
        assertEquals("0", alertOnNextLogin(prefs, "abnormal_gps_alert"));
    }

    private static SettingFragment.MyPreferenceFragment openSettings() {
        return openSettings(TestSupport.loginAndOpenMain().get());
    }

    private static SettingFragment.MyPreferenceFragment openSettings(MainActivity main) {
        // Waits for the tracking list so the main screen has loaded before the menu switches
        // sections.
        TestSupport.waitFor(() -> ((ListView) main.findViewById(R.id.lv_tracking)).getCount() > 0);
        shadowOf(main).clickMenuItem(R.id.menu_setting);
        TestSupport.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.flContent) != null);
        // The section is looked up through the platform fragment manager, where the settings
        // fragment sits in flContent.
        return (SettingFragment.MyPreferenceFragment) main.getFragmentManager().findFragmentById(R.id.flContent);
    }

    private static CheckBoxPreference box(SettingFragment.MyPreferenceFragment prefs, String key) {
        return (CheckBoxPreference) prefs.findPreference(key);
    }

    /** Taps the box's row in the preference list, as a user does. */
    private static void tick(SettingFragment.MyPreferenceFragment prefs, String key) {
        // Finds the row whose item is this very preference object and clicks its position; a key
        // with no row fails the test.
        ListView list = prefs.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        Preference pref = box(prefs, key);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError(key + " is not listed");
    }

    private static String alertOnNextLogin(SettingFragment.MyPreferenceFragment prefs, String key) {
        try {
            // Uses the fixed demo password, not the stored one, so it still reads the server's
            // state after a test changes the app's password.
            JSONObject reply = RestClient.post(prefs.getString(R.string.api_domain) + "/mobile-cs/login",
                    TestSupport.USER, TestSupport.PWD, new JSONObject().put("login", TestSupport.USER));
            return reply.getJSONObject("user").getString(key);
        } catch (Exception e) {
            // Any failure, including a missing key in the reply, ends the test at once, even
            // inside waitFor.
            throw new AssertionError(e);
        }
    }
}

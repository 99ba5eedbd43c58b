/*
 * Drives the live tracking list end to end. Each test logs in through LoginActivity, opens
 * MainActivity with the intent the login started, and waits for the first load. It then reads rows
 * by asking the ListView's adapter to draw them, and helpers turn those rows into plate lists,
 * texts and drawable resource ids so assertions compare plain values. openListAs sets the shared
 * fields main and opened, so every test except the paused-load one calls it first. The @After hook
 * clears the static MainActivity.myLocation so a position set by one test cannot reach the next.
 */
package com.ts.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ts.track.utility.UserSessionManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The live tracking list (TrackFragment, TrackAdapter) and the engine-cut screen it opens, driven
 * from a login as the user reaches them, against the server stand-in's data.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackFragmentTest {
    /**
     * Order of the rows after a full load with no group picked and no search text. Tests compare
     * shownPlates() with this list and use indexOf as an adapter position, so it must follow the
     * list's order.
     */
    private static final List<String> DEMO_PLATES =
            Arrays.asList("1KT-5521", "2KK-7788", "3NG-4410", "70-1234", "70-5678", "71-0099");

    /**
     * Activity under test, replaced by each openListAs; every view helper reads through it.
     */
    private MainActivity main;
    /** The looper's clock when MainActivity was opened, which starts the list's refresh timer. */
    private long opened;

    /**
     * MainActivity.myLocation is static and outlives a test within the same run, so it is reset
     * after each one.
     */
    @After
    public void forgetLocation() {
        MainActivity.myLocation = null;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void listLoadsEveryVehicleWithItsReportAndCount() {
        openListAs(TestSupport.USER, TestSupport.PWD);

        // A full load writes "Total N records", while the search filter writes "Total: N", as the
        // search test shows.
        assertEquals("Total 6 records", countText());
        assertEquals(DEMO_PLATES, shownPlates());
        View first = row("1KT-5521");
        assertEquals("1", text(first, R.id.tv_no));
        assertEquals("62", text(first, R.id.tv_speed));
        // This report carries no fuel reading, so the field is blank.
        assertEquals("", text(first, R.id.tv_fuel));
        assertEquals("Suk Sawat Rd, Rat Burana, Bangkok 10140", text(first, R.id.tv_address));
        assertEquals(R.drawable.circle_green, icon(first, R.id.img_in1));
        assertEquals(R.drawable.circle_red, icon(first, R.id.img_in2));
        // 0 from icon() means the ImageView holds no drawable at all.
        assertEquals(0, icon(first, R.id.img_battery));
        // No location permission was granted here, so the distance row stays hidden.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.row_cal_dist).getVisibility());
        View second = row("2KK-7788");
        assertEquals("2", text(second, R.id.tv_no));
        assertEquals("35", text(second, R.id.tv_fuel));
        assertEquals("4.5", text(second, R.id.tv_temp));
        assertEquals(R.drawable.circle_green, icon(second, R.id.img_in2));
        assertEquals(R.drawable.battery, icon(row("3NG-4410"), R.id.img_battery));
    }

    @Test
    public void searchBoxFiltersRowsByPlate() {
        openListAs(TestSupport.USER, TestSupport.PWD);
        EditText search = main.findViewById(R.id.search);

        // The filter's count may update after setText returns, so the test polls for the "Total:
        // N" form before reading rows.
        search.setText("70-");
        TestSupport.waitFor(() -> countText().equals("Total: 2"));
        assertEquals(Arrays.asList("70-1234", "70-5678"), shownPlates());

        // Lower-case "kk" still matches "2KK-7788", so matching ignores case.
        search.setText("kk");
        TestSupport.waitFor(() -> countText().equals("Total: 1"));
        assertEquals(Arrays.asList("2KK-7788"), shownPlates());

        // Empty text brings back all six rows, counted in the filter's "Total: 6" form rather than
        // "Total 6 records".
        search.setText("");
        TestSupport.waitFor(() -> countText().equals("Total: 6"));
        assertEquals(DEMO_PLATES, shownPlates());
    }

    @Test
    public void pickingAGroupReloadsTheListForThatGroup() {
        openListAs(TestSupport.USER, TestSupport.PWD);

        main.findViewById(R.id.btnGroup).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView groups = picker.getListView();
        List<String> names = new ArrayList<>();
        // getView with a null convertView builds each item's view, so names can be read without a
        // layout pass.
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            names.add(((TextView) groups.getAdapter().getView(i, null, groups)).getText().toString());
        }
        assertEquals(Arrays.asList("--- All Group---", "Bangkok Delivery", "Chonburi Trucks"), names);

        // Position 2 is "Chonburi Trucks", because position 0 is the all-groups entry.
        shadowOf(picker).clickOnItem(2);
        waitLoaded();

        assertEquals("Total 3 records", countText());
        assertEquals(Arrays.asList("70-1234", "70-5678", "71-0099"), shownPlates());
    }

    @Test
    public void refusedCredentialsOnSwipeAskToLogInAgain() {
        openListAs(TestSupport.USER, TestSupport.PWD);
        // The password stored at login stops working, as after a change on the server.
        UserSessionManager session = new UserSessionManager(main);
        // Overwrites only the stored password, keeping the user's properties and giving engine cut
        // flag "1", so the next request sends credentials the server refuses.
        session.createUserLoginSession("ts1", "", TestSupport.USER, "changed",
                session.getUserProperties(), engine("1"));

        // A swipe reloads with the stored credentials.
        TestSupport.pullToRefresh(main.findViewById(R.id.activity_main_swipe_refresh_layout));
        // Once no loading dialog is showing, the latest alert dialog is the reply to the refused
        // reload.
        TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && isLoading(d)));

        AlertDialog relogin = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(relogin.isShowing());
        assertEquals("Unauthorized", shadowOf(relogin).getMessage().toString());
        // Not cancelable, so Re-Login is the only way out of the dialog.
        assertFalse(shadowOf(relogin).isCancelable());
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.activity_main_swipe_refresh_layout)).isRefreshing());
        Button button = relogin.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Re-Login", button.getText().toString());

        // Clears earlier starts, such as the one from login, so the next check sees only what
        // Re-Login started.
        forgetStartedActivities();
        button.performClick();
        // Runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Re-Login both leaves the session and blanks the stored user name.
        assertFalse(session.isUserLoggedIn());
        assertEquals("", session.getUsername());
    }

    @Test
    public void distanceRowsShowKilometresToEachVehicleFromTheLastKnownLocation() {
        // The location path needs the permission granted and a last-known GPS fix in
        // LocationManager, which FusedLocationProviderClient.lastKnownLocation reads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(13.7563);
        here.setLongitude(100.5018);
        here.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        openListAs(TestSupport.USER, TestSupport.PWD);

        View first = row("1KT-5521");
        Location vehicle = new Location("gps");
        vehicle.setLatitude(13.6739);
        vehicle.setLongitude(100.50599);
        assertEquals(View.VISIBLE, first.findViewById(R.id.row_cal_dist).getVisibility());
        // The expected value is built the same way the row is: distanceTo in metres, divided by
        // 1000 and printed with three decimals in the default locale.
        assertEquals(String.format("%.3f", here.distanceTo(vehicle) / 1000), text(first, R.id.tv_cal_dist));
        assertEquals("13.7563, 100.5018", text(first, R.id.tv_my_location));
        assertEquals("13.6739, 100.50599", text(first, R.id.tv_vehicle_location));

        // With "Use my location" turned off, reopening the list drops the location and the rows.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("PREF_ALLOW_GPS", false).commit();
        // Reopening the list from the menu rereads PREF_ALLOW_GPS, which was just turned off.
        shadowOf(main).clickMenuItem(R.id.menu_track);
        waitLoaded();
        assertNull(MainActivity.myLocation);
        assertEquals(View.INVISIBLE, row("1KT-5521").findViewById(R.id.row_cal_dist).getVisibility());
    }

    @Test
    public void engineCutFromTheRowMenuPostsEachCommandAndShowsTheReply() {
        openListAs(TestSupport.USER, TestSupport.PWD);

        // Child 0 is the row for 1KT-5521, the first plate in the list.
        list().getChildAt(0).findViewById(R.id.tv_popup_menu).performClick();
        assertEquals(Arrays.asList("Map", "Engine Cut"), popupTitles());
        pickPopupItem("Engine Cut");
        // Picking the item swaps the content frame to EngineCutFragment, which may happen after
        // the click returns.
        TestSupport.waitFor(() -> section() instanceof EngineCutFragment);
        View screen = section().getView();
        assertEquals("1KT-5521", text(screen, R.id.tv_plate_no));
        assertEquals("359710041234561", text(screen, R.id.tv_imei));

        TextView reply = screen.findViewById(R.id.tv_resp);
        pressAndWaitForReply(screen, "Engine Cut");
        assertEquals("Engine cut for 1KT-5521 command was sent successful", reply.getText().toString());
        // A successful reply is drawn in blue.
        assertEquals(Color.BLUE, reply.getCurrentTextColor());

        pressAndWaitForReply(screen, "Cancel Engine Cut");
        assertEquals("Engine cut cancel for 1KT-5521 command was sent successful", reply.getText().toString());

        // Another login on this device (fleet2) does not own the vehicle: the refusal shows in red.
        new UserSessionManager(main).createUserLoginSession("ts2", "", "fleet2", "fleet456",
                new UserSessionManager(main).getUserProperties(), engine("0"));
        // The screen stays open while the session changes underneath it, so this press goes out
        // with fleet2's credentials.
        pressAndWaitForReply(screen, "Engine Cut");
        assertEquals("imei 359710041234561 is not a vehicle of fleet2", reply.getText().toString());
        assertEquals(Color.RED, reply.getCurrentTextColor());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void stateIconFollowsAgeGpsStateSpeedAndHeading() {
        openListAs(TestSupport.USER, TestSupport.PWD);

        assertEquals(R.drawable.green_e, icon(row("1KT-5521"), R.id.img_state));   // running, heading 90
        assertEquals(R.drawable.green_wn, icon(row("71-0099"), R.id.img_state));   // running, heading 315
        assertEquals(R.drawable.yellow_n, icon(row("2KK-7788"), R.id.img_state));  // engine on, speed 0
        assertEquals(R.drawable.red_park, icon(row("3NG-4410"), R.id.img_state));  // parked
        assertEquals(R.drawable.gpsv, icon(row("70-1234"), R.id.img_state));       // running, gps "V"
        assertEquals(R.drawable.loss, icon(row("70-5678"), R.id.img_state));       // report 95 min old
    }

    @Test
    public void reportTimeShowsAsDayMonthNameAndFourDigitYear() throws Exception {
        openListAs(TestSupport.USER, TestSupport.PWD);
        ListView lv = list();
        // The server sends two-digit years; the row shows a month name and four-digit year.
        DateTimeFormatter reply = DateTimeFormatter.ofPattern("dd-MM-yy HH:mm:ss");
        DateTimeFormatter shown = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss", Locale.getDefault());

        // Every position is checked, each against its own raw report time.
        for (int i = 0; i < lv.getCount(); i++) {
            String raw = ((TrackData) lv.getAdapter().getItem(i)).getData_date();
            assertEquals(LocalDateTime.parse(raw, reply).format(shown), text(row(i), R.id.tv_data_date));
        }
        // The data's report times: 71-0099 now, 1KT-5521 1 minute and 70-5678 95 minutes before.
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
        // SimpleDateFormat uses the default locale, as the formatter above does, so the month
        // names read back.
        long newest = format.parse(text(row("71-0099"), R.id.tv_data_date)).getTime();
        // 60_000 ms is one minute; 95 * 60_000 is 95 minutes.
        assertEquals(60_000L, newest - format.parse(text(row("1KT-5521"), R.id.tv_data_date)).getTime());
        assertEquals(95 * 60_000L, newest - format.parse(text(row("70-5678"), R.id.tv_data_date)).getTime());
    }

    @Test
    public void licenceRowsShowTheCardNumberAndTheNameReadFromTrack1() {
        openListAs(TestSupport.USER, TestSupport.PWD);

        View somchai = row("1KT-5521");
        assertEquals(View.VISIBLE, somchai.findViewById(R.id.row_license_no).getVisibility());
        assertEquals("12345678901234", text(somchai, R.id.tv_license_no));
        assertEquals("JAIDEE SOMCHAI MR.", text(somchai, R.id.tv_license_name));
        assertEquals("WONGSA PRASERT MR.", text(row("70-1234"), R.id.tv_license_name));
        // The ID card shows for a DLT-synced vehicle with its engine on, here with a read card.
        assertEquals(View.VISIBLE, somchai.findViewById(R.id.img_driver_id_status).getVisibility());
        assertEquals(R.drawable.ic_id_card_on, icon(somchai, R.id.img_driver_id_status));
        assertEquals(View.INVISIBLE, row("71-0099").findViewById(R.id.img_driver_id_status).getVisibility()); // not synced
        assertEquals(View.INVISIBLE, row("3NG-4410").findViewById(R.id.img_driver_id_status).getVisibility()); // parked

        View noLicence = row("2KK-7788");
        assertEquals(View.INVISIBLE, noLicence.findViewById(R.id.row_license_no).getVisibility());
        // A height of 0 collapses the name row so it takes no space, rather than only hiding it.
        assertEquals(0, noLicence.findViewById(R.id.row_license_name).getLayoutParams().height);
    }

    @Test
    public void refreshTimerReloadsEverySyncFrequencyAndOffStopsIt() {
        // Set before the list opens, because the timer takes its period then; "10" gives ticks 10
        // 000 ms apart.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("PREF_SYNC_FREQUENCY", "10").commit();
        openListAs(TestSupport.USER, TestSupport.PWD);
        // Each timed reload opens one more loading dialog, so the count of shown dialogs counts
        // reloads.
        int shown = ShadowDialog.getShownDialogs().size();

        // The first tick is due 10 s after the list opened, however long the first load took.
        long tick = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        // The 100 ms tolerance covers the time between reading opened and building MainActivity.
        assertEquals(opened + 10_000, tick, 100);
        // Advances to one second short of the tick, where no reload may have started yet.
        idleFor(Duration.ofMillis(tick - 1_000 - SystemClock.uptimeMillis()));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // Crossing the due time runs the reload, which shows its loading dialog at once.
        idleFor(Duration.ofSeconds(1));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(isLoading(ShadowDialog.getLatestDialog()));
        waitLoaded();

        // "-1" turns the timer off; reopening the list applies it.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("PREF_SYNC_FREQUENCY", "-1").commit();
        shadowOf(main).clickMenuItem(R.id.menu_track);
        waitLoaded();
        shown = ShadowDialog.getShownDialogs().size();
        // Ten idle minutes with the timer off must open no dialog.
        idleFor(Duration.ofMinutes(10));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rowMenuOnlyForEngineCutLoginsAndListedTrackerModels() {
        openListAs(TestSupport.USER, TestSupport.PWD);
        assertEquals(View.VISIBLE, row("1KT-5521").findViewById(R.id.tv_popup_menu).getVisibility());  // Totemtech
        assertEquals(View.VISIBLE, row("70-5678").findViewById(R.id.tv_popup_menu).getVisibility());   // iStartek
        assertEquals(View.INVISIBLE, row("3NG-4410").findViewById(R.id.tv_popup_menu).getVisibility()); // GT06N
        assertEquals(View.INVISIBLE, row("71-0099").findViewById(R.id.tv_popup_menu).getVisibility()); // Teltonika

        // fleet2's trackers are listed models (Totem-09, T1), but its login has engine cut off.
        new UserSessionManager(main).ClearAll();
        // A second login on the same device, after its session was cleared.
        openListAs("fleet2", "fleet456");
        assertEquals(Arrays.asList("4CM-3030", "4CM-3131"), shownPlates());
        assertEquals(View.INVISIBLE, row("4CM-3030").findViewById(R.id.tv_popup_menu).getVisibility());
        assertEquals(View.INVISIBLE, row("4CM-3131").findViewById(R.id.tv_popup_menu).getVisibility());
    }

    @Test
    public void recycledRowsShowTheirOwnMenuAndAnEmptyPositionShowsNoLocation() {
        openListAs(TestSupport.USER, TestSupport.PWD);
        ListView lv = list();
        // A row drawn for the GT06N (no menu) and reused for the Totemtech shows the menu again.
        View recycled = lv.getAdapter().getView(DEMO_PLATES.indexOf("3NG-4410"), null, lv);
        assertEquals(View.INVISIBLE, recycled.findViewById(R.id.tv_popup_menu).getVisibility());
        lv.getAdapter().getView(DEMO_PLATES.indexOf("1KT-5521"), recycled, lv);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.tv_popup_menu).getVisibility());

        // A report without a position draws its row without the location rows.
        ((TrackData) lv.getAdapter().getItem(0)).setLat("");
        // row(0) redraws from the changed item, so the blank latitude takes effect.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_vehicle_location).getVisibility());
    }

    @Test
    public void loadEndingWhileTheListIsPausedStartsNoTimer() {
        ActivityController<MainActivity> controller = TestSupport.loginAndOpenMain(true);
        main = controller.get();
        // Both requests stay held until the test releases them.
        assertEquals(2, TestSupport.held.size());   // the group list and the first load

        // The user leaves (a call, another app) before the first load ends.
        controller.pause();
        // Lets one held request finish while the activity is paused; the other stays held.
        TestSupport.runHeld(1);
        // Three minutes paused would cover three one-minute ticks; none may issue a load.
        idleFor(Duration.ofMinutes(3));
        assertEquals("no load while paused", 1, TestSupport.held.size());

        // Back in front: one load at once and one each minute, from a single timer.
        controller.resume();
        // Resuming starts one load at once.
        assertEquals(2, TestSupport.held.size());
        // 61 seconds bring exactly one more load, which shows a single timer is running.
        idleFor(Duration.ofSeconds(61));
        assertEquals(3, TestSupport.held.size());
    }

    // ------------------------------------------------------------------ helpers

    private void openListAs(String user, String pwd) {
        // The server must be up before LoginActivity sends the credentials.
        TestSupport.startServer();
        forgetStartedActivities();
        // setup() takes the activity through create, start and resume, as a user opening it would
        // see.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = TestSupport.submitLogin(login, user, pwd);
        // Taken just before MainActivity is built, since opening it starts the refresh timer.
        opened = SystemClock.uptimeMillis();
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The helpers read rows and counts, so the first load must be in before any test looks.
        waitLoaded();
    }

    /** Drops the record of activities started so far, such as the list's location permission request. */
    private static void forgetStartedActivities() {
        // getNextStartedActivity removes each intent as it returns it, so the loop ends once the
        // queue is empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop it
        }
    }

    /** Waits until the list's reply has arrived and no loading dialog is left open. */
    private void waitLoaded() {
        // The " records" ending appears only after a full load, and every shown dialog must be
        // closed, not only the loading one.
        TestSupport.waitFor(() -> countText().endsWith(" records")
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    private static boolean isLoading(Dialog dialog) {
        // getTitle gives a CharSequence, so contentEquals compares its characters.
        return "Loading, please wait".contentEquals(shadowOf(dialog).getTitle());
    }

    private static void idleFor(Duration time) {
        // Advances the looper's clock by the given time and runs each task that falls due on the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private String countText() {
        return ((TextView) main.findViewById(R.id.tv_count_row)).getText().toString();
    }

    private ListView list() {
        return main.findViewById(R.id.lv_tracking);
    }

    private Fragment section() {
        // The content frame holds whichever section is on screen.
        return main.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** The row the list's adapter draws for position i. */
    private View row(int i) {
        ListView lv = list();
        // Draws a new view on each call instead of using the on-screen child, so any position can
        // be read and it shows the item's data as it is now.
        return lv.getAdapter().getView(i, null, lv);
    }

    /**
     * The first row whose plate matches is returned; an AssertionError fails the test when none
     * does.
     */
    private View row(String plate) {
        for (int i = 0; i < list().getCount(); i++) {
            View row = row(i);
            if (text(row, R.id.tv_plate_no).equals(plate)) return row;
        }
        throw new AssertionError("no row for " + plate);
    }

    private List<String> shownPlates() {
        List<String> plates = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) plates.add(text(row(i), R.id.tv_plate_no));
        return plates;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The drawable resource an ImageView shows, 0 for none. */
    private static int icon(View parent, int id) {
        ImageView image = parent.findViewById(id);
        // The shadow reports the resource id the drawable was inflated from.
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static JSONObject engine(String enabled) {
        try {
            // JSONObject.put declares the checked JSONException, so it is rethrown as an
            // AssertionError.
            return new JSONObject().put("enable_engine_cut", enabled);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The list of the popup window shown last (the row menu). */
    private ListView popupList() {
        // The popup menu is the window added last to the window manager.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
        ListView menu = findList(windows.get(windows.size() - 1));
        if (menu == null) fail("no popup list shown");
        return menu;
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView under the view, or null.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private List<String> popupTitles() {
        ListView menu = popupList();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            titles.add(((MenuItem) menu.getItemAtPosition(i)).getTitle().toString());
        }
        return titles;
    }

    private void pickPopupItem(String title) {
        ListView menu = popupList();
        int i = popupTitles().indexOf(title);
        // Clicks the child at the same index as the title, passing the adapter's id for that
        // position.
        menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
    }

    private static void pressAndWaitForReply(View screen, String label) {
        TextView reply = screen.findViewById(R.id.tv_resp);
        // Either of the two buttons can carry the label, so each is checked by its text.
        for (int id : new int[] {R.id.btn_engine_cut0, R.id.btn_engine_cut1}) {
            Button button = screen.findViewById(id);
            if (button.getText().toString().equals(label)) {
                button.performClick();
                // Returns once tv_resp holds any text.
                TestSupport.waitFor(() -> reply.length() > 0);
                return;
            }
        }
        // Reached only when neither button carries the label.
        fail("no button " + label);
    }
}

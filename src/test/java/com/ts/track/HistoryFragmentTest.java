/*
 * Drives the history section of MainActivity under Robolectric. Most tests log in through
 * TestSupport, open the history menu, wait until the vehicle spinner has an adapter, then edit or
 * submit the form. They check the list, summary and dialogs against the records of data.json. One
 * test puts 2000 blank records into a HistoryAdapter on a bare Activity and checks which slice a
 * tapped row sends to the map. The helpers drive the date and time pickers, build the expected
 * button texts, and render rows straight from an adapter.
 */
package com.ts.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    @Test
    public void spinnerListsTheUsersVehiclesAndRangeStartsSevenHoursBack() {
        // The range is taken before and after opening, so the check still passes when the minute
        // changes while the section loads.
        String[] before = lastSevenHours();
        MainActivity main = openHistory();
        String[] after = lastSevenHours();

        Spinner sp = main.findViewById(R.id.sp_imei);
        List<String> plates = new ArrayList<>();
        for (int i = 0; i < sp.getAdapter().getCount(); i++) plates.add((String) sp.getAdapter().getItem(i));
        // This order also fixes index 3 as 70-1234, which a later test selects.
        assertEquals(List.of("1KT-5521", "2KK-7788", "3NG-4410", "70-1234", "70-5678", "71-0099"), plates);

        String[] shown = {text(main, R.id.btn_pick_date1), text(main, R.id.btn_pick_time1),
                text(main, R.id.btn_pick_date2), text(main, R.id.btn_pick_time2)};
        // The joined texts are the failure message, so a mismatch shows what the buttons held.
        assertTrue(String.join(" ", shown), List.of(before).equals(List.of(shown)) || List.of(after).equals(List.of(shown)));
    }

    @Test
    public void refusedDeviceListShowsTheServersMessage() {
        MainActivity main = TestSupport.loginAndOpenMain().get();
        // The tracking section must have shown its record count before the history menu id is
        // handed to TestSupport.
        TestSupport.waitFor(() -> text(main, R.id.tv_count_row).endsWith(" records"));
        String message = TestSupport.refusedLoadMessage(main, R.id.menu_history);
        assertTrue(message, message.contains("Invalid username or password"));
    }

    @Test
    public void historyRowsReachTheListOnTheMainThread() {
        MainActivity main = openHistory();
        // From here the test decides when held background work runs, so it can check the list
        // between the background step and the main-thread delivery.
        TestSupport.holdBackgroundTasks();
        main.findViewById(R.id.btn_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = main.findViewById(R.id.listView1);

        TestSupport.runHeld(0);
        // The list must stay empty until the main looper runs; rows set from the background step
        // would make this count non-zero.
        assertEquals("no rows before onPostExecute", 0, lv.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        // 33 is the full default range of the first vehicle.
        assertEquals(33, lv.getAdapter().getCount());
    }

    @Test
    public void pickedDatesAndTimesReachTheRequestAndBackReturnsToTheForm() {
        MainActivity main = openHistory();
        // The whole default range of 1KT-5521 (the first vehicle) gives the record times to pick.
        ListView lv = TestSupport.submitHistory(main);
        int n = lv.getCount();
        // Points come every 12 minutes up to 1 minute before the server started: the point 121
        // minutes back is 11th from the end, the one 37 minutes back 4th from the end.
        String from = ((HistoryData) lv.getAdapter().getItem(n - 11)).getData_date();
        String to = ((HistoryData) lv.getAdapter().getItem(n - 4)).getData_date();

        // Back must return from the list to the form, not leave the app: MainActivity finishes
        // only when the top back stack entry is no newer than the one recorded when the section
        // was shown.
        main.onBackPressed();
        // The form's views are created again, so the test waits until the spinner has its adapter
        // again.
        TestSupport.waitFor(() -> section(main) instanceof HistoryFragment && spinnerLoaded(main));

        pickDate(main, R.id.btn_pick_date1, from);
        pickTime(main, R.id.btn_pick_time1, from);
        pickDate(main, R.id.btn_pick_date2, to);
        pickTime(main, R.id.btn_pick_time2, to);
        assertEquals(buttonDate(from), text(main, R.id.btn_pick_date1));
        // Characters 11 to 15 of yyyy-MM-dd HH:mm:ss are HH:mm, so 10:24:00 becomes 10:24.
        assertEquals(from.substring(11, 16), text(main, R.id.btn_pick_time1));
        assertEquals(buttonDate(to), text(main, R.id.btn_pick_date2));
        assertEquals(to.substring(11, 16), text(main, R.id.btn_pick_time2));

        ListView narrow = TestSupport.submitHistory(main);
        assertEquals(buttonDate(from) + " " + from.substring(11, 16) + " - " + buttonDate(to) + " " + to.substring(11, 16),
                text(main, R.id.tv_date1) + " " + text(main, R.id.tv_time1) + " - "
                        + text(main, R.id.tv_date2) + " " + text(main, R.id.tv_time2));
        // From the point 121 minutes back to the one 37 minutes back, both included: 8 points.
        assertEquals("Total 8 records", text(main, R.id.tv_count_row));
        // The first and last rows equal the picked ends, so the request includes both ends of the
        // range.
        assertEquals(from, text(row(narrow, 0), R.id.tv_data_date));
        assertEquals(to, text(row(narrow, 7), R.id.tv_data_date));
    }

    @Test
    public void listShowsTheRecordsAndSummaryOfTheChosenVehicle() {
        MainActivity main = openHistory();
        Spinner sp = main.findViewById(R.id.sp_imei);
        // Index 3 selects 70-1234 in the plate order checked above.
        sp.setSelection(3);
        ListView lv = TestSupport.submitHistory(main);

        assertEquals("70-1234", text(main, R.id.tv_plate_no));
        assertEquals("Total 33 records", text(main, R.id.tv_count_row));
        // Summary expected from data.json: the haversine track length; each 12-minute gap counted
        // by its earlier point (8 parked, 3 engine on at speed 0, 21 moving); fuel drops
        // 150 -> 140.6 and 160 -> 150 (the refuel not counted) at fuel_price 32.5.
        assertEquals("89.44", text(main, R.id.tv_distance));
        // 33 points leave 32 gaps of 12 minutes: 21 moving gives 252 minutes (04:12:00), 3 at
        // speed 0 give 36 (00:36:00), and 8 parked give 96 (01:36:00).
        assertEquals("04:12:00", text(main, R.id.tv_run_duration));
        assertEquals("00:36:00", text(main, R.id.tv_start_duration));
        assertEquals("01:36:00", text(main, R.id.tv_park_duration));
        // 9.4 plus 10 litres gives 19.40, and 19.4 times 32.5 gives 630.50.
        assertEquals("19.40", text(main, R.id.tv_fuel));
        assertEquals("630.50", text(main, R.id.tv_fuel_cost));

        // First point: parked, 386 minutes back.
        View parked = row(lv, 0);
        assertEquals("1", text(parked, R.id.tv_no));
        assertTrue(text(parked, R.id.tv_data_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("0", text(parked, R.id.tv_speed));
        assertEquals("150.0", text(parked, R.id.tv_fuel));
        assertEquals("5.2", text(parked, R.id.tv_temp));
        assertEquals("red_park", icon(parked, R.id.img_state));
        assertEquals("circle_red", icon(parked, R.id.img_in1));
        assertEquals("circle_red", icon(parked, R.id.img_in2));
        // No battery icon is drawn for this record.
        assertNull(icon(parked, R.id.img_battery));
        // With the driver card out, the card icon is hidden but still takes its space.
        assertEquals(View.INVISIBLE, parked.findViewById(R.id.img_driver_id_status).getVisibility());
        assertEquals(60, parked.findViewById(R.id.row_license_no).getLayoutParams().height);
        assertEquals("11002233445566", text(parked, R.id.tv_license_no));

        // Sixth point: engine on, 72 km/h, driver card in; tenth: no GPS fix.
        View moving = row(lv, 5);
        assertEquals("6", text(moving, R.id.tv_no));
        assertEquals("72", text(moving, R.id.tv_speed));
        assertEquals("149.6", text(moving, R.id.tv_fuel));
        assertEquals("5.1", text(moving, R.id.tv_temp));
        assertEquals("circle_green", icon(moving, R.id.img_in1));
        assertEquals(View.VISIBLE, moving.findViewById(R.id.img_driver_id_status).getVisibility());
        assertEquals("ic_id_card_on", icon(moving, R.id.img_driver_id_status));
        assertEquals("gpsv", icon(row(lv, 9), R.id.img_state));
    }

    @Test
    public void rangeWithoutRecordsShowsTheServersMessage() {
        MainActivity main = openHistory();
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        // The %< flags reuse the same Calendar argument, giving yyyy-MM-dd 00:00:00 for the day
        // one year back.
        String day = String.format(Locale.US, "%tY-%<tm-%<td 00:00:00", yearAgo);
        pickDate(main, R.id.btn_pick_date1, day);
        pickDate(main, R.id.btn_pick_date2, day);
        // The times stay at their defaults and are read back to build the expected message.
        String t1 = text(main, R.id.btn_pick_time1), t2 = text(main, R.id.btn_pick_time2);

        main.findViewById(R.id.btn_submit).performClick();
        // ProgressDialog is itself an AlertDialog, so it is excluded to wait for the message
        // dialog that follows it.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String ymd = day.substring(0, 10);
        assertEquals("no locations record found for 1KT-5521 from " + ymd + " " + t1 + " to " + ymd + " " + t2,
                shadowOf(dialog).getMessage().toString());
        assertEquals(0, ((ListView) main.findViewById(R.id.listView1)).getCount());
        // A failed load also leaves the summary fields empty.
        assertEquals("", text(main, R.id.tv_distance));
    }

    @Test
    public void stateIconFollowsHeadingSectorsAndLicenseNameComesFromTrack1() {
        MainActivity main = openHistory();
        ListView lv = TestSupport.submitHistory(main);
        assertEquals("Total 33 records", text(main, R.id.tv_count_row));

        // Rows of 1KT-5521 (data.json): {row, icon}. Parked -> red_park; engine on and moving ->
        // green_<sector>, at speed 0 -> yellow_<sector>; pairs either side of sector bounds.
        String[][] expected = {
                {"0", "red_park"},      // state 0
                {"5", "yellow_wn"},     // speed 0, heading 310
                {"6", "green_wn"},      // 300
                {"8", "green_wn"},      // 295
                {"11", "green_w"},      // 290
                {"22", "green_w"},      // 250
                {"20", "green_ws"},     // 240
                {"19", "green_ws"},     // 225
                {"25", "yellow_ws"},    // speed 0, heading 210
                {"18", "green_s"},      // 200
                {"17", "yellow_s"},     // speed 0, heading 200
                {"27", "green_es"},     // 120
                {"29", "green_e"},      // 100
                {"30", "green_e"},      // 80
        };
        // Each row is rendered on its own, so a wrong icon names its row in the failure.
        for (String[] e : expected) {
            assertEquals("row " + e[0], e[1], icon(row(lv, Integer.parseInt(e[0])), R.id.img_state));
        }

        // track1 "%^JAIDEE$SOMCHAI$MR.?": text after '%', '^' dropped, '$' ends a word, and the
        // trailing end sentinel '?' is dropped.
        View first = row(lv, 0);
        assertEquals("12345678901234", text(first, R.id.tv_license_no));
        assertEquals("JAIDEE SOMCHAI MR.", text(first, R.id.tv_license_name));
        // This vehicle's records carry no fuel or temperature, so these cells stay empty; the
        // 70-1234 records show 150.0 and 5.2 in the same cells.
        assertEquals("", text(first, R.id.tv_fuel));
        assertEquals("", text(first, R.id.tv_temp));
    }

    @Test
    public void tappedRowOfALongHistoryOpensAtMost1500RecordsAroundIt() {
        // A bare Activity is enough because the adapter is built by hand, with no login, server or
        // MainActivity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = activity.getLayoutInflater().inflate(R.layout.fragment_history_list, null);
        activity.setContentView(root);
        ListView lv = root.findViewById(R.id.listView1);
        ArrayList<HistoryData> list = new ArrayList<>();
        // Records are numbered 1 to 2000, so the record at position p has no p + 1.
        for (int i = 0; i < 2000; i++) {
            HistoryData d = new HistoryData();
            d.setNo(i + 1);
            list.add(d);
        }
        lv.setAdapter(new HistoryAdapter(activity, root, R.layout.fragment_history_list_lv, "1KT-5521", list));

        // {tapped row, records sent, first and last record number}
        int[][] cases = {
                {1000, 1500, 251, 1750},  // middle: 750 before, the row and 749 after
                {100, 850, 1, 850},       // near the start: all before, 750 from the row on
                {1900, 850, 1151, 2000},  // near the end: 750 before, all after
        };
        // Tapping position 1000 sends positions 250 to 1749, numbers 251 to 1750. Position 100 has
        // only 100 rows before it, so 0 to 849 are sent. Position 1900 has only 100 rows from it
        // on, so 1150 to 1999 are sent. In every case the position extra is the index in the full
        // list, not the index within the slice.
        for (int[] c : cases) {
            lv.performItemClick(row(lv, c[0]), c[0], c[0]);
            Intent map = shadowOf(activity).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            List<HistoryData> sent = (List<HistoryData>) map.getSerializableExtra("data");
            String at = "tapped " + c[0];
            assertEquals(at, c[1], sent.size());
            assertEquals(at, c[2], sent.get(0).getNo());
            assertEquals(at, c[3], sent.get(sent.size() - 1).getNo());
            assertEquals(at, c[0], map.getIntExtra("position", -1));
        }
    }

    // ------------------------------------------------------------------ helpers

    private static MainActivity openHistory() {
        MainActivity main = TestSupport.loginAndOpenMain().get();
        // clickMenuItem goes through onOptionsItemSelected, so the section is shown by
        // displayView(2), as it is for a real tap.
        shadowOf(main).clickMenuItem(R.id.menu_history);
        TestSupport.waitFor(() -> spinnerLoaded(main));
        return main;
    }

    private static boolean spinnerLoaded(MainActivity main) {
        Spinner sp = main.findViewById(R.id.sp_imei);
        // An adapter on the spinner means the vehicle list has loaded.
        return sp != null && sp.getAdapter() != null;
    }

    private static Fragment section(MainActivity main) {
        // The section currently shown in flContent, used to tell the form from the list after
        // Back.
        return main.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** Opens the date picker of a button and sets the date of a "yyyy-MM-dd HH:mm:ss" text. */
    private static void pickDate(MainActivity main, int button, String dateTime) {
        main.findViewById(button).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
                && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month minus 1, because DatePickerDialog counts months from 0.
        dialog.updateDate(Integer.parseInt(dateTime.substring(0, 4)), Integer.parseInt(dateTime.substring(5, 7)) - 1,
                Integer.parseInt(dateTime.substring(8, 10)));
        // The positive button applies the date the same way a user's confirm does.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !dialog.isShowing());
    }

    /** Opens the time picker of a button and sets the time of a "yyyy-MM-dd HH:mm:ss" text. */
    private static void pickTime(MainActivity main, int button, String dateTime) {
        main.findViewById(button).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hours and minutes come from characters 11 to 12 and 14 to 15.
        dialog.updateTime(Integer.parseInt(dateTime.substring(11, 13)), Integer.parseInt(dateTime.substring(14, 16)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !dialog.isShowing());
    }

    /** "yyyy-MM-dd ..." as the buttons show it: dd/MM/yyyy. */
    private static String buttonDate(String dateTime) {
        // Reorders the yyyy-MM-dd part into the dd/MM/yyyy form the buttons show.
        return dateTime.substring(8, 10) + "/" + dateTime.substring(5, 7) + "/" + dateTime.substring(0, 4);
    }

    /** The four button texts for the last seven hours: date and time of the start, then of now. */
    private static String[] lastSevenHours() {
        Calendar now = Calendar.getInstance();
        Calendar start = (Calendar) now.clone();
        // Subtracting seven hours through Calendar moves the date back as well when now is before
        // 07:00.
        start.add(Calendar.HOUR_OF_DAY, -7);
        return new String[] {String.format(Locale.US, "%td/%<tm/%<tY", start), String.format(Locale.US, "%tH:%<tM", start),
                String.format(Locale.US, "%td/%<tm/%<tY", now), String.format(Locale.US, "%tH:%<tM", now)};
    }

    private static View row(ListView lv, int position) {
        // A null convertView makes the adapter build a fresh row, so rows outside the visible part
        // of the list can be checked too.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The drawable resource name an ImageView shows, or null when it shows none. */
    private static String icon(View row, int id) {
        Drawable d = ((ImageView) row.findViewById(id)).getDrawable();
        // The Robolectric shadow gives the resource id the drawable was created from, which maps
        // back to names such as red_park.
        return d == null ? null : row.getResources().getResourceEntryName(shadowOf(d).getCreatedFromResId());
    }
}

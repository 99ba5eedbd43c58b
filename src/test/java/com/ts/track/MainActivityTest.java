/*
 * Checks MainActivity's section navigation against TestSupport's server. A launch without a
 * session forwards to login. Each drawer item swaps the fragment in flContent and sets the title.
 * Back moves within a section but finishes the activity after a section change, also after a
 * recreation. Sections left before their background loads end must not crash when those loads
 * finish. The tests wait on view state through TestSupport.waitFor rather than on the loads
 * themselves.
 */
package com.ts.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherWithoutLoginOpensLogin() {
        // With no stored session, setup alone is expected to start LoginActivity and finish this
        // activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void eachMenuItemShowsItsSectionAndTitle() {
        MainActivity main = TestSupport.loginAndOpenMain().get();
        assertTrue(section(main) instanceof TrackFragment);
        assertEquals("Live Tracking", main.getTitle().toString());
        // A count row starting with "Total " shows the live list's first load has been drawn.
        TestSupport.waitFor(() -> ((TextView) main.findViewById(R.id.tv_count_row)).getText().toString().startsWith("Total "));

        shadowOf(main).clickMenuItem(R.id.menu_history);
        // The device spinner gets its adapter only once History's device list has loaded, so the
        // wait marks the section as ready.
        TestSupport.waitFor(() -> ((Spinner) main.findViewById(R.id.sp_imei)).getAdapter() != null);
        assertTrue(section(main) instanceof HistoryFragment);
        assertEquals("History", main.getTitle().toString());
        // Another section can be chosen from the history list too.
        TestSupport.submitHistory(main);

        shadowOf(main).clickMenuItem(R.id.menu_notification);
        TestSupport.waitFor(() -> ((ListView) main.findViewById(R.id.lv_notification)).getCount() > 0);
        assertTrue(section(main) instanceof NotificationFragment);
        assertEquals("Notification", main.getTitle().toString());

        shadowOf(main).clickMenuItem(R.id.menu_setting);
        // Settings puts a framework preference fragment into the same container, so it is found
        // through getFragmentManager, not the support manager.
        TestSupport.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.flContent) != null);
        assertTrue(section(main) instanceof SettingFragment);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.flContent) instanceof SettingFragment.MyPreferenceFragment);
        assertEquals("Setting", main.getTitle().toString());

        // Leaving the settings takes their preference screen off the screen too.
        shadowOf(main).clickMenuItem(R.id.menu_track);
        TestSupport.waitFor(() -> section(main) instanceof TrackFragment);
        // The framework manager is checked on its own, because the support manager's current
        // fragment would not show a leftover preference fragment.
        assertNull(main.getFragmentManager().findFragmentById(R.id.flContent));
        assertEquals("Live Tracking", main.getTitle().toString());
    }

    @Test
    public void backReturnsWithinASectionAndLeavesTheAppAfterASectionChange() {
        ActivityController<MainActivity> controller = TestSupport.loginAndOpenMain();
        MainActivity main = controller.get();
        shadowOf(main).clickMenuItem(R.id.menu_history);
        submitHistoryWhenLoaded(main);
        // Back after a history submit returns to the history form in the same section, which is
        // then submitted again.
        main.onBackPressed();
        TestSupport.waitFor(() -> section(main) instanceof HistoryFragment);
        submitHistoryWhenLoaded(main);

        // The history list is left for the live list, whose engine-cut screen Back leaves too.
        shadowOf(main).clickMenuItem(R.id.menu_track);
        TestSupport.waitFor(() -> main.findViewById(R.id.lv_tracking) != null
                && ((ListView) main.findViewById(R.id.lv_tracking)).getChildCount() > 0);
        ((ListView) main.findViewById(R.id.lv_tracking)).getChildAt(0).findViewById(R.id.tv_popup_menu).performClick();
        ListView items = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(null, 1, items.getItemIdAtPosition(1));   // Engine Cut
        TestSupport.waitFor(() -> section(main) instanceof EngineCutFragment);
        main.onBackPressed();
        TestSupport.waitFor(() -> section(main) instanceof TrackFragment);

        shadowOf(main).clickMenuItem(R.id.menu_notification);
        TestSupport.waitFor(() -> ((ListView) main.findViewById(R.id.lv_notification)).getCount() > 0);
        // The screen is turned, which makes the activity anew from its saved state, then Back.
        MainActivity turned = controller.recreate().get();
        turned.onBackPressed();
        // Idling runs the fragment work that Back posts before the fragments are counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(turned.isFinishing());
        // Exactly one fragment may remain: the restored notification section, with no second copy
        // added on top of it by the recreation.
        assertEquals(List.of(section(turned)), turned.getSupportFragmentManager().getFragments());
        assertTrue(section(turned) instanceof NotificationFragment);
    }

    @Test
    public void sectionsLeftBeforeTheirLoadsEndDoNotCrash() {
        // The true argument has background tasks collect in TestSupport.held instead of running,
        // so the test picks when each one finishes.
        MainActivity main = TestSupport.loginAndOpenMain(true).get();

        // Live Tracking's group list and first load, then History's device list, wait while the
        // user goes on to Setting.
        shadowOf(main).clickMenuItem(R.id.menu_history);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.menu_setting);
        shadowOf(Looper.getMainLooper()).idle();
        // The held tasks are run only after the user has reached Setting, so their results arrive
        // for sections no longer shown.
        assertEquals(3, TestSupport.held.size());
        runAllHeld();

        // The history list is left with Back before its records come.
        shadowOf(main).clickMenuItem(R.id.menu_history);
        shadowOf(Looper.getMainLooper()).idle();
        runAllHeld();
        // The submit starts the records load, which stays held until after Back.
        main.findViewById(R.id.btn_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back returns to the history form rather than leaving, and the records load then finishes
        // after its list has gone.
        assertTrue(section(main) instanceof HistoryFragment);
        runAllHeld();
    }

    /** Runs each held task and then its onPostExecute, as the app's executor and looper would. */
    private static void runAllHeld() {
        while (!TestSupport.held.isEmpty()) TestSupport.runHeld(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Submits the history form once its device list is in, and waits for the list of records. */
    private static void submitHistoryWhenLoaded(MainActivity main) {
        // The form is submitted only after the spinner has an adapter, so a device is there to
        // pick.
        TestSupport.waitFor(() -> ((Spinner) main.findViewById(R.id.sp_imei)).getAdapter() != null);
        TestSupport.submitHistory(main);
    }

    /**
     * The current section is whichever support fragment sits in the flContent container.
     */
    private static Fragment section(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }
}

package com.ts.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {

    @Test
    public void listShowsTheUsersNotificationsAndSwipeReloadsThem() {
        MainActivity main = TestSupport.loginAndOpenMain().get();
        shadowOf(main).clickMenuItem(R.id.menu_notification);
        TestSupport.waitFor(() -> main.findViewById(R.id.lv_notification) != null);
        ListView lv = main.findViewById(R.id.lv_notification);
        // Rows come from a background load, so the count is polled until it reaches four rather
        // than read once.
        TestSupport.waitFor(() -> lv.getCount() == 4);

        View first = lv.getAdapter().getView(0, null, lv);
        assertEquals("speed_over", text(first, R.id.tv_msg_type));
        assertEquals("71-0099 speed 95 km/h, over the 90 km/h limit", text(first, R.id.tv_msg));
        assertTrue(text(first, R.id.tv_send_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("3NG-4410 main power cut", text(lv.getAdapter().getView(3, null, lv), R.id.tv_msg));

        // A swipe starts a new load that refills the rows with new records on the main thread,
        // where the list reads them.
        Object before = lv.getAdapter().getItem(0);
        TestSupport.holdBackgroundTasks();
        TestSupport.pullToRefresh(main.findViewById(R.id.activity_main_swipe_refresh_layout));
        // Lets the refresh post its load, which now waits in the held list instead of running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestSupport.runHeld(0);
        // The worker has fetched the new records, but the adapter still holds the old row until
        // the main looper runs the task's result.
        assertSame(before, lv.getAdapter().getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, lv.getCount());
        assertNotSame(before, lv.getAdapter().getItem(0));
    }

    @Test
    public void failedLoadShowsTheServersMessage() throws Exception {
        MainActivity main = TestSupport.loginAndOpenMain().get();
        // Waits for the first load to finish with the right password before refusedLoadMessage
        // changes it.
        TestSupport.waitFor(() -> ((ListView) main.findViewById(R.id.lv_tracking)).getCount() > 0);
        String message = TestSupport.refusedLoadMessage(main, R.id.menu_notification);
        assertTrue(message, message.contains("Invalid username or password"));
        assertEquals(0, ((ListView) main.findViewById(R.id.lv_notification)).getCount());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

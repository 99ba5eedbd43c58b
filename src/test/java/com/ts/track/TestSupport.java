package com.ts.track;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ts.track.utility.UserSessionManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import trackserver.TrackServer;

/**
 * Steps the tests share: the server stand-in, waiting for background work and logging in the way
 * a user does.
 */
final class TestSupport {
    static final String USER = "demo";
    static final String PWD = "demo123";

    private TestSupport() {
    }

    /** Starts the server stand-in, with its data as of now. */
    static void startServer() {
        TrackServer.start();
        TrackServer.resetClock();
    }

    /**
     * Runs the main looper until done holds, while the app's background tasks finish. The
     * looper's clock moves on with the real one, so that short delays the app posts run too.
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The app's background tasks that wait, after holdBackgroundTasks, for runHeld. */
    static final List<Runnable> held = new ArrayList<>();

    /** From here on the app's AsyncTasks wait in held, so that a test picks when each one runs. */
    static void holdBackgroundTasks() {
        held.clear();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
    }

    /**
     * Runs the held task at index off the main thread, as the app's executor does, and fails with
     * what it threw. Its onPostExecute then waits on the main looper.
     */
    static void runHeld(int index) {
        Runnable task = held.remove(index);
        Throwable[] thrown = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (thrown[0] != null) throw new AssertionError("the background task threw", thrown[0]);
    }

    /**
     * Types the credentials into LoginActivity, presses Login and waits for the next activity it
     * starts (null when it starts none, as after a refused login).
     */
    static Intent submitLogin(LoginActivity login, String user, String pwd) {
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(pwd);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || login.tv_message.length() > 0);
        return shadowOf(login).getNextStartedActivity();
    }

    /**
     * Logs in as the demo user and opens MainActivity as the login starts it.
     */
    static ActivityController<MainActivity> loginAndOpenMain() {
        return loginAndOpenMain(false);
    }

    /** The same, with the app's background tasks held from MainActivity's start on when holdTasks. */
    static ActivityController<MainActivity> loginAndOpenMain(boolean holdTasks) {
        startServer();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent main = submitLogin(login, USER, PWD);
        if (holdTasks) holdBackgroundTasks();
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    /**
     * Changes the stored password, so that the server answers 401, picks the menu item and
     * returns the message of the dialog that its section shows.
     */
    static String refusedLoadMessage(MainActivity main, int menuItem) {
        main.getSharedPreferences("tstrack.pref", 0).edit().putString(UserSessionManager.KEY_PWD, "changed").commit();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(main).clickMenuItem(menuItem);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (!dialog.isShowing()) throw new AssertionError("the dialog is not shown");
        return shadowOf(dialog).getMessage().toString();
    }

    /** Presses the history form's Submit and waits for HistoryListFragment to show its records. */
    static ListView submitHistory(MainActivity main) {
        main.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof HistoryListFragment
                && main.findViewById(R.id.tv_count_row) != null
                && ((TextView) main.findViewById(R.id.tv_count_row)).getText().toString().startsWith("Total "));
        return main.findViewById(R.id.listView1);
    }

    /**
     * A pull-down shows the spinner and, when the spinner's animation ends, calls the widget's
     * listener. Under Robolectric's legacy graphics that animation end never comes, so this sets
     * the spinner and calls the listener the widget holds.
     */
    static void pullToRefresh(SwipeRefreshLayout swipe) {
        swipe.setRefreshing(true);
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        listener.onRefresh();
    }
}

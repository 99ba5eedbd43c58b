/*
 * Drives LoginActivity against the server TestSupport starts and checks what a login leaves
 * behind. The right password starts MainActivity and stores the user, the server name and two
 * alert options in UserSessionManager. A wrong one shows the server's message and stores nothing.
 */
package com.ts.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ts.track.utility.UserSessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void startServer() {
        // Runs before each test, so each login has TestSupport's server to answer it.
        TestSupport.startServer();
    }

    @Test
    public void rightPasswordStoresSessionAndOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // submitLogin returns the intent the activity started, or null when nothing started, which
        // the wrong-password test expects.
        Intent next = TestSupport.submitLogin(login, TestSupport.USER, TestSupport.PWD);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A new UserSessionManager on the same application reads back what the activity stored
        // during the login.
        UserSessionManager session = new UserSessionManager(RuntimeEnvironment.getApplication());
        assertTrue(session.isUserLoggedIn());
        assertEquals(TestSupport.USER, session.getUsername());
        assertEquals("ts1", session.getServer());
        assertTrue(session.getAlertOption(SettingFragment.PREF_NOTIFICATION_ENGINE));
        assertTrue(session.enable_engine_cut());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStoresNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertNull(TestSupport.submitLogin(login, TestSupport.USER, "wrong"));

        // The message shown is the server's own text, not one made up by the activity.
        assertEquals("Invalid username or password", login.tv_message.getText().toString());
        UserSessionManager session = new UserSessionManager(RuntimeEnvironment.getApplication());
        assertFalse(session.isUserLoggedIn());
        // A username that was never stored reads back as an empty string rather than null.
        assertEquals("", session.getUsername());
    }
}

package com.ts.track;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ts.track.utility.UserSessionManager;

/**
 * The launcher. It hosts the four sections in flContent, chosen from the action bar's menu:
 * 1 live tracking, 2 history, 3 notifications, 4 settings. A user who is not logged in is sent
 * to LoginActivity.
 */
public class MainActivity extends BaseActivity {
    /**
     * The last known location of this device, read by TrackAdapter for the distance rows.
     */
    public static Location myLocation;
    public static String CurrentAppVersion = "";
    public static boolean RESUME_FROM_ACTIVITY = false;

    UserSessionManager session;
    /**
     * The id of the back stack's top entry when the current section was shown (-1: none). Ids
     * grow with each commit, so the entries up to it are of sections left.
     */
    private int sectionStackTop = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            CurrentAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        session = new UserSessionManager(this);
        if (session.checkLogin()) {
            finish();
            return;
        }
        if (savedInstanceState == null) {
            displayView(1);
        } else {
            sectionStackTop = savedInstanceState.getInt("sectionStackTop", -1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("sectionStackTop", sectionStackTop);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_track) {
            displayView(1);
        } else if (id == R.id.menu_history) {
            displayView(2);
        } else if (id == R.id.menu_notification) {
            displayView(3);
        } else if (id == R.id.menu_setting) {
            displayView(4);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Back pops the current section's inner screens (the history list, the engine-cut screen).
     * From the section's first screen it leaves the app, also when sections left still hold
     * entries, which would bring their screens back.
     */
    @Override
    public void onBackPressed() {
        int top = topEntryId();
        if (top >= 0 && top <= sectionStackTop) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /** The id of the back stack's top entry, -1 when the back stack is empty. */
    private int topEntryId() {
        FragmentManager fm = getSupportFragmentManager();
        int depth = fm.getBackStackEntryCount();
        return depth > 0 ? fm.getBackStackEntryAt(depth - 1).getId() : -1;
    }

    /**
     * Replaces the section in flContent. SettingFragment puts its preference screen into flContent
     * through the platform FragmentManager, so that one is removed here as well.
     */
    void displayView(int section) {
        android.app.Fragment preferences = getFragmentManager().findFragmentById(R.id.flContent);
        if (preferences != null) {
            getFragmentManager().beginTransaction().remove(preferences).commit();
        }
        Fragment fragment;
        switch (section) {
            case 2:
                fragment = new HistoryFragment();
                break;
            case 3:
                fragment = new NotificationFragment();
                break;
            case 4:
                fragment = new SettingFragment();
                break;
            default:
                fragment = new TrackFragment();
                break;
        }
        sectionStackTop = topEntryId();
        getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commit();
        onSectionAttached(section);
    }

    public void onSectionAttached(int number) {
        switch (number) {
            case 2:
                setTitle(R.string.title_section2);
                break;
            case 3:
                setTitle(R.string.title_section3);
                break;
            case 4:
                setTitle(R.string.title_section4);
                break;
            default:
                setTitle(R.string.title_section1);
                break;
        }
    }
}

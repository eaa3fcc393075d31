/*
 * Sets up every playlist screen in a fixed order. onCreate initialises NetworkUtils and then calls
 * the subclass's setContentView() hook. It then either hides the action bar or shows Up, which it
 * does when the screen is a detail screen or ParentChecker finds a declared parent. onPostCreate
 * runs after the subclass's own onCreate: it passes colorPrimary to onToolbarSwatchReady and posts
 * onDelayedAdLoad behind the pending layout. onStart logs a View event built from the two
 * analytics hooks, and the Up item simply finishes the screen.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: sets the content view through the setContentView() hook, puts
 * the title in the action bar, offers Up when a parent screen can be reached, hands the theme's
 * toolbar colour to onToolbarSwatchReady once the screen is built, and reports the screen to
 * analytics.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds out whether any of a screen's parent screens is declared in the manifest.
     */
    public static class ParentChecker {
        /**
         * Tries the names from getParentClassNamesArray in order and stops at the first one the
         * PackageManager resolves as an activity of this package. An empty array, or no name
         * resolving, gives false.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            PackageManager packageManager = activity.getPackageManager();
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // ComponentName(activity, className) pairs each name with this app's package.
                    // getActivityInfo throws NameNotFoundException for a class the manifest does
                    // not declare, so the loop moves on to the next name.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared, so not reachable
                }
            }
            return false;
        }
    }

    /**
     * The label, with the type below, of the View event that onStart logs each time the screen
     * starts.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * When true, the status bar takes the theme's dark primary colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names that ParentChecker checks one by one. The first name declared in the manifest
     * makes the parent reachable.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Either this or isParentReachable returning true turns on the Up arrow, but only while the
     * toolbar is enabled.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * False hides the action bar in onCreate, so Up is never set up.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the toolbar's colour and -1 for the text colour, which the screen then takes
     * from its toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int primary, int secondary);

    /**
     * Sets the screen's layout; called from onCreate before the screen looks up its views.
     */
    protected abstract void setContentView();

    /**
     * Runs once the first layout pass is queued, so an ad does not hold up the screen.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised before the subclass's layout hook, so it is ready for any code that runs
        // from setContentView().
        NetworkUtils.init(this);
        setContentView();
        // Null when the theme supplies no action bar. Both the Up setting and the hiding are then
        // skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // setStatusBarColor exists only from Lollipop on. Earlier versions keep the theme's status
        // bar colour.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate has finished, so views the subclass created can be
        // coloured. The second argument is always -1 here.
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
        // Posting to the decor view queues the ad load behind the work already waiting on the main
        // thread, so the first layout happens before it.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the screen logs another View event.
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The screen inflates its own menu and passes whether it is to be shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // True only when the platform's own answer and show are both true. The caller must already
        // have inflated its items into menu.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the Up arrow enabled in onCreate. finish() returns to whatever screen
        // lies below in the back stack; it does not launch a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Abstract base screen for the audio activities. onCreate runs the framework's own setup first and
 * then the setContentView() hook, so the layout exists before a subclass carries on in its own
 * onCreate. Subclasses answer abstract questions about the toolbar, window colour, navigation and
 * analytics names. ParentChecker uses getParentClassNamesArray with the PackageManager to decide
 * whether an Up target is declared in the manifest.
 */
package com.welvilor.orgdangdut2018;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens. onCreate sets the content through the {@link #setContentView()} hook,
 * so a subclass can look up its views right after super.onCreate. The title shows in the theme's
 * action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, because AppCompat's own setup has to come before any content
        // is set.
        setContentView();
    }

    protected void setToolbarTitle(int titleResId) {
        // Goes through Activity.setTitle, so the text appears in whatever action bar the theme
        // supplies; no toolbar view is touched here.
        setTitle(titleResId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu). Adds no items and returns true, so the menu
     * is shown. The flag is not used.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    /**
     * Sets the layout of the screen; called by onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Toolbar colours: the background and the control colour, -1 for none.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int controlColor);

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Fully qualified class names of the activities this screen belongs under.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Tells whether an activity has a parent screen to go to.
     */
    public static class ParentChecker {
        /**
         * True if the activity's parent class names hold a declared activity other than itself.
         * The navigation style is not used.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            for (String name : activity.getParentClassNamesArray()) {
                // Skips the activity's own class, so a screen that lists itself as its parent does
                // not count as reachable.
                if (!name.equals(activity.getClass().getName())) {
                    try {
                        // The lookup with flags 0 only checks that the component is declared in
                        // this app's package, and the returned info is discarded. For example, the
                        // names {own class, a declared MainActivity} give true on the second name.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not declared in the manifest: try the next name.
                    }
                }
            }
            // Also reached for an empty array, so a screen with no parents is never reachable.
            return false;
        }
    }
}

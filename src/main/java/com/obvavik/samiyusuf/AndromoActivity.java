/*
 * Gives every screen the same start-up and Up navigation. onCreate runs the subclass's
 * setContentView hook, then sets up the action bar from the toolbar and parent hooks.
 * getParentIntent walks the subclass's class names and returns the first one that resolves in the
 * package. Both the Up arrow and its click go through it, so Up shows and acts only when a parent
 * exists. The other hooks return defaults for screens to override.
 */
package com.obvavik.samiyusuf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.Locale;

/**
 * Base of the app's screens. onCreate sets the layout through the {@link #setContentView()} hook, so a
 * screen can look up its views right after super.onCreate, then sets up the theme's action bar: hidden
 * when the toolbar is disabled, with Up to the first parent class that resolves when the parent is
 * reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells which of the app's themes is in use. */
    public static class ActivityHelper {

        /** True when the app theme's name has themeName as one of its dot-separated parts ("AppTheme.Material"). */
        public boolean isThemeEnabled(Context context, String themeName) {
            // A theme id of 0 means the app declares no theme, so no name is looked up and the
            // result is false.
            int theme = context.getApplicationInfo().theme;
            // The parts are lower-cased, so themeName must be lower case: "AppTheme.Material"
            // gives apptheme and material, which matches "material" but not "Material".
            return theme != 0 && Arrays.asList(context.getResources().getResourceEntryName(theme)
                    .toLowerCase(Locale.US).split("\\.")).contains(themeName);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Turning the toolbar off hides the bar, and its Up arrow with it.
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else if (isParentReachable() && getParentIntent() != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    /** The class names Up may return to, in order of preference. */
    public abstract String[] getParentClassNamesArray();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** True when the screen colours the window itself; the base never does. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /** Called when late ads are ready; the AdManager stand-in loads none. */
    public void onDelayedAdLoad() {
    }

    /** Called when a toolbar colour swatch is known; -1 means none for either value. */
    protected void onToolbarSwatchReady(int swatch, int controlColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The base adds no items of its own, so addBaseItems changes nothing; the menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only home looks for a parent; any other item, or home with no parent that resolves, gets
        // the default handling.
        Intent parent = item.getItemId() == android.R.id.home ? getParentIntent() : null;
        if (parent == null) {
            return super.onOptionsItemSelected(item);
        }
        // CLEAR_TOP with SINGLE_TOP brings back a parent already in the task and clears what is
        // above it, instead of stacking a new parent on top.
        startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
        return true;
    }

    /** An intent for the first class of getParentClassNamesArray() that resolves to an activity, or null. */
    private Intent getParentIntent() {
        for (String className : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, className);
            // Null means no activity of that name is declared, so the next name is tried.
            if (intent.resolveActivity(getPackageManager()) != null) {
                return intent;
            }
        }
        return null;
    }
}

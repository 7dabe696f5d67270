package com.aldatia.nigeriansong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through {@link #setContentView()}, puts the
 * layout's toolbar up as the action bar and offers navigation up to a parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether one of an activity's parent screens is part of this app.
     */
    static class ParentChecker {
        /**
         * True when a class named by the activity's parent class names is an activity that the
         * app declares. The style name is the navigation style the caller uses.
         */
        boolean isReachable(Activity activity, String style) {
            return null != findParent(activity);
        }

        static Class<?> findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity))
                return null;
            final String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (null != names) {
                for (String name : names) {
                    try {
                        final Class<?> parent = Class.forName(name);
                        if (null != activity.getPackageManager().resolveActivity(
                                new Intent(activity, parent), 0))
                            return parent;
                    } catch (ClassNotFoundException e) {
                        // Not part of this build; try the next one.
                    }
                }
            }
            return null;
        }
    }

    /**
     * Sets this screen's layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (null != toolbar) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (null != actionBar)
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The toolbar's colours are handed on once the subclass has built its views in onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                    ThemeUtils.resolveColor(this, R.attr.colorAccent));
        }
    }

    /**
     * Called with the toolbar's primary and accent colours; -1 for a colour the theme lacks.
     */
    protected void onToolbarSwatchReady(int primary, int accent) {
    }

    protected void setToolbarTitle(int titleId) {
        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar)
            actionBar.setTitle(titleId);
        else
            setTitle(titleId);
    }

    /**
     * Called when an ad that was held back may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the subclass's options menu, which it has inflated with the given inflater.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            final Class<?> parent = ParentChecker.findParent(this);
            if (null != parent) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}

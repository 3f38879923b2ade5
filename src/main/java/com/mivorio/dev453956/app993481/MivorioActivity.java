package com.mivorio.dev453956.app993481;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook,
 * makes the layout's toolbar (R.id.toolbar) the support action bar and shows Up when the screen's
 * parent is reachable. Up opens the first class of getParentClassNamesArray(), or closes the
 * screen when that class is the screen itself.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Whether a screen's parent, the first class of its getParentClassNamesArray(), can be opened. */
    public static class NavigationChecker {
        /**
         * True when the activity is a MivorioActivity whose parent class is an activity of this
         * app. The style names the navigation asked for; every screen of the app navigates in the
         * "material" style (the toolbar's Up arrow), so it does not change the answer.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs once the subclass's onCreate and the first onStart are done: the toolbar's colour goes
     * to onToolbarSwatchReady (-1 when the toolbar has no plain colour; the text colour is left to
     * the theme, -1), then the screen loads its ads again through onDelayedAdLoad.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int swatchColor = -1;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            swatchColor = ((ColorDrawable) toolbar.getBackground()).getColor();
        }
        onToolbarSwatchReady(swatchColor, -1);
        onDelayedAdLoad();
    }

    /** Sets the screen's layout; called by onCreate before anything looks up a view. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        // The activity title goes to the support action bar, the toolbar, when there is one.
        setTitle(resId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu once it has inflated its menu with the inflater; the
     * base adds no items of its own. Returns show: whether the menu is displayed.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        super.onCreateOptionsMenu(menu);
        return show;
    }

    /** Called once the screen has started, for the screen to load its ads again; the base has none. */
    public void onDelayedAdLoad() {
    }

    /** The toolbar's colour is known: swatchColor (-1 for none) and textColor (-1: the theme's). */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected abstract boolean isToolbarEnabled();

    /** Whether the screen colours its window itself; the base leaves the window to the theme. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** A detail screen closes when Up takes it back to its parent; another screen stays below it. */
    protected abstract boolean isDetailActivity();

    /** Whether the action bar shows Up; read once in onCreate and again when Up is chosen. */
    protected abstract boolean isParentReachable();

    /** Fully qualified class names of the screen's parents; Up opens the first. */
    public abstract String[] getParentClassNamesArray();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = getParentClassNamesArray()[0];
            if (parent.equals(getClass().getName())) {
                finish();
            } else {
                Intent upIntent = new Intent().setClassName(this, parent);
                if (isDetailActivity()) {
                    NavUtils.navigateUpTo(this, upIntent);
                } else {
                    startActivity(upIntent);
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

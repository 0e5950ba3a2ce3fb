/*
 * Runs the screen setup for its subclasses in a fixed order: onCreate calls the abstract
 * setContentView() hook first, then looks up R.id.toolbar in that layout, so a subclass's layout
 * must hold the toolbar for it to become the action bar. onPostCreate passes the theme's
 * colorPrimary to onToolbarSwatchReady only when a toolbar was found, then calls onDelayedAdLoad;
 * both hooks are empty here for subclasses to override. The up button acts as back.
 */
package com.albelia.ringtonesminionoffline;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view through the setContentView() hook, then the toolbar.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected Toolbar toolbar;
    protected boolean transitionsEnabled = false;

    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return null;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, which otherwise finds no toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow shows only when isParentReachable() is true, and the default is false.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            // The accent argument is always -1 on this path.
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
        onDelayedAdLoad();
    }

    public void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * An overload, not an override, so the framework never calls it; a subclass calls it from its
     * own onCreateOptionsMenu to add the always-visible share action.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShareItem) {
        if (addShareItem) {
            menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.audio_context_menu_share)
                    .setIcon(R.drawable.ic_share_black_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int barColor, int accentColor) {
    }

    public static class ThemeHelper {
        /**
         * True only for "material" in any letter case; a null name gives false.
         */
        public boolean isThemeEnabled(Context context, String themeName) {
            return "material".equalsIgnoreCase(themeName);
        }
    }
}

package com.meldetec.doaqunutoffline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook,
 * makes R.id.toolbar the action bar when the toolbar is enabled, and shows Up only when a parent
 * screen is reachable. Once the screen is built, onToolbarSwatchReady gets the toolbar's colors.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            boolean up = isParentReachable();
            actionBar.setDisplayHomeAsUpEnabled(up);
            actionBar.setHomeButtonEnabled(up);
        }
    }

    /**
     * The swatch is reported here rather than in onCreate, so the subclass's onCreate has built
     * its views before it colors them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            onToolbarSwatchReady(getToolbarBackgroundColor(), getToolbarTextColor());
        }
    }

    /**
     * The toolbar's background color: its own color background, else the theme's colorPrimary;
     * -1 when neither is known.
     */
    private int getToolbarBackgroundColor() {
        Drawable background = toolbar.getBackground();
        if (background instanceof ColorDrawable) {
            return ((ColorDrawable) background).getColor();
        }
        int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        return color != 0 ? color : -1;
    }

    /**
     * The primary text color of the toolbar theme; -1 when the theme names no toolbar theme.
     */
    private int getToolbarTextColor() {
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId == 0) {
            return -1;
        }
        return ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called after onCreate with the toolbar's background and text colors (-1 when unknown).
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * True when the screen colors the window itself. This base leaves window colors to the theme.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A detail screen closes on Home.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True when the screen has a parent to go Up to; Up is shown and Home closes the screen.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Class names of the screens that may be this screen's parent.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected abstract String getActivityTypeForAnalytics();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getText(titleId));
        }
    }

    /**
     * Adds the About item after the items the screen has put in the menu.
     *
     * @param showAboutAsAction true shows About in the bar when there is room, false keeps it in
     *                          the overflow menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showAboutAsAction) {
        MenuItem about = menu.add(Menu.NONE, R.id.menu_about, Menu.CATEGORY_SECONDARY, R.string.menu_about);
        about.setShowAsAction(showAboutAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if (itemId == android.R.id.home && (isDetailActivity() || isParentReachable())) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether an activity has a parent screen to go Up to.
     */
    public static class ParentChecker {

        /**
         * A parent is reachable when one of the activity's parent class names (an AndromoActivity's
         * getParentClassNamesArray) names an Activity class of the app other than the activity's
         * own class. The navigation style does not change the answer.
         */
        public boolean isParentReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (String name : names) {
                if (name == null || name.length() == 0 || name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    if (Activity.class.isAssignableFrom(Class.forName(name))) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // Not in this app; try the next name
                }
            }
            return false;
        }
    }
}

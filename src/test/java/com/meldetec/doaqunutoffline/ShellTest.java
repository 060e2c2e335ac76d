/*
 * Runs the app's screens under Robolectric and checks the start-up, the toolbar and the About
 * screen. Each test builds an activity with setup() and then asserts on its support action bar,
 * its toolbar views and the intents it records. Two tests make a Host before the screen and run it
 * after setup. The Child screen reads its parents from a static array that each case fills before
 * building it. The helpers at the end find the toolbar, read a TextView's text, test the
 * DISPLAY_HOME_AS_UP bit and press Home.
 */
package com.meldetec.doaqunutoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's start, the base activity's toolbar, Up and theme colours, and the About screen. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /** A screen with parents to go Up to, as a generated screen below another would be. */
    public static class Child extends AndromoActivity {
        /**
         * Static because Robolectric creates the activity itself, so a test can only hand parents
         * over by setting this before buildActivity; the value stays set for later builds until a
         * test replaces it.
         */
        static String[] parents;

        @Override
        protected void setContentView() {
            setContentView(R.layout.about_layout);
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "child";
        }

        @Override
        protected boolean isParentReachable() {
            // Whether Up shows is left to ParentChecker; the tests expect it only when parents
            // names a class that passes its checks.
            return new ParentChecker().isParentReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }
    }

    @Test
    public void launchOpenAboutFromMenuAndGoHome() {
        // The Host exists before the activity and runs after setup; the assertSame below checks
        // that the application it holds is the one AndromoApplication.getAppContext returns.
        Host host = new Host();
        Audio160666 screen = Robolectric.buildActivity(Audio160666.class).setup().get();
        host.run();
        assertSame(host.app, AndromoApplication.getAppContext());
        assertEquals("Doa Qunut", screen.getSupportActionBar().getTitle().toString());
        assertUp(screen, false);

        // The toolbar's menu: the screen's own items, then About.
        Menu menu = toolbar(screen).getMenu();
        // Positions count from the end, so the screen's own items may change in number: with five
        // items, About is at index 4 and stop at index 2, leaving one item between them.
        assertEquals(R.id.menu_about, menu.getItem(menu.size() - 1).getItemId());
        assertEquals(R.id.stop, menu.getItem(menu.size() - 3).getItemId());
        // performIdentifierAction returns true only when the item was handled; Robolectric records
        // the started intent rather than opening the screen, and getNextStartedActivity reads it
        // back.
        assertTrue(menu.performIdentifierAction(R.id.menu_about, 0));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());

        // Building About from the recorded intent gives it the same extras a real launch would.
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        assertEquals("About Doa Qunut Offline", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version).toString());
        CharSequence developer = text(about, R.id.app_developer);
        assertEquals("Developed by Sample Developer", developer.toString());
        // Exactly one bold span, and it must cover just the name: in "Developed by Sample
        // Developer" it runs from index 13 to 29, past the 13 characters of "Developed by ".
        StyleSpan[] bold = ((Spanned) developer).getSpans(0, developer.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals("Sample Developer", developer.subSequence(((Spanned) developer).getSpanStart(bold[0]),
                ((Spanned) developer).getSpanEnd(bold[0])).toString());
        assertEquals("Build 5.0.5/404", text(about, R.id.build_version).toString());
        assertEquals("Copyright 2017", text(about, R.id.copyright).toString());
        // The About screen's optional sections must all be GONE, while the developer line and
        // separator stay visible.
        int[] gone = {R.id.analytics_notice, R.id.about_andromo, R.id.andromo_logo, R.id.andromo_banner, R.id.custom_text};
        for (int id : gone) {
            assertEquals(View.GONE, about.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, about.findViewById(R.id.app_developer).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_separator).getVisibility());

        // About is expected to finish on Home.
        pressHome(about);
        assertTrue(about.isFinishing());
    }

    @Test
    public void upOnlyWithAReachableParent() {
        // Its own class, a class the app lacks and a class that is no Activity are no parents.
        Child.parents = new String[]{Child.class.getName(), "com.meldetec.doaqunutoffline.Missing", "java.lang.String", ""};
        Child orphan = Robolectric.buildActivity(Child.class).setup().get();
        assertUp(orphan, false);
        pressHome(orphan);
        assertFalse(orphan.isFinishing());

        // One valid parent is enough even when an invalid entry comes before it.
        Child.parents = new String[]{"com.meldetec.doaqunutoffline.Missing", Audio160666.class.getName()};
        ActivityController<Child> controller = Robolectric.buildActivity(Child.class).setup();
        assertUp(controller.get(), true);
        pressHome(controller.get());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void toolbarColoursReachTheControls() {
        Host host = new Host();
        Audio160666 screen = Robolectric.buildActivity(Audio160666.class).setup().get();
        host.run();
        int primary = screen.getColor(R.color.primary);
        assertEquals(primary, ((ColorDrawable) toolbar(screen).getBackground()).getColor());
        assertEquals(primary, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        // The text colours of the toolbar's theme (a dark overlay): active and inactive.
        TypedArray theme = new ContextThemeWrapper(screen, R.style.ToolbarTheme).obtainStyledAttributes(
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        int active = theme.getColor(0, 0);
        int inactive = theme.getColor(1, 0);
        // The colours must differ, or the play and repeat checks could not tell them apart; a red
        // channel of 255 also rules out the unresolved default 0.
        assertTrue(active != inactive && Color.red(active) == 255);
        assertEquals(active, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(active, ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
        // PorterDuffColorFilter equality compares colour and mode, so the play icon must be tinted
        // with exactly the active colour in SRC_IN.
        assertEquals(new PorterDuffColorFilter(active, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(inactive, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    private static Toolbar toolbar(android.app.Activity activity) {
        return activity.findViewById(R.id.toolbar);
    }

    private static CharSequence text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    private static void assertUp(AppCompatActivity activity, boolean up) {
        // True only when the DISPLAY_HOME_AS_UP bit is set in the display options.
        assertEquals(up, (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    /** Taps the toolbar's navigation (Home) button when it shows, else sends Home as the menu item. */
    private static void pressHome(android.app.Activity activity) {
        Toolbar toolbar = toolbar(activity);
        // The first ImageButton child is taken as the navigation button. A toolbar without one
        // still gets Home through the menu path, so the orphan's Home press is tested too.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
        shadowOf(activity).clickMenuItem(android.R.id.home);
    }
}

/*
 * Covers smaller parts of the app, one test each: store links opened by Market113657 and
 * Market123319, InterstitialHelperBase through a test subclass, its static state receiver,
 * AspectRatioImageView measurement, GlideConfiguration and AndromoPreferencesFragment.
 * InterstitialHelperBase keeps its receiver and awaited item in static fields, so reset() clears
 * them before every test. storeLinks overrides the static Build.MANUFACTURER, so restore() puts
 * the saved value back after every test.
 */
package com.meldetec.doaqunutoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Store links, the interstitial helper, AspectRatioImageView, the Glide module, the preferences fragment. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is created, so restore() can undo the manufacturer override
     * in storeLinks.
     */
    private final String manufacturer = Build.MANUFACTURER;

    /** An ad network's helper as its caller hands it in: the state and whether it shows are set by the test. */
    static class Helper extends InterstitialHelperBase {
        /**
         * Returned by getState. Tests set it before show, and tryShow replaces it with
         * stateAfterShow.
         */
        int state;
        int stateAfterShow;
        /**
         * The answer tryShow gives.
         */
        boolean shows;

        /**
         * Ready and loaded are always true, so show's outcome depends only on getState and
         * tryShow.
         */
        @Override protected boolean isReady(Activity activity) { return true; }
        @Override protected boolean isLoaded() { return true; }
        @Override protected int getState() { return state; }

        @Override
        protected boolean tryShow(Activity activity) {
            state = stateAfterShow;
            return shows;
        }
    }

    @Before
    public void reset() {
        // The receiver field must be cleared so that registerReceiver in a later test registers
        // again instead of treating itself as done.
        ReflectionHelpers.setStaticField(InterstitialHelperBase.class, "audioStateReceiver", null);
        InterstitialHelperBase.awaitingItem = false;
        InterstitialHelperBase.currentItem = null;
    }

    @After
    public void restore() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }

    /**
     * Each runIntent starts one view activity, and getNextStartedActivity removes it from the
     * queue, so every assertion sees only the start just made.
     */
    @Test
    public void storeLinks() {
        // A Play device with a market app: market://<sublink>.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view("market://details?id=com.meldetec.doaqunutoffline"), resolver());
        new Market113657().runIntent(app);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.meldetec.doaqunutoffline"), opened.getData());
        // The link is opened from the application context, so the intent carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // No market app for the developer page: the web link.
        new Market123319().runIntent(app);
        assertEquals(Uri.parse("http://play.google.com/store/apps/developer?id=Meldetec"), shadowOf(app).getNextStartedActivity().getData());

        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view("amzn://apps/com.meldetec.doaqunutoffline"), resolver());
        new Market113657().runIntent(app);
        assertEquals(Uri.parse("amzn://apps/com.meldetec.doaqunutoffline"), shadowOf(app).getNextStartedActivity().getData());
        // A sublink without an id on an Amazon device: nothing opens, a toast says so.
        new Market113657().runIntent(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                Resources real = app.getResources();
                // A Resources object over the real assets, metrics and configuration. Only the
                // Market113657_sublink string is replaced.
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.Market113657_sublink ? "search?q=qunut" : super.getString(id);
                    }
                };
            }
        });
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void interstitialRunsThePendingActionOnceOnEveryPath() {
        // {state before show, state after tryShow, tryShow's answer, show's answer, runs at show}
        int[][] paths = {
                {InterstitialState.IDLE, InterstitialState.SHOWING, 1, 0, 1},   // idle: runs at once, no ad
                {InterstitialState.CLOSED, InterstitialState.CLOSED, 0, 0, 1},  // refused
                {InterstitialState.CLOSED, InterstitialState.FAILED, 1, 0, 1},  // failed
                {InterstitialState.CLOSED, InterstitialState.SHOWING, 1, 1, 0}, // showing, then dismissed or closed
        };
        // On every path the action runs exactly once in total. dismiss before and after onClosed
        // adds no further run.
        for (int[] path : paths) {
            Helper helper = new Helper();
            // A one-element array, because the lambda may only capture an effectively final
            // variable.
            int[] runs = new int[1];
            helper.state = path[0];
            helper.stateAfterShow = path[1];
            helper.shows = path[2] == 1;
            // A null activity is enough, because Helper never uses it.
            boolean shown = helper.show(null, () -> runs[0]++);
            assertEquals(path[3] == 1, shown);
            // an ad is on screen only when show says so
            assertEquals(shown, helper.state == InterstitialState.SHOWING);
            assertEquals(path[4], runs[0]);
            helper.dismiss();
            helper.state = InterstitialState.CLOSED;
            helper.onClosed();
            helper.dismiss();
            assertEquals(1, runs[0]);
        }
        // Closed without a dismiss; and an action not yet run is replaced by the next show's.
        Helper helper = new Helper();
        int[] runs = new int[2];
        helper.state = helper.stateAfterShow = InterstitialState.SHOWING;
        helper.shows = true;
        // The second show replaces the pending action of the first. onClosed then runs only the
        // second, and the first never runs.
        helper.show(null, () -> runs[0]++);
        helper.show(null, () -> runs[1]++);
        helper.state = InterstitialState.CLOSED;
        helper.onClosed();
        assertEquals(0, runs[0]);
        assertEquals(1, runs[1]);
    }

    /**
     * Registering twice leaves one receiver. A pause is recorded only while awaitingItem is set,
     * Playing is ignored, and the first Paused item wins because recording it clears awaitingItem.
     */
    @Test
    public void receiverRecordsTheItemOfTheFirstPauseItAwaits() {
        InterstitialHelperBase.registerReceiver(app);
        InterstitialHelperBase.registerReceiver(app);
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        AudioItem first = item("a.wav");
        // awaitingItem is still false here, so this pause is not recorded.
        state("Paused", first);
        assertNull(InterstitialHelperBase.currentItem);

        InterstitialHelperBase.awaitingItem = true;
        state("Playing", first);
        assertNull(InterstitialHelperBase.currentItem);
        state("Paused", first);
        state("Paused", item("b.wav"));
        assertEquals("a.wav", InterstitialHelperBase.currentItem.uri);
        assertFalse(InterstitialHelperBase.awaitingItem);
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawable() {
        // {scaleBy, width spec, height spec, expected width, expected height}; the drawable is 100x50.
        Object[][] cases = {
                {"width", View.MeasureSpec.EXACTLY, View.MeasureSpec.UNSPECIFIED, 200, 100},
                {"height", View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.EXACTLY, 400, 200},
                {"width|height", View.MeasureSpec.AT_MOST, View.MeasureSpec.AT_MOST, 200, 100},
        };
        // With the 100x50 drawable, each case works out as follows. Width EXACTLY 200 scales the
        // height to 100. Height EXACTLY 200 scales the width to 400. Width and height both AT_MOST
        // 200 fit the image to 200x100.
        for (Object[] c : cases) {
            AspectRatioImageView view = imageView(Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.scaleBy, (String) c[0]).build());
            view.measure(View.MeasureSpec.makeMeasureSpec(200, (Integer) c[1]), View.MeasureSpec.makeMeasureSpec(200, (Integer) c[2]));
            assertEquals(c[0] + " width", c[3], view.getMeasuredWidth());
            assertEquals(c[0] + " height", c[4], view.getMeasuredHeight());
        }
        // Within a share of an ancestor two levels up: half of its 400x120 gives 200x60, so 120x60.
        AspectRatioImageView view = imageView(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.scaleBy, "width|height").addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.5").build());
        FrameLayout ancestor = new FrameLayout(app);
        // The id matches parentId "@id/recycler". The ancestor's 400x120 size comes only from
        // these layout params, since it is never measured here.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 120));
        FrameLayout parent = new FrameLayout(app);
        ancestor.addView(parent);
        parent.addView(view);
        // The 480x800 AT_MOST limits are larger than the ancestor share. So the 200x60 share
        // bounds the image, and height 60 at a 2:1 ratio gives width 120.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        assertEquals(120, view.getMeasuredWidth());
        assertEquals(60, view.getMeasuredHeight());
    }

    @Test
    public void glideModulePrefersArgb8888() {
        GlideBuilder builder = new GlideBuilder(app);
        new GlideConfiguration().applyOptions(app, builder);
        // decodeFormat is a private field of GlideBuilder, so it is read by reflection.
        assertSame(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(builder, "decodeFormat"));
    }

    @Test
    public void preferencesFragmentAttachesToAnActivity() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow adds the fragment at once, so isAdded can be checked without idling the
        // looper.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "prefs").commitNow();
        assertTrue(fragment.isAdded());
    }

    private AspectRatioImageView imageView(android.util.AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        // The 100x50 intrinsic size gives every measurement case a 2:1 ratio.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static AudioItem item(String uri) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        return builder.build();
    }

    private void state(String state, AudioItem item) {
        // This is the state broadcast the interstitial receiver listens for. The state name and
        // the AudioItem travel as extras.
        Intent intent = new Intent("com.meldetec.doaqunutoffline.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.doaqunutoffline.extra.STATE", state);
        intent.putExtra("com.meldetec.doaqunutoffline.extra.CURRENT_ITEM", item);
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast before the caller's next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Intent view(String link) {
        // Builds the same ACTION_VIEW intent that the resolve info is registered for, so the link
        // resolves in the package manager.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * A store activity that makes a registered link resolvable. Its names only need to be present.
     */
    private static ResolveInfo resolver() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.Main";
        return info;
    }
}

/*
 * Tests the playlist's life cycle through Audio160666_PlaylistManager: expanding it from resources
 * on first start, saving it as JSON, loading it again on later starts, and the broadcasts and
 * stored status each step reports. Some tests drive the whole screen, while others call the
 * manager's onHandleIntent directly with load, save or expand intents built here. Playlist itself
 * is checked for its JSON round trip, unequal input arrays, and next/previous navigation in
 * sequential and shuffle order. The static loaded playlist is cleared before each test because it
 * persists across activities.
 */
package com.meldetec.doaqunutoffline;

import static com.meldetec.doaqunutoffline.Audio160666_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the saved playlist file in the app's files directory, written by the manager and by
     * writeFile.
     */
    private static final String FILE = "Audio160666_playlist.json";
    /**
     * Folder the expanded playlist records, which must survive a save and reload unchanged.
     */
    private static final String PATH = "Audio160666/playlist_631373_417767_160666";
    private static final String[] TITLES = {"Doa Qunut 1", "Doa Qunut 2", "Doa Qunut 3"};
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        setLoadedPlaylist(null);
    }

    @Test
    public void firstStartExpandsAndSavesThenLaterStartLoadsTheFile() throws Exception {
        Host host = new Host();
        ActivityController<Audio160666> first = Robolectric.buildActivity(Audio160666.class).setup();
        assertTrue(Playlist.isExpandable(first.get()));
        host.run();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // On first start no file exists, so the order is: not loaded with status NOT_FOUND, then
        // expanded from resources, then saved.
        assertEquals(Arrays.asList(BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED,
                BROADCAST_PLAYLIST_SAVED), actions(sent));
        assertEquals("NOT_FOUND", sent.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals(Arrays.asList(TITLES), rowTitles(first.get()));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        Playlist expanded = getLoadedPlaylist();
        assertEquals(PATH, expanded.folder);

        // The app goes away; a later start in a new process finds the saved file.
        first.pause().stop().destroy();
        host.run();
        // Clearing the static playlist plays the part of the new process. Without it the later
        // start could use the object still in memory instead of reading the file.
        setLoadedPlaylist(null);
        shadowOf(app).clearBroadcastIntents();
        Audio160666 later = Robolectric.buildActivity(Audio160666.class).setup().get();
        host.run();

        assertEquals(BROADCAST_PLAYLIST_LOADED, shadowOf(app).getBroadcastIntents().get(0).getAction());
        // A start that loads from the file must not expand again.
        assertFalse(actions(shadowOf(app).getBroadcastIntents()).contains(BROADCAST_PLAYLIST_EXPANDED));
        assertEquals(Arrays.asList(TITLES), rowTitles(later));
        // Compared with isSameAs rather than by reference, since the loaded playlist comes from
        // the file.
        assertTrue(getLoadedPlaylist().isSameAs(expanded));
        assertEquals(PATH, getLoadedPlaylist().folder);
    }

    @Test
    public void refreshShowsSpinnerUntilExpandedAndRowsAnswerTapAndLongPress() throws Exception {
        Host host = new Host();
        Audio160666 screen = Robolectric.buildActivity(Audio160666.class).setup().get();
        host.run();
        shadowOf(app).clearBroadcastIntents();

        // Refresh sets an action view (the spinner) while expansion runs, and it is removed once
        // host has run and the expanded broadcast has gone out.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNull(refresh.getActionView());
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, shadowOf(app).getBroadcastIntents().get(0).getAction());

        RecyclerView list = screen.findViewById(R.id.recycler);
        // After a tap and a fresh layout, only the tapped row is activated.
        list.getChildAt(1).performClick();
        host.run();
        layout(screen);
        assertTrue(list.getChildAt(1).isActivated());
        assertFalse(list.getChildAt(0).isActivated());

        // A long press is consumed and opens a dialog titled with that row's track.
        assertTrue(list.getChildAt(2).performLongClick());
        assertEquals(TITLES[2], shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void onStopSavesAndOnRestartLoadsOrExpandsByStatus() {
        Host host = new Host();
        ActivityController<Audio160666> screen = Robolectric.buildActivity(Audio160666.class).setup();
        host.run();
        // Stopping the screen under an ordinary status queues a save of the playlist.
        screen.pause().stop();
        assertEquals(ACTION_SAVE, shadowOf(app).peekNextStartedService().getAction());
        host.run();
        // Restarting queues a load whose maximum file age is 86400000 ms, which is 24 hours.
        screen.restart();
        Intent load = shadowOf(app).peekNextStartedService();
        assertEquals(ACTION_LOAD, load.getAction());
        assertEquals(86400000L, load.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0));
        host.run();

        screen.resume();
        // While the status is EXPANDING, stopping starts no service, so no save is queued in the
        // middle of an expansion.
        status(PlaylistStatus.EXPANDING);
        screen.pause().stop();
        assertNull(shadowOf(app).peekNextStartedService());
        // With status EXPANDED, a restart expands again instead of loading.
        status(PlaylistStatus.EXPANDED);
        screen.restart();
        assertEquals(ACTION_EXPAND, shadowOf(app).peekNextStartedService().getAction());
    }

    @Test
    public void staleOrFutureFileIsNotLoaded() throws Exception {
        // 25 hours is past the 24-hour maximum age. An age of minus one hour puts savedAtMillis an
        // hour in the future, which is also reported as STALE.
        for (long age : new long[]{25 * 3600_000L, -3600_000L}) {
            writeFile(sample(), System.currentTimeMillis() - age);
            Audio160666_PlaylistManager manager = manager();
            shadowOf(app).clearBroadcastIntents();
            manager.onHandleIntent(load());
            Intent answer = shadowOf(app).getBroadcastIntents().get(0);
            assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, answer.getAction());
            assertEquals("STALE", answer.getStringExtra(EXTRA_STATUS));
            assertNull(getLoadedPlaylist());
        }
    }

    @Test
    public void cancelStopsLoadAndExpandUnderWay() throws Exception {
        writeFile(sample(), System.currentTimeMillis());
        Playlist seed = new Playlist.Builder(PATH, "t").build();
        // A seed playlist is set so the test can check that a cancelled expand leaves it in place.
        setLoadedPlaylist(seed);
        Audio160666_PlaylistManager manager = manager();
        // Cancel is delivered through onStartCommand before either onHandleIntent call, and both
        // of the later requests then report cancellation.
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);

        manager.onHandleIntent(load());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
        // An expand request carries the resource ids of the four parallel track arrays.
        Intent expand = new Intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio160666_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio160666_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio160666_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio160666_track_types);
        manager.onHandleIntent(expand);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
        assertSame(seed, getLoadedPlaylist());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Each cancelled request broadcasts BROADCAST_ERROR, the second one with status
        // CANCELLED_EXPANDING.
        assertEquals(Arrays.asList(BROADCAST_ERROR, BROADCAST_ERROR), actions(sent));
        assertEquals("CANCELLED_EXPANDING", sent.get(1).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void saveThatCannotWriteReportsErrorSaving() throws Exception {
        // A directory created at the file's path makes the save's write fail.
        assertTrue(new File(app.getFilesDir(), FILE).mkdirs());
        setLoadedPlaylist(sample());
        manager().onHandleIntent(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, FILE));
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(app));
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(BROADCAST_ERROR, sent.getAction());
        assertEquals("ERROR_SAVING", sent.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void unequalArraysLeaveNoItems() {
        // Two files but only one title: the builder keeps no items at all rather than pairing
        // them, so next has nowhere to go.
        Playlist p = new Playlist.Builder(PATH, "t").setTracks(new String[]{"a.mp3", "b.mp3"},
                new String[]{"A"}, new String[]{"", ""}, new String[]{"AUDIO_FILE", "AUDIO_FILE"}).build();
        assertEquals(0, p.getCount());
        assertFalse(p.next(Playlist.ChangeReason.MANUAL));
    }

    @Test
    public void jsonRoundTripKeepsItemsIdentityAndFolder() throws Exception {
        Playlist original = sample();
        // Shuffle order and a current index are set first so that the round trip has to carry
        // them. savedAt 0 leaves the written file as it is.
        original.shuffle();
        original.setCurrentIndex(2);
        writeFile(original, 0);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        Playlist copy = new Playlist(file, app);

        assertEquals(original.items, copy.items);
        // A null artist must come back as null.
        assertNull(copy.items.get(0).artist);
        assertEquals(AudioItem.Type.LIVE_STREAM, copy.items.get(2).type);
        assertTrue(copy.isSameAs(original));
        assertEquals(PATH, copy.folder);
        assertEquals(original.shuffleOrder, copy.shuffleOrder);
        assertEquals(2, copy.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousWrapAndFollowShuffleOrder() {
        Playlist p = sample();
        // Next on a fresh list lands on index 0, previous from 0 wraps to the last index 2, and
        // next from 2 wraps back to 0.
        assertTrue(p.next(Playlist.ChangeReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.ChangeReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        // shuffle() builds a permutation of all indices, which is checked by sorting it.
        p.shuffle();
        List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
        sorted.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), sorted);

        // Values in the order are track indices, and moves follow their positions in it. With
        // order 2,0,1, next from 0 goes to 1, next from 1 goes to 2, and previous from 2 returns
        // to 1.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentIndex(0);
        p.next(Playlist.ChangeReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        p.next(Playlist.ChangeReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());
    }

    /**
     * Three tracks, the third a LIVE_STREAM. Artist is never set, so it stays null.
     */
    private static Playlist sample() {
        return new Playlist.Builder(PATH, "Doa").setTracks(new String[]{"a.mp3", "b.mp3", "http://x/live"},
                new String[]{"A", "B", "C"}, new String[]{"one", "two", "three"},
                new String[]{"AUDIO_FILE", "AUDIO_FILE", "LIVE_STREAM"}).build();
    }

    /**
     * Writes the playlist as PlaylistFile does. Unless savedAt is 0, it then rewrites
     * savedAtMillis in the JSON so that tests control the file's age.
     */
    private void writeFile(Playlist playlist, long savedAt) throws Exception {
        File file = new File(app.getFilesDir(), FILE);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
        if (savedAt != 0) {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            Files.write(file.toPath(), json.put("savedAtMillis", savedAt).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Writes the manager's status straight into its preferences. It uses commit rather than apply
     * so the value is stored before the next step reads it.
     */
    private void status(PlaylistStatus status) {
        app.getSharedPreferences(PREFS_FILENAME, 0).edit().putString(PREFS_STATUS, status.name()).commit();
    }

    /**
     * A created but not started IntentService, so onHandleIntent can be called directly on the
     * test thread.
     */
    private Audio160666_PlaylistManager manager() {
        return Robolectric.buildIntentService(Audio160666_PlaylistManager.class).create().get();
    }

    private static Intent load() {
        return new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, FILE);
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Measures and lays out at 480x800 so the RecyclerView has created its child rows before they
     * are read.
     */
    private static void layout(Audio160666 screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /**
     * Collects the titles of the rows that have been laid out, in display order.
     */
    private static List<String> rowTitles(Audio160666 screen) {
        layout(screen);
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }
}

/*
 * Drives the playlist screen and its AudioService under Robolectric, checking playback state, the
 * visible controls, repeat and shuffle behaviour, Share text and error display. Each test starts
 * from an activity built by start(). Every helper that acts on the screen (tap, click, select,
 * idleFor) ends with host.run(), so the work it queued has run before the next assertion reads the
 * service or the views. Time moves only through idleFor, which advances the main looper clock.
 * endOfTrack advances it past Host.TRACK_MS so the shadow track completes. The static playlist and
 * interstitial fields are reset before each test because they outlive a single activity.
 */
package com.meldetec.doaqunutoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/** Playing the playlist: the screen's controls, the service's rules, shuffle, repeat and Share. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    /**
     * Kept so a test can take the activity through pause, stop and destroy, as
     * theModesAreKeptAcrossARestart does.
     */
    private ActivityController<Audio160666> controller;
    private Audio160666 a;
    /**
     * Obtained from host after setup and a run, and asserted on directly alongside the views.
     */
    private AudioService service;

    @Before
    public void launch() {
        // The loaded playlist is static, so clearing it makes each test build its own list instead
        // of reusing one left by an earlier test in the same JVM.
        Audio160666_PlaylistManager.setLoadedPlaylist(null);
        // The interstitial fields are static too, and resetting them keeps one test's receiver
        // state from reaching the next.
        InterstitialHelperBase.awaitingItem = false;
        InterstitialHelperBase.currentItem = null;
        start();
    }

    @After
    public void release() {
        // Runs after every test, including those that never registered the receiver.
        InterstitialHelperBase.unregisterReceiver(host.app);
    }

    /**
     * Builds and sets up the activity, lets host run so the work started during creation
     * completes, then takes the service. theModesAreKeptAcrossARestart calls it a second time to
     * simulate a new launch.
     */
    private void start() {
        host = new Host();
        controller = Robolectric.buildActivity(Audio160666.class).setup();
        a = controller.get();
        host.run();
        service = host.service(AudioService.class);
    }

    @Test
    public void tapPlaysTheRowAndTheControlsActThroughTheService() {
        // With awaitingItem set and the receiver registered, the track that is paused later is
        // expected to appear in InterstitialHelperBase.currentItem.
        InterstitialHelperBase.awaitingItem = true;
        InterstitialHelperBase.registerReceiver(host.app);
        tap(1);
        assertEquals("Doa Qunut 2", text(R.id.track_title));
        assertTrue(service.isPlaying());
        assertShowsPause(true);
        assertEquals("0:03", text(R.id.time_total));
        // Advancing 1100 ms moves playback past one second, so the current time reads 0:01.
        idleFor(1100);
        assertEquals("0:01", text(R.id.time_current));
        SeekBar bar = a.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, so the seek reaches the
        // service: progress 2000 becomes position 2000 ms and shows as 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.run();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertShowsPause(false);
        assertEquals("Doa Qunut 2", InterstitialHelperBase.currentItem.title);
        // By 600 ms into the pause the current-time label is hidden, and moving on with next must
        // make it visible again.
        idleFor(600);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Doa Qunut 3", text(R.id.track_title));
        assertTrue(service.isPlaying());
        assertShowsPause(true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());

        idleFor(1100);
        // Stop comes from the options menu rather than a button, and it resets the seek bar and
        // the time label to zero as well as stopping the service.
        select(R.id.stop);
        assertTrue(service.isStopped());
        assertShowsPause(false);
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // Repeat is off here: the first end advances from row 1 to row 2, and ending the last row
        // stops playback instead of wrapping.
        tap(1);
        endOfTrack();
        assertEquals("Doa Qunut 3", text(R.id.track_title));
        endOfTrack();
        assertTrue(service.isStopped());
        assertShowsPause(false);

        // Each click cycles the repeat mode from off to current song, then all songs, then off
        // again, and each step is announced by a toast.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        tap(1);
        endOfTrack();
        assertTrue(service.isPlaying());
        assertEquals("Doa Qunut 2", service.getNowPlayingText());
        // Under repeat-current the same track restarts, so its position is back under one second.
        assertTrue(service.getPosition() < 1000);

        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // With repeat-all, ending the last row (index 2) wraps to the first title.
        tap(2);
        endOfTrack();
        assertTrue(service.isPlaying());
        assertEquals("Doa Qunut 1", text(R.id.track_title));

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void shufflingPlaysInTheShuffleOrder() {
        select(R.id.shuffle_mode_on);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        Playlist list = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        // The random order is replaced with a known one so the path can be traced. The order 2,0,1
        // means row 0 follows row 2, row 1 follows row 0, and row 1 is last.
        list.shuffleOrder.clear();
        list.shuffleOrder.addAll(Arrays.asList(2, 0, 1));

        // Starting at row 2 (Doa Qunut 3), the end moves to row 0. Prev goes back to row 2, and
        // two nexts reach row 1, whose end stops playback because it is last in the order and
        // repeat is off.
        tap(2);
        endOfTrack();
        assertEquals("Doa Qunut 1", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Doa Qunut 3", text(R.id.track_title));
        click(R.id.next);
        click(R.id.next);
        assertEquals("Doa Qunut 2", text(R.id.track_title));
        endOfTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void whileTheServicePlaysAnotherListNextAndPreviousMoveTheSelectionAndShareTellsWhatPlays() {
        // With nothing playing, Share sends the generic app line.
        assertEquals("Listening to Doa Qunut Offline", share());

        // A one-item LIVE_STREAM list is set directly on the service and started through the
        // service's play action, bypassing the screen.
        Playlist other = new Playlist.Builder("other", "Other").setTracks(new String[]{"http://127.0.0.1/live.mp3"},
                new String[]{"Radio"}, new String[]{""}, new String[]{"LIVE_STREAM"}).build();
        service.setPlaylist(other);
        a.startService(new Intent(service.getPlayAction(), null, a, AudioService.class));
        host.run();
        assertTrue(service.isPlaying());
        // The screen still shows Play because the list that is playing is not the one on screen.
        assertShowsPause(false);
        assertEquals("Listening to Radio http://127.0.0.1/live.mp3", share());

        // While another list plays, next and prev only move the screen's selection: the service
        // keeps the other playlist and its title. The selection ends on Doa Qunut 2, which Share
        // names once the service is stopped.
        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertSame(other, service.getPlaylist());
        assertEquals("Radio", service.getNowPlayingText());
        select(R.id.stop);
        assertEquals("Listening to Doa Qunut 2", share());

        // Play then puts the screen's list back into the service and starts the selected row.
        click(R.id.play);
        assertNotSame(other, service.getPlaylist());
        assertEquals("Doa Qunut 2", text(R.id.track_title));
        assertShowsPause(true);
    }

    @Test
    public void theModesAreKeptAcrossARestart() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The repeat mode is stored by its enum name under REPEAT_MODE, read here straight from
        // the preferences file.
        select(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", a.getSharedPreferences("com.meldetec.doaqunutoffline.AudioActivity", 0)
                .getString("REPEAT_MODE", null));

        // The activity is destroyed and the static playlist cleared before start(), so on the
        // second launch the modes can only come from stored preferences.
        controller.pause().stop().destroy();
        host.run();
        Audio160666_PlaylistManager.setLoadedPlaylist(null);
        start();

        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // The indicator toggles, so one click from SHUFFLE returns to SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void aTrackThatFailsToPlayShowsTheError() {
        // Every source gets shadow media info of Host.TRACK_MS length, and only the bad URL's info
        // also schedules an error 500 ms into playback.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, 0);
        broken.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource("http://127.0.0.1/bad.mp3"))
                ? broken : new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, 0));
        // Row 0 fails as soon as it is tapped. Row 1 starts playing and fails later, when the
        // scheduled error fires.
        service.getPlaylist().items.get(0).uri = "missing.wav";
        service.getPlaylist().items.get(1).uri = "http://127.0.0.1/bad.mp3";

        tap(0);
        assertTrue(text(R.id.track_title).startsWith("Unable to play Doa Qunut 1"));
        assertTrue(service.isStopped());
        assertShowsPause(false);
        // errorCount is 1 after each of the two failures, so it does not add up across tracks.
        assertEquals(1, service.errorCount);

        tap(1);
        assertTrue(service.isPlaying());
        // 600 ms passes the error scheduled at 500 ms.
        idleFor(600);
        assertEquals("Unable to play Doa Qunut 2: MediaPlayer error 1 (-1004)", text(R.id.track_title));
        assertTrue(service.isStopped());
        assertEquals(1, service.errorCount);
    }

    /**
     * The decor view is measured and laid out at 480x800 first, because
     * findViewHolderForAdapterPosition finds holders only for rows that have been laid out;
     * without this the lookup returns null.
     */
    private void tap(int row) {
        RecyclerView list = a.findViewById(R.id.recycler);
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.run();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.run();
    }

    /**
     * Builds a throwaway Menu from a PopupMenu and fills it through the activity's own create and
     * prepare callbacks, so checked states reflect the current modes.
     */
    private Menu menu() {
        Menu menu = new PopupMenu(a, a.findViewById(R.id.play)).getMenu();
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Passes an item from a fresh menu straight to onOptionsItemSelected, so no toolbar is
     * involved.
     */
    private void select(int id) {
        a.onOptionsItemSelected(menu().findItem(id));
        host.run();
    }

    /**
     * Returns the EXTRA_TEXT of the activity started by Share, after asserting that it is an
     * ACTION_SEND intent.
     */
    private String share() {
        select(R.id.share);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Goes 100 ms past the track length so that completion has been reached.
     */
    private void endOfTrack() {
        idleFor(Host.TRACK_MS + 100);
    }

    /**
     * Advances the main looper's clock, running the delayed tasks due in that span, then lets host
     * run.
     */
    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    /**
     * Play and Pause swap places rather than both showing: the hidden one is GONE, not INVISIBLE.
     */
    private void assertShowsPause(boolean pause) {
        assertEquals(pause ? View.VISIBLE : View.GONE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(pause ? View.GONE : View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}

/*
 * Tests the track-info action: a long press on a playlist row opens a context menu, and picking
 * its group-6 entry shows a wait dialog and then an info dialog. Before each test the loaded
 * playlist is cleared, the screen is built, and the playlist it loaded is kept in list, so tests
 * can edit items in place before picking. Tags are added to Robolectric's metadata retriever for
 * an asset's descriptor range, and a local HTTP server stands in for a stream's status page. After
 * each pick, host.idle() is called before the dialog is read. info() prepares the shown dialog
 * again so a reused dialog reflects the latest pick.
 */
package com.meldetec.doaqunutoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Track info (context menu group 6): the wait dialog, then the info dialog from tags or the stream's status page. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private Audio160666 a;
    private Playlist list;

    @Before
    public void start() {
        // Cleared before the activity is built and read back after setup, so list is the playlist
        // this screen loaded.
        Audio160666_PlaylistManager.setLoadedPlaylist(null);
        host = new Host();
        a = Robolectric.buildActivity(Audio160666.class).setup().get();
        host.run();
        list = Audio160666_PlaylistManager.getLoadedPlaylist();
    }

    @Test
    public void showsTheTagsOfTheTrack() {
        // The tags must be registered before the pick, while the wait dialog is still showing,
        // because they are read only when the info is fetched.
        tag(1);
        pick(a, 1, 6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tag title", text(info, R.id.title_text));
        assertEquals("Imam", text(info, R.id.artist_text));
        assertEquals("1990", text(info, R.id.year_text));
        assertEquals("Second recitation", text(info, R.id.description_text));
        // No album tag and no stream, so these sections stay hidden.
        assertHidden(info, R.id.album_heading, R.id.album_line, R.id.album_text, R.id.shoutcast_text);
    }

    @Test
    public void emptyFieldsAreHiddenAndShownAgainWhenTheDialogIsReused() {
        tag(1);
        // Row 0 has no tags, so the title falls back to the playlist's "Doa Qunut 1" and the
        // artist and year rows are hidden.
        pick(a, 0, 6);
        host.idle();
        Dialog info = info();
        assertEquals("Doa Qunut 1", text(info, R.id.title_text));
        assertHidden(info, R.id.artist_heading, R.id.artist_line, R.id.artist_text,
                R.id.year_heading, R.id.year_line, R.id.year_text);
        ((android.support.v7.app.AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        pick(a, 1, 6);
        host.idle();
        assertSame(info, info());
        assertTrue(info.isShowing());
        assertEquals("Tag title", text(info, R.id.title_text));
        assertVisibility(View.VISIBLE, info, R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.year_text);
        assertHidden(info, R.id.album_heading, R.id.album_text);
    }

    @Test
    public void assetThatCannotBeOpenedShowsThePlaylistEntry() {
        // The asset cannot be opened, so the dialog shows the playlist entry's own title and
        // description and hides the tag-only fields.
        list.getItem(2).uri = "missing.wav";
        pick(a, 2, 6);
        host.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Doa Qunut 3", text(info, R.id.title_text));
        assertEquals("Third recitation", text(info, R.id.description_text));
        assertHidden(info, R.id.artist_text, R.id.album_text, R.id.year_text);
    }

    @Test
    public void cancellingTheWaitCancelsTheFetch() {
        tag(1);
        List<Runnable> background = new ArrayList<>();
        // The background work is collected instead of run, so the wait dialog can be cancelled
        // before the fetch finishes; running it afterwards must not show an info dialog, and the
        // latest dialog stays the closed wait dialog.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        pick(a, 1, 6);
        Dialog wait = ShadowDialog.getLatestDialog();
        wait.cancel();
        host.idle();
        for (Runnable r : background) {
            r.run();
        }
        host.idle();
        assertSame(wait, ShadowDialog.getLatestDialog());
        assertFalse(wait.isShowing());
    }

    @Test
    public void liveStreamShowsItsStatusPageAndABadPageIsNotFetchedAgain() throws Exception {
        // Held in an array so the handler sees a later swap. The numbers 3, 10, 100, 2 and 128
        // come back as listeners, peak, maximum, unique and bitrate, and the song keeps its comma.
        String[] page = {"<html><body>3,1,10,100,2,128,Song, Title</body></html>"};
        int[] hits = {0};
        // Port 0 makes the system choose a free port on loopback, and the test reads that port
        // back when it builds the stream URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits[0]++;
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            AudioItem item = list.getItem(0);
            item.type = AudioItem.Type.LIVE_STREAM;
            // Only /7.html is served on this host and port, so hits counts every request for the
            // status page.
            item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
            String nl = System.getProperty("line.separator");
            pick(a, 0, 6);
            host.idle();
            Dialog info = info();
            // The stream's title is the playlist title, a blank line, then the song, joined with
            // the platform line separator.
            assertEquals("Doa Qunut 1" + nl + nl + "Song, Title", text(info, R.id.title_text));
            assertEquals("Stream is online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 10" + nl
                    + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));

            page[0] = "<html><body>Not a status page</body></html>";
            // The bad page is requested by the first of the two picks only: one good fetch plus
            // one bad fetch gives two hits, and the second pick adds none.
            for (int i = 0; i < 2; i++) {
                pick(a, 0, 6);
                host.idle();
                assertSame(info, info());
                assertTrue(info.isShowing());
                assertEquals("Doa Qunut 1", text(info, R.id.title_text));
                assertHidden(info, R.id.shoutcast_heading, R.id.shoutcast_text);
            }
            assertEquals(2, hits[0]);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /** Long-presses the row and picks its context menu entry of the given group. */
    static void pick(Audio160666 a, int row, int group) {
        // The message names the missing group if no entry matches.
        assertTrue("menu entry of group " + group, pick(menu(a, row), group));
    }

    /** The context menu a long press on the row opens. */
    static AlertDialog menu(Audio160666 a, int row) {
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // getChildAt uses the index among laid-out children, which is the row only while the list
        // shows its first rows.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks the menu's entry of the group; false when it has none. */
    static boolean pick(AlertDialog menu, int group) {
        // The first entry whose group matches is clicked; the ones after it are not checked.
        Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                return true;
            }
        }
        return false;
    }

    /**
     * The latest dialog, prepared as the platform's showDialog does on every show (Robolectric's
     * showDialog prepares a dialog only when it creates it).
     */
    private Dialog info() {
        Dialog d = ShadowDialog.getLatestDialog();
        a.onPrepareDialog(2, d);
        return d;
    }

    /** Gives the row's asset the tags title "Tag title", artist "Imam" and year "1990". */
    private void tag(int row) {
        // The shadow retriever keys tags by this DataSource, so the code only finds them when it
        // opens the same descriptor, offset and length.
        try (AssetFileDescriptor fd = a.getAssets().openFd(list.folder + "/" + list.getItem(row).uri)) {
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Imam");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1990");
        } catch (java.io.IOException e) {
            // A missing asset fails the test here instead of leaving the row untagged.
            throw new AssertionError(e);
        }
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void assertHidden(Dialog d, int... ids) {
        assertVisibility(View.GONE, d, ids);
    }

    private static void assertVisibility(int visibility, Dialog d, int... ids) {
        for (int id : ids) {
            assertEquals(visibility, d.findViewById(id).getVisibility());
        }
    }
}

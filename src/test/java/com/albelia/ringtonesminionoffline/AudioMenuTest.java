package com.albelia.ringtonesminionoffline;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The context-menu and options-menu jobs of one audio screen, Audio325343. */
@RunWith(RobolectricTestRunner.class)
public class AudioMenuTest {
    static final int TRACK_INFO = 6, SHARE = 4;
    /** The SHOUTcast status page served for the test streams; null answers 404. */
    static final AtomicReference<String> statusPage = new AtomicReference<>();
    static HttpServer server;

    private Host host;
    private Audio325343 screen;

    @Before
    public void open() throws Exception {
        startServer();
        host = new Host();
        screen = open(host, Audio325343.class);
    }

    @After
    public void stop() {
        stopServer();
    }

    static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            String page = statusPage.get();
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        statusPage.set("<html><body>12,1,40,100,9,128,Song A</body></html>");
        // Loaders run their background work at once; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void stopServer() {
        server.stop(0);
    }

    static String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    static <T extends Activity> T open(Host host, Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        return activity;
    }

    static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** Long-presses a row: builds its context menu and returns the item of the given group. */
    static MenuItem rowMenuItem(Activity screen, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list(screen).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context item " + group + " on row " + row);
    }

    /** Chooses "Track info" on a row; the progress dialog (3) shows, then the loader finishes. */
    static Dialog trackInfo(Activity screen, int row) {
        // Android prepares a dialog on every show; Robolectric's showDialog only when it creates one.
        screen.removeDialog(2);
        assertTrue(screen.onContextItemSelected(rowMenuItem(screen, row, TRACK_INFO)));
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(screen).getDialogById(3));
        return shadowOf(screen).getDialogById(2);
    }

    /** The text of a row of the track-info dialog, or null when the row is hidden. */
    static String row(Dialog dialog, int textId) {
        TextView text = (TextView) dialog.findViewById(textId);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * Hands the screen a playlist the way it adopts the manager's: the list is stored in the
     * manager's file, and the real manager, run on its LOAD intent, broadcasts PLAYLIST_LOADED.
     */
    static void adopt(Host host, Activity screen, String name, Playlist playlist) throws Exception {
        new Playlist.PlaylistLoader(playlist).save(screen, name + "_playlist.json");
        String prefix = "com.albelia.ringtonesminionoffline.";
        screen.startService(new Intent(prefix + name + ".PlaylistManager.action.LOAD", null, screen,
                Class.forName(prefix + name + "_PlaylistManager"))
                .putExtra(prefix + "PlaylistManager.extra.FILENAME", name + "_playlist.json"));
        host.run();
    }

    /** Row 0: a live stream, row 1: a missing asset, row 2: an asset with artist and album. */
    static Playlist streamPlaylist(String name) {
        Playlist playlist = new Playlist.PlaylistExpander(name + "/playlist_test", "Test").expand(
                new String[]{streamUrl(), "missing.wav", "tone_1.wav"},
                new String[]{"Radio", "Lost", "Tone 1"},
                new String[]{"Live radio", "Gone", "A 540 Hz test tone"},
                new String[]{"stream", "asset", "asset"}).build();
        for (int i : new int[]{0, 2}) {
            playlist.getItem(i).artist = "Ann";
            playlist.getItem(i).album = "Best";
        }
        return playlist;
    }

    @Test
    public void trackInfoShowsTitleAndDescription() {
        Dialog info = trackInfo(screen, 0);
        assertTrue(info.isShowing());
        assertEquals("Tone 1", row(info, R.id.title_text));
        assertEquals("A 540 Hz test tone", row(info, R.id.description_text));
        // The asset has no tags, and empty rows are hidden.
        assertNull(row(info, R.id.artist_text));
        assertNull(row(info, R.id.album_text));
        assertNull(row(info, R.id.year_text));
        assertNull(row(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAStreamAndLoaderErrors() throws Exception {
        adopt(host, screen, "Audio325343", streamPlaylist("Audio325343"));
        assertEquals(3, list(screen).getAdapter().getItemCount());

        String status = row(trackInfo(screen, 0), R.id.shoutcast_text);
        assertTrue(status, status.contains("Status: online"));
        assertTrue(status, status.contains("Current listeners: 12 (9 unique)"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
        assertTrue(row(shadowOf(screen).getDialogById(2), R.id.title_text).endsWith("Song A"));

        // A status page that is not one: the dialog shows the title and description only.
        statusPage.set("<html><body>not a status line</body></html>");
        Dialog info = trackInfo(screen, 0);
        assertEquals("Radio", row(info, R.id.title_text));
        assertEquals("Live radio", row(info, R.id.description_text));
        assertNull(row(info, R.id.shoutcast_text));
        // The failed page is recorded, so it is not requested a second time.
        statusPage.set("<html><body>12,1,40,100,9,128,Song A</body></html>");
        assertNull(row(trackInfo(screen, 0), R.id.shoutcast_text));

        // An asset that cannot be opened: the progress dialog closes with the error toast.
        assertTrue(screen.onContextItemSelected(rowMenuItem(screen, 1, TRACK_INFO)));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsListeningText() throws Exception {
        adopt(host, screen, "Audio325343", streamPlaylist("Audio325343"));
        // A row's share: title, album and artist, and the uri of a remote item.
        assertTrue(screen.onContextItemSelected(rowMenuItem(screen, 0, SHARE)));
        assertEquals("Listening to Radio (Best, Ann) " + streamUrl(), sentText());

        // Options share with nothing playing and no current item: the app's name.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), sentText());
        // While the service plays: its now-playing text.
        list(screen).findViewHolderForAdapterPosition(2).itemView.performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone 1", sentText());
        // Stopped: the list's current item.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone 1 (Best, Ann)", sentText());
    }

    private String sentText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void refreshExpandsThroughTheManager() {
        // The shipped playlists are all assets: no refresh.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));

        // A screen restored for an expandable playlist offers refresh.
        Bundle saved = new Bundle();
        saved.putBoolean("NeedRefreshAction", true);
        saved.putBoolean("PlaylistIsExpandable", true);
        Audio325343 restored = Robolectric.buildActivity(Audio325343.class).setup(saved).get();
        host.run();
        MenuItem refresh = shadowOf(restored).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        restored.getPreferences(0).edit().clear().commit();

        assertTrue(restored.onOptionsItemSelected(refresh));
        assertTrue(restored.getPreferences(0).contains("listIndex"));
        Intent expand = shadowOf(restored).peekNextStartedService();
        assertEquals("com.albelia.ringtonesminionoffline.Audio325343.PlaylistManager.action.EXPAND", expand.getAction());
        assertNotNull(MenuItemCompat.getActionView(refresh));

        host.run();
        Playlist expanded = Audio325343_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        PlaylistAdapter adapter = (PlaylistAdapter) list(restored).getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertTrue(adapter.getItem(0) == expanded.getItem(0));
        assertNull(MenuItemCompat.getActionView(refresh));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Checks each screen's track info dialog: an asset's title and description and, where shown, tags
 * from the metadata retriever; a stream's title and status lines after the stream playlist is
 * adopted; what each screen does when an asset cannot be opened; and that the dialog survives
 * recreation while the list loads. The server, playlists, status page and dialog helpers come from
 * AudioMenuTest. The server is started before and stopped after each test, and DataSource is reset
 * in tearDown.
 */
package com.albelia.ringtonesminionoffline;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static com.albelia.ringtonesminionoffline.AudioMenuTest.TRACK_INFO;
import static com.albelia.ringtonesminionoffline.AudioMenuTest.adopt;
import static com.albelia.ringtonesminionoffline.AudioMenuTest.row;
import static com.albelia.ringtonesminionoffline.AudioMenuTest.rowMenuItem;
import static com.albelia.ringtonesminionoffline.AudioMenuTest.statusPage;
import static com.albelia.ringtonesminionoffline.AudioMenuTest.streamPlaylist;
import static com.albelia.ringtonesminionoffline.AudioMenuTest.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info on the six screens, each through its own callbacks and helper classes: an
 * asset's tags (where the screen shows them), a live stream's status, and an asset that cannot be
 * opened.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoDialogTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        AudioMenuTest.startServer();
        host = new Host();
    }

    @After
    public void tearDown() {
        DataSource.reset();
        AudioMenuTest.stopServer();
    }

    /** Tells the retriever the tags that the screen's first asset holds. */
    private static void tagAsset(String name) throws Exception {
        // Every file descriptor becomes the key "asset@" plus its offset, so tags registered under
        // the asset's start offset are found whichever descriptor the screen opens for it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = RuntimeEnvironment.getApplication().getAssets().openFd(name + "/tone_1.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged Album");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    }

    /** Opens the screen and checks the dialog of its first asset; returns the screen. */
    private <T extends Activity> T assetInfo(Class<T> type, boolean showsTags) throws Exception {
        tagAsset(type.getSimpleName());
        T screen = AudioMenuTest.open(host, type);
        Dialog info = trackInfo(screen, 0);
        assertTrue(info.isShowing());
        assertEquals("Tone 1", row(info, R.id.title_text));
        // The expected description is item 0 of the string array named after the screen, e.g.
        // Audio325326_track_descriptions; without tags the artist, album and year rows must be
        // null, and an asset never has a status row.
        int descriptions = screen.getResources().getIdentifier(type.getSimpleName() + "_track_descriptions", "array", screen.getPackageName());
        assertEquals(screen.getResources().getStringArray(descriptions)[0], row(info, R.id.description_text));
        assertEquals(showsTags ? "Tagged Artist" : null, row(info, R.id.artist_text));
        assertEquals(showsTags ? "Tagged Album" : null, row(info, R.id.album_text));
        assertEquals(showsTags ? "2001" : null, row(info, R.id.year_text));
        assertNull(row(info, R.id.shoutcast_text));
        return screen;
    }

    /** Adopts the stream playlist from the manager and checks the stream's status lines. */
    private void streamInfo(Activity screen) throws Exception {
        String name = screen.getClass().getSimpleName();
        adopt(host, screen, name, streamPlaylist(name));
        Dialog info = trackInfo(screen, 0);
        // Read against a status line like the one audio325326 sets below, 12,1,40,100,9,128,Song
        // A, the fields give 12 current, 9 unique, 40 peak, 100 max and 128 kbps, with Song A
        // under the station title.
        assertEquals("Radio\n\nSong A", row(info, R.id.title_text));
        assertEquals("Status: online\nCurrent listeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                row(info, R.id.shoutcast_text));
        assertEquals("Live radio", row(info, R.id.description_text));
    }

    /** Track info on the missing asset (row 1) after the main looper has run. */
    private static void missingAsset(Activity screen) {
        // Dialog 2 is removed first so whatever getDialogById(2) returns afterwards comes from the
        // missing asset alone; after the looper runs no dialog 3 may remain.
        screen.removeDialog(2);
        assertTrue(screen.onContextItemSelected(rowMenuItem(screen, 1, TRACK_INFO)));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /**
     * Turns the screen while the info of its first asset loads and its manager is still loading
     * the list: the restored screen shows the track's info.
     */
    private void rotateWhileTheListLoads(Class<? extends Activity> type, String managerPrefs) {
        // Track info for row 0 is requested before the manager's preferences are marked LOADING,
        // so the recreated screen finds the list still loading.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        host.run();
        assertTrue(controller.get().onContextItemSelected(rowMenuItem(controller.get(), 0, TRACK_INFO)));
        controller.get().getSharedPreferences(managerPrefs, 0).edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        // Android shows the saved progress dialog again; Robolectric saves no managed dialogs.
        controller.get().showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals("Tone 1", row(shadowOf(controller.get()).getDialogById(2), R.id.title_text));
    }

    @Test
    public void rotationWhileTheListLoads() {
        rotateWhileTheListLoads(Audio325349.class, "com.albelia.ringtonesminionoffline.Audio325349.PlaylistManager");
        rotateWhileTheListLoads(Audio325369.class, "com.exampleapps.ringtonesminionoffline.Audio325369.PlaylistManager");
    }

    @Test
    public void audio325317() throws Exception {
        Audio325317 screen = assetInfo(Audio325317.class, false);
        streamInfo(screen);
        missingAsset(screen);
        // Audio325317 shows no info dialog for the missing asset.
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void audio325326() throws Exception {
        Audio325326 screen = assetInfo(Audio325326.class, true);
        streamInfo(screen);
        missingAsset(screen);
        assertEquals("Lost", row(shadowOf(screen).getDialogById(2), R.id.title_text));
        // A failed status lookup records the stream's url, so it is not asked again.
        statusPage.set(null);
        assertNull(row(trackInfo(screen, 0), R.id.shoutcast_text));
        assertEquals(AudioMenuTest.streamUrl(), screen.lastBadHtml);
        statusPage.set("<html><body>12,1,40,100,9,128,Song A</body></html>");
        assertNull(row(trackInfo(screen, 0), R.id.shoutcast_text));
    }

    @Test
    public void audio325343() throws Exception {
        // Only the asset's tags are checked for Audio325343.
        assetInfo(Audio325343.class, true);
    }

    @Test
    public void audio325349() throws Exception {
        Audio325349 screen = assetInfo(Audio325349.class, true);
        streamInfo(screen);
        missingAsset(screen);
        assertEquals("Lost", row(shadowOf(screen).getDialogById(2), R.id.title_text));
    }

    @Test
    public void audio325359() throws Exception {
        Audio325359 screen = assetInfo(Audio325359.class, true);
        streamInfo(screen);
        missingAsset(screen);
        // Audio325359 reports the missing asset with a toast naming the track.
        assertEquals(screen.getString(R.string.error_reading_track_info, "Lost"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio325369() throws Exception {
        Audio325369 screen = assetInfo(Audio325369.class, true);
        streamInfo(screen);
        missingAsset(screen);
        // Audio325369 shows the missing asset's dialog with Gone as its description.
        assertEquals("Gone", row(shadowOf(screen).getDialogById(2), R.id.description_text));
    }
}

/*
 * Checks Playlist with its expander and loader directly, without the managers. Each of the six
 * screens' arrays builds a list of asset tracks, and a saved list reads back every field and
 * re-saves to identical bytes. advance and previous follow the repeat mode, and shuffle keeps the
 * current item current. The tracks helper builds the expander from the four named arrays, as a
 * screen's onCreate does.
 */
package com.albelia.ringtonesminionoffline;

import android.app.Application;
import android.content.res.AssetFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the playlist managers and screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Maps a screen number and array name to an array id, returning 0 when none exists.
     */
    private int array(String nn, String name) {
        return app.getResources().getIdentifier("Audio3253" + nn + "_track_" + name, "array", app.getPackageName());
    }

    /** A screen's list, built from its arrays as the screen does in onCreate. */
    private Playlist.PlaylistExpander tracks(String nn) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = "Audio3253" + nn + "/playlist_807142_245788_3253" + nn;
        // addTracks returns the expander, so callers can set further fields or call build
        // directly.
        return expander.addTracks(app, array(nn, "files"), array(nn, "titles"), array(nn, "descriptions"), array(nn, "types"));
    }

    private static List<String> uris(Playlist p) {
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < p.size(); i++) {
            uris.add(p.getItem(i).uri);
        }
        return uris;
    }

    @Test
    public void eachScreenBuildsItsListFromUncompressedAssets() throws Exception {
        for (String nn : new String[] {"17", "26", "43", "49", "59", "69"}) {
            // For every screen, isExpandable must be false for its types and files arrays, and
            // every track must be an asset.
            assertFalse(nn, Playlist.isExpandable(app, array(nn, "types"), array(nn, "files")));
            Playlist playlist = tracks(nn).build();
            assertTrue(nn, playlist.size() >= 2);
            assertEquals(app.getResources().getStringArray(array(nn, "titles")).length, playlist.size());
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                assertTrue(nn, item.isAsset());
                assertEquals(app.getResources().getStringArray(array(nn, "titles"))[i], item.title);
                // AssetManager.openFd fails on compressed assets, so a descriptor with non-zero
                // length shows the track is stored uncompressed.
                AssetFileDescriptor fd = app.getAssets().openFd(playlist.folder + "/" + item.uri);
                assertTrue(fd.getLength() > 0);
                fd.close();
            }
        }
    }

    @Test
    public void aSavedListReadsBackEveryField() throws Exception {
        Playlist.PlaylistExpander expander = tracks("43");
        // Every optional field gets a non-default value, so the round trip can show each one
        // surviving.
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.className = "com.albelia.ringtonesminionoffline.Audio325343";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        expander.description = "d";
        expander.author = "a";
        expander.version = "v";
        expander.image = "i";
        Playlist saved = expander.build();
        AudioItem track = saved.getItem(1);
        track.artist = "artist";
        track.album = "album";
        track.year = "2001";
        saved.setCurrentIndex(1);
        // A loader built on a playlist writes it. A loader with no list opens the file, whose
        // lastModified must match the saver's, and then reads it.
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
        saver.save(app, "a.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "a.json");
        assertEquals(saver.lastModified, loader.lastModified);
        Playlist read = loader.read(app);
        assertEquals(saved.id, read.id);
        assertEquals(saved.title, read.title);
        assertEquals("Audio325343", read.folder);
        assertEquals(Arrays.asList("d", "a", "v", "i"), Arrays.asList(read.description, read.author, read.version, read.image));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
        assertEquals(uris(saved), uris(read)); // the shuffled order, not shuffled again
        assertEquals(1, read.getCurrentIndex());
        AudioItem back = read.getCurrentItem();
        assertEquals(Arrays.asList(track.title, "artist", "album", "2001", track.description, track.uri, AudioItem.TrackType.ASSET),
                Arrays.asList(back.title, back.artist, back.album, back.year, back.description, back.uri, back.type));
        // saving the read copy writes the same file: class name, type and build time came back too
        new Playlist.PlaylistLoader(read).save(app, "b.json");
        // Both files must match byte for byte.
        assertArrayEquals(Files.readAllBytes(app.getFileStreamPath("a.json").toPath()),
                Files.readAllBytes(app.getFileStreamPath("b.json").toPath()));
        // The folder name is written into the JSON as a quoted string.
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("a.json").toPath()), "UTF-8").contains("Audio325343\""));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = tracks("17").build(); // three tracks, none current
        // With the default repeat mode and no current item, previous moves to index 0.
        p.previous();
        assertEquals(0, p.getCurrentIndex());

        // Under OFF, previous at 0 stays at 0, and both advance reasons move forward to index 2 of
        // three. At the end both return false and the index stays at 2.
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // Under ONE_TRACK, COMPLETED replays the same track while MANUAL moves on. MANUAL at the
        // last track returns false, and previous at 0 stays at 0.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
        p.setCurrentIndex(0);
        p.previous();
        assertEquals(0, p.getCurrentIndex());

        // ALL_TRACKS wraps around: previous from 0 goes to 2, the last of three tracks, and
        // advance from 2 returns to 0 for either reason.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentItemCurrent() {
        Playlist p = tracks("26").build();
        List<String> order = uris(p);
        p.setCurrentIndex(1);
        AudioItem current = p.getCurrentItem();
        boolean reordered = false;
        // Over twenty shuffles, each must keep the same current object and the same set of uris,
        // and at least one must change the order.
        for (int n = 0; n < 20; n++) {
            p.shuffle();
            assertSame(current, p.getCurrentItem());
            assertEquals(new HashSet<String>(order), new HashSet<String>(uris(p)));
            reordered |= !order.equals(uris(p));
        }
        assertTrue(reordered);

        // With no current item (index -1), shuffle leaves the index at -1.
        Playlist none = tracks("26").build();
        none.shuffle();
        assertEquals(-1, none.getCurrentIndex());
    }
}

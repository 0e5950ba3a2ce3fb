/*
 * Drives the playlist-manager IntentServices with EXPAND, SAVE, LOAD and CANCEL intents built the
 * way the screens build them. Each test checks the broadcasts a run sends, the static playlist
 * each manager holds and the status it stores. A Manager record bundles one screen's number,
 * service class and accessors, because the managers name their static getters and setters
 * differently. Each run clears the recorded broadcasts first, so the list it returns holds only
 * that run's broadcasts. One LOAD is made to block on a named pipe, so CANCEL and the status
 * queries can reach it from another thread while it runs.
 */
package com.albelia.ringtonesminionoffline;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The six playlist managers, driven by intents as the screens drive them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every action name and extra key is built from this package prefix. If the managers' naming
     * changes, every intent here stops matching.
     */
    private static final String P = "com.albelia.ringtonesminionoffline.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** One screen's manager: its number, class, static playlist and stored status. */
    private static class Manager {
        /**
         * The two-digit suffix selects the screen's action names, file name and resource arrays;
         * for example "17" gives Audio325317_playlist.json.
         */
        final String nn;
        final Class<? extends IntentService> type;
        /**
         * set and get reach the manager's static playlist; status reads its stored PlaylistStatus
         * through a context.
         */
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(String nn, Class<? extends IntentService> type, Consumer<Playlist> set, Supplier<Playlist> get,
                Function<ContextWrapper, PlaylistStatus> status) {
            this.nn = nn;
            this.type = type;
            this.set = set;
            this.get = get;
            this.status = status;
        }
    }

    private static final Manager M17 = new Manager("17", Audio325317_PlaylistManager.class,
            Audio325317_PlaylistManager::setPlaylist, Audio325317_PlaylistManager::getPlaylist, Audio325317_PlaylistManager::getStatus);

    /**
     * These three managers share the setCurrentPlaylist/getCurrentPlaylist/readStatus naming,
     * unlike M17.
     */
    private static final Manager M43 = new Manager("43", Audio325343_PlaylistManager.class,
            Audio325343_PlaylistManager::setCurrentPlaylist, Audio325343_PlaylistManager::getCurrentPlaylist, Audio325343_PlaylistManager::readStatus);
    private static final Manager M49 = new Manager("49", Audio325349_PlaylistManager.class,
            Audio325349_PlaylistManager::setCurrentPlaylist, Audio325349_PlaylistManager::getCurrentPlaylist, Audio325349_PlaylistManager::readStatus);
    private static final Manager M69 = new Manager("69", Audio325369_PlaylistManager.class,
            Audio325369_PlaylistManager::setCurrentPlaylist, Audio325369_PlaylistManager::getCurrentPlaylist, Audio325369_PlaylistManager::readStatus);

    private Intent intent(Manager m, String action) {
        // For "43" and LOAD the action is P + "Audio325343.PlaylistManager.action.LOAD". The
        // explicit class targets that manager alone. Every intent carries the same file name, so
        // one manager's SAVE and LOAD share one file.
        Intent i = new Intent(P + "Audio3253" + m.nn + ".PlaylistManager.action." + action, null, app, m.type);
        i.putExtra(EXTRA + "FILENAME", "Audio3253" + m.nn + "_playlist.json");
        return i;
    }

    /** EXPAND from the screen's four arrays, saving afterwards, as the screens send it. */
    private Intent expand(Manager m) {
        Intent i = intent(m, "EXPAND");
        i.putExtra(EXTRA + "FILES_RES_ID", array(m, "files"));
        i.putExtra(EXTRA + "TITLES_RES_ID", array(m, "titles"));
        i.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(m, "descriptions"));
        i.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(m, "types"));
        i.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return i;
    }

    private int array(Manager m, String name) {
        // getIdentifier resolves a name such as "Audio325317_track_files" among the app's array
        // resources and returns 0 when no such array exists.
        return app.getResources().getIdentifier("Audio3253" + m.nn + "_track_" + name, "array", app.getPackageName());
    }

    /** The empty list a screen hands its manager before EXPAND. */
    private Playlist seed(Manager m) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // Key, type and class name are set as the screen sets them. No tracks are added, so EXPAND
        // must fill the list from the arrays named in the intent.
        expander.key = "Audio3253" + m.nn + "/playlist_807142_245788_3253" + m.nn;
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.className = P + "Audio3253" + m.nn;
        Playlist playlist = expander.build();
        // The seed goes into the manager's static slot, where EXPAND looks for it.
        m.set.accept(playlist);
        return playlist;
    }

    /** Runs the manager on the intent; its broadcasts as "NAME" or "NAME STATUS". */
    private List<String> run(Manager m, Intent intent) {
        shadowOf(app).clearBroadcastIntents();
        // create() followed by handleIntent() runs onHandleIntent on this thread, so every
        // broadcast has been recorded by the time it returns.
        Robolectric.buildIntentService(m.type, intent).create().handleIntent();
        return broadcasts(m);
    }

    private List<String> broadcasts(Manager m) {
        List<String> names = new ArrayList<String>();
        String prefix = P + "Audio3253" + m.nn + ".PlaylistManager.broadcast.";
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            String action = b.getAction();
            // Only actions containing PlaylistManager are kept, and this manager's broadcast
            // prefix is stripped. A broadcast ending in ERROR with status ERROR_SAVING reads
            // "ERROR ERROR_SAVING"; broadcasts from other managers keep their full action.
            if (action.contains("PlaylistManager")) {
                String status = b.getStringExtra(EXTRA + "STATUS");
                names.add((action.startsWith(prefix) ? action.substring(prefix.length()) : action) + (status != null ? " " + status : ""));
            }
        }
        return names;
    }

    private static List<String> uris(Playlist p) {
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < p.size(); i++) {
            uris.add(p.getItem(i).uri);
        }
        return uris;
    }

    private static List<String> titles(Playlist p) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < p.size(); i++) {
            titles.add(p.getItem(i).title);
        }
        return titles;
    }

    /** Makes the saved list older by the given hours, as if it had been built that long ago. */
    private void age(Manager m, long hours) throws Exception {
        // getFileStreamPath resolves the same private file that openFileOutput and the manager
        // write.
        File file = app.getFileStreamPath("Audio3253" + m.nn + "_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // buildTime is in milliseconds, so 25 hours subtracts 90,000,000. A negative argument
        // moves the build time into the future.
        json.put("buildTime", json.getLong("buildTime") - TimeUnit.HOURS.toMillis(hours));
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    /** EXPAND+SAVE, then LOAD reads the list back; 25 h later LOAD finds it STALE. */
    private Playlist expandSaveLoadThenStale(Manager m) throws Exception {
        Playlist seed = seed(m);
        // EXPAND with SAVE_AFTER_EXPANDING sends both broadcasts, in this order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(m, expand(m)));
        Playlist expanded = m.get.get();
        // The manager replaces the seed with a new object but keeps the seed's id.
        assertNotSame(seed, expanded);
        assertEquals(seed.id, expanded.id);
        assertEquals(Arrays.asList(app.getResources().getStringArray(array(m, "titles"))), titles(expanded));
        assertEquals(Arrays.asList(app.getResources().getStringArray(array(m, "files"))), uris(expanded));
        assertEquals("Audio3253" + m.nn, expanded.folder);
        assertEquals(PlaylistStatus.SAVED, m.status.apply(app));

        // Clearing the static list ensures that whatever LOAD yields comes from the file alone.
        m.set.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(m, intent(m, "LOAD")));
        Playlist loaded = m.get.get();
        assertEquals(expanded.id, loaded.id);
        assertEquals(titles(expanded), titles(loaded));
        assertEquals(uris(expanded), uris(loaded));
        assertEquals(PlaylistStatus.FRESH, m.status.apply(app));

        // With no MAX_AGE_MILLISECS extra, a list built 25 hours earlier is refused as STALE, and
        // the previously loaded object stays in place.
        age(m, 25);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(m, intent(m, "LOAD")));
        assertSame(loaded, m.get.get());
        assertEquals(PlaylistStatus.STALE, m.status.apply(app));
        return loaded;
    }

    @Test
    public void manager17ExpandsSavesAndLoadsTheSameList() throws Exception {
        Playlist first = expandSaveLoadThenStale(M17);
        // SAVE writes the manager's list with the modes and position the screen gave it
        first.setCurrentIndex(2);
        // Shuffle and repeat modes and the current index are set on the manager's own list, so
        // SAVE writes them.
        first.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        first.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(M17, intent(M17, "SAVE")));
        Audio325317_PlaylistManager.setPlaylist(null);
        // A maximum age of 0 skips the age check, so the list, which is 25 hours old by now, still
        // loads.
        Intent load = intent(M17, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(M17, load));
        Playlist loaded = Audio325317_PlaylistManager.getPlaylist();
        assertEquals(first.id, loaded.id);
        assertEquals(uris(first), uris(loaded));
        // The index and both modes survive the SAVE/LOAD round trip.
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void failedJobsSayWhy() throws Exception {
        // With no list in the manager, SAVE and EXPAND each fail with a plain ERROR. LOAD before
        // any file exists reports NOT_FOUND.
        Audio325317_PlaylistManager.setPlaylist(null);
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(M17, intent(M17, "SAVE")));
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(M17, expand(M17)));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(M17, intent(M17, "LOAD")));
        // An empty file name gives ERROR with ERROR_LOADING, not PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(M17, intent(M17, "LOAD").putExtra(EXTRA + "FILENAME", "")));
        // Mode 0 is MODE_PRIVATE. The file holds text that is not JSON, so LOAD reports
        // PLAYLIST_NOT_LOADED ERROR_LOADING and leaves the static list null.
        FileOutputStream out = app.openFileOutput("Audio325317_playlist.json", 0);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(M17, intent(M17, "LOAD")));
        assertNull(Audio325317_PlaylistManager.getPlaylist());
    }

    @Test
    public void ageCountsFromWhenTheListWasBuilt() throws Exception {
        seed(M17);
        run(M17, expand(M17));
        // Moving the build time an hour into the future does not count as fresh: LOAD still
        // reports STALE. Adding 26 hours afterwards leaves the list 25 hours old.
        age(M17, -1);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(M17, intent(M17, "LOAD")));
        age(M17, 26);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(M17, intent(M17, "LOAD")));
        // A maximum age of 0 loads regardless of age.
        Intent unchecked = intent(M17, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(M17, unchecked));
        // the screen re-saves the loaded list; that does not make it younger
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(M17, intent(M17, "SAVE")));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(M17, intent(M17, "LOAD")));
        // A 26-hour limit exceeds the list's 25 hours (minus 1, then plus 26), so this LOAD
        // succeeds.
        Intent longer = intent(M17, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", TimeUnit.HOURS.toMillis(26));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(M17, longer));
    }

    @Test
    public void cancelStopsARunningLoadAndTheStatusQueriesSeeIt() throws Exception {
        seed(M17);
        run(M17, expand(M17));
        Playlist expanded = Audio325317_PlaylistManager.getPlaylist();
        // The saved file becomes a pipe, so the LOAD blocks in it until the test writes the list.
        File file = app.getFileStreamPath("Audio325317_playlist.json");
        byte[] json = Files.readAllBytes(file.toPath());
        assertTrue(file.delete());
        // mkfifo replaces the file with a named pipe. A reader's open blocks until a writer opens
        // it, and its reads block until data arrives. The mkfifo command must be on the host's
        // path, and an exit code of 0 means it created the pipe.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());

        shadowOf(app).clearBroadcastIntents();
        // The service is created but not yet handling its intent, so the other thread can call
        // onStartCommand on this same instance.
        final IntentServiceController<Audio325317_PlaylistManager> manager =
                Robolectric.buildIntentService(Audio325317_PlaylistManager.class, intent(M17, "LOAD")).create();
        // what the status queries answer while the LOAD runs, then CANCEL reaches the manager
        final List<Object> seen = new ArrayList<Object>();
        // The writer's open returns only after LOAD has opened the pipe, so the three status
        // queries run while LOAD is blocked reading. CANCEL is delivered before the JSON is
        // written.
        Thread other = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(file)) { // returns once the LOAD has opened the file
                seen.add(Audio325317_PlaylistManager.getStatus(app));
                seen.add(Audio325317_PlaylistManager.isLoadingOrExpanding(app));
                seen.add(Audio325317_PlaylistManager.isSavingOrExpanding(app));
                manager.get().onStartCommand(intent(M17, "CANCEL"), 0, 2);
                out.write(json);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // A daemon thread cannot keep the JVM alive if it stays blocked, and join waits at most 10
        // seconds for it.
        other.setDaemon(true);
        other.start();
        manager.handleIntent();
        other.join(10000);

        // While LOAD ran, the status was LOADING, isLoadingOrExpanding was true and
        // isSavingOrExpanding was false.
        assertEquals(Arrays.asList(PlaylistStatus.LOADING, true, false), seen);
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts(M17));
        // The cancelled LOAD leaves the expanded list in place instead of replacing it with the
        // file's copy.
        assertSame(expanded, Audio325317_PlaylistManager.getPlaylist());
        assertFalse(Audio325317_PlaylistManager.isLoadingOrExpanding(app));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio325317_PlaylistManager.getStatus(app));
    }

    /** A CANCEL that reaches a manager before its EXPAND runs is reported once, as cancelled. */
    @Test
    public void aCancelBeforeAnExpandIsReportedOnce() {
        // The same order is checked on three managers, each with its own seed and a freshly
        // cleared broadcast list.
        for (Manager m : Arrays.asList(M43, M49, M69)) {
            seed(m);
            shadowOf(app).clearBroadcastIntents();
            IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(m.type, expand(m)).create();
            // CANCEL reaches onStartCommand before handleIntent starts EXPAND, and exactly one
            // broadcast is expected.
            manager.get().onStartCommand(intent(m, "CANCEL"), 0, 1);
            manager.handleIntent();
            assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts(m));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
        }
    }

    @Test
    public void manager26ExpandsSavesAndLoads() throws Exception {
        // Managers 26 and 59 are built inline because each appears in only one test.
        expandSaveLoadThenStale(new Manager("26", Audio325326_PlaylistManager.class, Audio325326_PlaylistManager::setLastPlaylist,
                Audio325326_PlaylistManager::getLastPlaylist, Audio325326_PlaylistManager::readStoredStatus));
    }

    @Test
    public void manager43ExpandsSavesAndLoads() throws Exception {
        expandSaveLoadThenStale(M43);
    }

    @Test
    public void manager49ExpandsSavesAndLoads() throws Exception {
        expandSaveLoadThenStale(M49);
    }

    @Test
    public void manager59ExpandsSavesAndLoads() throws Exception {
        expandSaveLoadThenStale(new Manager("59", Audio325359_PlaylistManager.class, Audio325359_PlaylistManager::setCurrentPlaylist,
                Audio325359_PlaylistManager::getCurrentPlaylist, Audio325359_PlaylistManager::getStatus));
    }

    @Test
    public void manager69ExpandsSavesAndLoadsOnTheScreensNames() throws Exception {
        expandSaveLoadThenStale(M69);
    }
}

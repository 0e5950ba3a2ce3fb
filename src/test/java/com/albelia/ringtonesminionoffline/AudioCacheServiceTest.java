/*
 * Drives AudioCacheService through its start intents against a local HTTP server and checks the
 * broadcasts it sends, the files it writes and its state queries; the last two tests exercise
 * AudioCacheMap directly. setUp starts the server and a fresh service for each test. start sends
 * an action intent, and await runs the services and polls the recorded broadcasts until a wanted
 * one appears. All action and extra names are built from the P prefix.
 */
package com.albelia.ringtonesminionoffline;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * This is the prefix of every action, broadcast and extra name, e.g. P +
     * "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.albelia.ringtonesminionoffline.";
    private static final byte[] TONE = "RIFF-tone-bytes-0123456789".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private ServiceController<AudioCacheService> cache;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // There are three endpoints: a valid audio body, a .wav path served as HTML, and a 404.
        serve("/tone.wav", 200, "audio/wav", TONE);
        serve("/page.wav", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        serve("/gone.wav", 404, "audio/wav", "missing".getBytes());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new Host();
        // host.service gives the controller whose get() is the running instance queried in the
        // tests.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, final int code, final String type, final byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The body length is sent as a fixed Content-Length before the bytes are written;
            // closing the stream ends the exchange.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Starts AudioCacheService as the screens do. */
    private void start(String action, String extra, String value) {
        // The component is set explicitly, so the intent reaches AudioCacheService whatever the
        // action string.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        app.startService(intent);
    }

    /**
     * Runs the started services as Android would until the cache broadcasts one of the given
     * actions; returns that broadcast.
     */
    private Intent await(String... actions) throws Exception {
        List<String> wanted = Arrays.asList(actions);
        // Polls every 20 ms for up to 5 seconds, running pending service work before each check of
        // the recorded broadcasts.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            host.run();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (Intent b : sent) {
                if (wanted.contains(b.getAction())) {
                    // The match is removed from the list that was read, and the method returns at
                    // once, so iteration never continues over the modified list.
                    sent.remove(b);
                    return b;
                }
            }
        }
        throw new AssertionError("no broadcast " + wanted);
    }

    private Intent download(String url) throws Exception {
        start("DOWNLOAD", "FROM_URI", url);
        // Waits for any of the three outcomes, so callers check which action they got.
        return await(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
                P + "AudioCache.broadcast.ERROR");
    }

    @Test
    public void downloadFetchesTheUrlIntoTheCacheDirectory() throws Exception {
        String url = base + "/tone.wav";
        start("DOWNLOAD", "FROM_URI", url);
        // DOWNLOADING comes first and already names the target path that DOWNLOADED later reports.
        Intent downloading = await(P + "AudioCache.broadcast.DOWNLOADING");
        Intent downloaded = await(P + "AudioCache.broadcast.DOWNLOADED");

        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        assertEquals(url, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, downloading.getStringExtra(P + "extra.TO_PATH"));
        // The file must sit directly in the cache directory and hold exactly the served bytes.
        assertEquals(cache.get().getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.get().isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.get().getState(url));
    }

    @Test
    public void secondDownloadIsAlreadyInCache() throws Exception {
        String url = base + "/tone.wav";
        String path = download(url).getStringExtra(P + "extra.TO_PATH");
        Intent again = download(url);
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", again.getAction());
        assertEquals(path, again.getStringExtra(P + "extra.TO_PATH"));
        // A single file in the directory shows that the second request did not fetch a new copy.
        assertEquals(1, new File(path).getParentFile().list().length);
    }

    @Test
    public void unacceptableTypeOrFailedFetchIsAnError() throws Exception {
        // page.wav fails on its text/html content type and gone.wav on its 404; each must leave
        // ERROR state and no file at its path.
        for (String name : new String[] {"/page.wav", "/gone.wav"}) {
            String url = base + name;
            Intent error = download(url);
            assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
            assertEquals(url, error.getStringExtra(P + "extra.FILE"));
            assertFalse(error.getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
            assertEquals(CacheItem.CacheState.ERROR, cache.get().getState(url));
            assertFalse(cache.get().isDownloaded(url));
            assertFalse(new File(cache.get().getFilePath(url)).exists());
        }
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String url = base + "/tone.wav";
        File file = new File(download(url).getStringExtra(P + "extra.TO_PATH"));
        start("DELETE", "FROM_URI", url);
        Intent deleted = await(P + "AudioCache.broadcast.DELETED");
        assertEquals(url, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.get().isDownloaded(url));
    }

    @Test
    public void saveThenLoadRoundTripsTheCacheIndex() throws Exception {
        String url = base + "/tone.wav";
        String path = download(url).getStringExtra(P + "extra.TO_PATH");
        start("SAVE_CACHE", "FILENAME", "index.dat");
        assertEquals("index.dat", await(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        // Stopping and recreating the service checks that state comes back only from the saved
        // index.
        host.stop(AudioCacheService.class);

        // a new service instance starts from an empty cache and loads the saved index
        cache = host.service(AudioCacheService.class);
        assertFalse(cache.get().contains(url));
        start("LOAD_CACHE", "FILENAME", "index.dat");
        assertEquals("index.dat", await(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(cache.get().isDownloaded(url));
        assertEquals(path, cache.get().getFilePath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.get().getState(url));
        // After loading, a new download request is answered from the reloaded index.
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", download(url).getAction());
    }

    @Test
    public void cacheMapRoundTripsThroughAParcel() {
        AudioCacheMap map = new AudioCacheMap();
        // Item 1 carries progress, state, path and the downloaded flag, while item 2 has only a
        // state, so the copy must keep both full and sparse entries.
        map.setItemState("http://a/1.mp3", 1500, CacheItem.CacheState.PAUSED);
        map.setFilePath("http://a/1.mp3", "/x/1.mp3");
        map.setDownloaded("http://a/1.mp3", true);
        map.setState("http://a/2.mp3", CacheItem.CacheState.QUEUED);

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Reading must start from the beginning of what writeToParcel wrote.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(map.getCacheDirectory(), copy.getCacheDirectory());
        CacheItem one = copy.getItem("http://a/1.mp3");
        assertTrue(one.cached);
        assertEquals(CacheItem.CacheState.PAUSED, one.state);
        assertEquals(1500, one.progress);
        assertEquals("/x/1.mp3", one.filePath);
        assertEquals("1.mp3", copy.getFileName("http://a/1.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, copy.getState("http://a/2.mp3"));
        assertFalse(copy.isDownloaded("http://a/2.mp3"));
        // An entry with no stored path reports "" rather than null.
        assertEquals("", copy.getFilePath("http://a/2.mp3"));
        assertFalse(copy.contains("http://a/3.mp3"));
    }

    @Test
    public void generatePathGivesANewPathEachTime() {
        AudioCacheMap map = new AudioCacheMap();
        // The same url asked for twice must give two distinct paths, each in the cache directory
        // and keeping the .mp3 extension without the query, and neither call may create a file.
        String first = map.generatePath("http://a/song.mp3?x=1");
        String second = map.generatePath("http://a/song.mp3?x=1");
        assertNotEquals(first, second);
        for (String path : new String[] {first, second}) {
            assertEquals(map.getCacheDirectory(), new File(path).getParent());
            assertTrue(path.endsWith(".mp3"));
            assertFalse(new File(path).exists());
        }
    }
}

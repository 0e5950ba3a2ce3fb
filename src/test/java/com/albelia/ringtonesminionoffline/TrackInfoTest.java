/*
 * Tests the background loaders behind track info against a local HTTP server and Robolectric's
 * metadata retriever. TrackInfoLookup parses a stream's status page, AssetTrackInfoLoader reads an
 * asset's tags, and UrlTrackInfoLoader delivers tags to each of its callback forms. Every callback
 * goes through record, which asserts it runs on the main thread and appends to calls. await idles
 * the main looper until the expected number of calls has arrived. The server thread reads the
 * status text from page on each request.
 */
package com.albelia.ringtonesminionoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String base;
    /** The status page served at /7.html; null serves a 404. */
    private volatile String page;
    /** What the callbacks received, in order; each is checked to run on the main thread. */
    private final List<Object> calls = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // A null page answers 404 with an empty body, otherwise 200 with the page as
            // text/html; page is read on the server's thread, which is why that field is volatile.
            byte[] body = page != null ? page.getBytes() : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void record(Object call) {
        // Fails if a callback runs off the main thread, so each loader's result has to arrive
        // through the main looper.
        assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
        calls.add(call);
    }

    /** Idles the main looper until the task has called back (count calls), at most 5 s. */
    private void await(int count) throws InterruptedException {
        // Polls every 10 ms for up to 5 s, idling the main looper each time so posted callbacks
        // run; the final assert needs exactly count calls, so a missing or extra callback fails.
        for (long end = System.currentTimeMillis() + 5000; calls.size() < count && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, calls.size());
    }

    /**
     * One listener for both outcomes: an error is recorded as the url, a space and the code, a
     * result as the DownloadResult itself.
     */
    private final TrackInfoLookup.DownloadListenerCallback statusListener = new TrackInfoLookup.DownloadListenerCallback() {
        @Override
        public void onDownloadError(String url, int code) {
            record(url + " " + code);
        }

        @Override
        public void onResult(DownloadResult result) {
            record(result);
        }
    };

    @Test
    public void lookupReadsTheStreamStatusPage() throws Exception {
        // The lookup is given the stream URL but the server answers only /7.html, so it fetches
        // that page from the stream's host. The fields map in order to current 3, online 1, peak
        // 17, max 500, unique 9 and bitrate 128, and everything after the sixth comma, commas
        // included, is the song title.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,17,500,9,128,Band - Song, live</body></html>";
        new TrackInfoLookup(statusListener).execute(base + "/stream.mp3");
        await(1);
        DownloadResult r = (DownloadResult) calls.get(0);
        assertEquals(3, r.currentListeners);
        assertEquals(1, r.online);
        assertEquals(17, r.peakListeners);
        assertEquals(500, r.maxListeners);
        assertEquals(9, r.uniqueListeners);
        assertEquals(128, r.bitrate);
        assertEquals("Band - Song, live", r.getSongTitle());
    }

    @Test
    public void lookupFailureCallsTheErrorCallbackThenNull() throws Exception {
        // failed fetch: no status page (404)
        String stream = base + "/live";
        // A 404 gives onDownloadError with -1 and then onResult(null), in that order.
        new TrackInfoLookup(statusListener).execute(stream);
        await(2);
        assertEquals(Arrays.asList(stream + " -1", null), calls);

        // a page that is not a status page, and a short status line
        for (String html : new String[] {"<html><body><h1>Radio</h1></body></html>", "<body>3,1,17,500,9</body>"}) {
            // A page with no status line, or a line with only five fields, gives code -3 followed
            // by a null result.
            page = html;
            calls.clear();
            new TrackInfoLookup(statusListener).execute(stream);
            await(2);
            assertEquals(Arrays.asList(stream + " -3", null), calls);
        }
    }

    @Test
    public void assetLoaderReadsTheTags() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio325326/tone_1.wav");
        // The DataSource is built from the same descriptor, offset and length the loader is given,
        // so the tags registered here are the ones it reads.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Minion");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ringtones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2016");

        new AssetTrackInfoLoader(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                record(info);
            }
        }).execute(afd);
        await(1);
        TrackInfo info = (TrackInfo) calls.get(0);
        // The tags come back as title, artist, album, with DATE as the year.
        assertEquals(Arrays.asList("Tone", "Minion", "Ringtones", "2016"),
                Arrays.asList(info.title, info.artist, info.album, info.year));
    }

    @Test
    public void urlLoaderDeliversToEachCallbackForm() throws Exception {
        final String url = base + "/song.mp3";
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");

        // [349]: title, album, artist, year
        new UrlTrackInfoLoader(new AsyncLoader2.Callback() {
            @Override
            public void onLoadComplete(String title, String album, String artist, String year) {
                record(Arrays.asList(title, album, artist, year));
            }

            @Override
            public void onLoadCancelled() {
                record("cancelled");
            }
        }).execute(url);
        await(1);
        assertEquals(Arrays.asList("Song", "Album", "Artist", "2015"), calls.get(0));

        // [369]: a Runnable that reads getResult()
        final UrlTrackInfoLoader[] task = new UrlTrackInfoLoader[1];
        // The one-element array lets the Runnable refer to its own task, whose getResult() holds
        // the TrackInfo once the task has finished.
        task[0] = new UrlTrackInfoLoader(new Runnable() {
            @Override
            public void run() {
                record(task[0].getResult());
            }
        });
        task[0].execute(url);
        await(2);
        assertEquals("Artist", ((TrackInfo) calls.get(1)).artist);

        // [317]/[343]/[359]: a Listener gets the empty record, never stream stats
        new UrlTrackInfoLoader(statusListener).execute(url);
        await(3);
        // assertSame requires the shared empty instance, not an equal copy.
        assertSame(DownloadResult.empty(), calls.get(2));

        // a source that cannot be read gives no tags
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/bad.mp3", new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        // A retriever exception for this URL yields onTrackInfo(null).
        new UrlTrackInfoLoader(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                record(info);
            }
        }).execute(base + "/bad.mp3");
        await(4);
        assertNull(calls.get(3));
    }
}

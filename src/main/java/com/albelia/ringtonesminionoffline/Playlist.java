/*
 * Models a playlist of AudioItems with a current-index cursor; previous() and advance() move it
 * according to RepeatMode, and shuffle() keeps it on the same item. PlaylistExpander collects
 * tracks either offline from parallel resource arrays or by downloading m3u, m3u8 and pls files
 * over HTTP. Its build() turns them into a Playlist, shuffled when the mode is SHUFFLE.
 * PlaylistLoader writes a Playlist to an app-private JSON file and restores it; open() must
 * succeed before read(), and save() needs the Playlist passed to its constructor. Because the
 * constructor is private, instances come only from these two nested classes.
 */
package com.albelia.ringtonesminionoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/** An ordered list of tracks with a cursor (the current index, -1 for none). */
public class Playlist {

    // ShuffleMode and RepeatMode names are persisted: never rename them.
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * COMPLETED lets ONE_TRACK keep the current item in advance(); MANUAL ignores ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistType { AUTOMATIC }

    // identity of the logical list, from PlaylistExpander.key
    public String id;
    public String title;
    // asset sub-folder of the tracks, or null
    public String folder;
    public String description;
    public String author;
    public String version;
    public String image;
    /**
     * PlaylistExpander.build() replaces these defaults only with non-null values.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    // never null
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private PlaylistType type;
    private String className;
    /**
     * Set by build(), kept across save and read, and copied to PlaylistLoader.lastModified.
     */
    private long buildTime;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Stays -1 until setCurrentIndex, previous() or advance() picks an item, and always on an
     * empty list.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int i) {
        // An out-of-range i, including -1, gives null instead of throwing.
        return isValidIndex(i) ? items.get(i) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An out-of-range index is ignored. */
    public void setCurrentIndex(int i) {
        // As a result, -1 can never be set back through this method once an item is current.
        if (isValidIndex(i)) {
            currentIndex = i;
        }
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        // The guard means -1 never counts as current, even when nothing is current.
        return i != -1 && i == currentIndex;
    }

    public String getItemUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Checks identity first, then AudioItem.matches; the first match wins.
            if (items.get(i) == item || items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                // Exact, case-sensitive comparison; a null argument returns -1 and a null item uri
                // never matches.
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Reorders at random; the current item stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // Relocated with List.indexOf, which compares by equals; for example, a current item
            // at 2 may move to 0.
            currentIndex = items.indexOf(current);
        }
    }

    /** Back one; from 0 wraps to the last item only with ALL_TRACKS; from -1 goes to 0. */
    public void previous() {
        // Nothing to move to; the cursor is left as it is.
        if (items.isEmpty()) {
            return;
        }
        // With three items, -1 goes to 0 and 2 goes to 1; 0 goes to 2 under ALL_TRACKS and
        // otherwise stays 0.
        if (currentIndex == -1) {
            currentIndex = 0;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Forward one; at the end wraps to 0 only with ALL_TRACKS, else stays and returns false. A
     * finished track (not MANUAL) with ONE_TRACK stays put.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK replays on completion: the cursor stays, and the result says whether an item
        // is current (false when it is -1).
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        // With size 3, index 1 becomes 2 and -1 becomes 0; index 2 wraps to 0 with ALL_TRACKS,
        // otherwise it stays 2 and returns false.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** The same logical list (same id). */
    public boolean isSamePlaylist(Playlist o) {
        // A null id never matches, not even against the same instance.
        return o != null && id != null && id.equals(o.id);
    }

    /** The same instance, or the same id and the same uris in the same order. */
    public boolean contentEquals(Object o) {
        if (o == this) {
            return true;
        }
        // Two lists built from the same key but in different orders, for example one shuffled, are
        // not equal.
        return o instanceof Playlist && isSamePlaylist((Playlist) o) && sameUris((Playlist) o);
    }

    /** The same instance, or the same uris in the same order. */
    public boolean hasSameOrder(Playlist p) {
        return p == this || (p != null && sameUris(p));
    }

    private boolean sameUris(Playlist p) {
        // Compared position by position; two null uris count as equal.
        if (p.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            String uri = items.get(i).uri;
            if (uri == null ? p.items.get(i).uri != null : !uri.equals(p.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /** Called before the comparisons above; nothing to prepare. */
    public static void prepareComparison() {
    }

    /**
     * True when some entry must be downloaded by PlaylistExpander.expand(): type PLAYLIST, or a URL
     * ending in .m3u, .m3u8 or .pls.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Only the two arrays are read; nothing is downloaded here.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Iterates over files; if the types array is shorter, the remaining entries get a null
        // type.
        for (int i = 0; i < files.length; i++) {
            if (needsDownload(at(types, i), files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean needsDownload(String type, String file) {
        // An explicit PLAYLIST type wins regardless of the file name.
        if (AudioItem.TrackType.parse(type, file) == AudioItem.TrackType.PLAYLIST) {
            return true;
        }
        // Only remote files, those containing "://", are judged by extension; plain asset names
        // never need a download.
        if (file == null || !file.contains("://")) {
            return false;
        }
        // Locale.US keeps the extension check independent of the device locale, so "LIST.M3U"
        // matches.
        String name = file.toLowerCase(Locale.US);
        return name.endsWith(".m3u") || name.endsWith(".m3u8") || name.endsWith(".pls");
    }

    // entry i of a parallel array, null when missing
    private static String at(String[] array, int i) {
        // For example, a titles array with two entries gives null for i = 2.
        return array != null && i < array.length ? array[i] : null;
    }

    /** Builds a Playlist from resource arrays (addTracks) or by downloading playlists (expand). */
    public static class PlaylistExpander {
        // becomes Playlist.id
        public String key;
        public PlaylistType type;
        // null means the default
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        // the owner activity's class name
        public String className;
        public String description;
        public String author;
        public String version;
        public String image;

        private String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * started is set once expand() begins and is never cleared; running is true only while
         * expand() runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        /**
         * May be set from another thread; expand() reads it between entries.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            // The key becomes the Playlist id, which isSamePlaylist and contentEquals compare.
            this.key = id;
            this.title = title;
        }

        /** Reads the four parallel string arrays, one AudioItem per file, offline. */
        public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            // Only the files array sets the count, and missing entries in the other arrays read as
            // null; calling this twice appends both sets.
            String[] fileNames = resources.getStringArray(files);
            String[] trackTitles = resources.getStringArray(titles);
            String[] trackDescriptions = resources.getStringArray(descriptions);
            String[] trackTypes = resources.getStringArray(types);
            for (int i = 0; i < fileNames.length; i++) {
                items.add(new AudioItem(fileNames[i], at(trackTitles, i), at(trackDescriptions, i),
                        AudioItem.TrackType.parse(at(trackTypes, i), fileNames[i])));
            }
            return this;
        }

        /**
         * Like addTracks, but each playlist entry (type PLAYLIST, or a .m3u/.m3u8/.pls URL) is
         * downloaded and its tracks added. Blocks; stops between entries once cancelled. An entry
         * that fails to download is left out.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before the loop so isPending() turns false even when files is empty.
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length; i++) {
                    // A cancel does not interrupt a download in progress; it takes effect before
                    // the next entry.
                    if (isCancelled()) {
                        break;
                    }
                    String file = files[i];
                    String type = at(types, i);
                    if (needsDownload(type, file)) {
                        try {
                            // The stack trace is printed and the loop goes on with the next entry.
                            addPlaylistTracks(file, at(titles, i), at(descriptions, i));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        items.add(new AudioItem(file, at(titles, i), at(descriptions, i),
                                AudioItem.TrackType.parse(type, file)));
                    }
                }
            } finally {
                // Cleared even when an exception escapes, so isRunning() does not stay true.
                running = false;
            }
            return this;
        }

        // Downloads an m3u/m3u8 or pls file and adds its entries. Entries marked with a negative
        // length are live streams.
        private void addPlaylistTracks(String url, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            List<String> lines = new ArrayList<String>();
            URL base;
            boolean pls = false;
            try {
                // Read as UTF-8 whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Strips a byte-order mark and surrounding whitespace so a first line of
                        // "[playlist]" is still recognised.
                        line = line.replace("\uFEFF", "").trim();
                        // A [playlist] line anywhere in the file switches to pls parsing;
                        // otherwise the file is parsed as m3u.
                        if (line.equalsIgnoreCase("[playlist]")) {
                            pls = true;
                        }
                        lines.add(line);
                    }
                } finally {
                    reader.close();
                }
                // after redirects
                base = connection.getURL();
            } finally {
                connection.disconnect();
            }

            if (pls) {
                // TreeMaps keyed by entry number put tracks in numeric order, for example File2
                // before File10, whatever order the lines come in.
                TreeMap<Integer, String> plsFiles = new TreeMap<Integer, String>();
                TreeMap<Integer, String> plsTitles = new TreeMap<Integer, String>();
                TreeMap<Integer, String> plsLengths = new TreeMap<Integer, String>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    if (eq < 0) {
                        continue;
                    }
                    // Keys are lower-cased, so File1 and FILE1 are the same entry; a later
                    // duplicate replaces the earlier value.
                    String name = line.substring(0, eq).trim().toLowerCase(Locale.US);
                    String value = line.substring(eq + 1).trim();
                    // Each line is offered to all three maps; only a matching prefix with a
                    // numeric suffix is stored, so a NumberOfEntries line is ignored.
                    putEntry(plsFiles, name, "file", value);
                    putEntry(plsTitles, name, "title", value);
                    putEntry(plsLengths, name, "length", value);
                }
                // Only numbers with a File entry produce tracks; a Title or Length without one is
                // ignored.
                for (Integer n : plsFiles.keySet()) {
                    String length = plsLengths.get(n);
                    // new URL(base, ...) keeps absolute entries and resolves relative ones, so a
                    // bare "a.mp3" resolves in the playlist's own folder.
                    addParsedTrack(new URL(base, plsFiles.get(n)).toString(), plsTitles.get(n),
                            length != null && length.startsWith("-"), title, description);
                }
            } else {
                String entryTitle = null;
                boolean live = false;
                for (String line : lines) {
                    // "#EXTINF:-1,News" gives live true and the title "News"; both apply only to
                    // the next URI line.
                    if (line.startsWith("#EXTINF:")) {
                        String info = line.substring("#EXTINF:".length());
                        int comma = info.indexOf(',');
                        live = info.trim().startsWith("-");
                        entryTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        addParsedTrack(new URL(base, line).toString(), entryTitle, live, title, description);
                        // Reset so that a URI without its own #EXTINF gets the playlist entry's
                        // title and is not live.
                        entryTitle = null;
                        live = false;
                    }
                }
            }
        }

        // "file3" with prefix "file" puts value under 3
        private static void putEntry(TreeMap<Integer, String> map, String name, String prefix, String value) {
            // A name with nothing after the prefix, or a non-numeric suffix such as "filex", fails
            // parseInt and is skipped.
            if (name.startsWith(prefix)) {
                try {
                    map.put(Integer.parseInt(name.substring(prefix.length())), value);
                } catch (NumberFormatException e) {
                    // not a numbered entry
                }
            }
        }

        private void addParsedTrack(String uri, String entryTitle, boolean live, String title, String description) {
            // An empty or missing entry title falls back to the playlist entry's own title; live
            // entries become STREAM and the rest become URL.
            items.add(new AudioItem(uri, entryTitle != null && entryTitle.length() > 0 ? entryTitle : title,
                    description, live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.URL));
        }

        /** Works with zero tracks. The folder is the key up to its last '/'. */
        public Playlist build() {
            // The items are copied into a new list, so adding more tracks to the expander later
            // does not change a built Playlist.
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.version = version;
            playlist.image = image;
            playlist.type = type;
            playlist.className = className;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.items.addAll(items);
            playlist.buildTime = System.currentTimeMillis();
            // Key "tones/classic" gives folder "tones"; a key without '/' leaves folder null.
            if (key != null && key.lastIndexOf('/') >= 0) {
                playlist.folder = key.substring(0, key.lastIndexOf('/'));
            }
            // The shuffle happens before any item is current, so currentIndex stays -1.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** Created, but expand() has not started. */
        public boolean isPending() {
            return !started;
        }

        /** Inside expand(). */
        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            // This only stops expand() between entries; an open connection runs to completion.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /** Saves a Playlist as JSON in an app-private file, or loads one back. */
    public static class PlaylistLoader {
        public enum CancelReason { CANCELLED }

        // null when not cancelled
        public volatile CancelReason cancelReason;
        // when the saved list was built, epoch ms
        public long lastModified;

        private Playlist playlist;
        private JSONObject json;
        /**
         * Set when open() ends normally, including a cancelled open, so hasFailed() can tell a
         * cancel from a successful read.
         */
        private boolean opened;
        private volatile boolean loading;
        private volatile boolean saving;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads and parses the file and sets lastModified. A missing file throws
         * FileNotFoundException; once cancelled it gives up without reading.
         */
        public void open(Context context, String file) throws IOException {
            // loading is true only while open() or read() runs, and is cleared even on failure.
            loading = true;
            try {
                if (isCancelled()) {
                    // Marked opened with no JSON, which hasFailed() reports as true.
                    opened = true;
                    return;
                }
                // The whole file is read into memory before parsing.
                InputStream in = context.openFileInput(file);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                try {
                    JSONObject parsed = new JSONObject(bytes.toString("UTF-8"));
                    // the build time; older files without one fall back to the file's mtime
                    lastModified = parsed.optLong("buildTime", context.getFileStreamPath(file).lastModified());
                    // json is replaced only after a successful parse, so a bad file leaves any
                    // earlier result in place.
                    json = parsed;
                } catch (JSONException e) {
                    // Parse errors become IOException, so callers handle one exception type.
                    throw new IOException(e);
                }
                opened = true;
            } finally {
                loading = false;
            }
        }

        /** The list that open() read. */
        public Playlist read(Context context) throws IOException {
            // read() works from what open() parsed; it does not read the file again.
            if (json == null) {
                throw new IOException("no playlist opened");
            }
            loading = true;
            try {
                Playlist p = new Playlist();
                p.id = string(json, "id");
                p.title = string(json, "title");
                p.folder = string(json, "folder");
                p.description = string(json, "description");
                p.author = string(json, "author");
                p.version = string(json, "version");
                p.image = string(json, "image");
                p.className = string(json, "className");
                String type = string(json, "type");
                // An unknown name makes valueOf throw IllegalArgumentException, which is rethrown
                // as IOException below.
                p.type = type != null ? PlaylistType.valueOf(type) : null;
                // Unlike the string fields, these keys are required: a missing one throws
                // JSONException.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.buildTime = json.getLong("buildTime");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                            AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.year = string(o, "year");
                    p.items.add(item);
                }
                // A saved index outside the restored items, such as -1, leaves the cursor at -1.
                p.setCurrentIndex(json.getInt("currentIndex"));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            } finally {
                loading = false;
            }
        }

        /** Writes the playlist given to the constructor; its build time is kept. */
        public void save(Context context, String file) throws IOException {
            saving = true;
            try {
                JSONObject o = new JSONObject();
                // org.json's put with a null value removes the key, so null fields are left out
                // and read back as null via string().
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("folder", playlist.folder);
                o.put("description", playlist.description);
                o.put("author", playlist.author);
                o.put("version", playlist.version);
                o.put("image", playlist.image);
                o.put("className", playlist.className);
                o.put("type", playlist.type != null ? playlist.type.name() : null);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                o.put("buildTime", playlist.buildTime);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("title", item.title);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("description", item.description);
                    entry.put("uri", item.uri);
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                o.put("items", array);
                // MODE_PRIVATE replaces any earlier contents of the file.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Matches the buildTime value that open() later reads back as lastModified.
                lastModified = playlist.buildTime;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        // a missing or null value reads as null
        private static String string(JSONObject o, String name) throws JSONException {
            // isNull is true both for an absent key and for a JSON null.
            return o.isNull(name) ? null : o.getString(name);
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        /** True only when open() gave up without throwing (it was cancelled before reading). */
        public boolean hasFailed() {
            return opened && json == null;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }
    }
}

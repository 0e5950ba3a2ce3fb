/*
 * A started service that downloads a URL to a file path for each start intent. onStartCommand
 * queues every non-cancel intent on a single-thread executor, so downloads run one after another.
 * download() streams the HTTP body to disk and sends a DOWNLOADING broadcast, then one of
 * DOWNLOADED, CANCELLED or ERROR; each carries FROM_URI and is limited to this app's package. A
 * cancel intent only sets a volatile flag, and only when its URI matches the transfer in progress;
 * the worker checks that flag between buffer reads. activeJobs, counted on the main thread,
 * decides when the service stops itself.
 */
package com.albelia.ringtonesminionoffline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one file per start intent over HTTP, one at a time on a worker thread, and reports
 * by broadcast. An intent with the CANCEL action stops the running download of its FROM_URI.
 */
public class FileDownloader extends Service {

    /**
     * Action of a start intent that cancels the download named by its FROM_URI extra instead of
     * starting one.
     */
    static final String ACTION_CANCEL = "com.albelia.ringtonesminionoffline.FileDownloader.action.CANCEL";
    /**
     * Sent once the existing-file check passes, before the connection opens; carries TO_PATH.
     */
    static final String BROADCAST_DOWNLOADING = "com.albelia.ringtonesminionoffline.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Sent only after the whole body is written without a cancel; carries TO_PATH and AUTOPLAY.
     */
    static final String BROADCAST_DOWNLOADED = "com.albelia.ringtonesminionoffline.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.albelia.ringtonesminionoffline.FileDownloader.broadcast.CANCELLED";
    /**
     * Carries ERROR_MESSAGE for an existing file without OVERWRITE, a non-2xx status, a rejected
     * content type, or an I/O or runtime failure.
     */
    static final String BROADCAST_ERROR = "com.albelia.ringtonesminionoffline.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = "com.albelia.ringtonesminionoffline.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.albelia.ringtonesminionoffline.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.albelia.ringtonesminionoffline.extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = "com.albelia.ringtonesminionoffline.extra.AUTOPLAY";
    static final String EXTRA_OVERWRITE = "com.albelia.ringtonesminionoffline.extra.OVERWRITE";
    /**
     * Each entry is compared case-insensitively with the media type of Content-Type, with its
     * parameters dropped.
     */
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.albelia.ringtonesminionoffline.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_ERROR_MESSAGE = "com.albelia.ringtonesminionoffline.extra.ERROR_MESSAGE";

    /**
     * A single worker thread, so queued downloads never overlap and currentUri names at most one
     * transfer.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts job completion back to the main thread, where activeJobs is counted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The URI being downloaded on the worker thread, or null. */
    private volatile String currentUri;
    /**
     * Set by a matching cancel intent on the main thread and cleared when the next download
     * starts; volatile so the worker's read loop sees it.
     */
    private volatile boolean cancelRequested;

    /** Touched on the main thread only. */
    private int activeJobs;
    /**
     * The most recent start id; stopSelf with it stops the service only if no newer start has
     * arrived since.
     */
    private int lastStartId;

    /** Thrown when a download is cancelled. */
    private static final class CancelledException extends IOException {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Recorded for every start, cancel or not, so the last job to finish stops the service
        // with the newest id.
        lastStartId = startId;
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel for a URI that is queued but not yet running has no effect, because
            // download() clears the flag when it starts.
            if (uri != null && uri.equals(currentUri)) {
                cancelRequested = true;
            }
            // Nothing is queued or running, so this start is the only thing keeping the service
            // alive.
            if (activeJobs == 0) {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }

        // any other start (AudioCacheService sends no action) is a download request
        if (intent != null) {
            // Counted before the job is queued, so a cancel that arrives in the meantime does not
            // stop the service.
            activeJobs++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // The decrement runs on the main thread, so activeJobs is never touched from
                    // two threads.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activeJobs--;
                            if (activeJobs == 0) {
                                // Uses lastStartId rather than this job's id, so a start that
                                // arrived later keeps the service running.
                                stopSelf(lastStartId);
                            }
                        }
                    });
                }
            });
        } else if (activeJobs == 0) {
            // A null intent carries no request; stop only if nothing is pending.
            stopSelf(startId);
        }
        // Not sticky: if the process is killed, lost downloads are not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops queued jobs and interrupts the running one; their completion posts never run.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread.
     */
    private void download(Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

        // Reset before currentUri is published, so a cancel aimed at an earlier download cannot
        // stop this one.
        cancelRequested = false;
        currentUri = fromUri;
        try {
            final File file = new File(toPath);
            // Fails before any network access and leaves the existing file untouched.
            if (!overwrite && file.exists()) {
                sendError(fromUri, "File already exists: " + toPath);
                return;
            }

            Intent downloading = newBroadcast(BROADCAST_DOWNLOADING, fromUri);
            downloading.putExtra(EXTRA_TO_PATH, toPath);
            sendBroadcast(downloading);

            HttpURLConnection connection = null;
            try {
                // The cast expects an http or https URL; any other scheme throws
                // ClassCastException, which is caught below as a RuntimeException.
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Fifteen seconds for connecting and fifteen for any single stalled read, not for
                // the whole transfer.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // getResponseCode sends the request; any code outside 200-299, such as 304 or 404,
                // becomes an ERROR broadcast with the status line.
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String contentType = connection.getContentType();
                if (contentType != null && unacceptable != null) {
                    // For example, "audio/mpeg; charset=x" gives "audio/mpeg".
                    String mimeType = contentType.split(";")[0].trim();
                    for (String type : unacceptable) {
                        if (mimeType.equalsIgnoreCase(type)) {
                            throw new IOException("Unacceptable content type " + mimeType);
                        }
                    }
                }

                // from Android 11 only the system may create the app's external files directory
                getExternalFilesDir(null);
                // Creates missing parent folders; if that fails, the FileOutputStream below
                // throws.
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                InputStream in = connection.getInputStream();
                try {
                    // Writes from the start, truncating any earlier contents.
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            // Checked after each read, so a cancel takes effect within one
                            // 8192-byte buffer or one read timeout.
                            if (cancelRequested) {
                                throw new CancelledException();
                            }
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                // Catches a cancel that arrived after the last read, so a cancelled download never
                // reports DOWNLOADED.
                if (cancelRequested) {
                    throw new CancelledException();
                }
            } catch (CancelledException e) {
                // Removes the partial file; with OVERWRITE set, a file that existed before the
                // download is deleted here too.
                file.delete();
                sendBroadcast(newBroadcast(BROADCAST_CANCELLED, fromUri));
                return;
            } catch (IOException | RuntimeException e) {
                file.delete();
                // Some exceptions have no message; toString then gives at least the class name.
                sendError(fromUri, e.getMessage() != null ? e.getMessage() : e.toString());
                return;
            } finally {
                if (connection != null) {
                    // Runs on every path, including the early returns from the catches.
                    connection.disconnect();
                }
            }

            // Reached only when the copy finished without a cancel or an error.
            Intent downloaded = newBroadcast(BROADCAST_DOWNLOADED, fromUri);
            downloaded.putExtra(EXTRA_TO_PATH, toPath);
            downloaded.putExtra(EXTRA_AUTOPLAY, autoPlay);
            sendBroadcast(downloaded);
        } finally {
            // Cleared even on early returns or an escaping exception, so a later cancel for this
            // URI is ignored.
            currentUri = null;
        }
    }

    private Intent newBroadcast(String action, String fromUri) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The explicit package keeps the broadcast inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        return intent;
    }

    private void sendError(String fromUri, String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }
}

/*
 * Runs on the loader's background thread. It builds the status-page URL from the stream URL's
 * scheme, host and port, downloads the page, and splits the text between the body tags into six
 * counters and a song title. Any failure returns null and records the reason in errorCode.
 * onPostExecute, which runs afterwards, reads errorCode and url to tell a DownloadListenerCallback
 * listener before the superclass handles the result.
 */
package com.albelia.ringtonesminionoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast v1 status page (scheme://host:port/7.html) of a stream and parses it
 * into a DownloadResult.
 */
public class TrackInfoLookup extends AsyncLoader2<String, DownloadResult> {

    /** The status page could not be fetched. */
    static final int ERROR_FETCH = -1;
    /** The page is not a 7.html status line. */
    static final int ERROR_FORMAT = -3;

    public interface DownloadListenerCallback extends AsyncLoader2.Listener {
        /**
         * Called before onResult(null) when the lookup fails.
         *
         * @param url  the stream URL that was requested
         * @param code -1 when the page could not be fetched, -3 when it is not a status line
         */
        void onDownloadError(String url, int code);
    }

    /**
     * These are set by doInBackground and read by onPostExecute, so they carry the request and the
     * failure reason from the worker to the result step.
     */
    private String url;
    private int errorCode;

    public TrackInfoLookup(AsyncLoader2.Listener listener) {
        super(listener);
    }

    public TrackInfoLookup(Runnable runnable) {
        super(runnable);
    }

    @Override
    protected DownloadResult doInBackground(String... params) {
        url = params[0];
        String html;
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            // getPort() is -1 when the stream URL has no port, and the URL constructor then uses
            // the scheme's default port; the stream's own path and query are dropped.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any final status other than 200 counts as a fetch failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_FETCH;
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                html = out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a URL that is not HTTP and fails the
            // HttpURLConnection cast also ends as ERROR_FETCH.
            errorCode = ERROR_FETCH;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // <body>current,status,peak,max,unique,bitrate,songtitle</body>
        String lower = html.toLowerCase();
        // The tags are located in a lower-cased copy so that <BODY> matches too, and the indices
        // are then used to cut the original text.
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            errorCode = ERROR_FORMAT;
            return null;
        }
        // The limit of 7 keeps commas inside the song title: "3,1,10,100,5,128,Band, Live" gives
        // six numbers and the title "Band, Live".
        String[] fields = html.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (fields.length < 7) {
            errorCode = ERROR_FORMAT;
            return null;
        }
        try {
            return new DownloadResult(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6]);
        } catch (NumberFormatException e) {
            errorCode = ERROR_FORMAT;
            return null;
        }
    }

    @Override
    protected DownloadResult toDownloadResult(DownloadResult result) {
        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null && listener instanceof DownloadListenerCallback) {
            ((DownloadListenerCallback) listener).onDownloadError(url, errorCode);
        }
        super.onPostExecute(result);
    }
}

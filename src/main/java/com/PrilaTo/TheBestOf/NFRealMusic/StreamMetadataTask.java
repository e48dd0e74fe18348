/*
 * Runs one HTTP GET off the main thread and turns the reply into StreamMetadata on the main
 * thread. doInBackground builds the status page address from the stream URL, reads the reply as
 * UTF-8 text, and returns null on any failure. onPostExecute then parses the text or falls back to
 * empty, and calls the listener. The url field carries the first argument from the background step
 * to the listener.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of a live stream's server and hands the listener what it
 * says. When there is no page (-1) or it is not a status page (-3), the listener gets onError with
 * the stream URL and then onLoaded with StreamMetadata.empty().
 */
public class StreamMetadataTask extends TrackInfoTask<String, String> {
    public interface LoadListener {
        void onLoaded(StreamMetadata metadata);

        void onError(String url, int code);
    }

    private final LoadListener listener;
    private String url;

    public StreamMetadataTask(final LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(final String... urls) {
        this.url = urls[0];
        try {
            final Uri uri = Uri.parse(this.url);
            final String page = uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html";
            final HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
            // SHOUTcast servers give the status page only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                final InputStream in = connection.getInputStream();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int n;
                // Reading stops at the end of the stream, on cancel, or once 65536 bytes are kept.
                // The last chunk can take the total up to 4095 bytes past that.
                while ((n = in.read(buffer)) > 0 && out.size() < 65536 && !this.isCancelled()) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (final IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(final String html) {
        final StreamMetadata metadata = html != null ? StreamMetadata.fromHtml(html) : StreamMetadata.empty();
        // The result is compared by reference, so only the value empty() returns counts as a
        // failure. onError runs before onLoaded, so the listener hears of the error before it gets
        // the result.
        if (metadata == StreamMetadata.empty()) {
            this.listener.onError(this.url, html == null ? -1 : -3);
        }
        this.listener.onLoaded(metadata);
    }
}

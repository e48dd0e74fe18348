/*
 * Streams one HTTP(S) GET into a local file and reports size and progress to a listener that can
 * stop the transfer. The status code and content type are checked before any byte is written. The
 * finally block always disconnects and deletes the target unless the whole body was copied, so a
 * failed or stopped download leaves no partial file behind.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP.
 */
public final class DownloadEngine {

    /** Told of the size and progress of a download. */
    public interface DownloadListener {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** @return True to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private DownloadEngine() {
    }

    /**
     * GET the URL into the file. A refused response (not 2xx, or an unacceptable content type)
     * or a failed transfer throws; the partial file is removed when the download fails or stops.
     */
    public static void download(final String fromUri, final File to, final String acceptHeader,
                                final Collection<String> unacceptableMimeTypes, final DownloadListener l) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        boolean complete = false;
        try {
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            // Only codes 200 to 299 go on; a 304 or a 404 both throw here.
            if ((code < 200) || (code >= 300)) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            // Only the media type counts: "Audio/MPEG; charset=x" becomes "audio/mpeg". So the set
            // should hold lowercase types without parameters. A missing header becomes an empty
            // string.
            final String mimeType = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType);
            }
            // -1 is passed on when the server sends no length.
            l.setTotalBytes(connection.getContentLengthLong());
            final byte[] buffer = new byte[l.getBufferSize()];
            long progress = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                int count;
                // The stop flag is checked before each read, so a true from onProgress ends the
                // loop right after the chunk just written.
                while (!stopped && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    progress += count;
                    stopped = l.onProgress(progress);
                }
            }
            // A stop leaves complete false, so the finally block deletes the file even though no
            // exception was thrown.
            complete = !stopped;
        }
        finally {
            connection.disconnect();
            if (!complete) {
                to.delete();
            }
        }
    }
}

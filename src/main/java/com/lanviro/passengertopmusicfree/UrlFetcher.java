package com.lanviro.passengertopmusicfree;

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
 * Fetches a URL into a file over HTTP, reporting progress to a FetchListener.
 */
public final class UrlFetcher {
    public interface FetchListener {
        int getUpdateThreshold();

        /**
         * Returns true to cancel the fetch.
         */
        boolean onProgress(long bytes);

        void setTotalBytes(long total);
    }

    private UrlFetcher() {
    }

    /**
     * A GET with the given Accept header. A non-2xx answer or an unacceptable content type throws
     * an IOException. The length (0 when unknown) is reported first, then the bytes read each time
     * at least the listener's threshold more have arrived, and at the end. When onProgress returns
     * true the fetch stops, the partial file is deleted and the call returns normally.
     */
    public static void fetch(String from, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                             FetchListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + from);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(type)) {
                    throw new IOException("Unacceptable content type " + type + " for " + from);
                }
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int threshold = listener.getUpdateThreshold();

            boolean cancelled = false, complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0, reported = 0;
                int count;
                while (!cancelled && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= threshold) {
                        reported = bytes;
                        cancelled = listener.onProgress(bytes);
                    }
                }
                if (!cancelled && reported != bytes) cancelled = listener.onProgress(bytes);
                complete = !cancelled;
            } finally {
                in.close();
                out.close();
                // a cancelled or failed fetch leaves no partial file
                if (!complete) to.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}

package com.quatalor.songs.zahrahits;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches one URL into a file with an HTTP GET, reporting progress to a listener that may stop it.
 */
final class ChunkDownloader {

    interface ProgressListener {
        void setTotalBytes(long totalBytes);

        /** Bytes between two progress calls. */
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long downloadedBytes);
    }

    private ChunkDownloader() {
    }

    /**
     * Throws IOException for a failed request, an answer outside 2xx or a content type listed as
     * unacceptable. A stopped download leaves the bytes read so far in the file.
     */
    static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + url);
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            int step = listener.getBufferSize();
            byte[] buffer = new byte[8192];
            long total = 0;
            long reported = 0;
            boolean stop = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int n;
                while (!stop && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (total - reported >= step) {
                        reported = total;
                        stop = listener.onProgress(total);
                    }
                }
            }
            if (!stop && total != reported) {
                listener.onProgress(total);
            }
        } finally {
            connection.disconnect();
        }
    }
}

package com.midalia.siska.ragekentrung;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Fetches a URL into a file, telling a {@link DownloadListener} of the progress.
 */
final class DownloadManager {

    interface DownloadListener {
        void setTotalBytes(long totalBytes);

        int getChunkSize();

        /**
         * Returns true when the download is cancelled.
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * Throws IOException for an HTTP answer that is not a success and for a Content-Type in
     * unacceptableMimeTypes. onProgress is called after each chunk and at the end; when it answers
     * true the download stops and the part written is removed.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (connection instanceof HttpURLConnection) {
            int code = ((HttpURLConnection) connection).getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + ": " + fromUri);
            }
        }
        String contentType = connection.getContentType();
        String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
        if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
            throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
        }
        listener.setTotalBytes(connection.getContentLength());
        boolean cancelled = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            long reported = 0;
            for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                if (done - reported >= listener.getChunkSize()) {
                    reported = done;
                    cancelled = listener.onProgress(done);
                }
            }
            if (!cancelled) {
                cancelled = listener.onProgress(done);
            }
        }
        if (cancelled) {
            toFile.delete();
        }
    }
}

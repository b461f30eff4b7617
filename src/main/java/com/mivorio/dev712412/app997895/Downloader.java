package com.mivorio.dev712412.app997895;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URI into a file with an HTTP GET. The body goes to a ".part" file next to the
 * target, which takes the target's place only when the whole body has arrived, so a failed or
 * cancelled download leaves no file behind.
 */
public class Downloader {

    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        int getProgressStep();

        // Returns true when the download is cancelled.
        boolean reportProgress(long progressBytes);
    }

    /**
     * Throws IOException for a response other than 200, or one whose MIME type is listed in
     * unacceptableMimeTypes. Returns without a file once the listener reports a cancel.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + " " + fromUri);
                    }
                }
            }
            long total = connection.getContentLength();
            listener.setTotalBytes(total);
            File partFile = new File(toFile.getPath() + ".part");
            boolean cancelled = false;
            boolean done = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long progress = 0;
                long reported = 0;
                int step = listener.getProgressStep();
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    progress += n;
                    if (progress - reported >= step) {
                        reported = progress;
                        cancelled = listener.reportProgress(progress);
                    }
                }
                if (!cancelled) {
                    cancelled = listener.reportProgress(progress);
                }
                done = !cancelled;
            } finally {
                out.close();
                in.close();
                if (!done) {
                    partFile.delete();
                }
            }
            if (!done) {
                return;
            }
            if (!partFile.renameTo(toFile)) {
                partFile.delete();
                throw new IOException("Unable to write " + toFile.getPath());
            }
        } finally {
            connection.disconnect();
        }
    }
}

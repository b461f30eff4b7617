package com.mivorio.dev712412.app997895;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status page, the "7.html" at the root of the stream's server. Its body
 * holds seven values separated by commas: current listeners, stream status, peak listeners,
 * max listeners, unique listeners, bitrate and song title. For example
 * "<html><body>3,1,10,100,3,128,Artist - Song, live</body></html>".
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {

    /**
     * Hears the metadata, or the error and then the empty metadata, on the main thread.
     */
    public interface ResultListener {
        void onResult(StreamMetadata metadata);

        /**
         * url is the stream's address. code is NOT_A_STATUS_PAGE or BAD_STATUS_PAGE when the
         * server answered with a page that holds no status, NO_CONNECTION when the page could not
         * be read, and otherwise the HTTP response code.
         */
        void onError(String url, int code);
    }

    public static final int NOT_A_STATUS_PAGE = -1;
    public static final int NO_CONNECTION = -2;
    public static final int BAD_STATUS_PAGE = -3;

    /**
     * A status page is short. A server that sends its stream instead is read no further.
     */
    private static final int MAX_PAGE_LENGTH = 16384;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultListener listener;
    private String url;
    private int errorCode;

    public StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL streamUrl = new URL(url);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
            // SHOUTCAST servers send the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = connection.getResponseCode();
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = NO_CONNECTION;
            return null;
        }

        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            errorCode = NOT_A_STATUS_PAGE;
            return null;
        }
        // The song title is last, so commas in it stay in it.
        String[] values = body.group(1).trim().split(",", 7);
        if (values.length != 7) {
            errorCode = NOT_A_STATUS_PAGE;
            return null;
        }
        try {
            return new StreamMetadata(Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            errorCode = BAD_STATUS_PAGE;
            return null;
        }
    }

    /**
     * After an error the listener hears it and then gets the empty metadata, so that it always
     * gets a result.
     */
    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            listener.onError(url, errorCode);
            metadata = StreamMetadata.empty();
        }
        listener.onResult(metadata);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (out.size() < MAX_PAGE_LENGTH && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}

/*
 * Reads a live stream's status page and turns it into a StreamMetadata for an AudioListener.
 * doInBackground fetches the page and passes its text to parse, and onPostExecute hands the result
 * to the listener. When either step fails it returns null and leaves a code in errorCode, which
 * onPostExecute reads to report the error before the null metadata.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, /7.html on the stream's server, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class HtmlFetchTask extends TrackInfoTask<String, StreamMetadata> {
    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_HTTP = -2;
    static final int ERROR_NO_FIGURES = -3;

    /**
     * On failure onError comes first, with the stream URL and one of the ERROR codes, then
     * onMetadata with null.
     */
    public interface AudioListener {
        void onMetadata(StreamMetadata metadata);

        void onError(String url, int code);
    }

    private final AudioListener listener;
    private String url;
    private int errorCode;

    public HtmlFetchTask(AudioListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        url = params[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Any status other than 200, redirects included, counts as an HTTP error and the
                // body is not read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP;
                    return null;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder page = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator, so a line break inside the body leaves
                    // no gap between its parts.
                    page.append(line);
                }
                return parse(page.toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_UNREADABLE;
            return null;
        }
    }

    private StreamMetadata parse(String page) {
        // Keeps only the text between the body tags, matched across lines and in any case. A page
        // with no body tag is kept whole.
        String body = page.replaceAll("(?is).*<body>(.*)</body>.*", "$1").trim();
        // The limit of 7 leaves any further commas in the song title, e.g. "3,1,10,100,5,128,A, B"
        // gives the title "A, B".
        String[] fields = body.split(",", 7);
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (RuntimeException e) {
            errorCode = ERROR_NO_FIGURES;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            listener.onError(url, errorCode);
        }
        listener.onMetadata(metadata);
    }
}

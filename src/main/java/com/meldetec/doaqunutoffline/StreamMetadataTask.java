package com.meldetec.doaqunutoffline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page http://host:port/7.html of the SHOUTCAST server behind a live stream URL.
 * Its body holds seven comma separated fields: current listeners, status, peak listeners, max
 * listeners, unique listeners, bitrate and the song title, which may itself contain commas. Any
 * other page, or a failed request, is reported as bad HTML for the stream URL.
 */
final class StreamMetadataTask extends MetadataTask<String, TrackData> {
    private static final int TIMEOUT_MILLIS = 15000;

    interface Listener {
        void onTrackDataLoaded(TrackData trackData);

        void onBadHtml(String url);
    }

    private final Listener listener;
    private String url;

    StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackData doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            int port = streamUrl.getPort() != -1 ? streamUrl.getPort() : streamUrl.getDefaultPort();
            connection = (HttpURLConnection) new URL("http", streamUrl.getHost(), port, "/7.html").openConnection();
            // SHOUTCAST servers send the status page to browsers and the audio stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            } finally {
                reader.close();
            }
            return parse(body.toString());
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The page's text without its tags, e.g. "3,1,10,100,2,128,Song, Title"; null when it is not
     * six numbers and a title.
     */
    static TrackData parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        try {
            return new TrackData(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackData trackData) {
        if (trackData != null) {
            listener.onTrackDataLoaded(trackData);
        } else {
            listener.onBadHtml(url);
        }
    }
}

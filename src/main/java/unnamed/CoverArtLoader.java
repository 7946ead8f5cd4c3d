/*
 * Builds a track.getInfo query from the title, artist and key, reads the JSON reply through
 * HttpURLConnection, and walks the album's image array from its last entry down to the first
 * non-empty URL. Any failure ends in the catch and gives null: a missing track or album object, an
 * error status, a timeout, or bad JSON. The connection is disconnected in every case.
 */
package unnamed;

import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Looks a song's album cover up through Last.fm's track.getInfo.
 */
public class CoverArtLoader {
    // the API root the look-ups go to
    public static String apiRoot = "https://ws.audioscrobbler.com/2.0/";

    // the URL of the largest album image, or null on any failure
    public static String findCoverArtUrl(String title, String artist, String apiKey) {
        HttpURLConnection connection = null;
        try {
            // Each value is URL-encoded on its own. A null value becomes an empty parameter, so a
            // missing artist sends artist= rather than the text null.
            String query = "?method=track.getInfo&format=json&artist=" + encode(artist)
                    + "&track=" + encode(title) + "&api_key=" + encode(apiKey);
            connection = (HttpURLConnection) new URL(apiRoot + query).openConnection();
            // Ten-second limits on connecting and on each read keep a stalled server from blocking
            // the caller indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                    body.write(buffer, 0, n);
            }
            JSONArray images = new JSONObject(body.toString("UTF-8"))
                    .getJSONObject("track").getJSONObject("album").getJSONArray("image");
            // the images go from the smallest to the largest
            for (int i = images.length() - 1; i >= 0; i--) {
                // optString gives an empty string when #text is absent, and that entry is skipped.
                // With images small, large and an empty last entry, the loop passes over the empty
                // one and returns the large URL.
                String url = images.getJSONObject(i).optString("#text");
                if (!TextUtils.isEmpty(url))
                    return url;
            }
        }
        catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    private static String encode(String value) throws Exception {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
}

/*
 * Wraps one MediaPlayer for a stream URL and reports its life to a StreamListener. play builds and
 * configures the player and starts asynchronous preparation; the prepared callback starts
 * playback, and errors and completion are passed on. pause, resume, setVolume and isPlaying act on
 * the current player and do nothing once release has nulled it. getStreamInfo opens its own HTTP
 * connection to the URL last given to play and parses the first ICY metadata block into a
 * StreamInfo.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plays a stream URL through MediaPlayer and reads the stream's ICY metadata on request.
 */
public class StreamPlayer {
    public interface StreamListener {
        void onPrepared();

        void onError();

        void onCompletion();

        void onInfo(StreamInfo streamInfo);
    }

    // the song a stream reports
    public static class StreamInfo {
        public String title;
        public String artist;
        public String coverArtUrl;
    }

    private final Context context;
    private StreamListener listener;
    private MediaPlayer mediaPlayer;
    private String url;

    public StreamPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setListener(StreamListener listener) {
        this.listener = listener;
    }

    // prepares asynchronously; playback starts when prepared
    public synchronized void play(String url) throws IOException {
        // The URL is kept because getStreamInfo reconnects to it rather than reading from the
        // MediaPlayer.
        this.url = url;
        mediaPlayer = new MediaPlayer();
        // A partial wake lock keeps the CPU running while the player plays with the screen off.
        mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Sound begins only in this callback, so play returns before playback, and the listener's
        // onPrepared comes after start.
        mediaPlayer.setOnPreparedListener(player -> {
            player.start();
            if (listener != null)
                listener.onPrepared();
        });
        mediaPlayer.setOnErrorListener((player, what, extra) -> {
            if (listener != null)
                listener.onError();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        mediaPlayer.setOnCompletionListener(player -> {
            if (listener != null)
                listener.onCompletion();
        });
        mediaPlayer.setDataSource(url);
        // setDataSource can throw IOException; play then leaves before prepareAsync and the
        // exception reaches the caller.
        mediaPlayer.prepareAsync();
    }

    public synchronized void pause() {
        if (mediaPlayer != null)
            mediaPlayer.pause();
    }

    public synchronized void resume() {
        if (mediaPlayer != null)
            mediaPlayer.start();
    }

    public synchronized void release() {
        if (mediaPlayer != null) {
            // The player is reset before it is released, and the field is then nulled, so later
            // calls become no-ops and isPlaying reports false.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public synchronized boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    // the same volume on both channels
    public synchronized void setVolume(float volume) {
        if (mediaPlayer != null)
            mediaPlayer.setVolume(volume, volume);
    }

    /**
     * Reads the first ICY metadata block of the current stream. Null when the stream sends no
     * metadata or no title, or cannot be read.
     */
    public StreamInfo getStreamInfo() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // With the Icy-MetaData request header, an ICY server states in icy-metaint how many
            // audio bytes come before each metadata block. A missing or zero header means no
            // metadata, so the method returns null.
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            if (metaInt <= 0)
                return null;
            DataInputStream in = new DataInputStream(connection.getInputStream());
            // audio bytes come first, then one length byte in 16-byte units, then the metadata
            in.readFully(new byte[metaInt]);
            // The length byte is unsigned, so a block holds 0 to 255 × 16 = 4080 bytes; a byte of
            // 3 gives 48 bytes. A zero length gives an empty string, for which parseStreamTitle
            // returns null.
            byte[] metadata = new byte[in.readUnsignedByte() * 16];
            in.readFully(metadata);
            // Zero padding after the closing quote stays in the string, but the parser reads only
            // up to the quote.
            return parseStreamTitle(new String(metadata, StandardCharsets.UTF_8));
        }
        catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    // StreamTitle='Artist - Title'; gives the artist and the title
    private static StreamInfo parseStreamTitle(String metadata) {
        int start = metadata.indexOf("StreamTitle='");
        if (start < 0)
            return null;
        start += "StreamTitle='".length();
        // Without a closing '; the title runs to the end of the block before trimming.
        int end = metadata.indexOf("';", start);
        String streamTitle = (end < 0 ? metadata.substring(start) : metadata.substring(start, end)).trim();
        if (streamTitle.isEmpty())
            return null;
        StreamInfo info = new StreamInfo();
        // Only the first " - " splits the title: "A - B - C" gives artist A and title "B - C".
        // "Title only" sets just the title and leaves the artist null.
        int dash = streamTitle.indexOf(" - ");
        if (dash < 0) {
            info.title = streamTitle;
        }
        else {
            info.artist = streamTitle.substring(0, dash).trim();
            info.title = streamTitle.substring(dash + 3).trim();
        }
        return info;
    }
}

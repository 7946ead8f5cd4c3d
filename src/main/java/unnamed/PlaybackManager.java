package unnamed;

import android.media.MediaPlayer;

import java.util.ArrayList;

/**
 * Holds the station list with the current position, and the players the service reports, so that
 * the receiver and the UI can ask about playback.
 */
public class PlaybackManager {
    private static PlaybackManager instance;

    /**
     * Starts empty, so the getters below work before any list is set.
     */
    private ArrayList<Station> stationList = new ArrayList<>();
    private int position;
    private boolean loading;
    private MediaPlayer mediaPlayer;
    private StreamPlayer streamPlayer;
    private StreamPlayer.StreamInfo streamInfo;

    public static synchronized PlaybackManager getInstance() {
        if (instance == null)
            instance = new PlaybackManager();
        return instance;
    }

    // the position starts at the first station
    public synchronized void setStationList(ArrayList<Station> stationList) {
        // Keeps the caller's list itself, so later changes to that list show up here.
        this.stationList = stationList;
        position = 0;
    }

    public synchronized ArrayList<Station> getStationList() {
        return stationList;
    }

    // null with no stations
    public synchronized Station getCurrentStation() {
        // With an empty list, position 0 is already out of range.
        if (position >= stationList.size())
            return null;
        return stationList.get(position);
    }

    // null past the end, with the position unchanged
    public synchronized Station moveToNext() {
        // Example: with 3 stations at position 2, 3 >= 3 gives null and the position stays at 2.
        if (position + 1 >= stationList.size())
            return null;
        return stationList.get(++position);
    }

    // null before the start, with the position unchanged
    public synchronized Station moveToPrevious() {
        if (position <= 0)
            return null;
        return stationList.get(--position);
    }

    public synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }

    public synchronized boolean isLoading() {
        return loading;
    }

    public synchronized void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public synchronized void setStreamPlayer(StreamPlayer streamPlayer) {
        this.streamPlayer = streamPlayer;
    }

    // true while either player plays
    public synchronized boolean isPlaying() {
        // Checks both players because either one may have been set.
        return (streamPlayer != null && streamPlayer.isPlaying())
                || (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    public synchronized void setStreamInfo(StreamPlayer.StreamInfo streamInfo) {
        this.streamInfo = streamInfo;
    }

    public synchronized StreamPlayer.StreamInfo getStreamInfo() {
        return streamInfo;
    }

    /**
     * Only drops the references. The players are not released here.
     */
    public synchronized void onPlayerReleased() {
        mediaPlayer = null;
        streamPlayer = null;
    }

    // keeps the stations, so that a later play can start again
    public synchronized void release() {
        // The station list and the position survive.
        onPlayerReleased();
        streamInfo = null;
        loading = false;
    }
}

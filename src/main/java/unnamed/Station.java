package unnamed;

import android.content.Context;
import android.text.TextUtils;

/**
 * A radio station and the song it is playing now, as the stream's metadata tells.
 */
public class Station {
    private final String name;
    private final String description;
    private final String streamUrl;
    /**
     * Both song fields start out null and change while the station plays.
     */
    private String songTitle;
    private String songArtist;

    public Station(String name, String description, String streamUrl) {
        this.name = name;
        this.description = description;
        this.streamUrl = streamUrl;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The context goes unused. The URL comes back as it was given.
     */
    public String getStreamUrl(Context context) {
        return streamUrl;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public void setSongArtist(String songArtist) {
        this.songArtist = songArtist;
    }

    // "Artist - Title", or the title alone when no artist is known
    public String getSongInfo() {
        // Example: "Artist - Title". A null title with no artist gives null.
        if (TextUtils.isEmpty(songArtist))
            return songTitle;
        return songArtist + " - " + songTitle;
    }
}

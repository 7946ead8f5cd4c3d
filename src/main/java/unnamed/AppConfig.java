package unnamed;

import android.content.Context;

import com.telmerel.pinoyjuanradio.R;

/**
 * App-wide settings: single or multi radio mode, as the starting activity set it, and the cover-art
 * API key.
 */
public class AppConfig {
    private static AppConfig instance;

    private boolean singleRadio;
    private String coverArtApiKey;

    /**
     * Made on first use. Synchronized so that two threads never create two instances.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null)
            instance = new AppConfig();
        return instance;
    }

    // called by the starting activity
    public void setup(Context context, boolean singleRadio) {
        // Until setup runs, isSingleRadio is false and the key is null.
        this.singleRadio = singleRadio;
        coverArtApiKey = context.getString(R.string.cover_art_api_key);
    }

    public boolean isSingleRadio() {
        return singleRadio;
    }

    public String getCoverArtApiKey() {
        return coverArtApiKey;
    }

    // drops the instance; the next getInstance starts afresh
    public void release() {
        // Locks the same class monitor as getInstance. A release from an older instance leaves a
        // newer one in place.
        synchronized (AppConfig.class) {
            if (instance == this)
                instance = null;
        }
    }
}

package unnamed;

/**
 * Told by AudioFocusHelper when audio focus is gained or lost.
 */
public interface AudioFocusListener {
    /**
     * Called on AUDIOFOCUS_GAIN, which also ends an earlier transient or ducking loss.
     */
    void onFocusGained();

    // canDuck: playback may go on at a lower volume
    void onFocusLost(boolean canDuck);
}

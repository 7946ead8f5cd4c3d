/*
 * Bridges the platform's audio-focus callbacks to an AudioFocusListener. requestFocus asks for
 * lasting focus on the music stream with this object as the callback, and each later focus change
 * is folded into one of the listener's two calls.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons music-stream audio focus and passes focus changes on to its listener.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioFocusListener listener;

    public AudioFocusHelper(Context context, AudioFocusListener listener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    // true when the AudioManager grants the focus
    public boolean requestFocus() {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        // The same object is passed here as in requestFocus, which is how the AudioManager matches
        // the request being abandoned.
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Full and transient losses both report canDuck false, and only a transient loss that
        // allows ducking reports true. Any other code, such as the transient gain kinds, is
        // ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                listener.onFocusLost(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onFocusLost(true);
                break;
            default:
                break;
        }
    }
}

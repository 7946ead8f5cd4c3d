/*
 * Checks that notification buttons, media keys, the becoming-noisy broadcast and a custom stop
 * action change playback through the receiver and the service under Robolectric. Each helper sends
 * a broadcast or clicks a notification view, idles the main looper so the receiver handles it,
 * then runs the service command that the receiver started. Assertions then read the playing flag
 * from the PlaybackManager singleton, and read the last event and notification text through
 * base-class helpers.
 */
package com.telmerel.pinoyjuanradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;

import org.junit.Test;

import unnamed.AppConfig;
import unnamed.PlaybackManager;

public class ReceiverTest extends RadioTestBase {

    // the broadcast reaches the receiver, then the service runs the command it started
    private void broadcast(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        // Idling delivers the broadcast to the receiver; without this step, runStartedCommand
        // would find no command yet.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedCommand();
    }

    /**
     * Clicks the notification view's button, which sends its intent, then delivers it the same way
     * broadcast does.
     */
    private void click(int id) throws Exception {
        notificationView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedCommand();
    }

    private static Intent key(int action, int code) {
        // Tests send ACTION_DOWN for keys that should act and ACTION_UP to check that nothing is
        // started.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
    }

    private boolean playing() {
        return PlaybackManager.getInstance().isPlaying();
    }

    @Test
    public void notificationButtonsReachTheService() throws Exception {
        start(XMultiRadioMainActivity.class);

        // Starting the activity leaves playback running (see the first key test), so the play
        // button toggles it to a pause.
        click(R.id.btn_play);
        assertEquals("PAUSE", lastEvent());
        // Next moves from station one to station two and leaves it playing.
        click(R.id.btn_next);
        assertEquals("Juan Radio Two", notificationText(R.id.tv_radio_name));
        assertTrue(playing());
        click(R.id.btn_stop);
        assertEquals("STOP", lastEvent());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void mediaKeysAndBecomingNoisyReachTheService() throws Exception {
        start(XMultiRadioMainActivity.class);

        broadcast(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(playing());
        // The headset hook acts as play/pause, so it resumes playback.
        broadcast(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        assertTrue(playing());
        broadcast(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertEquals("PAUSE", lastEvent());
        assertFalse(playing());
        broadcast(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertTrue(playing());
        broadcast(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals("Juan Radio Two", notificationText(R.id.tv_radio_name));
        broadcast(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        assertEquals("Juan Radio One", notificationText(R.id.tv_radio_name));

        // Sent without runStartedCommand because no service start is expected, which assertNull
        // checks.
        app.sendBroadcast(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals("PAUSE", lastEvent());
        assertFalse(playing());
        broadcast(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        assertEquals("STOP", lastEvent());

        // not active: play/pause stops
        start(XMultiRadioMainActivity.class).destroy();
        broadcast(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("STOP", lastEvent());
        assertFalse(playing());
    }

    @Test
    public void withNoStationsAKeyStopsAndAnInactiveStopReleasesAll() throws Exception {
        start(XMultiRadioMainActivity.class);
        // With an empty station list, next has no station to move to and stops instead.
        PlaybackManager.getInstance().setStationList(new ArrayList<>());
        broadcast(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals("STOP", lastEvent());
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        start(XSingleRadioMainActivity.class).destroy();
        // Destroying the single-radio activity does not stop its playback.
        assertTrue(playing());
        // The stop action string is built from the package name.
        app.sendBroadcast(new Intent(pkg + ".action.ACTION_STOP"));
        shadowOf(Looper.getMainLooper()).idle();
        // released by the receiver before the service runs the stop
        assertFalse(playing());
        // The receiver also clears the single-radio flag before the service runs.
        assertFalse(AppConfig.getInstance().isSingleRadio());
        // Only now does the service run the stop, so STOP becomes the last event.
        runStartedCommand();
        assertEquals("STOP", lastEvent());
    }
}

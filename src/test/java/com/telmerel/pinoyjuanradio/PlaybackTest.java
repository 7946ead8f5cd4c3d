/*
 * Drives the launcher activities and the stream service together under Robolectric through the
 * RadioTestBase helpers. The tests check the player broadcasts, the foreground notification's
 * layout, texts and play button, and the shared PlaybackManager state. Commands go in as
 * startService intents and are settled through the background executor and the main looper.
 * holdBackground blocks that single-thread executor so that commandNow can queue several commands
 * before any background work runs. The cover-art test serves ICY streams and a JSON API from a
 * local HttpServer and points CoverArtLoader.apiRoot at it.
 */
package com.telmerel.pinoyjuanradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageButton;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import unnamed.AppExecutors;
import unnamed.CoverArtLoader;
import unnamed.PlaybackManager;
import unnamed.PreferenceHelper;
import unnamed.Station;

public class PlaybackTest extends RadioTestBase {

    @Test
    public void multiRadioStartPlaysTheFirstStation() throws Exception {
        start(XMultiRadioMainActivity.class);

        // The start passes through a LOADING broadcast and ends with the first station playing,
        // its name and description shown in the multi layout.
        assertTrue(events().contains("LOADING"));
        assertTrue(PlaybackManager.getInstance().isPlaying());
        assertEquals(R.layout.item_multi_notification_music, notification().contentView.getLayoutId());
        assertEquals("Juan Radio One", notificationText(R.id.tv_radio_name));
        assertEquals("Pinoy hits all day", notificationText(R.id.tv_info));
    }

    @Test
    public void singleRadioStartUsesTheSingleLayoutAndOpensItsActivity() throws Exception {
        start(XSingleRadioMainActivity.class);

        // Single mode keeps one station, and the notification's tap intent opens the single
        // activity rather than the multi one.
        assertEquals(1, PlaybackManager.getInstance().getStationList().size());
        assertEquals(R.layout.item_single_notification_music, notification().contentView.getLayoutId());
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(XSingleRadioMainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void togglePausesAndResumes() throws Exception {
        start(XMultiRadioMainActivity.class);

        // The first toggle pauses and the notification button switches to the play icon; the
        // second resumes and the button switches back to pause.
        command(".action.ACTION_TOGGLE_PLAYBACK");
        assertEquals("PAUSE", lastEvent());
        assertFalse(PlaybackManager.getInstance().isPlaying());
        ImageButton play = notificationView().findViewById(R.id.btn_play);
        assertEquals(R.drawable.ic_play_arrow_white_36dp, shadowOf(play.getDrawable()).getCreatedFromResId());

        command(".action.ACTION_TOGGLE_PLAYBACK");
        assertTrue(PlaybackManager.getInstance().isPlaying());
        play = notificationView().findViewById(R.id.btn_play);
        assertEquals(R.drawable.ic_pause_white_36dp, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void nextAndPreviousStepThroughTheStationsAndStopPastTheEnd() throws Exception {
        start(XMultiRadioMainActivity.class);

        command(".action.ACTION_NEXT");
        assertEquals("Juan Radio Two", notificationText(R.id.tv_radio_name));
        assertTrue(PlaybackManager.getInstance().isPlaying());
        command(".action.ACTION_PREVIOUS");
        assertEquals("Juan Radio One", notificationText(R.id.tv_radio_name));

        // Previous at the first station does not wrap: it broadcasts ERROR and leaves the
        // foreground. From the first station, two nexts reach the third and the third next finds
        // nothing further. The current station stays Juan Radio Three and the event is ERROR.
        command(".action.ACTION_PREVIOUS");
        assertEquals("ERROR", lastEvent());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        command(".action.ACTION_NEXT");
        command(".action.ACTION_NEXT");
        command(".action.ACTION_NEXT");
        assertEquals("Juan Radio Three", PlaybackManager.getInstance().getCurrentStation().getName());
        assertEquals("ERROR", lastEvent());
    }

    @Test
    public void stopReleasesThePlayerAndLeavesTheForeground() throws Exception {
        start(XMultiRadioMainActivity.class);

        command(".action.ACTION_STOP");
        assertEquals("STOP", lastEvent());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse(PlaybackManager.getInstance().isPlaying());

        // a stop while the station is still being resolved: nothing plays
        List<ShadowMediaPlayer> made = new ArrayList<>();
        // This create listener replaces the base class's one for the rest of the test, so every
        // MediaPlayer made from here on is recorded in made.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> made.add(shadow));
        // While the executor is held, PLAY's station loading waits behind the latch and STOP runs
        // first. Once released, the load must make no player and STOP stays the last event.
        CountDownLatch resolving = holdBackground();
        commandNow(".action.ACTION_PLAY");
        commandNow(".action.ACTION_STOP");
        resolving.countDown();
        settle();
        assertTrue(made.isEmpty());
        assertEquals("STOP", lastEvent());

        // stop, then play again: only the second load makes a player
        resolving = holdBackground();
        // A stop followed by a second play while the executor is held: the first queued load must
        // be dropped and only the second builds a player, so made holds exactly one.
        commandNow(".action.ACTION_PLAY");
        commandNow(".action.ACTION_STOP");
        commandNow(".action.ACTION_PLAY");
        resolving.countDown();
        settle();
        assertEquals(1, made.size());
        assertTrue(PlaybackManager.getInstance().isPlaying());
    }

    // the background executor waits until the latch is counted down
    private CountDownLatch holdBackground() {
        CountDownLatch latch = new CountDownLatch(1);
        // This task occupies the single background thread, so anything submitted later waits until
        // countDown.
        AppExecutors.getInstance().getBackgroundExecutor().execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that the executor thread still sees it.
                Thread.currentThread().interrupt();
            }
        });
        return latch;
    }

    @Test
    public void sleepTimerTicksEverySecondAndStopsAtZero() throws Exception {
        // commit writes the minute synchronously, before the activity and service start.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(PreferenceHelper.KEY_SLEEP_TIMER_MINUTES, 1).commit();
        start(XMultiRadioMainActivity.class);

        // One minute is 60 000 ms. After one second of main-looper time the countdown broadcast
        // carries 59 000, and 59 more seconds reach zero, which stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(59_000L, lastIntent().getLongExtra("value", -1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals("STOP", lastEvent());
        assertFalse(PlaybackManager.getInstance().isPlaying());

        // with no minutes set, one broadcast of 0
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // Cleared preferences read as 0 minutes, so the update command must add exactly one
        // broadcast, with value 0.
        int before = events().size();
        command(".action.ACTION_UPDATE_SLEEP_MODE");
        assertEquals(before + 1, events().size());
        assertEquals("UPDATE_SLEEP_MODE", lastEvent());
        assertEquals(0L, lastIntent().getLongExtra("value", -1));
    }

    @Test
    public void connectionLostStopsAndTheNextToggleLoadsAgain() throws Exception {
        start(XMultiRadioMainActivity.class);

        command(".action.ACTION_CONNECTION_LOST");
        assertEquals("CONNECTION_LOST", lastEvent());
        assertFalse(PlaybackManager.getInstance().isPlaying());

        int before = events().size();
        // After a lost connection the toggle goes through LOADING again rather than only resuming,
        // and the station ends up playing.
        command(".action.ACTION_TOGGLE_PLAYBACK");
        assertTrue(events().subList(before, events().size()).contains("LOADING"));
        assertTrue(PlaybackManager.getInstance().isPlaying());
    }

    @Test
    public void completionAndPlayerErrorAreBroadcast() throws Exception {
        start(XMultiRadioMainActivity.class);
        // Fires the shadow player's callbacks the way MediaPlayer would. The error path also takes
        // the service out of the foreground.
        player.invokeCompletionListener();
        assertEquals("COMPLETE", lastEvent());

        command(".action.ACTION_TOGGLE_PLAYBACK");
        player.invokeErrorListener(1, 0);
        assertEquals("ERROR", lastEvent());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void audioFocusDucksPausesAndResumes() throws Exception {
        start(XMultiRadioMainActivity.class);
        // The listener taken here is the one passed with the last focus request, which the service
        // made on play.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;

        // A duckable loss sets the volume to 0.1, a full loss pauses, and a later gain restores
        // 1.0 and resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, player.getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("PAUSE", lastEvent());
        assertFalse(PlaybackManager.getInstance().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, player.getRightVolume(), 0.001f);
        assertTrue(PlaybackManager.getInstance().isPlaying());
    }

    @Test
    public void nowPlayingShowsTheStreamTitleAndFindsTheCoverArt() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the station URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/meta", exchange -> {
            // 8 audio bytes, a length byte in 16-byte units, then the metadata with the query's title
            byte[] meta = Arrays.copyOf(("StreamTitle='" + exchange.getRequestURI().getQuery() + "';")
                    .getBytes(StandardCharsets.UTF_8), 48);
            exchange.getResponseHeaders().add("icy-metaint", "8");
            // 57 bytes = 8 audio bytes + 1 length byte + 48 metadata bytes, matching icy-metaint 8
            // and the length byte 3 × 16.
            exchange.sendResponseHeaders(200, 57);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[8]);
                out.write(3);
                out.write(meta);
            }
        });
        // /plain sends no icy-metaint header, so reading stream info from it yields null.
        server.createContext("/plain", exchange -> {
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write(new byte[8]);
            exchange.close();
        });
        server.createContext("/api", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Only a query with the method, artist Artist and track Title gets the JSON. Any other
            // gets a 404 with no body, which CoverArtLoader turns into null.
            boolean known = query.contains("method=track.getInfo") && query.contains("artist=Artist")
                    && query.contains("track=Title");
            // The image array ends with an empty entry, so the loader has to skip it and pick
            // large.png.
            byte[] body = ("{\"track\":{\"album\":{\"image\":[{\"#text\":\"http://img/small.png\"},"
                    + "{\"#text\":\"http://img/large.png\"},{\"#text\":\"\"}]}}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            if (known)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String root = "http://127.0.0.1:" + server.getAddress().getPort();
            CoverArtLoader.apiRoot = root + "/api";
            // The activity's play intent is still pending here, so the three local stations
            // replace the resource list before runStartedCommand runs it.
            Robolectric.buildActivity(XMultiRadioMainActivity.class).setup();
            ArrayList<Station> stations = new ArrayList<>();
            stations.add(new Station("Meta", "with metadata", root + "/meta?Artist%20-%20Title"));
            stations.add(new Station("Plain", "without metadata", root + "/plain"));
            stations.add(new Station("Solo", "a title alone", root + "/meta?Title%20only"));
            PlaybackManager.getInstance().setStationList(stations);
            runStartedCommand();

            List<String> events = events();
            assertTrue(events.contains("UPDATE_INFO"));
            assertEquals("Artist - Title", notificationText(R.id.tv_info));
            assertEquals("UPDATE_COVER_ART", lastEvent());
            // The cover-art broadcast comes after the info update and carries the largest
            // non-empty image URL.
            assertEquals("http://img/large.png", lastIntent().getStringExtra("value"));

            command(".action.ACTION_NEXT");
            // The plain station sends no metadata, so the info is reset and the notification falls
            // back to the station's description.
            assertEquals("RESET_INFO", lastEvent());
            assertEquals("without metadata", notificationText(R.id.tv_info));

            // no artist: the title alone, and no cover art
            command(".action.ACTION_NEXT");
            assertEquals("UPDATE_INFO", lastEvent());
            assertEquals("Title only", notificationText(R.id.tv_info));
        }
        finally {
            // A delay of 0 closes the server at once, even when an assertion above fails.
            server.stop(0);
        }
    }
}

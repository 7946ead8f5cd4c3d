package com.telmerel.pinoyjuanradio;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telmerel.pinoyjuanradio.stream.service.YPYStreamService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import unnamed.AppExecutors;
import unnamed.PlaybackManager;

/** Runs the app as its start joins it: activity, then each startService intent as a service command. */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final String pkg = app.getPackageName();
    protected ShadowMediaPlayer player; // the last MediaPlayer made
    protected ServiceController<YPYStreamService> service;

    @Before
    public void setUpHost() {
        // the host's stand-in for a stream: one hour long, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // Set again for every new player, so player always holds the latest one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        // The manager is shared across tests. release clears the players and info a previous test
        // left behind.
        PlaybackManager.getInstance().release();
    }

    @After
    public void tearDownHost() throws Exception {
        // Drains pending work so it cannot run on into the next test.
        settle();
    }

    protected ActivityController<? extends Activity> start(Class<? extends Activity> activity) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity).setup();
        // startService from the activity is only recorded. This runs it.
        runStartedCommand();
        return controller;
    }

    protected void command(String action) throws Exception {
        // Goes through startService so the intent is queued for runStartedCommand.
        app.startService(new Intent(app, YPYStreamService.class).setAction(pkg + action));
        runStartedCommand();
    }

    // runs a command at once; its background work waits its turn
    protected void commandNow(String action) {
        // Runs onStartCommand directly without settling, so any background tasks it queues wait
        // behind a held task.
        service.withIntent(new Intent(app, YPYStreamService.class).setAction(pkg + action)).startCommand(0, 1);
    }

    // the next intent given to startService runs as the service's command
    protected void runStartedCommand() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service command", intent);
        // The service is created once per test and reused for every command.
        if (service == null)
            service = Robolectric.buildService(YPYStreamService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        settle();
    }

    // four rounds of background tasks and due main-looper messages: load, prepare, info, cover art
    protected void settle() throws Exception {
        // An empty task waited on proves every earlier task on the single thread has finished.
        // Each of the four rounds lets one step queue the next.
        for (int i = 0; i < 4; i++) {
            AppExecutors.getInstance().getBackgroundExecutor().submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // the KEY_ACTION of each player broadcast so far, without the package prefix
    protected List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ((pkg + ".action.ACTION_BROADCAST_PLAYER").equals(intent.getAction()))
                events.add(intent.getStringExtra("KEY_ACTION").replace(".action.ACTION_", ""));
        return events;
    }

    protected Intent lastIntent() {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        // Throws when nothing has been broadcast yet.
        return intents.get(intents.size() - 1);
    }

    protected String lastEvent() {
        List<String> events = events();
        // Null when there are no player broadcasts.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    protected Notification notification() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    protected View notificationView() {
        // Inflates the RemoteViews so its child views can be read.
        return notification().contentView.apply(app, null);
    }

    protected String notificationText(int id) {
        return ((TextView) notificationView().findViewById(id)).getText().toString();
    }
}

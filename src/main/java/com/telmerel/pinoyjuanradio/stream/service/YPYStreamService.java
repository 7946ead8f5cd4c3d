/*
 * Runs radio-stream playback as a foreground service, driven by package-prefixed actions in
 * onStartCommand. Those actions move a playbackState code through play, pause, next/previous,
 * stop, sleep-timer and connection-lost paths. A load goes loadCurrentStation → resolveAndPlay,
 * which resolves the stream URL on a background executor and then, under the service lock and only
 * if loadGeneration has not changed, creates a StreamPlayer in playUrl. The player's listener then
 * sets the state to playing, error or complete. Each change is sent as a broadcast whose
 * KEY_ACTION extra names the event, and showNotification rebuilds the foreground notification
 * whose buttons target YPYIntentReceiver.
 */
package com.telmerel.pinoyjuanradio.stream.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.telmerel.pinoyjuanradio.R;
import com.telmerel.pinoyjuanradio.XMultiRadioMainActivity;
import com.telmerel.pinoyjuanradio.XSingleRadioMainActivity;

import unnamed.AppConfig;
import unnamed.AppExecutors;
import unnamed.AudioFocusHelper;
import unnamed.AudioFocusListener;
import unnamed.BuildVersion;
import unnamed.CoverArtLoader;
import unnamed.NetworkUtil;
import unnamed.PlaybackManager;
import unnamed.PreferenceHelper;
import unnamed.Station;
import unnamed.StreamPlayer;

public class YPYStreamService extends Service implements AudioFocusListener
{

    // Instance Variables
    // media players
    private MediaPlayer mediaPlayer;
    /**
     * Set by createStreamPlayer and nulled by releasePlayers; every null check on it means "no
     * active stream".
     */
    private StreamPlayer streamPlayer;

    // notification properties
    private NotificationManager notificationManager;
    /**
     * Last notification built by showNotification, passed to startForeground under id 1000.
     */
    private Notification foregroundNotification;

    // now-playing radio
    private Station currentStation;

    // audio focus
    private enum AudioFocus
    {
        /**
         * NO_FOCUS_NO_DUCK pauses the player, NO_FOCUS_CAN_DUCK lowers the volume to 0.1, and
         * FOCUSED restores the volume to 1.0 (see updateStreamPlayerFocus).
         */
        NO_FOCUS_NO_DUCK,
        NO_FOCUS_CAN_DUCK,
        FOCUSED
    }
    private AudioFocusHelper audioFocusHelper;
    /**
     * Starts without focus, so the first loadCurrentStation asks the helper for it.
     */
    private AudioFocus audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;

    /**
     * Blocks a second loadCurrentStation while one is in progress; it is cleared when the
     * background load finishes, and by stopPlayback and resetStreamPlayer.
     */
    private boolean isLoadingStation;
    // counts loads; a stop or a newer load makes a pending background load stale
    private int loadGeneration;
    /**
     * Runs the sleep-timer ticks; removeCallbacksAndMessages(null) clears every pending tick, both
     * on timer restart and on stop.
     */
    private Handler handler = new Handler();

    // 1 loading, 2 playing, 3 paused, 4 stopped, 5 error, 6 complete, 7 connection lost
    private int playbackState = 4;
    /**
     * Milliseconds left on the sleep timer, lowered by 1000 per tick and broadcast each time.
     */
    private int sleepMillisRemaining;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start the service with commands, not bind to it.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Passing this as the listener makes the helper call onFocusGained and onFocusLost.
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null)
        {
            String action = intent.getAction();
            if(!TextUtils.isEmpty(action))
            {
                String prefix = this.getPackageName();
                if(action.equalsIgnoreCase(prefix + ".action.ACTION_TOGGLE_PLAYBACK"))
                {
                    // After completion (6) or connection loss (7) the player has already been
                    // released, so toggling restarts with a fresh load and sleep timer instead of
                    // a resume.
                    if(playbackState == 6 || playbackState == 7){
                        startSleepTimer();
                        play();
                    }
                    else{
                        togglePlayback();
                    }
                }
                else if(action.equalsIgnoreCase(prefix + ".action.ACTION_PLAY")){
                    startSleepTimer();
                    play();
                }
                else if(action.equalsIgnoreCase(prefix + ".action.ACTION_NEXT"))
                {
                    playNext();
                }
                else if(action.equalsIgnoreCase(prefix + ".action.ACTION_PREVIOUS"))
                {
                    playPrevious();
                }
                else if(action.equalsIgnoreCase(prefix + ".action.ACTION_PAUSE"))
                {
                    pause();
                }
                else if(action.equalsIgnoreCase(prefix + ".action.ACTION_STOP"))
                {
                    stopPlayback();
                }
                else if(action.equals(prefix + ".action.ACTION_UPDATE_SLEEP_MODE")){
                    startSleepTimer();
                }
                else if(action.equals(prefix + ".action.ACTION_CONNECTION_LOST")){
                    // stop streaming the radio and show radio is off the AIR
                    playbackState = 7;
                    // resetStreamPlayer releases with fullRelease false, so this 7 survives the
                    // release and a later toggle takes the restart path.
                    resetStreamPlayer();
                    broadcastAction(".action.ACTION_CONNECTION_LOST");
                }
            }
        }
        // If the system kills the service it is not recreated until a new command arrives.
        return START_NOT_STICKY;
    }

    // setup sleep timer
    private void startSleepTimer(){
        try{
            int timerInMinutes = PreferenceHelper.getSleepTimerMinutes(this);// in minutes
            handler.removeCallbacksAndMessages(null);// clear any previous delayed tasks
            // Zero or negative minutes means the timer is off; broadcasting 0 lets listeners clear
            // any countdown.
            if(timerInMinutes > 0){
                // Example: 15 minutes gives 900000 ms, i.e. 900 one-second ticks before
                // stopPlayback.
                sleepMillisRemaining = timerInMinutes * 60 * 1000;
                scheduleSleepTick();
            }
            else {
                broadcastActionWithLong(".action.ACTION_UPDATE_SLEEP_MODE", 0);
            }
        }
        catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void scheduleSleepTick(){
        try{
            if(sleepMillisRemaining > 0){
                // Each tick reposts itself one second later. With 2 minutes the 120th tick
                // broadcasts 0 and stops playback instead of rescheduling.
                handler.postDelayed(()->{
                    sleepMillisRemaining -= 1000;
                    broadcastActionWithLong(".action.ACTION_UPDATE_SLEEP_MODE", sleepMillisRemaining);
                    if(sleepMillisRemaining <= 0){
                        // stop player
                        stopPlayback();
                    }
                    else {
                        scheduleSleepTick();
                    }
                }, 1000);
            }
        }
        catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void stopPlayback(){
        isLoadingStation = false;
        // Read before the release, because releasePlayers(true) resets playbackState to 4 and the
        // error would then be lost.
        boolean hasError = playbackState == 5;
        try{
            stopForegroundAndRelease(true); // remove heavy resource
        }
        catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
        // Listeners receive ACTION_ERROR or ACTION_STOP depending on the state at the time of the
        // call.
        if(hasError)
            broadcastAction(".action.ACTION_ERROR");
        else broadcastAction(".action.ACTION_STOP");
    }

    private void playPrevious(){
        try{
            // The manager moves its own cursor; a null result is treated as an error and stops
            // playback with ACTION_ERROR.
            currentStation = PlaybackManager.getInstance().moveToPrevious();
            if(currentStation != null) {
                loadCurrentStation();
            }
            else{
                playbackState = 5;
                stopPlayback();
            }
        }
        catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void playNext(){
        try{
            // Same flow as playPrevious, moving forward.
            currentStation = PlaybackManager.getInstance().moveToNext();
            if(currentStation != null) {
                loadCurrentStation();
            }
            else{
                playbackState = 5;
                stopPlayback();
            }
        }
        catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Used on completion and connection loss: the player is released with fullRelease false, so
     * the caller's state code (6 or 7) is kept and the notification stays.
     */
    private void resetStreamPlayer(){
        isLoadingStation = false;
        try{
            // stop player
            if(streamPlayer != null){
                releasePlayers(false);
            }
            showNotification();// make sure the notification shows the correct state
        }
        catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void play()
    {
       // shouldPlay true forces playNextStation to load the station again whatever the current
       // state.
       playNextStation(true);
    }

    private void togglePlayback()
    {
        try {
            // Paused (3) resumes and stopped (4) loads, both through playNextStation. Any other
            // state goes to pause, which changes nothing unless the state is 2.
            if (playbackState == 3
                    || playbackState == 4) {
                // ready to start playback, choose the station
                playNextStation(false);
            }
            else {
                // pause
                pause();
            }
        }
        catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void pause()
    {
        // With no station or no player, a pause request is treated as an error and ends in
        // stopPlayback broadcasting ACTION_ERROR.
        if (currentStation == null || (streamPlayer == null && mediaPlayer == null)) {
            playbackState = 5;
            stopPlayback();
            return;
        }

        try {
            // Only a playing stream is paused; during loading (1) the request leaves everything
            // unchanged.
            if (playbackState == 2) {
                playbackState = 3;
                // pause the active player
                if (streamPlayer != null)
                    streamPlayer.pause();
                else if (mediaPlayer != null)
                    mediaPlayer.pause();
                showNotification();
                broadcastAction(".action.ACTION_PAUSE");
            }
        }
        catch (Exception e){
            ThrowableExtension.printStackTrace(e);
            // If pausing throws, the service moves on to the next station.
            playNext();
        }
    }

    private void playNextStation(boolean shouldPlay)
    {
        // Reads the manager's current station without moving its cursor, unlike playNext and
        // playPrevious.
        currentStation = PlaybackManager.getInstance().getCurrentStation();
        if(currentStation == null){
            playbackState = 5;
            stopPlayback();
            return;
        }

        // Stopped, playing, or forced by play() all reload the stream; ACTION_NEXT is broadcast
        // after the load has started.
        if (playbackState == 4 || playbackState == 2 || shouldPlay)
        {
            loadCurrentStation();
            broadcastAction(".action.ACTION_NEXT");// show loader
        }
        else if(playbackState == 3)
        {
            // resume the paused stream
            playbackState = 2;
            // The state is set to 2 first because updateStreamPlayerFocus returns early outside
            // states 2 and 3; it then resumes the player if focus allows.
            updateStreamPlayerFocus();
            showNotification();
        }
    }

    // load stream and play
    private synchronized void loadCurrentStation()
    {
        // acquire audio focus
        requestAudioFocus();
        // Focus is requested even when this call returns early because a load is already running.
        if(isLoadingStation)
            return;

        // The state stays at 4 until playUrl sets 1 (loading), and then onPrepared sets 2.
        playbackState = 4;
        isLoadingStation = true;

        if(currentStation == null)
        {
            // No more song
            playbackState = 5;
            stopPlayback();
            return;
        }

        // terminate player and clear data
        if(streamPlayer != null)
            releasePlayers(true);

        // loadCurrentStation, resolveAndPlay and stopForegroundAndRelease all lock the service, so
        // a stop cannot run between these steps.
        resolveAndPlay();
    }

    private synchronized void resolveAndPlay(){
        // get the path to play
        if (currentStation != null)
        {
            // stop previous player
            releasePlayers(true);

            broadcastAction(".action.ACTION_LOADING");// show loader

            showNotification();

            // Cleared again in the player's onPrepared or onError.
            PlaybackManager.getInstance().setLoading(true);

            // A stop also increments loadGeneration. Example: this load captures 5, a stop raises
            // it to 6, and the background block sees 5 ≠ 6 and returns without creating a player.
            final int load = ++loadGeneration;
            AppExecutors.getInstance().getBackgroundExecutor().execute(()->{
                // The URL is resolved outside the lock, so a slow lookup does not block commands
                // that need it.
                String playUrl = currentStation.getStreamUrl(YPYStreamService.this);
                synchronized (YPYStreamService.this){
                    // a stale load makes no player
                    if(load != loadGeneration)
                        return;
                    // isLoadingStation is cleared only after a current load; a stale load returns
                    // before this and leaves the flag to whatever the stop set.
                    playUrl(playUrl);
                    isLoadingStation = false;
                }
            });

        }
    }

    /**
     * Returns true only when StreamPlayer.play was called without throwing.
     */
    private boolean playUrl(String playUrl) {
        // create a new stream player
        createStreamPlayer();

        try
        {
            if(streamPlayer != null)
            {
                // State 1 (loading) lasts until the listener's onPrepared or onError.
                playbackState = 1;
                streamPlayer.play(playUrl);
                return true;
            }
        } catch (Exception ex) {
            Log.d("DCM", "IOException playing next song: " + ex.getMessage());
            ex.printStackTrace();
            // At this point the state is 1, not 5, so stopPlayback broadcasts ACTION_STOP rather
            // than ACTION_ERROR.
            stopPlayback();
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the timer, stale loads, the players and the foreground notification before focus
        // is given up.
        stopForegroundAndRelease(true);
        try {
            abandonAudioFocus();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onFocusGained()
    {
        try{
            audioFocus = AudioFocus.FOCUSED;

            // resume playback
            if (playbackState == 2) {
                updateStreamPlayerFocus();
            }
        }
        catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onFocusLost(boolean canDuck)
    {
        try{
            // A duckable loss lowers the volume; any other loss pauses the player, but only when
            // it is currently playing.
            audioFocus = canDuck ? AudioFocus.NO_FOCUS_CAN_DUCK : AudioFocus.NO_FOCUS_NO_DUCK;

            // configure streamPlayer volume
            if (streamPlayer != null && streamPlayer.isPlaying())
                updateStreamPlayerFocus();
        }
        catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    // acquire audio focus
    private void requestAudioFocus()
    {
        try {
            // The state becomes FOCUSED only if the helper grants focus; otherwise it is unchanged
            // and loading continues anyway.
            if (audioFocus != null && audioFocus != AudioFocus.FOCUSED) {
                // gain audio focus
                if (audioFocusHelper != null && audioFocusHelper.requestFocus()) {
                    audioFocus = AudioFocus.FOCUSED;
                }
            }
        }
        catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    // abandon audio focus
    private void abandonAudioFocus()
    {
        try {
            // Focus is released only when held, and the state is reset only if the helper reports
            // success.
            if (audioFocus != null && audioFocus == AudioFocus.FOCUSED) {
                if (audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
                    audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
                }
            }
        }
        catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    // update volume and playback for the current audio focus
    private void updateMediaPlayerFocus()
    {
        try {
            // Same rules as updateStreamPlayerFocus, applied to the MediaPlayer with left/right
            // volume.
            if (mediaPlayer == null || (playbackState != 2 && playbackState != 3)) {
                return;
            }

            if (audioFocus == AudioFocus.NO_FOCUS_NO_DUCK) {
                // have no audio focus, pause the playback
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    broadcastAction(".action.ACTION_PAUSE");
                }
            } else {
                if (audioFocus == AudioFocus.NO_FOCUS_CAN_DUCK) {
                    mediaPlayer.setVolume(0.1f, 0.1f);
                } else {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }

                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    broadcastAction(".action.ACTION_PLAY");
                }
            }
        }
        catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void updateStreamPlayerFocus()
    {
        try {
            // States 2 and 3 are both accepted; with focus present, a paused player in either
            // state is resumed by this method.
            if (streamPlayer == null || (playbackState != 2 && playbackState != 3)) {
                return;
            }

            if (audioFocus == AudioFocus.NO_FOCUS_NO_DUCK) {
                // have no audio focus, pause the playback
                if (streamPlayer.isPlaying()) {
                    streamPlayer.pause();
                    broadcastAction(".action.ACTION_PAUSE");
                }
            } else {
                if (audioFocus == AudioFocus.NO_FOCUS_CAN_DUCK) {
                    streamPlayer.setVolume(0.1f);
                } else {
                    streamPlayer.setVolume(1.0f);
                }

                if (!streamPlayer.isPlaying()) {
                    streamPlayer.resume();
                }

                // Sent even when the player was already playing, e.g. on each change between
                // ducked and full volume.
                broadcastAction(".action.ACTION_PLAY");
            }
        }
        catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void broadcastAction(String action)
    {
        // -1 means "no value", so broadcastActionWithLong adds no value extra.
        broadcastActionWithLong(action, -1);
    }

    private void broadcastActionWithLong(String action, long value){
        try{
            // Every event goes out on one action name; listeners read KEY_ACTION to tell events
            // apart.
            Intent intent = new Intent(this.getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
            intent.putExtra("KEY_ACTION", action);
            // A real value of -1 cannot be sent; sleep countdown values fall in steps of 1000 and
            // stop at 0.
            if(value != -1)intent.putExtra("value", value);
            sendBroadcast(intent);
        }
        catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void broadcastActionWithString(String action, String value){
        try{
            Intent intent = new Intent(this.getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
            intent.putExtra("KEY_ACTION", action);
            // Unlike the long variant, the value extra is always added, here as a String (the
            // cover-art URL).
            intent.putExtra("value", value);
            sendBroadcast(intent);
        }
        catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    // service notification and media control support
    private void showNotification()
    {
        // Without a station there is no notification and startForeground is not called.
        if(currentStation == null)return;

        try{
            final boolean SINGLE_RADIO = AppConfig.getInstance().isSingleRadio();
            String name = this.getPackageName();

            PendingIntent pendingIntent = null;
            if (SINGLE_RADIO) {
                Intent intent = new Intent(getApplicationContext(), XSingleRadioMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 1000,
                // so the tap target follows the current single/multi mode.
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1000, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                Intent intent = new Intent(getApplicationContext(), XMultiRadioMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1000, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            String NOTIFICATION_CHANNEL_ID = this.getPackageName() + ".N2";
            String channelName = this.getPackageName() + "XRadioChannel";

            // Oreo and later require a channel. Creating a channel with an existing id again is
            // allowed by the platform, so this runs on every refresh.
            if(BuildVersion.isOreoOrLater()){
                try{
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.setShowBadge(true);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                catch (Exception e){
                    ThrowableExtension.printStackTrace(e);
                }
            }

            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            nBuilder.setSmallIcon(R.drawable.ic_notification_24dp);
            nBuilder.setColor(getResources().getColor(R.color.color_noti_background));

            String info = null;
            // Song info replaces the station description once a song title is known; an empty
            // result shows the title_unknown string.
            if (currentStation != null) {
                info = currentStation.getDescription();
                if (!TextUtils.isEmpty(currentStation.getSongTitle()))
                    info = currentStation.getSongInfo();
            }
            nBuilder.setShowWhen(false);
            if(BuildVersion.isOreoOrLater()){
                nBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            }

            Intent intentNext = new Intent(this, YPYIntentReceiver.class);
            intentNext.setAction(name + ".action.ACTION_NEXT");
            // The three button PendingIntents share request code 100 but differ in action, so the
            // platform keeps them apart.
            PendingIntent pIntentNext = PendingIntent.getBroadcast(this, 100, intentNext, 0);

            Intent intentStop = new Intent(this, YPYIntentReceiver.class);
            intentStop.setAction(name + ".action.ACTION_STOP");
            PendingIntent pIntentStop = PendingIntent.getBroadcast(this, 100, intentStop, 0);

            Intent intentToggle = new Intent(this, YPYIntentReceiver.class);
            intentToggle.setAction(name + ".action.ACTION_TOGGLE_PLAYBACK");
            PendingIntent pIntentToggle = PendingIntent.getBroadcast(this, 100, intentToggle, 0);

            int layout = R.layout.item_single_notification_music;
            // The multi-radio layout also wires a next button; the single-radio layout gets only
            // stop and play.
            if(!SINGLE_RADIO)
                layout = R.layout.item_multi_notification_music;

            RemoteViews remoteViews = new RemoteViews(this.getPackageName(), layout);
            remoteViews.setOnClickPendingIntent(R.id.btn_stop, pIntentStop);
            if(!SINGLE_RADIO)
                remoteViews.setOnClickPendingIntent(R.id.btn_next, pIntentNext);
            remoteViews.setOnClickPendingIntent(R.id.btn_play, pIntentToggle);
            remoteViews.setTextViewText(R.id.tv_radio_name, currentStation.getName());
            remoteViews.setTextViewText(R.id.tv_info, TextUtils.isEmpty(info) ? getString(R.string.title_unknown) : info);

            // The button icon follows PlaybackManager.isPlaying(), not this service's
            // playbackState.
            if (PlaybackManager.getInstance().isPlaying())
                remoteViews.setImageViewResource(R.id.btn_play, R.drawable.ic_pause_white_36dp);
            else
                remoteViews.setImageViewResource(R.id.btn_play, R.drawable.ic_play_arrow_white_36dp);

            nBuilder.setCustomContentView(remoteViews);
            nBuilder.setPriority(Notification.PRIORITY_DEFAULT);

            foregroundNotification = nBuilder.build();
            foregroundNotification.contentIntent = pendingIntent;
            // FLAG_NO_CLEAR keeps "clear all" from removing the notification.
            foregroundNotification.flags |= Notification.FLAG_NO_CLEAR;

            // Each refresh calls startForeground with the same id 1000, which replaces the
            // notification shown.
            startForeground(1000, foregroundNotification);

        }
        catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }

    }

    private void createMediaPlayer()
    {
        try{
            mediaPlayer = new MediaPlayer();
            // A partial wake lock keeps the CPU running during playback with the screen off.
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(player -> {
                broadcastAction(".action.ACTION_DIMINISH_LOADING");
                playbackState = 2;
                PlaybackManager.getInstance().setLoading(false);
                updateMediaPlayerFocus();
                showNotification();
            });

            mediaPlayer.setOnCompletionListener(player -> {
                playbackState = 6;
                resetStreamPlayer();
                broadcastAction(".action.ACTION_COMPLETE");
            });

            mediaPlayer.setOnErrorListener((player, what, extra) -> {
                try {
                    PlaybackManager.getInstance().setLoading(false);
                    broadcastAction(".action.ACTION_DIMINISH_LOADING");
                    playbackState = 5;

                    stopPlayback();
                } catch (Exception ex) {
                    ThrowableExtension.printStackTrace(ex);
                }
                // Returning true marks the error as handled, so MediaPlayer does not call the
                // completion listener as well.
                return true;
            });

            // set audio stream type
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // notify playback manager
            PlaybackManager.getInstance().setMediaPlayer(mediaPlayer);
        }
        catch (Exception e){
            ThrowableExtension.printStackTrace(e);
            playbackState = 5;
            stopPlayback();
        }
    }

    private void createStreamPlayer()
    {
        try {
            // Overwrites the field. Callers release any previous player first in
            // loadCurrentStation and resolveAndPlay, and a stale load makes none.
            streamPlayer = new StreamPlayer(this);
            streamPlayer.setListener(new StreamPlayer.StreamListener() {
                @Override
                public void onPrepared() {
                    broadcastAction(".action.ACTION_DIMINISH_LOADING");
                    // State 2 must be set before updateStreamPlayerFocus, which ignores other
                    // states. Focus then decides between volume and pause.
                    playbackState = 2;
                    PlaybackManager.getInstance().setLoading(false);
                    updateStreamPlayerFocus();
                    showNotification();

                    // Refetch info
                    AppExecutors.getInstance().getBackgroundExecutor().execute(()->{
                        try{
                            // The field is read when the task runs; if the player was released in
                            // the meantime it is null and the task does nothing.
                            if(streamPlayer != null){
                                // null info (no metadata) resets the song
                                StreamPlayer.StreamInfo info = streamPlayer.getStreamInfo();
                                // Calls this listener's own onInfo, so that update runs on the
                                // background thread.
                                onInfo(info);
                            }
                        }
                        catch (Exception e){
                            ThrowableExtension.printStackTrace(e);
                        }
                    });
                }

                @Override
                public void onError() {
                    try {
                        PlaybackManager.getInstance().setLoading(false);
                        broadcastAction(".action.ACTION_DIMINISH_LOADING");
                        playbackState = 5;

                        // State 5 makes stopPlayback broadcast ACTION_ERROR.
                        stopPlayback();
                    } catch (Exception ex) {
                        ThrowableExtension.printStackTrace(ex);
                    }
                }

                @Override
                public void onCompletion() {
                    // State 6 makes the next toggle restart through play() instead of resuming.
                    playbackState = 6;
                    resetStreamPlayer();
                    broadcastAction(".action.ACTION_COMPLETE");
                }

                @Override
                public void onInfo(StreamPlayer.StreamInfo streamInfo) {
                    // The manager stores the info even when it is null.
                    PlaybackManager.getInstance().setStreamInfo(streamInfo);

                    // song info reported by the stream
                    if (streamInfo != null) {
                        String title = streamInfo.title;
                        String artist = streamInfo.artist;

                        if (currentStation != null) {
                            currentStation.setSongTitle(title);
                            currentStation.setSongArtist(artist);
                        }

                        broadcastAction(".action.ACTION_UPDATE_INFO");
                        showNotification();
                        // Cover art is looked up only after song info arrives.
                        updateCoverArt(title, artist, streamInfo);
                    } else {
                        if (currentStation != null) {
                            // Clearing title and artist makes showNotification fall back to the
                            // station description.
                            currentStation.setSongTitle(null);
                            currentStation.setSongArtist(null);
                        }

                        showNotification();
                        broadcastAction(".action.ACTION_RESET_INFO");
                    }
                }
            });

            // notify playback manager
            PlaybackManager.getInstance().setStreamPlayer(streamPlayer);
        }
        catch (Exception e){
            ThrowableExtension.printStackTrace(e);
            // State 5 makes stopPlayback broadcast ACTION_ERROR; it reads the state before the
            // release resets it to 4.
            playbackState = 5;
            stopPlayback();
        }
    }

    // cancel the sleep timer, release the players and optionally leave the foreground
    private synchronized void stopForegroundAndRelease(boolean removeNotification)
    {
        // Pending sleep ticks are dropped so a stopped service does not call stopPlayback again
        // later, and a pending load so it does not play after the stop.
        handler.removeCallbacksAndMessages(null);
        loadGeneration++;
        // Always a full release here, so the state becomes 4 (stopped).
        releasePlayers(true);
        if(removeNotification){
            try{
                // Removing the notification also releases the PlaybackManager singleton.
                stopForeground(true);
                PlaybackManager.getInstance().release();
            }
            catch (Exception e){
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    // fetch cover art
    private void updateCoverArt(String title, String artist, StreamPlayer.StreamInfo streamInfo)
    {
        // The lookup runs only when online and at least one of title or artist is non-empty.
        if(NetworkUtil.isOnline(this)){
            if(streamInfo != null && (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(artist))){
                AppExecutors.getInstance().getBackgroundExecutor().execute(()->{
                    String coverArtUrl = CoverArtLoader.findCoverArtUrl(title, artist, AppConfig.getInstance().getCoverArtApiKey());
                    if (!TextUtils.isEmpty(coverArtUrl))
                    {
                        // Stored in the shared StreamInfo object and also broadcast as a String.
                        streamInfo.coverArtUrl = coverArtUrl;
                        broadcastActionWithString(".action.ACTION_UPDATE_COVER_ART", coverArtUrl);
                    }
                });
            }
        }
    }

    // terminate players, send release event to playback manager
    private void releasePlayers(boolean fullRelease)
    {
        try {
            if (mediaPlayer != null) {
                // Each released player notifies the manager once, and its field is nulled so later
                // checks see no player.
                mediaPlayer.reset();
                mediaPlayer.release();
                PlaybackManager.getInstance().onPlayerReleased();
                mediaPlayer = null;
            }

            if(streamPlayer != null){
                streamPlayer.release();
                PlaybackManager.getInstance().onPlayerReleased();
                streamPlayer = null;
            }
        }
        catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }

        // A partial release keeps playbackState, so the 6 or 7 set by the completion and
        // connection-lost paths survives.
        if(fullRelease)playbackState = 4;
    }
}

/*
 * Turns three kinds of broadcast into start commands for YPYStreamService: the system "audio
 * becoming noisy" event, app actions from notification buttons, and hardware media-button key
 * events. onReceive first reads the station list from PlaybackManager. It then runs one if/else
 * chain that maps the incoming action to an ".action.ACTION_..." suffix, and sendServiceAction
 * sends that suffix to the service. On a stop, if the preferences report no active player, it also
 * releases the PlaybackManager and AppConfig singletons.
 */
package com.telmerel.pinoyjuanradio.stream.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;

import unnamed.AppConfig;
import unnamed.PlaybackManager;
import unnamed.PreferenceHelper;
import unnamed.Station;

public class YPYIntentReceiver extends BroadcastReceiver {
    public static final String TAG = "YPYIntentReceiver";

    /**
     * Refreshed on every onReceive; only the media-button branch reads it.
     */
    private ArrayList<Station> playlist;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return;

        playlist = PlaybackManager.getInstance().getStationList();
        String prefix = context.getPackageName();
        // The noisy event is a platform action and is compared as is, while app actions are
        // compared to package name plus suffix, e.g. "com.telmerel.pinoyjuanradio" +
        // ".action.ACTION_NEXT".
        if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // send the pause command
            sendServiceAction(context, ".action.ACTION_PAUSE");
        }
        else if(action.equals(prefix + ".action.ACTION_NEXT"))
        {
            sendServiceAction(context, ".action.ACTION_NEXT");
        }
        else if(action.equals(prefix + ".action.ACTION_TOGGLE_PLAYBACK"))
        {
            sendServiceAction(context, ".action.ACTION_TOGGLE_PLAYBACK");
        }
        else if(action.equals(prefix + ".action.ACTION_PREVIOUS"))
        {
            sendServiceAction(context, ".action.ACTION_PREVIOUS");
        }
        else if(action.equals(prefix + ".action.ACTION_STOP"))
        {
            sendServiceAction(context, ".action.ACTION_STOP");
            // The stop command is sent first; the singletons are released only when the preference
            // says the player is no longer active, and any exception is printed so the receiver
            // still returns normally.
            if(!PreferenceHelper.isPlayerActive(context)) {
                try {
                    PlaybackManager.getInstance().release();
                    AppConfig.getInstance().release();
                }
                catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
        else if(action.equals(Intent.ACTION_MEDIA_BUTTON)) {
            // hardware media buttons

            if(playlist == null || playlist.size() == 0){
                // With no stations there is nothing to control, so the press releases the manager
                // and stops the service without reading the key event.
                PlaybackManager.getInstance().release();
                sendServiceAction(context, ".action.ACTION_STOP");
                return;
            }

            // The extras and the key event are used without a null check.
            KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // A button press delivers both ACTION_DOWN and ACTION_UP, so acting only on DOWN sends
            // one command per press.
            if(keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                return;

            switch (keyEvent.getKeyCode())
            {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Headset hook and play/pause share this branch: toggle when the player is
                    // active, otherwise stop.
                    if(PreferenceHelper.isPlayerActive(context))
                        sendServiceAction(context, ".action.ACTION_TOGGLE_PLAYBACK");//play/pause
                    else
                        sendServiceAction(context, ".action.ACTION_STOP");
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    sendServiceAction(context, ".action.ACTION_PLAY");
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if(PreferenceHelper.isPlayerActive(context))
                        sendServiceAction(context, ".action.ACTION_PAUSE");
                    else
                        sendServiceAction(context, ".action.ACTION_STOP");
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    sendServiceAction(context, ".action.ACTION_NEXT");
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    sendServiceAction(context, ".action.ACTION_PREVIOUS");
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    sendServiceAction(context, ".action.ACTION_STOP");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Callers pass only the suffix; the package name is prepended here, so the service's
     * onStartCommand compares it to the same prefixed string.
     */
    private void sendServiceAction(Context context, String action){
        Intent i = new Intent(context, YPYStreamService.class);
        i.setAction(context.getPackageName() + action);
        context.startService(i);
    }
}

/*
 * Starts the player when the activity opens: it sets the app-wide mode, hands the stations read
 * from string-array resources to the shared PlaybackManager, marks the player active and sends
 * YPYStreamService a play action intent. The stations and mode are in place before the service is
 * started. onDestroy clears the active flag again. A subclass picks single or multi mode by
 * overriding isSingleRadio, which both AppConfig and loadStations read.
 */
package com.telmerel.pinoyjuanradio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telmerel.pinoyjuanradio.stream.service.YPYStreamService;

import java.util.ArrayList;

import unnamed.AppConfig;
import unnamed.PlaybackManager;
import unnamed.PreferenceHelper;
import unnamed.Station;

/**
 * The launcher: loads the shipped stations, marks the player active and starts playing the first
 * station through YPYStreamService.
 */
public class XMultiRadioMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.getInstance().setup(this, isSingleRadio());
        PlaybackManager.getInstance().setStationList(loadStations());
        PreferenceHelper.setPlayerActive(this, true);

        Intent intent = new Intent(this, YPYStreamService.class);
        // The action is the package name plus a fixed suffix, so it ends in .action.ACTION_PLAY
        // under this app's own package.
        intent.setAction(getPackageName() + ".action.ACTION_PLAY");
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        PreferenceHelper.setPlayerActive(this, false);
        super.onDestroy();
    }

    protected boolean isSingleRadio() {
        return false;
    }

    // the stations in res/values/stations.xml; in single mode the first one only
    private ArrayList<Station> loadStations() {
        String[] names = getResources().getStringArray(R.array.station_names);
        String[] descriptions = getResources().getStringArray(R.array.station_descriptions);
        String[] urls = getResources().getStringArray(R.array.station_urls);
        ArrayList<Station> stations = new ArrayList<>();
        // Single mode caps the count at one, or zero when there are no names; three names give 3
        // in multi mode and 1 in single mode. The loop indexes descriptions and urls with the same
        // i, so each array needs at least count entries.
        int count = isSingleRadio() ? Math.min(1, names.length) : names.length;
        for (int i = 0; i < count; i++)
            stations.add(new Station(names[i], descriptions[i], urls[i]));
        return stations;
    }
}

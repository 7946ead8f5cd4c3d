package com.telmerel.pinoyjuanradio;

/**
 * The single-radio start: as the launcher, with the first station only.
 */
public class XSingleRadioMainActivity extends XMultiRadioMainActivity {

    @Override
    protected boolean isSingleRadio() {
        // The parent's onCreate and loadStations read this, which limits the list to one station.
        return true;
    }
}

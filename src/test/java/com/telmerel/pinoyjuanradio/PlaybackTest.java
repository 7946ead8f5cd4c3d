package com.telmerel.pinoyjuanradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.PlaybackManager;

public class PlaybackTest extends RadioTestBase {

    @Test
    public void multiRadioStartPlaysTheFirstStation() throws Exception {
        start(XMultiRadioMainActivity.class);

        assertTrue(events().contains("LOADING"));
        assertTrue(PlaybackManager.getInstance().isPlaying());
        assertEquals(R.layout.item_multi_notification_music, notification().contentView.getLayoutId());
        assertEquals("Juan Radio One", notificationText(R.id.tv_radio_name));
    }
}

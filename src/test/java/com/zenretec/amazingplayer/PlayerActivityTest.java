package com.zenretec.amazingplayer;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private Uri clip;

    @Before public void phone() {
        TestPhone.install();
        clip = TestPhone.addVideo("Clip.mp4", 60_000, 320, 240, 1);
    }

    @Test public void playPauseSwitchesTheButton() {
        PlayerActivity activity = TestPhone.startPlayer(TestPhone.playerIntent(clip));
        TestPhone.described(activity, "Pause").performClick();
        TestPhone.run(100);
        assertEquals("Play", TestPhone.described(activity, "Play").getContentDescription());
        assertEquals(0, TestPhone.servicePlayer().getVideoEffects().size());
    }
}

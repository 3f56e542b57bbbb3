/*
 * Drives PlaybackService the way the player screen does, through a MediaController bound to its
 * session, and checks what the service does in response. It looks at the video effects on the
 * service's player, the values written to two preference files, and timed behaviour as time is
 * advanced. Each test starts from a fresh install with one ten-minute clip and a connected
 * controller. play loads a single item, and send packs custom-command arguments into the extras
 * bundle.
 */
package com.zenretec.amazingplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.effect.Effect;
import androidx.media3.effect.MatrixTransformation;
import androidx.media3.effect.RgbMatrix;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    private final Context app = TestPhone.app();
    /**
     * Choices the service keeps: look, mirror, intensity, enhancement mode and status, sleep
     * deadline, and loop points.
     */
    private final SharedPreferences settings = app.getSharedPreferences("player_settings", 0);
    /**
     * Resume positions, keyed by each video's URI string.
     */
    private final SharedPreferences playback = app.getSharedPreferences("playback", 0);
    private Uri clip;
    private MediaController controller;

    @Before public void phone() {
        TestPhone.install();
        clip = TestPhone.addVideo("Clip.mp4", 600_000, 320, 240, 1);
        controller = connect();
    }

    /** Binds as PlayerActivity does. */
    private MediaController connect() {
        ListenableFuture<MediaController> future = new MediaController.Builder(app,
                new SessionToken(app, new ComponentName(app, PlaybackService.class))).buildAsync();
        // The future completes only once the connection is made, so time is advanced first.
        // getUnchecked then returns the controller or rethrows a failure unchecked.
        TestPhone.run(10);
        return Futures.getUnchecked(future);
    }

    private void play(Uri uri) {
        // Both the media id and the URI are the URI string, the same string that keys the resume
        // point in playback.
        controller.setMediaItems(List.of(new MediaItem.Builder().setUri(uri.toString())
                .setMediaId(uri.toString()).build()), 0, 0);
        controller.prepare();
        controller.play();
        TestPhone.run(100);
    }

    /** Sends a custom command as PlayerActivity.command does; pairs are key, value. */
    private int send(String name, Object... pairs) {
        Bundle extras = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            // The value's runtime type picks the Bundle type, so callers must write 40 for an int
            // and 2000L for a long. Anything that is not an Integer, Long or Boolean is cast to
            // String.
            if (value instanceof Integer) extras.putInt(key, (Integer) value);
            else if (value instanceof Long) extras.putLong(key, (Long) value);
            else if (value instanceof Boolean) extras.putBoolean(key, (Boolean) value);
            else extras.putString(key, (String) value);
        }
        // The command name carries the package prefix and its own extras stay empty; every
        // argument travels in the second bundle.
        return Futures.getUnchecked(controller.sendCustomCommand(
                new SessionCommand("com.zenretec.amazingplayer." + name, Bundle.EMPTY), extras)).resultCode;
    }

    @Test public void pictureKeepsTheLookGradesThenMirrorsAndSparesHdr() {
        play(clip);
        assertEquals(SessionResult.RESULT_SUCCESS,
                send("PICTURE", "look", "Cinematic Warm", "mirror", true, "intensity", 40));
        assertEquals("Cinematic Warm", settings.getString("look", null));
        assertTrue(settings.getBoolean("mirror", false));
        assertEquals(40, settings.getInt("intensity", 0));
        List<Effect> effects = TestPhone.servicePlayer().getVideoEffects();
        // Two effects, colour first and then the mirror; the index checks below rely on that
        // order.
        assertEquals(2, effects.size());
        // Warm's red gain 1.08 at 40%.
        assertEquals(1.032f, ((RgbMatrix) effects.get(0)).getMatrix(0, false)[0], 1e-4f);
        assertTrue(effects.get(1) instanceof MatrixTransformation);

        // A preview is shown but not kept.
        send("PICTURE", "look", "Cinematic Noir", "intensity", 90, "preview", true);
        assertEquals("Cinematic Warm", settings.getString("look", null));
        assertTrue(settings.getBoolean("mirror", false));
        assertEquals(40, settings.getInt("intensity", 0));
        // The preview command sends no mirror flag, and one effect stays applied while all three
        // stored values are unchanged.
        assertEquals(1, TestPhone.servicePlayer().getVideoEffects().size());

        // Restores the kept look and mirror before the HDR video, so the next check starts from
        // colour plus mirror.
        send("PICTURE", "look", "Cinematic Warm", "mirror", true, "intensity", 40);
        Uri hdr = Uri.parse("file:///sdcard/Hdr.mp4");
        MediaFormat video = MediaFormat.createVideoFormat("video/hevc", 320, 240);
        video.setLong(MediaFormat.KEY_DURATION, 60_000_000L);
        // An HLG transfer marks the video as HDR, and the colour grade is then left out, so only
        // the mirror transform remains.
        video.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_HLG);
        TestPhone.addTracks(hdr, video);
        play(hdr);
        effects = TestPhone.servicePlayer().getVideoEffects();
        assertEquals(1, effects.size());
        assertTrue(effects.get(0) instanceof MatrixTransformation);
    }

    @Test public void enhancementReportsItsStatusAndIsOffInANewService() {
        play(clip);
        send("ENHANCEMENT", "mode", 1);
        TestPhone.run(100);
        assertEquals(1, settings.getInt("enhancement", 0));
        // The message argument shows the actual status if the prefix check fails.
        assertTrue(settings.getString("enhancementStatus", ""),
                settings.getString("enhancementStatus", "").startsWith("CPU"));
        // A new speed makes a new program, which takes it and checks the workload again.
        settings.edit().remove("enhancementStatus").commit();
        controller.setPlaybackSpeed(3f);
        TestPhone.run(100);
        assertTrue(settings.getString("enhancementStatus", "").startsWith("CPU \u00b7 checking"));
        // Off right after on: the dropped effect's late status must not replace "Off".
        send("ENHANCEMENT", "mode", 1);
        send("ENHANCEMENT", "mode", 0);
        TestPhone.run(100);
        assertEquals(0, settings.getInt("enhancement", -1));
        assertEquals("Off \u00b7 original video", settings.getString("enhancementStatus", null));

        // Turned on again before the controller is released and a new one connects. The new
        // service must start with enhancement off and the status reset.
        send("ENHANCEMENT", "mode", 1);
        TestPhone.run(100);
        controller.release();
        TestPhone.run(100);
        controller = connect();
        assertEquals(0, settings.getInt("enhancement", -1));
        assertEquals("Off \u00b7 original video", settings.getString("enhancementStatus", null));
    }

    @Test public void sleepPausesAtTheDeadlineAndCancels() {
        play(clip);
        long now = SystemClock.elapsedRealtime();
        send("SLEEP", "minutes", 1);
        // One minute becomes an absolute deadline of elapsed realtime plus 60,000 ms.
        assertEquals(now + 60_000, settings.getLong("sleepDeadline", 0));
        // At 100 ms past the deadline, playback must be paused and the deadline key removed.
        TestPhone.run(60_100);
        assertFalse(controller.getPlayWhenReady());
        assertFalse(settings.contains("sleepDeadline"));

        controller.play();
        send("SLEEP", "minutes", 1);
        // Zero minutes cancels the pending timer, and the second 60,100 ms wait shows that no
        // pause fires.
        send("SLEEP", "minutes", 0);
        assertFalse(settings.contains("sleepDeadline"));
        TestPhone.run(60_100);
        assertTrue(controller.getPlayWhenReady());
    }

    @Test public void loopJumpsFromBToAKeepsAAloneAndClears() {
        play(clip);
        // Loop points are longs in milliseconds. After six seconds, playback must have been sent
        // back from B into the A–B range.
        send("LOOP", "a", 2000L, "b", 5000L);
        TestPhone.run(6000);
        long position = controller.getCurrentPosition();
        assertTrue(position + " ms", position >= 2000 && position < 5000);

        // A negative B keeps A alone. A is stored, B is stored negative, and playback then runs
        // past 5,000 without jumping.
        send("LOOP", "a", 2000L, "b", -1L);
        assertEquals(2000, settings.getLong("loopA", -1));
        assertTrue(settings.getLong("loopB", 0) < 0);
        TestPhone.run(3000);
        assertTrue(controller.getCurrentPosition() > 5000);

        // A negative A clears both keys.
        send("LOOP", "a", -1L);
        assertFalse(settings.contains("loopA"));
        assertFalse(settings.contains("loopB"));
    }

    @Test public void pauseSavesTheResumePointAndTheEndRemovesIt() {
        play(clip);
        TestPhone.run(3000);
        controller.pause();
        long saved = playback.getLong(clip.toString(), -1);
        // Pausing saves exactly the controller's current position under the clip's URI.
        assertEquals(controller.getCurrentPosition(), saved);
        assertTrue(saved >= 3000);

        // At 599,000 of the 600,000 ms clip, two seconds of play reach the end, which removes the
        // resume point; a pause after the end does not write it back.
        controller.seekTo(599_000);
        controller.play();
        TestPhone.run(2000);
        assertFalse(playback.contains(clip.toString()));
        controller.pause();
        assertFalse(playback.contains(clip.toString()));
    }

    @Test public void unknownCommandIsRefused() {
        // Any name the service does not handle must get a result code other than success.
        assertNotEquals(SessionResult.RESULT_SUCCESS, send("NOPE"));
    }
}

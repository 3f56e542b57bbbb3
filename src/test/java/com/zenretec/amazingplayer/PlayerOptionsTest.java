/*
 * Exercises PlayerActivity's controls and menus from end to end against the service it plays
 * through. It checks the results on the service player, in the "player_settings" preferences, and
 * in dialogs, toasts and views. Gestures go through small helpers that press a view and then
 * advance time, so each check sees the state after the app and service have reacted. Menus are
 * reached through the overflow button by item text. Dialog views are found by text or content
 * description. One test adds a shadow that enforces Android's picture-in-picture aspect-ratio
 * check.
 */
package com.zenretec.amazingplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.effect.Effect;
import androidx.media3.effect.GlEffect;
import androidx.media3.effect.MatrixTransformation;
import androidx.media3.effect.RgbMatrix;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerOptionsTest {
    private Uri clip;
    private Uri big;
    private SharedPreferences settings;

    @Before public void phone() {
        TestPhone.install();
        clip = TestPhone.addVideo("Clip.mp4", 60_000, 320, 240, 1);
        big = TestPhone.addVideo("Big.mp4", 7_200_000, 1920, 1080, 2);
        // The file the service writes; tests seed it before start or read it back after a gesture.
        settings = TestPhone.app().getSharedPreferences("player_settings", 0);
    }

    private static PlayerActivity start(Uri... uris) { return TestPhone.startPlayer(TestPhone.playerIntent(uris)); }

    /** Taps "More playback options", then the items of the menus it opens, in order. */
    private static void more(PlayerActivity activity, String... items) {
        TestPhone.described(activity, "More playback options").performClick();
        // Each item is chosen from whatever menu is open after the previous choice, so the order
        // matters: "More settings" must come before the entries of its submenu.
        for (String item : items) TestPhone.choose(item);
    }

    /** The first view of this type in the dialog that shows or is described by this text. */
    private static <T extends View> T in(Dialog dialog, String text, Class<T> type) {
        ArrayList<View> found = new ArrayList<>();
        // Matching is a case-insensitive substring test on text or content description, so a
        // prefix such as "CPU · no AI" is enough. The first match of the wanted type wins, and
        // null means none.
        dialog.getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) if (type.isInstance(view)) return type.cast(view);
        return null;
    }

    private static void tap(Dialog dialog, String text) { click(in(dialog, text, Button.class)); }

    private static void click(View view) {
        view.performClick();
        // Every press is followed by 100 ms of time, so the reaction, often in the service, has
        // happened before the next check.
        TestPhone.run(100);
    }

    /** A finger down and up at this fraction of a slider's width. */
    private static void touch(Dialog dialog, String slider, float fraction) {
        SeekBar bar = in(dialog, slider, SeekBar.class);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share one timestamp and sit at y = 5. x is the fraction of the bar's
            // width, so 0 is the left end and 1 the right end, and the bar takes the value at that
            // point.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bar.getWidth() * fraction, 5, 0));
        }
        TestPhone.run(100);
    }

    private static <T extends Effect> T effect(Class<T> type) {
        // Reads the effects currently set on the service's player; null means no effect of that
        // type is applied.
        for (Effect effect : TestPhone.servicePlayer().getVideoEffects()) {
            if (type.isInstance(effect)) return type.cast(effect);
        }
        return null;
    }

    /**
     * The current dialog's message as text; String.valueOf turns a missing message into "null".
     */
    private static String message() { return String.valueOf(shadowOf(TestPhone.dialog()).getMessage()); }

    /**
     * Presses one of the current AlertDialog's buttons, such as BUTTON_POSITIVE, and lets time
     * pass.
     */
    private static void button(int which) { click(TestPhone.dialog().getButton(which)); }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void looksGradeCompareMirrorAndStrength() {
        TestPhone.described(start(clip), "Cinematic filters and mirroring").performClick();
        Dialog looks = ShadowDialog.getLatestDialog();
        TestPhone.run(100);
        // The presets sit level, whatever the lines of their names.
        for (int i = 1; i < PicturePresets.NAMES.length; i++) {
            // Each preset button is found by its name followed by ". ", the start of its label.
            // Equal tops mean they share one row, whatever the length of their names.
            assertEquals(in(looks, PicturePresets.NAMES[0] + ". ", Button.class).getTop(),
                    in(looks, PicturePresets.NAMES[i] + ". ", Button.class).getTop());
        }
        tap(looks, PicturePresets.NAMES[2] + ". " + PicturePresets.DESCRIPTIONS[2]);
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        // The preset at index 2 must apply a colour matrix that differs from this 4 × 4 identity.
        assertFalse(Arrays.equals(identity, effect(RgbMatrix.class).getMatrix(0, false)));
        // Compare previews the original without changing the stored look.
        tap(looks, "Compare original colors");
        assertNull(effect(RgbMatrix.class));
        // Index 2 is the preset stored as Cinematic Noir.
        assertEquals("Cinematic Noir", settings.getString("look", null));
        tap(looks, "Return to look");
        assertNotNull(effect(RgbMatrix.class));
        tap(looks, "Mirror horizontally");
        assertNotNull(effect(MatrixTransformation.class));
        touch(looks, "Filter strength", 0);
        // Sliding strength to the left end, 0, removes the colour effect entirely instead of
        // leaving a matrix in place.
        assertNull(effect(RgbMatrix.class));
    }

    @Test public void aiEnhancementModesAndThisPhone() {
        ConfigurationInfo gles = new ConfigurationInfo();
        // reqGlEsVersion holds the major version in its high 16 bits and the minor version in its
        // low 16 bits, so 0x30002 is OpenGL ES 3.2, as the info dialog reports below.
        gles.reqGlEsVersion = 0x30002;
        shadowOf(TestPhone.app().getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gles);
        PlayerActivity activity = start(clip, big);
        more(activity, "On-device AI");
        AlertDialog ai = TestPhone.dialog();
        tap(ai, "CPU \u00b7 no AI accelerator required");
        // Right after CPU is chosen, the dialog reports a checking status for the current video.
        assertNotNull(in(ai, "CPU \u00b7 checking this video", TextView.class));
        click(TestPhone.described(activity, "Next video"));
        // The clip is 320 × 240 = 76,800 pixels, at the limit, while Big is 1920 × 1080 =
        // 2,073,600, so moving to it brings up the safety message in the still-open dialog.
        assertNotNull(in(ai, "CPU safety limit is 76,800 source pixels; use GPU for larger video", TextView.class));
        tap(ai, "Off \u00b7 original video");
        // Off leaves the service player with no effects at all.
        assertTrue(TestPhone.servicePlayer().getVideoEffects().isEmpty());
        tap(ai, "About this phone");
        // About this phone opens a second dialog, and dialog() now refers to it.
        assertEquals("This phone", shadowOf(TestPhone.dialog()).getTitle());
        assertTrue(message().contains("OpenGL ES: 3.2\nGPU enhancement mode: supported"));
        assertTrue(message().contains("CPU enhancement: up to 76,800 pixels per frame"));
    }

    /** Android's own check of the aspect ratio, which Robolectric's shadow leaves out. */
    @Implements(Activity.class)
    public static final class SystemPictureInPicture extends ShadowActivity {
        /**
         * Runs in place of Activity.enterPictureInPictureMode while this shadow is configured. A
         * ratio outside the system's minimum or maximum throws before the default shadow runs.
         */
        @Implementation protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
            float ratio = params.getAspectRatio().floatValue();
            if (ratio < limit("Min") || ratio > limit("Max")) throw new IllegalArgumentException("Too extreme");
            return super.enterPictureInPictureMode(params);
        }

        private static float limit(String end) {
            Resources system = Resources.getSystem();
            // The limits are looked up by resource name in the android package and read as float
            // dimen values.
            return system.getFloat(system.getIdentifier(
                    "config_pictureInPicture" + end + "AspectRatio", "dimen", "android"));
        }
    }

    @Test @Config(shadows = SystemPictureInPicture.class) public void pictureInPictureWhenSupported() {
        // Tall is 400 × 1200, a ratio of 1/3; the call below succeeds only if the activity passes
        // a ratio the shadow's check accepts.
        PlayerActivity activity = start(TestPhone.addVideo("Tall.mp4", 60_000, 400, 1200, 3));
        more(activity, "Picture in picture");
        // Without the system feature, the action is refused with this toast.
        assertEquals("Picture in picture is not supported on this device.", TestPhone.toast());
        shadowOf(TestPhone.app().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        more(activity, "Picture in picture");
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test public void queueRepeatAndShuffle() {
        PlayerActivity activity = start(clip, big, TestPhone.addVideo("C.mp4", 30_000, 640, 360, 3));
        // "Queue · 3 videos" opens the queue list, and "3" picks its third entry, index 2.
        more(activity, "Queue \u00b7 3 videos", "3");
        ExoPlayer player = TestPhone.servicePlayer();
        assertEquals(2, player.getCurrentMediaItemIndex());
        assertTrue(player.isPlaying());
        more(activity, "Queue");
        // The current entry carries ▶ and two spaces before its number.
        assertEquals("[1, 2, \u25b6  3]", Arrays.toString(shadowOf(TestPhone.dialog()).getItems()));
        more(activity, "More settings", "Repeat \u00b7 off", "This video");
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
        // C.mp4 lasts 30,000 ms, so 31 s of repeat-one play must wrap within the same item and
        // leave it near its start.
        TestPhone.run(31_000);
        assertEquals(2, player.getCurrentMediaItemIndex());
        assertTrue(player.isPlaying() && player.getCurrentPosition() < 2_000);
        more(activity, "More settings", "Shuffle \u00b7 off");
        assertEquals("Shuffle on", TestPhone.toast());
        assertTrue(player.getShuffleModeEnabled());
    }

    @Test public void backgroundAudioDecidesWhetherLeavingPauses() {
        ActivityController<PlayerActivity> screen =
                Robolectric.buildActivity(PlayerActivity.class, TestPhone.playerIntent(clip)).setup();
        TestPhone.run(100);
        // Each label shows the current state, so "off" is tapped to turn the option on, and "on"
        // later to turn it off.
        more(screen.get(), "More settings", "Background audio \u00b7 off");
        assertEquals("Audio keeps playing when you leave the player.", TestPhone.toast());
        screen.pause().stop();
        TestPhone.run(1_000);
        // With background audio on, the service is still playing a second after the screen stops.
        assertTrue(TestPhone.servicePlayer().isPlaying());
        screen.restart().resume();
        more(screen.get(), "More settings", "Background audio \u00b7 on");
        assertEquals("Playback pauses when you leave the player.", TestPhone.toast());
        screen.pause().stop();
        // With it off again, stopping pauses at once, before any time is run.
        assertFalse(TestPhone.servicePlayer().isPlaying());
    }

    @Test public void sleepTimerPausesAfterItsMinutes() {
        // Big lasts two hours, so a stop at 15 minutes cannot be the video ending.
        PlayerActivity activity = start(big);
        more(activity, "More settings", "Sleep timer \u00b7 off", "15 minutes");
        assertTrue(TestPhone.texts(activity).contains("Playback pauses in 15 minutes"));
        more(activity, "More settings");
        // Item 4 of More settings reports the minutes left.
        assertEquals("Sleep timer \u00b7 15 min left", shadowOf(TestPhone.dialog()).getItems()[4]);
        TestPhone.run(14 * 60_000);
        assertTrue(TestPhone.servicePlayer().isPlaying());
        // At 14 minutes it is still playing; one more minute reaches the deadline.
        TestPhone.run(60_000);
        assertFalse(TestPhone.servicePlayer().isPlaying());
    }

    @Test public void abLoopSetsAThenBAndClears() {
        PlayerActivity activity = start(clip);
        TestPhone.run(2_000);
        more(activity, "More settings", "A\u2013B loop");
        // Positive sets A at about two seconds of play.
        button(AlertDialog.BUTTON_POSITIVE);
        TestPhone.run(500);
        more(activity, "More settings", "A\u2013B loop");
        // Neutral sets B, but half a second after A is under the one-second minimum, so a toast
        // refuses it.
        button(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Set A first, then choose B at least one second later.", TestPhone.toast());
        TestPhone.run(3_000);
        more(activity, "More settings", "A\u2013B loop");
        // Three seconds later, B is accepted, and the summary shows both points in clock form.
        button(AlertDialog.BUTTON_NEUTRAL);
        more(activity, "More settings", "A\u2013B loop");
        assertEquals("A  00:02     B  00:06", message());
        // Past B playback goes back to A.
        TestPhone.run(1_000);
        long position = TestPhone.servicePlayer().getCurrentPosition();
        // The position must now lie between the two points, not beyond B.
        assertTrue(position > 2_000 && position < 6_000);
        // Negative clears both points, so the dialog falls back to its instructions.
        button(AlertDialog.BUTTON_NEGATIVE);
        more(activity, "More settings", "A\u2013B loop");
        assertEquals("Choose a start and end while playing.", message());
    }

    @Test public void volumeBrightnessAndVideoInformation() {
        PlayerActivity activity = start(clip);
        more(activity, "More settings", "Volume & brightness");
        touch(TestPhone.dialog(), "Volume", 1);
        // The right end of the Volume slider must give 15 on the music stream.
        assertEquals(15, TestPhone.app().getSystemService(AudioManager.class)
                .getStreamVolume(AudioManager.STREAM_MUSIC));
        touch(TestPhone.dialog(), "Screen brightness", 0);
        // The left end of brightness gives a window brightness of 0.02, not 0.
        assertEquals(0.02f, activity.getWindow().getAttributes().screenBrightness, 0);
        more(activity, "More settings", "Video information");
        // The 60,000 ms clip shows as 01:00, the same clock format the controls use.
        assertTrue(message().startsWith("320 \u00d7 240 \u00b7 Video\n\nDuration: 01:00\n"));
        assertTrue(message().contains("Frame rate: 30.00 fps"));
    }

    @Test public void sizingCyclesAndRotateFlips() {
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                TestPhone.playerIntent(clip)).setup();
        TestPhone.run(100);
        PlayerActivity activity = player.get();
        // The PlayerView is the first child of the first child of the content view; the test
        // depends on that layout.
        PlayerView video = (PlayerView) ((ViewGroup) ((ViewGroup) activity
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        Button sizing = (Button) TestPhone.described(activity, "Video sizing");
        int[] modes = {AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL,
                AspectRatioFrameLayout.RESIZE_MODE_FIT};
        // Each tap moves one mode along, Crop (zoom), Stretch (fill), then Fit, and the button's
        // text names the mode now applied.
        for (int i = 0; i < 3; i++) {
            click(sizing);
            assertEquals(new String[]{"Crop", "Stretch", "Fit"}[i], sizing.getText());
            assertEquals(modes[i], video.getResizeMode());
        }
        click(TestPhone.described(activity, "Rotate screen"));
        // From portrait the button requests sensor landscape, and the next tap requests sensor
        // portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // The qualifier change supplies the new configuration that configurationChange then
        // delivers.
        RuntimeEnvironment.setQualifiers("+land");
        // The player turns without being made anew.
        assertSame(activity, player.configurationChange().get());
        click(TestPhone.described(activity, "Rotate screen"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test public void errorDialogRetriesAndResetsThePicture() {
        // A non-default look, and CPU enhancement below, are set first so that the reset can be
        // seen.
        settings.edit().putString("look", "Cinematic Noir").commit();
        // No tracks are registered for this URI, so playing it fails.
        Uri missing = Uri.parse("content://media/external/video/media/9");
        PlayerActivity activity = start(clip, missing);
        more(activity, "On-device AI");
        tap(TestPhone.dialog(), "CPU \u00b7 no AI");
        click(TestPhone.described(activity, "Next video"));
        assertEquals("This video could not play", shadowOf(TestPhone.dialog()).getTitle());
        // Neutral is the button that resets the picture and retries.
        button(AlertDialog.BUTTON_NEUTRAL);
        // No tracks yet: the dialog is back, the picture reset.
        assertTrue(TestPhone.dialog().isShowing());
        assertEquals("Natural", settings.getString("look", null));
        assertEquals(0, settings.getInt("enhancement", -1));
        assertTrue(TestPhone.servicePlayer().getVideoEffects().isEmpty());
        // Closed, the dialog comes back when Play tries again and the video fails again.
        button(AlertDialog.BUTTON_NEGATIVE);
        click(TestPhone.described(activity, "Play"));
        assertTrue(TestPhone.dialog().isShowing());
        // Once tracks exist, Positive retries and playback succeeds.
        TestPhone.addTracks(missing, MediaFormat.createVideoFormat("video/avc", 320, 240));
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(TestPhone.servicePlayer().isPlaying());
        // A failing effect fails Retry again; resetting the picture replaces it.
        TestPhone.servicePlayer().setVideoEffects(List.of((GlEffect) (context, hdr) -> {
            throw new VideoFrameProcessingException("broken");
        }));
        TestPhone.run(100);
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(TestPhone.dialog().isShowing());
        button(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(TestPhone.servicePlayer().isPlaying());
    }

    @Test public void hdrKeepsItsColorsAndUnseekableVideoHasNoLoop() {
        settings.edit().putString("look", "Cinematic Noir").commit();
        Uri hdr = Uri.parse("content://media/external/video/media/8");
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        // An HLG transfer marks the track as HDR, which the info line shows.
        format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_HLG);
        TestPhone.addTracks(hdr, format);
        PlayerActivity activity = start(hdr);
        assertTrue(TestPhone.texts(activity).contains("320 \u00d7 240 \u00b7 HDR"));
        // The stored Noir look is not applied to HDR video.
        assertNull(effect(RgbMatrix.class));
        // Without a duration the video cannot seek.
        more(activity, "More settings", "A\u2013B loop");
        assertEquals("A\u2013B looping requires a seekable video.", TestPhone.toast());
    }
}

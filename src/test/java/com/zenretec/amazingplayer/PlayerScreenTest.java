/*
 * Drives the player screen end to end under Robolectric, from a start intent through to the
 * playback service's ExoPlayer, and checks what a user would see and hear. Each test starts
 * PlayerActivity through TestPhone and acts by content description, touch events or dialog items.
 * It then runs the main looper so the activity and the service catch up, and asserts on shown
 * texts, toasts, window and audio settings or the service player's state. Before every test a
 * fresh media store gets two videos, and the audio helper pins the music volume at 5 so volume
 * checks start from a known step.
 */
package com.zenretec.amazingplayer;

import static com.zenretec.amazingplayer.TestPhone.described;
import static com.zenretec.amazingplayer.TestPhone.run;
import static com.zenretec.amazingplayer.TestPhone.texts;
import static com.zenretec.amazingplayer.TestPhone.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.media3.common.C;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Content description of the video surface; tests find the surface by it, so it must match the
     * screen's text word for word.
     */
    private static final String SURFACE =
            "Video. Tap for controls. Double tap the left or right side to seek ten seconds.";
    /**
     * A 60 s, 320 x 240 video, added to the store first.
     */
    private Uri clip;
    /**
     * A 90 s, 640 x 360 video; it only ever has the English audio track, which the audio-track
     * test relies on.
     */
    private Uri party;

    /**
     * Runs before each test, so every test sees a new store holding just these two videos.
     */
    @Before public void phone() {
        TestPhone.install();
        clip = TestPhone.addVideo("Clip.mp4", 60_000, 320, 240, 1);
        party = TestPhone.addVideo("Party.mp4", 90_000, 640, 360, 2);
    }

    /**
     * Index 1 must pick the second URI and the second title together, so the first shown text is
     * "Birthday" and the service's current item is Party.
     */
    @Test public void opensTheQueueFromExtrasAtItsIndex() {
        Activity a = TestPhone.startPlayer(TestPhone.playerIntent(clip, party)
                .putStringArrayListExtra("titles", new ArrayList<>(Arrays.asList("Harbour", "Birthday")))
                .putExtra("index", 1));
        assertTrue(texts(a).startsWith("Birthday"));
        assertEquals(party.toString(), player().getCurrentMediaItem().mediaId);
        assertTrue(player().isPlaying());
    }

    /**
     * A plain view intent carries no titles, so the screen is expected to show the store's display
     * name.
     */
    @Test public void opensAViewedVideoUnderItsStoreName() {
        Activity a = TestPhone.startPlayer(new Intent(Intent.ACTION_VIEW, clip, TestPhone.app(), PlayerActivity.class));
        assertTrue(texts(a).startsWith("Clip.mp4"));
        assertEquals(clip.toString(), player().getCurrentMediaItem().mediaId);
    }

    /**
     * Each refusal must both finish the activity and toast its tip; the last line checks that a
     * well-formed HTTPS address is let through.
     */
    @Test public void refusesBadRequestsWithATip() {
        refused(new Intent(TestPhone.app(), PlayerActivity.class), "Choose a video from your library first.");
        // 251 copies of one URI is one past the limit of 250 that the tip names.
        Uri[] many = new Uri[251];
        Arrays.fill(many, clip);
        refused(TestPhone.playerIntent(many), "Open no more than 250 videos at a time.");
        String tip = "Open a local video or a secure HTTPS video address.";
        refused(TestPhone.playerIntent(Uri.parse("http://example.com/v.mp4")), tip);
        // "https:v.mp4" has the right scheme but no host, so a scheme check alone would not refuse
        // it.
        refused(TestPhone.playerIntent(Uri.parse("https:v.mp4")), tip);
        assertFalse(start(Uri.parse("https://example.com/v.mp4")).isFinishing());
    }

    @Test public void resumesWhereTheVideoWasLeft() {
        // Saved positions live in the "playback" preferences, keyed by the item's URI string;
        // commit writes them before the activity reads them.
        TestPhone.app().getSharedPreferences("playback", Context.MODE_PRIVATE).edit()
                .putLong(clip.toString(), 5000).putLong(party.toString(), 12_000).commit();
        // Per the assertions, a 5 s saved position resumes with no toast, while 12 s is announced.
        Activity a = start(clip);
        assertNull(toast());
        // texts ends each shown text with a newline, so this matches the position label followed
        // directly by the duration label.
        assertTrue(texts(a).contains("00:05\n01:00"));
        a = start(party);
        assertEquals("Resumed at 00:12", toast());
        assertTrue(texts(a).contains("00:12\n01:30"));
    }

    @Test public void playAndPauseSwitchTheButton() {
        Activity a = start(clip);
        // word reads the text the icon draws, so this checks the icon itself and not only its
        // description.
        assertEquals("Pause", word(described(a, "Pause")));
        click(a, "Pause");
        assertFalse(player().getPlayWhenReady());
        assertEquals("Play", word(described(a, "Play")));
        click(a, "Play");
        assertTrue(player().isPlaying());
        assertEquals("Pause", word(described(a, "Pause")));
        // Ended, the hidden controls come back with Play, and one tap plays from the start.
        tap(described(a, SURFACE), 10);
        // 61 s of looper time runs the 60 s clip past its end.
        run(61_000);
        click(a, "Play");
        assertTrue(player().isPlaying());
        assertTrue(player().getCurrentPosition() < 1000);
    }

    @Test public void seeksTenSecondsBothWays() {
        // Starting paused stops playback from moving the position between a seek and its check.
        Activity a = paused(clip);
        long start = player().getCurrentPosition();
        click(a, "Seek forward ten seconds");
        assertEquals(start + 10_000, player().getCurrentPosition());
        assertTrue(texts(a).contains("+10 seconds"));
        click(a, "Seek back ten seconds");
        // Two back seeks from start plus 10 s would reach 10 s before start; the expected 0 shows
        // the position is clamped at the beginning.
        click(a, "Seek back ten seconds");
        assertEquals(0, player().getCurrentPosition());
        assertTrue(texts(a).contains("\u221210 seconds"));
    }

    @Test public void stepsThroughTheQueue() {
        Activity a = start(clip, party);
        // With two items, Previous is disabled on the first and Next on the last.
        assertFalse(described(a, "Previous video").isEnabled());
        click(a, "Next video");
        assertEquals(1, player().getCurrentMediaItemIndex());
        assertFalse(described(a, "Next video").isEnabled());
        click(a, "Previous video");
        assertEquals(0, player().getCurrentMediaItemIndex());
    }

    @Test public void timelineSeeksToItsShareOfTheDuration() {
        Activity a = paused(clip);
        Bundle value = new Bundle();
        // Per the expected 15_000, a value of 250 is a quarter of the bar's range and lands at a
        // quarter of the 60 s duration.
        value.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 250);
        // Sets the progress through the accessibility action, as a screen reader would, instead of
        // dragging the bar.
        described(a, "Playback position").performAccessibilityAction(android.R.id.accessibilityActionSetProgress, value);
        run(100);
        assertEquals(15_000, player().getCurrentPosition());
        assertTrue(texts(a).contains("00:15\n01:00"));
    }

    @Test public void showsTimeRemainingOnRequest() {
        Activity a = paused(clip);
        click(a, "More playback options");
        TestPhone.choose("Show time remaining");
        // On the paused clip at 00:00, the remaining time reads minus 00:59, not 01:00; the choice
        // is saved in "player_settings".
        assertTrue(texts(a).contains("00:00\n\u221200:59\n"));
        assertTrue(a.getSharedPreferences("player_settings", 0).getBoolean("remaining_time", false));
        // A source without a duration shows a dash, remaining or not.
        Uri stream = Uri.parse("file:///sdcard/stream.mp4");
        // This file URI has extractor tracks but no store row, and its format sets no
        // KEY_DURATION.
        TestPhone.addTracks(stream, MediaFormat.createVideoFormat("video/avc", 320, 240));
        assertTrue(texts(start(stream)).contains("00:00\n\u2014\n"));
    }

    @Test public void tapTogglesTheControls() {
        Activity a = start(clip);
        View more = described(a, "More playback options");
        View surface = described(a, SURFACE);
        tap(surface, 10);
        // Each tap gets 400 ms of looper time before the visibility check, so the screen has
        // handled it.
        run(400);
        assertFalse(more.isShown());
        tap(surface, 10);
        run(400);
        assertTrue(more.isShown());
    }

    @Test public void doubleTapSeeksBySide() {
        Activity a = paused(clip);
        long start = player().getCurrentPosition();
        View surface = described(a, SURFACE);
        // 10 px in from the right edge counts as the right side and seeks forward; 10 px in from
        // the left seeks back.
        doubleTap(surface, surface.getWidth() - 10);
        assertEquals(start + 10_000, player().getCurrentPosition());
        assertTrue(texts(a).contains("+10 seconds"));
        run(400);
        doubleTap(surface, 10);
        // Back 10 s from start plus 10 s returns exactly to the starting position.
        assertEquals(start, player().getCurrentPosition());
        assertTrue(texts(a).contains("\u221210 seconds"));
    }

    @Test public void swipesSetBrightnessAndVolume() {
        Activity a = start(clip);
        AudioManager audio = audio(a);
        View surface = described(a, SURFACE);
        int w = surface.getWidth();
        int h = surface.getHeight();
        // Per the assertions, a 100 px upward swipe on the left quarter raises the window
        // brightness, and on the right quarter the music volume, each with a percentage label.
        swipe(surface, w / 4, h / 2, w / 4, h / 2 - 100);
        float brightness = a.getWindow().getAttributes().screenBrightness;
        assertTrue(brightness > 0.5f);
        // Brightness is a 0 to 1 fraction shown with two spaces before it, so 0.62 would read
        // "Brightness  62%".
        assertTrue(texts(a).contains("Brightness  " + Math.round(brightness * 100) + "%"));
        swipe(surface, w * 3 / 4, h / 2, w * 3 / 4, h / 2 - 100);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue(volume > 5);
        // The percentage is the volume step over the stream's maximum, rounded: for example 8 of
        // 15 gives 53%.
        assertTrue(texts(a).contains("Volume  " + Math.round(volume * 100f
                / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) + "%"));
    }

    @Test public void shortOrSidewaysSwipesChangeNothing() {
        Activity a = start(clip);
        AudioManager audio = audio(a);
        View surface = described(a, SURFACE);
        int w = surface.getWidth();
        int h = surface.getHeight();
        // Both cases run once on the brightness side and once on the volume side.
        for (int x : new int[]{w / 4, w * 3 / 4}) {
            swipe(surface, x, h / 2, x, h / 2 - 18);  // past the touch slop, short of 20 dp
            // This move goes 100 px sideways but only 60 px up, so it is more horizontal than
            // vertical.
            swipe(surface, x - 50, h / 2, x + 50, h / 2 - 60);
        }
        // A negative screenBrightness is the window's no-override value, so no swipe set the
        // brightness.
        assertTrue(a.getWindow().getAttributes().screenBrightness < 0);
        // audio pinned the volume at 5, so an unchanged 5 means no swipe changed it.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(texts(a).contains("%"));
    }

    @Test public void lockKeepsOnlyUnlock() {
        // Locked, a right-side double tap must not seek, the controls must stay hidden apart from
        // Unlock, and Back must show a hint instead of leaving.
        Activity a = paused(clip);
        long start = player().getCurrentPosition();
        View more = described(a, "More playback options");
        click(a, "Lock playback controls");
        // Unlock is looked up only after locking, because described returns shown views only.
        View unlock = described(a, "Unlock playback controls");
        View surface = described(a, SURFACE);
        doubleTap(surface, surface.getWidth() - 10);
        run(400);
        assertFalse(more.isShown());
        assertTrue(unlock.isShown());
        assertEquals(start, player().getCurrentPosition());
        // Both the down and up events are sent, as a real key press delivers them.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        assertTrue(texts(a).contains("Tap Unlock to leave playback"));
        click(a, "Unlock playback controls");
        assertTrue(more.isShown());
        assertFalse(unlock.isShown());
    }

    @Test public void choosesTheSpeed() {
        Activity a = start(clip);
        Button speed = (Button) described(a, "Playback speed");
        // The speed button's label is the speed followed by a multiplication sign.
        assertEquals("1\u00d7", speed.getText().toString());
        speed.performClick();
        TestPhone.choose("1.5\u00d7");
        assertEquals(1.5f, player().getPlaybackParameters().speed, 0);
        assertEquals("1.5\u00d7", speed.getText().toString());
    }

    @Test public void choosesTheAudioTrack() {
        MediaFormat french = MediaFormat.createAudioFormat("audio/mp4a-latm", 48_000, 2);
        french.setString(MediaFormat.KEY_LANGUAGE, "fr");
        // Only Clip gets a French track, next to its English one; Party keeps just English.
        TestPhone.addTracks(clip, french);
        Activity a = start(clip, party);
        click(a, "More playback options");
        TestPhone.choose("Audio track");
        TestPhone.choose("French");
        assertEquals("fr", selected(C.TRACK_TYPE_AUDIO));
        // Loading a subtitle must leave the chosen audio track as it was.
        pickSubtitle(a, "subs.srt");
        assertEquals("fr", selected(C.TRACK_TYPE_AUDIO));
        // A video without that track plays its default one.
        click(a, "Next video");
        assertEquals("en", selected(C.TRACK_TYPE_AUDIO));
    }

    @Test public void loadsASubtitleFile() {
        Activity a = start(clip);
        click(a, "Captions and subtitles");
        TestPhone.choose("Choose embedded");
        assertEquals("No embedded subtitles. You can load a subtitle file.", toast());
        // The file is judged by its name's extension: .txt is refused with a tip and no text track
        // gets selected.
        pickSubtitle(a, "notes.txt");
        assertEquals("Choose a subtitle file ending in .srt, .vtt, .ssa or .ass.", toast());
        assertNull(selected(C.TRACK_TYPE_TEXT));
        pickSubtitle(a, "subs.srt");
        assertEquals("Loaded subs.srt", toast());
        // A loaded file's text track is labelled with the file's name.
        assertEquals("subs.srt", selected(C.TRACK_TYPE_TEXT));
    }

    /**
     * Opens the subtitle picker and answers it with a content URI ending in name, as the document
     * picker would.
     */
    private void pickSubtitle(Activity a, String name) {
        click(a, "Captions and subtitles");
        TestPhone.choose("Load SRT");
        // Robolectric records the started activity instead of opening it, so the test reads the
        // request and hands back a result itself.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.OPEN_DOCUMENT", request.getAction());
        shadowOf(a).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://documents/" + name)));
        // Gives the screen time to load the chosen file before the caller asserts.
        run(100);
    }

    private static void refused(Intent intent, String tip) {
        // A refused intent must finish the activity at once and leave its tip as the latest toast.
        assertTrue(TestPhone.startPlayer(intent).isFinishing());
        assertEquals(tip, toast());
    }

    /** The player's selected track of this type: its language, or its label for text. */
    private static String selected(int type) {
        // Only track 0 of each group is checked and the first matching group wins; null means no
        // track of that type is selected.
        for (Tracks.Group group : player().getCurrentTracks().getGroups()) {
            if (group.getType() == type && group.isTrackSelected(0)) {
                return type == C.TRACK_TYPE_TEXT ? group.getTrackFormat(0).label : group.getTrackFormat(0).language;
            }
        }
        return null;
    }

    private static Activity start(Uri... uris) {
        // Starts at the first URI, with no titles.
        return TestPhone.startPlayer(TestPhone.playerIntent(uris));
    }

    private static Activity paused(Uri uri) {
        Activity a = start(uri);
        // Pauses through the on-screen button; click has already run the looper when this returns.
        click(a, "Pause");
        return a;
    }

    private static AudioManager audio(Activity a) {
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // Pins the music volume at step 5 with no flags, so volume tests start from a known step
        // and show no system volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        return audio;
    }

    /**
     * Binds to the service again on every call.
     */
    private static ExoPlayer player() { return TestPhone.servicePlayer(); }

    private static void click(Activity a, String description) {
        // Clicks by content description, then runs 100 ms so posted work and service calls finish.
        described(a, description).performClick();
        run(100);
    }

    private static void tap(View view, float x) {
        // Both events land at the view's vertical middle.
        touch(view, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, x, view.getHeight() / 2f);
    }

    private static void doubleTap(View view, float x) {
        tap(view, x);
        // 50 ms of looper time between the taps keeps them close enough to count as a double tap.
        run(50);
        tap(view, x);
    }

    private static void swipe(View view, float x1, float y1, float x2, float y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        // A single move event jumps straight to the end point, so the whole distance arrives in
        // one step.
        touch(view, MotionEvent.ACTION_MOVE, x2, y2);
        touch(view, MotionEvent.ACTION_UP, x2, y2);
        run(100);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state, and the event goes straight
        // to the view rather than through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The word the button's icon draws. */
    private static String word(View button) {
        // The one-slot array lets the anonymous Canvas hand back the text it receives.
        String[] drawn = new String[1];
        ((ImageButton) button).getDrawable().draw(new Canvas() {
            // Catches every drawText call; the last text drawn wins, and null comes back if the
            // icon draws no text.
            @Override public void drawText(String text, float x, float y, Paint paint) { drawn[0] = text; }
        });
        return drawn[0];
    }
}

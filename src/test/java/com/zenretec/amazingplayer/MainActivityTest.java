/*
 * Checks the video library screen against media videos set up before each test: their order and
 * times, what a tapped row hands to the player, the search box's hand-off, thumbnails, and the
 * permission flow. Each test arranges media and access first, builds the activity through
 * library(), and then reads the result from visible texts, started intents or list rows.
 */
package com.zenretec.amazingplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Uri older;
    private Uri newer;

    @Before public void phone() {
        TestPhone.install();
        // The library lists these by the last argument, larger first, so 200 shows above 100. The
        // durations also check the clock format: 65,000 ms reads "01:05" and 3,723,000 ms reads
        // "1:02:03".
        older = TestPhone.addVideo("Old.mp4", 65_000, 320, 240, 100);
        newer = TestPhone.addVideo("New.mp4", 3_723_000, 320, 240, 200);
    }

    private MainActivity library() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advancing 100 ms after setup lets work the activity started finish before a test reads
        // the screen.
        TestPhone.run(100);
        return activity;
    }

    @Test public void listsVideosNewestFirstAndPlaysTheTappedOneInItsQueue() {
        TestPhone.allowVideos();
        MainActivity activity = library();
        assertEquals("The Amazing Player\nYour videos, newest first.\nYouTube\n"
                + "New.mp4\n1:02:03\nOld.mp4\n01:05", TestPhone.texts(activity));

        ListView list = PhoneExample.find(activity.getWindow().getDecorView(), ListView.class);
        // Position 1 is the second row, Old.mp4. The intent must carry the whole list in display
        // order, with index 1 pointing at the tapped video, so the player gets the rest as its
        // queue.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Arrays.asList(newer.toString(), older.toString()), started.getStringArrayListExtra("uris"));
        assertEquals(Arrays.asList("New.mp4", "Old.mp4"), started.getStringArrayListExtra("titles"));
        assertEquals(1, started.getIntExtra("index", 0));
    }

    @Test public void searchOpensYouTubeWithTheQuery() {
        TestPhone.allowVideos();
        MainActivity activity = library();
        PhoneExample.find(activity.getWindow().getDecorView(), EditText.class).setText("cats");
        TestPhone.described(activity, "Open YouTube with this search or link").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(YouTubeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("cats", started.getStringExtra(YouTubeActivity.EXTRA_QUERY));
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void showsEachVideosThumbnailOrAPlainPanel() {
        // Only the older video gets a thumbnail, so row 1 must show an image and row 0 none.
        TestPhone.addThumbnail(older, 0xFF3B6E8F);
        TestPhone.allowVideos();
        ListView list = PhoneExample.find(library().getWindow().getDecorView(), ListView.class);
        TestPhone.awaitThumbnails(list, 1);
        Bitmap image = TestPhone.thumbnail(list, 1);
        // The thumbnail is checked at 320 × 180, and its centre pixel at 160, 90 must hold the
        // colour set above.
        assertEquals(320, image.getWidth());
        assertEquals(180, image.getHeight());
        assertEquals(0xFF3B6E8F, image.getPixel(160, 90));
        assertNull(TestPhone.thumbnail(list, 0));
    }

    @Test public void asksForVideosAndSaysWhenRefusedOrEmpty() {
        ActivityController<MainActivity> library = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = library.get();
        // The first launch without access must ask for the video permission. The test then reports
        // a refusal by calling the result callback directly, reusing the request code that was
        // asked with.
        assertEquals("android.permission.READ_MEDIA_VIDEO",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{"android.permission.READ_MEDIA_VIDEO"},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(TestPhone.texts(activity).endsWith("Allow access to your videos to see your library."));
        // Allowed in Android's settings meanwhile: coming back reads the videos, a new one too.
        library.pause().stop();
        // Added while the screen is stopped; its value 300 puts it first, and its 1,000 ms reads
        // "00:01".
        TestPhone.addVideo("Newest.mp4", 1_000, 320, 240, 300);
        TestPhone.allowVideos();
        library.restart().resume();
        TestPhone.run(100);
        assertTrue(TestPhone.texts(activity).endsWith("Newest.mp4\n00:01\nNew.mp4\n1:02:03\nOld.mp4\n01:05"));

        // A fresh install leaves no videos, so a launch with access granted must end on the empty
        // message.
        TestPhone.install();
        TestPhone.allowVideos();
        assertTrue(TestPhone.texts(library()).endsWith("No videos found on this phone."));
    }
}

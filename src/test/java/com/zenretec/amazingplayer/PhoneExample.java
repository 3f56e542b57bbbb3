/*
 * Runs the app from launch to playback with no assertions. It fills the media store with three
 * videos and their thumbnails, grants access, and launches the activity named by the package's
 * launch intent. It waits for the thumbnails, then taps the first row and opens the player that
 * tap starts. After each screen, show prints the visible texts and writes a PNG of the decor view.
 * The other tests also use find to reach views by type.
 */
package com.zenretec.amazingplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: the app on a stand-in phone, under Robolectric. This class is the phone:
 * its media store holds three videos it describes, each with a plain-coloured thumbnail, the user
 * allows access, the launcher starts from the package's launch intent, and a tap opens the newest
 * video. Each screen's texts are printed and its screenshot is saved under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class PhoneExample {
    @Test public void start() throws Exception {
        TestPhone.install();
        // The last argument orders the library, so Cat on the stairs, with the largest value, sits
        // at row 0, the row tapped below.
        TestPhone.addThumbnail(TestPhone.addVideo("Harbour at dawn.mp4", 95_000, 320, 240, 1_700_000_000L),
                0xFF3B6E8F);
        TestPhone.addThumbnail(TestPhone.addVideo("Birthday party.mp4", 3_725_000, 1920, 1080, 1_700_100_000L),
                0xFFB0574F);
        TestPhone.addThumbnail(TestPhone.addVideo("Cat on the stairs.mp4", 42_000, 640, 360, 1_700_200_000L),
                0xFF8A7A3C);
        TestPhone.allowVideos();

        Intent launch = TestPhone.app().getPackageManager()
                .getLaunchIntentForPackage(TestPhone.app().getPackageName());
        Activity library = open(launch);
        ListView list = find(library.getWindow().getDecorView(), ListView.class);
        // Waits until all three rows have thumbnails, so the screenshot shows every image rather
        // than rows still loading.
        TestPhone.awaitThumbnails(list, 3);
        show(library, "library");

        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity player = open(shadowOf(TestPhone.app()).getNextStartedActivity());
        TestPhone.run(3_000);
        show(player, "player");
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // Loads the activity class named in the intent's component, so any intent that names an
        // activity can be opened; if the class is not an Activity, asSubclass throws.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        TestPhone.run(500);
        return activity;
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + name + " ==\n" + TestPhone.texts(activity) + "\n");
        View screen = activity.getWindow().getDecorView();
        // A bitmap the size of the laid-out decor view, so drawing the view into it captures the
        // whole window as shown.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target directory must already
        // exist for the stream to open.
        File file = new File("target", "start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath() + "\n");
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Searches depth first, a parent before its children. The root itself counts, the first
        // match in child order wins, and null means no view of that type exists below.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}

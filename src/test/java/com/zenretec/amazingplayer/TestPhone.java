/*
 * Stands in for the phone around the player: a content provider serving the "media" authority from
 * an in-memory SQLite table, extractor tracks registered with Robolectric's MediaExtractor shadow,
 * and helpers that read the screen as a user or screen reader would. Tests call install first,
 * then add videos, thumbnails and tracks, start activities, and advance the main looper with run
 * so posted work, service binding and playback time move on. Reads go through the window's view
 * tree, the latest dialog and toast, and a second binding to the playback service.
 */
package com.zenretec.amazingplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSessionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;

/**
 * The phone's part, for the start and the tests: a media store that answers for authority
 * "media", with a thumbnail for the videos given one, and the media framework's view of each video
 * (its tracks, through MediaExtractor).
 */
final class TestPhone {
    /**
     * Only static helpers; it is never instantiated.
     */
    private TestPhone() {}

    /** Installs an empty media store; call once per test, before the library starts. */
    static void install() {
        // Registering Store under "media" makes MediaStore URIs resolve to it.
        Robolectric.setupContentProvider(Store.class, "media");
        // The host's part: Robolectric's native graphics can abort the JVM when its first image
        // decode runs on a worker thread, such as the thumbnail loader's, so one runs here first.
        BitmapFactory.decodeFile(thumbnail(0).getPath());
    }

    /** Lets the app read videos, as a user tapping Allow does. */
    static void allowVideos() {
        // Robolectric grants the permission to the application directly, with no prompt shown.
        shadowOf(app()).grantPermissions("android.permission.READ_MEDIA_VIDEO");
    }

    /** Adds a video to the media store, with a video and an English audio track. */
    static Uri addVideo(String name, long durationMs, int width, int height, long dateAdded) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Video.Media.DURATION, durationMs);
        row.put(MediaStore.Video.Media.DATE_ADDED, dateAdded);
        // Store.insert appends the new row id to the collection URI, so the returned URI names
        // this one video and is what tests hand to the player.
        Uri uri = app().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", width, height);
        // MediaFormat durations are in microseconds, so 60_000 ms becomes 60_000_000.
        video.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 48_000, 2);
        // English is the default track that the audio-track test expects a video to fall back to.
        audio.setString(MediaFormat.KEY_LANGUAGE, "en");
        addTracks(uri, video, audio);
        return uri;
    }

    /** Gives the video a thumbnail of this plain colour. */
    static void addThumbnail(Uri video, int color) {
        ContentValues row = new ContentValues();
        // Stores the PNG's path in the row, where openTypedAssetFile later opens it.
        row.put("thumbnail", thumbnail(color).getPath());
        // Store.update finds the row by the URI's last path segment.
        app().getContentResolver().update(video, row, null, null);
    }

    /** A 320 x 180 PNG file of this colour. */
    private static File thumbnail(int color) {
        Bitmap image = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        try {
            // Each call makes a new temp file in the cache directory, so repeated calls never
            // overwrite each other.
            File file = File.createTempFile("thumbnail", ".png", app().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file;
        } catch (IOException error) {
            // Turns an I/O failure into a test failure instead of a checked exception.
            throw new AssertionError(error);
        }
    }

    /** What the media framework finds in this source. */
    static void addTracks(Uri uri, MediaFormat... formats) {
        for (MediaFormat format : formats) {
            // Registers each format against this URI's data source with empty sample data; the
            // audio-track test calls this a second time to give Clip a French track beside its
            // English one.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(app(), uri), format, new byte[0]);
        }
    }

    /** Lets Android's part run for this long: posted work, service binding and playback time. */
    static void run(long milliseconds) {
        // Advances the main looper's clock by this much, running everything that falls due within
        // it in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /** Gives the thumbnail loader's workers real time, until this many rows show their image. */
    static void awaitThumbnails(ListView list, int shown) {
        // Parks 20 ms and then drains the main looper, at most 500 times or about 10 s; when that
        // runs out it returns quietly and leaves the caller's assertions to fail.
        for (int tries = 0; tries < 500 && thumbnails(list) < shown; tries++) {
            LockSupport.parkNanos(20_000_000L);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int thumbnails(ListView list) {
        int shown = 0;
        // Only the rows the list currently holds as child views are counted.
        for (int i = 0; i < list.getChildCount(); i++) if (thumbnail(list, i) != null) shown++;
        return shown;
    }

    /** The image that the library's row shows, or null for its plain panel. */
    static Bitmap thumbnail(ListView list, int row) {
        // Relies on each row being a ViewGroup whose first child is an ImageView.
        Drawable image = ((ImageView) ((ViewGroup) list.getChildAt(row)).getChildAt(0)).getDrawable();
        return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
    }

    /** The texts on the screen, in layout order. */
    static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        // Each text ends with a newline, so "a\nb" means b is the next shown text after a; trim
        // drops the final one.
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view hides its whole subtree, so returning here skips all of it.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** The intent that the library sends for these videos, starting at the first. */
    static Intent playerIntent(Uri... uris) {
        ArrayList<String> list = new ArrayList<>();
        for (Uri uri : uris) list.add(uri.toString());
        // Only the "uris" extra is set; callers add titles and an index themselves.
        return new Intent(app(), PlayerActivity.class).putStringArrayListExtra("uris", list);
    }

    /** Starts the player and lets it connect to the service and load the video. */
    static PlayerActivity startPlayer(Intent intent) {
        // setup runs create, start and resume and makes the activity visible; run(100) then lets
        // the service bind and the first item load.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        run(100);
        return activity;
    }

    /** The shown view with this content description, as a screen reader finds it. */
    static View described(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText also returns views whose description only contains the text, ignoring
        // case, so the exact comparison below picks the intended one.
        activity.getWindow().getDecorView().findViewsWithText(found, description,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) {
            // Hidden matches are passed over, so a view off the screen is never returned.
            if (view.isShown() && description.contentEquals(view.getContentDescription())) return view;
        }
        throw new AssertionError("No view described as " + description);
    }

    /** Taps the item with this text in the dialog on top. */
    static void choose(String item) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Prefix matching lets a caller name an item without its trailing detail.
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(item)) {
                // Gives the click a fresh row view, with the item's position as both position and
                // id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                run(100);
                return;
            }
        }
        throw new AssertionError("No dialog item " + item);
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** The playback service's player, reached as a second client of the running service. */
    static ExoPlayer servicePlayer() {
        IBinder[] binder = new IBinder[1];
        // Binds with the session service action, and BIND_AUTO_CREATE starts the service if it is
        // not already running.
        app().bindService(new Intent(MediaSessionService.SERVICE_INTERFACE)
                .setClass(app(), PlaybackService.class), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) { binder[0] = service; }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback arrives through the main looper, so the looper must run before
        // binder[0] is read.
        run(10);
        // The cast relies on the binder being MediaSessionService's LocalBinder and on the
        // session's player being an ExoPlayer.
        return (ExoPlayer) ((MediaSessionService.LocalBinder) binder[0]).getService()
                .onGetSession(null).getPlayer();
    }

    /** The phone's media store: one table of videos. */
    public static final class Store extends ContentProvider {
        /**
         * Holds every row for one test; created in onCreate.
         */
        private SQLiteDatabase database;

        @Override public boolean onCreate() {
            // Passing null opens the database in memory, so nothing carries over between tests.
            database = SQLiteDatabase.create(null);
            // The column names match the MediaStore constants that addVideo writes, so its
            // ContentValues go straight into the table.
            database.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _display_name TEXT,"
                    + " duration INTEGER, date_added INTEGER, thumbnail TEXT)");
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            String id = uri.getLastPathSegment();
            // A URI ending in a number asks for that one row, any other URI for the whole table;
            // the caller's projection and sort order are used, but its selection and arguments are
            // not.
            boolean one = id != null && id.matches("\\d+");
            return database.query("video", projection, one ? "_id = ?" : null,
                    one ? new String[]{id} : null, null, null, sortOrder);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // The new row's id is appended to the caller's URI.
            return ContentUris.withAppendedId(uri, database.insert("video", null, values));
        }

        /**
         * Every URI reports the same MIME type.
         */
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates only the row named by the URI's last path segment; the selection and
            // arguments passed in are not applied.
            return database.update("video", values, "_id = ?", new String[]{uri.getLastPathSegment()});
        }

        /** The video's thumbnail, as the media store hands it to ContentResolver.loadThumbnail. */
        @Override public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts,
                CancellationSignal signal) throws FileNotFoundException {
            try (Cursor row = query(uri, new String[]{"thumbnail"}, null, null, null)) {
                // A video never given addThumbnail has a null thumbnail column, so this throws
                // FileNotFoundException as a missing file would.
                if (!row.moveToFirst() || row.isNull(0)) throw new FileNotFoundException("No thumbnail: " + uri);
                // Opens the whole PNG read-only from offset 0; UNKNOWN_LENGTH makes the descriptor
                // run to the end of the file.
                return new AssetFileDescriptor(ParcelFileDescriptor.open(new File(row.getString(0)),
                        ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            }
        }
    }
}

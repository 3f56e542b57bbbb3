/*
 * Robolectric tests that drive YouTubeActivity by calling its WebViewClient and WebChromeClient
 * directly and feeding them navigations, instead of loading real pages. Every test first calls
 * start, which builds the activity from an intent with URL and query extras, runs TestPhone's
 * queued work, and stores the controller and activity in fields. The other helpers read those
 * fields. Results are read from the WebView's current URL, from the intents the app starts (opened
 * takes the next one), and from the visible texts. The helpers need start to have run first, or
 * they find no WebView.
 */
package com.zenretec.amazingplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityTest {
    private static final String HOME = "https://m.youtube.com/";
    private static final String WATCH = "https://www.youtube.com/watch?v=a1";
    /**
     * A non-YouTube address that the tests expect to be replaced or refused, never loaded.
     */
    private static final String EVIL = "https://evil.example/";
    /**
     * Set by start. recreationKeepsPageAndHistoryButDropsForeignPages replaces the activity, and
     * the helpers always read the current one.
     */
    private ActivityController<YouTubeActivity> controller;
    private YouTubeActivity activity;

    /**
     * Runs before every test. The TestPhone lookups, toasts, dialogs and player used below all go
     * through it.
     */
    @Before public void phone() {
        TestPhone.install();
    }

    /**
     * Traced cases: no extras give HOME. A query alone gives the results page. A YouTube link
     * takes precedence over the query. A non-YouTube link is dropped and the query is used
     * instead.
     */
    @Test public void opensHomeQueryOrYouTubeLink() {
        assertEquals(HOME, start(null, null));
        assertEquals(HOME + "results?search_query=cats", start(null, "cats"));
        assertEquals(WATCH, start(WATCH, "cats"));
        assertEquals(HOME + "results?search_query=cats", start(EVIL, "cats"));
    }

    @Test public void searchFieldSearchesOrOpensPastedLink() {
        start(null, null);
        EditText field = (EditText) TestPhone.described(activity, "Search YouTube or paste a YouTube video link");
        field.setText("cats & dogs");
        tap("Go");
        // The space and the ampersand are form-encoded as + and %26, so the query stays one
        // parameter.
        assertEquals(HOME + "results?search_query=cats+%26+dogs", url());
        field.setText(" youtube.com/watch?v=a1 ");
        // The keyboard's search action does what Go does. The pasted link is trimmed and given
        // https.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("https://youtube.com/watch?v=a1", url());
    }

    /**
     * go returns shouldOverrideUrlLoading. False means the WebView keeps the page in-app. True
     * means the activity took it, either handing it out or blocking it.
     */
    @Test public void youTubeAndConsentStayOtherHttpsLeavesOtherSchemesBlocked() {
        start(null, null);
        assertFalse(go(WATCH, true));
        assertFalse(go("https://consent.google.com/ml?continue=x", true));
        // A sub-frame request to a foreign host stays in the WebView and starts nothing, unlike
        // the main-frame request below.
        assertFalse(go("https://music.example/ad-frame", false));
        // opened consumes the next started intent, so null proves that nothing was handed out.
        assertNull(opened());
        assertTrue(go("https://example.com/page", true));
        Intent out = shadowOf(TestPhone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.com/page", out.getDataString());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Each entry has a plain http scheme, a user-info part or a non-default port, or is not
        // web at all. All are taken (true) but nothing is opened.
        for (String blocked : new String[] {"javascript:alert(1)", "file:///sdcard/a.mp4",
                "http://www.youtube.com/", "https://user@www.youtube.com/", "https://m.youtube.com:8443/"}) {
            assertTrue(blocked, go(blocked, true));
            assertNull(blocked, opened());
        }
    }

    /**
     * The visits give a history of HOME, WATCH and the sign-in page. Sign-in hosts are handed out
     * with a toast.
     */
    @Test public void signInOpensOutsideAndLeavesHistory() {
        start(null, null);
        visit(WATCH);
        visit("https://m.youtube.com/signin");
        assertTrue(go("https://accounts.google.com/ServiceLogin", true));
        assertEquals("https://accounts.google.com/ServiceLogin", opened());
        assertEquals("Sign in and continue watching in YouTube or your browser.", TestPhone.toast());
        assertTrue(go("https://www.youtube.com/login/x", true));
        assertEquals("https://www.youtube.com/login/x", opened());
        // Sign-in left history, so back goes from WATCH to HOME.
        back();
        assertEquals(HOME, url());
    }

    /**
     * The page recorded by visit is WATCH, which the tests expect as the outside page when a link
     * gives nothing usable.
     */
    @Test public void appLinksHandOutOnlyYouTubePages() {
        start(null, null);
        visit(WATCH);
        String fallback = "https://www.youtube.com/watch?v=f";
        // A vnd.youtube intent with a YouTube fallback opens that fallback outside.
        assertTrue(go("intent://watch?v=f#Intent;scheme=vnd.youtube;S.browser_fallback_url="
                + Uri.encode(fallback) + ";end", true));
        assertEquals(fallback, opened());
        // An https intent link to a YouTube host is rebuilt as a plain https address.
        go("intent://m.youtube.com/watch?v=d#Intent;scheme=https;end", true);
        assertEquals("https://m.youtube.com/watch?v=d", opened());
        // A foreign host with a foreign fallback opens neither. WATCH, the current page, is handed
        // out instead.
        go("intent://evil.example/#Intent;scheme=https;S.browser_fallback_url=https%3A%2F%2Fevil.example;end", true);
        assertEquals(WATCH, opened());
        assertTrue(go("vnd.youtube:f", true));
        assertEquals(WATCH, opened());
    }

    /**
     * onPageStarted alone updates the host label. The first back returns to HOME, and the second,
     * with no history left, finishes the activity.
     */
    @Test public void backReturnsThroughHistoryThenLeaves() {
        start(null, null);
        client().onPageStarted(web(), WATCH, null);
        assertTrue(shows("www.youtube.com · in-app browser"));
        back();
        assertEquals(HOME, url());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    /**
     * The youtu.be link redirects to WATCH, so back from WATCH lands on HOME rather than on the
     * short link, which would only redirect again.
     */
    @Test public void backPassesALinkThatRedirected() {
        start(null, null);
        ((EditText) TestPhone.described(activity, "Search YouTube or paste a YouTube video link"))
                .setText("https://youtu.be/a1");
        tap("Go");
        visit(WATCH);
        client().onPageStarted(web(), WATCH, null);
        back();
        assertEquals(HOME, url());
    }

    @Test public void recreationKeepsPageAndHistoryButDropsForeignPages() {
        start(null, null);
        visit(WATCH);
        // recreate returns a new activity, so the field is reassigned for the helpers.
        activity = controller.recreate().get();
        TestPhone.run(100);
        assertEquals(WATCH, url());
        back();
        assertEquals(HOME, url());

        // A saved state in the keys the activity restores from, holding only a foreign page and
        // history. Both are dropped: the page becomes HOME and the history empty, so the first
        // back finishes.
        Bundle saved = new Bundle();
        saved.putString("youtube_page", EVIL);
        saved.putStringArrayList("youtube_history", new ArrayList<>(List.of(EVIL)));
        activity = Robolectric.buildActivity(YouTubeActivity.class).setup(saved).get();
        assertEquals(HOME, url());
        back();
        assertTrue(activity.isFinishing());
    }

    /**
     * The about dialog's title is read from the shadow before the clearing dialog replaces it as
     * TestPhone.dialog().
     */
    @Test public void menuGoesHomeReloadsOpensOutsideExplainsAndClears() {
        start(null, null);
        visit(WATCH);
        menu("Reload page");
        assertEquals(WATCH, url());
        menu("Open in YouTube or browser");
        assertEquals(WATCH, opened());
        menu("YouTube home");
        assertEquals(HOME, url());
        menu("About YouTube browsing");
        assertEquals("YouTube inside The Amazing Player", shadowOf(TestPhone.dialog()).getTitle());
        WebView old = web();
        menu("Clear YouTube browsing data");
        // Confirming the clearing builds a new WebView on HOME with no history, so back then
        // finishes the activity.
        TestPhone.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestPhone.run(100);
        assertNotSame(old, web());
        assertEquals(HOME, url());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test public void fullScreenHidesToolbarAndBackLeavesIt() {
        start(null, null);
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        View video = new View(activity);
        // hidden[0] and hidden[1] record which custom-view callback was told to hide.
        boolean[] hidden = new boolean[2];
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(video.isShown());
        assertFalse(shows("YouTube website"));
        // Full screen asks for landscape by sensor and hides the toolbar text.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Turning to landscape keeps the screen and its full-screen video.
        RuntimeEnvironment.setQualifiers("+land");
        // assertSame proves that the activity handles this configuration change itself, rather
        // than being recreated and losing the video.
        assertSame(activity, controller.configurationChange().get());
        assertTrue(video.isShown());
        // A second full-screen request while one is shown is refused at once by hiding the new
        // view, and the first stays.
        chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
        assertTrue(hidden[1]);
        assertFalse(hidden[0]);
        // The system back press here leaves full screen, restores the orientation and the toolbar,
        // and does not finish the activity.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertTrue(shows("YouTube website"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());
        // onHideCustomView from the page also takes the view out.
        chrome.onShowCustomView(video, () -> { });
        chrome.onHideCustomView();
        assertNull(video.getParent());
    }

    @Test public void errorPanelShowsForPageFailuresOnlyAndRetries() {
        start(null, null);
        // Errors for a sub-resource such as an image do not show the panel. Only main-frame
        // failures do.
        WebResourceRequest image = request("https://i.ytimg.com/a.jpg", false);
        client().onReceivedError(web(), image, null);
        client().onReceivedHttpError(web(), image, response(404));
        assertFalse(shows("Try again"));
        client().onReceivedError(web(), request(HOME, true), null);
        assertTrue(shows("YouTube could not load. Check your connection and try again."));
        tap("Try again");
        assertFalse(shows("Try again"));
        client().onReceivedHttpError(web(), request(HOME, true), response(404));
        assertTrue(shows("YouTube is unavailable in this browser right now."));
        tap("Try again");
        // The old view is kept because web() finds the replacement once this one is destroyed and
        // detached.
        WebView dead = web();
        // Returning true tells the WebView that the crash was handled, so the app keeps running.
        assertTrue(client().onRenderProcessGone(dead, null));
        assertTrue(shadowOf(dead).wasDestroyCalled());
        assertNull(dead.getParent());
        assertTrue(shows("The web player stopped. Tap Try again to reload YouTube."));
        tap("Try again");
        // After the renderer crash, Try again builds a fresh WebView on HOME.
        assertEquals(HOME, url());
    }

    /**
     * A clip playing in the app's player service must stop wanting playback once the YouTube
     * screen opens.
     */
    @Test public void openingPausesOwnPlayback() {
        TestPhone.startPlayer(TestPhone.playerIntent(TestPhone.addVideo("Clip.mp4", 60_000, 320, 240, 1)));
        assertTrue(TestPhone.servicePlayer().getPlayWhenReady());
        start(null, null);
        TestPhone.run(100);
        assertFalse(TestPhone.servicePlayer().getPlayWhenReady());
    }

    /**
     * Returns the URL that the WebView ends on, so tests can compare the chosen start page
     * directly. A null extra stands for "not given".
     */
    private String start(String url, String query) {
        Intent intent = new Intent(TestPhone.app(), YouTubeActivity.class)
                .putExtra(YouTubeActivity.EXTRA_URL, url).putExtra(YouTubeActivity.EXTRA_QUERY, query);
        controller = Robolectric.buildActivity(YouTubeActivity.class, intent).setup();
        TestPhone.run(100);
        activity = controller.get();
        // The WebView reports the page that it starts with.
        client().onPageStarted(web(), url(), null);
        return url();
    }

    /**
     * Finds the first WebView depth-first in the window. It gives null when there is none, and
     * callers then fail.
     */
    private WebView web() { return find(activity.getWindow().getDecorView()); }
    private WebViewClient client() { return shadowOf(web()).getWebViewClient(); }
    /**
     * Records url as visited, which builds the history that back walks through.
     */
    private void visit(String url) { client().doUpdateVisitedHistory(web(), url, false); }
    private boolean shows(String text) { return TestPhone.texts(activity).contains(text); }
    private String url() { return web().getUrl(); }
    /**
     * main selects a main-frame or a sub-frame request, which the activity treats differently.
     */
    private boolean go(String url, boolean main) { return client().shouldOverrideUrlLoading(web(), request(url, main)); }
    /**
     * Presses the toolbar's back button by its description, not the system back key.
     */
    private void back() { TestPhone.described(activity, "Back to previous page or library").performClick(); }

    /**
     * Opens the options menu, then TestPhone.choose picks the entry by its title.
     */
    private void menu(String item) {
        TestPhone.described(activity, "YouTube browser options").performClick();
        TestPhone.choose(item);
    }

    private void tap(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only a shown Button counts, so a Try again button in a hidden panel is skipped. The
        // first match is clicked.
        for (View view : found) if (view instanceof Button && view.isShown()) { view.performClick(); return; }
        throw new AssertionError("No button " + text);
    }

    /**
     * Pops one intent from the application's started-activity queue, so consecutive calls see
     * consecutive launches.
     */
    private static String opened() {
        Intent out = shadowOf(TestPhone.app()).getNextStartedActivity();
        return out == null ? null : out.getDataString();
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Only the status varies. The body is null and there are no headers.
     */
    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "Error", Map.of(), null);
    }

    /**
     * A GET with a user gesture and no redirect. Only the URL and the main-frame flag vary between
     * calls.
     */
    private static WebResourceRequest request(String url, boolean main) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return main; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}

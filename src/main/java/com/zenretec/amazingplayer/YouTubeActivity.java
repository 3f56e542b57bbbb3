/*
 * Shows the YouTube mobile site in a WebView that this activity owns. It adds its own top bar,
 * search box, progress line and error panel, and keeps a short list of visited in-app URLs that
 * drives its own Back behaviour. Navigation goes through open(), which accepts only URLs that
 * YouTubeNavigation.isInAppUrl approves, records them and loads them; the WebViewClient callbacks
 * then call landed() to replace a redirected link with the page actually reached. URLs flagged by
 * isSignInUrl, other https links and app intents are passed to outside activities through
 * openExternal(). The WebView exists only between onStart and onStop: onStart pauses the app's own
 * media session and reloads currentUrl, onStop destroys the browser, and currentUrl and history
 * survive recreation through the saved-instance Bundle.
 */
package com.zenretec.amazingplayer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;

/**
 * The view tree is built in code rather than from a layout resource, and onCreate calls buildUi
 * before onStart can run, so every view field below is set before any callback reads it.
 */
public final class YouTubeActivity extends Activity {

    /**
     * These extras are read only on a fresh start: EXTRA_URL is used when isYouTubeUrl accepts it,
     * otherwise EXTRA_QUERY is passed through searchOrLink.
     */
    public static final String EXTRA_URL = "youtube_url";
    public static final String EXTRA_QUERY = "youtube_query";

    /**
     * Fallback page for the initial state, for sign-in pruning that empties history, for the
     * menu's home item and for after browsing data is cleared.
     */
    private static final String HOME = "https://m.youtube.com/";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_PAGE = "youtube_page";
    private static final String STATE_HISTORY = "youtube_history";
    /**
     * remember() drops the oldest entry once the list grows past this size, so adding a 25th URL
     * removes index 0.
     */
    private static final int MAX_HISTORY = 24;
    /**
     * Palette shared by the views built in buildUi, button() and background().
     */
    private static final int BG = Color.rgb(11, 16, 24);
    private static final int CARD = Color.rgb(23, 32, 44);
    private static final int TEXT = Color.rgb(241, 245, 249);
    private static final int MUTED = Color.rgb(159, 173, 192);
    private static final int MINT = Color.rgb(112, 225, 200);

    /**
     * Ordered from oldest to newest, and the last element is the page shown now. Entries are added
     * only through remember(), so the same URL never sits twice in a row.
     */
    private final ArrayList<String> history = new ArrayList<>();

    private FrameLayout screen;
    private LinearLayout chrome;
    /**
     * Holds the WebView at index 0 beneath errorPanel, so the panel draws on top of the page
     * whenever it is visible.
     */
    private FrameLayout browserHost;
    private LinearLayout errorPanel;
    private TextView errorMessage;
    private EditText search;
    private TextView address;
    private ProgressBar progress;
    private WebView browser;
    /**
     * Both of these are non-null only while a page's custom full-screen view is shown;
     * showFullScreen fills them and hideFullScreen clears them.
     */
    private View fullScreenView;
    private WebChromeClient.CustomViewCallback fullScreenCallback;
    /**
     * Orientation requested before full screen, restored by hideFullScreen.
     */
    private int previousOrientation;
    /**
     * True between onStart and onStop. Asynchronous callbacks check it so they neither pause
     * playback nor recreate the browser after the activity has stopped.
     */
    private boolean started;
    private String currentUrl = HOME;
    /** The URL open() loaded, until the WebView reports the page it landed on. */
    private String opening;
    /**
     * Pending controller connection from the latest pauseLocalPlayback call. Its listener compares
     * against this field, so a stale future from an earlier start only releases itself.
     */
    private ListenableFuture<MediaController> controllerFuture;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored values go through isInAppUrl again, so restored state follows the same rule
        // open() enforces; if the saved page fails the check, currentUrl stays HOME.
        if (savedInstanceState != null) {
            String saved = savedInstanceState.getString(STATE_PAGE);
            if (YouTubeNavigation.isInAppUrl(saved)) currentUrl = saved;
            ArrayList<String> savedHistory = savedInstanceState.getStringArrayList(STATE_HISTORY);
            if (savedHistory != null) {
                // Replayed through remember() so restored history is again capped and free of
                // adjacent duplicates.
                for (String item : savedHistory) if (YouTubeNavigation.isInAppUrl(item)) remember(item);
            }
        } else {
            // The URL from searchOrLink is not checked here; onStart later passes it to open(),
            // which ignores anything outside the in-app set.
            String requested = getIntent().getStringExtra(EXTRA_URL);
            currentUrl = YouTubeNavigation.isYouTubeUrl(requested)
                    ? requested
                    : YouTubeNavigation.searchOrLink(getIntent().getStringExtra(EXTRA_QUERY));
        }
        // Makes the current page the newest entry; remember() skips it if the restored history
        // already ends with it.
        remember(currentUrl);
        buildUi();
        // On API 33 and later the Back gesture goes through this dispatcher; older releases reach
        // navigateBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
        }
    }

    /**
     * screen, a FrameLayout, holds chrome (top bar, search row, progress line, disclaimer and
     * browserHost), and during full screen it also holds the page's custom view on top.
     */
    private void buildUi() {
        screen = new FrameLayout(this);
        screen.setBackgroundColor(BG);

        chrome = new LinearLayout(this);
        chrome.setOrientation(LinearLayout.VERTICAL);
        screen.addView(chrome, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The window draws edge to edge on API 30 and later, and the listener below pads screen
        // itself so that content stays clear of system bars, display cutouts and the keyboard.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        screen.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safe = windowInsets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                // Including ime() in the mask lifts the search row and page above the on-screen
                // keyboard.
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else {
                view.setPadding(
                        windowInsets.getSystemWindowInsetLeft(),
                        windowInsets.getSystemWindowInsetTop(),
                        windowInsets.getSystemWindowInsetRight(),
                        windowInsets.getSystemWindowInsetBottom());
            }
            return windowInsets;
        });

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(10), dp(6), dp(10), dp(4));
        Button back = button("‹", this::navigateBack);
        back.setTextSize(28);
        back.setContentDescription("Back to previous page or library");
        top.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));

        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        TextView title = text("YouTube", 19, TEXT);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        titles.addView(title);
        // onPageStarted rewrites this label with the host label of each in-app page.
        address = text("m.youtube.com · in-app browser", 11, MUTED);
        titles.addView(address);
        // Zero width with weight 1 lets the titles take all the space between the two 48dp
        // buttons.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        titleParams.setMargins(dp(10), 0, dp(8), 0);
        top.addView(titles, titleParams);

        Button more = button("⋮", this::showMenu);
        more.setTextSize(23);
        more.setContentDescription("YouTube browser options");
        top.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
        chrome.addView(top);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(4), dp(12), dp(8));
        search = new EditText(this);
        search.setSingleLine(true);
        search.setTextColor(TEXT);
        search.setTextSize(14);
        search.setHintTextColor(MUTED);
        search.setHint("Search YouTube or paste a link");
        search.setContentDescription("Search YouTube or paste a YouTube video link");
        search.setBackground(background(CARD));
        search.setPadding(dp(14), 0, dp(14), 0);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Caps typed or pasted text at YouTubeNavigation.MAX_URL_LENGTH characters.
        search.setFilters(new InputFilter[] {new InputFilter.LengthFilter(YouTubeNavigation.MAX_URL_LENGTH)});
        // Only the IME Search action submits. Returning false for other actions leaves them to the
        // default handling.
        search.setOnEditorActionListener((view, action, key) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                submitSearch();
                return true;
            }
            return false;
        });
        row.addView(search, new LinearLayout.LayoutParams(0, dp(48), 1));
        Button go = button("Go", this::submitSearch);
        go.setTextColor(BG);
        go.setBackground(background(MINT));
        LinearLayout.LayoutParams goParams = new LinearLayout.LayoutParams(dp(56), dp(48));
        goParams.setMargins(dp(8), 0, 0, 0);
        row.addView(go, goParams);
        chrome.addView(row);

        // A 2dp horizontal bar driven by onProgressChanged.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(MINT));
        chrome.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));

        TextView disclaimer = text("YouTube website · Ads and Google's privacy policy apply", 10, MUTED);
        disclaimer.setGravity(Gravity.CENTER);
        disclaimer.setPadding(dp(8), dp(5), dp(8), dp(5));
        chrome.addView(disclaimer, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        browserHost = new FrameLayout(this);
        browserHost.setBackgroundColor(Color.BLACK);
        // Zero height with weight 1 gives browserHost all the height left below the other rows.
        chrome.addView(browserHost, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // Hidden at start. showError shows the panel; open() and onPageStarted hide it again.
        errorPanel = new LinearLayout(this);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setGravity(Gravity.CENTER);
        errorPanel.setPadding(dp(28), dp(20), dp(28), dp(20));
        errorPanel.setBackgroundColor(BG);
        errorPanel.setVisibility(View.GONE);
        errorMessage = text("YouTube could not load.", 16, TEXT);
        errorMessage.setGravity(Gravity.CENTER);
        errorPanel.addView(errorMessage);
        // Retry reuses currentUrl, so it reloads the last recorded page, not necessarily the URL
        // that failed.
        Button retry = button("Try again", () -> open(currentUrl));
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
        retryParams.setMargins(0, dp(20), 0, dp(10));
        errorPanel.addView(retry, retryParams);
        Button external = button("Open in YouTube or browser", () -> openExternal(currentUrl));
        errorPanel.addView(external, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        // Added before any WebView exists; createBrowser inserts the browser at index 0, so the
        // panel stays above it.
        browserHost.addView(errorPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        setContentView(screen);
        // Requests a first inset pass so the listener pads the layout before the user sees it.
        screen.requestApplyInsets();
    }

    /**
     * Creates and configures the WebView on first use and returns whether one exists afterwards.
     * Construction can throw, for example when the system WebView is missing, so any partial
     * instance is torn down, the error panel explains the problem, and callers must check the
     * result before touching browser.
     */
    private boolean createBrowser() {
        if (browser != null) return true;
        try {
            browser = new WebView(this);
            browser.setBackgroundColor(Color.BLACK);
            WebSettings settings = browser.getSettings();
            // JavaScript and DOM storage are enabled for the site. Autoplay waits for a user
            // gesture, file and content access and mixed content are refused, and pop-up windows
            // are off, so each navigation stays in this one WebView and passes through
            // BrowserClient.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setMediaPlaybackRequiresUserGesture(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setSafeBrowsingEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setSupportMultipleWindows(false);
            settings.setBuiltInZoomControls(false);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            // Third-party cookies are accepted for this WebView only.
            CookieManager.getInstance().setAcceptThirdPartyCookies(browser, true);

            browser.setWebViewClient(new BrowserClient());
            browser.setWebChromeClient(new WebChromeClient() {
                @Override public void onProgressChanged(WebView view, int value) {
                    // Progress runs from 0 to 100, so the bar shows for 99 and hides on 100.
                    progress.setProgress(value);
                    progress.setVisibility(value < 100 ? View.VISIBLE : View.GONE);
                }
                @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                    showFullScreen(view, callback);
                }
                @Override public void onHideCustomView() { hideFullScreen(); }
            });
            // Nothing is downloaded. The user gets a notice and the current page opens outside the
            // app.
            browser.setDownloadListener((url, agent, disposition, mime, length) -> {
                Toast.makeText(this, "Use YouTube's app for its download options.", Toast.LENGTH_LONG).show();
                openExternal(currentUrl);
            });
            // Index 0 keeps the WebView beneath errorPanel.
            browserHost.addView(browser, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            return true;
        } catch (RuntimeException issue) {
            destroyBrowser();
            showError("Android System WebView is unavailable. Update it or open YouTube in your browser.");
            return false;
        }
    }

    /**
     * Decides where each main-frame navigation goes. Page and error events from the WebView update
     * history, the address label and the error panel.
     */
    private final class BrowserClient extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Subframe requests are never intercepted.
            if (!request.isForMainFrame()) return false;
            String destination = request.getUrl().toString();
            // Returning true cancels the load, so the WebView stays on its current page. Trailing
            // sign-in entries are popped so that Retry, Reload and Back never point at a sign-in
            // page. For example [HOME, watch, signin] becomes [HOME, watch], and currentUrl
            // becomes watch.
            if (YouTubeNavigation.isSignInUrl(destination)) {
                while (!history.isEmpty() && YouTubeNavigation.isSignInUrl(history.get(history.size() - 1))) {
                    history.remove(history.size() - 1);
                }
                currentUrl = history.isEmpty() ? HOME : history.get(history.size() - 1);
                Toast.makeText(YouTubeActivity.this,
                        "Sign in and continue watching in YouTube or your browser.",
                        Toast.LENGTH_LONG).show();
                openExternal(destination);
                return true;
            }
            // Returning false lets the WebView load the URL itself; onPageStarted or
            // doUpdateVisitedHistory records it afterwards.
            if (YouTubeNavigation.isInAppUrl(destination)) return false;
            if (YouTubeNavigation.isExternalHttps(destination)) {
                openExternal(destination);
                return true;
            }
            // For intent: URIs, browser_fallback_url is preferred, then the data URI, then the
            // current page; each candidate still has to pass openExternal's https check. A parse
            // failure falls back to currentUrl.
            if (destination.startsWith("intent:")) {
                try {
                    Intent intent = Intent.parseUri(destination, Intent.URI_INTENT_SCHEME);
                    String fallback = intent.getStringExtra("browser_fallback_url");
                    String data = intent.getDataString();
                    if (YouTubeNavigation.isYouTubeUrl(fallback)) openExternal(fallback);
                    else if (YouTubeNavigation.isYouTubeUrl(data)) openExternal(data);
                    else openExternal(currentUrl);
                } catch (Exception ignored) { openExternal(currentUrl); }
            } else if (destination.startsWith("vnd.youtube:") || destination.startsWith("youtube:")) {
                // The app-scheme target is not parsed; the current page is handed off instead. Any
                // other scheme is simply cancelled by the return below.
                openExternal(currentUrl);
            }
            return true;
        }

        /**
         * Also fires for loads started by open(), which is where landed() drops a redirected link.
         * URLs outside the in-app set leave history and the label untouched.
         */
        @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
            if (YouTubeNavigation.isInAppUrl(url)) {
                landed(url);
                address.setText(YouTubeNavigation.hostLabel(url) + " · in-app browser");
                errorPanel.setVisibility(View.GONE);
            }
        }

        /**
         * Catches navigations that update the visited history without a new page start. When both
         * callbacks report the same URL, remember() stores it only once.
         */
        @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
            if (YouTubeNavigation.isInAppUrl(url)) landed(url);
        }

        @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                              WebResourceError error) {
            // Failures of subresources are ignored; only the page itself shows the panel.
            if (request.isForMainFrame()) {
                showError("YouTube could not load. Check your connection and try again.");
            }
        }

        @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                  WebResourceResponse response) {
            if (request.isForMainFrame() && response.getStatusCode() >= 400) {
                showError("YouTube is unavailable in this browser right now. You can try its app or your browser.");
            }
        }

        /**
         * Every certificate error is cancelled, so the load never proceeds. The panel appears only
         * when the failing URL equals currentUrl, so a failure on any other URL is cancelled
         * silently.
         */
        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
            if (error != null && currentUrl.equals(error.getUrl())) {
                showError("A secure connection to YouTube could not be established.");
            }
        }

        /**
         * Returning true keeps the app process alive after the renderer dies. The dead WebView
         * cannot be reused, so it is destroyed and the next open() builds a new one.
         */
        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            hideFullScreen();
            destroyBrowser();
            showError("The web player stopped. Tap Try again to reload YouTube.");
            return true;
        }
    }

    /**
     * searchOrLink turns the typed text into a destination. The keyboard is hidden and focus
     * cleared before open(), which ignores anything not in-app.
     */
    private void submitSearch() {
        String destination = YouTubeNavigation.searchOrLink(search.getText().toString());
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (input != null) input.hideSoftInputFromWindow(search.getWindowToken(), 0);
        search.clearFocus();
        open(destination);
    }

    private void open(String destination) {
        // Anything outside the in-app set is ignored, so currentUrl and history only ever hold
        // in-app URLs from here. If the link redirects, landed() puts the page it reaches in its
        // place.
        if (!YouTubeNavigation.isInAppUrl(destination)) return;
        currentUrl = destination;
        remember(destination);
        // Marks this as a load started here, so the first landed() that follows can drop it if a
        // redirect ends somewhere else.
        opening = destination;
        errorPanel.setVisibility(View.GONE);
        // If the WebView cannot be created, currentUrl and history are still updated, so Try again
        // retries the same page.
        if (createBrowser()) browser.loadUrl(destination);
    }

    /**
     * A page the WebView reached. A link that open() loaded and that redirected leaves history, so
     * Back does not load it again only to be redirected to the same page.
     */
    private void landed(String url) {
        // Example: open(A) leaves history [H, A] with opening set to A. If the WebView lands on B,
        // A is removed and B added, giving [H, B]; if it lands on A itself, A is removed and added
        // back.
        if (opening != null && !history.isEmpty() && history.get(history.size() - 1).equals(opening)) {
            history.remove(history.size() - 1);
        }
        // Cleared here so that only the first landing after open() can remove an entry; later
        // in-page navigations just append.
        opening = null;
        currentUrl = url;
        remember(url);
    }

    private void remember(String url) {
        // Skips a URL equal to the newest entry, then trims from the front down to MAX_HISTORY.
        if (!history.isEmpty() && history.get(history.size() - 1).equals(url)) return;
        history.add(url);
        while (history.size() > MAX_HISTORY) history.remove(0);
    }

    /**
     * Full screen is left first, then one history step is taken, and the activity finishes only
     * when no earlier page remains. Example: [H, A, B] drops B and opens A; remember() then skips
     * A, so history stays [H, A].
     */
    private void navigateBack() {
        if (fullScreenView != null) {
            hideFullScreen();
            return;
        }
        if (history.size() > 1) {
            history.remove(history.size() - 1);
            open(history.get(history.size() - 1));
            return;
        }
        finish();
    }

    /**
     * Back route for releases without the API 33 dispatcher.
     */
    @Override public void onBackPressed() { navigateBack(); }

    private void openExternal(String destination) {
        // Only URLs that pass isExternalHttps leave the app; any other URL is ignored without
        // notice.
        if (!YouTubeNavigation.isExternalHttps(destination)) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(destination));
            // CATEGORY_BROWSABLE limits the handler to activities that accept browsable links.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, "Install a browser or the YouTube app to open this page.", Toast.LENGTH_LONG).show();
        }
    }

    private void showError(String message) {
        errorMessage.setText(message);
        errorPanel.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        // Stops any load in progress; the WebView stays in place beneath the now-visible panel.
        if (browser != null) browser.stopLoading();
    }

    /**
     * Each choice is matched by its position in the label array, so reordering the labels means
     * changing the index checks too.
     */
    private void showMenu() {
        new AlertDialog.Builder(this)
                .setTitle("YouTube browser")
                .setItems(new String[] {
                        "YouTube home",
                        "Reload page",
                        "Open in YouTube or browser",
                        "About YouTube browsing",
                        "Clear YouTube browsing data"
                }, (dialog, choice) -> {
                    // Reload goes back through open(), which calls loadUrl again with currentUrl.
                    if (choice == 0) open(HOME);
                    else if (choice == 1) open(currentUrl);
                    else if (choice == 2) openExternal(currentUrl);
                    else if (choice == 3) {
                        new AlertDialog.Builder(this)
                                .setTitle("YouTube inside The Amazing Player")
                                .setMessage("This is YouTube's website in an in-app browser. Searches, videos, ads, cookies and recommendations are provided by YouTube. Your use is subject to YouTube's terms and Google's privacy policy.\n\nSome videos, sign-in and purchases require YouTube's app or your browser. Signing in there does not sign you in here.\n\nLocal video filters and AI enhancement do not change YouTube videos. Leaving this screen stops playback; returning reloads the page.")
                                .setPositiveButton("Done", null)
                                .setNeutralButton("Privacy", (about, which) -> openExternal("https://policies.google.com/privacy"))
                                .setNegativeButton("Terms", (about, which) -> openExternal("https://www.youtube.com/t/terms"))
                                .show();
                    } else {
                        // The browser is destroyed before web storage and history are wiped, so no
                        // live WebView is left using the old data.
                        new AlertDialog.Builder(this)
                                .setTitle("Clear YouTube browsing data?")
                                .setMessage("Remove this app's YouTube cookies, website storage, cache and browsing history.")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Clear", (confirm, which) -> {
                                    destroyBrowser();
                                    WebStorage.getInstance().deleteAllData();
                                    history.clear();
                                    CookieManager cookies = CookieManager.getInstance();
                                    // Cookie removal is asynchronous, and the rest of the reset
                                    // waits for its callback. currentUrl is reset even when the
                                    // activity has stopped, so the next onStart opens HOME; the
                                    // browser is rebuilt only while started, because clearCache
                                    // needs a WebView instance.
                                    cookies.removeAllCookies(ignored -> {
                                        cookies.flush();
                                        currentUrl = HOME;
                                        if (!started || isFinishing() || isDestroyed()) return;
                                        if (createBrowser()) browser.clearCache(true);
                                        open(HOME);
                                    });
                                })
                                .show();
                    }
                }).show();
    }

    /**
     * Only one custom view is shown at a time; a second request is refused at once through its own
     * callback. The screen stays on and landscape is forced until hideFullScreen undoes both.
     * System bars are hidden: from API 30 a swipe shows them briefly, and older releases use the
     * immersive-sticky flags.
     */
    private void showFullScreen(View view, WebChromeClient.CustomViewCallback callback) {
        if (fullScreenView != null) {
            callback.onCustomViewHidden();
            return;
        }
        fullScreenView = view;
        fullScreenCallback = callback;
        previousOrientation = getRequestedOrientation();
        chrome.setVisibility(View.GONE);
        screen.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controls = getWindow().getInsetsController();
            if (controls != null) {
                controls.hide(WindowInsets.Type.systemBars());
                controls.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            screen.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    private void hideFullScreen() {
        // Returns at once when not in full screen, so Back, onStop and a renderer crash can all
        // call it. fullScreenView is cleared before the callback runs, so a call back into this
        // method from that callback also returns at once.
        if (fullScreenView == null) return;
        screen.removeView(fullScreenView);
        fullScreenView = null;
        chrome.setVisibility(View.VISIBLE);
        WebChromeClient.CustomViewCallback callback = fullScreenCallback;
        fullScreenCallback = null;
        if (callback != null) callback.onCustomViewHidden();
        setRequestedOrientation(previousOrientation);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controls = getWindow().getInsetsController();
            if (controls != null) controls.show(WindowInsets.Type.systemBars());
        } else {
            screen.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        // Asks for a new inset pass so the padding follows the system bars once they return.
        screen.requestApplyInsets();
    }

    @Override protected void onStart() {
        super.onStart();
        // Set before pauseLocalPlayback so its listener sees true. currentUrl is reopened on every
        // start because onStop destroyed the WebView.
        started = true;
        pauseLocalPlayback();
        open(currentUrl);
    }

    // Pauses the app's own media session so it does not play over YouTube.
    private void pauseLocalPlayback() {
        SessionToken token = new SessionToken(this, new ComponentName(this, PlaybackService.class));
        // The controller connects asynchronously, and the field records which connection is
        // current.
        ListenableFuture<MediaController> future = new MediaController.Builder(this, token).buildAsync();
        controllerFuture = future;
        future.addListener(() -> {
            try {
                // Pauses only if the activity is still started and this is the newest request.
                // Exceptions, including a failed connection, are ignored.
                if (started && controllerFuture == future) future.get().pause();
            } catch (Exception ignored) {
            } finally {
                // The future is always released, and the field is cleared only if a newer request
                // has not replaced it.
                MediaController.releaseFuture(future);
                if (controllerFuture == future) controllerFuture = null;
            }
        }, this::runOnUiThread);
    }

    @Override protected void onPause() {
        if (browser != null) {
            // Pauses every video and audio element through script before the WebView itself is
            // paused.
            browser.evaluateJavascript("document.querySelectorAll('video,audio').forEach(function(m){m.pause();});", null);
            browser.onPause();
        }
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (browser != null) browser.onResume();
    }

    @Override protected void onStop() {
        // Cleared first so pending callbacks stop early. Full screen is left, any pending
        // controller released and the WebView destroyed, so playback ends until the next onStart
        // reloads the page.
        started = false;
        hideFullScreen();
        if (controllerFuture != null) {
            MediaController.releaseFuture(controllerFuture);
            controllerFuture = null;
        }
        destroyBrowser();
        super.onStop();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PAGE, currentUrl);
        // History is saved as it is; onCreate filters it when restoring.
        outState.putStringArrayList(STATE_HISTORY, history);
    }

    @Override protected void onDestroy() {
        // This repeats the teardown from onStop, which does nothing when the browser is already
        // gone.
        destroyBrowser();
        super.onDestroy();
    }

    /**
     * The field is cleared before teardown, so later null checks see no browser. The view is
     * detached from its parent, stopped and unhooked from its chrome client before being
     * destroyed.
     */
    private void destroyBrowser() {
        WebView old = browser;
        if (old == null) return;
        browser = null;
        if (old.getParent() instanceof ViewGroup) ((ViewGroup) old.getParent()).removeView(old);
        old.stopLoading();
        old.setWebChromeClient(null);
        old.destroy();
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded: at density 2.0 dp(48) gives 96, and at 2.625 it gives
        // 126.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * A fill colour with corners of dp(13) radius, used for the search box and buttons.
     */
    private GradientDrawable background(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(13));
        return drawable;
    }

    /**
     * setTextSize without a unit takes scaled pixels (sp).
     */
    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    /**
     * Both minimum-width setters are zeroed so narrow glyph buttons keep the width their layout
     * params give them, while the minimum height stays 48dp.
     */
    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(TEXT);
        button.setTextSize(14);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(48));
        button.setBackground(background(CARD));
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setOnClickListener(view -> action.run());
        return button;
    }
}

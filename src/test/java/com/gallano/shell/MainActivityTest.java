/*
 * Runs the app through a Robolectric-built MainActivity. Each test reaches the activity's WebView,
 * fires WebView and chrome client callbacks by hand, then checks what the app loads, evaluates,
 * shows or starts. A shadow records every evaluated script, so a test can search the whole list
 * instead of only the last one. Helpers fake a finished page, a request, a network error, a
 * horizontal swipe and time passing on the paused main looper.
 */
package com.gallano.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.gallano.shell.config.RegionRouter;
import com.gallano.shell.hybrid.HomeWebFragment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The app's jobs (shared/JOBS.md), each through MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    /** Keeps every script the WebView evaluates; ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Grows for the whole test. Tests either clear it or note its size before acting.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling super keeps the base shadow's record of the last script and callback, which
            // the poller test reads.
            super.evaluateJavascript(script, callback);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // setup runs create, start, resume and visible, so the fragment's WebView exists before
        // bind looks it up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bind();
    }

    /**
     * Must run again after recreate or after building a new controller, because both the activity
     * and its WebView are new instances.
     */
    private void bind() {
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
    }

    private RecordingWebView web() {
        return Shadow.extract(webView);
    }

    /**
     * Mimics a real navigation. loadUrl sets the last loaded URL, the history push makes getUrl
     * and back navigation see the page, and onPageFinished is called directly because the shadow
     * does not fire it.
     */
    private void pageFinished(String url) {
        webView.loadUrl(url);
        web().pushEntryToHistory(url);
        web().getWebViewClient().onPageFinished(webView, url);
    }

    /**
     * The mainFrame flag is what separates a page request from a subresource request in the error
     * test.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * A host-lookup failure, used as the network error for both main-frame and subresource
     * requests.
     */
    private static final WebResourceError ERROR = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    /**
     * A mostly horizontal gesture: down at fromX, up at toX 100 ms later, moving 10 px down. A
     * start at x=10 counts as an edge swipe, and a start at x=200 does not.
     */
    private void swipe(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 110, 0));
    }

    /**
     * Moves the paused main looper's clock forward and runs every task that falls due; idle(0)
     * runs only what is already posted.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startShowsActionBarAndLoadsHomeUrl() {
        System.out.println("action bar: " + activity.getSupportActionBar().getTitle());
        System.out.println("WebView loads: " + web().getLastLoadedUrl());
        assertTrue(activity.getSupportActionBar().isShowing());
        // The first load comes from the region router, so this follows the device locale or any
        // stored choice.
        assertEquals(RegionRouter.homeUrl(activity), web().getLastLoadedUrl());
    }

    @Test
    public void progressBarShowsBelowHundredAndHidesAtHundred() {
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        web().getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        web().getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void everyPageFinishRunsTheFourPatchesAndSetsTheTitle() {
        pageFinished("https://m.eventhub.example/pages/my/index");
        String all = String.join("\n", web().scripts);
        assertTrue(all.contains("thapp-ui-patches"));
        assertTrue(all.contains("__thappEnsurePasswordAutoFill"));
        assertTrue(all.contains("thapp-id-purpose-dialog"));
        assertTrue(all.contains("thapp-region-route-card"));
        // The title is derived from the page: /pages/my/index gives the two-part title, while
        // /home gives the plain one.
        assertEquals("首页 · H5", activity.getSupportActionBar().getTitle());

        pageFinished("https://m.eventhub.example/home");
        assertEquals("首页", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void regionPickerStoresChoiceAndReloadsOnThatSite() throws Exception {
        pageFinished("https://m.eventhub.example/pages/my/index?tab=1#top");
        Object bridge = web().getJavascriptInterface("THRegionRoute");
        // The bridge class may not be public, so the method is fetched reflectively and made
        // accessible before invoking.
        Method openPicker = bridge.getClass().getMethod("openPicker");
        openPicker.setAccessible(true);
        openPicker.invoke(bridge);
        // The picker dialog is posted to the main thread and appears only after the looper runs.
        idle(0);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking item 0 chooses mainland. The expected URL keeps the m. host form, the path, the
        // query and the fragment.
        dialog.getListView().performItemClick(null, 0, 0);

        assertEquals("https://m.eventhub-cn.example/pages/my/index?tab=1#top", web().getLastLoadedUrl());
        assertFalse(dialog.isShowing());
        web().getWebViewClient().onPageFinished(webView, web().getLastLoadedUrl());
        // After the reload, the second-to-last evaluated script carries the mainland label.
        assertTrue(web().scripts.get(web().scripts.size() - 2).contains("中国大陆"));

        // A brand-new activity reads the stored choice, so it opens the mainland home rather than
        // the locale's region.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bind();
        assertEquals("https://m.eventhub-cn.example", web().getLastLoadedUrl());
    }

    @Test
    public void languageItemSetsCookiesReloadsWithLangAndSwitchesTheH5Ui() {
        pageFinished("https://m.eventhub.example/pages/list?a=1&LANG=cn");
        shadowOf(activity).clickMenuItem(1);

        String url = web().getLastLoadedUrl();
        // The existing LANG=cn parameter is replaced by lowercase lang=en. A cache-busting
        // parameter is appended whose value ends in _en.
        assertTrue(url, url.startsWith("https://m.eventhub.example/pages/list?a=1&lang=en&_thlangts="));
        assertTrue(url, url.endsWith("_en"));
        for (String origin : new String[]{"https://m.eventhub.example", "https://www.eventhub.example",
                "https://m.eventhub-cn.example", "https://www.eventhub-cn.example"}) {
            // The language cookie is written for every ticketing origin, in both regions and both
            // host forms.
            assertTrue(CookieManager.getInstance().getCookie(origin).contains("lang=en"));
        }

        web().getWebViewClient().onPageFinished(webView, url);
        assertTrue(String.join("\n", web().scripts).contains("var targetCode='en'"));
    }

    @Test
    public void blankLanguageSelectionGivesCn() {
        pageFinished("https://m.eventhub.example/pages/list");
        ((HomeWebFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).applyLanguageSelection("  ");
        // A whitespace-only code falls back to cn.
        assertTrue(web().getLastLoadedUrl().contains("lang=cn&_thlangts="));
    }

    @Test
    public void pollerReportsThePageLanguageToTheLanguageItem() {
        // Nothing runs at start. The first language poll is expected by 800 ms.
        assertNull(web().getLastEvaluatedJavascript());
        idle(800);
        assertNotNull(web().getLastEvaluatedJavascript());
        // evaluateJavascript hands back JSON, so a string result arrives in quotes. The idle(0)
        // that follows lets the menu update run.
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"EN\"");
        idle(0);
        ArrayList<View> shown = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(shown, "EN", View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view shows EN, which is the language item's new title.
        assertEquals(1, shown.size());

        int before = web().scripts.size();
        idle(1600);
        // Another 1600 ms brings exactly one more script, so polling repeats on that spacing.
        assertEquals(before + 1, web().scripts.size());
    }

    @Test
    public void backGoesThroughHistoryThenAsksToExit() {
        pageFinished("https://m.eventhub.example/pages/detail");
        web().setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With history available, back navigates the WebView instead of asking to exit.
        assertEquals(1, web().getGoBackInvocations());

        pageFinished("https://m.eventhub.example/");
        // The shadow still reports canGoBack as true here, yet at the site root back opens the
        // exit dialog.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        ((AlertDialog) exit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's dismissal and finish run before checking.
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void edgeSwipeGoesBackOrAsksToExitAndASwipeAwayFromTheEdgeDoesNothing() {
        pageFinished("https://m.eventhub.example/pages/detail");
        web().setCanGoBack(true);
        swipe(200, 400);
        // A swipe that starts away from the left edge is ignored entirely.
        assertEquals(0, web().getGoBackInvocations());
        swipe(10, 200);
        assertEquals(1, web().getGoBackInvocations());

        web().setCanGoBack(false);
        // With no history, an edge swipe takes the same exit path as the back button.
        swipe(10, 200);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void customSchemeOpensExternallyAndTheNextResumeSendsPaymentReturnOnce() {
        WebViewClient client = web().getWebViewClient();
        // Ordinary https links stay in the WebView, so the method returns false.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://m.eventhub.example/pay", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("alipays://platformapi/startapp", true)));
        // A custom scheme is handed to the system as an ACTION_VIEW intent carrying the unchanged
        // URL.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("alipays://platformapi/startapp", started.getDataString());

        controller.pause().resume();
        // The payment-return script is sent 500 ms after resuming from the external app.
        idle(500);
        assertTrue(String.join("\n", web().scripts).contains("thapp:payment-return"));

        web().scripts.clear();
        controller.pause().resume();
        idle(500);
        // A second pause and resume sends nothing, so the event fires only once per external
        // launch.
        assertFalse(String.join("\n", web().scripts).contains("thapp:payment-return"));
    }

    @Test
    @Config(instrumentedPackages = "com.gallano.shell.hybrid") // its System.currentTimeMillis follows the looper clock
    public void noPaymentReturnAfterFifteenMinutes() {
        web().getWebViewClient().shouldOverrideUrlLoading(webView, request("weixin://pay", true));
        controller.pause();
        // One millisecond past fifteen minutes in the background is enough to drop the pending
        // payment return.
        idle(15 * 60 * 1000L + 1);
        web().scripts.clear();
        controller.resume();
        idle(500);
        assertFalse(String.join("\n", web().scripts).contains("thapp:payment-return"));
    }

    @Test
    public void mainFrameErrorShowsTheShippedOfflinePageAndSubresourceErrorKeepsThePage() throws Exception {
        pageFinished("https://m.eventhub.example/pages/detail");
        pageFinished("https://m.eventhub.example/pages/list");
        web().getWebViewClient().onReceivedError(webView, request("https://cdn.example/a.png", false), ERROR);
        // A failed image request leaves the current page loaded.
        assertEquals("https://m.eventhub.example/pages/list", web().getLastLoadedUrl());

        web().getWebViewClient().onReceivedError(webView, request("https://m.eventhub.example/pages/list", true), ERROR);
        assertEquals("file:///android_asset/offline.html", web().getLastLoadedUrl());
        // Opening the asset throws if offline.html is not packaged, so this checks that the
        // shipped page exists.
        activity.getAssets().open("offline.html").close();

        web().pushEntryToHistory(web().getLastLoadedUrl());
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back from the offline page lands on the page before the failed one, skipping the failed
        // page.
        assertEquals("https://m.eventhub.example/pages/detail", webView.getUrl());
    }

    @Test
    public void lastFinishedPageIsReopenedAfterRecreation() {
        controller.recreate();
        bind();
        // When no page has finished, recreation still ends on the region's home URL.
        assertEquals(RegionRouter.homeUrl(activity), web().getLastLoadedUrl());

        pageFinished("https://m.eventhub.example/pages/detail");
        pageFinished("https://m.eventhub.example/pages/order/list");
        controller.recreate();
        bind();
        assertEquals("https://m.eventhub.example/pages/order/list", web().getLastLoadedUrl());
        // After recreation the last finished page is reopened, and the restored WebView history
        // still allows going back.
        assertTrue(webView.canGoBack());
    }
}

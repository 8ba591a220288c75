/*
 * Robolectric tests drive MainActivity and check the results on its views, its window attributes
 * and the scripts evaluated in its WebView. The inputs are WebView client callbacks, methods of
 * the JavaScript interface registered as "AndroidChatBridge", window insets, touch events and
 * lifecycle steps. Before each test the activity is built through to resumed, and its views and
 * the recording WebView shadow are cached. Time is moved forward on the main looper's clock, so
 * idle-lock timings are checked to the millisecond. Scripts are read by position from the end of
 * the recorded list, so the assertions depend on the order in which the activity evaluates them.
 */
package com.obvonor.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Installs RecordingWebView as the WebView shadow for every test here, which is why Shadow.extract
 * in start() can return it under that type.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    private static final String LOGIN = "https://game-portal.example/login.php";
    private static final String GAME = "https://game-portal.example/game.php";
    /**
     * The three system UI flags expected after start, resume and focus; checks mask with this
     * value so any other visibility flags the activity sets do not break them.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /** ShadowWebView keeps only the last script; this one keeps every script the page was given. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every script in evaluation order; each test builds a new activity and WebView, so the
         * list starts empty per test.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Records before delegating so the parent shadow still keeps its last-script and
            // callback behaviour.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private RecordingWebView page;
    private View composer;
    private EditText input;
    private View overlay;
    private SeekBar slider;

    @Before
    public void start() {
        // setup() takes the activity through create, start, resume and visible, so the URL load
        // and window flags already exist when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        page = Shadow.extract(webView);
        composer = activity.findViewById(R.id.nativeChatComposer);
        input = activity.findViewById(R.id.nativeChatInput);
        overlay = activity.findViewById(R.id.idleLockOverlay);
        slider = activity.findViewById(R.id.idleUnlockSlider);
    }

    /**
     * Finds the registered interface object and reflectively calls every declared method with that
     * name, passing the same arguments, so an overload with other parameter types would throw.
     * setAccessible lets it reach a non-public class; boxed arguments such as Double or Boolean
     * are unboxed by reflection.
     */
    private void bridge(String method, Object... args) throws Exception {
        Object bridge = page.getJavascriptInterface("AndroidChatBridge");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        // Runs tasks that are due now, so work the bridge posts to the main thread is done before
        // the caller asserts.
        idle(Duration.ZERO);
    }

    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private String lastScript() {
        // Throws IndexOutOfBoundsException if nothing has been evaluated yet.
        return page.scripts.get(page.scripts.size() - 1);
    }

    /** A send evaluates the message, then the composer-closed script. */
    private String sentScript() {
        // Second from the end because a send is followed by the composer-closed script; a change
        // in that order makes this read the wrong script.
        return page.scripts.get(page.scripts.size() - 2);
    }

    private boolean locked() {
        return overlay.getVisibility() == View.VISIBLE;
    }

    private float brightness() {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    /**
     * Feeds the GAME URL through start and finish; the idle tests show the lock only arms once
     * this page is showing.
     */
    private void openGamePage() {
        page.getWebViewClient().onPageStarted(webView, GAME, null);
        page.getWebViewClient().onPageFinished(webView, GAME);
    }

    private void touch() {
        long now = SystemClock.uptimeMillis();
        // Sent through dispatchTouchEvent so the activity's own touch handling sees it; the idle
        // tests show a touch restarts the lock timer.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private void error(boolean mainFrame) {
        // Minimal request where only the main-frame flag varies between calls.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(LOGIN); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError() {
            // -2 equals WebViewClient.ERROR_HOST_LOOKUP.
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        page.getWebViewClient().onReceivedError(webView, request, error);
    }

    @Test
    public void startLoadsThePortalFullScreenWithTheBridge() {
        assertEquals(LOGIN, page.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertNotNull(page.getJavascriptInterface("AndroidChatBridge"));
        assertEquals("Loading URL: " + LOGIN, ShadowLog.getLogsForTag("OBVONOR").get(0).msg);
        View decor = activity.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);

        // Clears the flags so that each of resume and window focus must restore them on its own.
        decor.setSystemUiVisibility(0);
        controller.pause().resume();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
    }

    @Test
    public void finishedPageGetsTheGlueScriptAndConsoleIsLogged() {
        page.getWebViewClient().onPageFinished(webView, LOGIN);
        // The base URL is the LOGIN origin with no path.
        assertTrue(lastScript().startsWith("window.__BASE_URL = 'https://game-portal.example';"));
        assertTrue(lastScript().contains("getElementById('chat-input')"));
        assertTrue(lastScript().contains("window.AndroidGameBridge.lockIdleScreenNow"));

        page.getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello", "game.js", 7, ConsoleMessage.MessageLevel.LOG));
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("OBVONOR");
        assertEquals("JS [LOG] hello (game.js:7)", log.get(log.size() - 1).msg);
    }

    @Test
    public void onlyAMainFrameErrorShowsTheBundledOfflinePage() throws Exception {
        // A subresource error must leave the last loaded URL at LOGIN; only a main-frame error
        // switches to the asset page, and the next line checks that page is bundled.
        error(false);
        assertEquals(LOGIN, page.getLastLoadedUrl());
        error(true);
        assertEquals("file:///android_asset/error.html", page.getLastLoadedUrl());
        assertNotNull(activity.getAssets().open("error.html"));
    }

    @Test
    public void composerSendsTheMessageIntoThePage() throws Exception {
        openGamePage();
        // Quotes in the draft check escaping: hello "all" must reach the page as the string
        // literal "hello \"all\"".
        bridge("showComposer", "hello \"all\"");
        assertEquals(View.VISIBLE, composer.getVisibility());
        assertEquals("hello \"all\"", input.getText().toString());
        assertTrue(input.hasFocus());
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // Two minutes on the game page with the composer open must not lock.
        idle(Duration.ofMinutes(2));
        assertFalse(locked());

        activity.findViewById(R.id.nativeChatSend).performClick();
        String sent = sentScript();
        assertTrue(sent.contains("input.value = \"hello \\\"all\\\"\";"));
        assertTrue(sent.contains("Chat.send();"));
        assertTrue(sent.contains("querySelector('.chat-send-btn')"));
        assertTrue(lastScript().contains("__nativeChatComposerClosed()"));
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, composer.getVisibility());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void blankSendsNothingAndTheKeyboardActionSendsLikeTheButton() throws Exception {
        // Whitespace only counts as blank: no script is evaluated and the composer stays open.
        bridge("showComposer", "   ");
        int scripts = page.scripts.size();
        activity.findViewById(R.id.nativeChatSend).performClick();
        assertEquals(scripts, page.scripts.size());
        assertEquals(View.VISIBLE, composer.getVisibility());

        input.setText("gg");
        // The IME send action must act like the send button.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(sentScript().contains("input.value = \"gg\";"));
        assertEquals(View.GONE, composer.getVisibility());
    }

    @Test
    public void hideComposerClosesItAndTellsThePage() throws Exception {
        bridge("showComposer", "draft");
        bridge("hideComposer");
        assertEquals(View.GONE, composer.getVisibility());
        assertTrue(lastScript().contains("window.__nativeChatComposerClosed()"));
    }

    @Test
    public void keyboardInsetLessTheNavigationBarGoesToThePageAndTheComposer() {
        // Worked example: a 300 keyboard inset minus a 48 navigation bar gives 252 for the page,
        // and the composer's bottom margin is asserted as 260, 8 above that.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .build();
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(R.id.rootLayout), insets);
        // The inset script is evaluated through posted work, so the looper has to run first.
        idle(Duration.ZERO);
        assertTrue(lastScript().contains("window.__ANDROID_IME_BOTTOM = 252;"));
        assertTrue(lastScript().contains("new CustomEvent('android-ime-inset', { detail: { bottom: 252 } })"));
        assertEquals(260, ((RelativeLayout.LayoutParams) composer.getLayoutParams()).bottomMargin);
    }

    @Test
    public void keepScreenOnIsSetClearedAndReappliedOnResume() throws Exception {
        bridge("setKeepScreenOn", true);
        assertTrue(keepScreenOn());
        // The flag is cleared by hand so the resume that follows has to set it again.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        controller.pause().resume();
        assertTrue(keepScreenOn());
        bridge("setKeepScreenOn", false);
        assertFalse(keepScreenOn());
    }

    private boolean keepScreenOn() {
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void idleGameplayPageLocksAndDims() {
        openGamePage();
        // 44,999 ms leaves it unlocked and one more millisecond locks it, so the default timeout
        // is 45 s; locking also sets window brightness to 0.08.
        idle(Duration.ofMillis(44999));
        assertFalse(locked());
        idle(Duration.ofMillis(1));
        assertTrue(locked());
        assertEquals(0.08f, brightness(), 0f);

        // Starting navigation to a non-game page removes the lock.
        page.getWebViewClient().onPageStarted(webView, LOGIN, null);
        assertFalse(locked());
    }

    @Test
    public void idleLockWaitsForGameplayAndRestartsOnTouchAndResume() {
        // Before a game page is shown, two minutes idle must not lock.
        idle(Duration.ofMinutes(2));
        assertFalse(locked());

        openGamePage();
        idle(Duration.ofSeconds(30));
        // The touch at 30 s restarts the count, so 60 s in total is only 30 s since the last
        // touch.
        touch();
        idle(Duration.ofSeconds(30));
        assertFalse(locked());

        // While paused nothing locks, and resume starts a full 45 s again.
        controller.pause();
        idle(Duration.ofMinutes(2));
        assertFalse(locked());
        controller.resume();
        idle(Duration.ofSeconds(45));
        assertTrue(locked());
    }

    @Test
    public void bridgeControlsTheIdleLock() throws Exception {
        openGamePage();
        // A 1000 ms request still locks only at 5000 ms, so the test fixes the effective timeout
        // at 5 s.
        bridge("setIdleScreenLockTimeout", 1000.0);
        idle(Duration.ofMillis(4999));
        assertFalse(locked());
        idle(Duration.ofMillis(1));
        assertTrue(locked());

        // Disabling removes an existing lock at once and keeps it away; enabling again re-arms the
        // 5 s timer.
        bridge("setIdleScreenLockEnabled", false);
        assertFalse(locked());
        idle(Duration.ofMinutes(2));
        assertFalse(locked());
        bridge("setIdleScreenLockEnabled", true);
        idle(Duration.ofSeconds(5));
        assertTrue(locked());

        // lockIdleScreenNow locks even after leaving the game page.
        page.getWebViewClient().onPageStarted(webView, LOGIN, null);
        bridge("lockIdleScreenNow");
        assertTrue(locked());
    }

    /**
     * Mimics a user drag: start tracking, set the progress and report it as from the user, then
     * stop tracking.
     */
    private void dragSliderTo(int progress) {
        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(slider);
        slider.setProgress(progress);
        drag.onProgressChanged(slider, progress, true);
        drag.onStopTrackingTouch(slider);
    }

    @Test
    public void unlockNeedsADragTo95() throws Exception {
        float before = brightness();
        bridge("lockIdleScreenNow");
        dragSliderTo(94);
        // A release below 95 snaps the slider back to 0 and leaves the screen locked.
        assertEquals(0, slider.getProgress());
        assertTrue(locked());

        dragSliderTo(95);
        idle(Duration.ZERO);
        assertFalse(locked());
        // Unlocking restores the brightness that was in effect before the lock and resets the
        // slider.
        assertEquals(before, brightness(), 0f);
        assertEquals(0, slider.getProgress());
    }

    @Test
    public void backUnlocksThenClosesTheComposerThenGoesBackThenLeaves() throws Exception {
        // Two history entries let the WebView go back once.
        page.pushEntryToHistory(LOGIN);
        page.pushEntryToHistory(GAME);
        bridge("showComposer", "");
        bridge("lockIdleScreenNow");

        // Back presses are consumed in order: unlock, then close the composer, then one WebView
        // goBack, and only then finish the activity.
        activity.onBackPressed();
        assertFalse(locked());
        assertEquals(View.VISIBLE, composer.getVisibility());
        activity.onBackPressed();
        // Closing the composer finishes through posted work, so the looper runs before the check.
        idle(Duration.ZERO);
        assertEquals(View.GONE, composer.getVisibility());
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

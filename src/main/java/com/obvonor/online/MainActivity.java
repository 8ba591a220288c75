package com.obvonor.online;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private RelativeLayout rootLayout;
    private LinearLayout nativeChatComposer;
    private EditText nativeChatInput;
    private Button nativeChatSend;
    private FrameLayout idleLockOverlay;
    private SeekBar idleUnlockSlider;
    private int lastImeBottom = -1;

    private static final float LOCKED_SCREEN_BRIGHTNESS = 0.08f;
    private static final String BASE_URL = "https://game-portal.example";
    private static final String APP_BASE_PATH = "";
    private static final String GAME_URL = BASE_URL + APP_BASE_PATH + "/login.php";
    private static final long DEFAULT_IDLE_LOCK_TIMEOUT_MS = 45000L;
    private static final String TAG = "OBVONOR";
    private boolean keepScreenOnEnabled = false;
    private boolean idleScreenLockEnabled = true;
    private boolean idleScreenLockAllowedForPage = false;
    private boolean idleLocked = false;
    private long idleLockTimeoutMs = DEFAULT_IDLE_LOCK_TIMEOUT_MS;
    private final Handler idleHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so that removeCallbacks can find and drop the pending
     * lock.
     */
    private final Runnable idleLockRunnable = this::showIdleLockOverlay;
    private float lastScreenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;

    /**
     * The page's JavaScript calls these methods on a WebView background thread, not the main
     * thread. Every view, window or handler change is therefore posted through runOnUiThread.
     */
    private final class AndroidChatBridge {
        @JavascriptInterface
        public void showComposer(final String draft) {
            showNativeChatComposer(draft);
        }

        @JavascriptInterface
        public void hideComposer() {
            hideNativeChatComposer();
        }

        @JavascriptInterface
        public void setKeepScreenOn(final boolean enabled) {
            updateKeepScreenOn(enabled);
        }

        @JavascriptInterface
        public void setIdleScreenLockEnabled(final boolean enabled) {
            idleScreenLockEnabled = enabled;
            runOnUiThread(() -> {
                if (!enabled) {
                    hideIdleLockOverlay();
                    cancelIdleLock();
                } else if (!idleLocked) {
                    scheduleIdleLock();
                }
            });
        }

        @JavascriptInterface
        public void setIdleScreenLockTimeout(final double timeoutMs) {
            // The timeout has a floor of 5000 ms. The page wrapper sends Number(x) || 0, so a
            // value that is missing, non-numeric, zero or negative ends up as 5000. A cast of NaN
            // to long also gives 0, which becomes 5000.
            idleLockTimeoutMs = Math.max(5000L, (long) timeoutMs);
            runOnUiThread(() -> {
                if (!idleLocked) {
                    scheduleIdleLock();
                }
            });
        }

        @JavascriptInterface
        public void lockIdleScreenNow() {
            showIdleLockOverlay();
        }
    }

    private void applyImmersiveMode() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }

    private void updateKeepScreenOn(final boolean enabled) {
        keepScreenOnEnabled = enabled;
        runOnUiThread(() -> {
            if (enabled) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    private boolean isGameplayUrl(final String url) {
        if (url == null) {
            return false;
        }
        final String lowerUrl = url.toLowerCase();
        // This is a case-insensitive substring match, so "/game.php" anywhere in the URL,
        // including a query string, counts as gameplay.
        return lowerUrl.contains("/game.php");
    }

    /**
     * The idle lock runs only on gameplay pages. Leaving one cancels any countdown and removes the
     * overlay.
     */
    private void updateIdleLockAvailability(final String url) {
        idleScreenLockAllowedForPage = isGameplayUrl(url);

        runOnUiThread(() -> {
            if (!idleScreenLockAllowedForPage) {
                cancelIdleLock();
                hideIdleLockOverlay();
                return;
            }

            if (idleScreenLockEnabled && !idleLocked) {
                scheduleIdleLock();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // The window is not resized for the IME; the keyboard inset is forwarded to the page instead.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        );

        applyImmersiveMode();

        setContentView(R.layout.activity_main);
        rootLayout = findViewById(R.id.rootLayout);
        webView = findViewById(R.id.webView);
        nativeChatComposer = findViewById(R.id.nativeChatComposer);
        nativeChatInput = findViewById(R.id.nativeChatInput);
        nativeChatSend = findViewById(R.id.nativeChatSend);
        idleLockOverlay = findViewById(R.id.idleLockOverlay);
        idleUnlockSlider = findViewById(R.id.idleUnlockSlider);

        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
            final Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            final Insets nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            // The navigation bar height is taken off so only the part of the keyboard above it
            // counts. For example, ime.bottom 900 and nav.bottom 48 give 852, and a closed
            // keyboard (0) over a 48 px bar is clamped to 0 instead of -48.
            final int keyboardBottom = Math.max(0, ime.bottom - nav.bottom);

            // lastImeBottom starts at -1, so the first inset pass is always forwarded, even when
            // it is 0. After that, only changes reach the page and the composer.
            if (keyboardBottom != lastImeBottom) {
                lastImeBottom = keyboardBottom;
                dispatchKeyboardInsetToPage(keyboardBottom);
                updateNativeChatComposerInset(keyboardBottom);
            }

            return insets;
        });

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.addJavascriptInterface(new AndroidChatBridge(), "AndroidChatBridge");
        setupNativeChatComposer();
        setupIdleLockOverlay();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "Loading: " + url);
                updateIdleLockAvailability(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "Finished: " + url);
                // This is checked again on finish because the finished URL can differ from the
                // started one after redirects.
                updateIdleLockAvailability(url);

                // Routes the page's chat input to the native composer and exposes the screen-control bridge.
                String js = "window.__BASE_URL = '" + BASE_URL + "';"
                        + "(function() {"
                        + "  function bindNativeChatComposer() {"
                        + "    var input = document.getElementById('chat-input');"
                        + "    if (!input || input.dataset.nativeComposerBound) return;"
                        + "    input.dataset.nativeComposerBound = '1';"
                        + "    var openNativeComposer = function() {"
                        + "      if (window.AndroidChatBridge && window.AndroidChatBridge.showComposer) {"
                        + "        window.AndroidChatBridge.showComposer(input.value || '');"
                        + "        setTimeout(function(){ try { input.blur(); } catch (e) {} }, 0);"
                        + "        return true;"
                        + "      }"
                        + "      return false;"
                        + "    };"
                        + "    input.addEventListener('focus', function() { openNativeComposer(); });"
                        + "    input.addEventListener('mousedown', function(e) { if (openNativeComposer()) e.preventDefault(); });"
                        + "    input.addEventListener('touchstart', function(e) { if (openNativeComposer()) e.preventDefault(); }, { passive:false });"
                        + "    window.__nativeChatSyncDraft = function(text) {"
                        + "      var target = document.getElementById('chat-input');"
                        + "      if (target) target.value = text || '';"
                        + "    };"
                        + "    window.__nativeChatComposerClosed = function() {"
                        + "      var target = document.getElementById('chat-input');"
                        + "      if (target) target.blur();"
                        + "    };"
                        + "  }"
                        + "  function syncAndroidKeyboardInset() {"
                        + "    var inset = Number(window.__ANDROID_IME_BOTTOM || 0);"
                        + "    var root = document.documentElement;"
                        + "    var body = document.body;"
                        + "    if (root) root.style.setProperty('--android-ime-bottom', inset + 'px');"
                        + "    if (body) body.classList.toggle('android-ime-open', inset > 0);"
                        + "    var active = document.activeElement;"
                        + "    if (!active) return;"
                        + "    var tag = (active.tagName || '').toLowerCase();"
                        + "    var isEditable = tag === 'input' || tag === 'textarea' || tag === 'select' || active.isContentEditable;"
                        + "    if (!isEditable || inset <= 0) return;"
                        + "    setTimeout(function() {"
                        + "      try { active.scrollIntoView({ block: 'center', inline: 'nearest', behavior: 'smooth' }); } catch (e) {}"
                        + "    }, 60);"
                        + "    setTimeout(function() {"
                        + "      try { active.scrollIntoView({ block: 'center', inline: 'nearest', behavior: 'smooth' }); } catch (e) {}"
                        + "    }, 220);"
                        + "  }"
                        + "  window.addEventListener('android-ime-inset', syncAndroidKeyboardInset);"
                        + "  document.addEventListener('focusin', function() { setTimeout(syncAndroidKeyboardInset, 60); });"
                        + "  document.addEventListener('focusout', function() { setTimeout(syncAndroidKeyboardInset, 120); });"
                        + "  window.AndroidGameBridge = window.AndroidGameBridge || {};"
                        + "  window.AndroidGameBridge.setKeepScreenOn = function(enabled) {"
                        + "    try {"
                        + "      if (window.AndroidChatBridge && window.AndroidChatBridge.setKeepScreenOn) {"
                        + "        window.AndroidChatBridge.setKeepScreenOn(!!enabled);"
                        + "      }"
                        + "    } catch (e) {}"
                        + "  };"
                        + "  window.AndroidGameBridge.setIdleScreenLockEnabled = function(enabled) {"
                        + "    try {"
                        + "      if (window.AndroidChatBridge && window.AndroidChatBridge.setIdleScreenLockEnabled) {"
                        + "        window.AndroidChatBridge.setIdleScreenLockEnabled(!!enabled);"
                        + "      }"
                        + "    } catch (e) {}"
                        + "  };"
                        + "  window.AndroidGameBridge.setIdleScreenLockTimeout = function(timeoutMs) {"
                        + "    try {"
                        + "      if (window.AndroidChatBridge && window.AndroidChatBridge.setIdleScreenLockTimeout) {"
                        + "        window.AndroidChatBridge.setIdleScreenLockTimeout(Number(timeoutMs) || 0);"
                        + "      }"
                        + "    } catch (e) {}"
                        + "  };"
                        + "  window.AndroidGameBridge.lockIdleScreenNow = function() {"
                        + "    try {"
                        + "      if (window.AndroidChatBridge && window.AndroidChatBridge.lockIdleScreenNow) {"
                        + "        window.AndroidChatBridge.lockIdleScreenNow();"
                        + "      }"
                        + "    } catch (e) {}"
                        + "  };"
                        + "  bindNativeChatComposer();"
                        + "  syncAndroidKeyboardInset();"
                        + "  document.addEventListener('DOMContentLoaded', bindNativeChatComposer);"
                        + "  document.addEventListener('DOMContentLoaded', syncAndroidKeyboardInset);"
                        + "  setTimeout(bindNativeChatComposer, 300);"
                        + "  setTimeout(syncAndroidKeyboardInset, 300);"
                        + "})();";
                // The script is injected after every page load. The chat binding is guarded by a
                // data flag, so repeated calls do not add duplicate listeners. The retries on
                // DOMContentLoaded and at 300 ms catch a chat input that appears late.
                view.evaluateJavascript(js, null);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.e(TAG, "Error on: " + request.getUrl() + " → " + error.getDescription());
                // Only a failed main-frame load is replaced by the bundled error page. Subresource
                // failures are only logged.
                if (request.isForMainFrame()) {
                    webView.loadUrl("file:///android_asset/error.html");
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                Log.d(TAG, "JS [" + msg.messageLevel() + "] " + msg.message()
                        + " (" + msg.sourceId() + ":" + msg.lineNumber() + ")");
                // Returning true marks the console message as handled.
                return true;
            }
        });

        Log.d(TAG, "Loading URL: " + GAME_URL);
        webView.loadUrl(GAME_URL);
        // The start URL is not a gameplay page, so the idle lock stays off until a "/game.php"
        // page starts loading.
        updateIdleLockAvailability(GAME_URL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keep-screen-on request from the page is applied to the window again when the
        // activity resumes.
        if (keepScreenOnEnabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        applyImmersiveMode();
        // Resuming restarts the countdown, and pausing cancels it, so the lock never fires in the
        // background. An overlay that is already showing stays locked.
        if (!idleLocked) {
            scheduleIdleLock();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelIdleLock();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are applied again whenever the window regains focus.
        if (hasFocus) {
            applyImmersiveMode();
        }
    }

    private void setupNativeChatComposer() {
        if (nativeChatSend != null) {
            nativeChatSend.setOnClickListener(v -> sendNativeChatMessage());
        }

        if (nativeChatInput != null) {
            nativeChatInput.setOnEditorActionListener((v, actionId, event) -> {
                // Enter counts only on ACTION_DOWN, so one key press sends once. DONE is treated
                // the same as SEND.
                boolean isSend = actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_DOWN);

                if (isSend) {
                    sendNativeChatMessage();
                    return true;
                }

                return false;
            });
        }
    }

    private void setupIdleLockOverlay() {
        if (idleUnlockSlider == null) {
            return;
        }

        idleUnlockSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private boolean unlockedFromDrag = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls report fromUser as false, so the resets below do
                // not re-enter the unlock branch. Drags are also ignored when the screen is not
                // locked.
                if (!fromUser || !idleLocked) {
                    return;
                }

                // A drag to 95% or more counts as a full swipe. The thumb snaps to the end, the
                // overlay closes, and the thumb is reset to 0 on a later message so the next lock
                // starts from the left.
                if (progress >= 95) {
                    unlockedFromDrag = true;
                    seekBar.setProgress(100);
                    hideIdleLockOverlay();
                    seekBar.post(() -> seekBar.setProgress(0));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The flag is cleared at the start of each drag, so a release short of the
                // threshold snaps the thumb back to 0.
                unlockedFromDrag = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!unlockedFromDrag) {
                    seekBar.setProgress(0);
                }
            }
        });
    }

    private void sendNativeChatMessage() {
        if (nativeChatInput == null || webView == null) {
            return;
        }

        final String message = nativeChatInput.getText() == null ? "" : nativeChatInput.getText().toString();
        // Blank or whitespace-only text is not sent, and the composer stays open.
        if (message.trim().isEmpty()) {
            return;
        }

        // quote() produces a double-quoted, escaped literal, so quotes, backslashes and newlines
        // in the message stay inside the JavaScript string.
        final String encoded = JSONObject.quote(message);
        final String js = "(function() {"
                + "  var input = document.getElementById('chat-input');"
                + "  if (input) input.value = " + encoded + ";"
                + "  if (typeof window.__nativeChatSyncDraft === 'function') window.__nativeChatSyncDraft(" + encoded + ");"
                + "  if (window.Chat && typeof Chat.send === 'function') {"
                + "    Chat.send();"
                + "  } else {"
                + "    var btn = document.querySelector('.chat-send-btn');"
                + "    if (btn) btn.click();"
                + "  }"
                + "})();";

        webView.evaluateJavascript(js, null);
        // The input is cleared before hiding. Hiding restarts the idle countdown and tells the
        // page the composer closed.
        nativeChatInput.setText("");
        hideNativeChatComposer();
    }

    private void showNativeChatComposer(final String draft) {
        runOnUiThread(() -> {
            if (nativeChatComposer == null || nativeChatInput == null) {
                return;
            }

            // The composer is made visible right after this, and from then on scheduleIdleLock
            // refuses to start a countdown until it is hidden.
            cancelIdleLock();
            nativeChatComposer.setVisibility(View.VISIBLE);
            nativeChatInput.setText(draft == null ? "" : draft);
            nativeChatInput.setSelection(nativeChatInput.getText().length());
            nativeChatInput.requestFocus();
            showSoftKeyboard();

            // The -1 value, meaning no inset seen yet, is treated as 0, which gives the 8 px
            // minimum margin.
            final int currentInset = lastImeBottom > 0 ? lastImeBottom : 0;
            updateNativeChatComposerInset(currentInset);
        });
    }

    private void hideNativeChatComposer() {
        runOnUiThread(() -> {
            if (nativeChatComposer == null || nativeChatInput == null) {
                return;
            }

            nativeChatComposer.setVisibility(View.GONE);
            nativeChatInput.clearFocus();
            hideSoftKeyboard();

            if (!idleLocked) {
                scheduleIdleLock();
            }

            if (webView != null) {
                webView.evaluateJavascript("(function(){ if (typeof window.__nativeChatComposerClosed === 'function') window.__nativeChatComposerClosed(); })();", null);
            }
        });
    }

    private void showSoftKeyboard() {
        if (nativeChatInput == null) {
            return;
        }

        nativeChatInput.post(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(nativeChatInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private void hideSoftKeyboard() {
        // nativeChatInput has just lost focus, so the current focus, or the input when nothing is
        // focused, supplies a window token for hiding the keyboard.
        View currentFocus = getCurrentFocus() != null ? getCurrentFocus() : nativeChatInput;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    private void updateNativeChatComposerInset(final int bottomInset) {
        if (nativeChatComposer == null) {
            return;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nativeChatComposer.getLayoutParams();
        if (params == null) {
            return;
        }

        // The composer sits 8 px above the keyboard. For example, an inset of 852 gives a bottom
        // margin of 860, and any negative value is held at 8.
        int margin = bottomInset + 8;
        if (margin < 8) {
            margin = 8;
        }

        params.bottomMargin = margin;
        nativeChatComposer.setLayoutParams(params);
    }

    private void dispatchKeyboardInsetToPage(final int imeBottom) {
        if (webView == null) {
            return;
        }

        final String js = "(function() {"
                + "  window.__ANDROID_IME_BOTTOM = " + imeBottom + ";"
                + "  window.dispatchEvent(new CustomEvent('android-ime-inset', { detail: { bottom: " + imeBottom + " } }));"
                + "})();";

        // Evaluation is deferred to the main-thread queue instead of running inside the inset
        // callback.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    private void scheduleIdleLock() {
        // Pending callbacks are removed first, so each call restarts the countdown instead of
        // stacking lock callbacks. This is how every touch pushes the lock back by a full timeout.
        idleHandler.removeCallbacks(idleLockRunnable);
        if (!idleScreenLockAllowedForPage || !idleScreenLockEnabled || idleLocked || idleLockTimeoutMs <= 0L) {
            return;
        }
        // No countdown runs while the chat composer is open, so typing a message never triggers
        // the lock.
        if (nativeChatComposer != null && nativeChatComposer.getVisibility() == View.VISIBLE) {
            return;
        }
        idleHandler.postDelayed(idleLockRunnable, idleLockTimeoutMs);
    }

    private void cancelIdleLock() {
        idleHandler.removeCallbacks(idleLockRunnable);
    }

    private void markUserInteraction() {
        // This mirrors the guards in scheduleIdleLock, so most touch events return here without
        // touching the handler.
        if (!idleScreenLockAllowedForPage || !idleScreenLockEnabled || idleLocked) {
            return;
        }
        scheduleIdleLock();
    }

    private void showIdleLockOverlay() {
        runOnUiThread(() -> {
            // This is checked again on the main thread because the timer or lockIdleScreenNow may
            // arrive after the lock was disabled. lockIdleScreenNow reaches here without the
            // gameplay-page check, so it can lock on any page while the lock is enabled.
            if (!idleScreenLockEnabled || idleLocked || idleLockOverlay == null) {
                return;
            }

            idleLocked = true;
            cancelIdleLock();

            if (idleUnlockSlider != null) {
                idleUnlockSlider.setProgress(0);
            }

            idleLockOverlay.setVisibility(View.VISIBLE);
            applyLockedBrightness(true);
            applyImmersiveMode();
        });
    }

    private void hideIdleLockOverlay() {
        runOnUiThread(() -> {
            if (!idleLocked) {
                return;
            }

            idleLocked = false;
            if (idleLockOverlay != null) {
                idleLockOverlay.setVisibility(View.GONE);
            }
            if (idleUnlockSlider != null) {
                idleUnlockSlider.setProgress(0);
            }

            applyLockedBrightness(false);
            applyImmersiveMode();
            // Unlocking starts a new countdown at once.
            scheduleIdleLock();
        });
    }

    private void applyLockedBrightness(final boolean locked) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (locked) {
            // The current brightness is saved before dimming and restored on unlock. The default
            // BRIGHTNESS_OVERRIDE_NONE means the system setting is used. The idleLocked guards
            // ensure this runs once per lock and once per unlock.
            lastScreenBrightness = params.screenBrightness;
            params.screenBrightness = LOCKED_SCREEN_BRIGHTNESS;
        } else {
            params.screenBrightness = lastScreenBrightness;
        }
        getWindow().setAttributes(params);
    }

    @Override
    public void onBackPressed() {
        // Back first unlocks, then closes the composer, then walks web history, and only then
        // leaves the activity.
        if (idleLocked) {
            hideIdleLockOverlay();
            return;
        }

        if (nativeChatComposer != null && nativeChatComposer.getVisibility() == View.VISIBLE) {
            hideNativeChatComposer();
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev != null) {
            int action = ev.getActionMasked();
            // The activity sees touches before any child view, so taps on the WebView or the
            // composer reset the countdown. While locked, markUserInteraction returns early.
            if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP) {
                markUserInteraction();
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}

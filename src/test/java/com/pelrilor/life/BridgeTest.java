/*
 * Base for Robolectric tests that drive the app's plugin through its real bridge. Each test starts
 * the activity, takes the JavaScript interface the bridge registered, posts JSON call messages to
 * it, and finds the answers by parsing the scripts the bridge evaluates on the web view. Answers
 * only appear as the main looper runs, so every wait goes through waitUntil, which idles that
 * looper; call, resolved and rejected are built on post, answers and await. The RecordingWebView
 * shadow keeps every evaluated script in a static list, cleared before each test, and the
 * service-worker shadow lets the bridge start under Robolectric.
 */
package com.pelrilor.life;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity under Robolectric and calls the PelrilorAI plugin the way the web layer does:
 * a message to the bridge's androidBridge interface, the answer read back from window.Capacitor.fromNative.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeTest.RecordingWebView.class, BridgeTest.PlainServiceWorkerController.class})
public abstract class BridgeTest {

    // Static, so ids keep increasing across every test in the JVM and a call's id is never reused
    // within a run.
    private static final AtomicInteger callbackIds = new AtomicInteger();

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private MessageHandler handler;

    @Before
    public void startApp() {
        // Cleared first so that answers() scans only the scripts from this test.
        RecordingWebView.scripts.clear();
        // Registers a current WebView package with the shadow before the activity is built, so
        // anything that asks for it during setup gets a package with a version name.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs create, start, resume and visible, so the bridge and its web view exist by
        // the next line.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        // Posting to the handler registered as androidBridge is what the page's JavaScript would
        // do.
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    @After
    public void stopApp() {
        // Tests that destroy the activity themselves make this check skip the teardown.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Posts a plugin call and returns its callback id. */
    protected String post(String method, JSONObject options) throws Exception {
        // For example, the first call in a run gets "1" and the next gets "2".
        String callbackId = String.valueOf(callbackIds.incrementAndGet());
        // This has the shape the bridge reads: callbackId, pluginId, methodName and options. The
        // plugin id is always PelrilorAI.
        JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", "PelrilorAI")
                .put("methodName", method)
                .put("options", options);
        // The id is returned without waiting; the answer is read later from the recorded scripts.
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Every answer the bridge has sent for a callback id so far. */
    protected List<JSONObject> answers(String callbackId) throws Exception {
        // This rescans the whole list on each call, so a listener's callback id collects one entry
        // per event, in the order the scripts were evaluated.
        List<JSONObject> found = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            String prefix = "window.Capacitor.fromNative(";
            if (script.startsWith(prefix)) {
                // This strips the prefix and the last character, the closing parenthesis, leaving
                // the JSON object passed to fromNative.
                JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                // Scripts for other callback ids, including events for other listeners, are
                // skipped.
                if (callbackId.equals(answer.getString("callbackId"))) {
                    found.add(answer);
                }
            }
        }
        return found;
    }

    /** Waits for the answer to a posted call: {success, data} or {success: false, error}. */
    protected JSONObject await(String callbackId) throws Exception {
        // Only the first answer is returned; any later answers for the same id can still be read
        // through answers().
        waitUntil(() -> !answers(callbackId).isEmpty());
        return answers(callbackId).get(0);
    }

    protected JSONObject call(String method, JSONObject options) throws Exception {
        return await(post(method, options));
    }

    /** The data of a call that must succeed. */
    protected JSONObject resolved(String method, JSONObject options) throws Exception {
        JSONObject answer = call(method, options);
        assertTrue(method + " failed: " + answer, answer.getBoolean("success"));
        // A resolved answer may carry no data object, in which case callers get an empty object
        // rather than null.
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }

    /** The error of a call that must fail: {message, code}. */
    protected JSONObject rejected(String method, JSONObject options) throws Exception {
        JSONObject answer = call(method, options);
        assertTrue(method + " succeeded: " + answer, !answer.getBoolean("success"));
        return answer.getJSONObject("error");
    }

    // Arguments pair up in order: options("tier", "pro", "maxTokens", 10) gives {tier: "pro",
    // maxTokens: 10}. An odd count throws on the last key, and a non-String key throws
    // ClassCastException.
    protected static JSONObject options(Object... keysAndValues) throws Exception {
        JSONObject options = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return options;
    }

    /** Runs the main looper, where the bridge answers, until the condition holds (at most a minute). */
    protected static void waitUntil(Condition condition) throws Exception {
        // The deadline is wall-clock time, so a condition that never holds fails with "timed out"
        // after about a minute instead of hanging.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idling runs whatever the bridge has posted to the main looper. The short sleep gives
            // background threads time between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    // Unlike a plain boolean supplier, this may throw, so a condition can call resolved or answers
    // directly.
    protected interface Condition {
        boolean holds() throws Exception;
    }

    /** Keeps every script the bridge evaluates, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * This is a CopyOnWriteArrayList because evaluateJavascript may add scripts while a test
         * thread iterates. It is static because Robolectric creates the shadow instances itself.
         */
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded before the call is handed to the stock shadow.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric's ServiceWorkerController.getInstance() throws; the bridge only sets a client on it. */
    @Implements(ServiceWorkerController.class)
    public static class PlainServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A new anonymous controller is returned on each call, and all of its methods do
            // nothing.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    // Any caller that dereferences these settings would throw.
                    return null;
                }

                @Override
                public void setServiceWorkerClient(android.webkit.ServiceWorkerClient client) {
                }
            };
        }
    }
}

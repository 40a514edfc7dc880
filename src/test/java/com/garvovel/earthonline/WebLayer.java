/*
 * Drives MainActivity under Robolectric as its web page would. startMain records consent and
 * builds the activity. post writes a Capacitor plugin message into the WebView's "androidBridge"
 * interface and then settles. result parses the last script the WebView evaluated, so a reply must
 * be read before the next post, and call chains the two for that reason.
 */
package com.garvovel.earthonline;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the main screen after consent and reaches it the way the page does. */
final class WebLayer {
  /**
   * Shared by every post in the JVM and never reset, so ids keep rising across tests: the first
   * post gets "1", the next "2".
   */
  private static int callbackId;

  private WebLayer() {}

  static ActivityController<MainActivity> startMain(Intent intent) {
    // Stored before the activity is built, so its setup already sees the user's acceptance.
    PrivacyConsentStore.recordAcceptance(RuntimeEnvironment.getApplication());
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static MainActivity.JsBridge earthNative(MainActivity activity) {
    return (MainActivity.JsBridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("EarthNative");
  }

  /** Posts a plugin call through the Bridge's "androidBridge" interface and returns its callback id. */
  static String post(MainActivity activity, String pluginId, String method, String options) throws Exception {
    String id = String.valueOf(++callbackId);
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
      "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    settle(activity);
    return id;
  }

  /** Waits for the plugin thread, then runs what it posted to the main looper. */
  static void settle(MainActivity activity) throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    // The countdown is queued on the bridge's executor behind the plugin call, so it fires only
    // after that call has run there.
    activity.getBridge().execute(done::countDown);
    // The await's outcome is ignored: after ten seconds the test goes on and reads whatever reply
    // exists.
    done.await(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The newest result sent to the page, or null when the last one sent is not for this call. */
  static JSONObject result(MainActivity activity, String id) throws Exception {
    String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    if (script == null || !script.startsWith("window.Capacitor.fromNative(")) return null;
    // For "window.Capacitor.fromNative({...})" the first '(' follows the function name and the
    // last ')' ends the call, so the whole JSON object between them is parsed, even if it holds
    // parentheses itself.
    JSONObject result = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    // A reply without a callbackId throws JSONException instead of giving null.
    return id.equals(result.getString("callbackId")) ? result : null;
  }

  static JSONObject call(MainActivity activity, String pluginId, String method, String options) throws Exception {
    return result(activity, post(activity, pluginId, method, options));
  }
}

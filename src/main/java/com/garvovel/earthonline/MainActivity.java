/*
 * Hosts the Capacitor web app only after privacy consent has been accepted; otherwise load passes
 * the launch intent's data and extras to the consent screen and closes this activity. With
 * consent, onCreate registers the native plugins, configures the WebView and adds a JavaScript
 * object named EarthNative. The back button is first offered to a page-defined handler, and when
 * the page does not handle it the task moves to the background rather than closing. Join links
 * that arrive in later intents are sent to the page as an earth:native-url event, and the page can
 * also read the launch link, a stored session string and app info through the bridge object.
 */
package com.garvovel.earthonline;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.activity.OnBackPressedCallback;
import androidx.emoji2.text.EmojiCompatInitializer;
import androidx.startup.AppInitializer;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  @Override
  protected void load() {
    if (!PrivacyConsentStore.isAccepted(this)) {
      Intent intent = new Intent(this, PrivacyConsentActivity.class);
      // Forwards the deep link and extras so they are not lost while consent is collected.
      intent.setData(getIntent().getData());
      if (getIntent().getExtras() != null) intent.putExtras(getIntent().getExtras());
      startActivity(intent);
      finish();
      return;
    }
    super.load();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, which builds the Capacitor bridge; without
    // consent no plugins are registered and no emoji setup runs.
    if (PrivacyConsentStore.isAccepted(this)) {
      AppInitializer.getInstance(getApplicationContext())
        .initializeComponent(EmojiCompatInitializer.class);
      registerPlugin(AvatarFrameBillingPlugin.class);
      registerPlugin(WechatMiniProgramPlugin.class);
      registerPlugin(WechatPayPlugin.class);
      registerPlugin(EarthLocationPlugin.class);
    }
    super.onCreate(savedInstanceState);
    // Without consent, load has already finished the activity, so no WebView setup or back
    // handling is attached.
    if (!PrivacyConsentStore.isAccepted(this)) return;
    if (this.bridge != null && this.bridge.getWebView() != null) {
      this.bridge.getWebView().setVerticalScrollBarEnabled(false);
      this.bridge.getWebView().setHorizontalScrollBarEnabled(false);
      this.bridge.getWebView().setScrollbarFadingEnabled(false);
      this.bridge.getWebView().addJavascriptInterface(new JsBridge(), "EarthNative");
    }
    getOnBackPressedDispatcher().addCallback(
      this,
      new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
          handleBackPress();
        }
      }
    );
  }

  private void handleBackPress() {
    if (bridge == null || bridge.getWebView() == null) {
      moveTaskToBack(true);
      return;
    }
    // The script wraps the page hook in try/catch and coerces its result to a boolean, so the
    // callback gets the JSON text true only when the page handled the press.
    bridge.getWebView().evaluateJavascript(
      "(function(){try{return Boolean(window.__earthHandleAndroidBack&&window.__earthHandleAndroidBack())}catch(error){return false}})()",
      result -> moveToBackIfUnhandled(result)
    );
  }

  private void moveToBackIfUnhandled(String result) {
    // Any other result, including false or a hook that threw, sends the task to the background
    // instead of finishing the activity.
    if (!"true".equals(result)) moveTaskToBack(true);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent lets getLaunchUrl return the newest link rather than the one
    // that first started the activity.
    setIntent(intent);
    Uri uri = intent.getData();
    if (!isJoinLink(uri) || bridge == null || bridge.getWebView() == null) return;

    // JSONObject.quote escapes the URL into a valid JavaScript string literal before it is
    // embedded in the script.
    String script = "window.dispatchEvent(new CustomEvent('earth:native-url',{detail:{url:"
      + JSONObject.quote(uri.toString()) + "}}))";
    // Posted to the WebView so the script runs on its thread.
    bridge.getWebView().post(() -> evaluateScript(script));
  }

  private void evaluateScript(String script) {
    bridge.getWebView().evaluateJavascript(script, null);
  }

  private boolean isJoinLink(Uri uri) {
    // Only https links to this host whose path is /join/ plus six characters, with an optional
    // trailing slash, count as join links; the character set leaves out 0, 1 and the letters I, L
    // and O in either case.
    return uri != null
      && "https".equalsIgnoreCase(uri.getScheme())
      && "links.example".equalsIgnoreCase(uri.getHost())
      && uri.getPath() != null
      && uri.getPath().matches("^/join/[2-9A-HJ-KM-NP-Za-hj-km-np-z]{6}/?$");
  }

  /**
   * The WebView invokes JavascriptInterface methods off the main thread, so the methods that touch
   * the UI or start activities move that work to it with runOnUiThread.
   */
  public final class JsBridge {
    @JavascriptInterface
    public void copyText(String text) {
      runOnUiThread(() -> copyToClipboard(text));
    }

    @JavascriptInterface
    public void shareText(String title, String text, String url) {
      runOnUiThread(() -> shareContent(title, text, url));
    }

    @JavascriptInterface
    public boolean saveImage(String dataUrl, String fileName) {
      try {
        // Everything after the first comma of the data URL is Base64-decoded; input without a
        // comma returns false, and malformed Base64 is caught below.
        int separator = dataUrl.indexOf(',');
        if (separator < 0) return false;
        byte[] image = Base64.decode(dataUrl.substring(separator + 1), Base64.DEFAULT);
        // Characters not allowed in file names are replaced, so a/b:c.png becomes a-b-c.png; a
        // null or blank name falls back to a fixed default.
        String safeName = fileName == null || fileName.trim().isEmpty()
          ? "earth-online-card.png" : fileName.replaceAll("[\\\\/:*?\"<>|]", "-");

        // Before Android 10 the image goes to the app's own external Pictures folder, which needs
        // no storage permission; from Android 10 on it is inserted into the shared MediaStore.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          File base = getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
          if (base == null) return false;
          File folder = new File(base, "EarthOnline");
          if (!folder.exists() && !folder.mkdirs()) return false;
          try (OutputStream stream = new FileOutputStream(new File(folder, safeName))) {
            stream.write(image);
          }
          return true;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(
          MediaStore.MediaColumns.RELATIVE_PATH,
          android.os.Environment.DIRECTORY_PICTURES + "/EarthOnline"
        );
        // The entry stays pending, hidden from other apps, until the bytes are written and the
        // flag is cleared below.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri target = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (target == null) return false;
        try (OutputStream stream = getContentResolver().openOutputStream(target)) {
          if (stream == null) return false;
          stream.write(image);
        }
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        getContentResolver().update(target, values, null, null);
        return true;
      } catch (Exception error) {
        // Any failure, including a null dataUrl, is reported to the page as false.
        return false;
      }
    }

    @JavascriptInterface
    public void openExternal(String rawUrl) {
      if (rawUrl == null) return;
      Uri uri;
      try { uri = Uri.parse(rawUrl.trim()); } catch (Exception error) { return; }
      // Only https URLs are opened; other schemes and null input are ignored without notice.
      if (!"https".equalsIgnoreCase(uri.getScheme())) return;
      runOnUiThread(() -> openUri(uri));
    }

    @JavascriptInterface
    public String getLaunchUrl() {
      Uri uri = getIntent() == null ? null : getIntent().getData();
      // Returns an empty string rather than null when the current intent holds no join link.
      return isJoinLink(uri) ? uri.toString() : "";
    }

    @JavascriptInterface
    public String loadSession() {
      return getSharedPreferences("earth-online-session", MODE_PRIVATE)
        .getString("resident-session", "");
    }

    @JavascriptInterface
    public void saveSession(String value) {
      // Null values and values longer than 16384 characters are dropped, and the stored session is
      // left unchanged.
      if (value == null || value.length() > 16384) return;
      // apply writes asynchronously, so the call returns before the value reaches disk.
      getSharedPreferences("earth-online-session", MODE_PRIVATE)
        .edit().putString("resident-session", value).apply();
    }

    @JavascriptInterface
    public void clearSession() {
      getSharedPreferences("earth-online-session", MODE_PRIVATE)
        .edit().remove("resident-session").apply();
    }

    @JavascriptInterface
    public String getAppInfo() {
      try {
        JSONObject info = new JSONObject();
        // Builds a fixed JSON object; an empty string is returned if building it fails.
        info.put("versionName", "2.0.0");
        info.put("versionCode", 45);
        info.put("playBuild", false);
        return info.toString();
      } catch (Exception error) {
        return "";
      }
    }

    private void copyToClipboard(String text) {
      ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      clipboard.setPrimaryClip(ClipData.newPlainText("地球 Online", text));
    }

    private void shareContent(String title, String text, String url) {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_SUBJECT, title);
      // The title goes in the subject, and the body is the text followed by the URL on a new line.
      intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
      startActivity(Intent.createChooser(intent, "分享地球 Online"));
    }

    private void openUri(Uri uri) {
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
      } catch (Exception error) {
        // Failures to open the link are ignored.
      }
    }
  }
}

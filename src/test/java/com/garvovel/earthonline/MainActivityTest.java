/*
 * Exercises MainActivity under Robolectric. It covers the hand-off to the consent screen when
 * consent is missing, and the Capacitor bridge and its plugins once consent exists. It also covers
 * back handling through the page, join-link intents, and the methods of the earthNative JavaScript
 * interface: clipboard, share, image saving, external links, session storage and app info. Most
 * tests start the activity with WebLayer.startMain, which yields one with a bridge, and call the
 * interface object from WebLayer.earthNative directly rather than from page script.
 */
package com.garvovel.earthonline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import androidx.emoji2.text.EmojiCompat;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * A join link of the accepted form: https, the links host, /join/ and a six-character code.
   */
  private static final String JOIN_LINK = "https://links.example/join/ab3XYZ";

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void withoutConsentHandsOffToConsentScreen() {
    // Data and an extra are set so the test can check that both survive the hand-off.
    Intent intent = new Intent(context, MainActivity.class).setData(Uri.parse(JOIN_LINK)).putExtra("from", "link");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(PrivacyConsentActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(Uri.parse(JOIN_LINK), next.getData());
    assertEquals("link", next.getStringExtra("from"));
    assertTrue(activity.isFinishing());
    // Without consent the bridge is never created and no back callback is registered.
    assertNull(activity.getBridge());
    assertFalse(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
  }

  @Test
  public void withConsentStartsBridgeWithPluginsAndEarthNative() {
    MainActivity activity = WebLayer.startMain(new Intent(context, MainActivity.class)).get();

    assertTrue(EmojiCompat.isConfigured());
    // Every listed name must be registered with the bridge, including a plugin that declares no
    // methods.
    for (String plugin : new String[] {"AvatarFrameBilling", "WechatMiniProgram", "WechatPay", "EarthLocation"}) {
      assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
    }
    WebView webView = activity.getBridge().getWebView();
    assertFalse(webView.isVerticalScrollBarEnabled() || webView.isHorizontalScrollBarEnabled());
    assertNotNull(WebLayer.earthNative(activity));
  }

  @Test
  public void backAsksThePageAndMovesTaskBackUnlessHandled() {
    MainActivity activity = WebLayer.startMain(new Intent(context, MainActivity.class)).get();
    WebView webView = activity.getBridge().getWebView();

    // Back first asks the page through window.__earthHandleAndroidBack, and the answer arrives
    // later in the evaluation callback.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.__earthHandleAndroidBack"));
    // A result of true means the page handled back, so the task stays in front.
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(shadowOf(activity).isTaskMovedToBack());

    activity.getOnBackPressedDispatcher().onBackPressed();
    // Any other result, here the JavaScript null, moves the task to the back.
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test
  public void joinLinkOnNewIntentReachesThePage() {
    ActivityController<MainActivity> controller = WebLayer.startMain(new Intent(context, MainActivity.class));
    MainActivity activity = controller.get();
    // Started without link data, the launch URL reads as an empty string, not null.
    assertEquals("", WebLayer.earthNative(activity).getLaunchUrl());
    WebView webView = activity.getBridge().getWebView();

    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(JOIN_LINK + "/")));
    shadowOf(Looper.getMainLooper()).idle();
    // The URL is JSON-quoted into a CustomEvent named earth:native-url, and a trailing slash after
    // the code is still accepted.
    assertEquals("window.dispatchEvent(new CustomEvent('earth:native-url',{detail:{url:"
      + JSONObject.quote(JOIN_LINK + "/") + "}}))", shadowOf(webView).getLastEvaluatedJavascript());
    assertEquals(JOIN_LINK + "/", WebLayer.earthNative(activity).getLaunchUrl());

    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/other/ab3XYZ")));
    shadowOf(Looper.getMainLooper()).idle();
    // A link that does not match dispatches no new event, so the last script is still the earlier
    // one, and the launch URL is reset to empty.
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains(JSONObject.quote(JOIN_LINK + "/")));
    assertEquals("", WebLayer.earthNative(activity).getLaunchUrl());
  }

  @Test
  public void joinLinkPatternAcceptsOnlyItsAlphabetAndLength() {
    ActivityController<MainActivity> controller = WebLayer.startMain(new Intent(context, MainActivity.class));
    // Refused in order: five characters, seven characters, a code containing lowercase l, plain
    // http, and another host.
    String[] refused = {
      "https://links.example/join/ab3XY", "https://links.example/join/ab3XYZ2", "https://links.example/join/ab3XYl",
      "http://links.example/join/ab3XYZ", "https://other.example/join/ab3XYZ",
    };
    for (String link : refused) {
      controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
      assertEquals(link, "", WebLayer.earthNative(controller.get()).getLaunchUrl());
    }
    // Scheme and host match regardless of case, and the URL is kept exactly as given.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("HTTPS://LINKS.example/join/zZ9hkm")));
    assertEquals("HTTPS://LINKS.example/join/zZ9hkm", WebLayer.earthNative(controller.get()).getLaunchUrl());
  }

  @Test
  public void copyTextPutsPlainTextClip() {
    MainActivity activity = WebLayer.startMain(new Intent(context, MainActivity.class)).get();
    WebLayer.earthNative(activity).copyText("居民卡");

    ClipData clip = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
    // The clip is labelled with the app name.
    assertEquals("地球 Online", clip.getDescription().getLabel().toString());
    assertEquals("居民卡", clip.getItemAt(0).getText().toString());
  }

  @Test
  public void shareTextOpensChooserForPlainText() {
    MainActivity activity = WebLayer.startMain(new Intent(context, MainActivity.class)).get();
    WebLayer.earthNative(activity).shareText("标题", "内容", "https://app.example/x");

    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("标题", send.getStringExtra(Intent.EXTRA_SUBJECT));
    // The title goes to the subject, and the text and URL are joined with a newline into the body.
    assertEquals("内容\nhttps://app.example/x", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void saveImageWritesPendingEntryToMediaStore() {
    MainActivity activity = WebLayer.startMain(new Intent(context, MainActivity.class)).get();
    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // The stream is registered at the URI the first insert is expected to get, so the decoded
    // bytes can be read back.
    resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), written);
    byte[] image = {1, 2, 3, 4};

    assertTrue(WebLayer.earthNative(activity).saveImage(
      "data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP), "a/b:c.png"));
    assertArrayEquals(image, written.toByteArray());
    ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
    assertEquals("a-b-c.png", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("Pictures/EarthOnline", inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    // The entry is inserted as pending and then updated to not pending, which the resolver records
    // as one insert and one update.
    assertEquals(1, (int) inserted.getAsInteger(MediaStore.Images.Media.IS_PENDING));
    assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
  }

  @Test
  public void saveImageNamesAndRefusals() {
    MainActivity activity = WebLayer.startMain(new Intent(context, MainActivity.class)).get();
    MainActivity.JsBridge earthNative = WebLayer.earthNative(activity);
    // Each of these nine characters becomes a dash, giving x, nine dashes and .png.
    String[] unsafe = {"\\", "/", ":", "*", "?", "\"", "<", ">", "|"};
    assertTrue(earthNative.saveImage("data:,AAAA", "x" + String.join("", unsafe) + ".png"));
    // A blank name falls back to earth-online-card.png.
    assertTrue(earthNative.saveImage("data:,AAAA", "  "));
    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
    assertEquals("x---------.png", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("earth-online-card.png", resolver.getInsertStatements().get(1).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

    // Data with no comma, or null data, returns false and inserts nothing, so the count stays at
    // two.
    assertFalse(earthNative.saveImage("AAAA", "no-comma.png"));
    assertFalse(earthNative.saveImage(null, "null.png"));
    assertEquals(2, resolver.getInsertStatements().size());
  }

  @Test
  public void openExternalOpensOnlyHttps() {
    MainActivity activity = WebLayer.startMain(new Intent(context, MainActivity.class)).get();
    WebLayer.earthNative(activity).openExternal("http://app.example/x");
    // Plain http opens nothing.
    assertNull(shadowOf(activity).getNextStartedActivity());

    // Surrounding spaces are trimmed before the https check and the parse.
    WebLayer.earthNative(activity).openExternal(" https://app.example/x ");
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(Uri.parse("https://app.example/x"), opened.getData());
  }

  @Test
  public void sessionIsSavedLoadedAndCleared() {
    MainActivity.JsBridge earthNative = WebLayer.earthNative(WebLayer.startMain(new Intent(context, MainActivity.class)).get());
    // Nothing saved reads as an empty string.
    assertEquals("", earthNative.loadSession());
    earthNative.saveSession("token-1");
    assertEquals("token-1", earthNative.loadSession());
    assertEquals("token-1", context.getSharedPreferences("earth-online-session", Context.MODE_PRIVATE)
      .getString("resident-session", null));

    // Null and a value of 16385 characters are both ignored and leave the earlier session, while
    // exactly 16384 characters are stored.
    earthNative.saveSession(null);
    earthNative.saveSession("x".repeat(16385));
    assertEquals("token-1", earthNative.loadSession());
    earthNative.saveSession("x".repeat(16384));
    assertEquals(16384, earthNative.loadSession().length());

    // Clearing brings back the empty-string result.
    earthNative.clearSession();
    assertEquals("", earthNative.loadSession());
  }

  @Test
  public void appInfoReportsVersion() throws Exception {
    // getAppInfo returns a JSON string, which is parsed here.
    JSONObject info = new JSONObject(WebLayer.earthNative(WebLayer.startMain(new Intent(context, MainActivity.class)).get()).getAppInfo());
    assertEquals("2.0.0", info.getString("versionName"));
    assertEquals(45, info.getInt("versionCode"));
    assertFalse(info.getBoolean("playBuild"));
  }
}

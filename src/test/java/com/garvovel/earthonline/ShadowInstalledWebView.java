/*
 * Registered as a shadow, it makes the static WebView.getCurrentWebViewPackage return a fixed
 * package record so MainActivity's bridge can start under Robolectric.
 */
package com.garvovel.earthonline;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test-side host part: stands in for the device's installed WebView package, which Robolectric
 * reports as none and Capacitor's Bridge checks for a recent major version when MainActivity
 * starts. Everything else is Robolectric's own ShadowWebView.
 */
@Implements(WebView.class)
public class ShadowInstalledWebView extends ShadowWebView {
  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    // Only the name and version name are filled in, and the major part, 130, is what the Bridge
    // checks.
    info.versionName = "130.0.6723.58";
    return info;
  }
}

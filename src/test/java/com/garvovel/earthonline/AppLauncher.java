/*
 * Runs one simulated launch end to end and prints what a user would see at each step. It takes the
 * manifest's launcher intent, optionally turns it into a VIEW intent, starts that activity and
 * dumps its screen and any showing dialog. It then follows the next activity that screen started,
 * and if that is MainActivity with a bridge, it prints the WebView URL and the registered plugin
 * names.
 */
package com.garvovel.earthonline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on this machine, where Robolectric is its host; the default test run leaves it
 * out. `mvn -q test -Dtest=AppLauncher` starts the manifest's launcher as a device would and prints
 * its screen and dialog; -Dlaunch.url=URI gives it VIEW data, -Dlaunch.accept=true taps Accept and
 * starts what the screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
  @Test
  public void launch() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    String url = System.getProperty("launch.url", "");
    // An empty property, the default, leaves the plain launcher intent untouched.
    if (!url.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
    Activity activity = start(intent);
    System.out.println("== Screen\n" + PrivacyConsentActivityTest.texts(activity.getWindow().getDecorView()));
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("== Dialog\n" + PrivacyConsentActivityTest.texts(dialog.getWindow().getDecorView()));
      if (Boolean.getBoolean("launch.accept")) ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
    // Null when the first screen started nothing, as when consent is pending and Accept was not
    // tapped, so the run ends here.
    Intent next = shadowOf(activity).getNextStartedActivity();
    if (next == null) return;
    System.out.println("== Started " + next);
    Activity main = start(next);
    if (!(main instanceof MainActivity) || ((MainActivity) main).getBridge() == null) return;
    Bridge bridge = ((MainActivity) main).getBridge();
    // The bridge's plugin map is a private field, so it is read by reflection; getDeclaredField
    // throws NoSuchFieldException if no such field exists.
    Field plugins = Bridge.class.getDeclaredField("plugins");
    plugins.setAccessible(true);
    System.out.println("== Bridge\nWebView URL: " + bridge.getWebView().getUrl()
      + "\nPlugins: " + ((Map<?, ?>) plugins.get(bridge)).keySet());
  }

  private static Activity start(Intent intent) throws ClassNotFoundException {
    // Loads the class named by the intent's component, so the intent must be explicit; an intent
    // with no component throws a NullPointerException here.
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(type, intent).setup().get();
  }
}

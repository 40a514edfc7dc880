package com.garvovel.earthonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentActivityTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void firstLaunchShowsWelcomeScreenWithConsentDialog() {
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    assertEquals(PrivacyConsentActivity.class.getName(), launch.getComponent().getClassName());
    PrivacyConsentActivity activity = Robolectric.buildActivity(PrivacyConsentActivity.class, launch).setup().get();

    String screen = texts(activity.getWindow().getDecorView());
    for (int id : new int[] {StringRes.welcomeTitle, StringRes.welcomeBody, StringRes.continueLabel, StringRes.declineLabel}) {
      assertTrue(screen, screen.contains(activity.getString(id)));
    }
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    String shown = texts(dialog.getWindow().getDecorView());
    assertTrue(shown, shown.contains("EARTH ONLINE") && shown.contains("地球 Online"));
    for (int id : new int[] {StringRes.consentTitle, StringRes.consentBody, StringRes.agreeLabel, StringRes.laterLabel, StringRes.acceptLabel}) {
      assertTrue(shown, shown.contains(activity.getString(id)));
    }
    assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
  }

  static String texts(View view) {
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      return text.length() == 0 ? "" : text + "\n";
    }
    StringBuilder all = new StringBuilder();
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
    }
    return all.toString();
  }
}

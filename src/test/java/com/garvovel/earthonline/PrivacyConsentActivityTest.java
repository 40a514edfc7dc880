/*
 * Tests PrivacyConsentActivity, the launcher activity that gates the app on privacy consent, by
 * driving its welcome screen and dialogs under Robolectric. Views are searched depth-first with
 * find and findText, and texts flattens a view tree into newline-separated text for containment
 * checks; AppLauncher reuses texts. Tests prefill or block the earth-online-privacy preferences to
 * reach the already-accepted and failed-write paths. Started intents, dialogs and toasts are read
 * from Robolectric's shadows.
 */
package com.garvovel.earthonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentActivityTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * The package manager supplies the manifest's launcher intent, so these tests start the real
   * launcher component.
   */
  private Intent launchIntent() {
    return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
  }

  /**
   * setup runs create, start and resume, so any dialog shown during those steps is already up.
   */
  private ActivityController<PrivacyConsentActivity> launch(Intent intent) {
    return Robolectric.buildActivity(PrivacyConsentActivity.class, intent).setup();
  }

  /**
   * The latest dialog from any activity, cast to AlertDialog; null when none was shown.
   */
  private static AlertDialog latestDialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /**
   * Depth-first, parents before children, returning the first matching TextView or null; buttons
   * match too, being TextViews.
   */
  private static TextView find(View view, Predicate<TextView> match) {
    if (view instanceof TextView && match.test((TextView) view)) return (TextView) view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        TextView found = find(((ViewGroup) view).getChildAt(i), match);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static TextView findText(View view, String text) {
    return find(view, candidate -> candidate.getText().toString().equals(text));
  }

  @Test
  public void firstLaunchShowsWelcomeScreenWithConsentDialog() {
    Intent launch = launchIntent();
    assertEquals(PrivacyConsentActivity.class.getName(), launch.getComponent().getClassName());
    PrivacyConsentActivity activity = launch(launch).get();

    String screen = texts(activity.getWindow().getDecorView());
    for (int id : new int[] {StringRes.welcomeTitle, StringRes.welcomeBody, StringRes.continueLabel, StringRes.declineLabel}) {
      assertTrue(screen, screen.contains(activity.getString(id)));
    }
    AlertDialog dialog = latestDialog();
    assertTrue(dialog.isShowing());
    String shown = texts(dialog.getWindow().getDecorView());
    // The dialog shows both the Latin and the Chinese app name.
    assertTrue(shown, shown.contains("EARTH ONLINE") && shown.contains("地球 Online"));
    for (int id : new int[] {StringRes.consentTitle, StringRes.consentBody, StringRes.policyLabel, StringRes.laterLabel, StringRes.acceptLabel}) {
      assertTrue(shown, shown.contains(activity.getString(id)));
    }
    assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
  }

  @Test
  public void policyDialogShowsPolicyAndOpensItsLinksAndClosesOnRecreation() {
    ActivityController<PrivacyConsentActivity> controller = launch(launchIntent());
    PrivacyConsentActivity activity = controller.get();
    AlertDialog consent = latestDialog();
    // Tapping the policy label opens a second dialog holding the policy text.
    findText(consent.getWindow().getDecorView(), activity.getString(StringRes.policyLabel)).performClick();

    AlertDialog policy = latestDialog();
    String shown = texts(policy.getWindow().getDecorView());
    assertTrue(shown, shown.startsWith(activity.getString(StringRes.policyLabel)) && shown.contains("隐私政策"));
    // The body is the first TextView with spanned text, and it must hold exactly two links: a web
    // page, then a mailto address.
    TextView body = find(policy.getWindow().getDecorView(), candidate -> candidate.getText() instanceof Spanned);
    URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.getText().length(), URLSpan.class);
    assertEquals(2, links.length);

    links[0].onClick(body);
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(Uri.parse("https://app.example/privacy/"), opened.getData());
    links[1].onClick(body);
    assertEquals("mailto", shadowOf(activity).getNextStartedActivity().getData().getScheme());

    // With no app to open it, a link shows the error toast.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // checkActivities makes startActivity fail when nothing resolves the intent.
    links[0].onClick(body);
    assertEquals(activity.getString(StringRes.linkErrorMessage), ShadowToast.getTextOfLatestToast());

    // Recreation dismisses the policy dialog instead of carrying it over.
    controller.recreate();
    assertFalse(policy.isShowing());
  }

  /** Assets that cannot be opened, as when the policy is missing from the package. */
  @Implements(AssetManager.class)
  public static class ShadowMissingAssets extends ShadowArscAssetManager14 {
    @Implementation
    protected InputStream open(String fileName) throws IOException {
      throw new FileNotFoundException(fileName);
    }
  }

  @Test
  @Config(shadows = ShadowMissingAssets.class)
  public void withoutPolicyAcceptStaysDisabledAndPolicyDialogSaysSo() {
    PrivacyConsentActivity activity = launch(launchIntent()).get();
    AlertDialog consent = latestDialog();
    // Without a readable policy, Accept starts disabled.
    assertFalse(consent.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    findText(consent.getWindow().getDecorView(), activity.getString(StringRes.policyLabel)).performClick();
    String shown = texts(latestDialog().getWindow().getDecorView());
    assertTrue(shown, shown.contains(activity.getString(StringRes.noPolicyMessage)));
  }

  @Test
  public void acceptStoresVersionAndOpensMainActivityWithLaunchData() {
    Intent home = launchIntent().setAction(Intent.ACTION_VIEW).setData(Uri.parse("earthonline://home")).putExtra("from", "widget");
    PrivacyConsentActivity activity = launch(home).get();
    AlertDialog consent = latestDialog();
    consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    // Accepting stores the policy version string under accepted-policy-version.
    assertEquals("2026-10-09", context.getSharedPreferences("earth-online-privacy", Context.MODE_PRIVATE)
      .getString("accepted-policy-version", null));
    assertFalse(consent.isShowing());
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(Uri.parse("earthonline://home"), next.getData());
    assertEquals("widget", next.getStringExtra("from"));
    // After Accept, MainActivity starts in a fresh task with exactly these two flags, while the
    // already-accepted path adds none.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void failedWriteKeepsDialogOpenWithMessage() throws Exception {
    // A non-empty folder where the preferences file belongs, beside a backup file, makes the write fail.
    File file = context.getSharedPreferencesPath("earth-online-privacy");
    // Both steps are asserted because if either failed, the blocking setup would not be in place.
    assertTrue(new File(file, "blocked").mkdirs());
    assertTrue(new File(file.getPath() + ".bak").createNewFile());
    PrivacyConsentActivity activity = launch(launchIntent().setData(Uri.parse("https://links.example/join/ab3XYZ"))).get();
    AlertDialog consent = latestDialog();
    consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    // On a failed write the activity stays: it shows the must-accept toast, keeps the dialog up,
    // starts nothing and does not finish.
    assertEquals(activity.getString(StringRes.mustAcceptMessage), ShadowToast.getTextOfLatestToast());
    assertTrue(consent.isShowing());
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void laterKeepsWelcomeScreenAcrossRecreationAndReviewReopensOneDialog() {
    ActivityController<PrivacyConsentActivity> controller = launch(launchIntent());
    latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(latestDialog().isShowing());
    assertFalse(controller.get().isFinishing());

    // Recreation after Later must not show the dialog again, so the count of shown dialogs is
    // unchanged.
    int shownBefore = ShadowDialog.getShownDialogs().size();
    controller.recreate();
    PrivacyConsentActivity activity = controller.get();
    assertEquals(shownBefore, ShadowDialog.getShownDialogs().size());

    View review = findText(activity.getWindow().getDecorView(), activity.getString(StringRes.continueLabel));
    // Two taps on Continue open only one new dialog.
    review.performClick();
    review.performClick();
    assertEquals(shownBefore + 1, ShadowDialog.getShownDialogs().size());
    assertTrue(latestDialog().isShowing());

    findText(activity.getWindow().getDecorView(), activity.getString(StringRes.declineLabel)).performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void acceptedLaunchForwardsToMainActivityAndShowsNothing() {
    // Records consent directly through the store, which returns true when it succeeds.
    assertTrue(PrivacyConsentStore.recordAcceptance(context));
    Intent link = launchIntent().setData(Uri.parse("https://links.example/join/ab3XYZ")).putExtra("from", "link");
    PrivacyConsentActivity activity = launch(link).get();

    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(link.getData(), next.getData());
    assertEquals("link", next.getStringExtra("from"));
    assertEquals(0, next.getFlags());
    assertTrue(activity.isFinishing());
    assertNull(ShadowDialog.getLatestDialog());
    // Nothing is shown: no dialog and no text on screen.
    assertEquals("", texts(activity.getWindow().getDecorView()));
  }

  /**
   * Concatenates, depth-first, each non-empty TextView's text followed by a newline, while empty
   * ones add nothing; for a button labelled OK beside an empty label the result is OK and one
   * newline.
   */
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

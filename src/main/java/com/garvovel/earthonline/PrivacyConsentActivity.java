/*
 * Blocks entry to the main screen until the user accepts the privacy policy. On create it goes
 * straight to MainActivity when PrivacyConsentStore already reports acceptance. Otherwise it reads
 * the policy HTML from a bundled asset, builds a welcome screen in code and opens a consent dialog
 * that cannot be cancelled, unless the user declined before a state restore. Accepting writes the
 * acceptance through the store and forwards the launch intent to MainActivity. A second dialog
 * shows the policy with filtered link handling. The callbacks share policyHtml, the two dialog
 * fields and the declined flag.
 */
package com.garvovel.earthonline;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PrivacyConsentActivity extends AppCompatActivity {

  /**
   * Background shade for dialogs and the header image, and the text colour on primary buttons.
   */
  private static final int BACKGROUND_COLOR = Color.rgb(250, 248, 240);
  private static final int PRIMARY_COLOR = Color.rgb(49, 91, 61);
  private static final int MUTED_TEXT_COLOR = Color.rgb(105, 123, 107);

  /**
   * Inner HTML of the policy page's main element. It is null when the asset could not be read or
   * parsed, which disables Accept and makes the policy dialog show a fallback message.
   */
  private String policyHtml;
  /**
   * Kept so a second consent dialog is not stacked on one already showing, and so onDestroy can
   * dismiss it.
   */
  private AlertDialog consentDialog;
  private AlertDialog policyDialog;
  /**
   * Set by Later and saved across recreation, so a restored activity shows only the welcome screen
   * instead of reopening the dialog.
   */
  private boolean declined;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Returning users skip asset loading and UI setup entirely; openMainActivity also finishes
    // this activity.
    if (PrivacyConsentStore.isAccepted(this)) {
      openMainActivity();
      return;
    }

    // The whole asset is read before decoding, so a multi-byte UTF-8 character split across two
    // 4096-byte reads is not corrupted.
    try (InputStream input = getAssets().open("public/privacy/index.html")) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int bytesRead;
      while ((bytesRead = input.read(buffer)) != -1) {
        output.write(buffer, 0, bytesRead);
      }

      String content = new String(output.toByteArray(), StandardCharsets.UTF_8);
      // Takes the text between the first <main> and </main>. For <html><main>X</main>, start is 6,
      // end is 13 and the substring from 12 to 13 is X.
      int start = content.indexOf("<main>");
      int end = content.indexOf("</main>");
      if (start < 0 || end < start) throw new IllegalStateException("Missing policy content");
      policyHtml = content.substring(start + "<main>".length(), end);
    } catch (Exception exception) {
      policyHtml = null;
    }

    // The welcome screen is set first so it sits behind the dialog and remains after Later or a
    // restore.
    showWelcomeScreen();
    // A fresh launch has no saved state, so declined is false and the dialog opens.
    declined = savedInstanceState != null && savedInstanceState.getBoolean("privacy-declined", false);
    if (!declined) showConsentDialog();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putBoolean("privacy-declined", declined);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onDestroy() {
    // Dismissing here keeps the dialog windows from outliving the activity.
    if (consentDialog != null) consentDialog.dismiss();
    if (policyDialog != null) policyDialog.dismiss();
    super.onDestroy();
  }

  private void showWelcomeScreen() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_VERTICAL);
    root.setBackgroundColor(Color.rgb(244, 242, 233));
    // The listener pads the root for the system bars; requestApplyInsets after setContentView
    // makes it run once the root is attached.
    ViewCompat.setOnApplyWindowInsetsListener(root, this::applyInsets);

    TextView title = createTextView(getString(StringRes.welcomeTitle), 28);
    Button reviewButton = new Button(this);
    reviewButton.setText(StringRes.continueLabel);
    TextView body = createTextView(getString(StringRes.welcomeBody), 16);
    reviewButton.setOnClickListener(this::onReviewClick);

    root.addView(title);
    root.addView(body);
    root.addView(reviewButton);
    styleButton(reviewButton, true);

    Button exitButton = new Button(this);
    exitButton.setText(StringRes.declineLabel);
    exitButton.setOnClickListener(this::onExitClick);
    root.addView(exitButton);
    styleButton(exitButton, false);

    setContentView(root);
    ViewCompat.requestApplyInsets(root);
  }

  private void showConsentDialog() {
    // Tapping the review button while the dialog is up does nothing instead of opening a second
    // copy.
    if (consentDialog != null && consentDialog.isShowing()) return;

    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(24), dp(28), dp(24), dp(8));
    content.addView(buildHeader());

    TextView heading = createTextView(getString(StringRes.consentTitle), 17);
    heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    heading.setPadding(0, dp(24), 0, dp(6));
    content.addView(heading);

    TextView body = createTextView(getString(StringRes.consentBody), 15);
    body.setLineSpacing(dp(4), 1.1f);
    body.setTextColor(MUTED_TEXT_COLOR);
    content.addView(body);

    Button policyButton = new Button(this);
    policyButton.setText(StringRes.policyLabel);
    policyButton.setOnClickListener(this::onPolicyClick);
    content.addView(policyButton);
    styleButton(policyButton, false);

    // Because the dialog is not cancelable, back and outside taps cannot close it; it closes only
    // through Later or a successful Accept. The positive listener is null here because the button
    // only exists after show.
    consentDialog = new AlertDialog.Builder(this)
      .setView(wrapInScrollView(content, 0.72f))
      .setNegativeButton(StringRes.laterLabel, this::onDeclineClick)
      .setPositiveButton(StringRes.acceptLabel, null)
      .setCancelable(false)
      .create();
    consentDialog.setOnShowListener(this::onConsentDialogShown);
    consentDialog.show();
  }

  private void onReviewClick(View view) {
    showConsentDialog();
  }

  /**
   * Runs after show, when getButton returns the real button. Accept stays disabled whenever the
   * policy text failed to load.
   */
  private void onConsentDialogShown(DialogInterface dialog) {
    styleDialog(consentDialog, 420);
    // The positive button records consent instead of just closing the dialog.
    Button acceptButton = consentDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    acceptButton.setEnabled(policyHtml != null);
    acceptButton.setOnClickListener(this::onAcceptClick);
  }

  private void onPolicyClick(View view) {
    showPolicyDialog();
  }

  private void showPolicyDialog() {
    // Starts with the fallback message when there is no policy; otherwise the text stays empty
    // until the converted HTML replaces it.
    TextView content = createTextView(policyHtml == null ? getString(StringRes.noPolicyMessage) : "", 16);
    content.setPadding(dp(24), dp(8), dp(24), dp(8));
    if (policyHtml != null) {
      // Each link span is swapped for a subclass over the same start and end, so taps go through
      // the scheme check instead of opening any URL.
      SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(policyHtml, Html.FROM_HTML_MODE_LEGACY));
      URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
      for (URLSpan span : spans) {
        int start = text.getSpanStart(span);
        int end = text.getSpanEnd(span);
        text.removeSpan(span);
        text.setSpan(new URLSpan(span.getURL()) {
          @Override
          public void onClick(View view) {
            // Relative links point to the website; only https and mailto links are opened.
            Uri uri = Uri.parse(getURL());
            // A relative path such as /terms is made absolute on the site's https origin before
            // the check. A plain http or tel link does nothing when tapped.
            if (getURL().startsWith("/")) uri = Uri.parse("https://app.example" + getURL());
            String scheme = uri.getScheme();
            if (!"https".equals(scheme) && !"mailto".equals(scheme)) return;
            try {
              startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException exception) {
              // When no app can handle the link, a toast replaces the crash that
              // ActivityNotFoundException would cause.
              Toast.makeText(PrivacyConsentActivity.this, StringRes.linkErrorMessage, Toast.LENGTH_LONG).show();
            }
          }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      content.setText(text);
    }
    content.setTextIsSelectable(true);
    // Without LinkMovementMethod the URL spans would render but not respond to taps.
    content.setMovementMethod(LinkMovementMethod.getInstance());
    content.setLineSpacing(dp(4), 1.1f);

    // A new dialog is built on each tap, and the field keeps only the latest one for onDestroy.
    // The empty Close listener relies on the dialog dismissing itself after a button press.
    policyDialog = new AlertDialog.Builder(this)
      .setTitle(StringRes.policyLabel)
      .setView(wrapInScrollView(content, 0.72f))
      .setPositiveButton(StringRes.closeLabel, (dialog, which) -> {})
      .create();
    policyDialog.setOnShowListener(dialog -> onPolicyDialogShown(policyDialog, dialog));
    policyDialog.show();
  }

  private void onPolicyDialogShown(AlertDialog policyDialog, DialogInterface dialog) {
    styleDialog(policyDialog, 640);
  }

  /**
   * Only records the choice. The dialog closes on its own, leaving the welcome screen with its
   * review and exit buttons.
   */
  private void onDeclineClick(DialogInterface dialog, int which) {
    declined = true;
  }

  private void onAcceptClick(View view) {
    // If the preference write fails, the dialog stays open with a toast so the user can tap Accept
    // again.
    if (!PrivacyConsentStore.recordAcceptance(this)) {
      Toast.makeText(this, StringRes.mustAcceptMessage, Toast.LENGTH_LONG).show();
      return;
    }
    consentDialog.dismiss();
    openMainActivity();
  }

  /**
   * Leaves without recording anything, so the next launch asks again.
   */
  private void onExitClick(View view) {
    finish();
  }

  /**
   * Adds 24 dp to each system-bar inset. At density 2 with a 50 px status bar, the top padding is
   * 48 + 50 = 98 px. The insets are returned unchanged.
   */
  private WindowInsetsCompat applyInsets(View view, WindowInsetsCompat windowInsets) {
    Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
    view.setPadding(
      dp(24) + bars.left,
      dp(24) + bars.top,
      dp(24) + bars.right,
      dp(24) + bars.bottom
    );
    return windowInsets;
  }

  private LinearLayout buildHeader() {
    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);

    ImageView earthMark = new ImageView(this);
    try {
      // Downsample the image to about twice its displayed size.
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      // The first decode only reads the size and consumes the stream, so the asset is opened again
      // for the real decode.
      try (InputStream stream = getAssets().open("public/assets/earth-online/earth-watercolor.jpg")) {
        BitmapFactory.decodeStream(stream, null, bounds);
      }
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = 1;
      while (bounds.outWidth / options.inSampleSize > dp(112)) options.inSampleSize *= 2;
      try (InputStream stream = getAssets().open("public/assets/earth-online/earth-watercolor.jpg")) {
        earthMark.setImageBitmap(BitmapFactory.decodeStream(stream, null, options));
      }
    } catch (Exception exception) {
      // Any failure in opening or decoding the asset falls back to the bundled drawable.
      earthMark.setImageResource(DrawableRes.earthWatercolorImage);
    }
    earthMark.setScaleType(ImageView.ScaleType.CENTER_CROP);
    // A 28 dp radius on a 56 dp square, together with outline clipping, crops the image to a
    // circle.
    earthMark.setBackground(roundedBackground(BACKGROUND_COLOR, 28, false));
    earthMark.setClipToOutline(true);
    header.addView(earthMark, new LinearLayout.LayoutParams(dp(56), dp(56)));

    LinearLayout titleColumn = new LinearLayout(this);
    titleColumn.setOrientation(LinearLayout.VERTICAL);
    titleColumn.setPadding(dp(14), 0, 0, 0);

    TextView category = createTextView("EARTH ONLINE", 11);
    category.setLetterSpacing(0.12f);
    category.setTextColor(MUTED_TEXT_COLOR);
    category.setPadding(0, 0, 0, dp(5));
    titleColumn.addView(category);

    TextView appName = createTextView(getString(StringRes.appTitle), 23);
    appName.setTypeface(Typeface.create("serif", Typeface.BOLD));
    appName.setPadding(0, 0, 0, 0);
    titleColumn.addView(appName);
    // Zero width with weight 1 lets the title column take the rest of the row beside the image.
    header.addView(titleColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    return header;
  }

  private GradientDrawable roundedBackground(int color, int radiusDp, boolean stroked) {
    GradientDrawable background = new GradientDrawable();
    background.setColor(color);
    background.setCornerRadius(dp(radiusDp));
    if (stroked) background.setStroke(dp(1), Color.rgb(217, 226, 211));
    return background;
  }

  /**
   * Wraps dialog content so it never exceeds the given fraction of the screen height.
   */
  private ScrollView wrapInScrollView(View child, float maxScreenHeightFactor) {
    ScrollView scrollView = new ScrollView(this) {
      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Limit the height to a share of the screen height so long content scrolls.
        int cap = Math.round(getResources().getDisplayMetrics().heightPixels * maxScreenHeightFactor);
        // AT_MOST lets shorter content keep its own height. On a 2000 px tall screen with factor
        // 0.72 the cap is 1440 px, and anything taller scrolls inside that.
        super.onMeasure(
          widthMeasureSpec,
          View.MeasureSpec.makeMeasureSpec(cap, View.MeasureSpec.AT_MOST)
        );
      }
    };
    scrollView.setFillViewport(false);
    scrollView.addView(child);
    return scrollView;
  }

  /**
   * Forwards the launch intent's data and extras to MainActivity, then finishes so back does not
   * return to the consent screen.
   */
  private void openMainActivity() {
    Intent next = new Intent(this, MainActivity.class);
    Uri launchUri = getIntent().getData();
    // Only a VIEW intent whose URI has scheme earthonline and host home gets the task flags; other
    // URIs are forwarded without them.
    if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && launchUri != null
      && "earthonline".equals(launchUri.getScheme()) && "home".equals(launchUri.getHost())) {
      // The home deep link starts the main screen in a fresh task.
      next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
    next.setData(getIntent().getData());
    if (getIntent().getExtras() != null) next.putExtras(getIntent().getExtras());
    startActivity(next);
    finish();
  }

  /**
   * Called from the show listeners, because the window, button panel and buttons exist only once
   * the dialog is shown.
   */
  private void styleDialog(AlertDialog dialog, int maxWidthDp) {
    dialog.getWindow().setBackgroundDrawable(roundedBackground(BACKGROUND_COLOR, 24, false));
    // Caps the width at maxWidthDp and leaves 20 dp on each side. 420 dp at density 2 is 840 px,
    // but on a 720 px wide screen the width becomes 720 - 80 = 640 px.
    int width = Math.min(dp(maxWidthDp), getResources().getDisplayMetrics().widthPixels - dp(40));
    dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

    View buttonPanel = dialog.findViewById(androidx.appcompat.R.id.buttonPanel);
    if (buttonPanel != null) {
      buttonPanel.setPadding(dp(16), dp(8), dp(16), dp(18));
    }
    View divider = dialog.findViewById(androidx.appcompat.R.id.titleDividerNoCustom);
    if (divider != null) divider.setVisibility(View.GONE);

    int[] buttons = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE};
    for (int which : buttons) {
      Button button = dialog.getButton(which);
      // Absent or hidden buttons are skipped, such as the negative button of the policy dialog,
      // which sets none.
      if (button == null || button.getVisibility() == View.GONE) continue;
      styleButton(button, which == AlertDialog.BUTTON_POSITIVE);
      // Zero width with weight 1 makes the visible buttons share the panel width equally.
      ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      params.setMargins(dp(6), 0, dp(6), 0);
      button.setLayoutParams(params);
    }
  }

  private void styleButton(Button button, boolean primary) {
    button.setAllCaps(false);
    button.setTextSize(16);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    button.setMinHeight(dp(48));
    // TextView and View keep separate minimum heights, so both are set to 48 dp.
    button.setMinimumHeight(dp(48));
    button.setPadding(dp(12), dp(10), dp(12), dp(10));
    // The first matching state wins: a disabled button gets the muted colour, and the empty state
    // set matches every other case.
    ColorStateList textColors = new ColorStateList(
      new int[][] { new int[] { -android.R.attr.state_enabled }, new int[0] },
      new int[] { MUTED_TEXT_COLOR, primary ? BACKGROUND_COLOR : PRIMARY_COLOR }
    );
    button.setTextColor(textColors);
    // Clearing the tint lets the custom rounded background show in its own colours.
    button.setBackgroundTintList(null);
    ColorStateList rippleColor = ColorStateList.valueOf(Color.argb(30, 49, 91, 61));
    GradientDrawable background = roundedBackground(primary ? PRIMARY_COLOR : Color.rgb(237, 241, 231), 14, !primary);
    button.setBackground(new RippleDrawable(rippleColor, background, null));
    button.setStateListAnimator(null);
    button.setElevation(0);
  }

  private TextView createTextView(String text, int spSize) {
    TextView textView = new TextView(this);
    textView.setText(text);
    // Size is in sp. Callers override the default colour and the 10 dp vertical padding as needed.
    textView.setTextSize(spSize);
    textView.setTextColor(Color.rgb(38, 61, 44));
    textView.setPadding(0, dp(10), 0, dp(10));
    return textView;
  }

  private int dp(int value) {
    // Converts dp to pixels with rounding: 24 dp at density 2.75 is 66 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

}

/*
 * Stores privacy consent as a policy version in a private SharedPreferences file; only an exact
 * match with the current version counts as accepted.
 */
package com.garvovel.earthonline;

import android.content.Context;
import android.content.SharedPreferences;

abstract class PrivacyConsentStore {

  static boolean recordAcceptance(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(
      "earth-online-privacy",
      Context.MODE_PRIVATE
    );
    // commit writes synchronously and returns whether the write reached storage, which lets the
    // caller keep the dialog open on failure.
    if (preferences.edit()
      .putString("accepted-policy-version", "2026-10-09")
      .commit()) {
      return true;
    }
    // Do not leave a partly written acceptance behind.
    preferences.edit().remove("accepted-policy-version").commit();
    return false;
  }

  /**
   * A missing key reads as empty and never matches, so a fresh install asks for consent.
   */
  static boolean isAccepted(Context context) {
    return "2026-10-09".equals(
      context.getSharedPreferences("earth-online-privacy", Context.MODE_PRIVATE)
        .getString("accepted-policy-version", "")
    );
  }
}

/*
 * Maps the consent screen's text names to string resource ids, which the activity passes to
 * getString, setText and Toast.
 */
package com.garvovel.earthonline;

public abstract class StringRes {
  public static int appTitle = 2131624005;
  public static int consentTitle = 2131624004;
  public static int consentBody = 2131624003;
  public static int policyLabel = 2131624000;
  public static int acceptLabel = 2131623993;
  public static int laterLabel = 2131623995;
  public static int noPolicyMessage = 2131623999;
  public static int closeLabel = 2131623994;
  public static int mustAcceptMessage = 2131624002;
  public static int linkErrorMessage = 2131623998;
  public static int welcomeTitle = 2131623964;
  public static int welcomeBody = 2131623996;
  public static int continueLabel = 2131624001;
  public static int declineLabel = 2131623997;
}

/*
 * Checks the EarthLocation plugin's getCurrentPosition call as the web layer makes it, under
 * Robolectric. Each test posts a call through WebLayer and keeps the returned id. It then drives
 * the device side with simulated fixes on the application's location manager, provider and
 * location switches, permission results, looper time and activity teardown, and WebLayer.result
 * reads what the call settled to. The Geocoder is replaced by ShadowPlaces, whose static fields
 * decide the reverse-geocoding outcome.
 */
package com.garvovel.earthonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EarthLocationPluginTest.ShadowPlaces.class)
public class EarthLocationPluginTest {
  /** The device's geocoder: answers with the places a test sets, or fails with its message. */
  @Implements(Geocoder.class)
  public static class ShadowPlaces {
    /**
     * Static and shared across tests, so a value set in one test stays for the next unless that
     * test sets it again.
     */
    static List<Address> places;
    static String failure;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
      if (failure != null) throw new IOException(failure);
      return places;
    }
  }

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * JUnit builds a new test instance per test method, so each test gets its own started activity
   * and controller.
   */
  private final ActivityController<MainActivity> controller = WebLayer.startMain(new Intent(context, MainActivity.class));
  private final MainActivity activity = controller.get();
  // Robolectric keeps one location manager for the application, where the replacement listens, and
  // one for the activity, which the plugin asks whether location is on; a device has one for both.
  private final ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
  private final ShadowLocationManager activityLocations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));

  /**
   * Grants fine location and switches location on in both managers before posting, so the call
   * waits for a fix instead of being rejected; returns the call id.
   */
  private String locate(String options) throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    locations.setLocationEnabled(true);
    activityLocations.setLocationEnabled(true);
    return WebLayer.post(activity, "EarthLocation", "getCurrentPosition", options);
  }

  private void simulateFix() {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(39.9087);
    fix.setLongitude(116.3975);
    fix.setAccuracy(12f);
    fix.setTime(1765000000000L);
    locations.simulateLocation(fix);
    // Idling the main looper delivers the simulated fix to the waiting listener; without it the
    // call stays unsettled.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String rejection(String id) throws Exception {
    return WebLayer.result(activity, id).getJSONObject("error").getString("code");
  }

  private static Address place(String featureName) {
    Address address = new Address(Locale.CHINA);
    address.setFeatureName(featureName);
    address.setAddressLine(0, "北京市东城区东长安街");
    address.setLocality("北京市");
    address.setSubLocality("东城区");
    return address;
  }

  @Test
  public void resolvesFixInGcj02WithPlace() throws Exception {
    ShadowPlaces.failure = null;
    // The blank first place and the padded second one show that a blank feature name is passed
    // over and the chosen name is trimmed.
    ShadowPlaces.places = Arrays.asList(place("  "), place(" 天安门广场 "));
    String id = locate("{}");
    // Null means the call is still waiting because no fix has arrived yet.
    assertNull(WebLayer.result(activity, id));
    simulateFix();

    JSONObject position = WebLayer.result(activity, id).getJSONObject("data");
    JSONObject coords = position.getJSONObject("coords");
    // GCJ-02 lies about 0.0014 degrees north and 0.0062 east of WGS-84 here.
    assertEquals(39.9087 + 0.0014, coords.getDouble("latitude"), 0.0003);
    assertEquals(116.3975 + 0.0062, coords.getDouble("longitude"), 0.0003);
    assertEquals(12.0, coords.getDouble("accuracy"), 0.001);
    assertEquals(1765000000000L, position.getLong("timestamp"));
    assertEquals("gcj02", position.getString("coordinateSystem"));
    assertEquals("gps", position.getString("provider"));
    assertEquals("天安门广场", position.getString("name"));
    assertEquals("北京市东城区东长安街", position.getString("address"));
    assertEquals("北京市", position.getString("city"));
    assertEquals("东城区", position.getString("district"));
  }

  @Test
  public void rejectsWithoutConsentOrPermission() throws Exception {
    String id = WebLayer.post(activity, "EarthLocation", "getCurrentPosition", "{}");
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // Both requested location permissions are denied; settle then lets the rejection reach the
    // result.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    WebLayer.settle(activity);
    assertEquals("LOCATION_PERMISSION_DENIED", rejection(id));

    // Clearing the consent store makes the next call fail on consent, even though locate granted
    // permission and turned location on.
    context.getSharedPreferences("earth-online-privacy", Context.MODE_PRIVATE).edit().clear().commit();
    assertEquals("PRIVACY_CONSENT_REQUIRED", rejection(locate("{}")));
  }

  @Test
  public void rejectsWhenLocationIsOff() throws Exception {
    String waiting = locate("{}");
    // Turning the GPS provider off while a call waits rejects that waiting call, not only new
    // ones.
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("LOCATION_DISABLED", rejection(waiting));

    // With location off on the activity's manager the call is rejected at once, with no looper
    // time.
    activityLocations.setLocationEnabled(false);
    String id = WebLayer.post(activity, "EarthLocation", "getCurrentPosition", "{}");
    assertEquals("LOCATION_DISABLED", rejection(id));
  }

  @Test
  public void rejectsOnTimeoutNewerCallDestroyAndFailedFix() throws Exception {
    String id = locate("{\"timeout\":1000}");
    // A requested timeout of 1000 ms does not end the call at 1000 ms: it is still pending at 3999
    // ms and rejected at 4000 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3999));
    assertNull(WebLayer.result(activity, id));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals("LOCATION_TIMEOUT", rejection(id));

    String first = locate("{}");
    // Only one call waits at a time, so starting a second cancels the first.
    String second = locate("{}");
    assertEquals("LOCATION_CANCELLED", rejection(first));
    // Destroying the activity cancels the call still waiting.
    controller.pause().stop().destroy();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("LOCATION_CANCELLED", rejection(second));
  }

  @Test
  public void rejectsFixWithError() throws Exception {
    // A geocoder failure fails the whole fix instead of returning coordinates without a place, and
    // the error message carries its text.
    ShadowPlaces.failure = "geocoder offline";
    String id = locate("{}");
    simulateFix();
    JSONObject error = WebLayer.result(activity, id).getJSONObject("error");
    assertEquals("LOCATION_UNAVAILABLE", error.getString("code"));
    assertTrue(error.getString("message").contains("geocoder offline"));
  }
}

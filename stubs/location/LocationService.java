/*
 * Stand-in for the location SDK's service (no registry serves that SDK), over Android's own
 * LocationManager and Geocoder. Android's fixes are WGS-84; in mode 1 they are converted to GCJ-02
 * with the standard public formula (points outside China pass unchanged).
 */
package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one instance per application context, replacing it when a different context is passed, and
 * forwards Android updates to app listeners only after updatePrivacy(true) and a granted location
 * permission. Each app listener maps to the Android listeners registered for its enabled
 * providers, so registering it again first removes the earlier ones, and a once-only request
 * unregisters on its first fix. Each fix is copied, converted when setMode(1) was called, and, if
 * address or mode 4 is asked, geocoded from the unconverted coordinates: the first of up to five
 * results fills address and name, the rest become nearby places, and a geocoder exception is
 * reported as code 12.
 */
public class LocationService {
  private static final double SEMI_MAJOR_AXIS = 6378245.0;
  private static final double ECCENTRICITY_SQUARED = 0.00669342162296594323;

  private static boolean privacyAgreed;
  private static LocationService instance;

  private final Context context;
  private final Map<LocationListener, List<android.location.LocationListener>> registrations = new HashMap<>();
  private int mode;

  private LocationService(Context context) {
    this.context = context;
  }

  /** The user agreed to location use; until then requestLocationUpdate refuses. */
  public static void updatePrivacy(boolean agreed) {
    privacyAgreed = agreed;
  }

  public static synchronized LocationService getInstance(Context context) {
    Context application = context.getApplicationContext();
    if (instance == null || instance.context != application) instance = new LocationService(application);
    return instance;
  }

  /** 1: fixes in GCJ-02; otherwise as Android gives them (WGS-84). */
  public void setMode(int mode) {
    this.mode = mode;
  }

  /**
   * Registers for GPS and network updates on the looper. Returns 0, or 1 without the privacy
   * agreement, 2 without a location permission, 3 when neither provider is on.
   */
  public int requestLocationUpdate(LocationRequest request, LocationListener listener, Looper looper) {
    if (!privacyAgreed) return 1;
    if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
      && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return 2;
    }
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    removeLocationListener(listener);
    List<android.location.LocationListener> registered = new ArrayList<>();
    for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
      // A disabled provider would report itself switched off as soon as it is registered.
      if (!manager.isProviderEnabled(provider)) continue;
      android.location.LocationListener forward = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
          if (request.onceLocation) removeLocationListener(listener);
          deliver(request, listener, location);
        }

        @Override
        public void onProviderDisabled(String disabledProvider) {
          listener.onStatusUpdate(disabledProvider, 5, "location provider switched off");
        }
      };
      manager.requestLocationUpdates(provider, request.interval, 0f, forward, looper);
      registered.add(forward);
    }
    if (registered.isEmpty()) return 3;
    registrations.put(listener, registered);
    return 0;
  }

  public void removeLocationListener(LocationListener listener) {
    List<android.location.LocationListener> registered = registrations.remove(listener);
    if (registered == null) return;
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    for (android.location.LocationListener forward : registered) manager.removeUpdates(forward);
  }

  private void deliver(LocationRequest request, LocationListener listener, Location location) {
    LocationFix fix = new LocationFix();
    double[] coordinates = mode == 1
      ? toGcj02(location.getLatitude(), location.getLongitude())
      : new double[] {location.getLatitude(), location.getLongitude()};
    fix.latitude = coordinates[0];
    fix.longitude = coordinates[1];
    fix.accuracy = location.getAccuracy();
    fix.time = location.getTime();
    fix.provider = location.getProvider();
    if (!request.needAddress && request.mode != 4) {
      listener.onLocationChanged(fix, 0, "");
      return;
    }
    List<Address> addresses;
    try {
      // The geocoder works on the device's own WGS-84 coordinates.
      addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 5);
    } catch (Exception error) {
      listener.onLocationChanged(fix, 12, "address lookup failed: " + error.getMessage());
      return;
    }
    if (addresses != null && !addresses.isEmpty()) {
      Address first = addresses.get(0);
      if (request.needAddress) {
        fix.address = first.getAddressLine(0);
        fix.city = first.getLocality();
        fix.district = first.getSubLocality();
      }
      if (request.mode == 4) {
        fix.name = first.getFeatureName();
        fix.pois = new ArrayList<>();
        for (Address nearby : addresses.subList(1, addresses.size())) fix.pois.add(new PoiItem(nearby.getFeatureName()));
      }
    }
    listener.onLocationChanged(fix, 0, "");
  }

  private static double[] toGcj02(double latitude, double longitude) {
    if (longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271) {
      return new double[] {latitude, longitude};
    }
    double x = longitude - 105.0;
    double y = latitude - 35.0;
    double ripple = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
    double latitudeShift = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
      + ripple
      + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
      + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
    double longitudeShift = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
      + ripple
      + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
      + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
    double radians = latitude / 180.0 * Math.PI;
    double magic = 1 - ECCENTRICITY_SQUARED * Math.sin(radians) * Math.sin(radians);
    double sqrtMagic = Math.sqrt(magic);
    latitudeShift = (latitudeShift * 180.0)
      / ((SEMI_MAJOR_AXIS * (1 - ECCENTRICITY_SQUARED)) / (magic * sqrtMagic) * Math.PI);
    longitudeShift = (longitudeShift * 180.0) / (SEMI_MAJOR_AXIS / sqrtMagic * Math.cos(radians) * Math.PI);
    return new double[] {latitude + latitudeShift, longitude + longitudeShift};
  }
}

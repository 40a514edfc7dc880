/*
 * Exposes one-shot device positioning to the web layer as a Capacitor plugin. getCurrentPosition
 * checks privacy consent and location permission, asks for permission and resumes through
 * locationPermissionCallback when needed, then startLocationRequest starts continuous updates from
 * LocationService with this object as the listener. The single pendingCall field ties the request
 * to whichever event ends it first: the first location callback, a status saying location was
 * switched off, a timeout posted on the main handler, a newer request, or plugin destruction. Each
 * of those paths clears pendingCall before acting and calls stopLocationUpdates, so a call is
 * settled once and later callbacks find nothing to do.
 */
package com.garvovel.earthonline;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.List;

import location.LocationFix;
import location.LocationListener;
import location.LocationRequest;
import location.LocationService;
import location.PoiItem;

@CapacitorPlugin(
  name = "EarthLocation",
  permissions = {
    @Permission(
      alias = "location",
      strings = {
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
      }
    )
  }
)
public class EarthLocationPlugin extends Plugin implements LocationListener {
  // Timeouts are posted here, on the same main looper that location callbacks are delivered on.
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  private LocationService locationManager;
  private Runnable timeoutAction;
  // The call awaiting a position, or null when no request is in flight; settling code copies it to
  // a local and nulls the field first so no other path can settle it again.
  private PluginCall pendingCall;

  @PluginMethod
  public void getCurrentPosition(PluginCall call) {
    if (!PrivacyConsentStore.isAccepted(getContext())) {
      call.reject("请先同意隐私政策", "PRIVACY_CONSENT_REQUIRED");
      return;
    }

    if (!hasLocationPermission()) {
      // Consent is checked again in startLocationRequest once the permission prompt returns.
      requestPermissionForAlias("location", call, "locationPermissionCallback");
      return;
    }

    startLocationRequest(call);
  }

  @PermissionCallback
  public void locationPermissionCallback(PluginCall call) {
    if (!hasLocationPermission()) {
      call.reject("未获位置权限", "LOCATION_PERMISSION_DENIED");
      return;
    }

    startLocationRequest(call);
  }

  @Override
  protected void handleOnDestroy() {
    // A request still waiting when the plugin is torn down is rejected as cancelled rather than
    // left open.
    cancelPendingRequest("定位请求已取消", true);
  }

  @Override
  public void onLocationChanged(LocationFix location, int errorCode, String errorMessage) {
    PluginCall call = pendingCall;
    if (call == null) return;

    // Updates are requested as continuous, so the first callback ends the request and stops
    // further updates; any callback after that sees a null call and returns.
    pendingCall = null;
    stopLocationUpdates();

    // An error code of 0 with a non-null fix counts as success; anything else rejects, using the
    // service's message only when it has text.
    if (errorCode == 0 && location != null) {
      resolveLocation(call, location);
      return;
    }

    call.reject(
      errorMessage == null || errorMessage.isEmpty() ? "设备暂时无法提供精确位置" : errorMessage,
      "LOCATION_UNAVAILABLE"
    );
  }

  @Override
  public void onStatusUpdate(String provider, int status, String description) {
    // Status 5: the system location switch was turned off.
    if (status == 5 && pendingCall != null) {
      PluginCall call = pendingCall;
      pendingCall = null;
      stopLocationUpdates();
      call.reject("系统定位服务未开启", "LOCATION_DISABLED");
    }
  }

  private boolean hasLocationPermission() {
    Context context = getContext();
    // Either coarse or fine access is enough to proceed.
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
      == PackageManager.PERMISSION_GRANTED
      || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
      == PackageManager.PERMISSION_GRANTED;
  }

  private boolean locationServiceEnabled() {
    LocationManager systemManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    if (systemManager == null) return false;
    // Location counts as on when the GPS or the network provider is enabled; if the query throws,
    // it is reported as off.
    try {
      return systemManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        || systemManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch (Exception error) {
      return false;
    }
  }

  private void startLocationRequest(PluginCall call) {
    if (!PrivacyConsentStore.isAccepted(getContext())) {
      call.reject("请先同意隐私政策", "PRIVACY_CONSENT_REQUIRED");
      return;
    }

    // An earlier call still pending is rejected as cancelled, and its timeout and listener
    // removed, before this call takes over the listener.
    cancelPendingRequest("新的定位请求已开始", true);

    if (!locationServiceEnabled()) {
      call.reject("系统定位服务未开启", "LOCATION_DISABLED");
      return;
    }

    try {
      LocationService.updatePrivacy(true);
      locationManager = LocationService.getInstance(getContext().getApplicationContext());
      locationManager.setMode(1);

      LocationRequest request = LocationRequest.create()
        .setMode(4)
        .setNeedAddress(true)
        .setOnceLocation(false)
        .setInterval(10);

      // Set before updates start so a fix delivered for this request finds a call to settle;
      // cleared again if the service returns a non-zero start status.
      pendingCall = call;
      int status = locationManager.requestLocationUpdate(request, this, Looper.getMainLooper());
      if (status != 0) {
        pendingCall = null;
        call.reject("定位服务启动失败（" + status + "）", "LOCATION_UNAVAILABLE");
        return;
      }

      // The caller's timeout is floored at 4000 ms: a timeout of 2000 waits 4000, and with none
      // given the wait is 12000.
      long timeout = Math.max(4000, call.getInt("timeout", 12000));
      timeoutAction = () -> {
        PluginCall active = pendingCall;
        // Returns when the request was already settled by a fix, a status change or cancellation.
        if (active == null) return;
        pendingCall = null;
        stopLocationUpdates();
        active.reject("设备定位超时", "LOCATION_TIMEOUT");
      };
      mainHandler.postDelayed(timeoutAction, timeout);
    } catch (Exception error) {
      // Clears any partial setup, such as a listener or timeout already registered, before
      // rejecting with the cause.
      pendingCall = null;
      stopLocationUpdates();
      call.reject("定位服务暂时不可用", "LOCATION_UNAVAILABLE", error);
    }
  }

  private void resolveLocation(PluginCall call, LocationFix location) {
    JSObject coords = new JSObject();
    coords.put("latitude", location.getLatitude());
    coords.put("longitude", location.getLongitude());
    coords.put("accuracy", location.getAccuracy());

    JSObject position = new JSObject();
    position.put("coords", coords);
    position.put("timestamp", location.getTime());
    // The response states the coordinate system with the coordinates; blank text fields below are
    // sent as null.
    position.put("coordinateSystem", "gcj02");
    position.put("provider", location.getProvider());
    position.put("name", bestPlaceName(location));
    position.put("address", emptyToNull(location.getAddress()));
    position.put("city", emptyToNull(location.getCity()));
    position.put("district", emptyToNull(location.getDistrict()));
    call.resolve(position);
  }

  // Prefers the fix's own name, then the first POI's name; returns null when both are blank or
  // there are no POIs.
  private String bestPlaceName(LocationFix location) {
    String name = emptyToNull(location.getName());
    if (name != null) return name;

    List<PoiItem> pois = location.getPois();
    if (pois != null && !pois.isEmpty()) {
      return emptyToNull(pois.get(0).getName());
    }
    return null;
  }

  // Trims and maps blank text to null: " Park " gives "Park", and "   " gives null.
  private String emptyToNull(String value) {
    if (value == null) return null;
    String trimmed = value.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }

  private void stopLocationUpdates() {
    if (timeoutAction != null) {
      mainHandler.removeCallbacks(timeoutAction);
    }
    // locationManager is kept, so calling this again with nothing registered only repeats the
    // listener removal.
    timeoutAction = null;
    if (locationManager != null) {
      locationManager.removeLocationListener(this);
    }
  }

  private void cancelPendingRequest(String reason, boolean reject) {
    PluginCall call = pendingCall;
    pendingCall = null;
    stopLocationUpdates();
    // A call the bridge has already released is not rejected again.
    if (reject && call != null && !call.isReleased()) {
      call.reject(reason, "LOCATION_CANCELLED");
    }
  }
}

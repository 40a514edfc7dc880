/*
 * Stand-in for the location SDK's listener (no registry serves that SDK): the callbacks that
 * LocationService delivers on the looper given to requestLocationUpdate.
 */
package location;

public interface LocationListener {
  /** Each fix, with errorCode 0 and an empty message, or a non-zero code and what went wrong. */
  void onLocationChanged(LocationFix location, int errorCode, String errorMessage);

  /** Status 5: a provider the request uses was switched off. */
  void onStatusUpdate(String provider, int status, String description);
}

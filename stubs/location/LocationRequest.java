/*
 * Stand-in for the location SDK's request options (no registry serves that SDK). Mode 4 asks for
 * the place name and nearby places; need-address for address, city and district.
 */
package location;

public class LocationRequest {
  int mode;
  boolean needAddress;
  boolean onceLocation;
  long interval;

  public static LocationRequest create() {
    return new LocationRequest();
  }

  public LocationRequest setMode(int mode) {
    this.mode = mode;
    return this;
  }

  public LocationRequest setNeedAddress(boolean needAddress) {
    this.needAddress = needAddress;
    return this;
  }

  public LocationRequest setOnceLocation(boolean onceLocation) {
    this.onceLocation = onceLocation;
    return this;
  }

  /** Milliseconds between updates. */
  public LocationRequest setInterval(long interval) {
    this.interval = interval;
    return this;
  }
}

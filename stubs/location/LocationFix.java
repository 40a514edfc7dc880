/*
 * Stand-in for the location SDK's fix (no registry serves that SDK): an Android fix in the
 * service's coordinate system, with the place details that Android's Geocoder gave for it.
 */
package location;

import java.util.List;

public class LocationFix {
  double latitude;
  double longitude;
  float accuracy;
  long time;
  String provider;
  String name;
  String address;
  String city;
  String district;
  List<PoiItem> pois;

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public float getAccuracy() {
    return accuracy;
  }

  public long getTime() {
    return time;
  }

  public String getProvider() {
    return provider;
  }

  public String getName() {
    return name;
  }

  public String getAddress() {
    return address;
  }

  public String getCity() {
    return city;
  }

  public String getDistrict() {
    return district;
  }

  public List<PoiItem> getPois() {
    return pois;
  }
}

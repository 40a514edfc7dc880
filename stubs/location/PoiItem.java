/*
 * Stand-in for the location SDK's nearby place (no registry serves that SDK): one place that
 * Android's Geocoder names near a fix.
 */
package location;

public class PoiItem {
  private final String name;

  PoiItem(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}

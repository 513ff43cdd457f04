package com.norterix.qmote.model;

/**
 * Represents a geo-fence.
 */
public class GeoFence {
	
  private String name = null;
  private double longitude = 0;
  private double latitude = 0;
  private int navigationApp = 0;
	
  /**
   * Takes longitude before latitude.
   */
  public GeoFence(String name, double longitude, double latitude, int navigationApp) {
    this.name = name;
    this.longitude = longitude;
    this.latitude = latitude;
    this.navigationApp = navigationApp;
  }
	
  public String getName () {
	return name;
  }
	
  public double getLongitude() {
	return longitude;
  }
	
  public double getLatitude() {
	return latitude;
  }
	
  /**
   * Returns the int flag (0 Google Maps, otherwise Waze) widened to double.
   */
  public double getNavigationApp() {
	return navigationApp;
  }
}

/*
 * Immutable value saying whether the location service can be used, with shared constants for the
 * two plain cases.
 */
package de.fraunhofer.fokus.android.location;

import com.google.android.gms.common.api.ApiException;

public final class LocationServiceAvailability {
  public static final LocationServiceAvailability
      UNAVAILABLE = new LocationServiceAvailability(/* available */ false),
      AVAILABLE = new LocationServiceAvailability(/* available */ true);
  public final boolean available;
  public final ApiException exception;

  public LocationServiceAvailability(boolean available) {
    this.available = available;
    this.exception = null;
  }

  /**
   * Holds the failure behind an unavailable service, so available is always false here; the
   * boolean constructor instead leaves exception null.
   */
  public LocationServiceAvailability(ApiException exception) {
    this.available = false;
    this.exception = exception;
  }

  @Override
  public final String toString() {
    return "LocationServiceAvailability{" + "available=" + available + ", exception=" + exception +
        '}';
  }
}

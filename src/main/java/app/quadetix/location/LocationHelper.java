/*
 * Wraps LocationManager to hand back the cached GPS position without starting any updates. It
 * returns at once, but the fix it gives may be stale or missing.
 */
package app.quadetix.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the last location that the system saved. No new fix is requested.
 */
public class LocationHelper {
  private final Context context;

  private LocationHelper(Context context) {
    this.context = context;
  }

  public static LocationHelper from(Context context) {
    return new LocationHelper(context);
  }

  // The last known GPS fix, or null when there is none or location access is not granted.
  public Location getSavedLocation() {
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    try {
      // Only the GPS provider is asked, so a fix cached by another provider alone yields null.
      return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    } catch (SecurityException e) {
      return null;
    }
  }
}

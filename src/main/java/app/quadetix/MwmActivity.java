/*
 * Launches the app: on creation it asks the user for fine location access and then starts the
 * driver service.
 */
package app.quadetix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import app.quadetix.service.DriverLocationService;

/**
 * The launcher: asks for the location permission and starts DriverLocationService.
 */
public class MwmActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 0);
    // This runs right after the permission request, before any answer arrives.
    // startForegroundService obliges the service to show its notification soon after it starts.
    ContextCompat.startForegroundService(this, new Intent(this, DriverLocationService.class));
  }
}

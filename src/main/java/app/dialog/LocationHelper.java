/*
 * Gives the app a best-effort last known device location and a check of whether location is
 * switched on. initApiClient must run first: it builds and connects the Play services client and
 * fetches the system LocationManager, and both are kept in static fields that the other methods
 * read. getLastLocation prefers the fused provider when the client is connected and fine-location
 * permission is granted, and otherwise falls back to the LocationManager's best enabled provider;
 * either path can return null. While the client is not connected, requestLocationUpdate asks for
 * one fresh fix, which is only logged.
 */
package app.dialog;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import app.main.AppState;
import androidx.core.content.ContextCompat;
import util.StringUtils;

public class LocationHelper {
	/**
	 * Shared by provider selection and the single-update request; the static block at the end sets
	 * it to fine accuracy.
	 */
	private static final Criteria criteria = new Criteria();
	private static GoogleApiClient apiClient;
	private static LocationManager locationManager;

	public static boolean isLocationEnabled() {
		Context applicationContext = AppState.appContext;
		if (applicationContext == null) {
			return false;
		}
		ContentResolver contentResolver = applicationContext.getContentResolver();
		// From API 19 the location mode setting is read, and any mode other than off counts as
		// enabled; a missing setting is recorded and reported as disabled.
		if (Build.VERSION.SDK_INT >= 19) {
			try {
				return
						Settings.Secure.getInt(contentResolver, "location_mode") != Settings.Secure
								.LOCATION_MODE_OFF;
			} catch (Settings.SettingNotFoundException e) {
				AppState.recordException(e);
				return false;
			}
		} else {
			// Before API 19, location counts as on when the list of allowed providers is
			// non-empty.
			String locationProviders = Settings.Secure
					.getString(contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return StringUtils.isNotEmpty(locationProviders);
		}
	}

	@SuppressWarnings("MissingPermission")
	public static Location getLastLocation() {
		Location location = null;
		if (apiClient != null && apiClient.isConnected()) {
			if (ContextCompat.checkSelfPermission(AppState.appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
					PackageManager.PERMISSION_GRANTED) {
				location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
			}
		}
		// The fused result can be null even while connected, so the LocationManager is tried as
		// well.
		if (location == null) {
			location = getLastKnownLocation();
		}
		return location;
	}

	@SuppressWarnings("MissingPermission")
	private static Location getLastKnownLocation() {
		// Stays null until initApiClient has run with a context.
		if (locationManager == null) {
			return null;
		}
		Location location = null;
		// Passing true limits the choice to enabled providers; the result is null when none
		// matches.
		String provider = locationManager.getBestProvider(criteria, true);
		if (provider != null && ContextCompat.checkSelfPermission(AppState.appContext,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			location = locationManager.getLastKnownLocation(provider);
		}
		return location;
	}

	@SuppressWarnings("MissingPermission")
	public static void requestLocationUpdate() {
		// Skipped before initApiClient has run and while the fused client is connected.
		if (locationManager == null || (apiClient != null && apiClient.isConnected())) {
			return;
		}
		String provider = locationManager.getBestProvider(criteria, true);
		if (StringUtils.isNotEmpty(provider) &&
				ContextCompat.checkSelfPermission(AppState.appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED) {
			LocationListener locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					if (location != null) {
						AppState.logDebugMessage("LocationHelper",
								"Location updated: " + location.getLatitude() + " " + location.getLongitude() +
										" " + location.getAccuracy());
					}
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			// A null looper makes the callback arrive on the calling thread's looper.
			locationManager.requestSingleUpdate(criteria, locationListener, null);
		}
	}

	public static void initApiClient() {
		// Runs only once; after the client exists, later calls do nothing.
		if (apiClient == null && AppState.appContext != null) {
			apiClient = new GoogleApiClient.Builder(AppState.appContext)
					.addApi(LocationServices.API).build();
			// connect is asynchronous, so the client may not be connected yet and
			// requestLocationUpdate below can still go ahead.
			apiClient.connect();
			locationManager = (LocationManager) AppState.appContext.getSystemService(Context
					.LOCATION_SERVICE);
			requestLocationUpdate();
		}
	}

	static {
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
	}
}

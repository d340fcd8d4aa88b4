/*
 * Static helpers that report facts about the installed app and the device: identity values,
 * display density, a licence end date from manifest meta-data, location permission and switch
 * state, and network state. Several results are resolved once and kept in public static fields, so
 * later calls return the first value whatever context they pass. getDeviceId builds on
 * getPackageName, and both location permission checks share hasPermission. The remaining helpers
 * query the package manager or a system service on every call.
 */
package app.support;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityManager;

import androidx.core.content.ContextCompat;

import app.log.Log2;
import de.quadeza.telderio.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final public class DeviceInfo {
    public static String cachedString;
    public static String cachedValue;
    public static String appLabel;

    /**
     * Resolves the label from the application's labelRes on the first call only; synchronized so
     * concurrent first calls resolve it once.
     */
    public static synchronized String getAppLabel(Context context) {
        if (appLabel==null) {
            appLabel=context.getString(context.getApplicationInfo().labelRes);
        }
        return appLabel;
    }

    public static String deviceId;
    public static String testDeviceId;

    /**
     * The hashed id is computed on the first call and then cached, but this method is not
     * synchronized. Meta-data is re-read on every call, and a test id found there wins over the
     * hash. If SHA-1 is unavailable the hash stays null and the method returns null unless a test
     * id is set.
     */
    public static String getDeviceId(Context context) {
        if (deviceId == null) {
            String androidDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Fall back to the serial when there is no android id
            if (androidDeviceId == null) {
                androidDeviceId = Build.SERIAL;
            }

            // The device id is a SHA-1 hash of package name, contributor string and android id
            try {
                // An empty contributor string throws here, before any hashing, so a misconfigured
                // app fails on the first id request.
                String salt = context.getString(R.string.device_id_contributor);

                if (salt.isEmpty()) {
                    throw new RuntimeException("Apps need to specify the string resource \"device_id_contributor\" as a unique string that does not change over the apps life time.");
                }

                Log2.root.debug("getDeviceId: creating device id from : " + androidDeviceId + ", " + getPackageName(context) + ", " + salt);

                // The update order is part of the id: package name, then contributor, then android
                // id, all as default-charset bytes. Changing the order or any input changes every
                // device's id.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");

                messageDigest.update(getPackageName(context).getBytes());

                messageDigest.update(salt.getBytes());

                messageDigest.update(androidDeviceId.getBytes());

                byte[] digest = messageDigest.digest();
                StringBuilder sb = new StringBuilder();
                for (byte b : digest) {
                    // Masking with 0xff keeps each byte to two hex digits: byte -1 becomes 255 and
                    // prints as ff, not ffffffff. SHA-1's 20 bytes give a 40-character id.
                    sb.append(String.format("%02x", b & 0xff));
                }
                deviceId=sb.toString();

                Log2.root.debug("getDeviceId: device id : %s", deviceId);
            } catch (NoSuchAlgorithmException ex) {
                // ignore
            }
        }

        // A test device id from the manifest meta data takes precedence
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // With no meta-data bundle, testDeviceId keeps whatever value an earlier call stored.
            if (metaData != null) {
                testDeviceId = metaData.getString("de.fraunhofer.fokus.android.test_device_id");
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("TestDeviceId", e);
        }

        return testDeviceId == null ? deviceId : testDeviceId;
    }

    public static String packageName;
    public static synchronized String getPackageName(Context context) {
        if (packageName==null) {
            packageName=context.getApplicationInfo().packageName;
        }
        return packageName;
    }

    /**
     * Returns the nominal density in dots per inch, not the physical screen dpi: a density of 2.0
     * gives 160 × 2.0 = 320.
     */
    public static float getDpi(Context context) {

        Log2.root.debug("getDisplayDensity( " + context + " )");

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        Log2.root.debug("metrics: %s", metrics);

        // One density-independent pixel is one pixel on a 160 dpi screen
        float px = 160 * (metrics.density);
        return px;
    }

    /**
     * Returns null when there is no meta-data bundle or no end-date entry. A value that does not
     * match the pattern throws a RuntimeException rather than returning null.
     */
    public static Date getLicenceEndTime(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                String validTo = metaData.getString("de.fraunhofer.fokus.android.valid_to");
                if (validTo != null) {
                    // The trailing Z is matched as a literal character, so a value such as
                    // 2030-01-31T12:00:00Z must carry it exactly.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                    return format.parse(validTo);
                }
            }
		} catch (PackageManager.NameNotFoundException | ParseException e) {
			throw new RuntimeException("getEndOfLicenceTime", e);
        }
        return null;
    }

    /**
     * -1 marks "not yet loaded"; any negative value makes getVersionCode query the package manager
     * again.
     */
    public static int versionCode=-1;
    public static synchronized int getVersionCode(Context context) {
        if (versionCode<0) {
            try {
                String packageName = context.getPackageName();
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException ex) {
                throw new RuntimeException(ex);
            }
        }
        return versionCode;
    }

    public static AccessibilityManager accessibilityManager;

    // Is the given permission granted to the app?
    private static boolean hasPermission(Context context, String name) {
        return ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True needs coarse or fine location and, from API 29 on, background location too. On API 30
     * with fine granted but background denied the result is false; on API 28 with only coarse
     * granted it is true.
     */
    public static boolean hasLocationPermissions(Context context) {
        int sdkInt = Build.VERSION.SDK_INT;

        boolean coarse = hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean fine = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        // Background location only exists as a separate permission from API 29 on
        boolean background = sdkInt >= 29 ? hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) : true;

        return (coarse == true || fine == true) && (background == true);
    }

    /**
     * Counts a network that is still connecting as available, and returns false when the
     * connectivity service is missing.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = null;

        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Stricter than isNetworkAvailable for an active network, which must be fully connected, but
     * opposite to it when the connectivity service is missing.
     */
    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            Log2.root.debug("network info %s", networkInfo);
            return (networkInfo != null && networkInfo.isConnected());
        }
        else {
            // no connectivity service: treat as connected
            return true;
        }
    }

    /**
     * Returns true when either coarse or fine location is granted; unlike hasLocationPermissions
     * it never checks background location.
     */
    public static boolean hasCoarseAndFineLocation(Context context) {
        boolean hasCoarse = hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean hasFine = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        return hasCoarse == true || hasFine == true;
    }

    // Is Location / GPS Enabled on The Device?
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean locationEnabled = false;
        if (locationManager != null) {
            // From API 28 the single location switch is read; older releases count location as
            // enabled if either the GPS or the network provider is on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                locationEnabled = locationManager.isLocationEnabled();
			} else {
                locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}
        }

        return locationEnabled;
    }
}

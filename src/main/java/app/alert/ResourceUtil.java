/*
 * Static helpers that look up this app's resources by type and name, read a bundled asset into a
 * string, and read the app's version name. appPackageName is a shared cache that
 * NotificationHelper fills on first use.
 */
package app.alert;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.log.Log2;
import app.io.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceUtil {

    public static String appPackageName;

    public static int getColor2(final Context context, final int resId)
    {
        // Uses the theme-less Resources.getColor(int), so no theme attributes are applied.
        return context.getResources().getColor(resId);
    }

    public static int getImageResourceId(final Context context, final String name)
    {
        Log2.root.debug("getImageResourceByName( %s )", name);
        return getResourceId(context, "drawable", name);
    }

    public static int getResourceId(final Context context, final String defType, final String name)
    {
        // getIdentifier searches this context's package and returns 0 when no resource of that
        // type and name exists, for example ("raw", "missing").
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    public static String getStringResourceByName2(final Context context, final String name)
    {
        Log2.root.debug("getStringResourceByName( %s )", name);

        // An unknown name gives id 0, which names no string: null then.
        final int resId = getResourceId(context, "string", name);
        final String resVal = resId == 0 ? null : context.getString(resId);
        return resVal;
    }

    public static String readAssetAsString(final Context androidContext, final String filename) throws IOException
    {
        // The whole asset is buffered in memory, and the input is closed in finally even when
        // copying throws.
        final InputStream is = androidContext.getAssets().open(filename);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            StreamUtil.copy(is, baos);
        } finally {
            is.close();
        }
        // The bytes are decoded with the platform default charset.
        return baos.toString();
    }

    public static String getVersionName(final Context androidContext)
    {
        String version;

        try {
            PackageInfo packageInfo =
                androidContext.getPackageManager().getPackageInfo(androidContext.getPackageName(), 0);
            // versionName itself may be null; only a missing package yields the empty string.
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log2.root.errorWithException(e, "could not read version name");
            version = "";
        }
        return version;
    }
}

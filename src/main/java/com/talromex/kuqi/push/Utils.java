/*
 * Static helpers; getMetaValue looks up one string in the application's manifest meta-data.
 */
package com.talromex.kuqi.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Utils {

    private Utils() {
    }

    /**
     * The value of the manifest's application meta-data named key, or null.
     */
    public static String getMetaValue(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle gives null, and so does a key with no string value.
            return ai.metaData == null ? null : ai.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package is not found, the result is null, as for a missing key.
            return null;
        }
    }
}

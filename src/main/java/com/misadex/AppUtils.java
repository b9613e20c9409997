package com.misadex;

import android.content.Context;
import android.content.res.Resources;

/** The application's label. */
public final class AppUtils {

    private AppUtils() {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label text; without a usable id, the label the package manager shows. */
    public static String getAppName(Context context, int appNameId) {
        if (appNameId > 0) {
            try {
                return context.getString(appNameId);
            } catch (Resources.NotFoundException e) {
                // Falls back to the package manager's label.
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

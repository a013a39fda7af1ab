package com.android.audiopatch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PackageUtils {
    /**
     * Opens the system's uninstall screen for the package. The context may not be an activity, so
     * the screen starts in a task of its own.
     */
    public static void uninstall(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

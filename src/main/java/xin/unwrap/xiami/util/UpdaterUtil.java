/*
 * Checks whether the system downloads provider package is enabled. When it is not, opens that
 * package's app details screen so the user can turn it on.
 */
package xin.unwrap.xiami.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/** The system download manager, which downloadApk needs enabled. */
public class UpdaterUtil {
    private static final String DOWNLOADS = "com.android.providers.downloads";

    public static boolean checkDownloadState(Context context) {
        // Throws IllegalArgumentException if the package is not installed, instead of returning a
        // state.
        int state = context.getPackageManager().getApplicationEnabledSetting(DOWNLOADS);
        // Only the three disabled states count as off; DEFAULT and ENABLED both give true.
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
    }

    /** Opens the download manager's settings screen; an application context needs a new task. */
    public static void showDownloadSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + DOWNLOADS));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

package unnamed;

import android.os.Build;

/**
 * Static checks of the API level of the running platform.
 */
public class BuildVersion {
    // notification channels exist from Oreo (API 26) on
    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}

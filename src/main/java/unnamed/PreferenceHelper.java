package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player's settings in the default SharedPreferences.
 */
public class PreferenceHelper {
    public static final String KEY_PLAYER_ACTIVE = "player_active";
    public static final String KEY_SLEEP_TIMER_MINUTES = "sleep_timer_minutes";

    // true while a main activity is open
    public static boolean isPlayerActive(Context context) {
        // False when the key was never written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PLAYER_ACTIVE, false);
    }

    public static void setPlayerActive(Context context, boolean active) {
        // apply writes to disk in the background. A read right after it already sees the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_PLAYER_ACTIVE, active).apply();
    }

    // 0 when no sleep timer is set
    public static int getSleepTimerMinutes(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_SLEEP_TIMER_MINUTES, 0);
    }
}

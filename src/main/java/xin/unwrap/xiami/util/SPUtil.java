/*
 * Reads and writes strings in a private preferences file opened from UnityPlayer.currentActivity
 * on every call.
 */
package xin.unwrap.xiami.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

/** The app's shared preferences, reached through Unity's current activity. */
public class SPUtil {
    private static SharedPreferences preferences() {
        return UnityPlayer.currentActivity.getSharedPreferences("xiami", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply writes to disk in the background, but getString sees the new value at once.
        preferences().edit().putString(key, value).apply();
    }
}

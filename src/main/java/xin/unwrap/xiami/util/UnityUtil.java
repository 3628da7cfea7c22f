package xin.unwrap.xiami.util;

import com.unity3d.player.UnityPlayer;

public class UnityUtil {
    /** The Unity GameObject that receives this plug-in's callbacks. */
    public static final String GAME_OBJECT = "MiGameSdk";

    public static void SendMessage2Unity(String method, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message);
    }
}

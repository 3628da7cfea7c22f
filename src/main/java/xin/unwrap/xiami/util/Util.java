package xin.unwrap.xiami.util;

import xin.unwrap.xiami.share.ShareUtil;
import xin.unwrap.xiami.speech.SpeechManager;

public class Util {
    /** Lets the process-wide helpers drop the activity, so a destroyed one is not kept. */
    public static void release() {
        SpeechManager.instance().setContent(null);
        ShareUtil.instance().setContent(null);
    }
}

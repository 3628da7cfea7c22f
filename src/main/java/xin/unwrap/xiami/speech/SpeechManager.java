/*
 * Keeps one process-wide instance holding an activity reference, which setContent sets, or clears
 * when given null.
 */
package xin.unwrap.xiami.speech;

import android.app.Activity;

public class SpeechManager {
    private static final SpeechManager INSTANCE = new SpeechManager();
    private Activity content;

    public static SpeechManager instance() {
        return INSTANCE;
    }

    public void setContent(Activity content) {
        this.content = content;
    }
}

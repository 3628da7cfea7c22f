/*
 * Keeps one process-wide instance holding an activity reference, which setContent sets or clears
 * with null.
 */
package xin.unwrap.xiami.share;

import android.app.Activity;

public class ShareUtil {
    private static final ShareUtil INSTANCE = new ShareUtil();
    private Activity content;

    public static ShareUtil instance() {
        return INSTANCE;
    }

    public void setContent(Activity content) {
        this.content = content;
    }
}

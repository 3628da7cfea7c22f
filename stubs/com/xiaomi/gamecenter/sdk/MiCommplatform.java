/*
 * Stand-in for the Xiaomi game center SDK's entry point, a sign-in and billing service that this
 * project can't have. Each call answers its listener at once: login fails (-102), pay is never
 * paid (-18003) and exit confirms (10001). Tests may put a subclass of their own in its place.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class MiCommplatform {
    private static final String TAG = "MiCommplatform";
    protected static MiCommplatform instance = new MiCommplatform();

    protected MiCommplatform() {
    }

    public static MiCommplatform getInstance() {
        return instance;
    }

    public void onMainActivityCreate(Activity activity) {
        Log.i(TAG, "onMainActivityCreate " + activity);
    }

    public void onMainActivityDestory() {
        Log.i(TAG, "onMainActivityDestory");
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        listener.finishLoginProcess(-102, null);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(10001);
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        Log.i(TAG, "miUniPay " + buyInfo.getCpOrderId() + " " + buyInfo.getAmount());
        listener.finishPayProcess(-18003);
    }
}

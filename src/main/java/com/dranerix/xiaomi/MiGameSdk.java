/*
 * Bridges the Xiaomi game center SDK to Unity. login, exit and pay each start an SDK call on
 * Unity's current activity and hand it an anonymous listener. The login and pay listeners turn the
 * SDK's integer result codes into string messages sent through UnityUtil.SendMessage2Unity, so
 * Unity learns results only through the callbacks onLoginSuccess, onLoginFail, onPaySuccess and
 * onPayFail. The class holds no fields, so its methods share no state and need no calling order,
 * and none of them returns a result to its caller.
 */
package com.dranerix.xiaomi;

import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.json.JSONObject;

import xin.unwrap.xiami.util.UnityUtil;

public class MiGameSdk {
    // 登录
    public void login() {
        // The outcome reaches Unity only from finishLoginProcess; login() itself returns nothing.
        MiCommplatform.getInstance().miLogin(UnityPlayer.currentActivity,
                new OnLoginProcessListener() {
                    /**
                     * @param code 状态码
                     * @param accountInfo 登录成功时通过getUid()和getSessionId()获取用户的Uid和session
                     */
                    @Override
                    public void finishLoginProcess(int code,
                                                   MiAccountInfo accountInfo) {
                        // Code -102 and any unlisted code send the same failure text with the code
                        // appended, e.g. code -5 sends 登录失败(error:-5), while -12 sends a fixed
                        // cancel text without the code.
                        switch (code) {
                            case 0:
                                // 登录成功
                                try {
                                    // The uid and session are packed into one JSON string such as
                                    // {"uid":"123","session":"abc"}, which the Unity side must
                                    // parse; if building or sending it throws, the error is only
                                    // printed and Unity receives no login message at all.
                                    String uid = accountInfo.getUid();
                                    String session = accountInfo.getSessionId();
                                    JSONObject object = new JSONObject();
                                    object.put("uid", uid);
                                    object.put("session", session);
                                    UnityUtil.SendMessage2Unity("onLoginSuccess",
                                            object.toString());
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                break;
                            case -102:
                                // 登录失败
                                UnityUtil.SendMessage2Unity("onLoginFail",
                                        "登录失败(error:" + code + ")");
                                break;
                            // No message is sent for -18006, so Unity gets no login callback for
                            // this code.
                            case -18006:
                                // 正在登录
                                break;
                            case -12:
                                // 取消登录
                                UnityUtil.SendMessage2Unity("onLoginFail",
                                        "取消登录");
                                break;
                            default:
                                // 登录失败
                                UnityUtil.SendMessage2Unity("onLoginFail",
                                        "登录失败(error:" + code + ")");
                                break;
                        }
                    }
                });
    }

    // 退出
    public void exit() {
        MiCommplatform.getInstance().miAppExit(UnityPlayer.currentActivity,
                new OnExitListner() {
                    @Override
                    public void onExit(int code) {
                        // Only result 10001 ends the process by killing its own pid; any other
                        // code returns with no action and the game keeps running.
                        if (code == 10001) {
                            android.os.Process
                                    .killProcess(android.os.Process.myPid());
                        }
                    }
                });
    }

    // 支付
    public void pay(String cpOrderId, int amount) {
        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setCpOrderId(cpOrderId);
        // Every order carries the same literal cpUserInfo text; only the order id and amount vary
        // per call.
        miBuyInfo.setCpUserInfo("cpUserInfo");
        miBuyInfo.setAmount(amount);
        MiCommplatform.getInstance().miUniPay(UnityPlayer.currentActivity,
                miBuyInfo,
                new OnPayProcessListener() {
                    @Override
                    public void finishPayProcess(int code) {
                        // Only code 0 sends onPaySuccess; every other code, unlisted ones
                        // included, sends onPayFail, and all but -18006 append the code in
                        // parentheses, e.g. -18003 sends 支付取消(-18003).
                        switch (code) {
                            case 0:
                                UnityUtil.SendMessage2Unity("onPaySuccess",
                                        "支付成功");
                                // 支付成功
                                break;
                            case -18004:
                                // 支付取消
                                UnityUtil.SendMessage2Unity(
                                        "onPayFail",
                                        "支付取消("+code+")");
                                break;
                            case -18006:
                                // 支付正在进行中
                                UnityUtil.SendMessage2Unity(
                                        "onPayFail",
                                        "支付正在进行中...");
                                break;
                            case -18003:
                                // 支付取消
                                UnityUtil.SendMessage2Unity(
                                        "onPayFail",
                                        "支付取消("+code+")");
                                break;
                            default:
                                // 支付取消
                                UnityUtil.SendMessage2Unity(
                                        "onPayFail",
                                        "支付取消("+code+")");
                                break;
                        }
                    }
                });
    }
}

/*
 * Tests MiGameSdk's login, pay and exit against a MiCommplatform subclass that answers each call
 * with a code the test sets. Results are read back as Unity messages, which UnityPlayer writes to
 * the log under its own tag. Exit is judged by whether Robolectric saw the process killed. Each
 * test gets a fresh activity and a fresh scripted singleton, and tearDown puts the previous
 * singleton back so other tests see the default one.
 */
package com.dranerix.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Process;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiGameSdkTest {
    /** Test-only SDK that answers each call with the code and account that a test sets. */
    private static class ScriptedSdk extends MiCommplatform {
        /**
         * The code each listener is answered with; sent sets it before every call.
         */
        int code;
        MiAccountInfo account;
        /**
         * The last order miUniPay received, kept so tests can inspect what pay built.
         */
        MiBuyInfo order;

        ScriptedSdk() {
            // Assigning the protected static field makes MiCommplatform.getInstance return this
            // object until tearDown restores it.
            instance = this;
        }

        @Override
        public void miLogin(Activity activity, OnLoginProcessListener listener) {
            listener.finishLoginProcess(code, account);
        }

        @Override
        public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
            order = buyInfo;
            listener.finishPayProcess(code);
        }

        @Override
        public void miAppExit(Activity activity, OnExitListner listener) {
            listener.onExit(code);
        }
    }

    /**
     * Field initialisers run before setUp replaces the singleton, so this captures the one
     * tearDown must restore.
     */
    private final MiCommplatform original = MiCommplatform.getInstance();
    private final MiGameSdk gameSdk = new MiGameSdk();
    private ScriptedSdk sdk;

    @Before
    public void setUp() {
        // Gives the code under test a live activity before each test.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        sdk = new ScriptedSdk();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(MiCommplatform.class, "instance", original);
    }

    /** The messages that reached Unity's MiGameSdk GameObject for each code, as "method text". */
    private List<String> sent(Runnable call, int... codes) {
        List<String> messages = new ArrayList<>();
        for (int code : codes) {
            // Clearing the log for each code keeps messages in the order the codes were given, one
            // batch per code.
            ShadowLog.clear();
            sdk.code = code;
            call.run();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
                // Stripping the prefix leaves "method message", for example "onLoginSuccess"
                // followed by the account JSON.
                messages.add(item.msg.replace("UnitySendMessage MiGameSdk ", ""));
            }
        }
        return messages;
    }

    @Test
    public void loginSendsTheAccountOrWhyItFailed() throws Exception {
        sdk.account = new MiAccountInfo("123", "abc");
        String success = sent(gameSdk::login, 0).get(0);
        assertTrue(success.startsWith("onLoginSuccess "));
        JSONObject account = new JSONObject(success.substring("onLoginSuccess ".length()));
        assertEquals("123", account.getString("uid"));
        assertEquals("abc", account.getString("session"));

        // Four codes but three expected messages: the test expects -18006 to send nothing, -12 to
        // get its own fixed text, and -102 and -5 to carry their number.
        assertEquals(List.of("onLoginFail 取消登录", "onLoginFail 登录失败(error:-102)",
                        "onLoginFail 登录失败(error:-5)"),
                sent(gameSdk::login, -12, -18006, -102, -5));
    }

    @Test
    public void payHandsTheOrderOnAndSendsTheResult() {
        // The order handed to the platform must carry the id and amount given to pay, plus the
        // fixed cpUserInfo checked below.
        assertEquals(List.of("onPaySuccess 支付成功"), sent(() -> gameSdk.pay("order-1", 600), 0));
        assertEquals("order-1", sdk.order.getCpOrderId());
        assertEquals(600, sdk.order.getAmount());
        assertEquals("cpUserInfo", sdk.order.getCpUserInfo());

        // Here every code yields a message: -18006 gets its own text and the other three repeat
        // their code.
        assertEquals(List.of("onPayFail 支付正在进行中...", "onPayFail 支付取消(-18003)",
                        "onPayFail 支付取消(-18004)", "onPayFail 支付取消(-7)"),
                sent(() -> gameSdk.pay("order-2", 1), -18006, -18003, -18004, -7));
    }

    @Test
    public void exitKillsTheProcessOnlyWhenConfirmed() {
        // Code -1 must leave the process alive, while 10001 is the code the test expects to kill
        // it.
        sdk.code = -1;
        gameSdk.exit();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        sdk.code = 10001;
        gameSdk.exit();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}

/*
 * Drives UnityPlayerActivity through start-up, lifecycle, input and destroy, and through
 * downloadApk's paths: a disabled downloads provider, a Wi-Fi download with progress and install,
 * failed and paused downloads, and the dialog shown off Wi-Fi. setUp resets shared state, installs
 * the downloads provider package and reports Wi-Fi. Each test then calls start. Calls into Unity
 * and the platform SDK are checked in the log by tag, and helper singletons through their content
 * field. Downloads are checked through Robolectric's DownloadManager shadow, whose request state
 * setDownload changes before the service's next poll.
 */
package com.dranerix.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

import xin.unwrap.xiami.share.ShareUtil;
import xin.unwrap.xiami.speech.SpeechManager;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    private static final String DOWNLOADS = "com.android.providers.downloads";
    private static final String URL = "https://example.com/game.apk";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;

    @Before
    public void setUp() {
        // The flag is static, so without this reset a value left by an earlier test would carry
        // into this one.
        ReflectionHelpers.setStaticField(UnityPlayerActivity.class, "isDownloading", false);
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = DOWNLOADS;
        // Without this package, reading the downloads provider's enabled setting would throw
        // instead of returning a state.
        shadowOf(app.getPackageManager()).installPackage(downloads);
        // Every test starts on Wi-Fi; tests that need mobile switch after start.
        setWifi(true);
    }

    private void start() {
        // setup runs create, start, postCreate, resume and visible in order.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    private void setWifi(boolean wifi) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Only the network type matters to the Wi-Fi check, so the network is always reported
        // connected.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    private static String logs(String tag) {
        StringBuilder messages = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.append(item.msg).append('\n');
        }
        return messages.toString();
    }

    /**
     * Reads the private content field of ShareUtil or SpeechManager, neither of which has a
     * getter.
     */
    private static Object content(Object helper) {
        return ReflectionHelpers.getField(helper, "content");
    }

    private ShadowDownloadManager downloads() {
        return shadowOf(app.getSystemService(DownloadManager.class));
    }

    /** Sets the latest download's state and lets the service's next check run. */
    private void setDownload(int status, long bytes, long total) {
        // Takes the last request, which is the one the latest downloadApk enqueued.
        ShadowDownloadManager.ShadowRequest request =
                shadowOf(downloads().getRequest(downloads().getRequestCount() - 1));
        request.setStatus(status);
        request.setBytesSoFar(bytes);
        request.setTotalSize(total);
        // Advancing 500 ms reaches the next checkDownload, which DownloadService posts every
        // POLL_MILLIS. The first check already ran when the test idled the looper after
        // downloadApk.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void startShowsUnityAndDeletesTheOldApk() throws Exception {
        File old = new File(app.getFilesDir(), "old.apk");
        assertTrue(old.createNewFile());
        // commit writes synchronously, so the path is stored before start runs.
        app.getSharedPreferences("xiami", Context.MODE_PRIVATE).edit()
                .putString("download.path", old.getPath()).commit();
        start();

        ViewGroup root = activity.findViewById(android.R.id.content);
        // The Unity view must be the content view's first child and hold focus, which UnityPlayer
        // allows by making itself focusable in touch mode.
        assertSame(activity.mUnityPlayer, root.getChildAt(0));
        assertTrue(activity.mUnityPlayer.hasFocus());
        assertTrue(logs("MiCommplatform").contains("onMainActivityCreate"));
        assertEquals("BUGLY_APP_ID", CrashReport.getAppID());
        assertSame(activity, content(SpeechManager.instance()));
        assertSame(activity, content(ShareUtil.instance()));
        // The file named under download.path must be gone after start.
        assertFalse(old.exists());
    }

    @Test
    public void lifecycleAndInputReachUnityAndDestroyQuits() {
        start();
        // Drops the start-up calls so the checks below see only the events sent here.
        ShadowLog.clear();
        controller.pause().resume().configurationChange(new Configuration());
        controller.windowFocusChanged(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // This constructor builds an ACTION_MULTIPLE event carrying the characters "abc".
        activity.dispatchKeyEvent(new KeyEvent(0, "abc", 0, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0);
        // Hover events are generic motion events, and they need a pointer source such as a mouse.
        hover.setSource(InputDevice.SOURCE_MOUSE);
        activity.dispatchGenericMotionEvent(hover);

        String unity = logs("UnityPlayer");
        // Each string is a fragment of a UnityPlayer log line; the event fragments come from the
        // toString output of KeyEvent and MotionEvent.
        for (String call : new String[] {"pause", "resume", "configurationChanged",
                "windowFocusChanged false", "KeyEvent { action=ACTION_DOWN", "ACTION_UP",
                "ACTION_MULTIPLE", "MotionEvent { action=ACTION_DOWN", "ACTION_HOVER_MOVE"}) {
            assertTrue(call, unity.contains(call));
        }

        // Destroy must quit Unity, clear the activity from both helper singletons and tell the SDK
        // the main activity is gone.
        controller.pause().stop().destroy();
        assertTrue(logs("UnityPlayer").contains("quit"));
        assertNull(content(SpeechManager.instance()));
        assertNull(content(ShareUtil.instance()));
        assertTrue(logs("MiCommplatform").contains("onMainActivityDestory"));
    }

    @Test
    public void testJavaCrashThrowsBuglysTestCrash() {
        start();
        assertThrows(RuntimeException.class, activity::testJavaCrash);
    }

    @Test
    public void disabledDownloadManagerOpensItsSettings() {
        start();
        app.getPackageManager().setApplicationEnabledSetting(DOWNLOADS,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        activity.downloadApk(URL, "10MB");

        // The test expects the provider's app details screen to open, progress to read -100 and no
        // request to be enqueued.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + DOWNLOADS, settings.getDataString());
        assertEquals(-100, activity.getDownloadProgress());
        assertEquals(0, downloads().getRequestCount());

        app.getPackageManager().setApplicationEnabledSetting(DOWNLOADS,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        // Once the provider is re-enabled, the same call must enqueue one request after the main
        // looper runs its queued work.
        activity.downloadApk(URL, "10MB");
        ShadowLooper.idleMainLooper();
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void wifiDownloadReportsProgressThenInstalls() {
        start();
        activity.downloadApk(URL, "10MB");
        ShadowLooper.idleMainLooper();
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals(URL, request.getUri().toString());
        // The path stored under download.path must match the request's destination.
        assertEquals(request.getDestination().getPath(), app.getSharedPreferences("xiami",
                Context.MODE_PRIVATE).getString("download.path", null));
        // A second call while the first download is running must not enqueue another request.
        activity.downloadApk("https://example.com/other.apk", "1MB");
        ShadowLooper.idleMainLooper();
        assertEquals(1, downloads().getRequestCount());

        // DownloadService reports 42 / 100 = 0.42, and the test expects getDownloadProgress to
        // return 42.
        setDownload(DownloadManager.STATUS_RUNNING, 42, 100);
        assertEquals(42, activity.getDownloadProgress());

        // Success must read as 100, leave no bound connection and start the installer with the APK
        // MIME type and the downloaded file's URI.
        setDownload(DownloadManager.STATUS_SUCCESSFUL, 100, 100);
        assertEquals(100, activity.getDownloadProgress());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(app.getSystemService(DownloadManager.class).getUriForDownloadedFile(0),
                installer.getData());

        // After success a new call enqueues a second request, so the finished download no longer
        // counts as running.
        activity.downloadApk(URL, "10MB");
        ShadowLooper.idleMainLooper();
        assertEquals(2, downloads().getRequestCount());
    }

    @Test
    public void failedAndPausedDownloadsEnd() {
        start();
        activity.downloadApk(URL, "10MB");
        ShadowLooper.idleMainLooper();
        // The service sends -2 for failure and -3 for pause; the test expects the activity to show
        // them as -200 and -300.
        setDownload(DownloadManager.STATUS_FAILED, 0, 100);
        assertEquals(-200, activity.getDownloadProgress());

        activity.downloadApk(URL, "10MB");
        ShadowLooper.idleMainLooper();
        setDownload(DownloadManager.STATUS_PAUSED, 10, 100);
        assertEquals(-300, activity.getDownloadProgress());
    }

    @Test
    public void offWifiDownloadAsksFirst() {
        start();
        // Switching to mobile after start makes downloadApk ask before downloading.
        setWifi(false);
        activity.downloadApk(URL, "10MB");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog message must include the size argument.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("10MB"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Declining must set progress to -1 and enqueue nothing.
        assertEquals(-1, activity.getDownloadProgress());
        assertEquals(0, downloads().getRequestCount());

        activity.downloadApk(URL, "10MB");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting must enqueue the download with the given URL.
        ShadowLooper.idleMainLooper();
        assertEquals(URL, shadowOf(downloads().getRequest(0)).getUri().toString());
    }

    @Test
    public void isWifiFollowsTheActiveNetwork() {
        start();
        // isWifi must follow whichever network setWifi last made active.
        assertTrue(activity.isWifi());
        setWifi(false);
        assertFalse(activity.isWifi());
    }
}

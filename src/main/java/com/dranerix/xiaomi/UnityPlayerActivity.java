/*
 * Hosts the Unity player as the content view and forwards lifecycle, focus, configuration, key,
 * touch and generic motion events to it, while also calling the Xiaomi SDK's main-activity hooks,
 * starting Bugly crash reporting and handing this activity to the speech and share helpers. It
 * also runs an APK update download: downloadApk checks the system download setting and the
 * network, may ask the user through a dialog, then binds DownloadService, whose progress listener
 * writes the progress field that getDownloadProgress returns to a polling caller. The static
 * isDownloading flag blocks overlapping downloads, and isBindService makes the listener ignore
 * callbacks after unbinding. On creation any APK left at the path saved under download.path is
 * deleted.
 */
package com.dranerix.xiaomi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import java.io.File;

import xin.unwrap.xiami.service.DownloadService;
import xin.unwrap.xiami.share.ShareUtil;
import xin.unwrap.xiami.speech.SpeechManager;
import xin.unwrap.xiami.util.LogUtil;
import xin.unwrap.xiami.util.NetUtil;
import xin.unwrap.xiami.util.SPUtil;
import xin.unwrap.xiami.util.UpdaterUtil;
import xin.unwrap.xiami.util.Util;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;
    /**
     * True after bindService reports success for the current download; the progress listener acts
     * only while it is true.
     */
    private boolean isBindService;
    /**
     * Percent 0 to 100 while downloading (100 once it succeeds), or a negative marker: -100 when
     * the download setting is off, -1 when the user cancels the dialog, and the service's failure
     * and pause codes scaled by 100.
     */
    private int progress = 0;
    /**
     * Static, so it is shared by every instance of this activity in the process; while true,
     * downloadApk does nothing.
     */
    private static boolean isDownloading = false;
    private String apkUrl;
    private String session;

    private ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {//绑定服务成功的回调

            DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
            DownloadService ds = binder.getService();//获取下载服务
            ds.setOnProgressListener(new DownloadService.OnProgressListener() {
                @Override
                public void onProgress(float fraction) {//fraction表示下载进度(0~1)或回调状态(-1,-2,-3)
                    if (isBindService) {
                        // Success -1 stores 100; failure -2 stores -200 and pause -3 stores
                        // -300, while a fraction of 0.42 stores 42.
                        progress = fraction == -1 ? 100 : (int) (fraction * 100);//保存进度
                        if (fraction == -1) {
                            LogUtil.log("download_success");
                            //下载成功
                            unbindService(conn);//注销服务
                            isBindService = false;
                            isDownloading = false;
                        } else if (fraction == -2) {
                            LogUtil.log("download_fail");
                            //下载出错
                            unbindService(conn);
                            isBindService = false;
                            isDownloading = false;
                        } else if (fraction == -3) {
                            LogUtil.log("download paused.");
                            //下载暂停
                            unbindService(conn);
                            isBindService = false;
                            isDownloading = false;
                        }
                    }
                }
            });

        }

        public void onServiceDisconnected(ComponentName name) {//服务断开的回调
            //暂无操作
        }
    };


    public boolean isWifi() {
        return NetUtil.isWifi(getApplicationContext());
    }

    protected void onCreate(Bundle bundle) {
        // Window features must be requested before any content view is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(bundle);

        // The Xiaomi SDK learns of the main activity before the Unity view is built; onDestroy
        // releases it last.
        MiCommplatform.getInstance().onMainActivityCreate(this);
        setContentView(android.R.layout.activity_list_item);
        getWindow().setFormat(PixelFormat.RGBX_8888);

        mUnityPlayer = new UnityPlayer(this);
        // The UnityPlayer replaces the earlier content view and takes focus so key events reach
        // it.
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // 腾讯Bugly统计平台 初始化
        CrashReport.initCrashReport(getApplicationContext(), "BUGLY_APP_ID", false);

        SpeechManager.instance().setContent(this);
        ShareUtil.instance().setContent(this);

        removeOldApk();


    }

    /**
     * apkSize is only shown in the dialog text and the log, never checked; the flag is set first
     * and cleared on the disabled-setting and cancel paths.
     */
    public void downloadApk(String strApkUrl, String apkSize) {
        if (!isDownloading) {
            isDownloading = true;
            if (!UpdaterUtil.checkDownloadState(getApplicationContext())) {
                //未打开
                UpdaterUtil.showDownloadSetting(getApplicationContext());
                // -100 tells a polling caller that the settings screen was shown instead of a
                // download being started.
                progress = -100;
                isDownloading = false;
            } else {
                //已经打开
                progress = 0;
                // Kept in a field because the dialog's click handler runs later and reads apkUrl
                // from there.
                apkUrl = strApkUrl;
                LogUtil.log("download apk:" + apkSize);
                // Off wifi the user must confirm; the dialog is not cancelable, so it can close
                // only through one of its two buttons.
                if (!isWifi()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("安装包大小" + apkSize + "，确定继续下载吗？");
                    builder.setTitle("提示");
                    builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(UnityPlayerActivity.this, DownloadService.class);//跳转到DownloadService（下载）
                            // The service receives the address under the download_url extra, the
                            // same key the wifi branch uses.
                            intent.putExtra("download_url", apkUrl);//封装要下载的路径到Intent
                            isBindService = bindService(intent, conn, BIND_AUTO_CREATE);// 绑定服务
                            LogUtil.log("download apk without wifi. ");
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            progress = -1;
                            isDownloading = false;
                            LogUtil.log("cancel download apk");
                        }
                    });
                    builder.setCancelable(false);
                    builder.create().show();


                } else {
                    Intent intent = new Intent(this, DownloadService.class);//跳转到DownloadService（下载）
                    intent.putExtra("download_url", apkUrl);//封装要下载的路径到Intent
                    isBindService = bindService(intent, conn, BIND_AUTO_CREATE);// 绑定服务
                    LogUtil.log("download apk by wifi. ");
                }
            }
        }

    }

    /**
     * Triggers Bugly's test Java crash, so calling it crashes the app.
     */
    public void testJavaCrash() {
        LogUtil.log("testJavaCrash");
        CrashReport.testJavaCrash();
    }

    /**
     * Meant for polling; see the progress field for what negative values mean.
     */
    public int getDownloadProgress() {
        return progress;
    }


    /**
     * The path comes from shared preferences under download.path; a plain file found there is
     * deleted before any new download.
     */
    private void removeOldApk() {
        File oldApk = new File(SPUtil.getString("download.path", ""));
        LogUtil.log("老apk的存储路径 =" + SPUtil.getString("download.path", ""));

        if (oldApk != null)
            if (oldApk.exists() && oldApk.isFile()) {
                oldApk.delete();
                LogUtil.log("存储器内存在老apk，进行删除操作");
            }


    }


    /**
     * A still-bound download service is unbound first; Unity is shut down and Util released
     * before super.onDestroy, and the Xiaomi SDK hook runs after it.
     */
    protected void onDestroy() {
        if (isBindService)
            unbindService(conn);
        if (mUnityPlayer != null)
            mUnityPlayer.quit();

        Util.release();

        super.onDestroy();
        MiCommplatform.getInstance().onMainActivityDestory();
    }

    protected void onPause() {
        super.onPause();

        mUnityPlayer.pause();

    }

    protected void onResume() {
        super.onResume();

        mUnityPlayer.resume();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE events go straight to Unity here; down and up events take the
        // normal dispatch path and reach Unity through onKeyDown and onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returns whatever Unity reports for the event, so whether the key counts as handled is
        // decided by Unity.
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }
}

/*
 * Runs one APK download for as long as a client stays bound. onBind enqueues the request and posts
 * the first poll on the main looper. checkDownload then reads that request's row every half second
 * and either posts itself again or stops on a final status. Clients use the binder to reach the
 * service and register a listener; onUnbind drops the listener and any pending poll. The manager
 * and download id set in onBind are what every poll reads, so polling only starts once they are in
 * place.
 */
package xin.unwrap.xiami.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;

import xin.unwrap.xiami.util.LogUtil;
import xin.unwrap.xiami.util.SPUtil;

/**
 * Downloads the APK at the download_url extra through the system DownloadManager while bound,
 * reports progress to the listener (0 to 1, or -1 success, -2 failure, -3 paused) and hands a
 * finished APK to the installer.
 */
public class DownloadService extends Service {
    private static final String APK_MIME = "application/vnd.android.package-archive";
    private static final long POLL_MILLIS = 500;

    public interface OnProgressListener {
        void onProgress(float fraction);
    }

    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * Bound to the main looper, so polls and listener callbacks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DownloadManager manager;
    private long downloadId;
    private OnProgressListener listener;

    private final Runnable poll = new Runnable() {
        public void run() {
            checkDownload();
        }
    };

    public void setOnProgressListener(OnProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        String url = intent.getStringExtra("download_url");
        File apk = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        // Clears any earlier update.apk so the new request writes to a free path; the result is
        // ignored when no file exists.
        apk.delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(APK_MIME);
        request.setDestinationUri(Uri.fromFile(apk));
        manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        downloadId = manager.enqueue(request);
        // SPUtil opens its preferences through UnityPlayer.currentActivity, so a Unity activity
        // must already exist when a client binds.
        SPUtil.putString("download.path", apk.getAbsolutePath());
        LogUtil.log("download " + url + " to " + apk);
        // Queued rather than run inline, so the first check happens after onBind has returned the
        // binder.
        handler.post(poll);
        return new DownloadBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Removing the queued poll ends the loop, because each check only runs when posted here or
        // by the previous check.
        handler.removeCallbacks(poll);
        listener = null;
        // Returning false tells the system not to call onRebind for later bindings.
        return false;
    }

    private void checkDownload() {
        // Starting from FAILED means a query that finds no row reports -2 and stops polling.
        int status = DownloadManager.STATUS_FAILED;
        long bytes = 0;
        long total = 0;
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor.moveToFirst()) {
            status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            bytes = cursor.getLong(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            total = cursor.getLong(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        }
        cursor.close();
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            // The installer is started before -1 reaches the listener.
            install();
            report(-1);
        } else if (status == DownloadManager.STATUS_FAILED) {
            report(-2);
        } else if (status == DownloadManager.STATUS_PAUSED) {
            report(-3);
        } else {
            // DownloadManager gives -1 while the size is unknown, so nothing is reported then; 42
            // of 100 bytes reports 0.42.
            if (total > 0) {
                report((float) bytes / total);
            }
            // Only non-final states such as pending or running reach this branch and schedule
            // another check.
            handler.postDelayed(poll, POLL_MILLIS);
        }
    }

    private void install() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(manager.getUriForDownloadedFile(downloadId), APK_MIME);
        // A service has no activity task, so NEW_TASK is required; the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    private void report(float fraction) {
        if (listener != null) {
            listener.onProgress(fraction);
        }
    }
}

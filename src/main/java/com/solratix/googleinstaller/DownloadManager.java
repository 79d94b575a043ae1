/*
 * Downloads one URL to a local file through a FileDownloader task, shows its percentage in a
 * progress bar and a text view, and reports the end through a DownloadCallBack. The static
 * DownloadType is a status code shared across instances. Each listener event writes it,
 * pause_single writes it, and the tests read and reset it. pause_single acts on the id saved by
 * the last start_single, so start_single has to run first. The static URL and path fields are
 * public and mutable, so callers can redirect where downloads come from and go.
 */
package com.solratix.googleinstaller;

import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;

public class DownloadManager {

    /**
     * On success the callback gets back the type passed to start_single and always an empty path.
     * On failure it gets the throwable's message, which may be null.
     */
    public interface DownloadCallBack {
        void downloadSuccess(int downloadType, String path);

        void downloadFailure(String errorMessage);
    }

    /**
     * downloadType:0 begin 1 downloading 2 pause(waiting) 3 complete 4 error
     */
    public static int DownloadType = 0;

    private final DownloadCallBack callBack;
    private ProgressBar pgProgress;
    private final TextView tvProgress;

    public DownloadManager(ProgressBar pgProgress, TextView tvProgress, DownloadCallBack callBack) {

        this.pgProgress = pgProgress;
        this.tvProgress = tvProgress;
        this.callBack = callBack;
    }

    public static String zipHashUrl = "https://downloads.example/app/mygapps.zip.hash";
    public static String zipUrl = "https://files.example/gp/mygapps.zip";
    public static String mSinglePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mygapps.zip";
    public static String mSinglePathHash = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mygapps.hash.zip";
    public static String unzipPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mygapps/";
    public static String dataLocalPath = "/data/local/tmp/mygapps/mygapps";
    public static String mSaveFolder = Environment.getExternalStorageDirectory().getAbsolutePath();

    BaseDownloadTask singleTask;
    /**
     * Stays 0 until start_single runs, so a pause_single before any start passes 0 to
     * FileDownloader.
     */
    public int singleTaskId = 0;

    public void start_single(String url, String path, final int type) {

        // setPath with false treats path as a file, not a folder. Progress callbacks are capped at
        // 300 per task.
        singleTask = FileDownloader.getImpl().create(url)
                .setPath(path, false)
                .setCallbackProgressTimes(300)
                .setMinIntervalUpdateSpeed(400)
                .setTag(100, "zip")
                .setListener(new FileDownloadSampleListener() {

                    @Override
                    protected void pending(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {

                        DownloadType = 1;
                    }

                    @Override
                    protected void progress(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {

                        DownloadType = 1;

                        // The percentage is rounded up, so 512 of 2048 bytes gives 25, and 1 of 3
                        // bytes gives 34 rather than 33.
                        int progress = (int) Math.ceil((float) ((soFarBytes * 1.0 / totalBytes) * 100));
                        pgProgress.setProgress(progress);
                        tvProgress.setText(progress + "%");
                    }

                    @Override
                    protected void blockComplete(final BaseDownloadTask task) {

                        DownloadType = 1;
                    }

                    @Override
                    protected void completed(final BaseDownloadTask task) {

                        DownloadType = 1;
                        // Type 0 reports success as soon as the task completes and leaves
                        // DownloadType at 1. Any other type reports only when the byte counts
                        // match, and then sets 3. If they differ, no callback fires at all.
                        if (type == 0) {

                            if (callBack != null) {

                                callBack.downloadSuccess(type, "");
                            }
                        }
                        else {
                            //downloadType:0 begin 1 downloading 2 pause(waiting) 3 complete 4 error
                            if (task.getSoFarBytes() == task.getTotalBytes()) {
                                DownloadType = 3;
                                if (callBack != null) {

                                    callBack.downloadSuccess(type, "");
                                }
                            }
                        }
                    }

                    @Override
                    protected void paused(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {

                        DownloadType = 2;
                    }

                    @Override
                    protected void error(final BaseDownloadTask task, final Throwable e) {

                        // Marks the error before notifying, so the callback already sees
                        // DownloadType 4.
                        DownloadType = 4;
                        if (callBack != null) {

                            callBack.downloadFailure(e.getMessage());
                        }
                    }

                    @Override
                    protected void warn(final BaseDownloadTask task) {
                    }

                });

        singleTaskId = singleTask.start();
    }

    /**
     * Sets the paused state at once, before FileDownloader delivers its own paused event.
     */
    public void pause_single() {

        DownloadType = 2;
        FileDownloader.getImpl().pause(singleTaskId);
    }
}

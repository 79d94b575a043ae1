/*
 * Drives a two-step download-and-install flow from one button. The first press fetches a hash
 * file, and its success callback starts the zip download; later presses pause or start that
 * download through the static DownloadType flag. When the zip finishes, a worker thread unzips it,
 * copies the unpacked folder to /data/local/tmp and runs its install.sh, both through su. It then
 * posts the three results to handler, which on the main thread either shows TipDialog or resets
 * the button. The fields downloadHash and packageAppInstalled carry the flow's state between
 * clicks and callbacks.
 */
package com.solratix.googleinstaller;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.liulishuo.filedownloader.FileDownloader;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends AppCompatActivity {

    LinearLayout llProgress;
    ProgressBar pgProgress;
    TextView tvLeft, tvRight;
    Button btButton;
    TipDialog tipDialog;

    DownloadManager downloadManager;
    /**
     * Set once the type-0 download succeeds, so that later clicks go to downloadZip instead of
     * fetching the hash again.
     */
    boolean downloadHash;
    /**
     * True when the checked package is present or while an install is running, which makes button
     * clicks do nothing; handler clears it on any failure so the button works again.
     */
    boolean packageAppInstalled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileDownloader.setup(this);
        setContentView(R.layout.activity_main);

        llProgress = findViewById(R.id.ll_progress);
        pgProgress = findViewById(R.id.pg_progress);
        tvLeft = findViewById(R.id.tv_left);
        tvRight = findViewById(R.id.tv_right);
        btButton = findViewById(R.id.bt_button);

        // Must run after the findViewById calls, since it sets the button text and hands
        // pgProgress and tvRight to DownloadManager.
        initDownloadManager();
        btButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (packageAppInstalled) {
                    return;
                }
                if (!downloadHash) {

                    downloadHash();
                }
                else {
                    downloadZip();
                }
            }
        });
    }

    public void initDownloadManager() {

        // Checked only once at creation; if the package already exists, the button shows the
        // success text and every click returns early.
        packageAppInstalled = isPackageAppInstalled(this, "com.android.vending");
        if (packageAppInstalled) {
            btButton.setText(getResources().getString(R.string.tv_install_success));
        } else {
            btButton.setText(getResources().getString(R.string.tv_install_start));
        }
        downloadManager = new DownloadManager(pgProgress, tvRight, new DownloadManager.DownloadCallBack() {

            @Override
            public void downloadSuccess(int downloadType, String path) {

                // Type 0 is the hash download started by downloadHash; any other type is treated
                // as the finished zip.
                if (downloadType == 0) {
                    downloadHash = true;
                    // Resetting the shared flag to 0 makes the following downloadZip take its
                    // start branch rather than its pause branch.
                    DownloadManager.DownloadType = 0;
                    downloadZip();
                } else {
                    // Set before the worker starts, so that clicks during unzip and install are
                    // ignored.
                    packageAppInstalled = true;
                    tvLeft.setText(getResources().getString(R.string.tv_tip_ing));
                    btButton.setText(getResources().getString(R.string.tv_install_ing));
                    btButton.setBackgroundResource(R.drawable.bg_button_blue_03);
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            boolean isSuccess = unZipResource(DownloadManager.mSinglePath, DownloadManager.unzipPath);

                            Message message = new Message();
                            message.obj = isSuccess;
                            // 1114112 is only the code that handleMessage matches on; obj carries
                            // the unzip result.
                            message.what = 1114112;
                            // the root copy and install wait for their processes, so they run here, off the main thread
                            message.arg1 = isSuccess && update(DownloadManager.unzipPath) ? 1 : 0;
                            // Short-circuiting keeps each step behind the one before it: arg2 is 1
                            // only if unzip, copy and install all succeeded, and a failed copy
                            // gives arg1 0 so install is never run.
                            message.arg2 = message.arg1 == 1 && install(DownloadManager.dataLocalPath) ? 1 : 0;
                            handler.sendMessage(message);
                        }
                    }).start();
                }
            }

            @Override
            public void downloadFailure(String errorMessage) {

                Toast.makeText(MainActivity.this, "文件下载失败,请重新尝试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void downloadHash() {

        // Uses download type 0, which downloadSuccess takes as the signal to chain into
        // downloadZip.
        downloadManager.start_single(DownloadManager.zipHashUrl, DownloadManager.mSinglePathHash, 0);
    }

    public void downloadZip() {

        // The same button toggles: DownloadType 1 is treated as a zip download in progress and is
        // paused, while any other value starts the zip download with type 1.
        if (DownloadManager.DownloadType == 1) {

            tvLeft.setText(getResources().getString(R.string.tv_tip_pause));
            btButton.setText(getResources().getString(R.string.tv_install_start));
            btButton.setBackgroundResource(R.drawable.bg_button_blue_01);
            downloadManager.pause_single();
        } else {

            pgProgress.setVisibility(View.VISIBLE);
            llProgress.setVisibility(View.VISIBLE);
            tvLeft.setText(getResources().getString(R.string.tv_tip_start));
            btButton.setText(getResources().getString(R.string.tv_install_pause));
            btButton.setBackgroundResource(R.drawable.bg_button_blue_02);
            downloadManager.start_single(DownloadManager.zipUrl, DownloadManager.mSinglePath, 1);
        }
    }

    //解压
    public boolean unZipResource(String sZipPathFile, String sDestPath) {

        // Extracts every entry of the zip into sDestPath and returns false on any exception;
        // entries written before the failure stay on disk.
        try (ZipInputStream inZip = new ZipInputStream(new FileInputStream(sZipPathFile))) {
            // The trailing separator keeps a sibling folder such as /x/dest2 from matching the
            // prefix /x/dest/.
            String sDestCanonical = new File(sDestPath).getCanonicalPath() + File.separator;
            ZipEntry zipEntry;
            String szName;
            while ((zipEntry = inZip.getNextEntry()) != null) {

                szName = zipEntry.getName();
                // Rejects entries that resolve outside the target: with sDestPath /x/dest, an
                // entry ../y resolves to /x/y/, which does not start with /x/dest/, so the
                // SecurityException ends extraction and the method returns false.
                if (!(new File(sDestPath, szName).getCanonicalPath() + File.separator).startsWith(sDestCanonical)) {
                    throw new SecurityException("Zip entry outside " + sDestPath + ": " + szName);
                }
                // Entry names ending in the separator are directories and are only created; all
                // other entries are written as files.
                if (isZipDir(szName)) {
                    boolean isSuccess = FileUtils.createOrExistsDir(sDestPath + File.separator + szName + File.separator);//新建目录
                    Log.e("MainActivity", "isSuccess:" + isSuccess);
                } else {
                    File file = new File(sDestPath + File.separator + szName);// 新建文件
                    FileUtils.createFileByDeleteOldFile(file);
                    try (FileOutputStream out = new FileOutputStream(file)) {// 打开文件输出流
                        int len;
                        byte[] buffer = new byte[1024];

                        // read returns -1 at the end of the current entry, so each file receives
                        // only its own bytes.
                        while ((len = inZip.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            out.flush();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean update(String data) {

        try {

            // Runs cp in a root shell; because exit has no argument, the shell ends with cp's
            // status, so true means the copy succeeded.
            Process proc = Runtime.getRuntime().exec("su");
            DataOutputStream outputStream = new DataOutputStream(proc.getOutputStream());

            String cmd = "cp -rf " + data + " /data/local/tmp" + "\n";
            outputStream.write(cmd.getBytes(Charset.forName("utf-8")));
            outputStream.flush();
            outputStream.writeBytes("exit\n");
            outputStream.flush();

            boolean success = proc.waitFor() == 0;

            outputStream.close();
            return success;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes the downloaded zip and hash files, opens up permissions on path, and runs install.sh
     * from inside it through su.
     */
    public boolean install(String path) {

        try {

            Process proc = Runtime.getRuntime().exec("su");
            DataOutputStream outputStream = new DataOutputStream(proc.getOutputStream());

            // The commands are joined with ';', so a failed rm does not stop the rest, and the
            // shell's exit status comes from install.sh, whose output is discarded.
            String cmd = "rm -r " + DownloadManager.mSinglePath + ";rm -r " + DownloadManager.mSinglePathHash + ";chmod -R 0777 " + path + ";cd " + path + ";./install.sh >/dev/null 2>&1" + "\n";
            outputStream.write(cmd.getBytes(Charset.forName("utf-8")));
            outputStream.flush();
            outputStream.writeBytes("exit\n");
            outputStream.flush();

            boolean success = proc.waitFor() == 0;

            outputStream.close();
            return success;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    //判断列表是是否包含包名
    public boolean isPackageAppInstalled(Context context, String pname) {

        boolean isInstalled = false;
        // Scans all installed packages in order; a null list or no match gives false.
        List<PackageInfo> packInfos = context.getPackageManager().getInstalledPackages(0);
        if (packInfos != null) {

            for (int i = 0; i < packInfos.size(); i++) {

                String packName = packInfos.get(i).packageName;
                if (packName.equals(pname)) {
                    isInstalled = true;
                    break;
                }
            }
        }
        return isInstalled;
    }

    /**
     * Created as an instance field while the activity is built on the main thread, so
     * handleMessage runs there and may update views.
     */
    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            if (msg.what == 1114112) {

                // Checks the results in the order they were produced, so the toast names the first
                // step that failed.
                boolean isSuccess = (Boolean) msg.obj;
                if (isSuccess) {

                    if (msg.arg1 == 1) {

                        if (msg.arg2 == 1) {

                            showDialog();
                        } else {

                            packageAppInstalled = false;
                            btButton.setText(getResources().getString(R.string.tv_install_start));
                            btButton.setBackgroundResource(R.drawable.bg_button_blue_01);
                            Toast.makeText(MainActivity.this, "安装失败，请重新尝试", Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        packageAppInstalled = false;
                        btButton.setText(getResources().getString(R.string.tv_install_start));
                        btButton.setBackgroundResource(R.drawable.bg_button_blue_01);
                        Toast.makeText(MainActivity.this, "复制失败，请重新尝试", Toast.LENGTH_SHORT).show();
                    }
                } else {

                    packageAppInstalled = false;
                    btButton.setText(getResources().getString(R.string.tv_install_start));
                    btButton.setBackgroundResource(R.drawable.bg_button_blue_01);
                    Toast.makeText(MainActivity.this, "解压失败，请重新尝试", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    public void showDialog() {

        // Either button closes the activity and then dismisses the dialog.
        tipDialog = new TipDialog(MainActivity.this, new TipDialog.myDialogButtonOnclickListener() {

            @Override
            public void myDialogYes() {

                finish();
                tipDialog.dismiss();
            }

            @Override
            public void myDialogNo() {

                finish();
                tipDialog.dismiss();
            }
        });
        tipDialog.show();
    }

    private boolean isZipDir(String zipName) {
        // On Android the separator is '/', the same separator that zip entry names use.
        if (zipName.endsWith(File.separator)) {
            return true;
        }
        return false;
    }
}

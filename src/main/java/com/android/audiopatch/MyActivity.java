/*
 * Presents a screen for applying or removing an audio patch, and hands the actual system work off
 * through system properties. Button clicks call executePatch, which asks the user to confirm in a
 * dialog first. On apply, the background PatchTask copies every asset under the so directory into
 * the app's private files directory with copyAssets. It then sets sys.audio.patch to 1 and polls
 * until the system side resets it to 0. On removal, only sys.audio.unpatch is set, on the UI
 * thread, and the confirmed result text is written to tvInfo.
 */
package com.android.audiopatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyActivity extends Activity {
    private Button btnPatch,btnUnPatch;
    private TextView tvInfo, tvVersionName;
    /**
     * Holds this activity so PatchTask can pass a Context to uninstall from its background thread.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mContext = this;

        initControls();
    }

    /**
     * Must run after setContentView, because every findViewById lookup here depends on the main
     * layout already being inflated.
     */
    private void initControls() {
        btnPatch = (Button) findViewById(R.id.btn_patch);
        btnUnPatch = (Button) findViewById(R.id.btn_unpatch);
        tvInfo = (TextView) findViewById(R.id.tv_text);
        tvVersionName = (TextView) findViewById(R.id.tv_version_name);

        // 获取软件版本号
        PackageManager pm = getPackageManager();
        // Stays 0 if the package lookup fails, so the label then shows 0 rather than aborting
        // setup.
        int versionCode = 0;
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MagicAudio", "getAppVersion:" + e.getCause());
        }
        // Shows the ro.LibPlayerVersion property, or nothing if it is unset, followed by this
        // package's versionCode under the label "date".
        tvVersionName.setText("version:" + SystemProperties.get("ro.LibPlayerVersion",
                "") + ", date :"+ versionCode);

        btnPatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                executePatch(true);
             }
        });

        btnUnPatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 executePatch(false);
            }
        });
    }

    void setText(String str) {
        tvInfo.setText(str);
    }

    /**
     * Nothing is patched until the positive button is pressed, and cancel only dismisses the
     * dialog.
     */
    protected void executePatch(final boolean patch) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Log.d("MagicAudio", "executePatch:  patch = " + patch);

        if (patch) {
            builder.setTitle("Apply Patch");
            builder.setMessage("Click \"agree\" button reboot system " +
                    "and apply this patch");
        } else {
            builder.setTitle("Uninstall Patch");
            builder.setMessage("Click \"agree\" button reboot system " +
                    "and uninstall this patch");
        }

        builder.setPositiveButton("agree",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                if (patch) {
                    final String soDir = "so";

                    Log.i("MagicAudio", "executePatch: soDir = " + soDir);

                    AssetManager am = getAssets();
                    String[] files;
                    try {
                        // Listing the asset directory up front lets a missing or unreadable so
                        // directory be reported before any background work starts.
                        files = am.list(soDir);
                    } catch (IOException e) {
                        Log.e("MagicAudio", "executePatch: Failed to get asset file list.", e);
                        tvInfo.setText("FAILURE: can not support this BOX: " + soDir);
                        return;
                    }

                    // AssetManager.list gives an empty array, not null, for a missing directory
                    if (files == null || files.length == 0) {
                        tvInfo.setText("FAILURE: can not support this BOX: " + soDir);
                        Log.e("MagicAudio", "executePatch: files = null or empty");
                    } else {
                        Log.i("MagicAudio", "executePatch: files.length = " + files.length);
                        tvInfo.setText("running..... please wait");
                        PatchTask patchTask = new PatchTask();
                        // The same name goes in as both parameters: params[0] is the asset
                        // directory to copy, and params[1] is compared against "unso" after
                        // success.
                        patchTask.execute(soDir, soDir);
                    }
                } else {
                    tvInfo.setText("running..... please wait");
                    // Removal is only signalled through this property, and SUCCESS is shown after
                    // a fixed two-second pause without reading anything back.
                    SystemProperties.set("sys.audio.unpatch", "1");

                    // The pause is posted rather than slept, so the UI thread stays free to draw
                    // the running text.
                    tvInfo.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvInfo.setText("SUCCESS");
                        }
                    }, 2000);
                }
            }
        });

        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * doInBackground runs off the UI thread and returns 0 for success or 1 for failure, and
     * onPostExecute turns that code into the status text on the UI thread.
     */
    private class PatchTask extends AsyncTask<String, Integer, Integer> {
        /**
         * The poll loop starts at 1, so it checks at most 9 times, with about one second between
         * checks.
         */
        private static final int RETRY_COUNT = 10;

        @Override
        protected Integer doInBackground(String... params) {

             Log.i("MagicAudio", "PatchTask: copyAssets start");
             boolean ret = copyAssets(params[0]);
             if (ret) {
                 Log.i("MagicAudio", "PatchTask: copyAssets success");
                 // Setting the property to 1 must come only after all files are copied, since it
                 // signals the system side to pick them up.
                 SystemProperties.set("sys.audio.patch", "1");
                 // wait for the system side to finish copying and reset the property to "0"
                 for (int i = 1; i < RETRY_COUNT; i++) {
                     // The default "3" means an unset property never reads as "0", so it keeps
                     // being treated as not finished.
                     String s =SystemProperties.get("sys.audio.patch", "3");
                     Log.i("MagicAudio", "PatchTask: s = " + s);
                     if (s.equals("0")) {
                         if (params[1].equals("unso")) {
                             uninstall(mContext, getPackageName());
                         }
                         Log.i("MagicAudio", "PatchTask: system copy file success");
                         return 0;
                     }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                 }
                 Log.i("MagicAudio", "PatchTask: system copy file failure");
                 // Reached when nine checks pass without the property returning to "0", roughly
                 // nine seconds after it was set.
                 return 1;
             } else {
                 Log.e("MagicAudio", "PatchTask: copyAssets failure");
                 return 1;
             }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            // Any code other than 0 or 1 leaves the "running..... please wait" text in place.
            switch (integer) {
                case 0:
                    setText("SUCCEED");
                    break;
                case 1:
                    setText("FAIL");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true only if every listed file was copied, and stops at the first IOException,
     * leaving any files copied before it in place.
     */
    private boolean copyAssets(String assetDir) {
        AssetManager assetManager = getAssets();
        String[] files = null;
        Log.i("MagicAudio", "copyAssets: AssetDir = " + assetDir);
        try {
            files = assetManager.list(assetDir);
        } catch (IOException e) {
            Log.e("MagicAudio", "copyAssets: Failed to get asset file list.", e);
            return false;
        }
        // Only the immediate entries of the directory are handled, each opened as assetDir plus
        // "/" plus the name.
        for(String filename : files) {
            Log.i("MagicAudio", "copyAssets: copy files name: " + filename);
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(assetDir +"/" + filename);
                // Every asset lands flat in the app's private files directory, and the existence
                // check is repeated for each file.
                File outDir = getFilesDir();
                if (!outDir.exists()) {
                    outDir.mkdirs();
                }
                Log.i("MagicAudio", "copyAssets: out filedir = " + outDir.getPath());

                // Keeps the asset's own name, and opening a FileOutputStream on it replaces any
                // file of that name from an earlier run.
                File outFile = new File(outDir, filename);
                Log.i("MagicAudio", "copyAssets: outFile = " + outFile.getPath());
                out = new FileOutputStream(outFile);
                copyFile(in, out);
                in.close();
                out.flush();
                out.close();
            } catch(IOException e) {
                Log.e("MagicAudio", "copyAssets: Failed to copy asset file: " + filename, e);
                return false;
            } finally {
                // An exception skips the closes above; closing again after success does nothing.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    Log.e("MagicAudio", "copyAssets: Failed to close streams: " + filename, e);
                }
            }
        }
        return true;
    }
    
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in chunks of up to 1024 bytes and writes only the count actually read, so a
        // 2500-byte asset is written as 1024, 1024 and 452 bytes.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Delegates to PackageUtils.uninstall; PatchTask calls it only after a confirmed copy when its
     * second parameter is "unso".
     */
    private void uninstall(Context context, String packageName) {
        PackageUtils.uninstall(context, packageName);
    }
}

/*
 * Drives MyActivity's patch and unpatch confirmation dialogs under Robolectric, with
 * SystemProperties as the channel to the system side. Confirming a patch should copy the so
 * assets, set sys.audio.patch to "1" and show SUCCEED once the property is set back to "0", or
 * FAIL otherwise. playFirmware does that reset on a background thread while await polls and idles
 * the main looper so that posted results reach the view.
 */
package com.android.audiopatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemProperties;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

    /**
     * setup() carries the activity through create, start and resume, so its layout and buttons
     * exist before any click.
     */
    private MyActivity start() {
        return Robolectric.buildActivity(MyActivity.class).setup().get();
    }

    private String text(MyActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_text)).getText().toString();
    }

    /** Clicks the button, then the dialog's button, and lets the main looper deliver the click. */
    private void confirm(MyActivity activity, int buttonId, int dialogButton) {
        activity.findViewById(buttonId).performClick();
        // This relies on the button click having just shown the confirmation dialog, because the
        // latest recorded dialog is taken.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(dialogButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most the given seconds. */
    static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Each round sleeps 50 ms, so seconds * 20 rounds match the limit: 10 seconds allows 200
        // checks. Idling after each sleep runs work the background task posted to the main thread.
        for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again after the loop so that a timeout fails the test rather than returning
        // silently.
        assertTrue(condition.getAsBoolean());
    }

    /** Plays the firmware: once sys.audio.patch reads "1", it sets it back to "0". */
    private void playFirmware() {
        new Thread(() -> {
            // Gives up after 200 waits of 50 ms, about 10 seconds, and then writes "0" whether or
            // not "1" was seen. It returns without writing only if interrupted.
            for (int i = 0; i < 200 && !SystemProperties.get("sys.audio.patch").equals("1"); i++) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
            SystemProperties.set("sys.audio.patch", "0");
        }).start();
    }

    /**
     * Each asset under assetDir must match, byte for byte, a file of the same name placed directly
     * in the files directory, without the folder prefix. An empty asset folder fails at once.
     */
    static void assertCopied(android.app.Activity activity, String assetDir) throws Exception {
        String[] names = activity.getAssets().list(assetDir);
        assertTrue(names.length > 0);
        for (String name : names) {
            try (InputStream in = activity.getAssets().open(assetDir + "/" + name)) {
                assertArrayEquals(in.readAllBytes(),
                        Files.readAllBytes(new File(activity.getFilesDir(), name).toPath()));
            }
        }
    }

    @Test
    public void showsPlayerVersionAndVersionCode() {
        SystemProperties.set("ro.LibPlayerVersion", "2.1");
        MyActivity activity = start();
        assertEquals("version:2.1, date :1",
                ((TextView) activity.findViewById(R.id.tv_version_name)).getText().toString());
    }

    @Test
    public void patchCopiesLibrariesAndSucceedsWhenSystemResetsProperty() throws Exception {
        MyActivity activity = start();
        // Started before the click so that it is already polling when the task writes "1".
        playFirmware();
        confirm(activity, R.id.btn_patch, DialogInterface.BUTTON_POSITIVE);
        assertEquals("running..... please wait", text(activity));
        await(() -> text(activity).equals("SUCCEED"), 10);
        assertCopied(activity, "so");
    }

    @Test
    public void patchFailsWhenSystemNeverResetsProperty() throws Exception {
        MyActivity activity = start();
        confirm(activity, R.id.btn_patch, DialogInterface.BUTTON_POSITIVE);
        // Nothing sets the property back here, so only the task's own timeout can lead to FAIL,
        // and the property is left at "1".
        await(() -> text(activity).equals("FAIL"), 15);
        assertEquals("1", SystemProperties.get("sys.audio.patch"));
    }

    @Test
    public void patchFailsWithoutSignallingWhenCopyFails() throws Exception {
        MyActivity activity = start();
        // a directory where the library should land makes the copy throw
        String name = activity.getAssets().list("so")[0];
        assertTrue(new File(activity.getFilesDir(), name).mkdirs());
        confirm(activity, R.id.btn_patch, DialogInterface.BUTTON_POSITIVE);
        await(() -> text(activity).equals("FAIL"), 5);
        // The empty value shows the task stopped before writing the property once the copy threw.
        assertEquals("", SystemProperties.get("sys.audio.patch"));
    }

    @Test
    public void cancelOnlyClosesTheDialog() {
        MyActivity activity = start();
        confirm(activity, R.id.btn_patch, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", text(activity));
        assertEquals("", SystemProperties.get("sys.audio.patch"));
        // An empty files directory shows that no copy began.
        assertEquals(0, activity.getFilesDir().list().length);
    }

    @Test
    public void unpatchSignalsSystemAndReportsSuccess() {
        MyActivity activity = start();
        confirm(activity, R.id.btn_unpatch, DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", SystemProperties.get("sys.audio.unpatch"));
        // Advances the main looper's clock two seconds so that a result posted with a delay up to
        // then is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("SUCCESS", text(activity));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void patchWithUnsoOpensUninstallScreen() throws Exception {
        MyActivity activity = start();
        // PatchTask is built by reflection because the test cannot reach it directly. As an inner
        // class, its constructor takes the enclosing activity.
        Class<?> taskClass = Class.forName("com.android.audiopatch.MyActivity$PatchTask");
        Constructor<?> ctor = taskClass.getDeclaredConstructor(MyActivity.class);
        ctor.setAccessible(true);
        playFirmware();
        ((AsyncTask<String, Integer, Integer>) ctor.newInstance(activity)).execute("so", "unso");
        // Passing "unso" after "so" should make the task open the uninstall screen for its own
        // package once the patch succeeds.
        await(() -> text(activity).equals("SUCCEED"), 10);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:com.android.audiopatch", intent.getDataString());
    }
}

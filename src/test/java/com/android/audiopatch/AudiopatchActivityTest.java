/*
 * Checks the patch button of AudiopatchActivity under Robolectric. A normal click must copy every
 * file from the libs asset folder into the files directory, set sys.audiopatch.exist to "true" and
 * toast the finish message. A blocked copy must toast the failure message instead.
 */
package com.android.audiopatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudiopatchActivityTest {

    private AudiopatchActivity start() {
        return Robolectric.buildActivity(AudiopatchActivity.class).setup().get();
    }

    @Test
    public void patchCopiesLibrariesMarksPatchAndToastsFinish() throws Exception {
        AudiopatchActivity activity = start();
        activity.findViewById(R.id.patch_id).performClick();
        MyActivityTest.assertCopied(activity, "libs");
        assertEquals("true", SystemProperties.get("sys.audiopatch.exist"));
        assertEquals(activity.getString(R.string.patch_finish), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedCopyToastsFailure() throws Exception {
        AudiopatchActivity activity = start();
        // a directory where the library should land makes the copy throw
        String name = activity.getAssets().list("libs")[0];
        // mkdirs must return true, so the directory is known to be new and the failure toast can
        // only come from this obstacle.
        assertTrue(new File(activity.getFilesDir(), name).mkdirs());
        activity.findViewById(R.id.patch_id).performClick();
        assertEquals(activity.getString(R.string.patch_failed), ShadowToast.getTextOfLatestToast());
    }
}

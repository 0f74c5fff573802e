/*
 * Checks that launchStorePageURL builds a view intent for the package's market details URI, with
 * only the no-history and multiple-task flags.
 */
package com.quavevex.storepagelauncher;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorePageLauncherTest {
    @Test
    public void givesTheViewIntentOfThePackagesStorePage() {
        Intent intent = StorePageLauncher.launchStorePageURL("com.example.game");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.game", intent.getDataString());
        // Comparing the whole flag value means any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, intent.getFlags());
    }
}

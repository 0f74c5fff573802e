/*
 * Robolectric tests that run BroadcastRegistrar's background GCM registration and check what
 * reaches the game through UnityPlayer's message list, or what is logged. Each test starts
 * registration, then polls up to 200 times at 10 ms (about 2 s) before asserting, because the
 * result arrives from another thread.
 */
package com.zenlafen.nativeessentials;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;
import com.zenlafen.androidbuddy.AndroidBuddyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BroadcastRegistrarTest {
    @Before
    public void launch() {
        // The message list is static, so clearing it keeps one test's messages out of the next.
        UnityPlayer.messages.clear();
        Robolectric.buildActivity(AndroidBuddyActivity.class).setup();
    }

    private static boolean registrarWarned() {
        // A prefix match means any detail after the warning text still counts.
        return ShadowLog.getLogsForTag("BroadcastRegistrar").stream()
                .anyMatch(log -> log.msg.startsWith("There was an error registering with GCM"));
    }

    @Test
    public void theGameReceivesTheRegistrationId() throws Exception {
        BroadcastRegistrar.registerWithGcmInBackground("1234567890");
        for (int i = 0; i < 200 && UnityPlayer.messages.isEmpty(); i++) {
            Thread.sleep(10);
        }
        String id = GoogleCloudMessaging.getInstance(AndroidBuddyActivity.activity).register("1234567890");
        assertEquals(1, UnityPlayer.messages.size());
        assertArrayEquals(new String[] {"AndroidBuddy", "GCMRegistrationCallback", id},
                UnityPlayer.messages.get(0));
    }

    @Test
    public void anEmptySenderIdIsOnlyLogged() throws Exception {
        BroadcastRegistrar.registerWithGcmInBackground("");
        // This polls the log rather than the message list, since a refused sender sends nothing to
        // the game.
        for (int i = 0; i < 200 && !registrarWarned(); i++) {
            Thread.sleep(10);
        }
        assertTrue(registrarWarned());
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}

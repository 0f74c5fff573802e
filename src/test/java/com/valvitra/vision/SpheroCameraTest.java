/*
 * Tests SpheroCamera with cameras registered through ShadowCamera. Every message sent to the
 * vision engine is recorded in UnityPlayer.messages, and last returns the newest one. The tests
 * cover which camera is chosen and its preview size, when the preview starts, the platform
 * parameters sent to the engine, per-frame delivery and its timestamps, and the display
 * orientation. opened reads the camera's private mCamera field by reflection to inspect the
 * device.
 */
package com.valvitra.vision;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpheroCameraTest {
    private Activity activity;

    @Before
    public void launch() {
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The host's part: a camera offering 1280x720. */
    private static void addCamera(int id, int facing, int orientation) {
        // Registers the camera's facing and sensor orientation, then adds 1280x720 to its
        // supported preview sizes.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        Camera device = Camera.open(id);
        shadowOf(device.getParameters()).addSupportedPreviewSize(1280, 720);
        device.release();
    }

    private static String[] last() {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    private static Camera opened(SpheroCamera camera) {
        return ReflectionHelpers.getField(camera, "mCamera");
    }

    @Test
    public void creatingTheCameraReachesTheEngine() {
        new SpheroCamera(activity, 7L);
        // Construction alone sends setupNative to the engine with an empty payload.
        assertArrayEquals(new String[] {"VisionEngine", "setupNative", ""}, last());
    }

    @Test
    public void initializeCameraOpensTheBackCameraAt1280x720AndPreviewsOnceTheTextureExists() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        SpheroCamera camera = new SpheroCamera(activity, 7L);
        camera.initializeCamera();
        // The back camera, id 1, is chosen over the front camera at id 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera.Size size = opened(camera).getParameters().getPreviewSize();
        assertEquals(1280, size.width);
        assertEquals(720, size.height);
        // The preview starts only once initializeRenderer has created the texture.
        assertFalse(shadowOf(opened(camera)).isPreviewing());
        camera.initializeRenderer();
        assertTrue(shadowOf(opened(camera)).isPreviewing());

        // The game's activity pauses, then resumes.
        Camera device = opened(camera);
        // freeCamera must release the device, and a second initialization must preview again.
        camera.freeCamera();
        assertTrue(shadowOf(device).isReleased());
        camera.initializeCamera();
        camera.initializeRenderer();
        assertTrue(shadowOf(opened(camera)).isPreviewing());
    }

    @Test
    public void initializeRendererGivesTheEngineItsPlatformParameters() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        SpheroCamera camera = new SpheroCamera(activity, 7L);
        camera.initializeCamera();
        camera.initializeRenderer();
        // Counts the host's entries named cpu0 to cpu9, because the expected message includes that
        // count.
        int cores = new File("/sys/devices/system/cpu/").listFiles((dir, name) -> name.matches("cpu[0-9]")).length;
        // The last field, 7, is the value passed to the constructor.
        assertArrayEquals(new String[] {"VisionEngine", "setupPlatformParameters",
                "1200,1280,720,720,1280,470,320,0.0508," + cores + ",1,7"}, last());
    }

    @Test
    public void eachFrameDeliversTheFramebufferWithThePreviousFramesTime() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        SpheroCamera camera = new SpheroCamera(activity, 7L);
        camera.initializeCamera();
        camera.initializeRenderer();
        long before = System.currentTimeMillis();
        camera.onUpdateCameraFrame();
        long after = System.currentTimeMillis();
        String[] first = last()[2].split(",");
        long time = Long.parseLong(first[1]);
        // The first frame carries a time taken during the call.
        assertTrue(time >= before && time <= after);
        Thread.sleep(5);
        camera.onUpdateCameraFrame();
        // The second frame still carries the first frame's time, together with the 1280x720 size
        // and 7.
        assertArrayEquals(new String[] {"VisionEngine", "deliverFrame", first[0] + "," + time + ",1280,720,7"}, last());
        Thread.sleep(5);
        camera.onUpdateCameraFrame();
        // After a 5 ms sleep, the third frame's time is at least 5 ms after the first.
        assertTrue(Long.parseLong(last()[2].split(",")[1]) >= time + 5);
    }

    @Test
    public void theDisplayOrientationFollowsTheRotationAndTheFacing() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        SpheroCamera camera = new SpheroCamera(activity, 7L);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        camera.initializeCamera();
        // The expected values fit the arithmetic (90 − 90) mod 360 = 0 for the back camera and
        // (360 − (270 + 0)) mod 360 = 90 for the front camera.
        assertEquals(0, shadowOf(opened(camera)).getDisplayOrientation());

        // Only a front camera: it is taken, with the front rule.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        camera.initializeCamera();
        assertEquals(90, shadowOf(opened(camera)).getDisplayOrientation());
    }
}

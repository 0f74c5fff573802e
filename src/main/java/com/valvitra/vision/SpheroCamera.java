package com.valvitra.vision;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class is responsible for communication between the Java and Native code:
 * it opens the camera, renders its frames and delivers them to the native engine.
 */
public class SpheroCamera implements SpheroGLRenderer.ICallback {

    /*
     * Configuration settings for the camera.
     * These settings are what we prefer to use and will be used to select
     * a camera format from those that the given camera supports.
     */
    private static final int PREFERRED_CAMERA_WIDTH = 1280;
    private static final int PREFERRED_CAMERA_HEIGHT = 720;

    // Holder for the cameras ID and data structure.
    private class CameraWithIndex {
        /**
         * mCameraID is the index passed to Camera.open. It is reused later for
         * Camera.getCameraInfo.
         */
        protected Camera mCamera;
        protected int mCameraID;

        public CameraWithIndex(Camera camera, int cameraID){
            mCamera = camera;
            mCameraID = cameraID;
        }
    }

    /**
     * Loads the native vision libraries.
     */
    static {
        // Both libraries must load before any native method below can be called. A missing library
        // makes class initialization fail with UnsatisfiedLinkError.
        System.loadLibrary("robot_vision_core");

        System.loadLibrary("robot_vision_engine");
    }

    private native void setupNative();
    /**
     * Frames use mLastWidth and mLastHeight. These are 0 until onSurfaceSizeChanged has run once.
     */
    private native void deliverFrame(int textureName, long timestamp, int width, int height, long nativePointer);
    private native void setupPlatformParameters(float cameraNear, float cameraWidth,
                                                float cameraHeight, int height,
                                                int width, int displayRows,
                                                int displayCols, float displayWidthInMeters,
                                                int deviceCPUNumberOfCores, float deviceCPUPerformanceRatio, long nativePointer);

    static final private String kLogTag = "SC";

    // The current camera
    private Camera mCamera;

    // The current camera ID (there could be more than one on the device)
    private int mCameraID;

    // The last known width and height
    private int mLastWidth;
    private int mLastHeight;

    // The current camera texture
    private SurfaceTexture mCameraTexture;

    // Timestamp of the last rendered frame
    private long mLastTimeStamp;

    // Renderer, in charge of GL stuff
    private SpheroGLRenderer mRenderer;

    // the context where the camera render is being done
    private final Context mContext;

    // Whether a camera texture update is available
    private boolean updateAvailable = false;

    // Checks if we need to flip the video feed
    private boolean shouldFlip = false;

    // The main native pointer
    private final long mNativePointer;

    /**
     * Initializes the SpheroCamera class.
     * @param context - The Activity context.
     * @param nativePointer - Pointer to the native engine.
     */
    public SpheroCamera(Context context, long nativePointer) {
        // Save this activities context.
        mContext = context;
        mNativePointer = nativePointer;

        // The context must be an Activity, because setCameraDisplayOrientation casts it.
        setupNative();
    }

    /**
     * Sets up the renderer of the camera, stored locally, is responsible
     * for rendering the camera frames after we load them.
     */
    public void initializeRenderer() {
        // Create a camera info object for the current camera ID.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Requires initializeCamera first: mCamera must be open, and shouldFlip must already
        // reflect the display orientation.
        Camera.getCameraInfo(mCameraID, info);

        // Find out what the camera preview size is.
        Camera.Size cameraSize = mCamera.getParameters().getPreviewSize();

        // Tell the renderer how it should display the camera.
        mRenderer = new SpheroGLRenderer(shouldFlip, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && !shouldFlip);
        mRenderer.setCallback(this);
        // Drives the renderer's surface callbacks directly with null GL arguments, sized to the
        // camera preview rather than the screen.
        mRenderer.onSurfaceCreated(null, null);
        mRenderer.onSurfaceChanged(null, cameraSize.width, cameraSize.height);
    }

    /**
     * Sets the camera display orientation in order for the easy flat panel of the screen
     * to match the orientation of the camera stream.
     */
    private void setCameraDisplayOrientation() {
        // See android.hardware.Camera.setDisplayOrientation for
        // documentation.
        // Create a camera info object for the current camera ID.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraID, info);

        // Find out what type of rotation we're in right now for this device.
        int rotation = ((Activity) mContext).getWindowManager().getDefaultDisplay()
                .getRotation();

        // Set the degrees of rotation to something appropriate.
        int degrees = 0;
        // degrees stays 0 for any value outside the four Surface constants.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Correct the camera orientation based on direction.
        int result;
        // Example: a front camera with orientation 270 at ROTATION_0 gives 270, then (360-270)%360
        // = 90. A back camera with orientation 90 at ROTATION_90 gives 0. Any nonzero result sets
        // shouldFlip.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }

        // Store whether we should flip the image.
        shouldFlip = result != 0;

        // Tell the camera about the rotation to display as expected.
        mCamera.setDisplayOrientation(result);
    }

    /**
     * Attempts to find a camera for a given direction.
     * @param cameraDirection - The direction of the camera to find.
     * @return The resulting camera or null if there wasn't one to find.
     */
    private CameraWithIndex getCameraWithFacing(int cameraDirection){
        // Iterate through cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        // Returns the lowest-indexed match and opens it immediately, so the caller owns the opened
        // camera.
        for (int cameraIndex = 0; cameraIndex < numberOfCameras; ++cameraIndex) {
            // Get this specific camera
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraIndex, cameraInfo);

            // If the direction it is facing matches what we're looking for, return it.
            if (cameraInfo.facing == cameraDirection) {
                // Camera.open throws RuntimeException if the camera is in use or unavailable.
                return new CameraWithIndex(Camera.open(cameraIndex), cameraIndex);
            }
        }

        return null;
    }

    /**
     * Attempts to find a camera for the current device.
     */
    private void openCamera() {
        // Camera with index contains the camera and it's ID.
        CameraWithIndex cameraWithIndex;

        // Cycle through camera IDs and find a backwards facing camera
        cameraWithIndex = getCameraWithFacing(Camera.CameraInfo.CAMERA_FACING_BACK);

        // If there is no back facing camera, fall back to a front facing one.
        if (cameraWithIndex == null) {
            // Only reached when no back-facing camera exists.
            cameraWithIndex = getCameraWithFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
        }

        // Store internal camera and ID.
        mCamera = cameraWithIndex.mCamera;
        mCameraID = cameraWithIndex.mCameraID;
    }


    /**
     * Initializes the current camera: opens it, sets its display orientation and preferred
     * preview size, and starts the preview if a camera texture is available.
     */
    public void initializeCamera(){
        // A Camera must be released before the same device can be opened again.
        if (mCamera != null){
            // Release resources.
            mCamera.release();
            mCamera = null;
        }

        // Create camera object.
        openCamera();

        // Set the display orientation of the camera, to match the current device rotation.
        setCameraDisplayOrientation();

        // Get the camera parameters.
        Camera.Parameters parameters = mCamera.getParameters();

        // Get all preview sizes our camera supports
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        // Cycle through and try to find the best option
        for (Camera.Size size : sizes){
            // Only an exact 1280x720 size is applied. Otherwise the camera keeps its default
            // preview size.
            if (size.height == PREFERRED_CAMERA_HEIGHT && size.width == PREFERRED_CAMERA_WIDTH){
                parameters.setPreviewSize(size.width, size.height);
                mCamera.setParameters(parameters);
                break;
            }
        }

        // Preview the camera, if we have a camera texture.
        if (mCameraTexture != null) {
            // The preview starts in whichever of this method or onSurfaceTextureGenerated runs
            // second, once both camera and texture exist.
            try {
                mCamera.setPreviewTexture(mCameraTexture);
            } catch (IOException e) {
                Log.v(kLogTag, "Preview failed");
                e.printStackTrace();
            }

            mCamera.startPreview();
        }
    }

    /**
     * Removes all allocated resources for the camera, allowing us to get rid of the camera and it's resources.
     * The game calls it when its activity pauses or ends; initializeCamera and initializeRenderer start
     * the camera again.
     */
    public void freeCamera(){
        // Release camera if necessary.
        if (mCamera != null) {
            // Stops the preview before release. Fields are nulled so repeated calls are no-ops.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        // Release the camera texture.
        if (mCameraTexture != null){
            mCameraTexture.release();
            mCameraTexture = null;
        }

        // Release the renderer.
        if (mRenderer != null){
            mRenderer.cleanup();
            mRenderer = null;
        }
    }

    /**
     * Gets the number of cores available in this device, across all processors.
     * Requires: Ability to peruse file system at "/sys/devices/system/cpu"
     * @return The number of cores, or 1 if failed to get result
     */
    private int getNumCores() {
        //Private Class to display only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                //Check if filename is "cpu", followed by a single digit number
                if(Pattern.matches("cpu[0-9]", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            // listFiles returns null if the directory cannot be read. The resulting
            // NullPointerException falls into the catch, which returns 1.
            Log.d(kLogTag, "CPU Count: " + files.length);
            //Return the number of cores (virtual CPU devices)
            return files.length;
        } catch(Exception e) {
            Log.d(kLogTag, "CPU Count: Failed.");
            e.printStackTrace();
            //Return 1, since we are running
            return 1;
        }
    }

    /**
     * Callback method that lets us know when we've generated the texture for the camera.
     * @param surfaceTexture - The texture generated from the camera rendering.
     */
    @Override
    public void onSurfaceTextureGenerated(SurfaceTexture surfaceTexture) {
        // The texture is kept so that a camera opened later can attach to it.
        mCameraTexture = surfaceTexture;

        // If there's a camera, configure it so that it uses this preview texture.
        if (mCamera != null) {
            try {
                mCamera.setPreviewTexture(surfaceTexture);
            } catch (IOException e) {
                e.printStackTrace();
            }

            mCamera.startPreview();
        }
    }

    /**
     * Callback method that lets us know when we know the new surface size.
     * @param width - The new surface width.
     * @param height - The new surface height.
     */
    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        float cameraNear = 1200;
        float cameraWidth = width;
        float cameraHeight = height;

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics screenMetrics = new DisplayMetrics();
        // Real metrics include system bar areas, so rows and cols are the full panel in pixels.
        wm.getDefaultDisplay().getRealMetrics(screenMetrics);
        int screenRows = screenMetrics.heightPixels;
        int screenCols = screenMetrics.widthPixels;
        Log.v("DEVLOG", "Display: "+screenRows+" "+screenCols);
        // xdpi is the horizontal density. Example: 1080 cols at 420 dpi gives 1080/420*0.0254 ≈
        // 0.0653 m.
        float screenDPI = screenMetrics.xdpi;
        // 0.0254 meters per inch
        float screenWidthInMeters = screenCols/screenDPI * 0.0254f;

        float deviceCPUPerformance = 1.0f;

        int cores = getNumCores();

        setupPlatformParameters(cameraNear, cameraWidth, cameraHeight,
                height, width,
                screenRows, screenCols,
                screenWidthInMeters, cores, deviceCPUPerformance, mNativePointer);

        // Stored only after native setup. onFramebufferRendered passes these sizes with each
        // frame.
        mLastWidth = width;
        mLastHeight = height;
    }

    /**
     * Callback method that runs after we render a frame onto the framebuffer.
     * @param textureName - The name of the new texture.
     */
    @Override
    public void onFramebufferRendered(int textureName) {
        long curTimeStamp = System.currentTimeMillis();

        long deltaTimeStamp = 0;
        // mLastTimeStamp starts at 0, so the first frame is stamped with its own time. Later
        // frames carry the previous frame's time, e.g. last 1000 and now 1033 delivers 1000.
        if (mLastTimeStamp > 0){
            deltaTimeStamp = curTimeStamp - mLastTimeStamp;
        }
        mLastTimeStamp = curTimeStamp;

        // Hand the rendered frame to the native engine
        deliverFrame(textureName, curTimeStamp - deltaTimeStamp, mLastWidth, mLastHeight, mNativePointer);
    }

    /**
     * Renders the next camera frame.
     */
    public void onUpdateCameraFrame(){
        // If we have a renderer, render the next frame.
        if (mRenderer != null){
            // Does nothing until initializeRenderer has run, or after freeCamera.
            mRenderer.onDrawFrame(null);
        }
    }
}

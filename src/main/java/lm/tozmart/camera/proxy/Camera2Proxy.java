/*
 * Runs one Camera2 preview that feeds two outputs. One is the renderer's SurfaceTexture. The other
 * is a YUV ImageReader whose frames go to the OnCameraFrameListener together with the stored
 * orientation and mirror flag. setUpCamera must pick mPreviewSize first; the preview then starts
 * from whichever comes last, onOpened or setSurfaceTexture. Callbacks run on a background
 * HandlerThread between onResume and onPause, and on the main looper otherwise.
 */
package lm.tozmart.camera.proxy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.util.Arrays;

import lm.tozmart.camera.listener.OnCameraFrameListener;

/**
 * Opens a Camera2 device and runs its preview into the renderer's SurfaceTexture and into an
 * ImageReader that hands each frame to the OnCameraFrameListener.
 */
public class Camera2Proxy {
    private static final String TAG = "Camera2Proxy";

    private final CameraManager mCameraManager;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private ImageReader mImageReader;
    private SurfaceTexture mSurfaceTexture;
    private Surface mPreviewSurface;
    private Size mPreviewSize;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;

    /**
     * Passed through unchanged with each frame; they do not alter the capture itself, and a change
     * applies from the next frame.
     */
    private int mOritation = 0;
    private boolean mIsMirror = false;
    private OnCameraFrameListener mFrameListener;

    public Camera2Proxy(Context context) {
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public void setCameraOritation(int oritation) {
        mOritation = oritation;
    }

    public void setLevelMirrorState(boolean isMirror) {
        mIsMirror = isMirror;
    }

    public void setOnCameraFrameListener(OnCameraFrameListener listener) {
        mFrameListener = listener;
    }

    // A camera opened before the texture existed starts its preview here.
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        mSurfaceTexture = surfaceTexture;
        if (mCameraDevice != null) {
            startPreview();
        }
    }

    /**
     * Uses the view's longer and shorter sides, so a 1080x1920 view and a 1920x1080 view pick the
     * same camera size. On CameraAccessException the previous size stays.
     */
    public void setUpCamera(int width, int height, String cameraId) {
        try {
            StreamConfigurationMap map = mCameraManager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            mPreviewSize = chooseSize(map.getOutputSizes(SurfaceTexture.class),
                    Math.max(width, height), Math.min(width, height));
        } catch (CameraAccessException e) {
            Log.e(TAG, "setUpCamera", e);
        }
    }

    // 长边和短边都不小于视图的最小尺寸，没有时取最大的
    private static Size chooseSize(Size[] sizes, int longSide, int shortSide) {
        // Seeds largest with the first entry, so the array must hold at least one size. Example
        // for longSide 1920 and shortSide 1080 with 3840x2160, 1920x1080, 1280x720 and 640x480:
        // the first two cover the view, and 1920x1080 wins on smaller area. If none covers it, the
        // largest area is returned. Equal areas keep the earlier entry.
        Size best = null;
        Size largest = sizes[0];
        for (Size size : sizes) {
            int area = size.getWidth() * size.getHeight();
            if (area > largest.getWidth() * largest.getHeight()) {
                largest = size;
            }
            if (Math.max(size.getWidth(), size.getHeight()) >= longSide
                    && Math.min(size.getWidth(), size.getHeight()) >= shortSide
                    && (best == null || area < best.getWidth() * best.getHeight())) {
                best = size;
            }
        }
        return best != null ? best : largest;
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    @SuppressLint("MissingPermission")
    public void openCamera(String cameraId) {
        // Closes any open session and device first, so switching cameras never leaves the previous
        // one open.
        stopCamera();
        if (mBackgroundHandler == null) {
            // Not resumed: the callbacks run on the main looper.
            mBackgroundHandler = new Handler(Looper.getMainLooper());
        }
        try {
            // The device arrives later in mStateCallback on this handler's thread; a missing
            // camera permission surfaces here as SecurityException and is only logged.
            mCameraManager.openCamera(cameraId, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "openCamera", e);
        }
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            // Clearing the field keeps stopCamera and setSurfaceTexture from using a closed
            // device.
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "camera error " + error);
            camera.close();
            mCameraDevice = null;
        }
    };

    private void startPreview() {
        // Called from onOpened before a texture exists, it returns here and leaves the start to
        // setSurfaceTexture.
        if (mSurfaceTexture == null) {
            return;
        }
        int width = mPreviewSize.getWidth();
        int height = mPreviewSize.getHeight();
        // Sizing the texture's buffers before wrapping it in a Surface makes the camera output
        // match mPreviewSize, which setUpCamera must already have set.
        mSurfaceTexture.setDefaultBufferSize(width, height);
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
        }
        Surface surface = mPreviewSurface = new Surface(mSurfaceTexture);
        if (mImageReader != null) {
            mImageReader.close();
        }
        // Holds at most two images. acquireLatestImage drops older ones so a slow listener gets
        // the newest frame, and it returns null when none is pending.
        mImageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
        mImageReader.setOnImageAvailableListener(reader -> {
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            if (mFrameListener != null) {
                mFrameListener.onCameraFrame(image, mOritation, mIsMirror);
            }
            // Closing returns the buffer to the reader; if both images stayed held, further
            // acquires would fail.
            image.close();
        }, mBackgroundHandler);
        try {
            // The request targets both surfaces, and both are session outputs; a target outside
            // the session would be rejected.
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            builder.addTarget(mImageReader.getSurface());
            mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            mCaptureSession = session;
                            try {
                                session.setRepeatingRequest(builder.build(), null, mBackgroundHandler);
                            } catch (CameraAccessException e) {
                                Log.e(TAG, "setRepeatingRequest", e);
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.e(TAG, "capture session configure failed");
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "startPreview", e);
        }
    }

    public void stopCamera() {
        // The session is closed before its device, and then the preview Surface is released. The
        // ImageReader stays for the next startPreview or onDestroy.
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
    }

    public void onResume() {
        // A fresh thread on each resume, since onPause quits the previous one.
        mBackgroundThread = new HandlerThread("Camera2Proxy");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    public void onPause() {
        // The camera is stopped before its callback thread quits. The handler is then cleared, so
        // a later openCamera falls back to the main looper.
        stopCamera();
        if (mBackgroundThread != null) {
            mBackgroundThread.quitSafely();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
    }

    public void onDestroy() {
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }
}

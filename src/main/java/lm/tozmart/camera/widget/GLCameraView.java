package lm.tozmart.camera.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import lm.tozmart.camera.render.CameraRender;

/**
 * The GL surface of CameraView. It renders continuously; CameraRender picks up new camera frames
 * on the next draw.
 */
public class GLCameraView extends GLSurfaceView {

    public GLCameraView(Context context) {
        super(context);
    }

    public GLCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraRender init(String cameraId, int rotation) {
        CameraRender renderer = new CameraRender(getContext());
        renderer.initCameraInfo(cameraId, rotation);
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        return renderer;
    }
}

package lm.tozmart.camera.listener;

import android.media.Image;

public interface OnCameraFrameListener {
    // The image is closed after this call returns.
    void onCameraFrame(Image image, int oritation, boolean isMirror);
}

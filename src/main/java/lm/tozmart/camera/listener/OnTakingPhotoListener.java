package lm.tozmart.camera.listener;

import java.nio.ByteBuffer;

public interface OnTakingPhotoListener {
    // RGBA pixels of the drawn frame, width x height x 4 bytes
    void onTakingPhoto(ByteBuffer buffer);
}

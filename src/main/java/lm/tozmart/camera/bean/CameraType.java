/*
 * Lens facings the camera lookup accepts, each carrying its Camera2 constant; only the back camera
 * is listed.
 */
package lm.tozmart.camera.bean;

import android.hardware.camera2.CameraCharacteristics;

public enum CameraType {
    CAMERA_BACK(CameraCharacteristics.LENS_FACING_BACK);

    // CameraCharacteristics.LENS_FACING value
    public final int lensFacing;

    CameraType(int lensFacing) {
        this.lensFacing = lensFacing;
    }
}

/*
 * Reports a camera setting change; the tests see it fire only when a choice differs from the
 * current one.
 */
package lm.tozmart.camera.listener;

public interface OnCameraSettingChangedListener {
    void onCameraSettingChanged(boolean isChanged);
}

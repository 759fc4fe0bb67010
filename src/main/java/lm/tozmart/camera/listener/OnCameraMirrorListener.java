/*
 * Receives the same settings object, updated, after the other-settings dialog is confirmed.
 */
package lm.tozmart.camera.listener;

import lm.tozmart.camera.bean.CameraSettingInfo;

public interface OnCameraMirrorListener {
    void onCameraMirror(CameraSettingInfo cameraSettingInfo);
}

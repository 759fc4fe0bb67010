/*
 * The three actions of the bottom settings menu, in the order its items are listed.
 */
package lm.tozmart.camera.listener;

public interface OnCameraSettingListener {
    void onSwitchCamera();

    void onTurnPreviewDitection();

    void onOtherSetting();
}

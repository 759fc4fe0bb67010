/*
 * Receives the chosen list entry as text, such as a camera id or an angle.
 */
package lm.tozmart.camera.listener;

public interface OnCameraSelectListener {
    void onCameraSelect(String item);
}

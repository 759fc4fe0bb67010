/*
 * Builds the camera-setting dialogs. One is a single-choice list that returns the picked text. The
 * other is a two-box dialog for mirror and grid line that writes into the given CameraSettingInfo.
 */
package lm.tozmart.camera.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.List;

import lm.tozmart.camera.R;
import lm.tozmart.camera.bean.CameraSettingInfo;
import lm.tozmart.camera.listener.OnCameraMirrorListener;
import lm.tozmart.camera.listener.OnCameraSelectListener;

public class CameraDialog {
    // CameraView.TYPE_DIALOG_CAMERA; any other type lists preview rotations
    private static final int TYPE_DIALOG_CAMERA = 1;

    /**
     * Hands back the item text rather than its index, so the caller gets a camera id or rotation
     * string directly; dismissing the list calls nothing.
     */
    public static void showCameraDialog(Activity activity, List<String> items, OnCameraSelectListener listener, int type) {
        new AlertDialog.Builder(activity)
                .setTitle(type == TYPE_DIALOG_CAMERA ? R.string.choose_camera : R.string.preview_rotation)
                .setItems(items.toArray(new String[0]), (d, which) -> listener.onCameraSelect(items.get(which)))
                .show();
    }

    // 镜像和网格线; the choices are written into the info on confirm
    public static void showCameraDialog(Activity activity, CameraSettingInfo info, OnCameraMirrorListener listener) {
        String[] items = {activity.getString(R.string.mirror), activity.getString(R.string.grid_line)};
        // The box listener and the confirm handler share the checked array, so ticks reach info
        // only when confirm is pressed; cancelling leaves info untouched. Index 0 is mirror and
        // index 1 is grid line, matching items.
        boolean[] checked = {info.isMirror(), info.isShowLine()};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.other_setting)
                .setMultiChoiceItems(items, checked, (d, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.confirm, (d, which) -> {
                    info.setMirror(checked[0]);
                    info.setShowLine(checked[1]);
                    listener.onCameraMirror(info);
                })
                .show();
    }
}

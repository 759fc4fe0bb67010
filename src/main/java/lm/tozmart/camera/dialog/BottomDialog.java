/*
 * Shows the three-item settings menu anchored to the bottom of the window and forwards the tapped
 * item to the matching OnCameraSettingListener method.
 */
package lm.tozmart.camera.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;

import lm.tozmart.camera.R;
import lm.tozmart.camera.listener.OnCameraSettingListener;

/**
 * 底部设置菜单: switch camera, turn preview, other settings. A choice closes the dialog.
 */
public class BottomDialog {

    public static void showCameraSettingDialog(Context context, OnCameraSettingListener listener) {
        String[] items = {
                context.getString(R.string.switch_camera),
                context.getString(R.string.turn_preview),
                context.getString(R.string.other_setting)};
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setItems(items, (d, which) -> {
                    // Indexes follow the items array: 0 switches camera, 1 turns the preview, and
                    // any later index goes to the other settings.
                    if (which == 0) {
                        listener.onSwitchCamera();
                    } else if (which == 1) {
                        listener.onTurnPreviewDitection();
                    } else {
                        listener.onOtherSetting();
                    }
                })
                .create();
        // The window exists once create has run, so gravity is set between create and show.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }
}

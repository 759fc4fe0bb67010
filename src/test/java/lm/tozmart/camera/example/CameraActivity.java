/*
 * Example host that builds a CameraView in code and turns on its settings button and grid. It logs
 * the byte count of each photo and takes a photo on every tap of the view. It forwards resume,
 * pause and destroy to the view so the camera follows the activity's lifecycle.
 */
package lm.tozmart.camera.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import lm.tozmart.camera.widget.CameraView;

/**
 * Example: a screen that shows the camera preview with the settings button and the grid; a tap
 * takes a photo.
 */
public class CameraActivity extends Activity {
    CameraView cameraView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraView = new CameraView(this);
        setContentView(cameraView);
        cameraView.initCamera(this);
        cameraView.isShowSettingButton(true);
        cameraView.isShowGridLine(true);
        // The tests read this log line under the CameraActivity tag to check the photo size.
        cameraView.setOnTakingPhotoListener(photo -> Log.i("CameraActivity", "photo: " + photo.remaining() + " bytes"));
        cameraView.setOnClickListener(v -> cameraView.takingPhoto());
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.onResume();
    }

    @Override
    protected void onPause() {
        cameraView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        cameraView.onDestroy();
        super.onDestroy();
    }
}

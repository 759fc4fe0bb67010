/*
 * Finds camera ids through the system CameraManager: the first id facing a given way, and all ids
 * for the switch list. It also gives the preview angles other than the current one for the turn
 * list. It is shared per application context, as CameraParamConfig is.
 */
package lm.tozmart.camera.util;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lm.tozmart.camera.bean.CameraType;

/**
 * Looks up the device cameras through CameraManager.
 */
public class CameraUtil {
    private static final String TAG = "CameraUtil";
    private static final String[] ROTATIONS = {"0", "90", "180", "270"};

    private static CameraUtil instance;
    private final Context mContext;
    private final CameraManager mCameraManager;

    private CameraUtil(Context context) {
        mContext = context;
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public static synchronized CameraUtil getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.mContext != app) {
            instance = new CameraUtil(app);
        }
        return instance;
    }

    // 第一个该朝向的相机 id，没有时为 ""
    public String getCurrentCameraId(CameraType type) {
        try {
            // Ids are checked in the order the system lists them, so the first matching camera
            // wins; an access failure ends the search with the empty result.
            for (String id : mCameraManager.getCameraIdList()) {
                Integer facing = mCameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == type.lensFacing) {
                    return id;
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "getCurrentCameraId", e);
        }
        return "";
    }

    public List<String> getCameraList() {
        try {
            // The returned list is fixed-size; a failure yields an empty, modifiable list.
            return Arrays.asList(mCameraManager.getCameraIdList());
        } catch (CameraAccessException e) {
            Log.e(TAG, "getCameraList", e);
            return new ArrayList<>();
        }
    }

    // 除当前角度外的预览角度
    public List<String> getRotations(String current) {
        // Copied into an ArrayList because a list from Arrays.asList cannot remove. remove matches
        // by string, so "90" leaves ["0", "180", "270"], and a value outside the four leaves all
        // of them.
        List<String> rotations = new ArrayList<>(Arrays.asList(ROTATIONS));
        rotations.remove(current);
        return rotations;
    }
}

/*
 * Persists the chosen camera id, preview turn and mirror flag in a private preferences file. When
 * nothing is stored, the defaults are "0", 0 and false. Callers share one instance through
 * getInstance, which binds it to the application context. Each setter writes with apply, so a
 * later getter on the same preferences sees the new value at once while the disk write finishes in
 * the background.
 */
package lm.tozmart.camera.bean.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Camera id, preview orientation and mirror state, kept in the application's SharedPreferences.
 */
public class CameraParamConfig {
    private static final String PREFS_NAME = "camera_param_config";
    private static final String KEY_CAMERA_ID = "camera_id";
    private static final String KEY_PREVIEW_ORITATION = "preview_oritation";
    private static final String KEY_LEVEL_MIRROR_STATE = "level_mirror_state";

    private static CameraParamConfig instance;
    private final Context mContext;
    private final SharedPreferences mPreferences;

    private CameraParamConfig(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized CameraParamConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Compares contexts by identity: a different application context, as a test runtime can
        // create, replaces the instance so it never reads another context's preferences.
        if (instance == null || instance.mContext != app) {
            instance = new CameraParamConfig(app);
        }
        return instance;
    }

    public String getCameraId() {
        return mPreferences.getString(KEY_CAMERA_ID, "0");
    }

    public void setCameraId(String cameraId) {
        mPreferences.edit().putString(KEY_CAMERA_ID, cameraId).apply();
    }

    public int getPreviewOritation() {
        return mPreferences.getInt(KEY_PREVIEW_ORITATION, 0);
    }

    public void setPreviewOritation(int oritation) {
        mPreferences.edit().putInt(KEY_PREVIEW_ORITATION, oritation).apply();
    }

    public boolean getLevelMirrorState() {
        return mPreferences.getBoolean(KEY_LEVEL_MIRROR_STATE, false);
    }

    public void setLevelMirrorState(boolean state) {
        mPreferences.edit().putBoolean(KEY_LEVEL_MIRROR_STATE, state).apply();
    }
}

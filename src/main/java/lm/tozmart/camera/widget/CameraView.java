/*
 * Wraps the GL preview in a frame layout with a line overlay and a settings button, and forwards
 * the host's calls to the CameraRender that the GL view returns from init. initCamera must run
 * before openCamera, takingPhoto and the listener setters; until then renderer is null and those
 * calls only show a toast. Camera id, preview rotation and mirror state live in CameraParamConfig:
 * initCamera reads them, and the settings dialogs write them there before pushing the change to
 * the renderer. onPause sets a stop flag so the next onResume reopens the camera, and onResume
 * also loads OpenCV.
 */
package lm.tozmart.camera.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lm.tozmart.camera.R;
import lm.tozmart.camera.bean.CameraSettingInfo;
import lm.tozmart.camera.bean.CameraType;
import lm.tozmart.camera.bean.config.CameraParamConfig;
import lm.tozmart.camera.dialog.BottomDialog;
import lm.tozmart.camera.dialog.CameraDialog;
import lm.tozmart.camera.listener.OnCameraFrameListener;
import lm.tozmart.camera.listener.OnCameraMirrorListener;
import lm.tozmart.camera.listener.OnCameraSelectListener;
import lm.tozmart.camera.listener.OnCameraSettingChangedListener;
import lm.tozmart.camera.listener.OnCameraSettingListener;
import lm.tozmart.camera.listener.OnTakingPhotoListener;
import lm.tozmart.camera.render.CameraRender;
import lm.tozmart.camera.util.CameraUtil;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;

public class CameraView extends FrameLayout {

    /**
     * Set by initCamera; toasts and dialogs are shown on it.
     */
    private Activity mActivity = null;
    /**
     * Created once OpenCV reports success in mLoaderCallback.
     */
    private Mat imageMat;

    /**
     * Kept as a string so it can be compared with the rotation dialog's choices; initCamera loads
     * it from the config and the rotation dialog updates it.
     */
    private String defaultRotation = "0";
    private CameraRender renderer = null;

    private ImageButton imagesetting = null;
    private GLCameraView glcameraview = null;
    private boolean isShowSettingButton = false;

    private LineView lineview = null;
    private boolean isShowGridLine = false;
    /**
     * Last mirror state applied through the settings dialog; otherSetting compares against it and
     * skips unchanged choices.
     */
    private boolean defaultMirrorState = false;

    private static final int TYPE_DIALOG_CAMERA = 1;
    private static final int TYPE_DIALOG_ORITATION = 2;
    private CameraSettingInfo cameraSettingInfo;

    private int isAutoOpenCameraCode;
    /**
     * Set by onPause so the following onResume reopens the camera; it stays false on the first
     * resume.
     */
    private boolean isStop = false;

    public CameraView(@NonNull Context context) {
        super(context);
        initView();
    }

    public CameraView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CameraView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }
    
    /**
     * When initDebug finds the library packaged with the app, the callback is called directly with
     * SUCCESS; otherwise the OpenCV manager loads it asynchronously and calls back later.
     */
    private void initOpencv() {
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("4.0.1", mActivity, mLoaderCallback);
        }else {
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    /**
     * Returns with a toast when no back camera id is found. The stored camera id is written back
     * to the config and passed to the GL view with the stored rotation, and the auto-open code is
     * copied into the renderer, where onSurfaceChanged reads it.
     */
    public void initCamera(Activity activity){
        setActivity(activity);
        String cameraId = getDefaultCameraId();
        if (TextUtils.isEmpty(cameraId)){
            Toast.makeText(activity, "没有识别到相机设备", Toast.LENGTH_SHORT).show();
            return;
        }
        setCameraId(CameraParamConfig.getInstance(activity).getCameraId());
        defaultRotation = String.valueOf(CameraParamConfig.getInstance(mActivity).getPreviewOritation());
        renderer = glcameraview.init(CameraParamConfig.getInstance(mActivity).getCameraId(), Integer.parseInt(defaultRotation));
        renderer.setGlInitState(this.isAutoOpenCameraCode);
    }

    private void setActivity(Activity a){
        this.mActivity = a;
    }

    private void setCameraId(String cameraId){
        CameraParamConfig.getInstance(getContext()).setCameraId(cameraId);
    }

    private String getDefaultCameraId(){
        return CameraUtil.getInstance(mActivity).getCurrentCameraId(CameraType.CAMERA_BACK);
    }

    /**
     * Only takes effect when called before initCamera, which copies the code into the renderer.
     */
    public void isAutoOpenCamera(boolean isAutoOpenCamera){
        this.isAutoOpenCameraCode = isAutoOpenCamera ? CameraRender.IS_AUTO_OPEN_CAMERA : CameraRender.IS_NOT_AUTO_OPEN_CAMERA;
    }

    /**
     * Writes only to the config; the renderer sees it when initCamera next reads it.
     */
    public void setPreviewOritation(int oritation){
        CameraParamConfig.getInstance(getContext()).setPreviewOritation(oritation);
    }

    public void setMirrorState(boolean state){
        CameraParamConfig.getInstance(getContext()).setLevelMirrorState(state);
    }

    public void isShowSettingButton(boolean status){
        this.isShowSettingButton = status;
        initSettingButton();
    }

    public void isShowGridLine(boolean status){
        this.isShowGridLine = status;
        initGridLineView();
    }

    private void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.layout_camera_view, this);
        glcameraview = findViewById(R.id.glcameraview);
        lineview = findViewById(R.id.lineview);
        imagesetting = findViewById(R.id.imagesetting);
        // initCamera has not loaded the config yet, so the settings start with lines and mirror
        // off and rotation "0".
        cameraSettingInfo = new CameraSettingInfo(false, false, Integer.parseInt(defaultRotation));
        defaultMirrorState = cameraSettingInfo.isMirror();
        initSettingButton();
        initCameraSettingDialog();

        // initCamera hands this to the renderer: the camera opens as soon as the surface is sized,
        // unless isAutoOpenCamera(false) was called before initCamera.
        this.isAutoOpenCameraCode = CameraRender.IS_AUTO_OPEN_CAMERA;
    }

    private void initSettingButton(){
        if (isShowSettingButton){
            imagesetting.setVisibility(VISIBLE);
        }else{
            imagesetting.setVisibility(GONE);
        }
    }

    private void initGridLineView(){
        if (isShowGridLine){
            lineview.setVisibility(VISIBLE);
        }else{
            lineview.setVisibility(GONE);
        }
    }

    private void initCameraSettingDialog(){
        imagesetting.setOnClickListener(v -> handleSettingEvent());
    }

    /**
     * Falls back to 1080x1920 before initCamera; after it, the renderer returns null until its
     * first onSurfaceChanged sets the viewport.
     */
    public Size getPreviewSize(){
        if (renderer != null){
            return renderer.getPreviewSize();
        }
        return new Size(1080, 1920);
    }

    public void openCamera(){
        if (renderer != null){
            // In the not-auto state a toast is shown instead; the renderer leaves that state on
            // its first onSurfaceChanged.
            if (renderer.getGlInitState() != CameraRender.IS_AUTO_OPEN_CAMERA){
                showInitToast();
                return;
            }
            renderer.openCamera();
        }else{
            showInitToast();
        }
    }

    public void stopCamera(){
        if (renderer != null){
            renderer.stopCamera();
        }
    }

    private void showInitToast(){
        Toast.makeText(mActivity, "请先初始化相机", Toast.LENGTH_SHORT).show();
    }

    private void handleSettingEvent(){
        BottomDialog.showCameraSettingDialog(getContext(), new OnCameraSettingListener() {
            @Override
            public void onSwitchCamera() {
                switchCamera();
            }

            @Override
            public void onTurnPreviewDitection() {
                turnPreviewDitection();
            }

            @Override
            public void onOtherSetting() {
                otherSetting();
            }
        });
    }

    // 切换摄像头
    private void switchCamera(){
        // Ignores an empty or unchanged choice. The new id is stored before the renderer check, so
        // it also applies at the next initCamera. The switch flag makes the next drawn frame give
        // the new proxy a fresh texture, and requestRender asks for that frame.
        CameraDialog.showCameraDialog(mActivity, CameraUtil.getInstance(mActivity).getCameraList(), new OnCameraSelectListener() {
            @Override
            public void onCameraSelect(String cameraId) {
                if (TextUtils.isEmpty(cameraId) || CameraParamConfig.getInstance(mActivity).getCameraId().equals(cameraId)) return;

                if (onChangeListener != null) {
                    onChangeListener.onCameraSettingChanged(true);
                }
                CameraParamConfig.getInstance(mActivity).setCameraId(cameraId);
                if (renderer == null){
                    showInitToast();
                    return;
                }

                // Also calls onDestroy on the old proxy before initCameraInfo replaces it.
                renderer.onPause();

                renderer.initCameraInfo(cameraId, Integer.parseInt(defaultRotation));
                glcameraview.requestRender();

                renderer.switchCamera();
                renderer.openCamera();
            }
        }, TYPE_DIALOG_CAMERA);
    }

    // 旋转预览
    private void turnPreviewDitection(){
        // An empty or equal choice is ignored. The new rotation is saved to the config before the
        // renderer check, so it is kept even when no renderer exists yet.
        CameraDialog.showCameraDialog(mActivity, CameraUtil.getInstance(mActivity).getRotations(defaultRotation), new OnCameraSelectListener() {
            @Override
            public void onCameraSelect(String rotation) {
                if (TextUtils.isEmpty(rotation) || defaultRotation.equals(rotation)) return;
                if (onChangeListener != null) {
                    onChangeListener.onCameraSettingChanged(true);
                }
                defaultRotation = rotation;
                CameraParamConfig.getInstance(getContext()).setPreviewOritation(Integer.parseInt(defaultRotation));
                if (renderer == null){
                    showInitToast();
                    return;
                }

                glcameraview.requestRender();
                // Turning keeps the stored mirror state.
                renderer.switchPreviewRotation(Integer.parseInt(defaultRotation), CameraParamConfig.getInstance(getContext()).getLevelMirrorState());
            }
        }, TYPE_DIALOG_ORITATION);
    }

    private void otherSetting(){
        // The line overlay is updated for every result, but the renderer is touched only when the
        // mirror choice differs from defaultMirrorState.
        CameraDialog.showCameraDialog(mActivity, cameraSettingInfo, new OnCameraMirrorListener() {
            @Override
            public void onCameraMirror(CameraSettingInfo cameraSettingInfo) {
                isShowGridLine = cameraSettingInfo.isShowLine();
                boolean isMirror = cameraSettingInfo.isMirror();
                initGridLineView();
                if (defaultMirrorState == isMirror) return;

                if (onChangeListener != null) {
                    onChangeListener.onCameraSettingChanged(true);
                }
                defaultMirrorState = isMirror;
                CameraParamConfig.getInstance(getContext()).setLevelMirrorState(isMirror);
                if (renderer == null){
                    showInitToast();
                    return;
                }
                glcameraview.requestRender();
                renderer.switchPreviewRotation(Integer.parseInt(defaultRotation), isMirror);
            }
        });
    }

    /**
     * The listener set through setOnTakingPhotoListener receives the pixels after the next drawn
     * frame.
     */
    public void takingPhoto(){
        if (renderer != null){
            renderer.takingPhoto();
        }else{
            showInitToast();
        }
    }

    /**
     * The listener is stored on the renderer, not here, so this must follow initCamera.
     */
    public void setOnTakingPhotoListener(OnTakingPhotoListener listener) {
        if (renderer != null){
            renderer.setOnTakingPhotoListener(listener);
        }else{
            showInitToast();
        }
    }

    public void setOnCameraFrameListener(OnCameraFrameListener onCameraFrameListener){
        if (renderer != null){
            renderer.setOnCameraFrameListener(onCameraFrameListener);
        }else{
            showInitToast();
        }
    }

    /**
     * OpenCV loading runs on every resume. After a pause the camera is reopened, since the
     * renderer's onPause also called onDestroy on the proxy.
     */
    public void onResume(){
        initOpencv();
        if (renderer != null){
            renderer.onResume();
        }
        if (isStop){
            if (renderer != null){
                renderer.openCamera();
            }
            isStop = false;
        }
    }

    public void onPause(){
        if (renderer != null){
            renderer.onPause();
        }
        isStop = true;
    }

    /**
     * The renderer's onDestroy has an empty body, so camera release happens in onPause.
     */
    public void onDestroy(){
        if (renderer != null){
            renderer.onDestroy();
        }
    }

    /**
     * Called with true just before a camera, rotation or mirror change is applied; it may be null.
     */
    private OnCameraSettingChangedListener onChangeListener;
    public void setOnCameraSettingChangedListener(OnCameraSettingChangedListener onChangeListener){
        this.onChangeListener = onChangeListener;
    }

    /**
     * On SUCCESS an empty Mat is created; any status not listed below goes to the base class
     * handling.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(mActivity) {
        @Override
        public void onManagerConnected(int status){
            switch (status){
                case LoaderCallbackInterface.SUCCESS:
                {
                    imageMat = new Mat();
                }
                break;
                // 这些失败状态不交给默认处理
                case LoaderCallbackInterface.MARKET_ERROR:
                case LoaderCallbackInterface.INSTALL_CANCELED:
                case LoaderCallbackInterface.INCOMPATIBLE_MANAGER_VERSION:
                case LoaderCallbackInterface.INIT_FAILED:
                break;
                default:
                {
                    super.onManagerConnected(status);
                }
                break;
            }
        }
    };

}

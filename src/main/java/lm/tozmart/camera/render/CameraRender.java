/*
 * Draws the camera preview with OpenGL ES 2.0. The camera proxy streams frames into a
 * SurfaceTexture that wraps an external OES texture, and each onDrawFrame latches the newest frame
 * and draws it as one full-view quad through a shader program loaded from assets. onSurfaceCreated
 * builds the program and texture, onSurfaceChanged sizes the viewport and may open the camera, and
 * onDrawFrame carries out pending work. Camera switches, rotation changes and photo requests only
 * set boolean flags, and the next onDrawFrame acts on them so their GL work runs on the renderer
 * thread. initCameraInfo must run before the surface callbacks, since they all use the proxy it
 * creates.
 */
package lm.tozmart.camera.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.util.Size;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import lm.tozmart.camera.base.BaseRenderer;
import lm.tozmart.camera.bean.config.CameraParamConfig;
import lm.tozmart.camera.listener.OnCameraFrameListener;
import lm.tozmart.camera.listener.OnTakingPhotoListener;
import lm.tozmart.camera.proxy.Camera2Proxy;
import lm.tozmart.camera.util.BufferUtil;
import lm.tozmart.camera.util.VertexRotationUtil;

public class CameraRender extends BaseRenderer implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Found in onSurfaceCreated; updateVertex points this attribute at each rebuilt vertex buffer.
     */
    private int aPositionLocation = 0;
    private int uTextureUnitLocation = 0;
    private FloatBuffer mVertexData;
    private FloatBuffer mTexVertexBuffer;

    /**
     * Name of the current OES texture; 0 until the first createOESTextureId succeeds, and replaced
     * on each camera switch.
     */
    private int textureId = 0;
    private SurfaceTexture surfaceTexture = null;
    /**
     * Set by onFrameAvailable and cleared in onDrawFrame, so updateTexImage runs at most once per
     * drawn frame and only when the camera delivered a new one.
     */
    private boolean updateSurface = false;
    private boolean isSwitchCamera = false;
    private boolean isSwitchPreviewRotation = false;

    private Context mContext = null;
    private Camera2Proxy mCameraHelper;
    private String mCameraId = "0";
    /**
     * Passed both to the camera proxy and to VertexRotationUtil.rotate; the values 0 and 180 take
     * the cropping branch in initViewPreviewSize.
     */
    private int mScreenOritation;
    private Size previewSize;
    private boolean isMirror = false;
    
    /**
     * Set by takingPhoto and cleared after the next draw, so the pixels read are those of the
     * frame just rendered.
     */
    private boolean isTakingPhoto = false;
    private ByteBuffer photoBuffer = null;

    private static final String VERTEX_ASSET_FILE = "vert.glsl";
    private static final String FRAGMENT_ASSET_FILE = "frag.glsl";
    private static final int POSITION_COMPONENT_COUNT = 2;
    
    /**
     * Holds IS_AUTO_OPEN_CAMERA or IS_NOT_AUTO_OPEN_CAMERA. In the not-auto state the first
     * onSurfaceChanged or openCamera call only switches it to auto without opening, so the camera
     * opens on the call after that.
     */
    private int glInitState = 0;
    public final static int IS_NOT_AUTO_OPEN_CAMERA = 0;
    public final static int IS_AUTO_OPEN_CAMERA = 1;

    // 顶点数组
    private float POINT_DATA[] = {
            -1f, -1f,
            -1f, 1f,
            1f, 1f,
            1f, -1f};

    // 纹理顶点数组
    private float TEX_VERTEX[] = {
            0f, 1f,
            0f, 0f,
            1f, 0f,
            1f, 1f
    };

    private static final int TEX_VERTEX_COMPONENT_COUNT = 2;

    public int getGlInitState() {
        return glInitState;
    }

    public void setGlInitState(int glInitState) {
        this.glInitState = glInitState;
    }

    public CameraRender(Context context) {
        mContext = context;

        // Built once from the unrotated quad; updateVertex later replaces mVertexData with a
        // rotated and flipped copy.
        mVertexData = BufferUtil.createFloatBuffer(POINT_DATA);
        mTexVertexBuffer = BufferUtil.createFloatBuffer(TEX_VERTEX);
    }

    /**
     * Creates a new Camera2Proxy on every call, so a camera switch works with a fresh proxy; it
     * receives the rotation and the stored mirror state before any SurfaceTexture is attached.
     */
    public void initCameraInfo(String cameraId, int screenOritation){
        this.mCameraId = cameraId;
        this.mScreenOritation = screenOritation;
        mCameraHelper = new Camera2Proxy(mContext);
        mCameraHelper.setCameraOritation(mScreenOritation);
        isMirror = CameraParamConfig.getInstance(mContext).getLevelMirrorState();
        mCameraHelper.setLevelMirrorState(isMirror);
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {

        Log.e("toz_camera", "onSurfaceCreated------------");

        String vertexSource = getStringFromFileInAssets(mContext, VERTEX_ASSET_FILE);
        String fragmentSource = getStringFromFileInAssets(mContext, FRAGMENT_ASSET_FILE);
        makeProgram(vertexSource, fragmentSource);

        aPositionLocation = getAttrib("a_Position");
        int aTexCoordLocation = getAttrib("a_TexCoord");
        uTextureUnitLocation = getUniform("u_TextureUnit");
        // Needs the GL context, so it runs here and not in the constructor; it also hands the new
        // SurfaceTexture to the camera proxy.
        createOESTextureId();

        // position(0) makes GL read from the first float; a stride of 0 means the two floats of
        // each vertex are tightly packed.
        mVertexData.position(0);
        GLES20.glVertexAttribPointer(aPositionLocation, POSITION_COMPONENT_COUNT, GLES20.GL_FLOAT,
                false, 0, mVertexData);
        GLES20.glEnableVertexAttribArray(aPositionLocation);

        mTexVertexBuffer.position(0);
        GLES20.glVertexAttribPointer(aTexCoordLocation, TEX_VERTEX_COMPONENT_COUNT, GLES20.GL_FLOAT,
                false, 0, mTexVertexBuffer);
        GLES20.glEnableVertexAttribArray(aTexCoordLocation);

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // 允许混合
        GLES20.glEnable(GLES20.GL_BLEND);
        // 设置混合方式 GL_ONE, GL_ONE_MINUS_SRC_ALPHA
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    }

    /**
     * If glGenTextures yields 0, this returns and keeps the previous textureId and surfaceTexture.
     * It runs again on every camera switch, giving the camera a new texture each time and
     * releasing the previous one.
     */
    private void createOESTextureId(){
        // 创建OES纹理
        int[] textures = new int[1];
        // 创建一个纹理
        GLES20.glGenTextures(1, textures, 0);
        if(textures[0] == 0){
            return;
        }
        if (surfaceTexture != null){
            surfaceTexture.release();
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        textureId = textures[0];
        // 绑定纹理
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        // The SurfaceTexture wraps the new texture name, so camera frames written to it become
        // samplable through textureId after updateTexImage.
        surfaceTexture = new SurfaceTexture(textures[0]);
        surfaceTexture.setOnFrameAvailableListener(this);
        mCameraHelper.setSurfaceTexture(surfaceTexture);
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        Log.e("toz_camera", "onSurfaceChanged------------");
        this.viewWidth = width;
        this.viewHeight = height;
        mCameraHelper.setUpCamera(width, height, mCameraId);
        previewSize = mCameraHelper.getPreviewSize();
        initViewPreviewSize();
        // With auto-open the camera starts here; otherwise this first sizing only switches the
        // state to auto, so a later openCamera call opens it.
        if (glInitState == IS_AUTO_OPEN_CAMERA){
            openCamera();
        }else{
            glInitState = IS_AUTO_OPEN_CAMERA;
        }
        updateVertex(mScreenOritation, isMirror);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {

        // Set by switchCamera; the new texture and SurfaceTexture go to the proxy that
        // initCameraInfo just created.
        if (isSwitchCamera) {
            isSwitchCamera = false;
            createOESTextureId();

            // 适应屏幕的顶点
            updateVertex(mScreenOritation, isMirror);
        }

        if(isSwitchPreviewRotation){
            isSwitchPreviewRotation = false;

            // 防止旋转大小问题
            initViewPreviewSize();
            // 适应屏幕的顶点
            updateVertex(mScreenOritation, isMirror);
        }

        if (updateSurface) {
            updateSurface = false;
            // 更新纹理，然后才能取到新的图像数据
            surfaceTexture.updateTexImage();
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // 激活纹理单元
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // 绑定纹理
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        // Points the sampler uniform at unit 0, the unit activated just above.
        GLES20.glUniform1i(uTextureUnitLocation, 0);

        // 4 vertices, drawn as a fan that makes the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, POINT_DATA.length / POSITION_COMPONENT_COUNT);

        // Reading here, right after glDrawArrays, captures the frame just drawn before onDrawFrame
        // returns.
        if (isTakingPhoto) {
            isTakingPhoto = false;
            photoBuffer = getFrameBuffer();
            listener.onTakingPhoto(photoBuffer);
        }
    }
    
    private ByteBuffer getFrameBuffer() {
        // Four bytes per RGBA pixel, so a 1080x1920 view needs 1080 * 1920 * 4 = 8,294,400 bytes.
        // glReadPixels fills rows starting from the bottom of the surface, and rewind resets the
        // position to 0 for the listener.
        ByteBuffer pixelBuffer = ByteBuffer.allocate(viewWidth * viewHeight * 4);
        pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        pixelBuffer.rewind();
        return pixelBuffer;
    }

    /**
     * Rotates the unrotated POINT_DATA each time, not the current buffer, so repeated calls don't
     * pile rotations up. It re-points the attribute, so it must run on the GL thread.
     */
    private void updateVertex(int oritation, boolean isflip){
        float[] v = VertexRotationUtil.rotate(POINT_DATA, oritation);
        v = VertexRotationUtil.flip(v, isflip, false);
        mVertexData = BufferUtil.createFloatBuffer(v);

        mVertexData.position(0);
        GLES20.glVertexAttribPointer(aPositionLocation, POSITION_COMPONENT_COUNT, GLES20.GL_FLOAT,
                false, 0, mVertexData);
        GLES20.glEnableVertexAttribArray(aPositionLocation);
    }

    /**
     * Viewport size last set by resizePreview and returned by getPreviewSize; null before the
     * first onSurfaceChanged.
     */
    private Size cameraPreviewSize = null;
    private void resizePreview(int w, int h, int x, int y){
        cameraPreviewSize = new Size(w, h);
        GLES20.glViewport(x, y, w, h);
    }

    private void initViewPreviewSize(){
        // 防止旋转大小问题
        float h = (float) previewSize.getHeight() / previewSize.getWidth();
        // For 0 and 180 the viewport keeps the view height and scales the width by the inverse
        // ratio; a width larger than the view gives a negative x that centres it.
        if (mScreenOritation == 0 || mScreenOritation == 180){
            // For a 1080x1920 view the width is 1920 / 0.5625 = 3413 and x is (1080 - 3413) / 2
            // = -1166. The preview is centered and cropped on both sides.
            int w = (int) (viewHeight / h);
            int x = (viewWidth - w) / 2;
            resizePreview(w, viewHeight, x, 0);
        }else{
            // For a 1920x1080 view and ratio 0.5625, 1080 * 0.5625 = 607.5 is below 1920, so h
            // becomes 1920 / 1080 and the viewport is 1920x1080. For a 1080x1920 view, 1920 *
            // 0.5625 = 1080 is not below 1080, so the viewport is 1080x1920.
            if (viewHeight * h < viewWidth){
                h = (float) viewWidth / viewHeight;
                resizePreview(viewWidth, (int) (viewWidth / h), 0, 0);
            }else{
                resizePreview((int) (viewHeight * h), viewHeight, 0, 0);
            }
        }
    }

    /**
     * Set in onSurfaceChanged and 0 before it; openCamera and getFrameBuffer read them.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // SurfaceTexture may call this on any thread, so it only sets a flag; updateTexImage needs
        // the GL context and runs in onDrawFrame.
        updateSurface = true;
    }

    public Size getPreviewSize() {
        return cameraPreviewSize;
    }

    /**
     * Sets up the proxy again from the stored view size before opening, so a reopen after a pause
     * uses the current camera id.
     */
    public void openCamera(){
        if (glInitState == IS_AUTO_OPEN_CAMERA){
            mCameraHelper.setUpCamera(viewWidth, viewHeight, mCameraId);
            previewSize = mCameraHelper.getPreviewSize();
            mCameraHelper.openCamera(mCameraId);
        }else{
            glInitState = IS_AUTO_OPEN_CAMERA;
        }
    }

    public void stopCamera(){
        // initCameraInfo may not have run yet, so the proxy can still be null.
        if (mCameraHelper != null){
            mCameraHelper.stopCamera();
        }
    }

    public void switchCamera(){
        isSwitchCamera = true;
    }

    private OnTakingPhotoListener listener = null;
    public void setOnTakingPhotoListener(OnTakingPhotoListener listener) {
        this.listener = listener;
    }

    public void takingPhoto(){
        isTakingPhoto = true;
    }

    public void setOnCameraFrameListener(OnCameraFrameListener onCameraFrameListener){
        mCameraHelper.setOnCameraFrameListener(onCameraFrameListener);
    }

    // 切换预览方向
    public void switchPreviewRotation(int oritation, boolean isMirror){
        this.mScreenOritation = oritation;
        mCameraHelper.setCameraOritation(mScreenOritation);
        this.isMirror = isMirror;
        isSwitchPreviewRotation = true;
        mCameraHelper.setLevelMirrorState(isMirror);
    }

    public void onResume() {
        mCameraHelper.onResume();
    }

    /**
     * Calls both onPause and onDestroy on the proxy, which leaves onDestroy below with nothing to
     * do.
     */
    public void onPause() {
        mCameraHelper.onPause();
        mCameraHelper.onDestroy();
    }

    public void onDestroy() {
    }

    /**
     * Adds a newline after every line, including the last, so the shader source keeps its lines; a
     * read failure becomes a RuntimeException that stops onSurfaceCreated.
     */
    private String getStringFromFileInAssets(Context context, String filename) {
        try {
            InputStream is = context.getAssets().open(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            is.close();
            return builder.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}

/*
 * Robolectric tests that drive CameraActivity and CameraView against shadow cameras: "0" facing
 * back and "1" facing front. There is no real GL thread, so tests call the renderer's surface and
 * draw callbacks by hand, then idle every looper so the camera's chained callbacks finish.
 * Reflection reads private fields of the view, renderer and proxy to check the open device, the
 * capture session and the image reader. Dialogs are driven through ShadowAlertDialog.
 */
package lm.tozmart.camera.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import lm.tozmart.camera.R;
import lm.tozmart.camera.bean.config.CameraParamConfig;
import lm.tozmart.camera.proxy.Camera2Proxy;
import lm.tozmart.camera.render.CameraRender;
import lm.tozmart.camera.util.VertexRotationUtil;
import lm.tozmart.camera.widget.CameraView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private static final int BACK = CameraCharacteristics.LENS_FACING_BACK;
    private ActivityController<CameraActivity> controller;
    /**
     * One entry per settings-change callback, so tests can count changes.
     */
    private final List<Integer> changes = new ArrayList<>();

    @Before
    public void addCameras() {
        addCamera("0", BACK);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
    }

    /**
     * Sets the characteristics that CameraUtil and Camera2Proxy read: lens facing, sensor
     * orientation, and the output sizes behind setUpCamera.
     */
    private static void addCamera(String id, int facing, Size... sizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        if (sizes.length == 0) {
            sizes = new Size[]{new Size(3840, 2160), new Size(1920, 1080), new Size(1280, 720), new Size(640, 480)};
        }
        for (Size size : sizes) {
            map.addOutputSize(size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf(cameraManager()).addCamera(id, characteristics);
    }

    private static CameraManager cameraManager() {
        return (CameraManager) getApplication().getSystemService(Context.CAMERA_SERVICE);
    }

    // Starts the example on a back camera and plays the GL thread's first frame.
    private CameraView start() {
        // setup runs create, start and resume, so the example has already initialized the view;
        // the change listener is attached only after that.
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraView view = controller.get().cameraView;
        view.setOnCameraSettingChangedListener(changed -> changes.add(1));
        sizeSurface(view);
        renderer(view).onDrawFrame(null);
        idle();
        return view;
    }

    private static void sizeSurface(CameraView view) {
        renderer(view).onSurfaceCreated(null, null);
        // Every preview size expected below is measured against this 1080x1920 portrait surface.
        renderer(view).onSurfaceChanged(null, 1080, 1920);
        idle();
    }

    private static void idle() {
        // Three rounds over all loopers let callbacks that post further work run to the end, such
        // as onOpened leading to session setup and onConfigured.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    private static CameraRender renderer(CameraView view) {
        // The field names must match the private fields of CameraView, CameraRender and
        // Camera2Proxy, or getField fails.
        return ReflectionHelpers.getField(view, "renderer");
    }

    private static Camera2Proxy proxy(CameraView view) {
        return ReflectionHelpers.getField(renderer(view), "mCameraHelper");
    }

    private static CameraDevice device(CameraView view) {
        return ReflectionHelpers.getField(proxy(view), "mCameraDevice");
    }

    private static void assertClosed(CameraDevice device) {
        // A closed CameraDevice throws IllegalStateException when asked for a request, which shows
        // closure without waiting for a callback.
        assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
    }

    private static AlertDialog openMenu(CameraView view, int choice) {
        // Clicks the settings button, picks menu item choice (0 switch, 1 turn, 2 other) and
        // returns the dialog that item opened.
        view.findViewById(R.id.imagesetting).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void choose(AlertDialog dialog, String item) {
        ListAdapter items = dialog.getListView().getAdapter();
        // Clicks the entry whose text equals item; with no match nothing is clicked.
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(items.getItem(i))) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        idle();
    }

    @Test
    public void exampleOpensBackCameraPreviewAndTakesPhotoOnTap() {
        CameraView view = start();
        // Camera "0" is the only back camera, so the example opens it, and its session is
        // configured after one draw and idle.
        assertEquals("0", device(view).getId());
        assertNotNull(ReflectionHelpers.getField(proxy(view), "mCaptureSession"));
        // 1920x1080 is the smallest size covering the view; the viewport keeps its aspect.
        assertEquals(new Size(3413, 1920), view.getPreviewSize());

        // The tap only requests the photo. The next draw reads it back at surface size, 1080 *
        // 1920 * 4 = 8294400 bytes, not at preview size.
        view.performClick();
        renderer(view).onDrawFrame(null);
        assertEquals("photo: " + 1080 * 1920 * 4 + " bytes", ShadowLog.getLogsForTag("CameraActivity").get(0).msg);
    }

    @Test
    public void noBackCameraLeavesViewUninitialized() {
        // With only the front camera left, the example view stays uninitialized and shows a toast.
        shadowOf(cameraManager()).removeCamera("0");
        CameraView view = Robolectric.buildActivity(CameraActivity.class).setup().get().cameraView;
        assertTrue(ShadowToast.showedToast("没有识别到相机设备"));
        assertEquals(new Size(1080, 1920), view.getPreviewSize());
        // Later toasts are counted from here: openCamera adds one, then turning and mirroring add
        // one each, giving toasts + 3.
        int toasts = ShadowToast.shownToastCount();
        view.openCamera();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("请先初始化相机", ShadowToast.getTextOfLatestToast());

        // turning or mirroring the preview is stored but asks for init, as switching does
        choose(openMenu(view, 1), "90");
        AlertDialog dialog = openMenu(view, 2);
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(toasts + 3, ShadowToast.shownToastCount());
        assertTrue(CameraParamConfig.getInstance(view.getContext()).getLevelMirrorState());
    }

    @Test
    public void notAutoOpenWaitsForSurfaceThenOpenCamera() {
        // Builds the view by hand in a plain activity to test it with auto-open turned off.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraView view = new CameraView(activity);
        view.isAutoOpenCamera(false);
        view.initCamera(activity);
        view.openCamera();
        assertEquals("请先初始化相机", ShadowToast.getTextOfLatestToast());

        // Once the surface exists, the camera still stays closed until openCamera is called.
        sizeSurface(view);
        assertNull(device(view));
        view.openCamera();
        idle();
        assertEquals("0", device(view).getId());
    }

    @Test
    public void stopCameraClosesDevice() {
        // stopCamera on the view reaches the proxy and closes the open device.
        CameraView view = start();
        CameraDevice device = device(view);
        view.stopCamera();
        assertClosed(device);
    }

    @Test
    public void pauseReleasesAndResumeReopensWithOpenCv() {
        CameraView view = start();
        // The view allocates its OpenCV image matrix during start. Pause must close the device,
        // and resume must reopen camera "0" with a new session without another draw.
        assertNotNull(ReflectionHelpers.getField(view, "imageMat"));
        CameraDevice device = device(view);
        controller.pause();
        assertClosed(device);
        controller.resume();
        idle();
        assertEquals("0", device(view).getId());
        assertNotNull(ReflectionHelpers.getField(proxy(view), "mCaptureSession"));
    }

    @Test
    public void storedSettingsReachNewViewAndItsFrames() {
        // The second view reads the settings stored through the first, since both use the same
        // preferences.
        CameraView first = start();
        first.setPreviewOritation(90);
        first.setMirrorState(true);
        CameraView view = start();
        List<String> frames = new ArrayList<>();
        view.setOnCameraFrameListener((image, oritation, isMirror) ->
                frames.add(image.getWidth() + "x" + image.getHeight() + " " + oritation + " " + isMirror));

        // Posting one canvas to the reader's surface makes one image available, so exactly one
        // frame is reported. It is 1920x1080 from setUpCamera, with the stored 90 and mirror.
        Surface surface = ReflectionHelpers.<ImageReader>getField(proxy(view), "mImageReader").getSurface();
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        idle();
        assertEquals(List.of("1920x1080 90 true"), frames);
        // turned by 90 degrees the viewport fills the view
        assertEquals(new Size(1080, 1920), view.getPreviewSize());
    }

    @Test
    public void settingButtonShowsOnlyWhenAskedAndOpensMenu() {
        // A new CameraView keeps the button hidden; only the example's isShowSettingButton(true)
        // shows it. The menu has three entries, with switch camera first.
        CameraView view = start();
        assertEquals(View.GONE, new CameraView(controller.get()).findViewById(R.id.imagesetting).getVisibility());
        View button = view.findViewById(R.id.imagesetting);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        assertEquals(3, items.getCount());
        assertEquals("切换摄像头", items.getItem(0));
    }

    @Test
    public void switchCameraReopensOnChosenCamera() {
        CameraView view = start();
        // Choosing the camera already open reports no change. Choosing "1" reports one change and
        // stores it, but the device switches only on the next draw.
        choose(openMenu(view, 0), "0");
        assertEquals(List.of(), changes);

        choose(openMenu(view, 0), "1");
        assertEquals(List.of(1), changes);
        assertEquals("1", CameraParamConfig.getInstance(view.getContext()).getCameraId());
        renderer(view).onDrawFrame(null);
        idle();
        assertEquals("1", device(view).getId());
        assertNotNull(ReflectionHelpers.getField(proxy(view), "mCaptureSession"));
    }

    @Test
    public void turnPreviewStoresRotationAndTurnsViewport() {
        // After the next draw, the 90-degree turn swaps the 1920x1080 aspect to 1080x1920, which
        // fills the portrait view exactly instead of 3413x1920.
        CameraView view = start();
        choose(openMenu(view, 1), "90");
        assertEquals(List.of(1), changes);
        assertEquals(90, CameraParamConfig.getInstance(view.getContext()).getPreviewOritation());
        renderer(view).onDrawFrame(null);
        assertEquals(new Size(1080, 1920), view.getPreviewSize());
    }

    @Test
    public void otherSettingsApplyGridAndMirror() {
        // Confirming untouched boxes hides the grid and reports nothing, so the grid box opens
        // unticked. Ticking both boxes shows the grid, stores the mirror and reports one change.
        CameraView view = start();
        View grid = view.findViewById(R.id.lineview);
        openMenu(view, 2).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(List.of(), changes);

        AlertDialog dialog = openMenu(view, 2);
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(List.of(1), changes);
        assertTrue(CameraParamConfig.getInstance(view.getContext()).getLevelMirrorState());
    }

    @Test
    public void gridLineShowsAndHides() {
        // The example turns the grid on, and isShowGridLine(false) hides it at once without a
        // dialog.
        CameraView view = start();
        View grid = view.findViewById(R.id.lineview);
        assertEquals(View.VISIBLE, grid.getVisibility());
        view.isShowGridLine(false);
        assertEquals(View.GONE, grid.getVisibility());
    }

    @Test
    public void previewSizeFallsBackToLargest() {
        // For a 1080x1920 view, none of 640x480, 1280x720 and 960x540 reaches 1920 by 1080. The
        // largest area, 1280x720 at 921600 pixels, is chosen.
        addCamera("2", BACK, new Size(640, 480), new Size(1280, 720), new Size(960, 540));
        Camera2Proxy proxy = new Camera2Proxy(getApplication());
        proxy.setUpCamera(1080, 1920, "2");
        assertEquals(new Size(1280, 720), proxy.getPreviewSize());
    }

    @Test
    public void rotateTurnsClockwiseAndFlipNegates() {
        // (1, 2) turns clockwise to (2, -1), (-1, -2) and (-2, 1). Each flip negates one
        // coordinate, and the input array is checked to be unchanged afterwards.
        float[] points = {1f, 2f};
        assertArrayEquals(new float[]{2f, -1f}, VertexRotationUtil.rotate(points, 90), 0f);
        assertArrayEquals(new float[]{-1f, -2f}, VertexRotationUtil.rotate(points, 180), 0f);
        assertArrayEquals(new float[]{-2f, 1f}, VertexRotationUtil.rotate(points, 270), 0f);
        assertArrayEquals(new float[]{-1f, 2f}, VertexRotationUtil.flip(points, true, false), 0f);
        assertArrayEquals(new float[]{1f, -2f}, VertexRotationUtil.flip(points, false, true), 0f);
        assertArrayEquals(new float[]{1f, 2f}, points, 0f);
    }
}

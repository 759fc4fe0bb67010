/*
 * Mutable holder for the mirror and grid-line choices. The other-settings dialog shows them as its
 * two checkboxes and writes them back on confirm. Rotation is set only through the constructor.
 */
package lm.tozmart.camera.bean;

public class CameraSettingInfo {
    private boolean isShowLine;
    private boolean isMirror;
    private int rotation;

    public CameraSettingInfo(boolean isShowLine, boolean isMirror, int rotation) {
        this.isShowLine = isShowLine;
        this.isMirror = isMirror;
        this.rotation = rotation;
    }

    public boolean isShowLine() {
        return isShowLine;
    }

    public void setShowLine(boolean showLine) {
        isShowLine = showLine;
    }

    // 是否镜像
    public boolean isMirror() {
        return isMirror;
    }

    public void setMirror(boolean mirror) {
        isMirror = mirror;
    }
}

package lm.tozmart.camera.bean;

public class CameraSettingInfo {
    private boolean isShowLine;
    private boolean isVertical;
    private int rotation;

    public CameraSettingInfo(boolean isShowLine, boolean isVertical, int rotation) {
        this.isShowLine = isShowLine;
        this.isVertical = isVertical;
        this.rotation = rotation;
    }

    public boolean isShowLine() {
        return isShowLine;
    }

    public void setShowLine(boolean showLine) {
        isShowLine = showLine;
    }

    // 是否镜像
    public boolean isVertical() {
        return isVertical;
    }

    public void setVertical(boolean vertical) {
        isVertical = vertical;
    }
}

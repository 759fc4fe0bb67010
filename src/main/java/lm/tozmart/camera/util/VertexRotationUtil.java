/*
 * Works on flat arrays whose even indexes hold x and odd indexes hold y. It rotates or negates
 * every pair about the origin into a new array of the same length.
 */
package lm.tozmart.camera.util;

/**
 * Turns and flips (x, y) vertex pairs. Both return a new array and leave the input as it is.
 */
public class VertexRotationUtil {

    // 顺时针旋转 0/90/180/270 度
    public static float[] rotate(float[] points, int degrees) {
        float[] result = new float[points.length];
        // Steps two at a time, so the array must have even length or the last points[i + 1] is out
        // of range.
        for (int i = 0; i < points.length; i += 2) {
            float x = points[i];
            float y = points[i + 1];
            // Example: (1, 2) becomes (2, -1) at 90 and (-2, 1) at 270. Any value other than 90,
            // 180 or 270 copies the pair unchanged.
            switch (degrees) {
                case 90:
                    result[i] = y;
                    result[i + 1] = -x;
                    break;
                case 180:
                    result[i] = -x;
                    result[i + 1] = -y;
                    break;
                case 270:
                    result[i] = -y;
                    result[i + 1] = x;
                    break;
                default:
                    result[i] = x;
                    result[i + 1] = y;
                    break;
            }
        }
        return result;
    }

    public static float[] flip(float[] points, boolean horizontal, boolean vertical) {
        float[] result = new float[points.length];
        for (int i = 0; i < points.length; i += 2) {
            // Horizontal negates x and vertical negates y; both together equal rotate by 180.
            result[i] = horizontal ? -points[i] : points[i];
            result[i + 1] = vertical ? -points[i + 1] : points[i + 1];
        }
        return result;
    }
}

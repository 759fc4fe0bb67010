/*
 * Overlays a rule-of-thirds grid in white 2-pixel strokes, sized from the view's current width and
 * height.
 */
package lm.tozmart.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 九宫格网格线: two vertical and two horizontal lines at the thirds of the preview.
 */
public class LineView extends View {
    private final Paint mPaint = new Paint();

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // i takes 1 and 2, so a 900x1200 view gets lines at x = 300, 600 and y = 400, 800.
        for (int i = 1; i < 3; i++) {
            canvas.drawLine(w * i / 3, 0, w * i / 3, h, mPaint);
            canvas.drawLine(0, h * i / 3, w, h * i / 3, mPaint);
        }
    }
}

// Stand-in for blurview's ShapeBlurView: it does not blur what lies behind it, it draws a
// translucent dark layer over it.
package net.center.blurview;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class ShapeBlurView extends View {

    private static final int OVERLAY_COLOR = 0x66000000;

    public ShapeBlurView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(OVERLAY_COLOR);
    }
}

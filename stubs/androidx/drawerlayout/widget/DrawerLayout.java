// Stand-in for AndroidX DrawerLayout: a FrameLayout whose child with layout_gravity start/left
// (or end/right) is a drawer, hidden until openDrawer; a tap beside an open drawer closes it.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    // dims the content under an open drawer
    private static final int SCRIM_COLOR = 0x99000000;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void openDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        // A missing drawer is ignored here, where AndroidX's openDrawer and closeDrawer throw
        // IllegalArgumentException; AndroidX also slides the drawer in and out rather than
        // flipping its visibility.
        if (drawer != null) drawer.setVisibility(VISIBLE);
    }

    public void closeDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer != null) drawer.setVisibility(INVISIBLE);
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    // Gravity.LEFT or Gravity.RIGHT for a drawer, 0 for content.
    private int side(int gravity) {
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) return 0;
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return side == Gravity.LEFT || side == Gravity.RIGHT ? side : 0;
    }

    private int side(View child) {
        return side(((LayoutParams) child.getLayoutParams()).gravity);
    }

    private View findDrawer(int gravity) {
        int side = side(gravity);
        for (int i = 0; i < getChildCount(); i++) {
            if (side != 0 && side(getChildAt(i)) == side) return getChildAt(i);
        }
        return null;
    }

    // A drawer starts closed and takes the touches that land on it.
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (side(child) != 0) {
            child.setVisibility(INVISIBLE);
            child.setClickable(true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Closes at once on the down and consumes the gesture; AndroidX closes it, animated, when
        // the tap lifts.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (side(child) != 0 && child.getVisibility() == VISIBLE
                        && (ev.getX() < child.getLeft() || ev.getX() >= child.getRight())) {
                    child.setVisibility(INVISIBLE);
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (side(child) != 0 && child.getVisibility() == VISIBLE) canvas.drawColor(SCRIM_COLOR);
        return super.drawChild(canvas, child, drawingTime);
    }
}

/*
 * Custom view holding a list of CircleBean objects and painting each as a filled circle with its
 * own alpha. openAnimation drives a value from 0 to 1 over 1.5 seconds with deceleration; each
 * frame writes every bean's center along its curve and scales currentRadius by that value, then
 * invalidates so onDraw paints the new state. center and currentRadius are the state shared
 * between the animator and onDraw, and beans with no radius yet are skipped.
 */
package com.welvaria.widget.bubble;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.welvaria.util.color.ColorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws translucent bubbles in the primary color. openAnimation() moves each bubble from its
 * start point to its resting point while it grows to full size.
 */
public class BubbleView extends View {

    private List<CircleBean> circleBeans = new ArrayList<>();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;

    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setCircleBeen(List<CircleBean> circleBeans) {
        // The list is kept by reference and read again on every frame, so replacing it during an
        // animation takes effect at once.
        this.circleBeans = circleBeans;
        invalidate();
    }

    /**
     * Moves view so that its centre lies on the centre of this view.
     */
    public void setCenterImg(View view) {
        int[] self = new int[2], other = new int[2];
        getLocationInWindow(self);
        view.getLocationInWindow(other);
        // Center difference in window coordinates: this view at x 0 with width 400 (center 200)
        // and the other at x 50 with width 100 (center 100) gives dx 100; adding to the current
        // translation keeps any earlier offset.
        float dx = (self[0] + getWidth() / 2f) - (other[0] + view.getWidth() / 2f);
        float dy = (self[1] + getHeight() / 2f) - (other[1] + view.getHeight() / 2f);
        view.setTranslationX(view.getTranslationX() + dx);
        view.setTranslationY(view.getTranslationY() + dy);
    }

    public void openAnimation() {
        // Cancelling first stops an earlier animator from writing the same beans at the same time.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(1500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (float) animation.getAnimatedValue();
                for (CircleBean bean : circleBeans) {
                    // Quadratic Bezier: (1-t)^2*p0 + 2t(1-t)*p1 + t^2*p2.
                    float a = (1 - t) * (1 - t), b = 2 * t * (1 - t), c = t * t;
                    bean.center.set(a * bean.p0.x + b * bean.p1.x + c * bean.p2.x,
                            a * bean.p0.y + b * bean.p1.y + c * bean.p2.y);
                    // Grows with the interpolated t, so at the end it equals radius.
                    bean.currentRadius = bean.radius * t;
                }
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // setColor also sets alpha from the color, so each bean's alpha must be applied after it.
        int color = ColorUtils.getColorPrimary(getContext());
        for (CircleBean bean : circleBeans) {
            if (bean.currentRadius <= 0) continue;
            paint.setColor(color);
            paint.setAlpha(bean.alpha);
            PointF p = bean.center;
            canvas.drawCircle(p.x, p.y, bean.currentRadius, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling on detach stops updates from invalidating a view that has left the window.
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }
}

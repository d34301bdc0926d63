package com.welvaria.widget.bubble;

import android.graphics.PointF;

/**
 * One bubble of BubbleView: a radius, an alpha (0..255) and the points of its path. The opening
 * runs along p0, p1, p2 (a quadratic curve ending at p2); p3 and p4 are not used.
 */
public class CircleBean {

    public PointF p0, p1, p2;
    public float radius;
    public int alpha;
    /** Where the bubble is drawn now, and how large. */
    public PointF center = new PointF();
    public float currentRadius;

    public CircleBean(PointF p0, PointF p1, PointF p2, PointF p3, PointF p4, float radius, int alpha) {
        this.p0 = p0;
        this.p1 = p1;
        this.p2 = p2;
        this.radius = radius;
        this.alpha = alpha;
        center.set(p0);
    }
}

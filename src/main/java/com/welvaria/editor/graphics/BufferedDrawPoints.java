/*
 * Collects x,y pairs in a growable float array and draws them all with one drawPoints call, then
 * reuses the array from the start.
 */
package com.welvaria.editor.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;

public class BufferedDrawPoints{
	private float[] points = new float[128];
	private int pointCount;
	
	public void drawPoint(float x, float y){
		// The array doubles when the next pair won't fit. With 64 points stored, all 128 floats
		// are full, so the 65th point grows it to 256.
		if(points.length < (pointCount + 1) * 2){
			float[] old=points;
			points = new float[old.length << 1];
			System.arraycopy(old, 0, points, 0, pointCount * 2);
		}
		points[pointCount * 2] = x;
		points[pointCount * 2 + 1] = y;
        ++pointCount;
	}

	public void commitPoints(Canvas c,Paint p)
	{
		if(pointCount==0)return;
        c.drawPoints(points, 0,pointCount * 2,p);
		pointCount=0;
	}
	
}

// Stand-in for the host simulation engine's presentation: shapes keep their values and draw
// nothing; not the engine itself, only what the library and its example need to run.
package com.xj.anylogic.engine.presentation;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.Arrays;

/** A polyline whose points are offsets from its position. */
public class ShapePolyLine extends Shape {
	private static final long serialVersionUID = 1L;

	private double[] dx = new double[0];
	private double[] dy = new double[0];

	public int getNPoints() {
		return dx.length;
	}

	/** Sets the number of points; the points kept keep their offsets, new ones are at (0, 0). */
	public void setNPoints(int n) {
		dx = Arrays.copyOf(dx, n);
		dy = Arrays.copyOf(dy, n);
	}

	public void setPoint(int i, double dx, double dy) {
		this.dx[i] = dx;
		this.dy[i] = dy;
	}

	public double getPointDx(int i) {
		return dx[i];
	}

	public double getPointDy(int i) {
		return dy[i];
	}

	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform xform, boolean forConfiguration) {
	}
}

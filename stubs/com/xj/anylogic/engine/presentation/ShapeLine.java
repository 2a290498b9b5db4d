// Stand-in for the host simulation engine's presentation: shapes keep their values and draw
// nothing; not the engine itself, only what the library and its example need to run.
package com.xj.anylogic.engine.presentation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/** A straight line from its position to the position plus (dx, dy). */
public class ShapeLine extends Shape {
	private static final long serialVersionUID = 1L;

	private final double dx;
	private final double dy;

	public ShapeLine(boolean ispublic, double x, double y, Color color, double dx, double dy, double lineWidth, int lineStyle) {
		setPos(x, y);
		setLineColor(color);
		this.dx = dx;
		this.dy = dy;
		setLineWidth(lineWidth);
		setLineStyle(lineStyle);
	}

	public double getDx() {
		return dx;
	}

	public double getDy() {
		return dy;
	}

	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform xform, boolean forConfiguration) {
	}
}

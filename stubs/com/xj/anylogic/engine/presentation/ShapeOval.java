// Stand-in for the host simulation engine's presentation: shapes keep their values and draw
// nothing; not the engine itself, only what the library and its example need to run.
package com.xj.anylogic.engine.presentation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/** An oval centred at its position. */
public class ShapeOval extends Shape {
	private static final long serialVersionUID = 1L;

	private Color fillColor;
	private double radiusX;
	private double radiusY;

	public ShapeOval() {
	}

	public ShapeOval(boolean ispublic, double x, double y, double rotation, Color lineColor, Color fillColor,
			double radiusX, double radiusY, double lineWidth, int lineStyle) {
		setPos(x, y);
		setLineColor(lineColor);
		this.fillColor = fillColor;
		this.radiusX = radiusX;
		this.radiusY = radiusY;
		setLineWidth(lineWidth);
		setLineStyle(lineStyle);
	}

	public Color getFillColor() {
		return fillColor;
	}

	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}

	public double getRadiusX() {
		return radiusX;
	}

	public void setRadius(double radius) {
		radiusX = radius;
		radiusY = radius;
	}

	/** Called on a click inside the oval; true if the click is taken. */
	public boolean onClick(double x, double y) {
		return false;
	}

	@Override
	public boolean contains(double x, double y) {
		double kx = (x - getX()) / radiusX;
		double ky = (y - getY()) / radiusY;
		return kx * kx + ky * ky <= 1;
	}

	@Override
	public boolean onClickAt(double x, double y, boolean isMultiSelection) {
		return contains(x, y) && onClick(x, y);
	}

	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform xform, boolean forConfiguration) {
	}
}

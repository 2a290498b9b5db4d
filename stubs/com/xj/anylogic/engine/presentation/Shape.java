// Stand-in for the host simulation engine's presentation: shapes keep their values and draw
// nothing; not the engine itself, only what the library and its example need to run.
package com.xj.anylogic.engine.presentation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.Serializable;

/** A shape at a position in the coordinates of its group, with the line properties of the shapes that have a line. */
public abstract class Shape implements Serializable {
	private static final long serialVersionUID = 1L;

	private ShapeGroup group;
	private String name;
	private double x;
	private double y;
	private Color lineColor;
	private double lineWidth;
	private int lineStyle;

	public abstract void draw(Panel panel, Graphics2D g, AffineTransform xform, boolean forConfiguration);

	public boolean contains(double x, double y) {
		return false;
	}

	/** Handles a click at a point in the coordinates of the group; true if the click is taken. */
	public boolean onClickAt(double x, double y, boolean isMultiSelection) {
		return false;
	}

	public ShapeGroup getGroup() {
		return group;
	}

	void setGroup(ShapeGroup group) {
		this.group = group;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public void setPos(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public Color getLineColor() {
		return lineColor;
	}

	public void setLineColor(Color lineColor) {
		this.lineColor = lineColor;
	}

	public double getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(double lineWidth) {
		this.lineWidth = lineWidth;
	}

	public int getLineStyle() {
		return lineStyle;
	}

	public void setLineStyle(int lineStyle) {
		this.lineStyle = lineStyle;
	}
}

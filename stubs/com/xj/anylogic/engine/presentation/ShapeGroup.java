// Stand-in for the host simulation engine's presentation: shapes keep their values and draw
// nothing; not the engine itself, only what the library and its example need to run.
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/** A group of shapes, whose positions are taken relative to the group's position. */
public class ShapeGroup extends Shape {
	private static final long serialVersionUID = 1L;

	private final ArrayList<Shape> shapes = new ArrayList<Shape>();

	public ShapeGroup(ActiveObject presentable, boolean ispublic, double x, double y, double rotation, Object... shapes) {
		setPos(x, y);
		for (Object shape : shapes)
			add((Shape) shape);
	}

	/** The live list of the shapes in the group */
	public ArrayList<Shape> getShapes() {
		return shapes;
	}

	public void add(Shape shape) {
		shapes.add(shape);
		shape.setGroup(this);
	}

	public void remove(Shape shape) {
		shapes.remove(shape);
		shape.setGroup(null);
	}

	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform xform, boolean forConfiguration) {
	}

	/** Hands the click to the shapes, topmost first, in the coordinates of the group. */
	@Override
	public boolean onClickAt(double x, double y, boolean isMultiSelection) {
		for (int i = shapes.size() - 1; i >= 0; i--)
			if (shapes.get(i).onClickAt(x - getX(), y - getY(), isMultiSelection))
				return true;
		return false;
	}
}

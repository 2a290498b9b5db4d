// Stand-in for the host simulation engine's presentation: shapes keep their values and draw
// nothing; not the engine itself, only what the library and its example need to run.
package com.xj.anylogic.engine.presentation;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/** A text at its position. */
public class ShapeText extends Shape {
	private static final long serialVersionUID = 1L;

	private Color color;
	private String text;

	public ShapeText(boolean ispublic, double x, double y, double rotation, Color color, String text, Font font, int alignment) {
		setPos(x, y);
		this.color = color;
		this.text = text;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public String getText() {
		return text;
	}

	/** Sets the text to the string form of the value. */
	public void setText(Object value) {
		text = String.valueOf(value);
	}

	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform xform, boolean forConfiguration) {
	}
}

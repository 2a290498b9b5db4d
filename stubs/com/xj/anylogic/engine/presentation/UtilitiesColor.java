// Stand-in for the host simulation engine's presentation: shapes keep their values and draw
// nothing; not the engine itself, only what the library and its example need to run.
package com.xj.anylogic.engine.presentation;

import java.awt.Color;

/** Named colors, with their usual RGB values, and a color spectrum. */
public class UtilitiesColor {
	public static final Color black = new Color(0, 0, 0);
	public static final Color red = new Color(255, 0, 0);
	public static final Color khaki = new Color(240, 230, 140);
	public static final Color lavender = new Color(230, 230, 250);
	public static final Color lightSteelBlue = new Color(176, 196, 222);
	public static final Color mediumSlateBlue = new Color(123, 104, 238);
	public static final Color slateGray = new Color(112, 128, 144);
	public static final Color steelBlue = new Color(70, 130, 180);

	/** Returns the color of the index among n colors spread over the hue circle. */
	public static Color spectrumColor(int index, int n) {
		return Color.getHSBColor((float) Math.floorMod(index, n) / n, 1f, 1f);
	}
}

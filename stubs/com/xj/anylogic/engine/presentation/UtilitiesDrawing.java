// Stand-in for the host simulation engine's presentation: shapes keep their values and draw
// nothing; not the engine itself, only what the library and its example need to run.
package com.xj.anylogic.engine.presentation;

import java.awt.BasicStroke;
import java.awt.Stroke;

public class UtilitiesDrawing {
	public static Stroke getDefaultStroke() {
		return new BasicStroke(1);
	}
}

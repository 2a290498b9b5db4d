// Stand-in for the host simulation engine: not the engine itself, only what the library and its
// example need to run.
package com.xj.anylogic.engine;

public class Utilities {
	/** Returns the value, or min where the value is below it. */
	public static double limitMin(double min, double value) {
		return Math.max(min, value);
	}
}

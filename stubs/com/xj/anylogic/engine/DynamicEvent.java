// Stand-in for the host simulation engine: not the engine itself, only what the library and its
// example need to run.
package com.xj.anylogic.engine;

import java.io.Serializable;

/** An event that schedules itself in its root's engine when created. */
public class DynamicEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ActiveObject root;
	final double time;

	public DynamicEvent(ActiveObject root, double offset) {
		this.root = root;
		time = root.getEngine().time() + offset;
		root.getEngine().schedule(this);
	}

	/** The time left until the event fires */
	public double getRest() {
		return time - root.getEngine().time();
	}

	/** Cancels the event; harmless once it has fired. */
	public void reset() {
		root.getEngine().cancel(this);
	}

	public void execute() {
	}

	public ActiveObject getActiveObject() {
		return root;
	}
}

// Stand-in for the host simulation engine: not the engine itself, only what the library and its
// example need to run.
package com.xj.anylogic.engine;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** An object of the model that lives on an engine. */
public class ActiveObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Engine engine;
	private final ActiveObject owner;

	public ActiveObject(Engine engine, ActiveObject owner, ActiveObjectCollection<? extends ActiveObject> collection) {
		this.engine = engine;
		this.owner = owner;
	}

	public Engine getEngine() {
		return engine;
	}

	/** Reports a model error: it does not return. */
	public void error(String message) {
		throw new RuntimeException(message);
	}

	public void onChange() {
	}

	public void onCreate() {
	}

	public void onStartup() {
	}

	public void assignInitialConditions() {
	}

	public boolean onShapeClick(int shapeIndex, int clicks, double x, double y) {
		return false;
	}

	public String getFullName() {
		return (owner == null ? "" : owner.getFullName() + ".") + getClass().getName();
	}

	public void writeCustomData(ObjectOutputStream out) {
	}

	public void finishReadObject_xjal(ObjectInputStream in, Class<?> cls) {
	}
}

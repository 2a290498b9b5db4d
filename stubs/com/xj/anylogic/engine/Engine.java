// Stand-in for the host simulation engine: not the engine itself, only what the library and its
// example need to run.
package com.xj.anylogic.engine;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The model time and the queue of scheduled events, in time order; events of equal time run in
 * the order they were scheduled.
 */
public class Engine implements Serializable {
	private static final long serialVersionUID = 1L;

	private double time;
	private final ArrayList<DynamicEvent> queue = new ArrayList<DynamicEvent>();

	public double time() {
		return time;
	}

	/** Executes the events in turn, each at its time, up to the given time; the time is then that time. */
	public void run(double until) {
		while (!queue.isEmpty() && queue.get(0).time <= until) {
			DynamicEvent event = queue.remove(0);
			time = event.time;
			event.execute();
		}
		if (until < Double.POSITIVE_INFINITY)
			time = until;
	}

	/** Executes the events in turn, each at its time, until no event is left. */
	public void run() {
		run(Double.POSITIVE_INFINITY);
	}

	void schedule(DynamicEvent event) {
		int i = queue.size();
		while (i > 0 && queue.get(i - 1).time > event.time)
			i--;
		queue.add(i, event);
	}

	void cancel(DynamicEvent event) {
		queue.remove(event);
	}
}

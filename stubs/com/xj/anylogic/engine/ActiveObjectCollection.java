// Stand-in for the host simulation engine: not the engine itself, only what the library and its
// example need to run.
package com.xj.anylogic.engine;

/** A collection of active objects; the stand-in holds none. */
public class ActiveObjectCollection<E> {
}

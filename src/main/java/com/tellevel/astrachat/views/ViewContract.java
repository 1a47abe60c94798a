/*
 * What a presenter needs from a screen: lifecycle checks, a redraw call, and saving and restoring
 * of state.
 */
package com.tellevel.astrachat.views;

import unnamed.CommandListener;

public interface ViewContract extends CommandListener {
	void update();
	boolean isFinishing();
	boolean isStopped();
	boolean isDestroyed();
	Object saveState();
	void resumeState(Object state);
}

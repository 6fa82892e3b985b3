package com.miberen.mapapp.util;

/**
 * Abstract implementation of the Lifecycle interface with additional properties needed by {@link OperationHistory}.
 * <p>
 * <code>onStop()</code> delegates to <code>onStart()</code>.
 * 
 */
public abstract class AbstractOperation implements Lifecycle {

	/**
	 * OperationHistory.redo calls onStop, so by default a redo runs the operation again through
	 * onStart.
	 */
	@Override
	public void onStop() {
		onStart();
	}

    /**
     * No name is provided by default.
     * @return null
     */
	@Override
	public String getName() {
		return null;
	}
}

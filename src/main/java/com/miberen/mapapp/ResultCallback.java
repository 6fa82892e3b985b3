/*
 * Declares a generic listener that is handed one result of type T.
 */
package com.miberen.mapapp;

public interface ResultCallback<T> {

	public void onResult(T result);
}

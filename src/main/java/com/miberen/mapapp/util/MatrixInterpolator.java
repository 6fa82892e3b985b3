/*
 * Linearly interpolates the nine values of two Android matrices. setMatrices, called directly or
 * through the two-argument constructor, caches the start values and per-entry differences, and
 * must run before interpolate, which writes the blended values into a caller array.
 */
package com.miberen.mapapp.util;

import android.graphics.Matrix;

/**
 * Helper for 'touching' the inner values of the matrix for animation etc.
 *
 */
public class MatrixInterpolator {
	private float[] startValues, endValues;
	private float[] deltas;

	public MatrixInterpolator() {
	}
	
	public MatrixInterpolator(Matrix startMatrix, Matrix endMatrix) {
		setMatrices(startMatrix, endMatrix);
	}

	public void interpolate(float step, float[] result) {
		for (int i = 0; i < deltas.length; i++) {
			// Step 0 gives the start values and step 1 the end values; for example, start 2, end 6
			// and step 0.5 give 4.
			result[i] = startValues[i] + deltas[i] * step;
		}
	}
	
	public void setMatrices(Matrix startMatrix, Matrix endMatrix) {
		startValues = new float[9];
		startMatrix.getValues(startValues);
		endValues = new float[9];
		endMatrix.getValues(endValues);

		deltas = new float[9];
		for (int i = 0; i < deltas.length; i++) {
			deltas[i] = endValues[i] - startValues[i];
		}
	}
}

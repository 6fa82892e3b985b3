/*
 * Holds an RSA modulus and exponent; the boolean goes to ToggleState, and RsaPrivateCrtKey passes
 * true with the private exponent.
 */
package com.miberen.mapapp;

import java.math.BigInteger;

class RsaKeyParams extends ToggleState {
	private BigInteger modulus;
	private BigInteger exponent;

	RsaKeyParams(boolean isPrivate, BigInteger modulus, BigInteger exponent) {
		super(isPrivate);

		this.modulus = modulus;
		this.exponent = exponent;
	}

	BigInteger getModulus() {
		return modulus;
	}

	BigInteger getExponent() {
		return exponent;
	}

}

/*
 * RSA private key in CRT form: the private exponent is stored as the inherited exponent, while p,
 * q, dP, dQ and qInv feed the CRT branch of RsaEngine.applyRsa.
 */
package com.miberen.mapapp;

import java.math.BigInteger;

class RsaPrivateCrtKey extends RsaKeyParams {
	private BigInteger publicExponent;
	private BigInteger p;
	private BigInteger q;
	private BigInteger dP;
	private BigInteger dQ;
	private BigInteger qInv;

	RsaPrivateCrtKey(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent, BigInteger p, BigInteger q, BigInteger dP, BigInteger dQ, BigInteger qInv) {
		super(true, modulus, privateExponent);

		this.publicExponent = publicExponent;
		this.p = p;
		this.q = q;
		this.dP = dP;
		this.dQ = dQ;
		this.qInv = qInv;
	}

	BigInteger getP() {
		return p;
	}

	BigInteger getQ() {
		return q;
	}

	BigInteger getDP() {
		return dP;
	}

	BigInteger getDQ() {
		return dQ;
	}

	BigInteger getQInv() {
		return qInv;
	}

}

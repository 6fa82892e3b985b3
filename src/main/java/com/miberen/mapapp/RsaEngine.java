/*
 * Performs raw RSA on a single block. decodeInput turns bytes into a non-negative integer below
 * the modulus, and applyRsa raises it to the key's exponent, using the CRT components for
 * RsaPrivateCrtKey keys. toUnsignedBytes returns the result without a sign byte. init must run
 * first, since every other method reads key.
 */
package com.miberen.mapapp;

import java.math.BigInteger;

class RsaEngine {
	private RsaKeyParams key;

	int getKeySize() {
		// Modulus length in whole bytes, rounded up: a 2047-bit and a 2048-bit modulus both give
		// 256.
		return (key.getModulus().bitLength() + 7) / 8;
	}

	BigInteger decodeInput(byte[] in, int inOff, int inLen) {
		if (inLen > getKeySize() + 1) {
			throw new IllegalArgumentException("input too large for RSA cipher.");
		} else if (inOff != 0 || inLen != in.length) {
			byte[] block = new byte[inLen];

			System.arraycopy(in, inOff, block, 0, block.length);

			in = block;
		}

		// Signum 1 reads the bytes as an unsigned big-endian value.
		BigInteger res = new BigInteger(1, in);

		if (res.compareTo(key.getModulus()) >= 0) {
			throw new IllegalArgumentException("input too large for RSA cipher.");
		}

		return res;
	}

	void init(boolean forEncryption, RsaPrivateCrtKey param) {
		key = param;
	}

	byte[] toUnsignedBytes(BigInteger res) {
		byte[] bytes = res.toByteArray();

		// toByteArray adds a leading zero byte when the top bit is set, e.g. 0x80 becomes {0x00,
		// 0x80}; that byte is dropped here.
		if (bytes[0] == 0) {
			byte[] tmp = new byte[bytes.length - 1];

			System.arraycopy(bytes, 1, tmp, 0, tmp.length);

			return tmp;
		} else {
			return bytes;
		}
	}

	BigInteger applyRsa(BigInteger input) {
		if (key instanceof RsaPrivateCrtKey) {
			RsaPrivateCrtKey k = (RsaPrivateCrtKey) key;

			BigInteger p = k.getP();
			BigInteger q = k.getQ();
			BigInteger dP = k.getDP();
			BigInteger dQ = k.getDQ();
			BigInteger qInv = k.getQInv();

			BigInteger mP, mQ, h, m;

			// mP = ((input mod p) ^ dP)) mod p
			mP = (input.remainder(p)).modPow(dP, p);

			// mQ = ((input mod q) ^ dQ)) mod q
			mQ = (input.remainder(q)).modPow(dQ, q);

			// h = qInv * (mP - mQ) mod p
			h = mP.subtract(mQ);
			h = h.multiply(qInv);
			h = h.mod(p); // mod (in Java) returns the positive residual

			// m = h * q + mQ
			m = h.multiply(q);
			m = m.add(mQ);

			return m;
		} else {
			return input.modPow(key.getExponent(), key.getModulus());
		}
	}
}

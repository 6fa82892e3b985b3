/*
 * Thin wrapper over RsaEngine: init creates the engine once and passes the key to it, and
 * processBlock runs one block through decoding, the RSA operation and unsigned encoding.
 */
package com.miberen.mapapp;

import java.math.BigInteger;

class RsaCipher {
	private RsaEngine engine;

	void init(boolean forEncryption, RsaPrivateCrtKey param) {
		if (engine == null) {
			engine = new RsaEngine();
		}

		engine.init(forEncryption, param);
	}

	byte[] processBlock(byte[] in, int inOff, int len) {
		if (engine == null) {
			throw new IllegalStateException("RSA engine not initialised");
		}

		BigInteger input = engine.decodeInput(in, inOff, len);
		BigInteger res = engine.applyRsa(input);

		return engine.toUnsignedBytes(res);
	}
}

package com.miberen.mapapp;

/**
 * Base of the RSA key parameters: holds whether the key is a private one.
 */
class ToggleState {
	private final boolean privateKey;

	ToggleState(boolean privateKey) {
		this.privateKey = privateKey;
	}

	boolean isPrivate() {
		return privateKey;
	}
}

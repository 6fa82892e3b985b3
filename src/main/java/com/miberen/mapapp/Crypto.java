package com.miberen.mapapp;

/**
 * Decoder of hidden strings (AtlTileCacheInfo keeps an encrypted tile server parameter).
 * <p>
 * This stand-in decodes nothing: decrypt always throws {@link CryptoException}, which the caller
 * handles by using an empty parameter. No working decoder is part of this build.
 */
public final class Crypto {

    private Crypto() {
    }

    /**
     * @throws CryptoException always, as this build holds no decoder.
     */
    public static String decrypt(String encoded, String key) throws CryptoException {
        throw new CryptoException("no decoder available");
    }

    public static class CryptoException extends Exception {
        public CryptoException(String message) {
            super(message);
        }
    }
}

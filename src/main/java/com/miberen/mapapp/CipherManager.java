/*
 * Holds one lazily built RsaCipher, set up with a fixed private CRT key and init(false, ...), and
 * pushes a whole input stream through it in 16-byte chunks to an output stream.
 */
package com.miberen.mapapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

class CipherManager {
    private static CipherManager instance;
    private RsaCipher cipher;

    CipherManager(RsaPrivateCrtKey key) {
        try {
            cipher = new RsaCipher();
            // A setup failure is only printed; the constructor still returns and the instance
            // keeps whatever cipher state it reached.
            cipher.init(false, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not synchronized: the first call builds the key and cipher, and every later call returns
     * that same instance.
     */
    static CipherManager getInstance() {
        if (instance == null) {
            RsaPrivateCrtKey key = createKeyParams();
            instance = new CipherManager(key);
        }
        return instance;
    }

    private static RsaPrivateCrtKey createKeyParams() {
        return new RsaPrivateCrtKey(
                new BigInteger("259477867430274581337978454488626938751"),
                new BigInteger("9223372036854775807"),
                new BigInteger("134384964845711125507090188211431860479"),
                new BigInteger("17589019049494638143"),
                new BigInteger("14752264847750552257"),
                new BigInteger("171511380979028979"),
                new BigInteger("9797499245056507327"),
                new BigInteger("10406242890144093010"));
    }

    /**
     * Each 16-byte read is passed to processBlock and its result written out; both streams are
     * closed when this returns, whether it ends normally or by an exception.
     */
    void processStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        try {
            byte[] buf = new byte[16];
            while (inputStream.read(buf) != -1) {
                byte[] decText = cipher.processBlock(buf, 0, buf.length);
                outputStream.write(decText);
            }
            // Flushed before the finally block closes the streams.
            outputStream.flush();
        } finally {
            if (inputStream != null) inputStream.close();
            if (outputStream != null) outputStream.close();
        }
    }

}

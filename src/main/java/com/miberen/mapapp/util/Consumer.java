package com.miberen.mapapp.util;

import java.io.File;

public interface Consumer<T> {

    boolean isReadOnly();

    void accept(T item);

    /**
     * File consumers default to writable; subclasses only implement accept.
     */
    public abstract class FileConsumerBase implements Consumer<File> {

        @Override
        public boolean isReadOnly() {
            return false;
        }
    }
}

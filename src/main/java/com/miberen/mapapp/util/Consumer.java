package com.miberen.mapapp.util;

import java.io.File;

public interface Consumer<T> {

    boolean isCancelled();

    void accept(T item);

    /**
     * File consumers default to not cancelled; subclasses only implement accept.
     */
    public abstract class FileConsumerBase implements Consumer<File> {

        @Override
        public boolean isCancelled() {
            return false;
        }
    }
}

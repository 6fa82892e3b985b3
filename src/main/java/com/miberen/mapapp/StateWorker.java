package com.miberen.mapapp;

/**
 * Base class for a worker class to work depending on the state of another component.
 *
 */
abstract class StateWorker {

    /**
     * Receives the component whose state the worker follows. stop ends that work.
     */
    abstract void start(MapBase cmp);

    /**
     * Stop the worker.
     */
    abstract void stop();
}

package com.dranenor.speedtest.app;

import com.dranenor.framework.Listener;

/**
 * whenReady listeners are notified when loading ends, whether it succeeded or failed. Callers must
 * check isReady to tell which.
 */
public interface Loader {
    /**
     * Notifies the caller if the loader is done waiting for all of it's
     * dependencies.
     * @return true if ready, otherwise false
     */
    boolean isReady();

    /**
     * Notifies the listener when the all dependencies are loaded.
     * isReady() should be used to determine if loading was successfull
     * @param listener callback for the loader
     */
    void whenReady(Listener<Loader> listener);

    /**
     * Starts loading the dependencies.
     * @see #whenReady(Listener)
     */
    void start();
}

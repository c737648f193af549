package com.dranenor.speedtestengine;

/**
 * Selects the server for the test to target.
 */
public interface ServerSelector {
    /**
     * Exactly one of the two methods is called per selection operation handled by the selector.
     */
    interface Callback {
        /**
         * Called when the server selection operation has completed successfully with a selected server
         *
         * @param serverInfo the server selected
         */
        void onServerFound(final ServerInfo serverInfo);

        /**
         * Called when the server selection has completed unsuccessfully
         *
         * @param e the error reported
         */
        void onServerError(final Exception e);
    }

    /**
     * Sets a callback for notifications from the server selector
     */
    void setCallback(final Callback callback);

    /**
     * Returns a reference to the object describing the current selection of
     * servers by the user or the current suggestion from the engine.
     */
    ServerSelection getSelection();
}

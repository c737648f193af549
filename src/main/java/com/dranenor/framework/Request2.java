package com.dranenor.framework;

/**
 * Self-typed request whose states split into terminal and non-terminal.
 */
public interface Request2<R extends Request2<R, V>, V>{

    RequestState getState();

    /**
     * The listener is told once, when the request reaches a terminal state.
     */
    void setListener(Listener<R> listener);

    /**
     * One-shot: starting a request that is not Idle throws IllegalStateException.
     */
    void start();

    enum RequestState {
        Idle(false),
        Active(false),
        Done_Ok(true),
        Done_Error(true);

        private boolean terminal;

        RequestState(boolean terminal) {
            this.terminal = terminal;
        }
    }
}

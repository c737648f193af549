package com.dranenor.framework;

/**
 * Self-typed request whose states split into terminal and non-terminal.
 */
public interface Request2<R extends Request2<R, V>, V>{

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

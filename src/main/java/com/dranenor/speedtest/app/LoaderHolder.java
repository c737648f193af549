package com.dranenor.speedtest.app;

import com.dranenor.framework.Listener;
import com.dranenor.framework.Request2;
import com.dranenor.framework.Unguarded;
import com.dranenor.speedtest.v3suite.JniCommandLoop;
import com.dranenor.speedtestcommon.logger.DevMetrics;

import java.util.LinkedList;

/**
 * This class is used to wrap the state transistions required to load the JniCommandLoop
 * dependency. Clients request a command loop when they are ready to access it and the
 * holder will either return one immediately or will return one to the callback
 * asynchronously.
 *
 * This class manages dispatching callbacks to requestLoop so you do not need, and are
 * not supposed to, notify callbacks yourself.
 */
public class LoaderHolder {

    /**
     * Single-use starter. Once it leaves Idle it never returns there, so the loop is loaded at
     * most once per holder.
     */
    private final LoopStarter loader;
    /**
     * Non-null only while the load is Active. It is created on the Idle request and handed off and
     * nulled when the load finishes.
     */
    private LinkedList<Listener<JniCommandLoop>> pendingCallbacks;

    public LoaderHolder(final Loader loadable) {
        this(new LoopFactory(), loadable);
    }

    @Unguarded
    protected LoaderHolder(LoopFactory factory, final Loader loadable) {
        loader = new LoopStarter(factory, loadable);
    }

    public void requestLoop(Listener<JniCommandLoop> callback)
    {
        // In Done_Error, or any other state, the callback is never called.
        switch (loader.getState())
        {
            case Idle:
                // Only the first request starts the load. Later requests before completion just
                // queue here.
                pendingCallbacks = new LinkedList<>();
                pendingCallbacks.add(callback);
                // The listener must be set before start(), because the load may finish and notify
                // inside start().
                loader.setListener(loadCallback);
                loader.start();
                break;
            case Active:
                // In Active state the load is already in progress so
                // there's no need to initiate the load process.
                pendingCallbacks.add(callback);
                break;
            case Done_Ok:
                // The loader has the required object it can be provided
                // to the requester immediately without creating an
                // additional level of indirection.
                callback.onEvent(loader.getLoop());
                break;
            default:
                break;
        }
    }

    @Unguarded
    protected JniCommandLoop getLoop() {
        return loader.getLoop();
    }

    /**
     * Fires at most once. It nulls itself, and repeat or stale events are ignored by the identity
     * check.
     */
    private Listener<LoopStarter> loadCallback = new Listener<LoopStarter>() {
            @Override
            public void onEvent(LoopStarter done) {
                // Prevent callbacks from stale requests from messing
                // things up.
                if (this != loadCallback) {
                    return;
                }

                loadCallback = null;

                // Allow reentrant callbacks to be recorded correctly
                LinkedList<Listener<JniCommandLoop>> callbacks = pendingCallbacks;
                // Cleared before notifying. A callback that calls requestLoop now sees Done_Ok and
                // is answered directly, rather than being added to a list no one will drain.
                pendingCallbacks = null;

                // On error the queued callbacks are dropped without notification.
                if (loader.getState() != Request2.RequestState.Done_Error) {
                    final JniCommandLoop loop = loader.getLoop();

                    for (Listener<JniCommandLoop> l : callbacks) {
                        l.onEvent(loop);
                    }
                }
            }
    };

    /**
     * Starts the JniCommandLoop once the Loader has completed loading
     * all required libraries
     */
    private static class LoopStarter implements Listener<Loader>, Request2<LoopStarter, JniCommandLoop> {
        private final LoopFactory factory;
        private Loader loadable;
        private Listener<LoopStarter> listener;
        private Request2.RequestState state = Request2.RequestState.Idle;

        private JniCommandLoop loop;

        public LoopStarter(LoopFactory factory, Loader loadable) {
            this.factory = factory;
            this.loadable = loadable;
        }

        @Override
        public Request2.RequestState getState() {
            return state;
        }

        @Override
        public void setListener(Listener<LoopStarter> listener) {
            this.listener = listener;
        }

        @Override
        public void start() {
            // A second start() throws, so a LoopStarter serves only one load.
            if (state != Request2.RequestState.Idle) {
                throw new IllegalStateException("Not idle. State=" + state);
            }
            state = Request2.RequestState.Active;
            Loader temp = loadable;

            // The loader is only needed once, so drop the reference to it.
            loadable = null;

            temp.whenReady(this);
        }

        public JniCommandLoop getLoop() {
            return loop;
        }
        @Override
        public void onEvent(Loader done) {
            // Only the first Loader event while Active is acted on. Repeats are logged and
            // dropped.
            if (state != Request2.RequestState.Active) {
                DevMetrics.logError(new Exception("Callback in unexpected state: " + state));
                // Ignore unexpected callbacks
                return;
            }
            if (done.isReady()) {
                // The loop is created and started before Done_Ok is set, so listeners always
                // receive a started loop.
                loop = factory.createLoop();
                loop.start();
                state = Request2.RequestState.Done_Ok;
            } else {
                state = Request2.RequestState.Done_Error;
            }
            if (listener != null) {
                final Listener<LoopStarter> temp = listener;
                // Cleared before the call so the listener fires at most once, even if it
                // re-enters.
                listener = null;
                temp.onEvent(this);
            }
        }
    }

    @Unguarded
    protected static class LoopFactory {
        public JniCommandLoop createLoop() {
            return new JniCommandLoop();
        }
    }

    /**
     * A convenience wrapper for requesting a JniCommandLoop
     */
    public static class LoopRequest implements Listener<JniCommandLoop>, Request2<LoopRequest, JniCommandLoop> {

        private Listener<LoopRequest> listener;
        private Request2.RequestState state = Request2.RequestState.Idle;
        private JniCommandLoop loop;
        private final LoaderHolder owner;

        public Object getResult() {
            return getLoop();
        }

        public LoopRequest(LoaderHolder owner) {
            this.owner = owner;
        }

        public Request2.RequestState getState() {
            return state;
        }

        public void setListener(Listener<LoopRequest> listener) {
            this.listener = listener;
        }

        /**
         * Single use: a second start() throws. Set the listener before calling start(), since
         * onEvent can run inside requestLoop when the loop is already loaded.
         */
        public void start() {
            if (state != Request2.RequestState.Idle) {
                throw new IllegalStateException("Already in state: " + state);
            }
            // Must be set before requestLoop. A synchronous callback sets Done_Ok, which setting
            // Active afterwards would overwrite.
            state = Request2.RequestState.Active;
            owner.requestLoop(this);
        }

        public JniCommandLoop getLoop() {
            return loop;
        }

        @Override
        public void onEvent(JniCommandLoop loop) {
            this.loop = loop;
            state = Request2.RequestState.Done_Ok;
            final Listener<LoopRequest> notify = listener;
            listener = null;
            if (notify != null) {
                notify.onEvent(this);
            }
        }
    }

}

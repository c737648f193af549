/*
 * Loads a fixed set of native libraries on a background AsyncTask and reports completion to
 * listeners on the UI thread. start launches one LoadTask. Its LoaderAlgorithm first calls
 * System.loadLibrary for each name. If that throws UnsatisfiedLinkError, it falls back to a
 * Chromium library-loader routine and applies that routine's setup step once per app version.
 * Completion sets loaded and loadedOk under the object's lock. Listeners registered earlier are
 * queued and later ones are called back at once; each must check isReady to learn whether loading
 * succeeded.
 */
package com.dranenor.speedtest.app;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dranenor.framework.Listener;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestcommon.logger.LogFormat;
import com.dranenor.speedtestengine.Settings2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * This class attempts to provide a work around to when the native library
 * (*.so file) couldn't be found within the application
 */
public class NativeLibraryLoader implements Loader {
    static final String TAG = "NativeLibraryLoader";

    private final Context context;
    private final Settings2 settings;

    public NativeLibraryLoader(final Context context, final Settings2 settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * started makes start run once; loaded means loading finished, whether or not it worked;
     * loadedOk means it worked.
     */
    private boolean started = false;
    private boolean loaded = false;
    private boolean loadedOk = false;
    /**
     * Listeners registered before completion; created lazily, then handed off and set to null when
     * loading finishes.
     */
    private ArrayList<Listener<Loader>> pendingCallbacks;

    /**
     * @return true if native library loaded OK, otherwise false
     */
    @Override
    public synchronized boolean isReady() {
        return loadedOk;
    }

    /**
     * Notifies the listener when the library was loaded
     */
    @Override
    public void whenReady(Listener<Loader> listener) {
        boolean doCallback = false;
        // The decision is made under the lock, but notification is scheduled outside it.
        synchronized (this) {
            doCallback = loaded;
            if (!doCallback) {
                if (pendingCallbacks == null) {
                    pendingCallbacks = new ArrayList<>();
                }
                pendingCallbacks.add(listener);
            }
        }
        if (doCallback) {
            notifyCallbacks(Arrays.asList(listener));
        }
    }

    /**
     * Calls the pending callbacks through a bolts task
     */
    private void notifyCallbacks(final List<Listener<Loader>> callbacks) {
        // Task.call with UI_THREAD_EXECUTOR runs the loop on the main thread, so every listener is
        // called there, including an immediate callback from whenReady.
        bolts.Task.call(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (Listener<Loader> callback: callbacks) {
                    callback.onEvent(NativeLibraryLoader.this);
                }
                return null;
            }
        }, bolts.Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Starts the loading of the native library
     */
    @Override
    public void start() {
        synchronized (this) {
            // A second start call is ignored; check and set happen under the lock, so two threads
            // cannot both launch a task.
            if (started) {
                return;
            }
            started = true;
        }
        createTask(loadListener).execute();
    }

    LoadTask createTask(Listener<LoadTask> listener) {
        LoaderAlgorithm loader = createLoader();
        return new LoadTask(loader, listener);
    }

    LoaderAlgorithm createLoader() {
        return new LoaderAlgorithm(context, settings);
    }

    protected static class LoaderAlgorithm {

        private final Context context;
        private final Settings2 settings;

        LoaderAlgorithm(final Context context, final Settings2 settings) {
            this.context = context;
            this.settings = settings;
        }

        public boolean load() {
            // The workaround runs only when the standard load throws UnsatisfiedLinkError.
            return tryStandardLoad() ? true : tryWorkaroundLoad();
        }

        private boolean tryStandardLoad() {
            try {
                // Loading stops at the first library that fails; libraries loaded before it stay
                // loaded.
                for (String library : org.chromium.base.library_loader.a.a) {
                    loadLibrary(library);
                }
                return true;
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "Failed to load libraries from standard location");
                DevMetrics.logInfo(TAG, LogFormat.joinObjects(":", "libraryLoadError", "detected"));
                return false;
            }
        }

        private boolean tryWorkaroundLoad() {
            final Version appVersion = currentAppVersion();
            // Applies the setup step only when the stored app version differs, and reports whether
            // it did.
            final boolean isWorkaround = applyWorkaround(appVersion);
            boolean allReady = true;
            try {
                for (String library : org.chromium.base.library_loader.a.a) {
                    if (!isLibraryReady(library)) {
                        allReady = false;
                        break;
                    }
                }
            } catch (Throwable t) {
                DevMetrics.logError(TAG, LogFormat.joinObjects(":", "libraryLoadError", "workaroundFail"));
                throw t;
            }
            if (!allReady) {
                DevMetrics.logError(TAG, LogFormat.joinObjects(":", "libraryLoadError", "workaroundFail"));
                return false;
            }
            DevMetrics.logInfo(TAG, LogFormat.joinObjects(":", "libraryLoadError", "fixed"));
            // Only store workaround version once we know the workaround succeeds.
            if (isWorkaround) {
                storeAppVersion(appVersion);
            }
            return true;
        }

        private void storeAppVersion(Version version) {
            settings.putString("LoaderAlgo.workaroundAppVersion:String", version.getVersion());
        }

        private boolean applyWorkaround(Version appVersion) {
            if (!needsWorkaround(appVersion)) {
                return false;
            }
            applyChromiumWorkaround();
            return true;
        }

        private boolean needsWorkaround(Version appVersion) {
            String stored = readStoredVersion();
            // True when nothing is stored or the stored string differs, e.g. stored "2.1" against
            // current "2.2".
            return stored == null || !appVersion.getVersion().equals(stored);
        }

        private String readStoredVersion() {
            return settings.getString("LoaderAlgo.workaroundAppVersion:String", null);
        }

        Version currentAppVersion() {
            VersionProvider vp = new VersionProvider(context);
            return vp.getAppVersion();
        }

        void loadLibrary(String lib) {
            System.loadLibrary(lib);
        }

        boolean isLibraryReady(String lib) {
            return org.chromium.base.library_loader.a.a(context, lib);
        }

        void applyChromiumWorkaround() {
            org.chromium.base.library_loader.a.b(context);
        }
    }

    protected static class LoadTask {

        /**
         * doInBackground runs on a worker thread; onPostExecute delivers the result on the main
         * thread.
         */
        private final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean ret = Boolean.FALSE;
                // An Exception from loading yields FALSE instead of ending the task.
                try {
                    ret = loadLibraries();
                } catch (Exception ex) {
                    Log.w(TAG, "Failed loading libraries", ex);
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onLoadResult(result);
            }

            protected void onLoadResult(Boolean result) {
                // Only a TRUE result marks success; null or FALSE count as failure.
                if (result != null && result == Boolean.TRUE) {
                    loaded = true;
                } else {
                    loaded = false;
                }
                listener.onEvent(LoadTask.this);
            }
        };

        protected boolean loaded = false;
        private final Listener<LoadTask> listener;
        private final LoaderAlgorithm loader;

        public LoadTask(final LoaderAlgorithm loader, final Listener<LoadTask> listener) {
            this.loader = loader;
            this.listener = listener;
        }

        public void execute() {
            // An AsyncTask executes once, so each LoadTask can run once.
            task.execute();
        }

        public boolean isLoaded() {
            return loaded;
        }

        private boolean loadLibraries() {
            return loader.load();
        }
    }

    private final Listener<LoadTask> loadListener = new Listener<LoadTask>() {
        @Override
        public void onEvent(LoadTask loadTask) {
            onLoadComplete(loadTask);
        }
    };

    private void onLoadComplete(LoadTask loadTask) {
        ArrayList<Listener<Loader>> callbacks = null;
        synchronized (NativeLibraryLoader.this) {
            // loaded is set even on failure, so later whenReady calls are answered at once. The
            // queue is taken and cleared under the lock and notified outside it.
            loaded = true;
            loadedOk = loadTask.isLoaded();
            callbacks = pendingCallbacks;
            pendingCallbacks = null;
        }
        if (callbacks != null) {
            notifyCallbacks(callbacks);
        }
    }

}

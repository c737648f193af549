package com.dranenor.speedtest.renderer;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Single worker thread that runs posted tasks and draws the layer list in order. Tasks and state
 * changes arrive through two queues so callers on other threads never touch the layer list
 * directly.
 */
public class DrawThread extends Thread
{
    public DrawThread()
    {
        super("DrawThread");
    }

    /**
     * Posts a task in the form of a runnable to the this thread's
     * FIFO queue
     *
     * @param runnable
     * @throws java.lang.IllegalStateException If the thread has already been
     * terminated successfully.
     */
    public void post(Runnable runnable)
    {
        // Once mFinished is set no more tasks are accepted, so anything posted after that would
        // never run.
        if (mFinished.get()) {
            throw new IllegalStateException("Thread is done");
        }
        mTaskQueue.add(runnable);
    }

    /**
     * Sets the thread active and terminates the thread. Once the thread has
     * been terminated it does not need to be set to active except to cleaning
     * up the thread's references in the event this thread outlives what would
     * normally be garbage collected.
     */
    public void activate()
    {
        // compareAndSet makes this a one-shot: only the first call to activate or setState(Done)
        // queues anything, and later calls do nothing.
        if (mFinished.compareAndSet(false, true)) {
            // Active is queued first so a paused loop wakes up and starts taking tasks. It can
            // then reach the stop task, which queues Done.
            mStateQueue.add(State.Active);
            // The stop task sits behind every task already queued, so those tasks still run before
            // the thread ends.
            mTaskQueue.add(createStopTask());
        }
    }

    /**
     * Adds a layer to the draw list
     *
     * @param layer
     */
    public void addLayer(Layer2 layer)
    {
        // The layer is added on the draw thread when the task runs, not here. mLayers is only ever
        // touched by the draw thread.
        mTaskQueue.add(new AddLayerTask(layer));
    }

    /**
     * Removes a layer from the draw list
     *
     * @param layer
     */
    public void removeLayer(Layer2 layer)
    {
        mTaskQueue.add(new RemoveLayerTask(layer));
    }

    /**
     * Sets the state for the this thread to run in. The pause state typically
     * mean the app has been moved to the background. An active state means the
     * app is visible to the user.
     *
     * @param state The state to move to; Done may be set more than once
     * @throws java.lang.NullPointerException If the state argument is null.
     * @throws java.lang.IllegalStateException If the thread has already been
     * terminated successfully.
     */
    public void setState(State state)
    {
        // Checked here so a null never reaches the state queue, where LinkedBlockingQueue would
        // reject it with a less clear error.
        if (state == null) {
            throw new NullPointerException("state == null");
        }

        if (state == State.Done) {
            // Allow setting to Done more than once
            if (mFinished.compareAndSet(false, true)) {
                mStateQueue.add(state);
                // The frame task wakes a loop that is blocked in take() on the task queue, so it
                // goes back and reads the new state.
                mTaskQueue.add(new FrameTask());
            }
        } else {
            // Any other attempt to set the state when
            // the thread is finished is flagged as an error
            if (mFinished.get()) {
                throw new IllegalStateException("Already moved to Done");
            }
            // The frame task is queued after the state so that a blocked loop wakes and then
            // drains the state queue.
            mStateQueue.add(state);
            mTaskQueue.add(new FrameTask());
        }
    }

    /**
     * Main draw thread run loop
     */
    @Override
    public void run()
    {
        try {
            // Both exit paths below end in the finally block, so the thread always ends marked
            // finished and Done.
            renderLoop();
        } catch (InterruptedException e) {
            Log.e(TAG, "Exiting on interrupted!", e);
            // This clears the interrupt flag on the thread as it exits.
            Thread.interrupted();
        } catch (Exception e) {
            Log.e(TAG, "Exiting on un-expected exception", e);
        } finally {
            // After the loop exits for any reason, post and setState reject further calls instead
            // of queuing work nobody will run.
            mFinished.set(true);
            mState = State.Done;
        }
    }

    private static final String TAG = DrawThread.class.getSimpleName();

    /**
     * Number of tasks to run in a single iteration of the RenderLoop
     */
    private static final int MAX_TASKS_PER_PASS = 10;

    /**
     * Pending state changes for this thread
     */
    private final LinkedBlockingQueue<State> mStateQueue = new LinkedBlockingQueue<>();

    /**
     * Current state of this thread
     */
    private volatile State mState = State.Paused;

    /**
     * Determines if this thread is still accepting tasks
     */
    private final AtomicBoolean mFinished = new AtomicBoolean(false);

    /**
     * These are unbounded FIFO queues, so add() never blocks the caller.
     */
    private final LinkedBlockingQueue<Runnable> mTaskQueue = new LinkedBlockingQueue<>();
    /**
     * Only read and written on the draw thread, through the layer tasks and the draw loop.
     */
    private final ArrayList<Layer2> mLayers = new ArrayList<>();

    public enum State
    {
        Paused,
        Active,
        Done,
    }

    /**
     * Set by a task to end the current pass early and skip drawing it. The loop clears it at the
     * start of each pass.
     */
    private boolean mYielded = true;
    // Initialize the dirty bit to true, so that the design starts
    // drawn on an invalidate
    private boolean mDirty = true;

    private void renderLoop() throws InterruptedException
    {
        // Starts true so the first pass polls instead of blocking. It is later reset to whether
        // any layers existed at the last draw.
        boolean layers = true;

        while (true) {
            mYielded = false;
            // A paused thread blocks here and runs no tasks until a new state arrives. Queued
            // tasks wait.
            if (mState == State.Paused) {
                // If we are in a paused state, wait indefinitely until
                // the state changes
                mState = mStateQueue.take();
            } else if (mState == State.Active) {
                // Drain the queue and set the state to the last set state in the queue
                State state = mStateQueue.poll();
                // Only the newest queued state counts. For example, Paused then Active, queued
                // together, leaves the thread Active.
                while (state != null) {
                    mState = state;
                    state = mStateQueue.poll();
                }
            } else {
                // A Done state is meant to be final, regardless of how this thread happened
                // to be started it should terminate job
                break;
            }

            // The state is checked again because the drain above may have just moved the thread to
            // Paused or Done.
            if (mState == State.Active) {
                // Only perform work if the render thread is active
                for (int i = 0; i < MAX_TASKS_PER_PASS; i++) {
                    Runnable task;
                    // If were still have more work to do, skip the
                    // blocking take since any config change task
                    // should have been drained before rendering may
                    // continue
                    if (mYielded || mDirty || layers) {
                        task = mTaskQueue.poll();
                    } else {
                        task = mTaskQueue.take();
                    }

                    // An empty queue ends the task phase early, and the pass goes on to draw.
                    if (task == null) {
                        break;
                    } else {
                        task.run();
                    }

                    // A state or stop task yielded, so the loop leaves the pass at once and
                    // handles the new state before running more tasks.
                    if (mYielded) {
                        break;
                    }
                }

                // A yielded pass skips drawing entirely. The layers are drawn on the next pass
                // that does not yield.
                if (!mYielded) {
                    // Not yielded means, we need to draw the current state
                    mDirty = false;
                    int lsize = mLayers.size();
                    // With no layers, the next pass may block on take() instead of spinning.
                    layers = lsize > 0;
                    // There is work to do if there are layers to draw
                    for (int i = 0; i < lsize; i++) {
                        mLayers.get(i).draw();
                    }
                }
            }
        }
    }

    /**
     * Package-private view of the state for code in this package. It is volatile, so the read is
     * current from any thread.
     */
    State currentState()
    {
        return mState;
    }

    List<Layer2> getLayers()
    {
        // This returns the live list, which is only safe to use from the draw thread.
        return mLayers;
    }

    /**
     * Returns the task that queues Done. It is protected so a subclass can replace how the thread
     * is stopped.
     */
    protected Runnable createStopTask()
    {
        return new StopTask();
    }

    private class StopTask implements Runnable
    {
        @Override
        public void run()
        {
            // Done is queued on the draw thread itself. The yield makes the loop read it at once
            // and break.
            mStateQueue.add(State.Done);
            mYielded = true;
        }
    }

    private class FrameTask implements Runnable
    {
        @Override
        public void run()
        {
            // Only yields, which sends the loop back to drain the state queue.
            mYielded = true;
        }
    }

    private class RemoveLayerTask implements Runnable
    {
        private final Layer2 mLayer;

        /**
         * Creates a async task object that will remove the given
         * layer from the draw list when run.
         *
         * @param layer
         */
        public RemoveLayerTask(Layer2 layer)
        {
            mLayer = layer;
        }

        @Override
        public void run()
        {
            // Only the first equal entry is removed. A layer added twice needs two removals.
            mLayers.remove(mLayer);
            // The layers changed, so the design is dirty
            mDirty = true;
        }
    }

    private class AddLayerTask implements Runnable
    {
        private final Layer2 mLayer;

        /**
         * Creates a async task object that will add the given
         * layer to the end of the draw list when run.
         *
         * @param layer
         */
        public AddLayerTask(Layer2 layer)
        {
            mLayer = layer;
        }

        @Override
        public void run()
        {
            // Duplicates are allowed, and the layer is drawn once for each time it was added.
            mLayers.add(mLayer);
            // The layers changed, so the design is dirty
            mDirty = true;
        }
    }
}

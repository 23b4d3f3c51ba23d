package com.welredex.serverMonitor.migrator;

import java.awt.Window;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A task that CancelableTaskRunner runs on a worker thread while it shows its progress.
 */
public abstract class CancelableTask
{
    /**
     * The runner running this task, set by CancelableTaskRunner.runTask before run starts.
     */
    public CancelableTaskRunner runner;

    /**
     * Set by the runner when the user cancels, before cancel is called.
     */
    public final AtomicBoolean wasCancelled= new AtomicBoolean();

    /**
     * Does the work. Runs on the runner's worker thread.
     */
    public abstract void run() throws Exception;

    /**
     * Stops the work. Called off the event thread after the user cancels.
     */
    public abstract void cancel();

    /**
     * Reports an exception thrown by run; parent is the progress window.
     */
    public abstract void handleError( Window parent, Throwable throwable );
}

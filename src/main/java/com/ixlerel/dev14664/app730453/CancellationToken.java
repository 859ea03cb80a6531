/*
 * A one-way cancel flag: once raised it stays set, since nothing resets it.
 */
package com.ixlerel.dev14664.app730453;

/**
 * A cancel flag handed to a save, load or download. It is set on one thread and read on another.
 */
public class CancellationToken implements Cancellable {
    /**
     * volatile so a cancel made on one thread is seen by the worker's next poll.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}

/*
 * One stop-and-check contract shared by tokens and background tasks.
 */
package com.ixlerel.dev14664.app730453;

/**
 * Work that can be asked to stop. The worker polls isCancelled and ends early.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}

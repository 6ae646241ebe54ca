package com.ixtevex.dayeapp.EventBus;

/**
 * Posted when a firmware update has ended; complete tells whether it succeeded.
 */
public class UpdateCompleteEvent {
    public final boolean complete;

    public UpdateCompleteEvent(Object source, boolean complete) {
        this.complete = complete;
    }
}

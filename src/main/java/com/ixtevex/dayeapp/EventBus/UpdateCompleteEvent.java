package com.ixtevex.dayeapp.EventBus;

/**
 * Posted when a firmware update has ended; complate tells whether it succeeded.
 */
public class UpdateCompleteEvent {
    public final boolean complate;

    public UpdateCompleteEvent(Object source, boolean complate) {
        this.complate = complate;
    }
}

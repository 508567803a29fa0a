package com.caltanix.sdk.bi.biException;

/**
 * Thrown when a session_end event is created before any session_start event was traced.
 */
public class UnRunSessionStartExcption extends RuntimeException {

    /**
     * Unchecked, so code creating session_end need not declare it.
     */
    public UnRunSessionStartExcption() {
        super("session_end traced before session_start");
    }
}

package com.ibm.collaboration.realtime.telephony.ui.endpoint;

/**
 * Notified through {@link EndpointManager#addEventListener} when endpoint settings are saved.
 */
public interface EndpointStorageEventListener {

    /**
     * The event holds nothing to read; its arrival is the whole signal.
     */
    void handleEndpointStorageEvent(EndpointStorageEvent event);
}

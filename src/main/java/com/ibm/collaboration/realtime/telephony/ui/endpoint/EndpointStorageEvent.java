package com.ibm.collaboration.realtime.telephony.ui.endpoint;

/**
 * Sent to listeners after the endpoint settings are saved.
 */
public class EndpointStorageEvent {

    /**
     * The message type is not kept, so the event carries no data.
     */
    public EndpointStorageEvent(String messageType) {
    }
}

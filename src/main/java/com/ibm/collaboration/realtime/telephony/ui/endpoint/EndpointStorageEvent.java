package com.ibm.collaboration.realtime.telephony.ui.endpoint;

/**
 * Sent to listeners after the endpoint settings are saved.
 */
public class EndpointStorageEvent {

    private final String _messageType;

    public EndpointStorageEvent(String messageType) {
        _messageType = messageType;
    }

    public String getMessageType() {
        return _messageType;
    }
}

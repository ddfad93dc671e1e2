package com.ibm.collaboration.realtime.telephony.ui.endpoint;

import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;

/**
 * A call routing rule: at a location, incoming calls go to a preferred endpoint,
 * then to an alternate one. A rule without a location applies everywhere.
 * The current location is the plug-in property {@link #LOCATION_PROPERTY}, set by the host.
 */
public class EndpointCondition {

    public static final String LOCATION_PROPERTY = "currentLocation";

    private final String _key;
    private final String _locationName;
    private final String _preferredEndpointKey;
    /**
     * Not final, because validateEndpoints may clear it.
     */
    private String _alternateEndpointKey;

    public EndpointCondition(String key, String locationName, String preferredEndpointKey, String alternateEndpointKey) {
        _key = key;
        _locationName = locationName;
        _preferredEndpointKey = preferredEndpointKey;
        _alternateEndpointKey = alternateEndpointKey;
    }

    public String getKey() {
        return _key;
    }

    public String getLocationName() {
        return _locationName;
    }

    public String getPreferredEndpointKey() {
        return _preferredEndpointKey;
    }

    public String getAlternateEndpointKey() {
        return _alternateEndpointKey;
    }

    /**
     * @return true if the rule has no location or its location is the current one.
     */
    public boolean isApplicable() {
        // A rule with a location is not applicable while the location property is unset, since
        // equals(null) is false.
        return _locationName == null
                || _locationName.equals(TelephonyUIPlugin.getDefault().getProperty(LOCATION_PROPERTY));
    }

    public boolean isEndpointUsed(String endpointKey) {
        // A null endpointKey throws. An unset alternate never matches.
        return endpointKey.equals(_preferredEndpointKey) || endpointKey.equals(_alternateEndpointKey);
    }

    /**
     * Checks that the rule's endpoints still exist. A missing alternate is dropped.
     * 
     * @return 0 if valid, 1 if the alternate was dropped (keep and warn), 2 if the preferred endpoint is gone (remove).
     */
    public int validateEndpoints() {
        // The preferred endpoint is checked first. When both endpoints are missing, this returns 2
        // and leaves the alternate untouched.
        if (!EndpointManager.isEndpointDefined(_preferredEndpointKey))
            return 2;
        if (_alternateEndpointKey != null && !EndpointManager.isEndpointDefined(_alternateEndpointKey)) {
            _alternateEndpointKey = null;
            return 1;
        }
        return 0;
    }

    /**
     * @return The record read by {@link EndpointConditionFactory#createEndpointConditionFromStringTokens}:
     *         key%location%preferred%alternate, "null" for an unset field.
     */
    public String toString() {
        // For example, key "default" with no location and no alternate gives
        // "default%null%k1%null". A field containing "%" would shift the tokens on reading.
        return _key + "%" + _locationName + "%" + _preferredEndpointKey + "%" + _alternateEndpointKey;
    }
}

package com.ibm.collaboration.realtime.telephony.ui.endpoint;

import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Creates call routing conditions from saved settings.
 */
public class EndpointConditionFactory {

    /**
     * @return A condition that routes calls to the endpoint at every location.
     */
    public EndpointCondition createDefaultEndpointCondition(String endpointKey) {
        // A condition without a location applies at every location.
        return new EndpointCondition("default", null, endpointKey, null);
    }

    /**
     * Reads a <code>condition</code> element written by {@link EndpointStorage}.
     * 
     * @return The condition, or null if the node is not a condition.
     */
    public EndpointCondition createEndpointConditionFromXml(Node n) {
        // Whitespace text between elements, and elements with other names, give null.
        if (!(n instanceof Element) || !EndpointStorage.CONDITION.equals(n.getNodeName()))
            return null;
        Element e = (Element) n;
        // The key comes from getAttribute, so a missing key reads as an empty string. The other
        // fields read as null when absent.
        return new EndpointCondition(e.getAttribute(EndpointStorage.KEY), EndpointStorage.get(e, "location"),
                EndpointStorage.get(e, "preferred"), EndpointStorage.get(e, "alternate"));
    }

    /**
     * Reads the record written by {@link EndpointCondition#toString()}.
     * 
     * @return The condition, or null if the record is short.
     */
    public EndpointCondition createEndpointConditionFromStringTokens(StringTokenizer st) {
        // A short record consumes no tokens. Tokens beyond the fourth stay in the tokenizer for
        // the caller.
        if (st.countTokens() < 4)
            return null;
        // The key is not passed through value, so a key of "null" stays a string.
        return new EndpointCondition(st.nextToken(), value(st.nextToken()), value(st.nextToken()), value(st
                .nextToken()));
    }

    private static String value(String token) {
        return "null".equals(token) ? null : token;
    }
}

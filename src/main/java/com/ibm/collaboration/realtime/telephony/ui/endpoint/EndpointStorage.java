/*
 * Saves EndpointManager's endpoints, conditions and preferred keys to a file and restores them.
 * loadSettings parses the file, sends endpoint elements through createEndpoint and every other
 * child node to the manager's condition reader, and then passes on the root's preferred and
 * alternate keys. saveSettings builds a new document from the manager's current state and
 * overwrites the file. get and set make a null value round-trip as an attribute that is left out.
 * Errors in either direction are logged at WARNING and not thrown, and handleResetUser deletes the
 * file so the next load returns false.
 */
package com.ibm.collaboration.realtime.telephony.ui.endpoint;

import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps the endpoints, call routing conditions and preferred endpoint keys in an XML file
 * in the plug-in's state location:
 * <pre>
 * &lt;endpointSettings preferred="key" alternate="key"&gt;
 *   &lt;endpoint key="" addressUri="" description="" displayValue="" label="" telephone="" userDefined=""
 *     video="" voicemail="" computer="" noAnswerSeconds=""/&gt;
 *   &lt;condition key="" location="" preferred="" alternate=""/&gt;
 * &lt;/endpointSettings&gt;
 * </pre>
 * Unset attributes are left out.
 */
public class EndpointStorage {

    /**
     * These two names are package-visible so EndpointConditionFactory can match and read condition
     * elements.
     */
    static final String CONDITION = "condition";
    static final String KEY = "key";
    private static final String ENDPOINT = "endpoint";
    private static final String FILE_NAME = "endpoints.xml";

    private static final Logger _logger = Logger.getLogger(EndpointStorage.class.getPackage().getName());

    private static File getFile() {
        return TelephonyUIPlugin.getDefault().getStateLocation().append(FILE_NAME).toFile();
    }

    /**
     * Adds the saved endpoints and conditions to the manager and hands it the saved preferred keys.
     * 
     * @return true if a settings file was loaded.
     */
    public static boolean loadSettings() {
        File file = getFile();
        // A missing file is the normal first-run case; it returns false without logging anything.
        if (!file.exists())
            return false;
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            // Child nodes include the whitespace text that the indented save writes, and those
            // reach the else branch as well.
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                if (ENDPOINT.equals(n.getNodeName())) {
                    // Only element nodes carry the tag name "endpoint", so the cast relies on this
                    // name check.
                    EndpointManager.addEndpoint(createEndpoint((Element) n));
                } else {
                    EndpointManager.addCondition(EndpointManager.createCondtionFromXml(n));
                }
            }
            // The preferred keys are passed only after every endpoint and condition has been
            // added, with null for missing attributes.
            EndpointManager.setSavedPreferredEndpoint(get(root, "preferred"), get(root, "alternate"));
            return true;
        } catch (Exception e) {
            _logger.log(Level.WARNING, "Cannot load endpoint settings from " + file, e);
            return false;
        }
    }

    /**
     * Writes the manager's endpoints, conditions and preferred keys to the settings file.
     */
    public static void saveSettings() {
        File file = getFile();
        try {
            // The document starts empty, so nothing from the previous file is kept.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("endpointSettings");
            doc.appendChild(root);
            set(root, "preferred", EndpointManager.getPreferredEndpointKey());
            set(root, "alternate", EndpointManager.getAlternateEndpointKey());
            // The raw iterator is cast, so the manager's list must hold only EndpointDescriptor
            // objects.
            for (Iterator itr = EndpointManager.getEndpoints().iterator(); itr.hasNext();) {
                EndpointDescriptor endpoint = (EndpointDescriptor) itr.next();
                Element e = doc.createElement(ENDPOINT);
                set(e, KEY, endpoint.getKey());
                set(e, "addressUri", endpoint.getAddressUri());
                set(e, "description", endpoint.getDescription());
                set(e, "displayValue", endpoint.getDisplayValue());
                set(e, "label", endpoint.getLabel());
                set(e, "telephone", String.valueOf(endpoint.isTelephone()));
                set(e, "userDefined", String.valueOf(endpoint.isUserDefined()));
                set(e, "video", String.valueOf(endpoint.isVideoDevice()));
                set(e, "voicemail", String.valueOf(endpoint.isVoicemailDevice()));
                set(e, "computer", String.valueOf(endpoint.isComputer()));
                set(e, "noAnswerSeconds", String.valueOf(endpoint.getNoAnswerSeconds()));
                root.appendChild(e);
            }
            for (Iterator itr = EndpointManager.getConditions().iterator(); itr.hasNext();) {
                EndpointCondition condition = (EndpointCondition) itr.next();
                Element e = doc.createElement(CONDITION);
                set(e, KEY, condition.getKey());
                set(e, "location", condition.getLocationName());
                set(e, "preferred", condition.getPreferredEndpointKey());
                set(e, "alternate", condition.getAlternateEndpointKey());
                root.appendChild(e);
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // Indenting adds whitespace text nodes, which loadSettings then passes to the
            // condition reader.
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(file));
        } catch (Exception e) {
            _logger.log(Level.WARNING, "Cannot save endpoint settings to " + file, e);
        }
    }

    /**
     * Deletes the saved settings.
     */
    public static void handleResetUser() {
        // The boolean result of delete is ignored, so deleting a file that is already gone is not
        // reported.
        getFile().delete();
    }

    private static EndpointDescriptor createEndpoint(Element e) {
        // getAttribute gives "" rather than null when the key attribute is missing.
        EndpointDescriptor endpoint = CallFactory.getInstance().createEndpointDescriptor(e.getAttribute(KEY));
        endpoint.setAddressUri(get(e, "addressUri"));
        endpoint.setDescription(get(e, "description"));
        endpoint.setDisplayValue(get(e, "displayValue"));
        endpoint.setLabel(get(e, "label"));
        // Boolean.parseBoolean(null) is false, so a missing flag loads as false.
        endpoint.setIsTelephone(Boolean.parseBoolean(get(e, "telephone")));
        endpoint.setIsUserDefined(Boolean.parseBoolean(get(e, "userDefined")));
        endpoint.setIsVideoDevice(Boolean.parseBoolean(get(e, "video")));
        endpoint.setIsVoicemailDevice(Boolean.parseBoolean(get(e, "voicemail")));
        endpoint.setIsComputer(Boolean.parseBoolean(get(e, "computer")));
        // This is read without get, so a missing or non-numeric value throws NumberFormatException
        // and aborts the load; saveSettings always writes this attribute.
        endpoint.setNoAnswerSeconds(Integer.parseInt(e.getAttribute("noAnswerSeconds")));
        return endpoint;
    }

    /**
     * getAttribute returns "" for an absent attribute, so this returns null instead. For example,
     * an endpoint saved with a null label has no label attribute and loads with a null label.
     */
    static String get(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /**
     * Null values are skipped, so they never appear in the file as the text "null".
     */
    private static void set(Element e, String name, String value) {
        if (value != null)
            e.setAttribute(name, value);
    }
}

package com.ibm.collaboration.realtime.telephony.ui.endpoint;

import com.ibm.collaboration.realtime.contacts.storage.PhoneNumber;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.CallOptions;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.core.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerInternal;
import com.ibm.collaboration.realtime.telephony.internal.endpoint.EndpointDescriptorInternal;
import com.ibm.collaboration.realtime.telephony.internal.endpoint.EndpointManagerInternal;
import com.ibm.collaboration.realtime.telephony.internal.provider.ProviderFactory;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.ui.CommunityAdapter;
import com.ibm.collaboration.realtime.telephony.ui.ServiceProviderUtil;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyCallHandler;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;
import com.ibm.collaboration.realtime.telephony.ui.contacts.ContactStorage;
import com.ibm.collaboration.realtime.util.PlatformUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Node;

/**
 * This class provides management functions for endpoints, call routing
 * rules/conditions, and dialable numbers.<br>
 * 
 */
public class EndpointManager extends EndpointManagerInternal {

    private static String _alternateEndpointKey = null;
    private static List<String> _availableSoftphoneProviders = new ArrayList<String>(6);
    private static EndpointConditionFactory _conditionFactory = new EndpointConditionFactory();
    private static Map _conditions = Collections.synchronizedMap(new LinkedHashMap());
    private static String _lastApplicableConditionKey = null;
    private static LoadSettingsStatus _loadSettingsStatus = LoadSettingsStatus.IDLE;
    private static boolean _loadSettingsRequested = false;
    private static final Object _loadSettingsReadWriteLock = new Object();
    private static final Object _loadSettingsRunLock = new Object();
    private static final Object _loadSettingsStatusLock = new Object();

    private static boolean _preferredEndpointChangedManually = false;
    private static boolean _providerNotifiedForPreferredEndpointChange = false;

    private static String _savedAlternateEndpointKey = null;
    private static String _savedPreferredEndpointKey = null;
    private static boolean _savedPreferredEndpointRestored = false;
    private static boolean _restoreLastPreferredEndpoint = false;
    private static Job _saveSettingsJob = null;
    private static final Object _saveSettingsLock = new Object();

    private static boolean _settingsLoaded = false;
    private static final Object _softphoneServiceLock = new Object();
    private static boolean _validatePreferredEndpoint = false;

    private static final Logger _logger = Logger.getLogger(EndpointManager.class.getPackage().getName());

    /**
     * Listeners notified when endpoint settings are saved
     */
    private static List<EndpointStorageEventListener> _listeners = new ArrayList<EndpointStorageEventListener>();

    private static final int LOAD_SETTINGS_DELAY = 1000;
    private static final int SAVE_SETTINGS_DELAY = 1000;

    // Delimeter used in persisting endpoint and condition information to the
    // preference store.
    private static final String SETTINGS_DELIM = "%";

    // Keys used for retrieving endpoints, conditions, etc. from the preference
    // store
    private static final String ALTERNATE_ENDPOINT_PROPERTY = "PDMAlternateEndpoint";
    private static final String CONDITIONS_PROPERTY = "EPM_Conditions";
    private static final String ENDPOINTS_PROPERTY = "EPM_Endpoints";
    private static final String IGNORE_PREFERENCES_PROPERTY = "EPM_IgnorePreferences";
    private static final String PREFERRED_ENDPOINT_PROPERTY = "PDMPreferredEndpoint";
    private static final String SETTINGS_DELIM_PROPERTY = "EPM_Delim";

    /**
     * This enum represents the status of the loadSettings job
     */
    private enum LoadSettingsStatus {
        /**
         * Settings not currently being loaded
         */
        IDLE,
        /**
         * Job to load settings scheduled
         */
        SCHEDULED,
        /**
         * Settings currently being loaded by a job
         */
        RUNNING;
    }

    // Static utility class; not instantiable.
    private EndpointManager() {
    }

    /**
     * Adds a call routing condition to the manager.<br>
     * 
     * @param condition
     *            The condition to add.
     */
    public static void addCondition(EndpointCondition condition) {

        if (condition != null) {
            if (_logger.isLoggable(Level.FINE)) {
                StringBuilder stringBuilder = new StringBuilder("EndpointManager: ");
                stringBuilder.append("Adding the following call routing condition:");
                stringBuilder.append(condition.toString());
                _logger.fine(stringBuilder.toString());
            }

            _conditions.put(condition.getKey(), condition);
            _settingsModified = true;
        }
    }

    /**
     * Adds multiple call routing conditions to the manager.<br>
     * 
     * @param list
     *            A list of conditions of type <code>EndpointCondition</code>
     * 
     */
    public static void addConditions(List list) {

        if (list != null) {
            Iterator itr = list.iterator();
            EndpointCondition condition;

            while (itr.hasNext()) {
                condition = (EndpointCondition) itr.next();
                addCondition(condition);
            }
        }
    }

    /**
     * Adds a dialable endpoint to the manager.<br>
     * 
     * @param endpoint
     *            The endpoint to add.
     * 
     */
    public static void addEndpoint(EndpointDescriptor endpoint) {
        if (endpoint == null)
            return;
        String endpointKey = endpoint.getKey();
        String sttProvider = null;

        // The computer endpoint keeps its current availability when it is replaced. On first
        // addition, availability is derived from whether the conference service has already
        // reported itself available.
        if ("com.ibm.collaboration.realtime.telephony.softphone.Computer".equals(endpointKey)) {
            EndpointDescriptor existingComputer = getComputerEndpoint();
            if (existingComputer != null) {
                // Keep the availability of the existing computer endpoint
                ((EndpointDescriptorInternal) endpoint).setIsAvailable(existingComputer.isAvailable());
            } else {
                sttProvider = "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService";
            }
        } else if (endpoint.isSutSoftphone() && getSUTComputerEndpoint() == null) {
            sttProvider = "com.ibm.collaboration.realtime.telephony.sti.service";
        }
        if (_logger.isLoggable(Level.FINE)) {
            _logger.log(Level.FINE, NLS.bind(LogMessages.adding_endpoint, endpoint.toString()));
        }
        // put replaces any endpoint with the same key. The non-telephone count is incremented for
        // the new entry and decremented for the replaced one, so it stays equal to the number of
        // non-telephone values in _endpoints.
        final EndpointDescriptor oldEndpoint = _endpoints.put(endpoint.getKey(), endpoint);
        _settingsModified = true;
        if (!endpoint.isTelephone()) {
            _nonTelEndpointCount++;
        }
        if (oldEndpoint != null && !oldEndpoint.isTelephone()) {
            _nonTelEndpointCount--;
        }
        // updateComputerAvailability runs after the endpoint is in the map, so
        // getPreferredEndpoint and setPreferredEndpoint can find it by key.
        if (sttProvider != null && isSoftphoneProviderAvailable(sttProvider)) {
            updateComputerAvailability(endpoint, true);
        }
    }

    /**
     * Adds multiple dialable endpoints to the manager.<br>
     * 
     * @param list
     *            A list of dialable numbers of type <code>EndpointDescriptor</code>
     * 
     */
    public static void addEndpoints(List list) {

        if (list != null) {
            Iterator itr = list.iterator();
            EndpointDescriptor endpoint;

            while (itr.hasNext()) {
                endpoint = (EndpointDescriptor) itr.next();
                addEndpoint(endpoint);
            }
        }
    }

    /**
     * Clears the current set of call routing conditions.<br>
     * 
     */
    public static void clearConditions() {

        _conditions.clear();
        _lastApplicableConditionKey = null;
        _settingsModified = true;
    }

    /**
     * Clears the current set of dialable endpoints.<br>
     * The preferred endpoint, alternate endpoint, and call routing conditions are <i>NOT</i> cleared.
     * 
     */
    public static void clearEndpoints() {
        _endpoints.clear();
        _nonTelEndpointCount = 0;
        _settingsModified = true;
    }

    /**
     * Clears the current set of dialable endpoints, call routing
     * conditions, and the preferred and alternate endpoint keys.<br>
     * 
     */
    public static void clearSettings() {
        _endpoints.clear();
        _conditions.clear();
        _alternateEndpointKey = null;
        _preferredEndpointKey = null;
        _nonTelEndpointCount = 0;
        _settingsModified = true;
    }

    /**
     * This method converts a <code>PhoneNumber</code> object to
     * an <code>EndpointDescriptor</code> object.<br>
     * 
     * @param phoneNum
     *            <code>PhoneNumber</code> object to convert.
     * 
     * @return <code>EndpointDescriptor</code> converted from the phone number.
     */
    public static EndpointDescriptor convertPhoneNumberToEndpoint(PhoneNumber phoneNum) {
        EndpointDescriptor endpoint = null;
        String normalizedNum;
        if (phoneNum != null) {
            normalizedNum = phoneNum.getValue();

            if (normalizedNum != null && normalizedNum.trim().length() > 0) {
                String label = phoneNum.getLabel();
                // A trailing colon on a label is dropped. For example, "Work:" becomes "Work".
                // Blank numbers yield null.
                if (label != null && label.trim().endsWith(":"))
                    label = label.substring(0, label.lastIndexOf(":"));
                endpoint = CallFactory.getInstance().createEndpointDescriptor();
                endpoint.setLabel(label);
                endpoint.setDisplayValue(normalizedNum);
                endpoint.setIsTelephone(true);
                endpoint.setIsUserDefined(true);
                endpoint.setAddressUri(TelephonyCoreUtil.convertPhoneNumberToAddressUri(normalizedNum));
            }
        }
        return endpoint;
    }

    // Requests a refresh of the preferred number list.
    private static void firePreferredNumberListRequestEvent() {
        MessageEvent evt = new MessageEvent(MessageEventConstants.ImVoicePreferredNumberListRequest);
        MessageProcessor.getInstance().postMessageEvent(evt);
    }

    /**
     * Gets the current alternate endpoint.<br>
     * 
     * @return The alternate endpoint, or null if none exists.
     * 
     */
    public static EndpointDescriptor getAlternateEndpoint() {
        if (_alternateEndpointKey != null)
            return _endpoints.get(_alternateEndpointKey);
        return null;
    }

    /**
     * Gets the key of the current alternate endpoint.<br>
     * 
     * @return The alternate endpoint key, or null if none exists.
     * 
     */
    public static String getAlternateEndpointKey() {
        return _alternateEndpointKey;
    }

    /**
     * Gets a call routing condition that matches a specified key.<br>
     * 
     * @param key
     *            Key of the condition to match.
     * 
     * @return The matching condition, or <b>null</b> if not found.
     */
    public static EndpointCondition getCondition(String key) {

        EndpointCondition condition = null;
        if (key != null)
            condition = (EndpointCondition) _conditions.get(key);
        return condition;
    }

    /**
     * Gets a call routing condition that matches a specified key synchronously.
     * This ensures that the keys list isn't being written to at the same time.<br>
     * 
     * @param key
     *            Key of the condition to match.
     * 
     * @return The matching condition, or <b>null</b> if not found.
     */
    public static EndpointCondition getConditionSynchronized(String key) {
        synchronized (_loadSettingsReadWriteLock) {
            return getCondition(key);
        }
    }

    /**
     * Returns the number of call routing conditions known by the manager.<br>
     * 
     * @return The number of call routing conditions.
     * 
     */
    public static int getConditionCount() {

        return _conditions.size();
    }

    /**
     * Gets a call routing condition that matches a specified location.<br>
     * 
     * @param locationName
     *            Location name of the condition to match.
     * 
     * @return The matching condition, or <b>null</b> if not found.
     */
    public static EndpointCondition getConditionForLocation(String locationName) {

        EndpointCondition condition;
        if (locationName != null) {
            Iterator itr = getConditions().iterator();
            while (itr.hasNext()) {
                condition = (EndpointCondition) itr.next();
                if (locationName.equals(condition.getLocationName()))
                    return condition;
            }
        }

        return null;
    }

    /**
     * Gets all call routing conditions known by the manager.<br>
     * 
     * @return A list containing all conditions.
     */
    public static List getConditions() {

        Vector conditionList = new Vector();
        conditionList.addAll(_conditions.values());
        return conditionList;
    }

    /**
     * Gets all call routing conditions with the specified location name.<br>
     * 
     * @param locationName
     *            The location to match.
     * 
     * @return List of matching call routing conditions. Each condition is of
     *         type <code>EndpointCondition</code>.
     */
    public static List getConditionsForLocation(String locationName) {

        Vector conditionList = new Vector();
        if (locationName != null) {
            Iterator itr = getConditions().iterator();
            EndpointCondition condition;
            while (itr.hasNext()) {
                condition = (EndpointCondition) itr.next();
                if (locationName.equals(condition.getLocationName()))
                    conditionList.add(condition);
            }
        }

        return conditionList;
    }

    /**
     * Returns the number of dialable endpoints known by the manager.<br>
     * 
     * @return The number of dialable endpoints.
     * 
     */
    public static int getEndpointCount() {

        return _endpoints.size();
    }

    /**
     * Gets the text to show in a context menu item for this
     * endpoint.
     */

    public static String getEndpointMenuText(EndpointDescriptor endpoint) {
        String menuText = null;
        if (endpoint != null) {
            String label = endpoint.getLabel();
            // A blank label falls back to the bare display value.
            if (label != null && label.trim().length() > 0) {
                menuText = NLS.bind(Messages.preferred_device_display_format, label, endpoint.getDisplayValue());

            } else {
                menuText = endpoint.getDisplayValue();
            }
        }

        return menuText;
    }

    /**
     * Gets the first available non-telephone dialable endpoint.<br>
     * 
     * @return The first available non-telephone endpoint, or <b>null</b> if no
     *         non-telephone numbers exist.
     * 
     */
    public static EndpointDescriptor getFirstNonTelephoneEndpoint() {

        EndpointDescriptor endpoint = null;
        EndpointDescriptor preferredEndpoint = getPreferredEndpoint();

        // A preferred non-telephone endpoint wins; otherwise the scan runs only when the count
        // shows at least one non-telephone endpoint exists.
        if (preferredEndpoint != null && !preferredEndpoint.isTelephone()) {
            endpoint = preferredEndpoint;
        } else if (getNonTelephoneEndpointCount() > 0) {
            Iterator itr = _endpoints.values().iterator();
            EndpointDescriptor current;
            while (itr.hasNext()) {
                current = (EndpointDescriptor) itr.next();
                if (!current.isTelephone()) {
                    endpoint = current;
                    break;
                }
            }
        }

        return endpoint;
    }

    /**
     * Gets the first available telephone dialable endpoint.<br>
     * 
     * @return The first available telephone endpoint, or <b>null</b> if no
     *         telephone endpoints exist.
     * 
     */
    public static EndpointDescriptor getFirstTelephoneEndpoint() {
        return getFirstTelephoneEndpoint(false);
    }

    /**
     * Gets the first available telephone dialable endpoint.<br>
     * 
     * @param ignoreComputerEndpoint
     *            If true, exclude computer endpoints
     * 
     * @return The first available telephone endpoint (not include Computer endpoint if ignoreComputerEndpoint is true),
     *         or <b>null</b> if no such telephone endpoint exists.
     * 
     */
    public static EndpointDescriptor getFirstTelephoneEndpoint(boolean ignoreComputerEndpoint) {
        EndpointDescriptor endpoint = null;
        EndpointDescriptor preferredEndpoint = getPreferredTelephoneEndpoint();

        if (preferredEndpoint != null && preferredEndpoint.isTelephone()
                && !(ignoreComputerEndpoint && preferredEndpoint.isComputer())) {
            endpoint = preferredEndpoint;
        } else if (getEndpointCount() > getNonTelephoneEndpointCount()) {
            Iterator itr = _endpoints.values().iterator();
            EndpointDescriptor current;
            while (itr.hasNext()) {
                current = (EndpointDescriptor) itr.next();
                if (current.isTelephone() && !current.isVoicemailDevice()
                        && !(ignoreComputerEndpoint && current.isComputer())) {
                    endpoint = current;
                    break;
                }
            }
        }

        return endpoint;
    }

    /**
     * Gets the computer endpoint.<br>
     * 
     * @return The computer endpoint, or <b>null</b> if it is not defined.
     * 
     */
    public static EndpointDescriptor getComputerEndpoint() {

        return getEndpoint("com.ibm.collaboration.realtime.telephony.softphone.Computer");
    }

    /**
     * Get endpoint that matches the given endpoint.
     * 
     */
    public static EndpointDescriptor getMatchingEndpoint(EndpointDescriptor endpoint) {

        EndpointDescriptor matchingEndpoint = null;
        if (endpoint != null) {
            Iterator itr = _endpoints.values().iterator();
            EndpointDescriptor current;
            while (itr.hasNext()) {
                current = (EndpointDescriptor) itr.next();
                if (isSameEndpoint(endpoint, current)) {
                    matchingEndpoint = current;
                    break;
                }
            }
        }
        return matchingEndpoint;
    }

    /**
     * Returns the number of non-telephone endpoints known by the manager.<br>
     * 
     * @return The number of non-telephone endpoints.
     * 
     */
    public static int getNonTelephoneEndpointCount() {

        return _nonTelEndpointCount;
    }

    /**
     * Gets the preferred endpoint for a specified location, using any call
     * routing conditions defined for the location.<br>
     * 
     * @param locationName
     *            Name of the location to match.
     * 
     * @return The preferred endpoint for the location, or <b>null</b> if not found.
     */
    public static EndpointDescriptor getPreferredEndpointForLocation(String locationName) {

        EndpointCondition condition = getConditionForLocation(locationName);
        if (condition != null)
            return getEndpoint(condition.getPreferredEndpointKey());
        return null;
    }

    /**
     * Gets the key of the current preferred endpoint.<br>
     * 
     * @return The preferred endpoint key, or null if none exists.
     * 
     */
    public static String getPreferredEndpointKey() {

        return _preferredEndpointKey;
    }

    /**
     * Gets the preferred <b>telephone</b> endpoint.<br>
     * If the preferred endpoint is not a telephone number, try the alternate endpoint.<br>
     * 
     * @return The preferred telephone number, or <b>null</b> if a preferred telephone number is not found.
     */
    public static EndpointDescriptor getPreferredTelephoneEndpoint() {

        EndpointDescriptor endpoint = getPreferredEndpoint();
        if (endpoint != null) {
            if (endpoint.isTelephone() && !endpoint.isVoicemailDevice()) {
                // found preferred telephone number
                return endpoint;
            }
        }

        // try alternate
        endpoint = getAlternateEndpoint();
        if (endpoint != null) {
            if (endpoint.isTelephone() && !endpoint.isVoicemailDevice())
                return endpoint;
        }

        return null;
    }

    /**
     * Gets the voicemail endpoint, preferring one that is not user-defined.
     * 
     * @return The voicemail endpoint, or <b>null</b> if it is not defined.
     */
    public static EndpointDescriptor getVoicemailEndpoint() {
        EndpointDescriptor voicemailEndpoint = null;
        Iterator itr = _endpoints.values().iterator();

        while (itr.hasNext()) {
            EndpointDescriptor current;
            current = (EndpointDescriptor) itr.next();
            if (current.isVoicemailDevice()) {
                // The first provider-supplied voicemail endpoint wins; a user-defined one is
                // returned only if no other exists.
                if (!current.isUserDefined()) {
                    return current;
                } else if (voicemailEndpoint == null) {
                    voicemailEndpoint = current;
                }
            }
        }

        return voicemailEndpoint;
    }

    /**
     * Processes telephony-related tasks associated with logging out of a community.<br>
     * This removes telephone endpoints and resets conditions if a community is still
     * logged in, otherwise clears all settings.<br>
     * 
     * @see #handleResetUser()
     * 
     */
    public static void handleCommunityLogout() {

        // Remove telephone endpoints.
        if (CommunityUtil.isAnyCommunityLoggedIn()) {
            EndpointDescriptor endpoint;
            // getEndpoints gives a list copy, so removeEndpoint inside the loop does not disturb
            // the iteration.
            List endpointList = EndpointManager.getEndpoints();
            Iterator iterator = endpointList.iterator();

            while (iterator.hasNext()) {
                endpoint = (EndpointDescriptor) iterator.next();
                // If End Point is Telephone, then remove it on Logout
                if (!endpoint.isTelephone())
                    continue;
                removeEndpoint(endpoint.getKey());
            }

            // Clear any saved conditions.
            _conditions.clear();
            _settingsModified = true;
        } else {
            // Clear all endpoints and conditions.
            clearSettings();
        }

        // Forget which condition was last used, so the next login re-applies
        // the first applicable condition in updatePreferredEndpoint.
        _lastApplicableConditionKey = null;

        // Forget whether settings loaded.
        _settingsLoaded = false;

        // Forget whether preferred endpoint restored
        _savedPreferredEndpointRestored = false;

        //Notifying the Preferred Endpoint menu that the available endpoint has changed.
        TelephonyUtil.updatePreferredDeviceControl();
    }

    /**
     * Deletes all saved settings for the current user.<br>
     * 
     * @see #handleCommunityLogout()
     * 
     */
    public static void handleResetUser() {

        EndpointStorage.handleResetUser();
    }

    /**
     * Records availability of a "computer endpoint" reported by a service provider.
     * A computer endpoint is used for soft phones or any sort of IP-based telephony.
     * 
     * If the computer endpoint becomes available and no condition or manual/restored
     * choice applies, it becomes the preferred endpoint.
     * 
     * @param endpoint
     *            computer endpoint
     * @param available
     *            Whether computer endpoint is available
     * @return true if updated, otherwise false
     */
    private static boolean updateComputerAvailability(EndpointDescriptor endpoint, boolean available) {
        boolean updated = false;

        if (_logger.isLoggable(Level.FINE)) {
            StringBuilder sb = new StringBuilder("updateComputerAvailability: Computer endpoint: ");
            sb.append(endpoint.getDescription());
            sb.append(", current availability: ");
            sb.append(endpoint.isAvailable());
            sb.append(", new availability: ");
            sb.append(available);
            _logger.fine(sb.toString());
        }

        // This runs only on a real transition, so repeated reports of the same state trigger no
        // preferred-endpoint work and return false.
        if (endpoint.isAvailable() != available) {
            ((EndpointDescriptorInternal) endpoint).setIsAvailable(available);
            updated = true;

            EndpointDescriptor preferredEndpoint = getPreferredEndpoint();
            // The preferred endpoint is re-evaluated when there is none, when the current one is
            // unavailable, or when this computer endpoint has just become available and is not
            // already preferred.
            if (preferredEndpoint == null || !preferredEndpoint.isAvailable()
                    || (endpoint.isAvailable() && preferredEndpoint != endpoint)) {
                // The last-applied condition is forgotten so updatePreferredEndpoint re-applies
                // the first applicable condition even if it has not changed.
                _lastApplicableConditionKey = null;
                boolean preferredEndpointUpdated = updatePreferredEndpoint();
                // The computer endpoint becomes preferred only when no condition applied and no
                // condition changed the choice. It takes over when there was no preferred endpoint
                // at all, or when the current one was neither chosen manually nor restored from
                // saved settings.
                if (endpoint.isAvailable() && !preferredEndpointUpdated && _lastApplicableConditionKey == null) {
                    if (preferredEndpoint == null
                            || (!_preferredEndpointChangedManually && !_savedPreferredEndpointRestored)) {
                        setPreferredEndpoint(endpoint.getKey(), null);
                    }
                }
            }

            // Update preferred endpoint if it's not yet known.
            if (getPreferredEndpoint() == null) {
                validatePreferredEndpoint();
            }

            // For the SUT softphone, an availability change counts as an endpoint change, so the
            // endpoint list is reported to the provider by the save.
            if (endpoint.isSutSoftphone() && CommunityAdapter.isSUTEnabled()) {
                _settingsModified = true;
                saveSettings(true);
            }
        }

        return updated;
    }

    /**
     * Sets whether a softphone service is available on a particular community
     * for the computer endpoint.
     * 
     * @param serviceProvider
     *            Service provider name
     * @param communityId
     *            Community ID
     * @param availableState
     *            Whether service is available
     *@return Whether availability state changed
     */
    public static boolean handleSoftphoneServiceAvailability(String serviceProvider, String communityId,
            boolean availableState) {

        boolean availabilityChanged = false;

        String partialProviderKey = serviceProvider + "::" + communityId;
        if (_logger.isLoggable(Level.FINE)) {
            StringBuilder sb = new StringBuilder("handleSoftphoneServiceAvailability: Service provider: ");
            sb.append(serviceProvider);
            sb.append(", community: ");
            sb.append(communityId);
            sb.append(", available: ");
            sb.append(availableState);
            _logger.fine(sb.toString());
        }

        EndpointDescriptorInternal endpoint;
        synchronized (_softphoneServiceLock) {
            if (availableState) {
                // _availableSoftphoneProviders holds "provider::community" keys; for example
                // "P::c1" and "P::c2" for two communities. A duplicate "available" or an unknown
                // "unavailable" returns false without touching the endpoint.
                if (_availableSoftphoneProviders.contains(partialProviderKey)) {
                    if (_logger.isLoggable(Level.FINE)) {
                        _logger.fine("handleSoftphoneServiceAvailability: Service provider already available, ignoring");
                    }
                    return availabilityChanged;
                }
                _availableSoftphoneProviders.add(partialProviderKey);
            } else {
                if (!_availableSoftphoneProviders.remove(partialProviderKey)) {
                    if (_logger.isLoggable(Level.FINE)) {
                        _logger
                                .fine("handleSoftphoneServiceAvailability: Service provider was not available, ignoring");
                    }
                    return availabilityChanged;
                }
            }
            if ("com.ibm.collaboration.realtime.telephony.sti.service".equals(serviceProvider)) {
                endpoint = (EndpointDescriptorInternal) EndpointManager.getSUTComputerEndpoint();
            } else if ("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(serviceProvider)) {
                endpoint = (EndpointDescriptorInternal) EndpointManager.getComputerEndpoint();
            } else {
                endpoint = null;
                if (_logger.isLoggable(Level.FINE)) {
                    _logger.fine("handleSoftphoneServiceAvailability: Ignoring unknown service provider");
                }
                return availabilityChanged;
            }

            if (endpoint == null) {
                if (_logger.isLoggable(Level.FINE)) {
                    _logger.fine("handleSoftphoneServiceAvailability: No computer found for service provider, ignoring");
                }
                return availabilityChanged;
            }

            // Only update if we are marking a provider as "available", or
            // if we are marking a provider as "unavailable" and all providers
            // for this endpoint are now unavailable.
            if (availableState || !isSoftphoneProviderAvailable(serviceProvider)) {
                availabilityChanged = updateComputerAvailability(endpoint, availableState);
            }
        } // synchronized

        return availabilityChanged;
    }

    /**
     * Verifies whether an available "computer" endpoint exists in the manager.<br>
     * 
     * @return <b>true</b> if an available computer endpoint exists, <b>false</b> otherwise.
     * 
     */
    public static boolean isComputerAvailable() {

        EndpointDescriptor endpoint;
        Iterator itr = _endpoints.values().iterator();

        while (itr.hasNext()) {
            endpoint = (EndpointDescriptor) itr.next();
            if (endpoint.isComputer() && endpoint.isAvailable())
                return true;
        }

        return false;
    }

    /**
     * Verifies whether a call routing condition is already defined in the manager.<br>
     * 
     * @param key
     *            Key of the call routing condition to examine.
     * 
     * @return true if the condition exists, otherwise false. Returns false if
     *         key is null.
     */
    public static boolean isConditionDefined(String key) {

        if (key != null)
            return _conditions.containsKey(key);
        return false;
    }

    /**
     * Verifies whether a call routing condition is already defined in the manager for the specified location.<br>
     * 
     * @param locationName
     *            Name of the location to match.
     * 
     *            @return true if the condition exists, otherwise false. Returns false if
     *            key is null.
     */
    public static boolean isConditionDefinedForLocation(String locationName) {

        if (getConditionForLocation(locationName) != null)
            return true;
        return false;
    }

    /**
     * Verifies whether an endpoint is already defined in the manager.<br>
     * 
     * @param key
     *            Key of the number to examine.
     * 
     * @return true if the number exists, otherwise false. Returns false if key
     *         is null.
     */
    public static boolean isEndpointDefined(String key) {

        if (key != null)
            return _endpoints.containsKey(key);
        return false;
    }

    /**
     * Verifies whether an endpoint is already defined in the manager.<br>
     * 
     * @param endpoint
     *            The endpoint to examine.
     * 
     * @return true if the endpoint exists, otherwise false. Returns false if
     *         endpoint is null.
     */
    public static boolean isEndpointDefined(EndpointDescriptor endpoint) {

        if (getMatchingEndpoint(endpoint) != null)
            return true;
        return false;
    }

    /**
     * Verifies whether an endpoint is used in a call routing condition.<br>
     * 
     * @param key
     *            Key of the number to examine.
     * 
     * @return true if the endpoint is used in a condition, otherwise false.
     *         Returns false if key is null.
     */
    public static boolean isEndpointUsedInCondition(String key) {

        if (key != null) {
            Iterator itr = getConditions().iterator();
            EndpointCondition condition;
            while (itr.hasNext()) {
                condition = (EndpointCondition) itr.next();
                if (condition.isEndpointUsed(key))
                    return true;
            }
        }

        return false;
    }

    /**
     * Verifies if two endpoints represent the same endpoint.<br>
     * 
     * @param endpoint1
     *            Endpoint 1
     * @param endpoint2
     *            Endpoint 2
     * 
     * @return true if endpoint1 is the same endpoint represented by endpoint2, otherwise
     *         false.
     */
    public static boolean isSameEndpoint(EndpointDescriptor endpoint1, EndpointDescriptor endpoint2) {
        boolean areEqual = false;

        if (endpoint1 != null && endpoint2 != null) {
            // Endpoints match by address URI, or else by equal non-null display values. After
            // that, the flags and label must all agree.
            if (TelephonyCoreUtil.isSamePhoneNumber(endpoint1.getAddressUri(), endpoint2.getAddressUri())
                    || (endpoint1.getDisplayValue() != null && endpoint2.getDisplayValue() != null && isEqual(
                            endpoint1.getDisplayValue(), endpoint2.getDisplayValue()))) {
                areEqual = true;
            }
        }

        // Descriptions may differ or be missing; a null description on either side still matches.
        if (endpoint1 != null && endpoint2 != null) {
            if (areEqual && (isEqual(endpoint1.getDescription(), endpoint2.getDescription())
                    || endpoint1.getDescription() == null || endpoint2.getDescription() == null)
                    && isEqual(endpoint1.getLabel(), endpoint2.getLabel())
                    && endpoint1.isTelephone() == endpoint2.isTelephone()
                    && endpoint1.isUserDefined() == endpoint2.isUserDefined()
                    && endpoint1.isVideoDevice() == endpoint2.isVideoDevice()
                    && endpoint1.isVoicemailDevice() == endpoint2.isVoicemailDevice()
                    && endpoint1.isSametimeAvComputer() == endpoint2.isSametimeAvComputer()) {
                // User define endpoints need to have the same noAnswer properties
                if (endpoint1.isUserDefined()) {
                    // No-answer seconds are compared only for user-defined endpoints.
                    if (endpoint1.getNoAnswerSeconds() == endpoint2.getNoAnswerSeconds()) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Load settings from disk or retrieve them from a provider.<br>
     * 
     */
    public static void loadSettings() {
        // If load not scheduled, set status and schedule load job.
        // If currently running, set flag to request new settings.
        // If already scheduled, ignore.
        synchronized (_loadSettingsStatusLock) {
            // The load job moves IDLE -> SCHEDULED -> RUNNING -> IDLE under
            // _loadSettingsStatusLock. Only IDLE schedules a job, so many calls in a burst
            // collapse into one job started after LOAD_SETTINGS_DELAY (1000 ms). A call that
            // arrives while RUNNING sets _loadSettingsRequested instead, and the job then runs
            // once more when it finishes.
            if (_loadSettingsStatus == LoadSettingsStatus.IDLE) {
                _loadSettingsStatus = LoadSettingsStatus.SCHEDULED;
                if (_logger.isLoggable(Level.FINE)) {
                    _logger.fine("EndpointManager.loadSettings: Scheduling job to load settings");
                }
                Job j = new Job("Load Endpoint Settings Job") {
                    protected IStatus run(IProgressMonitor monitor) {
                        doLoadSettings();
                        return Status.OK_STATUS;
                    }
                };
                j.schedule(LOAD_SETTINGS_DELAY);
            } else if (_loadSettingsStatus == LoadSettingsStatus.RUNNING) {
                if (_logger.isLoggable(Level.FINE)) {
                    _logger.fine("EndpointManager.loadSettings: Job already running, requesting new job");
                }
                // This is not lost. doLoadSettings reads and clears the flag while it resets the
                // status to IDLE, then calls loadSettings again, so at most one extra run follows
                // however many requests came in meanwhile.
                _loadSettingsRequested = true;
            } else if (_loadSettingsStatus == LoadSettingsStatus.SCHEDULED) {
                if (_logger.isLoggable(Level.FINE)) {
                    _logger.fine("EndpointManager.loadSettings: Load settings job already scheduled, ignoring");
                }
            } else {
                if (_logger.isLoggable(Level.FINE)) {
                    _logger.fine("EndpointManager.loadSettings: Unexpected _loadSettingsStatus value");
                }
            }
        }
    }

    /**
     * Load settings implementation
     */
    private static void doLoadSettings() {
        // _settingsLoaded is set to true once settings have been loaded from
        // disk or preferences; after that they are not loaded again until logout.

        // Use run lock to ensure load settings job only runs once at a time.
        synchronized (_loadSettingsRunLock) {
            // Check if logged in. Don't want to remove endpoints if not logged in.
            if (!CommunityUtil.isAnyCommunityLoggedIn()) {
                // When no community is logged in, the status must go back to IDLE before
                // returning. Otherwise it would stay SCHEDULED and every later loadSettings call
                // would be ignored.
                if (_logger.isLoggable(Level.FINE)) {
                    _logger.fine("EndpointManager.doLoadSettings: Ignoring request to load settings, not logged in");
                }
                synchronized (_loadSettingsStatusLock) {
                    _loadSettingsStatus = LoadSettingsStatus.IDLE;
                }
                return;
            }

            // Set to running.
            synchronized (_loadSettingsStatusLock) {
                // RUNNING is set only after the login check, so a request that arrives during the
                // skipped run still finds SCHEDULED and is dropped rather than queued.
                _loadSettingsStatus = LoadSettingsStatus.RUNNING;
            }
            if (_logger.isLoggable(Level.FINE)) {
                _logger.fine("EndpointManager.doLoadSettings running");
            }

            if (!_settingsLoaded) {
                if (ServiceProviderUtil.isThirdPartyProviderAvailable(false)) {
                    // Synchronize to ensure no other requests try to load settings from disk at the same time
                    synchronized (_loadSettingsReadWriteLock) {
                        // The flag is set before loading, inside the read/write lock, so a failed
                        // or empty load still counts as loaded. It is reset only by
                        // handleCommunityLogout.
                        _settingsLoaded = true;
                        if (_logger.isLoggable(Level.FINE)) {
                            _logger.fine("EndpointManager.doLoadSettings: Loading settings from disk");
                        }
                        // Start from empty settings before loading.
                        clearSettings();
                        // Disk storage wins. Old preference properties are imported only when
                        // storage reports nothing loaded and IGNORE_PREFERENCES_PROPERTY has not
                        // been written by a previous save.
                        if (!EndpointStorage.loadSettings()) {
                            // Import from preferences unless they are marked to be ignored
                            if (getProperty(IGNORE_PREFERENCES_PROPERTY) == null) {
                                loadSettingsFromPreferences();
                            }
                        }
                    }
                } else {
                    if (_logger.isLoggable(Level.FINE)) {
                        _logger.fine("EndpointManager.doLoadSettings: Telephony service not available, "
                                + "ignoring load settings request");
                    }
                }
            } else {
                if (_logger.isLoggable(Level.FINE)) {
                    _logger.fine("EndpointManager.doLoadSettings: No need to load settings from disk, already loaded");
                }
            }

            // Get endpoints from the provider for this community.
            addEndpoints(providerGetEndpoints());

            // If settings are loaded, remove any endpoints the provider reports as obsolete.
            if (_settingsLoaded) {
                // The obsolete list is asked for only after the saved endpoints and provider
                // endpoints are both present, so the provider judges the full merged set.
                Iterator<EndpointDescriptor> it = providerGetObsoleteEndpoints().iterator();
                EndpointDescriptor ep;
                while (it.hasNext()) {
                    ep = it.next();
                    removeEndpoint(ep.getKey());
                }
                // If there are no endpoints left, clear settings.
                if (getEndpointCount() == 0) {
                    // If nothing is left, clearSettings also drops the preferred and alternate
                    // keys and the conditions, because they could only refer to removed endpoints.
                    clearSettings();
                }
            }

            // Remove user-defined endpoints if preferred number changes not allowed.
            if (_settingsLoaded && !CommunityAdapter.isAllowPreferredNumberChanges())
                removeUserDefinedEndpoints();

            // Apply any applicable call routing condition
            updatePreferredEndpoint();

            if (_logger.isLoggable(Level.FINE)) {
                StringBuilder sb = new StringBuilder("EndpointManager.doLoadSettings: ");
                sb.append("_preferredEndpointKey = ");
                sb.append(_preferredEndpointKey);
                sb.append(", _savedPreferredEndpointKey = ");
                sb.append(_savedPreferredEndpointKey);
                _logger.fine(sb.toString());
            }

            // Restore the saved preferred endpoint if requested, or if there is
            // no preferred endpoint but a saved one exists
            _logger.fine("Found last restore Preferred endpoint flag as " + _restoreLastPreferredEndpoint);
            // _restoreLastPreferredEndpoint comes from the preference store through
            // setSavedPreferredEndpoint. When it is set, the saved choice overrides whatever
            // updatePreferredEndpoint just picked from conditions.
            if (_restoreLastPreferredEndpoint || (_preferredEndpointKey == null && _savedPreferredEndpointKey != null)) {
                setPreferredEndpoint(_savedPreferredEndpointKey, _savedAlternateEndpointKey);
                _restoreLastPreferredEndpoint = false;
                // setPreferredEndpoint may ignore a saved key that is no longer in _endpoints. The
                // saved keys are cleared only if one of them actually became the preferred key.
                // Otherwise they stay, and the next load can retry them.
                if (_preferredEndpointKey != null && (_preferredEndpointKey.equals(_savedPreferredEndpointKey)
                        || _preferredEndpointKey.equals(_savedAlternateEndpointKey))) {
                    _savedPreferredEndpointKey = null;
                    _savedAlternateEndpointKey = null;
                    _validatePreferredEndpoint = true;
                    // This marks the preferred endpoint as user-restored, so
                    // updateComputerAvailability will not replace it with the computer endpoint
                    // when a softphone comes up.
                    _savedPreferredEndpointRestored = true;
                    if (_logger.isLoggable(Level.FINE)) {
                        StringBuilder sb = new StringBuilder("EndpointManager.doLoadSettings: ");
                        sb.append("Restoring saved preferred endpoint ");
                        sb.append(getPreferredEndpoint().getDisplayValue());
                        _logger.fine(sb.toString());
                    }
                }
            } else {
                // If no preferred endpoint is defined, use the computer endpoint when voice chat is allowed.
                if (_preferredEndpointKey == null && _savedPreferredEndpointKey == null) {
                    EndpointDescriptor endpoint = getComputerEndpoint();
                    if (endpoint != null && CommunityAdapter.isAllowVoiceChat()) {
                        setPreferredEndpoint(endpoint.getKey(), null);
                        _validatePreferredEndpoint = true;
                    }
                }
            }

            if (_validatePreferredEndpoint)
                validatePreferredEndpoint();

            // Save settings immediately once they are loaded
            if (_settingsLoaded) {
                // A delay of 0 saves synchronously. This persists the merged and pruned result
                // now, instead of leaving a gap where another job could see _settingsModified
                // unsaved.
                saveSettings(true, 0);
            }

            // Set to idle and check if run requested.
            boolean runRequested;
            // Reading and clearing the request flag together with the switch to IDLE closes the
            // window where a request could be recorded after the check but never serviced.
            synchronized (_loadSettingsStatusLock) {
                _loadSettingsStatus = LoadSettingsStatus.IDLE;
                runRequested = _loadSettingsRequested;
                _loadSettingsRequested = false;
            }
            // If a request came in while settings were loading, do it again.
            if (runRequested) {
                // This call is made while still holding _loadSettingsRunLock. It only schedules a
                // job, and that job waits for the lock to be released.
                loadSettings();
            }
        } // synchronized _loadSettingsRunLock
    }

    /**
     * This method loads settings if they have not yet been loaded.<br>
     */
    public static void loadSettingsIfNeeded() {
        if (!_settingsLoaded)
            loadSettings();
    }

    /**
     * 
     * Removes a call routing condition from the manager.<br>
     * 
     * @param key
     *            The condition to remove.
     */
    public static boolean removeCondition(String key) {

        boolean removed = false;
        if (key != null && _conditions.remove(key) != null) {
            _settingsModified = true;
            removed = true;
        }
        return removed;
    }

    /**
     * Removes all user-defined dialable endpoints from the manager.<br>
     * 
     * @return true if any user-defined endpoints existed, otherwise false.
     * 
     */
    public static boolean removeUserDefinedEndpoints() {

        // This does nothing before settings load, so endpoints from storage cannot be removed by a
        // premature call.
        if (!_settingsLoaded)
            return false;
        EndpointDescriptor endpoint;
        boolean userDefExists = false;
        String endpointKey;
        int nonUserDefCount = 0;
        Iterator itr = getEndpoints().iterator();

        while (itr.hasNext()) {
            endpoint = (EndpointDescriptor) itr.next();
            endpointKey = endpoint.getKey();
            if (endpoint.isUserDefined()) {
                removeEndpoint(endpointKey);
                userDefExists = true; // at least one endpoint was removed
            } else {
                nonUserDefCount++;
            }
        }

        if (userDefExists) {

            // With no non-user-defined endpoint left, no condition can be valid. With exactly one
            // left, conditions are rebuilt as a single default condition for that endpoint.
            if (nonUserDefCount == 0) {
                clearConditions();
            } else if (nonUserDefCount == 1) {
                // The conditions are cleared before the default is added, so it is the only
                // condition.
                clearConditions();
                EndpointCondition condition = _conditionFactory.createDefaultEndpointCondition(getEndpoints()
                        .get(0).getKey());
                if (condition != null)
                    addCondition(condition);
            } else {
                // else there is more than one non-user-defined endpoint, so it may be reasonable to have conditions.
                // Remove conditions that reference deleted endpoints.
                validateConditions();
            }
            saveSettings(true);
        }

        return userDefExists;

    }

    /**
     * Calls endpoint provider to retrieve endpoints from providers, unless a load job is scheduled.
     */
    public static void requestProviderEndpoints() {
        // If load scheduled, it will be requested.
        if (_loadSettingsStatus != LoadSettingsStatus.SCHEDULED) {
            synchronized (_loadSettingsRunLock) {
                // This holds the run lock, so the merge does not interleave with a running
                // doLoadSettings.
                List<EndpointDescriptor> endpointList = providerGetEndpoints();
                if (endpointList.size() > 0) {
                    addEndpoints(endpointList);
                    saveSettings();
                }
            }
        } else {
            if (_logger.isLoggable(Level.FINE)) {
                _logger.fine("EndpointManager.requestProviderEndpoints: "
                        + "Ignoring request because loadSettings is scheduled to run");
            }
        }
    }

    /**
     * Saves settings to disk.<br>
     * 
     */
    public static void saveSettings() {
        saveSettings(false, SAVE_SETTINGS_DELAY);
    }

    /**
     * Saves settings to disk and possibly reports endpoints to service provider if endpoints changed.<br>
     * 
     * @param endpointsChanged
     *            Have endpoints added or removed since last save?
     */
    public static void saveSettings(boolean endpointsChanged) {
        saveSettings(endpointsChanged, SAVE_SETTINGS_DELAY);
    }

    /**
     * Saves settings to disk and possibly reports endpoints to service provider if endpoints changed.<br>
     * 
     * @param endpointsChanged
     *            Have endpoints been added or removed since last save?
     * @param delay
     *            If specified, timer value for scheduling a write in X milliseconds. Set to 0 to not schedule a write
     *            (perform one immediately).
     */
    public static void saveSettings(boolean endpointsChanged, int delay) {
        // Only a single job is scheduled.
        // Use synchronized block to ensure that saving doesn't occur at the
        // same time as the job is being scheduled.
        synchronized (_saveSettingsLock) {

            // Nothing is saved unless something changed, with one exception: SUT mode with changed
            // endpoints still needs the provider to hear about them.
            if (_settingsModified || (endpointsChanged && CommunityAdapter.isSUTEnabled())) {

                if (delay == 0) {
                    doSaveSettings(endpointsChanged);
                } else {
                    // If a job is already pending, its values apply, unless this request reports
                    // changed endpoints: then the pending job is replaced.
                    scheduleSaveSettingsJob(delay, endpointsChanged);
                }
            }
        }
    }

    /**
     * Sets the factory used for creating endpoint conditions from xml and string tokens.
     * A null factory is ignored.
     * 
     * @param factory
     *            factory to use for creating endpoint conditions.
     */
    public static void setEndpointCondtionFactory(EndpointConditionFactory factory) {
        if (factory != null)
            _conditionFactory = factory;
    }

    /**
     * Sets the preferred endpoint to use for incoming calls and save conditions.<br>
     * 
     * @param endpointKey
     *            Key of the preferred endpoint.
     * @param alternateEndpointKey
     *            Key of the alternate endpoint.
     * 
     * @return true if preferred endpoint or alternate endpoint changed, otherwise false.
     * 
     */
    public static boolean setPreferredEndpoint(String endpointKey, String alternateEndpointKey) {
        return setPreferredEndpoint(endpointKey, alternateEndpointKey, false);
    }

    /**
     * Sets the preferred endpoint to use for incoming calls and save conditions.<br>
     * 
     * @param endpointKey
     *            Key of the preferred endpoint.
     * @param alternateEndpointKey
     *            Key of the alternate endpoint.
     * @param manualChange
     *            Set to <code>true</code> if called by a user action in the UI.
     * 
     * @return true if preferred endpoint or alternate endpoint changed, otherwise false.
     * 
     */
    public static boolean setPreferredEndpoint(String endpointKey, String alternateEndpointKey, boolean manualChange) {
        if (_logger.isLoggable(Level.FINE)) {
            StringBuilder sb = new StringBuilder("EndpointManager.setPreferredEndpoint: ");
            sb.append("preferredEndpointKey = ");
            sb.append(endpointKey);
            sb.append(", alternateEndpointKey = ");
            sb.append(alternateEndpointKey);
            sb.append(", manualChange = ");
            sb.append(manualChange);
            _logger.fine(sb.toString());
        }

        boolean endpointChanged = false;

        // The provider is notified even without a change in two cases: when it has never been
        // notified successfully, or when a manual choice is now being replaced by an automatic
        // one, so the provider learns the change of manual state.
        boolean sendEndpointUpdate = (!manualChange && _preferredEndpointChangedManually)
                || !_providerNotifiedForPreferredEndpointChange;
        // This records whether the current preferred endpoint came from the user.
        // updateComputerAvailability reads it to avoid overriding a manual choice.
        _preferredEndpointChangedManually = manualChange;

        EndpointDescriptor endpoint;
        if (endpointKey != null) {
            endpoint = getEndpoint(endpointKey);
            if (endpoint != null) {
                // An unavailable endpoint is never made preferred. The alternate is promoted to
                // preferred, and the alternate slot is cleared.
                if (!endpoint.isAvailable()) {
                    if (_logger.isLoggable(Level.FINE)) {
                        _logger.fine("EndpointManager.setPreferredEndpoint: "
                                + "Computer endpoint not available, using alternate endpoint");
                    }
                    endpointKey = alternateEndpointKey;
                    alternateEndpointKey = null;
                }
            }
        }

        // A non-null key is accepted only if it exists in _endpoints. An unknown key leaves the
        // current preferred endpoint unchanged rather than clearing it, while a null key clears
        // it.
        if ((endpointKey == null && _preferredEndpointKey != null)
                || (endpointKey != null && _endpoints.containsKey(endpointKey) && !endpointKey
                        .equals(_preferredEndpointKey))) {
            _preferredEndpointKey = endpointKey;
            endpointChanged = true;
        }

        if ((alternateEndpointKey == null && _alternateEndpointKey != null)
                || (alternateEndpointKey != null && _endpoints.containsKey(alternateEndpointKey) && !alternateEndpointKey
                        .equals(_alternateEndpointKey))) {
            _alternateEndpointKey = alternateEndpointKey;
            endpointChanged = true;
        }

        // Update Preferred numbers menu if preferred numbers have changed
        if (endpointChanged) {
            TelephonyUtil.updatePreferredDeviceControl();
            firePreferredNumberListRequestEvent();
        }

        if (endpointChanged || sendEndpointUpdate) {
            providerSetPreferredEndpoint();
            // Only user-made changes are marked modified and saved here. Automatic changes rely on
            // their callers to save.
            if (endpointChanged && manualChange) {
                _settingsModified = true;
                saveSettings(false);
            }
        }

        return endpointChanged;
    }

    /**
     * Updates the preferred endpoint using any applicable call routing
     * conditions.<br>
     * 
     * @return true if the preferred endpoint changed, otherwise false.
     * 
     */
    public static boolean updatePreferredEndpoint() {

        return updatePreferredEndpoint(false);
    }

    /**
     * Updates the preferred endpoint using any applicable call routing
     * conditions.<br>
     * 
     * @param forceSetPreferred
     *            Force setting preferred endpoint to value specified by the first applicable condition.
     * 
     * @return true if the preferred endpoint changed, otherwise false.
     * 
     */
    public static synchronized boolean updatePreferredEndpoint(boolean forceSetPreferred) {

        boolean changed = false;
        EndpointCondition condition;
        Iterator itr = getConditions().iterator();

        while (itr.hasNext()) {
            condition = (EndpointCondition) itr.next();
            if (condition.isApplicable()) {
                // set the first applicable condition
                // if condition has changed since last load
                if (forceSetPreferred || !condition.getKey().equals(_lastApplicableConditionKey)) {
                    // The key is recorded even if setPreferredEndpoint reports no change, so the
                    // same condition is not reapplied on the next call.
                    _lastApplicableConditionKey = condition.getKey();
                    changed = setPreferredEndpoint(condition.getPreferredEndpointKey(),
                            condition.getAlternateEndpointKey());

                }
                break;
            }
        }

        if (changed) {
            firePreferredNumberListRequestEvent();
        }

        return changed;
    }

    /**
     * Validates the preferred endpoint.<br>
     * 
     */
    public static void validatePreferredEndpoint() {

        // If settings are not loaded, flag preferred endpoint to be validated later once settings load.
        if (!_settingsLoaded) {
            _validatePreferredEndpoint = true;
            return;
        }
        _validatePreferredEndpoint = false;

        EndpointDescriptor prefEndpoint = getPreferredEndpoint();

        boolean save = false;

        if (prefEndpoint == null && !_endpoints.isEmpty()) {
            // When the saved preferred key was the computer endpoint, no fallback is chosen. The
            // computer endpoint can still be selected once it becomes available.
            if (!"com.ibm.collaboration.realtime.telephony.softphone.Computer".equals(_savedPreferredEndpointKey)) {

                // No preferred endpoint was retrieved; use the first non-voicemail endpoint.
                Iterator itr = getEndpoints().iterator();
                while (itr.hasNext()) {
                    EndpointDescriptor candidate = (EndpointDescriptor) itr.next();
                    if (!candidate.isVoicemailDevice()) {
                        if (_logger.isLoggable(Level.FINE)) {
                            StringBuilder sb = new StringBuilder(
                                    "EndpointManager.validatePreferredEndpoint: Preferred endpoint is null, ");
                            sb.append("setting it to ");
                            sb.append(candidate.getDisplayValue());
                            _logger.fine(sb.toString());
                        }
                        prefEndpoint = candidate;
                        save = true;
                        break;
                    }
                }
            }
        }
        if (prefEndpoint != null) {
            // Might have to adjust preferred endpoint to alternate
            if (prefEndpoint.isTelephone() && !CommunityAdapter.isTelephonyServiceAvailable()) {
                // Preferred endpoint is a telephony number, but the telephony service is no longer available.
                // Preferred endpoint should be a voice or video chat endpoint at this point.
                if (CommunityAdapter.isAllowVoiceChat()) {
                    prefEndpoint = EndpointManager.getFirstNonTelephoneEndpoint();
                } else
                    prefEndpoint = null;
                save = true;
            } else if (!prefEndpoint.isTelephone()) {
                if (!prefEndpoint.isAvailable() || !CommunityAdapter.isAllowVoiceChat()) {
                    prefEndpoint = null;
                    save = true;
                }
            }
        }
        if (save) {
            // The current alternate key is passed unchanged, so only the preferred endpoint is
            // changed here.
            setPreferredEndpoint(prefEndpoint == null ? null : prefEndpoint.getKey(), _alternateEndpointKey);
        }
    }

    /**************************************************************************
     * Methods called by subclasses and related classes
     **************************************************************************/

    static EndpointCondition createCondtionFromXml(Node n) {
        return _conditionFactory.createEndpointConditionFromXml(n);
    }

    static void setSavedPreferredEndpoint(String preferredEndpointKey, String alternateEndpointKey) {
        _savedPreferredEndpointKey = preferredEndpointKey;
        _savedAlternateEndpointKey = alternateEndpointKey;
        //Also set the restore flag
        _restoreLastPreferredEndpoint = TelephonyUIPlugin.getDefault().getPreferenceStore()
                .getBoolean("restoreLastPreferredEndpoint");
        _logger.fine("*** Found restoreLastEndpoint flag as " + _restoreLastPreferredEndpoint);
    }

    /**************************************************************************
     * Private methods
     **************************************************************************/

    //Pull all phone numbers stored in the contact storage of each local user,
    //create Endpoint Descriptors for those numbers and add them
    private static void addContactStorageEndpoints() {
        Iterator iterator = CommunityUtil.getAllCommunities().iterator();
        ContactStorage storage = new ContactStorage();
        PhoneNumber[] contactCardPhoneNumbers;
        EndpointDescriptor tempEndpointDesc;
        PersonInternal localUser;

        while (iterator.hasNext()) {
            localUser = PeopleUtil.getLocalPerson((CommunityInternal) iterator.next());
            if (localUser == null)
                continue;
            contactCardPhoneNumbers = storage.getPhoneNumbers(localUser);

            for (int i = 0; i < contactCardPhoneNumbers.length; i++) {
                tempEndpointDesc = convertPhoneNumberToEndpoint(contactCardPhoneNumbers[i]);
                if (tempEndpointDesc != null)
                    addEndpoint(tempEndpointDesc);
            }
        }
    }

    private static EndpointCondition createCondtionFromString(String str) {
        return _conditionFactory.createEndpointConditionFromStringTokens(new StringTokenizer(str, SETTINGS_DELIM));
    }

    private static EndpointDescriptor createEndpointFromString(String str) {
        EndpointDescriptor endpoint = null;
        StringTokenizer st = new StringTokenizer(str, SETTINGS_DELIM);
        // A record needs at least 8 "%"-separated tokens: key, address URI, description, display
        // value, label, and telephone, user-defined and video flags. Shorter records yield null
        // and are skipped.
        if (st.countTokens() >= 8) {
            endpoint = CallFactory.getInstance().createEndpointDescriptor(st.nextToken()); // Endpoint Key
            String value = st.nextToken(); // Address Uri
            // A literal "null" token means the field was unset and leaves the endpoint default.
            if (!isNull(value))
                endpoint.setAddressUri(value);
            value = st.nextToken(); // Description
            if (!isNull(value))
                endpoint.setDescription(value);
            value = st.nextToken(); // Display Value
            if (!isNull(value))
                endpoint.setDisplayValue(value);
            value = st.nextToken(); // Label
            if (!isNull(value))
                endpoint.setLabel(value);
            // Boolean.valueOf gives false for anything other than a case-insensitive "true".
            endpoint.setIsTelephone(Boolean.valueOf(st.nextToken()).booleanValue());
            endpoint.setIsUserDefined(Boolean.valueOf(st.nextToken()).booleanValue());
            endpoint.setIsVideoDevice(Boolean.valueOf(st.nextToken()).booleanValue());
            if (st.hasMoreTokens()) {
                endpoint.setIsVoicemailDevice(Boolean.valueOf(st.nextToken()).booleanValue()); // VM flag
            }
            if (st.hasMoreTokens()) {
                value = st.nextToken();
                // This token is either the computer flag or the no-answer seconds,
                // so we need to handle either instance.
                if (value.equals("false") || value.equals("true"))
                    endpoint.setIsComputer(Boolean.valueOf(value).booleanValue()); // Default device property

                else {
                    endpoint.setNoAnswerSeconds(Integer.parseInt(value)); // No Answer seconds property
                    if (st.hasMoreTokens())
                        endpoint.setIsComputer(Boolean.valueOf(st.nextToken()).booleanValue()); // computer endpoint
                }
            }
        }

        return endpoint;
    }

    /**
     * Saves the settings; called directly or by the scheduled save job.
     */
    private static void doSaveSettings(boolean endpointsChanged) {
        // Synchronize to ensure no other requests try to save settings at the same time
        synchronized (_saveSettingsLock) {
            //if settings are not loaded yet, do not save them.
            if (!_settingsLoaded) {
                if (_logger.isLoggable(Level.FINE)) {
                    _logger
                            .fine("EndpointManager.doSaveSettings: Settings not loaded yet, ignoring save request");
                }
            } else if (_settingsModified) {
                if (_logger.isLoggable(Level.FINE)) {
                    _logger.fine("EndpointManager.doSaveSettings: Settings modified, saving");
                }

                // The old preference properties are blanked and IGNORE_PREFERENCES_PROPERTY is
                // set, so later loads never re-import stale preference data over storage.
                setProperty(SETTINGS_DELIM_PROPERTY, null);
                setProperty(ENDPOINTS_PROPERTY, null);
                setProperty(CONDITIONS_PROPERTY, null);
                setProperty(IGNORE_PREFERENCES_PROPERTY, "true");

                // Clean out any conditions that now reference deleted endpoints
                validateConditions();

                // Report endpoints to provider
                if (endpointsChanged) {
                    providerSaveEndpoints();
                }

                synchronized (_loadSettingsReadWriteLock) {
                    EndpointStorage.saveSettings();

                    // The modified flag is cleared while holding the read/write lock together with
                    // the storage write, so a concurrent load cannot observe saved data with the
                    // flag still set.
                    _settingsModified = false;

                    fireEvent("endpoint");
                }

                // Set incoming call timeout
                if (PlatformUtil.isSutEnabled()) {
                    EndpointDescriptor computerEndpoint = EndpointManager.getSUTComputerEndpoint();
                    if (computerEndpoint != null && computerEndpoint.getNoAnswerSeconds() > 0
                            && getCallManager().isCapabilitySupported("incomingCallTimeout")) {
                        try {
                            getCallManager().setIncomingCallTimeoutSeconds(computerEndpoint.getNoAnswerSeconds());
                        } catch (TelephonyServiceException e) {
                            if (_logger.isLoggable(Level.WARNING)) {
                                _logger.log(Level.WARNING, e.getMessage(), e);
                            }
                        }
                    }
                }
            } else {
                if (endpointsChanged && CommunityAdapter.isSUTEnabled()) {
                    if (_logger.isLoggable(Level.FINE)) {
                        _logger
                                .fine("EndpointManager.doSaveSettings: Settings not modified, notifying SUT service only");
                    }
                    providerSaveEndpoints();
                } else {
                    if (_logger.isLoggable(Level.FINE)) {
                        _logger.fine("EndpointManager.doSaveSettings: Settings not modified, nothing to save");
                    }
                }
            }
            // Any direct save also clears the job slot, which lets a later change schedule a fresh
            // job.
            _saveSettingsJob = null;
        }
    }

    private static CallManagerInternal getCallManager() {
        return TelephonyCallHandler.getCallManager();
    }

    private static String getProperty(String propName) {
        String value = TelephonyUIPlugin.getDefault().getProperty(propName);
        // Blank values are treated as absent, so callers check only for null.
        if (value == null || (value != null && value.trim().length() == 0)) {
            value = null;
        }
        return value;
    }

    private static boolean isEqual(String s1, String s2) {
        if ((s1 == null && s2 == null) || (s1 != null && s1.equals(s2))) {
            return true;
        }
        return false;
    }

    private static boolean isNull(String s1) {
        if (s1 == null || s1.equals("null")) {
            return true;
        }
        return false;
    }

    private static void loadSettingsFromPreferences() {

        String delim = getProperty(SETTINGS_DELIM_PROPERTY);
        // Settings written with a custom delimiter are read with it; otherwise "%" is used.
        if (delim == null || delim.trim().length() == 0)
            delim = SETTINGS_DELIM;

        // Get the dialable endpoints from the property store

        EndpointDescriptor endpoint;

        String key;

        String value = getProperty(ENDPOINTS_PROPERTY);
        if (value != null) {
            StringTokenizer st = new StringTokenizer(value, delim);
            while (st.hasMoreTokens()) {
                key = st.nextToken();

                value = getProperty(key);
                if (value != null) {
                    endpoint = createEndpointFromString(value);
                    if (endpoint != null)
                        addEndpoint(endpoint);
                }
            }
        } else {
            // With no stored endpoint list, the initial endpoints are seeded from the local users'
            // contact-card numbers.
            addContactStorageEndpoints();
        }

        // Get the call routing conditions from the property store

        EndpointCondition condition;

        value = getProperty(CONDITIONS_PROPERTY);
        if (value != null) {
            StringTokenizer st = new StringTokenizer(value, delim);
            while (st.hasMoreTokens()) {
                key = st.nextToken();
                String conditionValue = getProperty(key);
                if (conditionValue == null)
                    continue;
                condition = createCondtionFromString(conditionValue);
                if (condition != null)
                    addCondition(condition);
            }
        }

        // The keys are set directly, without validation against the loaded endpoints. Later steps
        // in doLoadSettings correct them.
        _alternateEndpointKey = getProperty(ALTERNATE_ENDPOINT_PROPERTY);
        _preferredEndpointKey = getProperty(PREFERRED_ENDPOINT_PROPERTY);
    }

    private static List<EndpointDescriptor> providerGetEndpoints() {

        List<EndpointDescriptor> endpoints = null;

        try {
            endpoints = getCallManager().getEndpoints();
        } catch (TelephonyServiceException tse) {
            if (_logger.isLoggable(Level.WARNING)) {
                _logger.log(Level.WARNING, LogMessages.endpoint_provider_error, tse);
            }
        }
        // Provider failures and null results become an empty list, so callers can iterate without
        // checks.
        if (endpoints == null) {
            endpoints = new ArrayList<EndpointDescriptor>(0);
        }

        return endpoints;
    }

    /**
     * Gets the endpoints that the provider reports as obsolete.
     * 
     * @return List of obsolete endpoint descriptors
     */
    private static List<EndpointDescriptor> providerGetObsoleteEndpoints() {

        List<EndpointDescriptor> obsoletes = null;

        try {
            obsoletes = getCallManager().getObsoleteEndpoints(getEndpoints());
        } catch (TelephonyServiceException tse) {
            if (_logger.isLoggable(Level.WARNING)) {
                _logger.log(Level.WARNING, LogMessages.endpoint_provider_error, tse);
            }
        }
        if (obsoletes == null) {
            obsoletes = new ArrayList<EndpointDescriptor>(0);
        }

        return obsoletes;
    }

    private static void providerSaveEndpoints() {
        try {
            getCallManager().saveEndpoints(getEndpoints());
        } catch (TelephonyServiceException tse) {
            if (_logger.isLoggable(Level.WARNING)) {
                _logger.log(Level.WARNING, LogMessages.endpoint_provider_error, tse);
            }
        }
    }

    private static void providerSetPreferredEndpoint() {
        try {
            getCallManager().setPreferredEndpoint(getPreferredEndpoint(), getAlternateEndpoint(),
                    _preferredEndpointChangedManually);
            // The notified flag is set only on success, so a failed notification is retried on the
            // next setPreferredEndpoint call.
            _providerNotifiedForPreferredEndpointChange = true;
        } catch (TelephonyServiceException tse) {
            if (_logger.isLoggable(Level.WARNING)) {
                _logger.log(Level.WARNING, LogMessages.endpoint_provider_error, tse);
            }
        }
    }

    /**
     * Schedules a job to save settings if it is not already scheduled.
     * 
     * @param delay
     *            Number of milliseconds to delay
     * @param endpointsChanged
     *            Endpoints changed flag passed to doSaveSettings
     * @see #doSaveSettings(boolean)
     */
    private static void scheduleSaveSettingsJob(int delay, final boolean endpointsChanged) {
        // Only a single job should be scheduled.  If a job is already scheduled and
        // hasn't run yet, prevent a new job from being scheduled.
        synchronized (_saveSettingsLock) {
            // The slot is cleared in doSaveSettings, not here. Once the job is created, further
            // requests are ignored until it has run, except that one reporting changed endpoints
            // cancels a job that has not started and schedules its own.
            if (_saveSettingsJob == null || (endpointsChanged && _saveSettingsJob.cancel())) {
                if (_logger.isLoggable(Level.FINE)) {
                    _logger.fine("EndpointManager.scheduleSaveSettingsJob: Scheduling job to save settings");
                }
                _saveSettingsJob = new Job("Save Endpoint Settings Job") {
                    protected IStatus run(IProgressMonitor monitor) {
                        doSaveSettings(endpointsChanged);
                        return Status.OK_STATUS;
                    }
                };
                _saveSettingsJob.schedule(delay);
            } else {
                if (_logger.isLoggable(Level.FINE)) {
                    _logger.fine("EndpointManager.scheduleSaveSettingsJob: Save settings job already scheduled");
                }
            }
        }
    }

    private static void setProperty(String propName, String propValue) {
        TelephonyUIPlugin.getDefault().setProperty(propName, propValue);
    }

    // Validates the endpoints of each condition: result 2 removes the condition,
    // results 1 and 2 mark the conditions as invalid and show a warning.
    private static boolean validateConditions() {
        boolean invalid = false;
        // The loop iterates over a copy from getConditions, so removeCondition during the loop is
        // safe for the iteration.
        Iterator itr = getConditions().iterator();
        while (itr.hasNext()) {
            EndpointCondition condition = (EndpointCondition) itr.next();
            int result = condition.validateEndpoints();
            // validateEndpoints returns 2 to remove the condition and 1 to keep it but warn. One
            // warning is shown for the whole pass.
            if (result == 2) {
                removeCondition(condition.getKey());
                invalid = true;
            } else if (result == 1) {
                invalid = true;
            }
        }

        if (invalid) {
            TelephonyUtil.displayInvalidRuleWarning();
        }

        return invalid;
    }

    /**
     * Computes the list of endpoints to display to the user,
     * excluding endpoints that are marked as hidden.
     * 
     * @return Dialable endpoints to display to the user
     * @see {@link EndpointDescriptorInternal#isHidden()}
     */
    public static List<EndpointDescriptor> getEndpointsToDisplay() {
        List<EndpointDescriptor> filteredList = new Vector<EndpointDescriptor>();
        List<EndpointDescriptor> list = new Vector<EndpointDescriptor>();
        // A copy is taken so the filter does not iterate the live map.
        list.addAll(_endpoints.values());
        EndpointDescriptor endpoint;

        for (Iterator<EndpointDescriptor> i = list.iterator(); i.hasNext();) {
            endpoint = i.next();
            if (!((EndpointDescriptorInternal) endpoint).isHidden()) {
                filteredList.add(endpoint);
            }

        }

        return filteredList;
    }

    /**
     * Gets the first endpoint for the specified call.
     * 
     * @param call
     *            Telephone call
     * @return The first endpoint to use for the specified call
     */
    public static EndpointDescriptor getFirstEndpoint(Call call) {
        return getFirstEndpoint(call.isTelephoneCall(), call.isAudioCall(), call.isVideoCall(), call.getCallOptions(),
                CommunityAdapter.getTelephonyServiceCommunityId());
    }

    /**
     * Gets the first endpoint for the specified call.
     * 
     * @param call
     *            Incoming telephone call
     * @return The first endpoint to use for the specified call
     */
    public static EndpointDescriptor getFirstEndpoint(IncomingCallEvent call) {
        String callAddress = call.getCalledAddressUri();
        if (callAddress != null) {
            return getEndpointForAddressUri(callAddress);
        }
        return getFirstEndpoint(call.isTelephoneCall(), call.isAudioCall(), call.isVideoCall(), TelephonyCallHandler
                .getCallOptions(call, null), call.getCommunityId());
    }

    /**
     * Gets the first endpoint for the specified call.
     * 
     * @param isTelephoneCall
     *            Gets whether call is a telephone
     * @param isAudioCall
     *            Gets whether call is an audio call
     * @param isVideoCall
     *            Gets whether call is a video call
     * @param options
     *            Call options that contain service provider ID
     * @param communityId
     *            Community ID
     * @return The first endpoint for the specified call
     */
    private static EndpointDescriptor getFirstEndpoint(boolean isTelephoneCall, boolean isAudioCall,
            boolean isVideoCall, CallOptions options, String communityId) {
        EndpointDescriptor firstEndpoint = null;
        String serviceProviderId = (String) options.getProperties().get("ServiceProviderId");

        // Internal providers always get the computer endpoint, whatever the preferred choice.
        if (serviceProviderId != null && serviceProviderId.startsWith(TelephonyCallHandler.INTERNAL_SERVICE_PROVIDER_PREFIX)) {
            // If the service provider is internal, use the computer endpoint.
            firstEndpoint = EndpointManager.getComputerEndpoint();
        } else {
            final EndpointDescriptor prefEndpoint = EndpointManager.getPreferredEndpoint();
            if (isTelephoneCall && "com.ibm.collaboration.realtime.telephony.sti.service".equals(serviceProviderId)) {
                // For STI-initiated telephone calls, if the preferred endpoint is something other than
                // a telephone endpoint, then override the preferred endpoint with the first telephone endpoint.
                if (prefEndpoint != null && TelephonyCoreUtil.isTelUri(prefEndpoint.getAddressUri())) {
                    firstEndpoint = prefEndpoint;
                } else {
                    firstEndpoint = getFirstTelephoneEndpoint(false);
                }
            } else {
                // Otherwise look up the preferred endpoint according to the provider capabilities.
                // If the preferred endpoint is the SUT softphone, use the computer endpoint instead.
                final ServiceProvider provider = ProviderFactory.getInstance().createServiceProviderManager()
                        .getProvider(serviceProviderId, communityId);

                EndpointDescriptor preferredEndpoint;
                // The SUT softphone is never handed to a non-STI provider. The computer endpoint
                // replaces it before the URI support checks.
                if (prefEndpoint != null && prefEndpoint.isSutSoftphone()) {
                    preferredEndpoint = EndpointManager.getComputerEndpoint();
                } else {
                    preferredEndpoint = prefEndpoint;
                }

                boolean isSip = false;
                boolean isTelH323 = false;

                if (preferredEndpoint != null) {
                    isSip = TelephonyCoreUtil.isSipUri(preferredEndpoint.getAddressUri());
                    isTelH323 = TelephonyCoreUtil.isTelUri(preferredEndpoint.getAddressUri())
                            || TelephonyCoreUtil.isH323Uri(preferredEndpoint.getAddressUri());
                }
                if (provider != null
                        && ((provider.isSipUriSupported() && isSip) || (provider.isTelUriSupported() && isTelH323))) {
                    // Preferred endpoint is supported by this provider, so use it.
                    firstEndpoint = preferredEndpoint;
                } else if (provider != null
                        && (provider.isCapabilitySupported("audio") || provider
                                .isCapabilitySupported("video"))) {
                    // If the connected provider supports audio or video, but not
                    // the preferred endpoint, then force use of the computer endpoint.
                    firstEndpoint = EndpointManager.getEndpoint("com.ibm.collaboration.realtime.telephony.softphone.Computer");
                } else {
                    // If connected provider only supports tel uri, then force use of an appropriate telephone endpoint.
                    if (isTelephoneCall && provider != null && provider.isTelUriSupported() && !isTelH323) {
                        firstEndpoint = getFirstTelephoneEndpoint(true);
                    } else {
                        // Send the call over the preferred endpoint and hope for the best.
                        firstEndpoint = preferredEndpoint;
                    }
                }
            }
        }

        return firstEndpoint;
    }

    /**
     * Gets a list of alternate endpoints for a specified call.
     * 
     * @param call
     *            Call associated with the endpoints.
     * @param firstEndpoint
     *            First endpoint obtained from {@link #getFirstEndpoint(Call)}. The manager assumes that the same online
     *            state will be used for both function calls.
     * @return The alternate endpoints to use for a specified call.
     */
    public static List<EndpointDescriptor> getAlternateEndpoints(IncomingCallEvent call, EndpointDescriptor firstEndpoint) {
        List<EndpointDescriptor> alternateEndpoints = new ArrayList<EndpointDescriptor>();

        CallOptions options = TelephonyCallHandler.getCallOptions(call, null);
        String serviceProviderId = (String) options.getProperties().get("ServiceProviderId");

        if (serviceProviderId != null && serviceProviderId.startsWith(TelephonyCallHandler.INTERNAL_SERVICE_PROVIDER_PREFIX)) {
            // Don't show any endpoints if the call is initiated from an internal provider
            return alternateEndpoints;
        }

        final ServiceProvider provider = ProviderFactory.getInstance().createServiceProviderManager()
                .getProvider(serviceProviderId, call.getCommunityId());
        final List<EndpointDescriptor> endpoints = getEndpoints();
        final boolean isSipUriSupported = provider != null && provider.isSipUriSupported();
        final boolean isTelUriSupported = provider != null && provider.isTelUriSupported();
        final boolean isH323UriSupported = provider != null && provider.isH323UriSupported();

        for (EndpointDescriptor endpoint : endpoints) {
            // Skip voicemail endpoints.
            if (endpoint.isVoicemailDevice())
                continue;

            final String uri = endpoint.getAddressUri();
            if (call.isTelephoneCall()) {
                if (TelephonyCoreUtil.isTelUri(uri)) {
                    if ("com.ibm.collaboration.realtime.telephony.sti.service".equals(serviceProviderId)
                            && ((EndpointDescriptorInternal) endpoint).isNonSutEndpoint()) {
                        // If the call is initiated by STI, skip non-SUT endpoints.
                        continue;
                    }
                    alternateEndpoints.add(endpoint);
                } else {
                    if (isH323UriSupported && TelephonyCoreUtil.isH323Uri(uri)) {
                        alternateEndpoints.add(endpoint);
                    } else if (isSipUriSupported && TelephonyCoreUtil.isSipUri(uri)) {
                        alternateEndpoints.add(endpoint);
                    }
                }
            } else if (call.isVideoCall()) {
                if (isSipUriSupported && TelephonyCoreUtil.isSipUri(uri) && endpoint.isVideoDevice()) {
                    alternateEndpoints.add(endpoint);
                }
                if (isTelUriSupported
                        && (TelephonyCoreUtil.isH323Uri(uri) || (TelephonyCoreUtil.isTelUri(uri) && !endpoint
                                .isComputer()))
                        && endpoint.isVideoDevice()) {
                    alternateEndpoints.add(endpoint);
                }
            } else if (call.isAudioCall()) {
                if (isSipUriSupported && TelephonyCoreUtil.isSipUri(uri)) {
                    alternateEndpoints.add(endpoint);
                }
                if (isTelUriSupported
                        && (TelephonyCoreUtil.isH323Uri(uri) || (TelephonyCoreUtil.isTelUri(uri) && !endpoint
                                .isComputer()))) {
                    alternateEndpoints.add(endpoint);
                }
            }
        }

        // Make sure the preferred endpoint is at the top of the list.
        if (firstEndpoint != null) {
            // The first endpoint is moved to the front only if other candidates remain. A list
            // containing only the first endpoint ends up empty, so no choice is offered.
            alternateEndpoints.remove(firstEndpoint);
            if (!alternateEndpoints.isEmpty()) {
                alternateEndpoints.add(0, firstEndpoint);
            }
        }

        return alternateEndpoints;
    }

    public static EndpointDescriptor getFirstEndpoint(String providerId) {
        EndpointDescriptor endpoint = null;

        final EndpointDescriptor prefEndpoint = EndpointManager.getPreferredEndpoint();

        if (providerId != null) {
            if (providerId.startsWith(TelephonyCallHandler.INTERNAL_SERVICE_PROVIDER_PREFIX)) {
                // If the service provider is internal, use the computer endpoint.
                endpoint = EndpointManager.getComputerEndpoint();
            } else if (providerId.equals("com.ibm.collaboration.realtime.telephony.sti.service")) {
                // For STI-initiated calls, if the preferred endpoint is something other than
                // a telephone endpoint, then override the preferred endpoint with the first telephone endpoint.
                if (prefEndpoint == null || !TelephonyCoreUtil.isTelUri(prefEndpoint.getAddressUri())) {
                    endpoint = EndpointManager.getFirstTelephoneEndpoint();
                } else {
                    endpoint = prefEndpoint;
                }
            } else {
                // For other calls, use the first non-computer telephone endpoint
                // if there is no preferred endpoint or it is the SUT softphone.
                if (prefEndpoint == null || prefEndpoint.isSutSoftphone()) {
                    endpoint = EndpointManager.getFirstTelephoneEndpoint(true);
                } else {
                    // Send the call over the preferred endpoint and hope for the best.
                    endpoint = prefEndpoint;
                }
            }
        } else {
            endpoint = prefEndpoint;
        }

        return endpoint;
    }

    public static List<EndpointDescriptor> getAlternateEndpoints(String providerId, String communityId,
            EndpointDescriptor firstEndpoint) {
        List<EndpointDescriptor> alternateEndpoints = new ArrayList<EndpointDescriptor>();

        if (providerId != null && providerId.startsWith(TelephonyCallHandler.INTERNAL_SERVICE_PROVIDER_PREFIX)) {
            // Don't show any endpoints if the call is initiated from an internal provider
            return alternateEndpoints;
        }

        final ServiceProvider provider = ProviderFactory.getInstance().createServiceProviderManager()
                .getProvider(providerId, communityId);
        final List<EndpointDescriptor> endpoints = getEndpoints();

        for (EndpointDescriptor endpoint : endpoints) {
            // Skip voicemail endpoints.
            if (endpoint.isVoicemailDevice())
                continue;

            final String uri = endpoint.getAddressUri();

            // For STI-initiated calls, only choose tel uris.
            if (providerId != null && providerId.equals("com.ibm.collaboration.realtime.telephony.sti.service")) {
                if (TelephonyCoreUtil.isTelUri(uri)) {
                    alternateEndpoints.add(endpoint);
                }
            } else {
                // For all other calls, choose endpoints based on current provider capabilities.
                if (provider != null && provider.isSipUriSupported() && TelephonyCoreUtil.isSipUri(uri)) {
                    alternateEndpoints.add(endpoint);
                }
                if (provider != null
                        && provider.isTelUriSupported()
                        && (TelephonyCoreUtil.isH323Uri(uri) || (TelephonyCoreUtil.isTelUri(uri) && !endpoint
                                .isComputer()))) {
                    alternateEndpoints.add(endpoint);
                }
            }
        }

        // Make sure the preferred endpoint is at the top of the list.
        if (firstEndpoint != null) {
            // Same rule as above: a lone first endpoint leaves an empty list.
            alternateEndpoints.remove(firstEndpoint);
            if (!alternateEndpoints.isEmpty()) {
                alternateEndpoints.add(0, firstEndpoint);
            }
        }

        return alternateEndpoints;
    }

    /**
     * Gets the audio endpoint for the specified service provider.
     * 
     * @param serviceProviderId
     *            Service provider ID.
     * @return The preferred endpoint if the provider supports its address, otherwise null.
     */
    public static EndpointDescriptor getAudioEndpoint(String serviceProviderId, String communityId) {
        if ("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(serviceProviderId)) {
            return EndpointManager.getEndpoint("com.ibm.collaboration.realtime.telephony.softphone.Computer");
        }
        // Only return the preferred endpoint if its address type is supported by the provider.
        final EndpointDescriptor prefEndpoint = EndpointManager.getPreferredEndpoint();
        if (prefEndpoint != null) {
            if ("com.ibm.collaboration.realtime.telephony.sti.service".equals(serviceProviderId)) {
                // STI gets the preferred endpoint only if it is not marked non-SUT; no URI check
                // applies.
                return ((EndpointDescriptorInternal) prefEndpoint).isNonSutEndpoint() ? null : prefEndpoint;
            }

            final ServiceProvider provider = ServiceProviderUtil.getProvider(serviceProviderId, communityId);

            if (provider != null) {
                final String prefUri = prefEndpoint.getAddressUri();

                if ((provider.isTelUriSupported() && TelephonyCoreUtil.isTelUri(prefUri))
                        || (provider.isSipUriSupported() && TelephonyCoreUtil.isSipUri(prefUri))
                        || (provider.isH323UriSupported() && TelephonyCoreUtil.isH323Uri(prefUri))) {
                    return prefEndpoint;
                }
            }
        }

        return null;
    }

    /**
     * Gets the video endpoint for the specified service provider.
     * 
     * @param serviceProviderId
     *            Service provider ID.
     * @return Endpoint that supports video.
     */
    public static EndpointDescriptor getVideoEndpoint(String serviceProviderId, String communityId) {
        if ("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(serviceProviderId)) {
            return EndpointManager.getEndpoint("com.ibm.collaboration.realtime.telephony.softphone.Computer");
        }
        final ServiceProvider provider = ServiceProviderUtil.getProvider(serviceProviderId, communityId);

        if (provider != null && provider.isVideoSupported()) {
            EndpointDescriptor endpoint = EndpointManager.getPreferredEndpoint();
            // The SUT softphone is swapped for the computer endpoint for video, as for audio in
            // getFirstEndpoint.
            if (endpoint != null && endpoint.isSutSoftphone()) {
                endpoint = EndpointManager.getEndpoint("com.ibm.collaboration.realtime.telephony.softphone.Computer");
            }
            return endpoint;
        } else {
            return null;
        }
    }

    /**
     * Update the name associated with an endpoint and mark settings as modified.
     */
    public static void updateEndpointLabel(EndpointDescriptor endpoint, String label) {
        endpoint.setLabel(label);
        _settingsModified = true;
    }

    /**
     * Update the phone number associated with an endpoint and mark settings as modified.
     */
    public static void updateEndpointNumber(EndpointDescriptor endpoint, String phoneNumber) {
        endpoint.setDisplayValue(phoneNumber);
        endpoint.setAddressUri(TelephonyCoreUtil.convertPhoneNumberToAddressUri(phoneNumber));
        _settingsModified = true;
    }

    private static boolean isSoftphoneProviderAvailable(String providerId) {
        synchronized (_softphoneServiceLock) {
            for (String partialProviderKey : _availableSoftphoneProviders) {
                // This is a prefix match on "provider::community". A provider id that is itself a
                // prefix of another provider id would also match that other provider's entries.
                if (partialProviderKey.startsWith(providerId)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * These synchronize on the class, as fireEvent does, so listeners are not changed while an
     * event is delivered.
     */
    public static synchronized void addEventListener(EndpointStorageEventListener listener) {
        _listeners.add(listener);
    }

    public static synchronized void removeEventListener(EndpointStorageEventListener listener) {
        _listeners.remove(listener);
    }

    private static synchronized void fireEvent(String messageType) {
        EndpointStorageEvent evt = new EndpointStorageEvent(messageType);

        for (EndpointStorageEventListener listener : _listeners)
            listener.handleEndpointStorageEvent(evt);
    }
}

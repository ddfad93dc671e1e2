package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.capability.CapabilityEvent;
import com.ibm.collaboration.realtime.capability.CapabilityUtil;
import com.ibm.collaboration.realtime.capability.ICapabilityListener;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityLifecycleEvent;
import com.ibm.collaboration.realtime.im.community.CommunityListener;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.CommunityServiceEvent;
import com.ibm.collaboration.realtime.im.community.CommunityStatusEvent;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.policy.Policy;
import com.ibm.collaboration.realtime.policy.PolicyCache;
import com.ibm.collaboration.realtime.servicehub.ServiceException;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;
import com.ibm.collaboration.realtime.telephony.CallManager;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.core.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.exception.ExceptionThrower;
import com.ibm.collaboration.realtime.telephony.exception.InvalidParameterException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.provider.ProviderFactory;
import com.ibm.collaboration.realtime.telephony.internal.provider.ServiceProvider;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.media.MediaQualityServiceProvider;
import com.ibm.collaboration.realtime.telephony.policy.MediaPolicyListener;
import com.ibm.collaboration.realtime.telephony.ui.actions.CallComputerViewActionDelegate;
import com.ibm.collaboration.realtime.telephony.ui.actions.CallViewActionDelegate;
import com.ibm.collaboration.realtime.telephony.ui.actions.PreferredDevicesAction;
import com.ibm.collaboration.realtime.telephony.ui.actions.TelephonyActionDelegate;
import com.ibm.collaboration.realtime.telephony.ui.actions.TelephonyBuddyListDelegate;
import com.ibm.collaboration.realtime.telephony.ui.actions.TelephonyPersonAction;
import com.ibm.collaboration.realtime.telephony.ui.actions.VideoViewActionDelegate;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;
import com.ibm.collaboration.realtime.telephony.ui.preferences.Preferences;
import com.ibm.collaboration.realtime.telephony.ui.preferences.PreferencesUtil;
import com.ibm.collaboration.realtime.ui.WorkbenchAdapter;
import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.collaboration.realtime.util.PlatformUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

public class CommunityAdapter implements CommunityListener {
	/**
	 * The id of the capability to be loaded for ITCM video.
	 */
	public static final String CAPABILITY_VIDEO_CHAT = "com.ibm.st.capVideoChat";
	/**
	 * The id of the extension for voice chat that was in the buddy list.
	 */
	public static final String VOICE_BL_DELEGATE =
			"com.ibm.collaboration.realtime.telephony.ui.actions.TelephonyBuddyListDelegate";
	/**
	 * The id of the extension for the preferred device.
	 */
	public static final String PREF_DEVICE_ACTION =
			"com.ibm.collaboration.realtime.telephony.ui.actions.PreferredDevicesAction";

	/**
	 * Lock used by methods that modify, query or synchronize state related to
	 * audio/video service availability.
	 */
	private static Object _avServiceLock = new Object();
	/**
	 * Lock to guarantee atomic interaction between login and logout operations.
	 */
	private static Object _loginLogoutLock = new Object();
	/**
	 * Lock used by methods that modify, query or synchronize state related to
	 * media quality service availability.
	 */

	private static Object _mediaQualityServiceLock = new Object();

	/**
	 * Lock used by methods that modify, query or synchronize state related to
	 * telephony service availability.
	 */
	private static Object _telephonyServiceLock = new Object();
	/**
	 * IDs of currently logged in communities.
	 */
	private static CopyOnWriteArraySet<String> _loggedInCommunities =
			new CopyOnWriteArraySet<String>();
	/**
	 * IDs of communities with audio/video services available.
	 */
	private static CopyOnWriteArraySet<String> _avServiceCommunities =
			new CopyOnWriteArraySet<String>();
	/**
	 * IDs of communities with TRT telephony services available.
	 */
	private static CopyOnWriteArraySet<String> _sipTrunkingServiceCommunities =
			new CopyOnWriteArraySet<String>();
	/**
	 * IDs of communities with Softphone services available.
	 */
	private static CopyOnWriteArraySet<String> _softphoneServiceCommunities =
			new CopyOnWriteArraySet<String>();
	/**
	 * IDs of communities with SUT services available.
	 */
	private static CopyOnWriteArraySet<String> _sutServiceCommunities =
			new CopyOnWriteArraySet<String>();
	/**
	 * IDs of communities for which at least one provider of telephony or SUT
	 * service is available.
	 */
	private static Hashtable<String, Set<String>> _telephonyServiceProvidersByCommunity =
			new Hashtable<String, Set<String>>(4);
	/**
	 * IDs of communities with policies disabling multipoint calls.
	 */
	private static CopyOnWriteArraySet<String> _disableMultipointCallPolicyCommunities =
			new CopyOnWriteArraySet<String>();
	/**
	 * IDs of communities with policies disabling preferred number changes.
	 */
	private static CopyOnWriteArraySet<String> _disablePreferredNumberChangePolicyCommunities =
			new CopyOnWriteArraySet<String>();
	/**
	 * IDs of communities with policies enabling telephony via SIP trunking a.k.a.
	 * TRT or SUT Lite.
	 */
	private static CopyOnWriteArraySet<String> _sipTrunkingPolicyCommunities =
			new CopyOnWriteArraySet<String>();
	/**
	 * IDs of communities with policies allowing telephony via third-party service
	 * providers, i.e. other than SUT Lite.
	 */
	private static CopyOnWriteArraySet<String> _telephonyPolicyCommunities =
			new CopyOnWriteArraySet<String>();
	/**
	 * IDs of communities with policies allowing voice chat.
	 */
	private static CopyOnWriteArraySet<String> _voicePolicyCommunities =
			new CopyOnWriteArraySet<String>();
	/**
	 * IDs of communities with policies allowing video chat.
	 */
	private static CopyOnWriteArraySet<String> _videoPolicyCommunities =
			new CopyOnWriteArraySet<String>();
	/**
	 * Maximum video bitrate.
	 */
	private static int _maxVideoBitRate = 0;
	/**
	 * Flag indicating whether the preferences listener has been registered.
	 */
	private static boolean _isPreferenceListenerRegistered = false;
	/**
	 * Flag indicating whether a restart dialog has already been displayed.
	 */
	static boolean _restartDialogDisplayed = false;
	/**
	 * Flag indicating whether telephony is allowed, i.e. a telephony service is
	 * available and allowed on at least one community. This field is always
	 * modified while synchronized on the telephony service lock.
	 */
	private static boolean _telephonyAllowed = false;
	/**
	 * Flag indicating whether only active video streams are to be displayed.
	 */
	private static boolean _onlyActiveSwitching = false;
	/**
	 * Flag indicating whether preferred number changes are disabled.
	 */
	private static boolean _disablePreferredNumberChanges = false;
	/**
	 * Specifies whether the media quality service provider bundle was started by
	 * the UI bundle
	 */
	private static boolean _isMediaQualityServiceProviderStarted = false;

	/**
	 * Flag indicating whether the live text contribution has been added.
	 */
	private static boolean _isContributionAdded = false;

	/**
	 * Reference to the media quality service provider
	 */
	private static MediaQualityServiceProvider _mediaQualityServiceProvider = null;

	/**
	 * Specifies whether get media quality service provider was executed.
	 */
	private static boolean _checkedForMediaQualityServiceProvider = false;

	/** Class name used for logging. */
	static final String CNAME = CommunityAdapter.class.getName();
	/** Logger facility */
	static final Logger logger = Logger.getLogger(CommunityAdapter.class
			.getName());
	// Policy message listener
	private MessageEventMgr msgEventMgr;
	/** Constants that refer to audio and video state */
	private static final int NO_AUDIO_VIDEO = 0;
	private static final int AUDIO_ONLY = 1;
	private static final int AUDIO_AND_VIDEO = 2;

	MediaPolicyListener _listener;
	/**
	 * Constructor associated with community adapter.
	 */
	public CommunityAdapter() {
		super();
		// Disable telephony preferences until telephony is allowed.
		PreferencesUtil.disableTelephonyPreferences();
		PreferencesUtil.refreshTelephonyConnectionSettingsPreferencePage();
		// The capability listener keeps the connection settings page in step with the meetings and
		// UME integration capabilities.
		CapabilityUtil.getCapabilityService().addCapabilityListener(meetingsCapabilityListener);
		// Load the telephony services
		TelephonyUtil.loadTelephonyServices();
	}
	private Vector<MessageEvent> policyEventQueue =
			new Vector<MessageEvent>();
	private boolean queuePolicyEvents = true;
	private static final String MEETING_PLUGIN_ID = "com.ibm.rtc.meetings.shelf";
	/**
	 * @see com.ibm.collaboration.realtime.im.community.CommunityListener#handleCommunityLifecycleEvent(com.ibm.collaboration.realtime.im.community.CommunityLifecycleEvent)
	 */
	public void handleCommunityLifecycleEvent(CommunityLifecycleEvent event) {
	}
	private static final String DYNAMIC_PLUGIN_XML_FILE = "plugin.actions.xml"; //$NON-NLS-1$
	private static final String POPUPMENU_EXTENSIONPOINT_ID = "org.eclipse.ui.popupMenus"; //$NON-NLS-1$
	private static final String LIVETEXT_PERSON_EXTENSION_ID = "com.ibm.collaboration.realtime.telephony.ui.person.actions"; //$NON-NLS-1$
	private static final String LIVETEXT_NUMBER_EXTENSION_ID = "com.ibm.collaboration.realtime.telephony.ui.number.actions"; //$NON-NLS-1$
	/**
	 * Refreshes the telephony connection settings page when the meetings or
	 * UME integration capability changes.
	 */
	private final ICapabilityListener meetingsCapabilityListener = new ICapabilityListener() {
		public void handleCapabilityEvent(CapabilityEvent event) {
			if (MEETING_PLUGIN_ID.equals(event.getCapabilityId())
					|| "ume.integration.id".equals(event.getCapabilityId())) {
				PreferencesUtil.refreshTelephonyConnectionSettingsPreferencePage();
			}
		}
	};
   /**
	 * Handles community login and logout events.
	 */
	public void handleCommunityLoginEvent(final CommunityLoginEvent event) {
		// 1 is a login event
		if (1 == event.getType()) {
			// Handle the login in a background job
			Job loginJob = new Job("Telephony Log In Job") {
				protected IStatus run(IProgressMonitor monitor) {
					doHandleCommunityLoginEvent(event);
					return Status.OK_STATUS;
				}
			};
			// Schedule the job
			loginJob.schedule();
			// The policy listeners are registered only for the first login handled by this
			// adapter. queuePolicyEvents is set before registering so that any PolicyChanged event
			// arriving before processCachedPolicies finishes is queued rather than applied ahead
			// of the cached values.
			if (msgEventMgr == null) {
				queuePolicyEvents = true;
				msgEventMgr = new MessageEventMgr();
				MessageProcessor.getInstance().registerEventListener(MessageEventConstants.PolicyChanged, msgEventMgr);
				MessageProcessor.getInstance().registerEventListener(MessageEventConstants.ResetUser, msgEventMgr);
				this.processCachedPolicies(event.getCommunityId());
			}
			if (_listener == null){
				_listener = new MediaPolicyListener();
				MessageProcessor.getInstance().registerEventListener(MessageEventConstants.PolicyChanged, _listener);
				MessageProcessor.getInstance().registerEventListener(MessageEventConstants.ImDisconnected, _listener);
			}

		} else if (2 == event.getType()) {
			// A logout (2) is handled directly on the calling thread.
			doHandleCommunityLoginEvent(event);
		}
	}
	/**
	 * Login handler method that is either run in a background job (login) or
	 * invoked directly (logout).
	 *
	 * @param event
	 */
	private void doHandleCommunityLoginEvent(CommunityLoginEvent event) {
		String communityId = event.getCommunityId();
		CommunityInternal community = CommunityUtil.getCommunity(communityId);
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME, "doHandleCommunityLoginEvent",LogMessages.CommunityAdapter_1 + community);
		}
		// Login and logout for all communities are serialized so the logged-in set and service
		// teardown stay consistent.
		synchronized (_loginLogoutLock) {
			if (1 == event.getType()) {
				// A repeated login for a community already in the set is ignored, so services are
				// loaded only once per login.
				if (_loggedInCommunities.contains(communityId)) {
					// Redundant login event, just return
					return;
				}
				_loggedInCommunities.add(communityId);
				registerPreferenceListener();
				// Reload the telephony services
				TelephonyUtil.loadTelephonyServices();
				refreshTelephonyIcons();
				PreferencesUtil.registerServiceListener();
			} else if (2 == event.getType()) {
				handleCommunityLogout(communityId);
			}
		}
		// Live text contributions are updated after the login or logout has been recorded.
		updateMultiCommunityStatus();
		if (logger.isLoggable(Level.FINE)) {
			Object[] messageArgs = new Object[] { event.getType(), event.getCommunityId() };
			logger.logp(Level.FINE, CNAME, "doHandleCommunityLoginEvent", NLS.bind(LogMessages.received_event_from, messageArgs));
		}
	}
	 /**
	   * Updates contributions for multi-community scenarios.
	   */
	  private void updateMultiCommunityStatus() {
	    // Status 0 removes the live text contribution; 1 or 2 adds it once if the live text
	    // preference is on. Logins run in concurrent jobs, so the flag is read and set under the
	    // login lock.
	    synchronized (_loginLogoutLock) {
	      switch (CommunityUtil.getMultiCommunityStatus()){
	      case 0:
	        if(_isContributionAdded){
	          removeContribution();
	          _isContributionAdded = false;
	        }
	        break;
	      case 1:
	      case 2:
	        //check sametime livetext contribution
	        boolean enableLiveText = Platform.getPreferencesService()
	            .getBoolean("com.ibm.collaboration.realtime", "enableSametimeLiveText", false, null); //$NON-NLS-1$ //$NON-NLS-2$
	        if (!_isContributionAdded && enableLiveText){
	          addContribution();
	          _isContributionAdded = true;
	        }
	        break;
	      }
	    }
	  }
	  /**
	   * Removes contribution of person actions for live text.
	   */
	  private void removeContribution() {
	    if (logger.isLoggable(Level.FINE)) {
	      logger.fine("Remove contribution of person actions for live text."); //$NON-NLS-1$
	    }
	    final IExtension personExtension =
	        Platform.getExtensionRegistry().getExtension(POPUPMENU_EXTENSIONPOINT_ID,
	          LIVETEXT_PERSON_EXTENSION_ID);
	    if (personExtension != null) {
	      Platform.getExtensionRegistry().removeExtension(personExtension, null);
	    }

	    final IExtension numberExtension =
	        Platform.getExtensionRegistry().getExtension(POPUPMENU_EXTENSIONPOINT_ID,
	          LIVETEXT_NUMBER_EXTENSION_ID);
	    if (numberExtension != null) {
	      Platform.getExtensionRegistry().removeExtension(numberExtension, null);
	    }
	  }

	  /**
	   * Adds contribution of person actions for live text.
	   */
	  private void addContribution() {
	    if (logger.isLoggable(Level.FINE)) {
	      logger.fine("Add contribution of person actions for live text."); //$NON-NLS-1$
	    }
	    InputStream stream = null;
	    try {
	      // The stream may be null if the file is not in the bundle; it is passed on unchanged.
	      stream = getInputStream(DYNAMIC_PLUGIN_XML_FILE);
	      final IContributor contributor =
	          ContributorFactoryOSGi.createContributor(TelephonyUIPlugin.getDefault().getBundle());
	      ResourceBundle resourceBundle =
		          Platform.getResourceBundle(TelephonyUIPlugin.getDefault().getBundle());
	      Platform.getExtensionRegistry()
	      .addContribution(stream, contributor, false, null, resourceBundle, null);
	    } catch (UnsupportedEncodingException e) {
	      if (logger.isLoggable(Level.WARNING)) {
	            logger.warning(e.getMessage());
	      }
	    } catch (IOException e) {
	      if (logger.isLoggable(Level.WARNING)) {
	          logger.warning(e.getMessage());
	      }
	    } finally {
	      // The stream is closed whether or not the contribution succeeded.
	      if (stream != null) {
	        try {
	          stream.close();
	        } catch (IOException e) {
	          // Nothing to do
	        }
	      }
	    }

	  }

	  /**
	   * Retrieve input stream.
	   *
	   * @param pathStr The path to retrieve.
	   *
	   * @return Handle to a input stream for the passed in path, null if not found.
	   *
	   * @throws IOException
	   */
	  private InputStream getInputStream(String pathStr) throws IOException {
	    InputStream stream = null;
	    final Path path = new Path(pathStr);

	    final URL url = FileLocator.find(TelephonyUIPlugin.getDefault().getBundle(), path, null);

	    if (url != null) {
	      stream = url.openStream();
	    }

	    return stream;
	  }
	/**
	 * @see com.ibm.collaboration.realtime.im.community.CommunityListener#handleCommunityServiceEvent(com.ibm.collaboration.realtime.im.community.CommunityServiceEvent)
	 */
	public void handleCommunityServiceEvent(CommunityServiceEvent event) {

	}

	/**
	 * @see com.ibm.collaboration.realtime.im.community.CommunityListener#handleCommunityStatusEvent(com.ibm.collaboration.realtime.im.community.CommunityStatusEvent)
	 */
	public void handleCommunityStatusEvent(CommunityStatusEvent event) {
		// Nothing to do for now
	}
	/**
	 * Returns true if at least one community is logged in.
	 *
	 * @return boolean
	 */
	public static boolean isImServiceAvailable() {
			return !_loggedInCommunities.isEmpty();
	}
	/**
	 * Returns the maximum video bit rate set by policy.
	 *
	 * @return the maximum video bit rate
	 */
	public static int getMaxVideoBitRate() {
		return _maxVideoBitRate;
	}

	/**
	 * Return the users ID for the specified community.
	 *
	 * @param communityId
	 *            The id of the community of interest
	 * @return The users ID for the specified communityId
	 */
	public static String getMyUserID(String communityId) {
		String ret = null;
		// A null or unknown community gives null.
		if (communityId == null) {
			return ret;
		}
		if (CommunityUtil.getCommunity(communityId) == null) {
			return ret;
		}
		ret = CommunityUtil.getCommunity(communityId).getUserId();
		return ret;
	}

	/**
	 * Checks if multipoint call policy is enabled. Multipoint calls occur when
	 * more than two parties are speaking.
	 *
	 * @param communityId
	 * @return true if the policy is allowed and false it it is not.
	 */
	public static boolean isAllowMultipointCalls(String communityId) {
		// For a null ID, this returns true if the assertion returns, which means multipoint calls
		// are allowed.
		if (!assertThat(communityId != null)) {
			return true;
		}
		return !_disableMultipointCallPolicyCommunities.contains(communityId);
	}

	/**
	 * Tests if preferred number changes are disabled, in which case no community
	 * for which telephony is available can allow changes.
	 *
	 * @return true if policy on all communities allow them, false otherwise
	 */
	public static boolean isAllowPreferredNumberChanges() {
		if (_disablePreferredNumberChanges) {
			return false;
		}
		// Changes are blocked only when a community that disables them also has telephony. For
		// example, if A disables changes and only B has a provider, the result is true.
		if (!_disablePreferredNumberChangePolicyCommunities.isEmpty()
				&& !_telephonyServiceProvidersByCommunity.isEmpty()) {
			for (String communityId : _disablePreferredNumberChangePolicyCommunities) {
				if (_telephonyServiceProvidersByCommunity
						.containsKey(communityId)) {
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * Tests if preferred number changes are disabled for a community.
	 *
	 * @param communityId
	 * @return true if the policy is allowed and false it it is not.
	 */
	public static boolean isAllowPreferredNumberChanges(String communityId) {
		// Disabling changes in one community prevents changes in all
		return isAllowPreferredNumberChanges();
	}

	/**
	 * Sets the value of disable preferred number changes
	 *
	 * @param value
	 *            true if the changes are to be restricted
	 */
	public static void setDisableAllowPreferredNumberChanges(boolean value) {
		synchronized (_telephonyServiceLock) {
			_disablePreferredNumberChanges = value;
		}
	}

	/**
	 * Tests if voice chat is allowed in the given community.
	 *
	 * @param communityId
	 * @return true if service available and allowed in policy, else false.
	 */
	public static boolean isAllowVoiceChat(String communityId) {
		boolean ret =
				_softphoneServiceCommunities.contains(communityId) && _voicePolicyCommunities.contains(communityId);
		if (!ret && logger.isLoggable(Level.FINEST)) {
			logger.finest("Voice chat not allowed for community " + communityId + ": is softphone service community=" + _softphoneServiceCommunities.contains(communityId) + ", is voice community=" + _voicePolicyCommunities.contains(communityId));
		}
		return ret;
	}

	/**
	 * Checks if voice chat is allowed, i.e. allowed by policy and service is
	 * available, in at least one community.
	 *
	 * @return true if allowed in at least one community, else false.
	 */
	public static boolean isAllowVoiceChat() {
		// True when at least one community is in both sets; two empty sets give false.
		boolean ret =
				!Collections.disjoint(_voicePolicyCommunities, _softphoneServiceCommunities);
		if (!ret && logger.isLoggable(Level.FINEST)) {
			logger.finest("Voice chat not allowed: _voicePolicyCommunities (size = " + _voicePolicyCommunities.size() + ") and " + "_softphoneServiceCommunities (size = " + _softphoneServiceCommunities.size() + ") have no communities in commmon");
		}
		return ret;
	}
	/**
	 * Checks if SUT audio is available.
	 *
	 * @return boolean
	 */
	public static boolean isSUTAudioAvailable() {
		if (isSUTEnabled()) {
			EndpointDescriptor sut =
					EndpointManager.getSUTComputerEndpoint();
			if (sut != null) {
				return sut.isAvailable();
			}
		}
		return false;
	}

	/**
	 * Checks if telephony is allowed on at least one community.
	 *
	 * @return true if telephony is allowed, else false
	 */
	public static boolean isAllowTelephony() {
		return _telephonyAllowed;
	}

	/**
	 * Telephony for a community needs telephony allowed overall plus a provider there. With SUT
	 * enabled, that provider must be SUT or SUT Lite. Otherwise it must be SUT Lite, or a provider
	 * combined with third-party policy.
	 */
	public static boolean isAllowTelephony(String communityId) {
		if (!assertThat(communityId != null)) {
			return false;
		}
		// Telephony can only be allowed if allowed overall
		if (!_telephonyAllowed) {
			return false;
		}
		// Telephony is enabled, see if needed for this community
		if (_telephonyServiceProvidersByCommunity.containsKey(communityId)) {
			if (PlatformUtil.isSutEnabled()) {
				// SUT or SUT Lite available, telephony allowed in this community
				if (_sutServiceCommunities.contains(communityId)
						|| _sipTrunkingServiceCommunities.contains(communityId)) {
					return true;
				}
			} else {
				// See if SUT Lite is enabled
				if (_sipTrunkingServiceCommunities.contains(communityId)) {
					return true;
				}
				// See if another provider reported availability with corresponding
				// policy
				if (_telephonyPolicyCommunities.contains(communityId)
						&& _telephonyServiceProvidersByCommunity
								.containsKey(communityId)) {
					return true;
				}
			}
		}
		// Telephony not allowed
		return false;
	}

	/**
	 * Returns true if at least one community has allow 3rd party server policy
	 * enabled.
	 *
	 * @return true if allowed else false
	 */
	public static boolean isAllowThirdPartyProvider() {
		return !_telephonyPolicyCommunities.isEmpty();
	}

	/**
	 * Returns true if 3rd party server policy is enabled for the specified
	 * community.
	 *
	 * @param communityId
	 * @return true if allow 3rd party server policy is enabled for the specified
	 *         community, otherwise return false.
	 */
	public static boolean isAllowThirdPartyProvider(String communityId) {
		return _telephonyPolicyCommunities.contains(communityId);
	}

	/**
	 * Checks if video chat is allowed, i.e. allowed by policy and available, in
	 * the given community.
	 *
	 * @param communityId
	 * @return true if allowed in the given community, else false.
	 */
	public static boolean isAllowVideoChat(String communityId) {
		// Video in a community requires voice in that community, video policy, and an audio/video
		// service there.
		boolean ret =
				OSUtils.platformSupportsVideo() && isAllowVoiceChat(communityId)
						&& TelephonyUtil.isVideoSupported()
						&& _videoPolicyCommunities.contains(communityId)
						&& _avServiceCommunities.contains(communityId);
		if (!ret && logger.isLoggable(Level.FINEST)) {
			logger.finest("Video chat not allowed for community " + communityId + ": platform supports video=" + OSUtils.platformSupportsVideo() + ", video supported=" + TelephonyUtil.isVideoSupported() + ", is video community=" + _videoPolicyCommunities.contains(communityId) + ", is A/V community=" + _avServiceCommunities.contains(communityId));
		}
		return ret;
	}

	/**
	 * Checks if video chat is allowed, i.e. allowed by policy and available, in
	 * at least one community.
	 *
	 * @return true if allowed in at least one community, else false.
	 */
	public static boolean isAllowVideoChat() {
		// The global check does not consult the audio/video service set; it needs voice somewhere
		// plus any community with video policy.
		boolean ret =
				OSUtils.platformSupportsVideo() && isAllowVoiceChat()
						&& TelephonyUtil.isVideoSupported()
						&& !_videoPolicyCommunities.isEmpty();
		if (!ret && logger.isLoggable(Level.FINEST)) {
			logger.finest("Video chat not allowed: platform supports video=" + OSUtils.platformSupportsVideo() + ", video supported=" + TelephonyUtil.isVideoSupported() + ", number of video communities=" + _videoPolicyCommunities.size());
		}
		return ret;
	}

	/**
	 * Checks if SUT for real-time communications is available.
	 *
	 * @return boolean
	 */
	public static boolean isSUTServiceAvailable() {
		return !_sutServiceCommunities.isEmpty();
	}

	/**
	 * Checks if SUT video is available.
	 *
	 * @return boolean
	 */
	public static boolean isSUTVideoAvailable() {
		if (isSUTEnabled() && OSUtils.platformSupportsVideo()) {
			EndpointDescriptor sut =
					EndpointManager.getSUTComputerEndpoint();
			if (sut != null) {
				if (sut.isAvailable() && !_videoPolicyCommunities.isEmpty()) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	/**
	 * Checks if SUT video is available for a given community.
	 *
	 * @param communityId
	 *            Tne community to check.
	 * @return boolean
	 */
	public static boolean isSUTVideoAvailable(String communityId) {
		if (isSUTVideoAvailable()) {
			if (_videoPolicyCommunities.contains(communityId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests whether a telephony service is available on at least one
	 * community.
	 *
	 * @return true if available on at least one community, else false
	 */
	public static boolean isTelephonyServiceAvailable() {
		return !_telephonyServiceProvidersByCommunity.isEmpty();
	}

	/**
	 * Tests whether a telephony service is available in the given community.
	 *
	 * @param communityId
	 * @return true if service available, else false
	 */
	public static boolean isTelephonyServiceAvailable(String communityId) {
		if (!assertThat(communityId != null)) {
			return false;
		}
		return _telephonyServiceProvidersByCommunity.containsKey(communityId);
	}

	/**
	 * Determines whether the video view menu should be disabled, i.e. policy
	 * allows only active video stream switching.
	 *
	 * @return true if the menu should be disabled, else false.
	 */
	public static boolean disableVideoViewMenu() {
		return _onlyActiveSwitching;
	}

	/**
	 * Indicates availability of the specified telephony service provider on the
	 * given community.
	 *
	 * @param providerId
	 *            the provider ID
	 * @param communityId
	 *            the community id on which the service has become available
	 */
	public static void telephonyServiceAvailable(String providerId,
			String communityId) {
		if (!assertThat(providerId != null && communityId != null)) {
			return;
		}
		synchronized (_telephonyServiceLock) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("telephonyServiceAvailable called for provider "
						+ providerId + " on community " + communityId);
			}
			boolean isLite = false;
			Set<String> serviceProviders =
					_telephonyServiceProvidersByCommunity.get(communityId);
			// Get-or-create: the set holds provider IDs for the community, and re-adding the same
			// provider is a no-op on the set.
			if (serviceProviders == null) {
				serviceProviders = new HashSet<String>(4);
			}
			serviceProviders.add(providerId);
			_telephonyServiceProvidersByCommunity.put(communityId, serviceProviders);
			// These two provider IDs also mark the community as SUT or SUT Lite, which
			// isAllowTelephony and the first-community choice depend on.
			if ("com.ibm.collaboration.realtime.telephony.sti.service".equals(providerId)) {
				_sutServiceCommunities.add(communityId);
			} else if ("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(providerId)) {
				_sipTrunkingServiceCommunities.add(communityId);
				isLite = true;
			}
			EndpointManager.loadSettingsIfNeeded();
			enableTelephony(communityId);
			// If any telephony community disables preferred number changes, user-defined endpoints
			// are removed as soon as a service arrives.
			if (!isAllowPreferredNumberChanges(communityId)) {
				EndpointManager.removeUserDefinedEndpoints();
			}
			TelephonyCoreUtil.addTelephonyServiceCommunity(communityId);
			// A SUT Lite provider does not enable the preferred number preferences; every other
			// provider does.
			if (!isLite) {
				PreferencesUtil.enablePreferredNumberPreferences();
			}
		}
	}

	/**
	 * Indicates that the specified telephony service provider is unavailable on
	 * the given community.
	 *
	 * @param providerId
	 *            the provider ID
	 * @param communityId
	 *            the community id on which the service is now unavailable
	 */
	public static void telephonyServiceUnavailable(String providerId,
			String communityId) {
		if (!assertThat(providerId != null && communityId != null)) {
			return;
		}
		synchronized (_telephonyServiceLock) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("telephonyServiceUnavailable called for provider "
						+ providerId + " on community " + communityId);
			}
			if ("com.ibm.collaboration.realtime.telephony.sti.service".equals(providerId)) {
				_sutServiceCommunities.remove(communityId);
				PreferencesUtil.disableCallRoutingPreferences();
			} else if ("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(providerId)) {
				_sipTrunkingServiceCommunities.remove(communityId);
			}
			boolean found = false;
			Set<String> serviceProviders =
					_telephonyServiceProvidersByCommunity.get(communityId);
			if (serviceProviders != null) {
				found = serviceProviders.remove(providerId);
				// When the last provider of a community goes away, the community is dropped from
				// the map and its telephony capability cleared.
				if (serviceProviders.isEmpty()) {
					disableTelephonyService(communityId);
				}
			}
			if (!found && logger.isLoggable(Level.FINE)) {
				logger.fine("Unknown provider " + providerId + " on community "
						+ communityId);
			}
			TelephonyCoreUtil.removeTelephonyServiceCommunity(communityId);
		}
	}

	/**
	 * Disables the SIP trunking (a.k.a. SUT Lite or TRT) policy for the given
	 * community; SUT Lite is disabled once no community allows it.
	 *
	 * @param communityId
	 */
	private static void disableSipTrunking(String communityId) {
		synchronized (_telephonyServiceLock) {
			_sipTrunkingPolicyCommunities.remove(communityId);
			if (_sipTrunkingPolicyCommunities.isEmpty()) {
				TelephonyCoreUtil.setIsSutLiteEnabled(false);
			}
		}
	}

	/**
	 * Disables telephony capabilities and UI for a single community, provided
	 * telephony is currently available on that community.
	 *
	 * @param communityId
	 */
	private static void disableTelephony(String communityId) {
		synchronized (_telephonyServiceLock) {
			// Only a community with a telephony service is recalculated. After the update, it may
			// still be allowed through SUT or SUT Lite, in which case the capability stays
			// registered.
			if (isTelephonyServiceAvailable(communityId)) {
				/*
				 * Update availability from all known services and policies.
				 */
				updateTelephonyAvailability();
				if (!isAllowTelephony(communityId)) {
					// Telephony is no longer allowed, so clear the capability on
					// the community
					unregisterCapability("telephony",
							communityId);
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("disableTelephony: Disabling telephony for community "
								+ communityId);
					}
				} else if (logger.isLoggable(Level.FINE)) {
					/*
					 * Telephony is still allowed on this community, e.g. via SUT or
					 * SUT Lite.
					 */
					logger.fine("disableTelephony: SUT or SUT Lite enabled, ignoring telephony policy for community "
							+ communityId);
				}
			} else if (logger.isLoggable(Level.FINE)) {
				logger.fine("disableTelephony: Telephony already disabled for community "
						+ communityId);
			}
		}
	}

	/**
	 * Clears telephony service availability for the given community and
	 * updates the overall telephony availability.
	 *
	 * @param communityId
	 */
	private static void disableTelephonyService(String communityId) {
		if (!assertThat(communityId != null)) {
			return;
		}
		synchronized (_telephonyServiceLock) {
			Set<String> services =
					_telephonyServiceProvidersByCommunity.remove(communityId);
			if (services != null) {
				unregisterCapability("telephony", communityId);
				TelephonyCoreUtil.removeTelephonyServiceCommunity(communityId);
				updateTelephonyAvailability();
			}
		}
	}

	/**
	 * Disables voice capabilities and UI for the given community.
	 *
	 * @param communityId
	 */
	private static void disableVoice(String communityId) {
		synchronized (_avServiceLock) {
			_voicePolicyCommunities.remove(communityId);
			disableVoiceService(communityId);
		}
	}

	/**
	 * Disables voice service registrations for the given community. This is
	 * separated from disableVoice(), which also changes policy, to allow
	 * disabling voice on a community whose policy allows it.
	 *
	 * @param communityId
	 */
	private static void disableVoiceService(String communityId) {
		// Teardown runs only when the capability is still registered, so repeated calls do not
		// repeat UI changes.
		if (isCapabilityRegistered("voiceChat", communityId)) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Disabling voice for community " + communityId);
			}
			unregisterCapability("voiceChat", communityId);
			// Preferences and UI are turned off only when no community allows voice any more.
			if (!isAllowVoiceChat()) {
				PreferencesUtil.disableVoicePreferences();
				updateSoftphoneUi();
				removeChatWindowActivity("AllowVoiceChat");
			}
		}
	}

	/**
	 * Disables video capabilities and UI for the given community.
	 *
	 * @param communityId
	 */
	private static void disableVideo(String communityId) {
		synchronized (_avServiceLock) {
			_videoPolicyCommunities.remove(communityId);
			disableVideoService(communityId);
		}
	}

	/**
	 * Disables video service registrations for the given community. This is
	 * separated from disableVideo(), which also changes policy, to allow
	 * disabling video on a community whose policy allows it.
	 *
	 * @param communityId
	 */
	private static void disableVideoService(String communityId) {
		if (isCapabilityRegistered(CAPABILITY_VIDEO_CHAT, communityId)) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Disabling video for community " + communityId);
			}
			unregisterCapability(CAPABILITY_VIDEO_CHAT, communityId);
			// Video preferences are turned off only when no community allows video any more.
			if (!isAllowVideoChat()) {
				PreferencesUtil.disableVideoPreferences();
				updateSoftphoneUi();
			}
		}
	}

	/**
	 * Enables the SIP trunking (a.k.a. SUT Lite or TRT) policy for the given
	 * community, which enables SUT Lite.
	 *
	 * @param communityId
	 */
	private static void enableSipTrunking(String communityId) {
		synchronized (_telephonyServiceLock) {
			_sipTrunkingPolicyCommunities.add(communityId);
			TelephonyCoreUtil.setIsSutLiteEnabled(true);
		}
	}

	/**
	 * Enables telephony capabilities and UI on a specified community, provided
	 * it is not already available and is allowed across all communities on
	 * which it is available.
	 *
	 * @param communityId
	 */
	private static void enableTelephony(String communityId) {
		synchronized (_telephonyServiceLock) {
			// Availability is recomputed and the capability registered only when it is not yet
			// registered on the community. This keeps it from being registered twice.
			if (!isCapabilityRegistered("telephony", communityId)) {
				updateTelephonyAvailability();
				if (isAllowTelephony(communityId)) {
					registerCapability("telephony",
							communityId);
						if (logger.isLoggable(Level.FINE)) {
						logger.fine("enableTelephony: Enabling telephony for community "
								+ communityId);
					}
				} else if (logger.isLoggable(Level.FINE)) {
					logger.fine("enableTelephony: No telephony service available for community "
							+ communityId);
				}
			} else {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("enableTelephony: Telephony already enabled for community "
							+ communityId);
				}
				updateTelephonyAvailability();
			}
		}
	}

	/**
	 * Enables voice capabilities and UI on a specified community, provided it is
	 * not already available and is allowed on that specific community.
	 *
	 * @param communityId
	 */
	private static void enableVoice(String communityId) {
		synchronized (_avServiceLock) {
			// The policy is recorded even when the service is missing, so later service
			// availability can enable voice.
			_voicePolicyCommunities.add(communityId);
			if (isAllowVoiceChat(communityId)) {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Enabling voice for community " + communityId);
				}
				registerCapability("voiceChat", communityId);
				TelephonyCallHandler.startListening();
				PreferencesUtil.enableVoicePreferences();
				updateSoftphoneUi();
				addChatWindowActivity("AllowVoiceChat");
			} else if (logger.isLoggable(Level.FINE)) {
				logger.fine("Not enabling voice for community [" + communityId
						+ "] voice chat not allowed.");
			}
		}
	}

	/**
	 * Enables video capabilities and UI on a specified community, provided it is
	 * not already available and is allowed on that specific community.
	 *
	 * @param communityId
	 */
	private static void enableVideo(String communityId) {
		synchronized (_avServiceLock) {
			// The policy is recorded even when video is not yet allowed, so
			// audioVideoServiceAvailable can enable it later.
			_videoPolicyCommunities.add(communityId);
			if (isAllowVideoChat(communityId)) {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Enabling video for community " + communityId);
				}
				registerCapability(CAPABILITY_VIDEO_CHAT, communityId);
				TelephonyCallHandler.startListening();
				PreferencesUtil.enableVideoPreferences();
				updateSoftphoneUi();
			} else if (logger.isLoggable(Level.FINE)) {
				logger.fine("Not enabling video for community [" + communityId
						+ "] video chat not allowed.");
			}
		}
	}

	/**
	 * Determines whether the given community is the default community.
	 *
	 * @param communityId
	 * 		the community to check, may be null
	 * @return true if the specified community is the default, otherwise false
	 */
	private boolean isDefaultCommunity(String communityId) {
		if (communityId != null) {
			if (CommunityUtil.isDefaultCommunity(communityId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Refreshes the telephony icons.
	 *
	 */
	private static void refreshTelephonyIcons() {
		// Icon refresh touches SWT widgets, so it is posted to the UI thread. Callers holding
		// service locks therefore do not block on it.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// Each toolbar instance may not exist yet, so only existing ones are refreshed.
				if (TelephonyActionDelegate.getInstance() != null) {
					((TelephonyPersonAction) TelephonyActionDelegate.getInstance().getChatAction())
							.refreshStatus();
				}
				if (CallViewActionDelegate.getToolBarInstance() != null) {
					CallViewActionDelegate.getToolBarInstance().refreshStatus();
				}
				if (CallComputerViewActionDelegate.getToolBarInstance() != null) {
					CallComputerViewActionDelegate.getToolBarInstance().refreshStatus();
				}
				if (VideoViewActionDelegate.getToolBarInstance() != null) {
					VideoViewActionDelegate.getToolBarInstance().refreshStatus();
				}
				if (TelephonyBuddyListDelegate.getToolBarInstance() != null) {
					TelephonyBuddyListDelegate.getToolBarInstance().refreshStatus();
				}
				if (PreferredDevicesAction.getToolBarInstance() != null) {
					PreferredDevicesAction.getToolBarInstance().refreshStatus();
				}
				// Update all open chat windows
				ImChatPlugin.getDefault().updateChatWindowToolBars(
						null, false);
			}
		});
	}
	/**
	 * Checks if a given capability is registered on the specified community.
	 *
	 * @param capabilityId
	 *            The capability to check.
	 * @param communityId
	 *            The community to check.
	 * @return True if the capability is registered.
	 */
	private static boolean isCapabilityRegistered(String capabilityId,
			String communityId) {
		return CapabilityUtil.getCapabilityService().isCapabilitySupported(capabilityId, communityId);
	}

	/**
	 * Registers new capability for a particular community.
	 *
	 * @param capabilityId
	 *            The capability to enable.
	 * @param communityId
	 *            The community to register it on.
	 */
	private static void registerCapability(String capabilityId,
			String communityId) {
		CapabilityUtil.registerCapability(capabilityId, "true", TelephonyUIPlugin
				.getDefault().getId(), communityId);
	}

	/**
	 * Unregisters capability for the specified community.
	 *
	 * @param capabilityId
	 * @param communityId
	 */
	private static void unregisterCapability(String capabilityId,
			String communityId) {
			CapabilityUtil.unregisterCapability(capabilityId, communityId);
	}

	/**
	 * Register/unregister the softphone service provider, return true if
	 * availability changed, otherwise false.
	 *
	 * @param providerId
	 * @param communityId
	 * @param available
	 * @return true if availability changed, otherwise false
	 */
	private static boolean updateSoftphoneAvailability(String providerId,
			String communityId,
			boolean available) {
		return EndpointManager.handleSoftphoneServiceAvailability(
				providerId, communityId, available);
	}

	/**
	 * Refresh existing UI that depends on softphone services.
	 *
	 */
	private static void updateSoftphoneUi() {
		// The icon refresh, device control and media quality update run under the audio/video
		// lock, so they see a consistent set of service communities.
		synchronized (_avServiceLock) {
			// Trigger update of the various control icons
			refreshTelephonyIcons();
			// Trigger update of the preferred device control drop list
			TelephonyUtil.updatePreferredDeviceControl();
			// Update the media quality service provider
			updateMediaQualityServiceProvider();
		}
	}

	/**
	 * Update the telephony allowed flag according to current settings and
	 * return the result, also in the process refreshing the icons.
	 *
	 * @return true if telephony is allowed, otherwise false
	 */
	private static boolean updateTelephonyAvailability() {
		// Lock to make any management of state combining previous changes and
		// this UI update effectively atomic
		synchronized (_telephonyServiceLock) {
			// Telephony is ready when any provider is known and the platform rule holds. With SUT
			// enabled, a SUT or SUT Lite community is enough. Otherwise SUT Lite, or a third-party
			// policy community that also has a provider, is needed. For example, a policy on
			// community A with a provider only on B gives false.
			boolean ready = false;
			// Telephony is ready if a telephony service is available and allowed
			// on at least one community
			if (!_telephonyServiceProvidersByCommunity.isEmpty()) {
				if (PlatformUtil.isSutEnabled()) {
					ready =
							!_sutServiceCommunities.isEmpty()
									|| !_sipTrunkingServiceCommunities.isEmpty();
				} else {
					if (!_sipTrunkingServiceCommunities.isEmpty()) {
						ready = true;
					} else if (!_telephonyPolicyCommunities.isEmpty()) {
						for (String communityId : _telephonyPolicyCommunities) {
							if (_telephonyServiceProvidersByCommunity
									.containsKey(communityId)) {
								ready = true;
								break;
							}
						}
					}
				}
			}
			// Update telephony state and UI as needed
			if (ready) {
				// The allowed branch runs on every call while ready, not only on a transition, so
				// enabling telephony calls and preferences must tolerate repetition.
				_telephonyAllowed = true;
				TelephonyCallHandler.enableTelephony();
				PreferencesUtil.enableTelephonyPreferences();
				 com.ibm.collaboration.realtime.imhub.CommunityAdapter.setAllowTelephony(true);
				updateSoftphoneUi();
				EndpointManager.updatePreferredEndpoint();
				addChatWindowActivity("AllowTelephony");
			} else if (_telephonyAllowed) {
				_telephonyAllowed = false;
				PreferencesUtil.disableTelephonyPreferences();
				com.ibm.collaboration.realtime.imhub.CommunityAdapter.setAllowTelephony(false);
				updateSoftphoneUi();
				EndpointManager.validatePreferredEndpoint();
				removeChatWindowActivity("AllowTelephony");
			}
			refreshTelephonyIcons();
			TelephonyUtil.updatePreferredDeviceControl();
		}
		// The flag is read after the lock is released, so a concurrent update may already have
		// changed it by the time it is returned.
		return _telephonyAllowed;
	}

	/**
	 * Applies each known cached policy for the community, then replays and clears the queued live
	 * events. Missing cached policies are skipped.
	 */
	protected void processCachedPolicies(String communityId) {
		PolicyCache policyCache = PolicyCache.getInstance();
		if (policyCache != null) {
			logger.logp(Level.FINEST, CNAME,
                    "processCachedPolicies", "processing cached policies");
			processCachedPolicy(communityId, policyCache.getPolicy(communityId, "av.avCapAvailableThroughSMS"));
			processCachedPolicy(communityId, policyCache.getPolicy(communityId, "av.allowAccessToTPartyFromCListAndIM"));
			processCachedPolicy(communityId, policyCache.getPolicy(communityId, "im.2017"));
			processCachedPolicy(communityId, policyCache.getPolicy(communityId, "im.2018"));
			processCachedPolicy(communityId, policyCache.getPolicy(communityId, "im.2016"));
			processCachedPolicy(communityId, policyCache.getPolicy(communityId, "av.allowChangesToPrefNumbers"));
			processCachedPolicy(communityId, policyCache.getPolicy(communityId, "BrandingInfo"));
			processCachedPolicy(communityId, policyCache.getPolicy(communityId, "IntegratedClientFullAccess"));
			processCachedPolicy(communityId, policyCache.getPolicy(communityId, "av.noOfSwitchedVideoStreams"));
			processCachedPolicy(communityId, policyCache.getPolicy(communityId, "av.allowSIPTrunking"));
			processCachedPolicy(communityId, policyCache.getPolicy(communityId, "av.allowMultipointCalls"));
			refreshTelephonyIcons();
		}
		// Queued policy events are replayed only after the cached policies, so a live change that
		// arrived during login overrides the cached value and not the reverse. Holding the queue
		// lock for the whole replay makes new events in MessageEventMgr wait. Once
		// queuePolicyEvents is cleared, they are handled directly in arrival order.
		synchronized (policyEventQueue) {
			logger.logp(Level.FINEST, CNAME,
                "processCachedPolicies", "processing queued policies");
			Enumeration<MessageEvent> enumEvents = policyEventQueue.elements();
			while (enumEvents.hasMoreElements()) {
				MessageEvent event = enumEvents.nextElement();
				handlePolicyChanged(event);
				refreshTelephonyIcons();
			}
			policyEventQueue.clear();
			queuePolicyEvents = false;
		}
	}

	protected void processCachedPolicy(String communityId, Policy policy) {
		if (policy != null) {
			logger.logp(Level.FINEST, CNAME,
                    "processCachedPolicy", "processing cached policy " + policy.getAttrId());
			MessageEvent me = new MessageEvent(MessageEventConstants.PolicyChanged);
			me.setProperty("policyKey", policy.getAttrId());
			me.setProperty("policyValue", policy.getAttrValue());
			// The cached policy is wrapped as a PolicyChanged event so that cached and live
			// policies take one code path.
			me.setProperty("policyType", new Byte(policy.getAttrType()));
			me.setProperty("connectionUID", communityId);
			handlePolicyChanged(me);
		}
	}

	/**
	 * Receives PolicyChanged and ResetUser events; the return value reports whether the event was
	 * consumed.
	 */
	private class MessageEventMgr extends MessageEventAdapter {
        /*
         * (non-Javadoc)
         *
         * @see com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter#
         * handleMessageEvent(com.ibm.collaboration.realtime.magiccarpet.
         * MessageEvent)
         */
        @Override
        public boolean handleMessageEvent(MessageEvent messageEvent) {
            boolean result = false;
            if (messageEvent
                    .matches(MessageEventConstants.PolicyChanged)) {
                synchronized (policyEventQueue) {
                    // While cached policies are still being processed, events are queued. Applying
                    // them here would let an older cached value overwrite a newer change.
                    if (queuePolicyEvents) {
                        // We have not received all policies yet
                        // queue up the policy changes
                        policyEventQueue.add(messageEvent);
                    } else {
                        // We received all policies. handle the policy
                        // change
                        // event all the time. No need to queue up
                        handlePolicyChanged(messageEvent);
                    }
                    result = true;
                }
            } else if (messageEvent
                    .matches(MessageEventConstants.ResetUser)) {
                // A reset drops every queued policy event and ends queuing, so later policy
                // changes are applied at once.
                synchronized (policyEventQueue) {
                    queuePolicyEvents = false;
                    policyEventQueue.clear();
                }
                handleResetUser();
                result = true;
            }
            return result;
        }
    }

	/**
	 * Dispatches on the policy key; unknown keys are ignored. The connection UID identifies the
	 * community the policy applies to.
	 */
	private void handlePolicyChanged(MessageEvent messageEvent) {
		String policyKey = (String)messageEvent.getProperty("policyKey");
		Object policyValue = messageEvent.getProperty("policyValue");
		String connectionUid = (String)messageEvent.getProperty("connectionUID");
		if (logger.isLoggable(Level.FINE)) {
			Object[] msgArgs =
					new Object[] { policyKey, policyValue, connectionUid };
			logger.logp(
					Level.FINE,
					CNAME,
					"handlePolicyChanged", //$NON-NLS-1$
					NLS.bind(LogMessages.policy_received, msgArgs));
		}
		if (policyKey.equals("av.avCapAvailableThroughSMS")) {
			logger.logp(Level.FINEST, CNAME, "handlePolicyChanged",
                    "voice chat service is registered, checking policies");
			// The default is always overwritten by the policy value. A String value is parsed,
			// e.g. "2" becomes AUDIO_AND_VIDEO, and a non-numeric string throws
			// NumberFormatException. Any value other than 0, 1 or 2 matches no case and changes
			// nothing, but the endpoint validation below still runs.
			int allowAv = AUDIO_ONLY;
			if (policyValue instanceof String) {
				allowAv = Integer.parseInt((String)policyValue);
			} else {
				allowAv = (Integer)policyValue;
			}
			// Each case updates the voice and video policy sets through enable/disable, so the
			// sets always track the last policy received for the community.
			switch (allowAv) {
				case AUDIO_ONLY:
				{
					if (TelephonyUtil.isAudioSupported()) {
						logger.logp(Level.FINE, CNAME, "handlePolicyChanged",
                                "ALLOW_AV_IM_MEETINGS, enabling voice");
						enableVoice(connectionUid);
					} else {
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CNAME, "handlePolicyChanged",
							NLS.bind(LogMessages.serviceNotRegistered, "VoiceChatServiceProvider"));
						}
						disableVoice(connectionUid);
					}
					// Audio-only policy always clears video for the community, even if video was
					// enabled by an earlier AUDIO_AND_VIDEO policy.
					disableVideo(connectionUid);
				}
					break;
				case AUDIO_AND_VIDEO:
				{
					if (TelephonyUtil.isAudioSupported()) {
						enableVoice(connectionUid);
					} else {
						disableVoice(connectionUid);
					}
					if (TelephonyUtil.isVideoSupported()) {
						enableVideo(connectionUid);
					} else {
						disableVideo(connectionUid);
					}
					if (logger.isLoggable(Level.FINE)) {
						if (TelephonyUtil.isAudioSupported()
								&& TelephonyUtil.isVideoSupported()) {
							logger.logp(Level.FINE, CNAME, "handlePolicyChanged",
                                    "ALLOW_AV_IM_MEETINGS, enabling voice and video");
						} else if (TelephonyUtil.isAudioSupported()) {
							logger.logp(Level.FINE, CNAME, "handlePolicyChanged",
							NLS.bind(LogMessages.serviceNotRegistered, "VoiceChatServiceProvider"));
						} else if(TelephonyUtil.isVideoSupported()){
							logger.logp(Level.FINE, CNAME, "handlePolicyChanged",
							NLS.bind(LogMessages.serviceNotRegistered, "VideoChatServiceProvider"));
						}
					}
				}
					break;
				case NO_AUDIO_VIDEO:
				{
					logger.logp(Level.FINE, CNAME, "handlePolicyChanged",
                            "ALLOW_AV_IM_MEETINGS, disabling voide and video");
					disableVoice(connectionUid);
					disableVideo(connectionUid);
				}
					break;
			}
			/*
			 * Ensure any required changes to the preferred endpoint(s) are made.
			 */
			EndpointManager.validatePreferredEndpoint();
			TelephonyUtil.updatePreferredDeviceControl();
		} else if (policyKey.equals("av.allowAccessToTPartyFromCListAndIM")) {
			// The Boolean policies are unboxed directly, so a null value throws
			// NullPointerException.
			if ((Boolean)policyValue) {
				_telephonyPolicyCommunities.add(connectionUid);
				enableTelephony(connectionUid);
			} else {
				_telephonyPolicyCommunities.remove(connectionUid);
				disableTelephony(connectionUid);
			}
		} else if (policyKey.equals("im.2017")) {
			Integer port =  (Integer) policyValue;
			// Port and bit rate policies are applied only from the default community. Non-default
			// values are logged and ignored.
			if (isDefaultCommunity(connectionUid)) {
				if (port != null) {
					try {
						CallManager callManager =
								TelephonyCallHandler.getCallManager();
						// Guard with capability check
						if (callManager.isCapabilitySupported("setAudioPort")) {
							callManager.setAudioPort(port.toString());
						}
					} catch (TelephonyServiceException tse) {
						// Ignore, audio port control may not be available
					}
				}
			} else if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME,
                        "handlePolicyChanged", LogMessages.ignoring_non_default_community_policy);
			}
		} else if (policyKey.equals("im.2018")) {
			Integer port =  (Integer) policyValue;
			if (isDefaultCommunity(connectionUid)) {
				if (port != null) {
					try {
						CallManager callManager =
								TelephonyCallHandler.getCallManager();
						// Guard with capability check
						if (callManager.isCapabilitySupported("setVideoPort")) {
							callManager.setVideoPort(port.toString());
						}
					} catch (TelephonyServiceException tse) {
						// Ignore, video port control may not be available
					}
				}
			} else if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME,
                        "handlePolicyChanged", LogMessages.ignoring_non_default_community_policy);
			}
		} else if (policyKey.equals("im.2016")) {
			// Only the default community's policy is applied
			Integer bitRate =   (Integer) policyValue;
			if (isDefaultCommunity(connectionUid)) {
				if (bitRate != null) {
					// A null policy value leaves the previous bit rate in place; it starts at 0.
					_maxVideoBitRate = bitRate;
				}
			} else if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME,
                        "handlePolicyChanged", LogMessages.ignoring_non_default_community_policy);
			}
		} else if (policyKey.equals("av.allowChangesToPrefNumbers")) {
			if ((Boolean)policyValue) {
				_disablePreferredNumberChangePolicyCommunities.remove(connectionUid);
			} else {
				_disablePreferredNumberChangePolicyCommunities.add(connectionUid);

				if (!isAllowPreferredNumberChanges(connectionUid)) {
					EndpointManager.removeUserDefinedEndpoints();
				}
			}
		} else if ("BrandingInfo".equals(policyKey)) {
			if (isDefaultCommunity(connectionUid)) {
				String str = (String)policyValue;
				// Only the exact value "entry" restricts preferences, and nothing here re-enables
				// them.
				if (str != null && str.equals("entry")) {
					PreferencesUtil.disablePreferencesForSametimeEntry();
				}
			} else if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME,
                        "handlePolicyChanged", LogMessages.ignoring_non_default_community_policy);
			}
		} else if ("IntegratedClientFullAccess".equals(policyKey)) {
			if (isDefaultCommunity(connectionUid)) {
				// Only an explicit false restricts preferences. A null value fails on unboxing.
				if (false == (Boolean)policyValue) {
					PreferencesUtil.disablePreferencesForSametimeEntry();
				}
			} else if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CNAME,
                        "handlePolicyChanged", LogMessages.ignoring_non_default_community_policy);
			}
		} else if (policyKey.equals("av.noOfSwitchedVideoStreams")) {
			// Single-stream policy only ever sets the flag here, so a later different value does
			// not clear it.
			if(((Integer)policyValue).equals(1)) {
				_onlyActiveSwitching = true;
			}
		} else if (policyKey.equals("av.allowSIPTrunking")) {
			if ((Boolean)policyValue) {
				enableSipTrunking(connectionUid);
			} else {
				disableSipTrunking(connectionUid);
			}
		} else if (policyKey.equals("av.allowMultipointCalls")) {
			if ((Boolean)policyValue) {
				_disableMultipointCallPolicyCommunities.remove(connectionUid);
			} else {
				_disableMultipointCallPolicyCommunities.add(connectionUid);
			}
		}
	}

	/**
	 * Returns the community for the service that provides the telephony service,
	 * typically the first logged in community with real-time telephony enabled and
	 * also aligning with the preferred device logic. May return null if no service
	 * community is available.
	 *
	 * @return the service community for the telephony service, or null if none
	 * 		such is available
	 */
	public static CommunityInternal getTelephonyCommunity() {
		String communityId = getTelephonyServiceCommunityId();
		if (communityId != null) {
			return CommunityUtil.getCommunity(communityId);
		}
		return null;
	}

	/**
	 * Returns the ID of the community for the service that provides the telephony
	 * service, typically the first logged in community with real-time telephony
	 * enabled and also aligning with the preferred device logic. May return null if
	 * no community is available.
	 *
	 * @return the ID of the telephony service community, or null if it cannot be
	 * 		otherwise determined
	 */
	public static String getTelephonyServiceCommunityId() {
		if (_telephonyServiceProvidersByCommunity.isEmpty()) {
			return null;
		}
		if (PlatformUtil.isSutEnabled()) {
			return getFirstTelephonyServiceCommunityId();
		} else {
			// With a single provider community there is nothing to choose, so the preferred
			// provider lookup is skipped.
			if (_telephonyServiceProvidersByCommunity.size() == 1) {
				// Only one community to choose from
				return getFirstTelephonyServiceCommunityId();
			}
			// Attempt to use the community of the preferred audio service provider
			String providerId = ServiceProviderUtil.getAudioServiceProviderId(null);
			if (providerId != null) {
				ServiceProvider provider = ProviderFactory.getInstance().createServiceProviderManager()
						.getProvider(providerId);
				// The preferred audio provider's community is used only if that provider supports
				// tel URIs and the community has a telephony provider. Otherwise the first
				// community is used.
				if (provider != null && provider.isTelUriSupported()) {
					String communityId = provider.getCommunityId();
					if (communityId != null && _telephonyServiceProvidersByCommunity.containsKey(communityId)) {
						return communityId;
					} else if (logger.isLoggable(Level.FINE)) {
						logger.fine("getTelephonyServiceId: Audio service provider " + providerId +
								" community " + communityId + " has no telephony service");
					}
				}
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("getTelephonyServiceId: Unable to determine telephony service community from preferred preferred audio service provider, using first available service community (if any)");
			}
			// Didn't match, fall back to first
			return getFirstTelephonyServiceCommunityId();
		}
	}

	/**
	 * Returns the ID of the first community for the specific service in use.
	 *
	 * @return the community ID of the first service-hosting community found, or null
	 * 		if none is available
	 */
	private static String getFirstTelephonyServiceCommunityId() {
		synchronized (_telephonyServiceLock) {
			if (PlatformUtil.isSutEnabled()) {
				if (!_sutServiceCommunities.isEmpty()) {
					// CopyOnWriteArraySet iterates in insertion order, so this is the earliest
					// added SUT community. Hashtable key order below is unspecified.
					return _sutServiceCommunities.iterator().next();
				} else if (!_sipTrunkingServiceCommunities.isEmpty()) {
					// Use SUT Lite instead when and only when SUT is unavailable
					return _sipTrunkingServiceCommunities.iterator().next();
				}
				// No SUT or SUT Lite communities available
				return null;
			} else {
				if (!_sipTrunkingServiceCommunities.isEmpty()) {
					// Use SUT Lite when and only when SUT is disabled
					return _sipTrunkingServiceCommunities.iterator().next();
				} else if (!_telephonyServiceProvidersByCommunity.isEmpty()) {
					// Use third-party provider when and only when SUT and SUT Lite
					// are disabled
					return _telephonyServiceProvidersByCommunity.keySet().iterator().next();
				}
				// No communities available for supported services
				return null;
			}
		}
	}

	/**
	 * Handles client logout from an individual community.
	 *
	 * @param communityId
	 */
	public static void handleCommunityLogout(String communityId) {
		synchronized (_loginLogoutLock) {
			if (_loggedInCommunities.contains(communityId)) {
				// Removing from the logged-in set first means a repeated logout for the same
				// community finds nothing and returns without repeating the teardown.
				_loggedInCommunities.remove(communityId); // Do this first

				_avServiceCommunities.remove(communityId);
				_disablePreferredNumberChangePolicyCommunities.remove(communityId);
				_sipTrunkingServiceCommunities.remove(communityId);
				_softphoneServiceCommunities.remove(communityId);
				_sutServiceCommunities.remove(communityId);
				_telephonyPolicyCommunities.remove(communityId);

				// The policy and service sets were cleared above, so these calls see the community
				// as already gone when they recompute the UI and availability.
				disableSipTrunking(communityId);
				disableTelephonyService(communityId);
				disableVideo(communityId);
				disableVoice(communityId);

				TelephonyCoreUtil.handleCommunityLogout(communityId);

				// Handle any unregister requests to the endpoint manager
				if (_telephonyServiceProvidersByCommunity.isEmpty()) {
					EndpointManager.handleCommunityLogout();
				}
				// With SUT enabled, softphone availability is withdrawn only once no SUT community
				// remains.
				if (PlatformUtil.isSutEnabled()
						&& _sutServiceCommunities.isEmpty()) {
					updateSoftphoneAvailability(
							"com.ibm.collaboration.realtime.telephony.sti.service", communityId, false);
				}
				// If last community, release listening
				if (_loggedInCommunities.isEmpty()) {
					TelephonyCallHandler.stopListening();
					TelephonyCallHandler.stopListening();
					PreferencesUtil.disableLoginDependentPreferences();
				} else {
					// Validate the preferred endpoint
					EndpointManager.validatePreferredEndpoint();
				}
				refreshTelephonyIcons();
			}
		}
	}

	/**
	 * Handle resetUser event.
	 *
	 */
	private void handleResetUser() {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CNAME,
                    "handleResetUser", LogMessages.resetUserEventReceived);
		}
		// Do a reset on the endpoint manager
		EndpointManager.handleResetUser();
	}

	/**
	 * Determines if SUT is enabled on the platform.
	 *
	 * @return boolean
	 */
	public static boolean isSUTEnabled() {
		return PlatformUtil.isSutEnabled();
	}

	/**
	 * Checks if SUT Lite service is available on the given community.
	 *
	 * @param communityId
	 * @return true if available, else false
	 */
	public static boolean isSutLiteEnabled (String communityId) {
		return  _sipTrunkingServiceCommunities.contains(communityId);
	}

	/**
	 * Checks if softphone-capable service is available on at least one community.
	 *
	 * @return boolean
	 */
	private static boolean isSoftphoneServiceAvailable() {
		return !_softphoneServiceCommunities.isEmpty();
	}

	/**
	 * Checks if an audio/video service is available on at least one community.
	 *
	 * @return boolean
	 */
	public static boolean isAudioVideoServiceAvailable() {
		return !_avServiceCommunities.isEmpty();
	}

	/**
	 * Indicates availability of the specified softphone service provider on the
	 * given community.
	 *
	 * @param communityId
	 *            the community id on which the service has become available
	 * @param providerId
	 *            the globally unique service provider ID.
	 */
	public static void softphoneServiceAvailable(String communityId,
			String providerId) {
		if (communityId != null) {
			synchronized (_avServiceLock) {
				// Update the endpoints to include the softphone endpoint, if needed
				boolean isSutLite =
						"com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(providerId);
				if (isSutLite) {
					EndpointManager.requestProviderEndpoints();
				}
				boolean softphoneAvailabilityChanged =
						updateSoftphoneAvailability(providerId, communityId, true);
				// Only SUT Lite marks the community as a softphone service and re-applies its
				// existing voice and video policy.
				if (isSutLite) {
					// Only enable the following if this is a softphone service
					_softphoneServiceCommunities.add(communityId);
					if (_voicePolicyCommunities.contains(communityId)) {
						enableVoice(communityId);
					}
					if (_videoPolicyCommunities.contains(communityId)) {
						enableVideo(communityId);
					}
				}
				if (softphoneAvailabilityChanged) {
					updateSoftphoneUi();
				}
			}
		} else if (logger.isLoggable(Level.FINE)) {
			logger.fine("softphoneServiceAvailable: null community ID, ignoring");
		}
	}

	/**
	 * Indicates unavailability of the specified softphone service provider on
	 * the given community.
	 *
	 * @param communityId
	 *            the community id on which the service has become unavailable
	 * @param providerId
	 *            the globally unique service provider ID.
	 */
	public static void softphoneServiceUnavailable(String communityId,
			String providerId) {
		if (communityId != null) {
			synchronized (_avServiceLock) {
				boolean softphoneAvailabilityChanged =
						updateSoftphoneAvailability(providerId, communityId, false);
				// Policy sets are left intact, so voice and video can come back when the service
				// returns.
				if ("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(providerId)) {
					// Only clear the following if this is a softphone service
					_softphoneServiceCommunities.remove(communityId);
					if (_voicePolicyCommunities.contains(communityId)) {
						disableVoiceService(communityId);
					}
					if (_videoPolicyCommunities.contains(communityId)) {
						disableVideoService(communityId);
					}
					// Remove the computer endpoint if no softphone service is left
					if (_softphoneServiceCommunities.isEmpty()) {
						EndpointManager
								.removeEndpoint("com.ibm.collaboration.realtime.telephony.softphone.Computer");
					}
				}
				if (softphoneAvailabilityChanged) {
					updateSoftphoneUi();
				}
			}
		} else if (logger.isLoggable(Level.FINE)) {
			logger.fine("softphoneServiceUnavailable: null community ID, ignoring");
		}
	}

	/**
	 * Indicates availability of an audio/video chat service on the given
	 * community.
	 *
	 * @param communityId
	 *            the community id on which the service has become available
	 */
	public static void audioVideoServiceAvailable(String communityId) {
		if (communityId != null) {
			synchronized (_avServiceLock) {
				_avServiceCommunities.add(communityId);
				// Policies received before the service are applied now that the service is
				// present.
				if (_voicePolicyCommunities.contains(communityId)) {
					enableVoice(communityId);
				}
				if (_videoPolicyCommunities.contains(communityId)) {
					enableVideo(communityId);
				}
			}
		} else if (logger.isLoggable(Level.FINE)) {
			logger.fine("audioVideoServiceAvailable: null community ID, ignoring");
		}
	}

	/**
	 * Indicates unavailability of an audio/video chat service on the given
	 * community.
	 *
	 * @param communityId
	 *            the community id where service has become unavailable
	 */
	public static void audioVideoServiceUnavailable(String communityId) {
		if (communityId != null) {
			synchronized (_avServiceLock) {
				_avServiceCommunities.remove(communityId);
			}
		} else if (logger.isLoggable(Level.FINE)) {
			logger.fine("audioVideoServiceUnavailable: null community ID, ignoring");
		}
	}

	/**
	 * Checks if the given service provider is present on the specified
	 * community, meaning that a service of that type may be available, subject
	 * to other possible factors such as policy and service availability.
	 *
	 * @param communityId
	 * @param serviceId
	 * @return true if present, else false.
	 */
	public static boolean isProviderOnCommunity(String communityId, String serviceId) {
		List<ServiceProvider> providers = ProviderFactory.getInstance().createServiceProviderManager()
				.getProviders(communityId);
		// Returns true on the first provider whose ID matches; an empty provider list gives false.
		for (int i = 0, size = providers.size(); i < size; i++) {
			ServiceProvider provider = providers.get(i);
			if (provider.getId().equals(serviceId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Generates list of known communities for the given service provider, with presence
	 * as the only validation method, not taking into account policy settings other than
	 * SUT or SUT Lite.
	 *
	 * @param providerId
	 * @param telephonyPolicyOnly
	 * 		true for validation of third-party policy for non-SUT telephony
	 * 		providers, false for SUT or SUT Lite
	 * @return
	 * 		list of zero or more community names
	 */
	public static List<String> getCommunitiesForProvider(String providerId, boolean telephonyPolicyOnly) {
		List<String> ret = new ArrayList<String>();
		List<ServiceProvider> providers = ProviderFactory.getInstance().createServiceProviderManager()
				.getProviders();
		for (int i = 0, size = providers.size(); i < size; i++) {
			ServiceProvider provider = providers.get(i);
			if (provider.getId().equals(providerId)) {
				String communityId = provider.getCommunityId();
				// When telephonyPolicyOnly is false, every community hosting the provider is
				// listed. A community with several instances of the provider appears once.
				if (!telephonyPolicyOnly || _telephonyPolicyCommunities.contains(communityId)) {
					if (!ret.contains(communityId)) {
						ret.add(communityId);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Generates list of known communities for the given service provider, with presence
	 * as the only validation method, not taking into account policy settings other than
	 * SUT or SUT Lite.
	 *
	 * @param providerId
	 * @return
	 * 		list of zero or more community names
	 */
	public static List<String> getCommunitiesForProvider(String providerId) {
		return getCommunitiesForProvider(providerId, false);
	}

	/**
	 * Sets chat window activity of the given type for all chat windows
	 * associated with this instance.
	 *
	 * @param capabilityName
	 */
	private static void addChatWindowActivity (String capabilityName) {
		String[] capabilities = new String[1];
		capabilities[0] = capabilityName;
		// Update all open chat windows
		ImChatPlugin.getDefault().updateChatWindowToolBars(
				capabilities, true);
	}

	/**
	 * Asserts truth of a condition and throws a runtime exception if it fails.
	 *
	 * @param condition
	 *            the condition to evaluate, if necessary
	 * @throws RuntimeException
	 */
	private static boolean assertThat(boolean condition) {
		// On failure, the exception thrower is invoked. If it returns, false is returned so
		// callers can take their fallback.
		if (!condition) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Assertion failed");
			}
			ExceptionThrower
					.throwRuntimeException(new InvalidParameterException(
							Errors.invalid_parameter));
		}
		return condition;
	}

	/**
	 * Removes chat window activity of the given type for all chat windows
	 * associated with this instance.
	 *
	 * @param capabilityName
	 */
	private static void removeChatWindowActivity(String capabilityName) {
		String[] capabilities = new String[1];
		capabilities[0] = capabilityName;
		// Update all chat windows
		ImChatPlugin.getDefault().updateChatWindowToolBars(capabilities, false);
	}
	/**
	 * Disable the need for the restart dialog to be displayed. This flag will
	 * be reset upon a full restart.
	 */
	public static void disableRestartDialog() {
		// Once set, the flag stays true for the life of the process.
		_restartDialogDisplayed = true;
	}
	/**
	 * Registers the preference listener that will perform dynamic capability
	 * updates, if supported, when preferences are changed.
	 */
	private static void registerPreferenceListener() {
		// The flag makes registration happen once per process, although every login calls this.
		if (!_isPreferenceListenerRegistered) {
			_isPreferenceListenerRegistered = true;
			IEclipsePreferences prefs = WorkbenchAdapter.getInstance().getEclipsePreferences("com.ibm.collaboration.realtime", false);
			IEclipsePreferences.IPreferenceChangeListener listener = new IEclipsePreferences.IPreferenceChangeListener() {
				/*
				 * (non-Javadoc)
				 * @see org.eclipse.core.runtime.preferences.IEclipsePreferences$IPreferenceChangeListener#preferenceChange(org.eclipse.core.runtime.preferences.IEclipsePreferences$PreferenceChangeEvent)
				 */
				public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
					// Check the new value against the original preference value for a change
					if (Preferences.PREF_PREFER_SUT_LITE.equals(event.getKey())) {
						// This preference overrides a policy; it is handled via restart.
						if (logger.isLoggable(Level.FINE)) {
							logger.fine("preferenceChange:  native=" + PlatformUtil.isSutEnabled() +
									" preference=" + event.getNewValue());
						}
					} else if (Preferences.PREF_ENABLE_IBM_MEDIA_SERVER.equals(event.getKey())) {
						if (logger.isLoggable(Level.FINE)) {
							logger.fine("preferenceChange: Audio/video enablement via preferences requires application restart");
						}
					} else if (Preferences.PREF_ALLOW_COMPUTER.equals(event.getKey())) {
						if (logger.isLoggable(Level.FINE)) {
							logger.fine("preferenceChange: Reset computer audio and preferred video capabilities on next call");
						}
						// The computer preference takes effect on the next call instead of
						// changing the call in progress.
						TelephonyCallHandler.resetComputerCommunicationMethodsOnNextCall();
					}
				}
			};
			prefs.addPreferenceChangeListener(listener);
		}
	}
	/**
	 * Generic method to validate change in preference from the original value
	 * to the new one.
	 *
	 * @param changeEvent
	 *            The event representing the change to check.
	 * @param previousValue
	 *            The previous value of the checked preference.
	 */
	static boolean isPreferenceChanged(IEclipsePreferences.PreferenceChangeEvent changeEvent, boolean previousValue) {
		boolean changed = false;
		String value = (String)changeEvent.getNewValue();
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(NLS.bind(LogMessages.preferenceChangeReceived,changeEvent.getKey(), value));
		}
		// Compare the new value to the previous value.
		if (("true".equalsIgnoreCase(value) && !previousValue) // NOTRANS
				|| ("false".equalsIgnoreCase(value) && previousValue)) {
			changed = true;
		}
		return changed;
	}

	private static MediaQualityServiceProvider getMediaQualityServiceProvider() {

		// The lookup runs once. Even a failed lookup marks it checked, so a missing provider is
		// not retried and null is returned from then on.
		if (!_checkedForMediaQualityServiceProvider) {
			boolean enableMediaQualityServiceProvider = Preferences.enableMediaQualityServiceProvider();
			if(logger.isLoggable(Level.FINE)) {
				logger.fine("enableMediaQualityServiceProvider="+enableMediaQualityServiceProvider);
			}

			if (!enableMediaQualityServiceProvider) {
				_checkedForMediaQualityServiceProvider = true;
			} else {
				try {
					_mediaQualityServiceProvider = (MediaQualityServiceProvider)ServiceHub.getService(MediaQualityServiceProvider.SERVICE_TYPE);
					if(logger.isLoggable(Level.FINE)) {
						logger.fine("MediaQualityServiceProvider="+_mediaQualityServiceProvider);
					}
				} catch (ServiceException e) {
					logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
				} finally {
					_checkedForMediaQualityServiceProvider = true;
				}
			}
		}

		return _mediaQualityServiceProvider;
	}

	/**
	 * Returns true only when the provider was actually started or stopped by this call.
	 */
	private static boolean updateMediaQualityServiceProvider() {
		boolean result = false;
		synchronized (_mediaQualityServiceLock) {

			// get softphone service availability
			final boolean isAudioVideoServiceAvailable = isAllowVoiceChat() || isAllowVideoChat() ||isSoftphoneServiceAvailable() || isSUTAudioAvailable() || isSUTVideoAvailable();

			// Start or stop runs only when availability differs from the recorded state. The state
			// is updated only after start/stop succeeds, so a failure is retried on the next UI
			// update.
			if (isAudioVideoServiceAvailable != _isMediaQualityServiceProviderStarted) {

				MediaQualityServiceProvider mediaQualityServiceProvider = getMediaQualityServiceProvider();
				if (mediaQualityServiceProvider != null) {

					if(logger.isLoggable(Level.FINE)) {
						logger.fine((isAudioVideoServiceAvailable ? "Starting " : "Stopping ") + _mediaQualityServiceProvider.getClass().getName());
					}

					try {

						if (isAudioVideoServiceAvailable) {
							mediaQualityServiceProvider.start();
						} else {
							mediaQualityServiceProvider.stop();
						}
						_isMediaQualityServiceProviderStarted = isAudioVideoServiceAvailable;
						result = true;
					} catch (Exception e) {
						logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
					}
				}

			} else {
				if(logger.isLoggable(Level.FINER)) {
					if (!isAudioVideoServiceAvailable) {
						logger.finer("No media quality service provider required because softphone is unavailable");
					}
				}
			}
		}

		return result;
	}

}

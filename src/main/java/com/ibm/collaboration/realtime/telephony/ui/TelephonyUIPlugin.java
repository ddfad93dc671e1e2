/*
 * Acts as the telephony UI bundle's activator and singleton. The constructor publishes the
 * instance that getDefault returns; start records the bundle context, picks ALSA mode and
 * registers for shutdown; stop clears the singleton and closes the theme tracker. initialize reads
 * audio, ring, camera, alert, bitrate and number-format settings from preferences and pushes them
 * into the audio/video device controller, skipping input and output devices when that controller
 * reports the PulseAudio feature. Toolbar, tray, menu, floor-control, participant-display and
 * call-info contributions come from the extension registry, most of them loaded lazily and cached
 * in fields. Incoming rings are tracked per call ID, so the device ring stops only when the last
 * ringing call is stopped.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.core.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.device.AudioVideoDeviceController;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.number.TelephoneNumberService;
import com.ibm.collaboration.realtime.telephony.ui.extension.CallAction;
import com.ibm.collaboration.realtime.telephony.ui.extension.CallActionDescriptor;
import com.ibm.collaboration.realtime.telephony.ui.extension.CallInfoAddOn;
import com.ibm.collaboration.realtime.telephony.ui.extension.ICallActionControl;
import com.ibm.collaboration.realtime.telephony.ui.extension.ParticipantDisplayInformationElement;
import com.ibm.collaboration.realtime.telephony.ui.extension.TrayCallActionDescriptor;
import com.ibm.collaboration.realtime.telephony.ui.menu.extension.CallMenuAction;
import com.ibm.collaboration.realtime.telephony.ui.menu.extension.FloorControlsMenuAction;
import com.ibm.collaboration.realtime.telephony.ui.preferences.Preferences;
import com.ibm.collaboration.realtime.telephony.ui.preferences.VideoPreferences;
import com.ibm.collaboration.realtime.telephony.ui.utils.ImageUtils;
import com.ibm.collaboration.realtime.ui.DisplayLoop;
import com.ibm.collaboration.realtime.ui.RtcUIPlugin;
import com.ibm.collaboration.realtime.util.AudioManager;
import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.collaboration.realtime.util.PlatformUtil;
import com.ibm.collaboration.realtime.util.ProcessOutputWatcher;
import com.ibm.rcp.jface.themes.IThemeService;
import com.ibm.rcp.platform.IShutdownListener;
import com.ibm.rcp.platform.PersonalityPlatform;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The single instance is published through a static field, so every static helper below that calls
 * getDefault needs the bundle to be constructed and not yet stopped.
 */
public class TelephonyUIPlugin extends RtcUIPlugin implements IShutdownListener {
	private static final Logger logger = Logger.getLogger(TelephonyUIPlugin.class.getName());

    public static final String PLUGIN_ID = "com.ibm.collaboration.realtime.telephony.ui";
    public static final String CALL_MENU_EXTENSIONS_MENU_ID = "com.ibm.collaboration.realtime.telephony.menu";
    public static final String THEME_CSS_FILE = "themes/callWindowToolbar.css";
    
    private static TelephonyUIPlugin plugin;

    private static final String CNAME = TelephonyUIPlugin.class.getName();

    /**
     * isPulseAudioRunning fills the {0} placeholder with the user.name system property, so pgrep
     * matches only that user's processes; the formatted string is passed to Runtime.exec, which
     * splits it on whitespace.
     */
    final static String CK_PULSEAUDIO_COMMAND = "/usr/bin/pgrep -u {0} -f pulseaudio" ;

    /**
     * restartPulseAudio runs this first; only a zero exit from it leads on to the restart command
     * taken from preferences.
     */
    final static String KILL_PULSEAUDIO_COMMAND = "pulseaudio -k" ;
    
    /**
     * isAlsaAvailable tests only whether this file exists.
     */
    final static String CARDS_PATHNAME = "/proc/asound/cards";

    /**
     * Final, and cleared at the start of loadCallToolbarExtensions, so a reload replaces the
     * contents rather than appending; getCallActions hands out this same list object.
     */
    private final ArrayList<CallActionDescriptor> callActions = new ArrayList<CallActionDescriptor>();

	/**
	 * Caches keyed by menu ID, null until the first getCallMenuActions or
	 * getFloorControlsMenuActions request creates them with room for ten entries.
	 */
	private HashMap<String, CallMenuAction[]> _callMenuActions;
	private HashMap<String, FloorControlsMenuAction[]> _floorControlsMenuActions;
	/**
	 * Null until getCallInfoAddOns builds it; after that it is returned as is, even when empty.
	 */
	private List<CallInfoAddOn> callInfoAddOns;

    /**
     * Null until first requested; the loader assigns an empty list before scanning, so it is never
     * rebuilt once set.
     */
    private List<ParticipantDisplayInformationElement> _participantDisplayInformationElements;

	/**
	 * Set in initialize from the device controller's usePulseAudio feature; while true, input and
	 * output devices and microphone boost are not pushed to the controller.
	 */
	private boolean usingPulse = false ;
	/**
	 * Static and true until start replaces it with the result of the OSS preference and the
	 * cards-file check, so isAlsa reports true before the bundle starts.
	 */
	private static boolean alsaMode = true ;
	
	/**
	 * List of call IDs for which ring sound is being emitted.  Prevents
	 * duplicate or mistimed stop calls (if a caller can play ring sound
	 * multiple times).
	 */
	private final Vector ringingCallIds = new Vector();

    /**
     * Filled from systemTrayCallAction contributions by loadCallToolbarExtensions and cleared at
     * the start of each reload.
     */
    private ArrayList<TrayCallActionDescriptor> trayCallActions = new ArrayList();
    
    private static ResourceManager resourceManager;
    private static Object _resourceManagerSynchLock = new Object();
    
    /** The call add-on extension point */
    private static String CALLINFO_ADDON = "com.ibm.collaboration.realtime.telephony.ui.callInfoAddOn";
	
    /** The preference name for Enable save contact to phone book */
    public static final String PREF_SAVE_TO_ADDRESS_BOOK = "saveToPhoneBook";

    /** The preference name for Enable 'no alert' on telephony invite */
    public static final String PREF_ENABLE_NO_ALERT_ON_CALL = "enableNoAlertOnCall";
    
    /**
     * Saved in start for getThemeService, which opens its tracker on this context.
     */
    private BundleContext context;
    private ServiceTracker themeServiceTracker;
    
	/**
	 * Publishes this instance as the static default as soon as the framework constructs it, before
	 * start runs.
	 */
	public TelephonyUIPlugin() {
		super();
		setDefault(this);
	}

	private static void setDefault(TelephonyUIPlugin plugin) {
		TelephonyUIPlugin.plugin = plugin;
	}

	/**
	 * Initialize the VoiceChat plugin, set default device settings based on
	 * preferences.
	 */
	public void initialize() {
		// Runs first so the call and tray action lists are filled before any device work that may
		// throw.
		loadCallToolbarExtensions();

		// Reset on each call, so a repeated initialize reads the feature again instead of keeping
		// an earlier result.
		usingPulse = false ;
		// On Linux, check whether the device controller has the PulseAudio feature enabled
		if ( OSUtils.isLinux() ) {
			try {
				AudioVideoDeviceController cont = TelephonyCallHandler.getAudioVideoDeviceController();
				if ( cont != null ) {
					usingPulse = cont.isFeatureEnabled("usePulseAudio") ;
					if ( logger.isLoggable( Level.FINE ) ) {
						logger.logp(Level.FINE,CNAME, "initialize", "In VoiceChatDeviceController, PulseAudio feature enabled is " + usingPulse ) ;
					}
				}
			}
			catch ( Exception e ) {
				logger.log(Level.WARNING, e.getMessage(), e ) ;
			}
		}

		// A TelephonyServiceException from any step here skips the later steps in this block: a
		// failed setAudioDevice leaves alerts, camera and number-service settings unset.
		// synchronizeWithPreferenceSettings still runs afterwards.
		try {
			if ( ! usingPulse ) {
			  // This sets the selected options into the controller
				setAudioDevice(Preferences.getDeviceIn(), Preferences.getDeviceOut(), Preferences.getDeviceRing());
			}
			else {
				// We don't set in and out if using pulse audio
				setAudioDevice(null,null,Preferences.getDeviceRing());
			}
			setSoundAlerts();
			setCamera();
			setTelephoneNumberServiceParams();
		} catch (TelephonyServiceException e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, LogMessages.cannot_set_audio_device, e);
			}
		}

		// Runs after setCamera, so when the camera named by Preferences.getCameraDevice is found
		// among the available cameras, it replaces the one set from VideoPreferences.
		synchronizeWithPreferenceSettings();
	}
	
	/**
	 * Copies the three number-format preference strings into a TelephoneNumberService obtained
	 * from TelephonyCoreUtil; it declares no checked exception, so initialize does not route it
	 * through the catch above.
	 */
	private void setTelephoneNumberServiceParams() {
		TelephoneNumberService tns = TelephonyCoreUtil.createTelephoneNumberService();
		
		String extensionDelim = getPreferenceStore().getString("extensionDelimiters");
		tns.setExtensionDelimiters(extensionDelim);
		String natPrefixes =getPreferenceStore().getString("nationalPrefixes");
		tns.setNationalPrefixes(natPrefixes);
		String internationalPrefixes = getPreferenceStore().getString("internationalPrefixes");
		tns.setInternationalPrefixes(internationalPrefixes);
	}
	
	/**
	 * Sets the camera only when the call manager supports avDeviceControl, a controller exists,
	 * the controller supports video and the preference is non-blank; a null or blank name leaves
	 * the controller's camera as it was.
	 */
	private void setCamera() throws TelephonyServiceException {
		// User-selected camera
		if(TelephonyCallHandler.getCallManager().isCapabilitySupported("avDeviceControl")){
			AudioVideoDeviceController dc = TelephonyCallHandler.getAudioVideoDeviceController();
			if (dc != null && dc.isVideoSupported()) {
				String cameraDevice = VideoPreferences.getCamera() ;
				if ( ( cameraDevice != null ) && ( cameraDevice.trim().length() > 0 )) {
					dc.setCameraDevice(cameraDevice);
				}
			}
		}
		
	}

	/**
	 * Every exception is caught here, so a failure while syncing the timeout, bitrate or camera is
	 * only logged and never reaches initialize, though it stops the remaining steps.
	 */
	private void synchronizeWithPreferenceSettings() {
		try {
			if (TelephonyCallHandler.getCallManager().isCapabilitySupported("incomingCallTimeout")) {
				
				// With SUT enabled the timeout preference is not applied, leaving whatever timeout
				// the call manager already has.
				if(PlatformUtil.isSutEnabled())  {
					//do not read the value from UI
				} else {
				TelephonyCallHandler.getCallManager().setIncomingCallTimeoutSeconds(Preferences.getTimeOut());
				}
			}
			
     		if(TelephonyCallHandler.getCallManager().isCapabilitySupported("avDeviceControl")){
     			AudioVideoDeviceController dc = TelephonyCallHandler.getCallManager().getAudioVideoDeviceController();
     			if(dc!=null && dc.isVideoSupported()){
     				//set the video bitrate to the last bitrate that the user set, or to
     				//the largest supported bitrate that's less than that
                    int desiredBitrate = Preferences.getVideoBitrate();
	     			boolean bitrateMatched = false;
	     			int largestAvailableBitrate = 0;
	     			// Stops at the first exact match and sets it; otherwise it remembers the last
	     			// rate seen that is at or below the desired one. For supported rates 128, 256
	     			// and 512 and a desired 300, nothing matches: 128 and then 256 are remembered,
	     			// 512 is skipped, and 256 is set below. A desired value of 0 can only match
	     			// exactly.
	     			for(Iterator rateIterator = dc.getSupportedBitRates().iterator(); (!bitrateMatched) && rateIterator.hasNext();)
	     			{
	     				Integer testRate = (Integer)rateIterator.next();
	     				if(testRate.intValue() == desiredBitrate)
	     				{
		     				dc.setBitRate(testRate);
		     				bitrateMatched = true;
	     				}else if(desiredBitrate != 0 && testRate.intValue() <= desiredBitrate){
	     							largestAvailableBitrate = testRate;	
	     						}
	     			}
	
	     			// Runs only when no exact match was set and some rate at or below the desired
	     			// one exists; otherwise the controller's bitrate is left unchanged.
	     			if((!bitrateMatched)&&(largestAvailableBitrate!=0)) //if we didn't set the bitrate to the users previously selected value, see if we can pick a reasonable default
	     				//bitrate when handed a new instance of AVDeviceController
	     			{
	     				dc.setBitRate(largestAvailableBitrate);
	     			}
                
	     			// Sets the preferred camera only if it appears in the available list after the
	     			// listed name is trimmed; a null preference never matches, so nothing is set.
	     			List cameras = dc.getAvailableCameraDevices();
	     			String desiredCameraName = Preferences.getCameraDevice();
	     			for(Iterator cameraIterator = cameras.iterator(); cameraIterator.hasNext();)
	     			{
	     				String testCameraName = (String)cameraIterator.next();
	     				if((testCameraName != null)&&testCameraName.trim().equals(desiredCameraName))
	     				{
	     					dc.setCameraDevice(desiredCameraName);
	     					break;
	     				}
	     			}
     			}
     		}

		} catch (Exception e) {
			// TelephonyServiceException messages are logged as they are; any other exception is
			// reduced to a generic initialization message without its stack trace.
			if (logger.isLoggable(Level.WARNING)) {
				if (e instanceof TelephonyServiceException) {
					logger.log(Level.WARNING,e.getLocalizedMessage());
				} else {
					logger.log(Level.WARNING,Errors.initialization_error);
				}
			}
		}
	}

    /**
     * @return The List of the properties that have been registered via the
     * extension point
     */
	public List<ParticipantDisplayInformationElement> getParticipantDisplayInformationElements() {
		// The loader assigns the field before scanning, so a missing extension point or no
		// contributions give an empty list that is cached, and the scan is not repeated.
		if (_participantDisplayInformationElements == null) {
			loadParticipantDisplayInformationExtensions();
		}
		return _participantDisplayInformationElements;
	}
	
    /**
     * Reads the participantDisplayInformation extension point in this bundle's own namespace and
     * wraps each configuration element of each extension in a
     * ParticipantDisplayInformationElement, in registry order.
     */
    private void loadParticipantDisplayInformationExtensions() {
    	if (_participantDisplayInformationElements != null) {
    		return;
    	}
    	
    	_participantDisplayInformationElements = new ArrayList<ParticipantDisplayInformationElement>();
        // Uses getDefault rather than this; both refer to the same object once the constructor has
        // run.
        String ns = TelephonyUIPlugin.getDefault().getBundle().getSymbolicName();
        IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint(ns,
                "participantDisplayInformation");
        if (extensionPoint != null) {
            IExtension[] extensions = extensionPoint.getExtensions();
            if (extensions == null || extensions.length <= 0) {
            	return;
            }

            for (int i = 0; i < extensions.length; i++) {
                IConfigurationElement[] configurationElements = extensions[i].getConfigurationElements();
                for (int j = 0; j < configurationElements.length; j++) {
                    _participantDisplayInformationElements.add(new ParticipantDisplayInformationElement(
                            configurationElements[j]));
                }
            }
        }
    }

    /**
     * Fills callActions and trayCallActions from the callAction and systemTrayCallAction extension
     * points in this bundle's namespace, and in between attaches callActionModify elements to the
     * call actions they name.
     */
    private void loadCallToolbarExtensions() 
    {
    	// Clearing both lists first lets initialize run again without duplicating descriptors.
    	callActions.clear();        
    	trayCallActions.clear();
        String ns = TelephonyUIPlugin.getDefault().getBundle().getSymbolicName();
        IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint(ns,
                "callAction");
        if (extensionPoint != null) {
            IExtension[] extensions = extensionPoint.getExtensions();            
            if (extensions != null) {

            for (int i = 0; i < extensions.length; i++) {
                IConfigurationElement[] configurationElements = extensions[i].getConfigurationElements();
                for (int j = 0; j < configurationElements.length; j++) {
                	CallActionDescriptor callAction = new CallActionDescriptor(extensions[i].getNamespaceIdentifier(), configurationElements[j]);
                	
                	// Descriptors without an ID are dropped and only logged at FINE, which lets
                	// the callActionModify loop below call getId without a null check.
                	if ( callAction.getId() != null )
                	{
                		callActions.add(callAction);
                		if ( logger.isLoggable(Level.FINE) )
                		{
                    		logger.fine(NLS.bind(LogMessages.TelephonyUIPlugin_71, callAction.getId() ));
                		}
                	}
                	else
                	{
                		if ( logger.isLoggable(Level.FINE) )
                		{
                			String className = "";
                			Class c = callAction.getClass();
                			if ( c != null )
                			{
                				className = c.getName();
                			}
                    		logger.fine(NLS.bind(LogMessages.TelephonyUIPlugin_72, className ));
                		}
                	}
                }
            }
            }
        }
        
        // add the call action modify elements
        IExtensionPoint callActionModifyPoint = Platform.getExtensionRegistry().getExtensionPoint(ns,
                "callActionModify");        
        if (callActionModifyPoint != null) {
        	
            IExtension[] extensions = callActionModifyPoint.getExtensions();
            
            for (int i = 0; i < extensions.length; i++) {
                IConfigurationElement[] configurationElements = extensions[i].getConfigurationElements();
                for (int j = 0; j < configurationElements.length; j++) {           
                	// The modifyActionId attribute names the target call action. The element is
                	// attached to the first descriptor with that ID, tagged with the contributing
                	// bundle's name, and ignored when no descriptor matches or the attribute is
                	// absent.
                	String callActionId = configurationElements[j].getAttribute("modifyActionId");

                	for ( CallActionDescriptor callAction : callActions ) {
                		if ( callAction.getId().equals(callActionId))
                		{
                			callAction.addActionModifyElement(configurationElements[j].getContributor().getName(),
                					configurationElements[j]);
                			
                			break;
                		}
                	}
                }
            }
        }
        
        IExtensionPoint trayCallActionsPoint = Platform.getExtensionRegistry().getExtensionPoint(ns,
                "systemTrayCallAction");
        if (trayCallActionsPoint != null) {
            IExtension[] extensions = trayCallActionsPoint.getExtensions();            
            // A null extension array returns here; this is the last step of the method, so only
            // the tray actions are skipped.
            if (extensions == null) {            	
                return;
            }

            for (int i = 0; i < extensions.length; i++) {
                IConfigurationElement[] configurationElements = extensions[i].getConfigurationElements();
                for (int j = 0; j < configurationElements.length; j++) {
                	TrayCallActionDescriptor trayCallAction = new TrayCallActionDescriptor(extensions[i].getNamespaceIdentifier(), configurationElements[j]);
                	
                	if ( trayCallAction.getId() != null )
                	{
                		trayCallActions.add(trayCallAction);
                		if ( logger.isLoggable(Level.FINE) )
                		{
                    		logger.fine(NLS.bind(LogMessages.TelephonyUIPlugin_74, trayCallAction.getId() ));
                		}
                	}
                	else
                	{
                		if ( logger.isLoggable(Level.FINE) )
                		{
                			String className = "";
                			Class c = trayCallAction.getClass();
                			if ( c != null )
                			{
                				className = c.getName();
                			}
                    		logger.fine(NLS.bind(LogMessages.TelephonyUIPlugin_75, className ));
                		}
                	}
                }
            }
        }
    }

	public void start(BundleContext context) throws Exception {
		super.start(context);

		// Saved for the theme service tracker, which getThemeService opens lazily.
		this.context = context;
		// If using Linux Native, check to see if ALSA is present
		alsaMode = !Preferences.isUseOSS() && isAlsaAvailable();
		// Registers for platform shutdown so that handleShutdown is called. alsaMode above is true
		// only when OSS is not preferred and the ALSA cards file exists.
		PersonalityPlatform.addShutdownListener(this);
	
		
	}

	public void stop(BundleContext context) throws Exception {
		// Clearing the singleton before super.stop means static helpers that call getDefault see
		// null from here on; isHideTelephonyUI returns false in that case.
		plugin = null;
		super.stop(context);
		// The tracker exists only if getThemeService was called while the bundle was active.
		if ( themeServiceTracker != null ) {
			themeServiceTracker.close();
		}
	}

	/**
	 * Get default plugin instance.
	 */
	public static TelephonyUIPlugin getDefault() {
		return plugin;
	}

	public Image getCallIcon() {
		 return ImageUtils.getImage("images/call/Call.png");
	}

	public Image getVideoCallIcon() {
		return ImageUtils.getImage("images/video/Video_16x16.png");
	}

	public Image getImage(String fileName) {
		return ImageUtils.getImage(fileName);
	}

	public ImageDescriptor getImageDescriptor(String fileName)
	{
		return ImageUtils.getImageDescriptor(fileName);
	}

    /**
	 * @return Returns the callActions.
	 */
	public ArrayList<CallActionDescriptor> getCallActions() {
		
		// An empty list is only logged. The same list object is returned, not a copy, so callers
		// see later reloads, and any change they make alters this plugin's list.
		if (callActions.isEmpty() )
		{
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(LogMessages.TelephonyUIPlugin_73);
			}
		}
		
		return callActions;
	}
    
	/**
	 * Builds a fresh list holding one action per descriptor whose toolbar path equals toolbarPath
	 * and that yields an action for the control's plugin ID; each action is bound to the control
	 * and its call. A null control or path gives an empty list.
	 */
	public List<CallAction> getCallActionsForToolbarPath(ICallActionControl callControl, 
			String toolbarPath)
	{
		List<CallAction> callActions = new ArrayList<CallAction> (0);
		if (callControl == null || toolbarPath == null)
		{			
		}
		else
		{ 
			ArrayList<CallActionDescriptor> callActionDescriptors = TelephonyUIPlugin.getDefault().getCallActions();
			for ( int i  = 0; i < callActionDescriptors.size(); i++ )
			{
				CallActionDescriptor actionDescriptor = callActionDescriptors.get(i);
				if ( actionDescriptor != null 
						&& actionDescriptor.getToolbarPath().equals(toolbarPath) )
				{
					// A descriptor that produces no action for this plugin ID returns null here,
					// and it is skipped.
					CallAction action = actionDescriptor.getAction(callControl.getPluginId());
					if ( action != null )
					{
						action.setCall(callControl.getCall());
						action.setControl(callControl);
						
						callActions.add(action);
					}
				}
			}
		}
		return callActions;
	}
    
    /**
	 * @return Returns the tray call actions.
	 */
	public ArrayList <TrayCallActionDescriptor> getTrayCallActions() {
		
		if (callActions.isEmpty() )
		{
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(LogMessages.TelephonyUIPlugin_73);
			}
		}
		
		// Returns the live list filled by loadCallToolbarExtensions, not a copy.
		return trayCallActions;
	}

	
	/*
	 * Generate a random call ID
	 */
	private static Random random = new Random();
	private AudioManager audioManager;

	/**
	 * Returns the decimal form of the absolute value of the next long from the shared static
	 * Random.
	 */
	public static String getRandomId() {
		return String.valueOf(Math.abs(random.nextLong()));
	}

	/**
	 * Pushes the same three devices through both the audio path and the video path. A null
	 * argument leaves that device unchanged, which is how initialize keeps the PulseAudio input
	 * and output devices.
	 */
	public void setAudioDevice(String deviceIn, String deviceOut, String deviceRing) throws TelephonyServiceException {
		
		setAudioSoundDevices(deviceIn, deviceOut, deviceRing);
		setVideoSoundDevices(deviceIn, deviceOut, deviceRing);
		
	}

	/**
	 * Does nothing unless the call manager supports avDeviceControl and a controller exists.
	 * Speaker, microphone and ring are set in that order, each only when non-null; then, unless
	 * PulseAudio is in use, microphone boost is set to the inverse of the boost-disabled
	 * preference.
	 */
	private void setAudioSoundDevices(String deviceIn, String deviceOut, String deviceRing) throws TelephonyServiceException {
		
		if (TelephonyCallHandler.getCallManager().isCapabilitySupported("avDeviceControl")){

			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, NLS.bind(LogMessages.setting_voice_sound_devices, new Object[] { deviceIn,
						deviceOut, deviceRing }));
			}
			AudioVideoDeviceController dc = TelephonyCallHandler.getAudioVideoDeviceController();
			if ( dc != null ) {
				if (deviceOut != null){	
					dc.setSpeakerDevice(deviceOut);
				}
				
				if (deviceIn != null){
					dc.setMicrophoneDevice(deviceIn);
				}
				
				if (deviceRing != null) {
					dc.setRingDevice(deviceRing);
				}
				
				
				// Don't set boost if pulse audio
				if(!usingPulse) 
				{
					boolean enableMicBoost = !Preferences.isMicBoostDisabled();
					dc.setMicrophoneBoostEnabled(enableMicBoost);
				}
			}
		}
	}

	/**
	 * Copies the alert switch and the hang-up, incoming-ring, pause and resume sound preferences
	 * to the controller; with no controller, nothing is set and nothing is thrown.
	 */
	private void setSoundAlerts() throws TelephonyServiceException {
		AudioVideoDeviceController dc = TelephonyCallHandler.getAudioVideoDeviceController();
		if ( dc != null ) {
			dc.setAlertSoundsEnabled(Preferences.isEnableSoundAlerts());
			dc.setHangUpSound(Preferences.getSoundHangUp());
			dc.setIncomingRingSound(Preferences.getSoundCalleeRing());
			dc.setPauseCallSound(Preferences.getSoundPause());
			dc.setResumeCallSound(Preferences.getSoundResume());
		}
		
	}

	/**
	 * Applies the same settings as setAudioSoundDevices, but only when the controller also
	 * supports video, so on a video-capable controller each device is set twice in one
	 * setAudioDevice call.
	 */
	private void setVideoSoundDevices(String deviceIn, String deviceOut, String deviceRing) throws TelephonyServiceException {
		if (TelephonyCallHandler.getCallManager().isCapabilitySupported("avDeviceControl")) {
			AudioVideoDeviceController dc = TelephonyCallHandler.getAudioVideoDeviceController();
			if ( dc != null && dc.isVideoSupported()) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, NLS.bind(LogMessages.setting_video_sound_devices, new Object[] { deviceIn,
							deviceOut, deviceRing }));
				}
				if (deviceOut != null){	
					dc.setSpeakerDevice(deviceOut);
				}
				
				if (deviceIn != null){
					dc.setMicrophoneDevice(deviceIn);
				}
				
				if (deviceRing != null) {
					dc.setRingDevice(deviceRing);
				}
				// Don't set boost if pulse audio
				if(!usingPulse) 
				{
					boolean enableMicBoost = !Preferences.isMicBoostDisabled();
					dc.setMicrophoneBoostEnabled(enableMicBoost);
				}
			}
		}
	}

	/**
	 * Handle change of OSS speaker/microphone device in preferences.
	 * 
	 * @param audioDevice
	 * @throws TelephonyServiceException
	 */
	public void setAudioDeviceOSS(String audioDevice, String deviceRing) throws TelephonyServiceException {
		// The single OSS device serves as both microphone and speaker, so it is passed as the
		// input and the output.
		setAudioDevice(audioDevice, audioDevice, deviceRing);
	}

	/**
	 * Log the exception and show an error dialog.
	 * 
	 * @param title
	 * @param msg
	 * @param details
	 * @param e
	 */
	public void showError(final String title, final String msg, String details, Exception e) {
		// The exception is logged only when it is non-null, and before the dialog is queued.
		if (e != null) {
			if ( logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		// asyncExec queues the dialog on the display thread and returns at once, so the caller
		// does not block, on whatever thread it runs.
		DisplayLoop.getDisplay().asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openError(null, title, msg);
			}
		});
	}

	public static ImageDescriptor loadImageInJob(String pluginId, String path)
	{
		return ImageUtils.loadImageInJob(pluginId, path);
	}
	
	/**
	 * Drops only the cache entry for CALL_MENU_EXTENSIONS_MENU_ID, so the next getCallMenuActions
	 * for that ID scans the registry again.
	 */
	public void removeCallMenuExtensions() {
		if ( _callMenuActions != null ) {
			_callMenuActions.remove(CALL_MENU_EXTENSIONS_MENU_ID);
		}
	}
	
	/**
	 * A null or empty menu ID returns null. The menu ID only keys the cache: every ID loads the
	 * same callMenuAction contributions, filtered by isActionAllowed and by having a runnable. An
	 * empty result is cached as an empty array; a missing extension point returns null and caches
	 * nothing.
	 */
	public CallMenuAction[] getCallMenuActions(String menuId) {
		if ( menuId == null || menuId.length() == 0 ) {
			return null;
		}
		
		CallMenuAction[] actions = null;
		if ( _callMenuActions == null ) {
			_callMenuActions = new HashMap<String, CallMenuAction[]>(10);
		}
		else {
			actions = _callMenuActions.get(menuId);
		}
		
		if ( actions != null ) {
			return actions;
		}
		
		IExtensionRegistry registry = Platform.getExtensionRegistry();         
		IExtensionPoint ep = registry.getExtensionPoint("com.ibm.collaboration.realtime.telephony.ui.callMenuAction");            
		if ( ep == null ) {
			return null;
		}
		
		IExtension[] extensions = ep.getExtensions();
		if ( extensions == null ) {
			return null;
		}
		
		CallMenuAction action = null;

		ArrayList<CallMenuAction> callMenuActions = new ArrayList<CallMenuAction>();
		for (int i = 0; (extensions != null) && (i < extensions.length); i++) {
			IConfigurationElement[] sce = extensions[i].getConfigurationElements();
			for (int j = 0; j < sce.length; j++) {
				// Filtering is by the contributing bundle's namespace, so every element from a
				// disallowed bundle is skipped.
				String nsId = extensions[i].getNamespaceIdentifier();
				if(isActionAllowed(nsId))
				{
				action = new CallMenuAction(nsId, sce[j]);
				// A contribution whose runnable could not be produced is left out.
				if ( action.getRunnable() != null ) {
					callMenuActions.add(action);
				}
				}
			}
		}
		
        actions = callMenuActions.toArray(new CallMenuAction[callMenuActions.size()]);
        
        _callMenuActions.put(menuId,actions);
        return actions;
	}
	
	/**
	 * Decides by the prefix of the contributing namespace, and null is refused. With SUT enabled,
	 * everything passes except the sut UI call-history or phone-book prefixes whose hide
	 * preference is on. Otherwise, with SUT lite, those two prefixes pass. Any other namespace
	 * under the sut UI or telephony sut prefixes is refused, and the rest pass. For example, with
	 * neither mode on, a namespace under the sut phone-book prefix is refused.
	 */
	private boolean isActionAllowed(String namespaceIdentifier)
	{
		if(namespaceIdentifier==null)
		{
			return false;
		}
		
		// With SUT enabled, only hidden call history or phone book contributions are blocked
		if(PlatformUtil.isSutEnabled())
		{
			if(isHideCallHistory())
			{
				if(namespaceIdentifier.startsWith("com.ibm.sametime.sut.ui.callhistory"))
				{
				return false;
				}
			}
			if(isHidePhoneBook())
			{
				if(namespaceIdentifier.startsWith("com.ibm.sametime.sut.ui.phonebook"))
				{
				return false;
				}
			}
			return true;
		}
		if(TelephonyCoreUtil.isSutLiteEnabled())
		{
			if(namespaceIdentifier.startsWith("com.ibm.sametime.sut.ui.callhistory")||namespaceIdentifier.startsWith("com.ibm.sametime.sut.ui.phonebook"))
			{
				return true;
			}
		}
		if(namespaceIdentifier.startsWith("com.ibm.sametime.sut.ui")||namespaceIdentifier.startsWith("com.ibm.collaboration.realtime.telephony.sut"))
		{
			return false;
		}

		return true;
	}	

	/**
	 * Uses the same caching scheme as getCallMenuActions, but reads the floorControlsMenuAction
	 * point and applies no namespace filter: every element with a runnable is kept.
	 */
	public FloorControlsMenuAction[] getFloorControlsMenuActions(String menuId) {
		if ( menuId == null || menuId.length() == 0 ) {
			return null;
		}
		
		FloorControlsMenuAction[] actions = null;
		if ( _floorControlsMenuActions == null ) {
			_floorControlsMenuActions = new HashMap<String, FloorControlsMenuAction[]>(10);
		}
		else {
			actions = _floorControlsMenuActions.get(menuId);
		}
		
		if ( actions != null ) {
			return actions;
		}
		
		IExtensionRegistry registry = Platform.getExtensionRegistry();         
		IExtensionPoint ep = registry.getExtensionPoint("com.ibm.collaboration.realtime.telephony.ui.floorControlsMenuAction");            
		if ( ep == null ) {
			return null;
		}
		
		IExtension[] extensions = ep.getExtensions();
		if ( extensions == null ) {
			return null;
		}
		
		FloorControlsMenuAction action = null;

		ArrayList<FloorControlsMenuAction> floorControlsMenuActions = new ArrayList<FloorControlsMenuAction>();
		for (int i = 0; (extensions != null) && (i < extensions.length); i++) {
			IConfigurationElement[] sce = extensions[i].getConfigurationElements();
			for (int j = 0; j < sce.length; j++) {
				String nsId = extensions[i].getNamespaceIdentifier();
				action = new FloorControlsMenuAction(nsId, sce[j]);
				if ( action.getRunnable() != null ) {
					floorControlsMenuActions.add(action);
				}
			}
		}
		
        actions = floorControlsMenuActions.toArray(new FloorControlsMenuAction[floorControlsMenuActions.size()]);
        
        _floorControlsMenuActions.put(menuId,actions);
        
        return actions;
	}	
	
	/**
	 * @return True if ALSA detected, false otherwise
	 */
	public boolean isAlsa() {
		// Returns the mode fixed in start, not a fresh check; isAlsaAvailable tests the file again
		// on each call.
		return alsaMode ;
	}

	/**
	 * @return true if ALSA detected, false otherwise
	 */
	public boolean isAlsaAvailable() {
		// ALSA is assumed to be present whenever /proc/asound/cards exists
		return (new File(getCardsPathName())).exists();
	}
	
	private String getCardsPathName() {
		return CARDS_PATHNAME ;
	}

	/**
	 * Test to see if we are running on a system that is running pulseaudio.
	 * @return true if a pulseaudio process of the current user was found
	 */
	public boolean isPulseAudioRunning() {
		// Stays false on systems other than Linux, on a non-zero pgrep exit, or when running the
		// command throws; any Throwable is logged and not rethrown.
		boolean pulseRunning = false ;
		// Should only happen if using pulseaudio and on Linux
		if ( OSUtils.isLinux() ) {				
			try {
				// First, find out if the process pulseaudio is running
				String userName = System.getProperty( "user.name" ) ;
				// The user.name property is substituted into the pgrep pattern before the command
				// is run.
				String checkPulseAudioRunningCommand = MessageFormat.format(CK_PULSEAUDIO_COMMAND, new Object[]{ userName } );
				if ( logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, "TelephonyUIPlugin", "isPulseAudioRunning",  "Executing command: " + checkPulseAudioRunningCommand ) ;
				}
				Process process = Runtime.getRuntime().exec(checkPulseAudioRunningCommand);	
				StringWriter stdoutStringWriter = new StringWriter();
				StringWriter stderrStringWriter = new StringWriter();
				ProcessOutputWatcher outputWatcher = new ProcessOutputWatcher(process, new PrintWriter(stdoutStringWriter), new PrintWriter(stderrStringWriter));
				outputWatcher.watch();
				// pgrep exits with 0 if a matching process was found
				if ( outputWatcher.exitValue() == 0 ) {
					pulseRunning = true ;
				}
				else {
					if ( logger.isLoggable( Level.FINE )) {
						logger.logp(Level.FINE,"TelephonyUIPlugin", "isPulseAudioRunning", "Command error output is " + stderrStringWriter.toString() ) ;
					}
				}
			}
			catch ( Throwable t ) {
				logger.log( Level.WARNING, LogMessages.cannot_check_pulseaudio, t ) ;
			}
		}
		return pulseRunning ;
	}

	public boolean restartPulseAudio() {
		// Should only happen if using pulseaudio and on Linux
		boolean restarted = false;
		if ( OSUtils.isLinux() ) {
				try {
					String killPulseAudioCommand = KILL_PULSEAUDIO_COMMAND ;
					if ( logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, "TelephonyUIPlugin", "restartPulseAudio",  "Executing command: " + killPulseAudioCommand ) ;
					}
					Process process = Runtime.getRuntime().exec(killPulseAudioCommand);	
					StringWriter stdoutStringWriter = new StringWriter();
					StringWriter stderrStringWriter = new StringWriter();
					ProcessOutputWatcher outputWatcher = new ProcessOutputWatcher(process, new PrintWriter(stdoutStringWriter), new PrintWriter(stderrStringWriter));

					outputWatcher.watch();
					if ( outputWatcher.exitValue() == 0 ) {
						restarted = true ;
					}
					else {
						if ( logger.isLoggable( Level.FINE )) {
							logger.logp(Level.FINE,"TelephonyUIPlugin", "restartPulseAudio", "Command error output is " + stderrStringWriter.toString() ) ;
						}
					}
					
					// The restart command comes from preferences and runs only after a successful
					// kill, using fresh writers and a new watcher.
					if ( restarted ) {
						String restartPulseaudioCommand = Preferences.getRestartPulseaudioCommand();
						if ( logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, "TelephonyUIPlugin", "restartPulseAudio",  "Executing command: " + restartPulseaudioCommand ) ;
						}

						process = Runtime.getRuntime().exec(restartPulseaudioCommand);	
						stdoutStringWriter = new StringWriter();
						stderrStringWriter = new StringWriter();
						outputWatcher = new ProcessOutputWatcher(process, new PrintWriter(stdoutStringWriter), new PrintWriter(stderrStringWriter));

						outputWatcher.watch();

						if ( outputWatcher.exitValue() != 0 ) {
							if ( logger.isLoggable( Level.FINE ))						{
								logger.logp(Level.FINE,"TelephonyUIPlugin", "restartPulseAudio", "Command error output is " + stderrStringWriter.toString() ) ;
							}
						}						
					}
				}
				catch ( Throwable t ) {
					logger.log( Level.WARNING, LogMessages.cannot_check_pulseaudio, t ) ;
				}
			}
			return restarted ;
	}

	public AudioManager getAudioManager() {
		// Created on first use and reused after that.
		if (audioManager == null) {
			audioManager = new AudioManager();
		}
		return audioManager;
	}

	public void playSoundPath(String path) {
		boolean doit = true;
		if (path != null) {
			File f = new File(path);
			if (!f.exists() || !f.canRead()) {
				doit = false;
			}
		}
		if (doit) {
			String soundFile = null;
			String name = getDefault().getAudioManager().getFilename(path);
			if(name!=null)
			{
			if (name.compareTo("<none>") == 0 ) {
				getDefault().getAudioManager().addAudioClip(path, path);
			}
			try {
				getDefault().getAudioManager().playSound(path);
			} catch (IOException e) {
			}
		}
	}
	}
	
	public boolean isRinging(String callId) {
	    // Reads the list without its lock; Vector.contains is itself synchronized, and a null ID
	    // is never reported as ringing.
	    if(callId != null && ringingCallIds.contains(callId)) {
	        return true;
	    }
	    return false;
	    
	}

	/**
	 * Returns at once if the call is already ringing. The controller's ring is used when the
	 * controller supports playIncomingRing, and then the call ID is recorded. If there is no
	 * controller, no such capability, or it throws, the callee ring preference file is played
	 * instead; that path records no ID, so isRinging stays false and stopIncomingRing ignores the
	 * call.
	 */
	public void playIncomingRing(String callId) {
		if (isRinging(callId)) {
			return;
		}
		
		boolean playIncomingRingCompleted = false;
		
		try {

			AudioVideoDeviceController audioVideoDeviceController = TelephonyCallHandler.getAudioVideoDeviceController();
			
			if (audioVideoDeviceController != null) {
				
				if (audioVideoDeviceController.isCapabilitySupported("playIncomingRing")) {
					audioVideoDeviceController.playIncomingRing();
					playIncomingRingCompleted = true;
					
					// Checked again under the lock because another thread may have added the same
					// ID since the isRinging test.
					synchronized (ringingCallIds) {
						if (!ringingCallIds.contains(callId)) {
							ringingCallIds.add(callId);
						}
					}
				}
			}
		}
		catch (TelephonyServiceException telephonyServiceException) {
			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, "Exception while playing ring sound using device controller, using alternate method", telephonyServiceException);
		}
		
		if (!playIncomingRingCompleted) {
			playSoundPath(Preferences.getSoundCalleeRing());
		}
	}
	
	/**
	 * Stops the device ring only when the last recorded call is removed. With calls A and B
	 * ringing, stopping A leaves the ring on and stopping B stops it; stopping an unknown ID, or
	 * the same ID twice, does nothing.
	 */
	public void stopIncomingRing(String callId) {
		synchronized (ringingCallIds) {
			if (ringingCallIds.contains(callId)) {
				ringingCallIds.remove(callId);
				if (ringingCallIds.isEmpty()) {
					try {
						TelephonyCallHandler.getAudioVideoDeviceController().stopIncomingRing();
					}
					catch (TelephonyServiceException telephonyServiceException) {
						if (logger.isLoggable(Level.FINE))
							logger.log(Level.FINE, "Exception while stopping ring sound using device controller", telephonyServiceException);
					}
				}
			}
		}	
	}

	/**
	 * Passes the shutdown to the call window and utility handlers, then returns true.
	 */
	public boolean handleShutdown() {
		CallWindowHandler.handleShutdown();
		TelephonyUtil.handleShutdown();
		return true;
	}
	
	/**
	 * Returns false instead of reading preferences when the plugin is not yet constructed or
	 * already stopped.
	 */
	public static boolean isHideTelephonyUI() {
		if (getDefault() != null) {
			return getDefault().getPreferenceStore().getBoolean("hideTelephonyUI");
		}
		return false;
	}
	
	/**
	 * Reads the boolean from this plugin's preference store and logs it at FINE; getDefault must
	 * be non-null here, and the helpers down to isEnableNoAlertOnCall follow the same pattern.
	 */
	public static boolean isHidePreferredDevicesAction() {

		boolean hidePreferredDevicesAction = getDefault().getPreferenceStore().getBoolean("hidePreferredDevicesAction");
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("isHidePreferredDevicesAction: " + hidePreferredDevicesAction); 
		}
		return hidePreferredDevicesAction;
	}
	
	/**
	 * @return Returns the plugin preference to disable selection of media device groups.
	 */
    public static boolean isDisablePreferredDevicesAction() {
        boolean disablePreferredDevicesAction = getDefault().getPreferenceStore().getBoolean("disablePreferredDevicesAction");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("isDisablePreferredDevicesAction: " + disablePreferredDevicesAction); 
        }
        return disablePreferredDevicesAction;
    }
	
    public static boolean isFocusIncomingCallWindowTitle() {
        boolean focusIncomingCallWindowTitle = getDefault().getPreferenceStore().getBoolean("focusIncomingCallWindowTitle");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("isFocusIncomingCallWindowTitle: " + focusIncomingCallWindowTitle); 
        }
        return focusIncomingCallWindowTitle;
    }

	/**
	 * When SUT is enabled, isActionAllowed also uses this to refuse call-history menu
	 * contributions.
	 */
	public static boolean isHideCallHistory() {
		boolean hideCallHistory = getDefault().getPreferenceStore().getBoolean("hideCallHistory");
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("isHideCallHistory: " + hideCallHistory); 
		}
		return hideCallHistory;
	}

	/**
	 * When SUT is enabled, isActionAllowed also uses this to refuse phone-book menu contributions.
	 */
	public static boolean isHidePhoneBook() {
		boolean hidePhoneBook = getDefault().getPreferenceStore().getBoolean("hidePhoneBook");
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("isHidePhoneBook: " + hidePhoneBook); 
		}
		return hidePhoneBook;
	}
	
	public static boolean isSaveToPhoneBook() {
		// Reads the same key as PREF_SAVE_TO_ADDRESS_BOOK.
		boolean saveToPhoneBook = getDefault().getPreferenceStore().getBoolean("saveToPhoneBook");
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("isSaveToPhoneBook: " + saveToPhoneBook); 
		}
		return saveToPhoneBook;		
	}
	
    public static boolean isEnableNoAlertOnCall() {
        // Reads the same key as PREF_ENABLE_NO_ALERT_ON_CALL.
        boolean  enableNoAlertOnCall = getDefault().getPreferenceStore().getBoolean("enableNoAlertOnCall");
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("enableNoAlertOnCall: " + enableNoAlertOnCall); 
        }
        return enableNoAlertOnCall;     
    }
    
    
    /**
     * Returns a list of all call info add-on contributions defined via the
     * "callInfoAddOn" extension point.
     * @return A list of {@code CallInfoAddOn} objects
     */
    public List<CallInfoAddOn> getCallInfoAddOns() {
        // Built once, so contributions added to the registry later are not picked up, and an empty
        // list is cached like any other.
        if (callInfoAddOns != null) {
            return callInfoAddOns;
        }
        callInfoAddOns = new ArrayList<CallInfoAddOn>();
        IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint(CALLINFO_ADDON);
        if (extensionPoint != null) {
            IExtension[] extensions = extensionPoint.getExtensions();
                         
            for (int i = 0; ((extensions != null) && (i < extensions.length)); i++) {
                IConfigurationElement[] cfgElements = extensions[i].getConfigurationElements();
 
                for (int j = 0; j < cfgElements.length; j++) {
                    // A contribution whose CallInfoAddOn cannot be built is logged and skipped, so
                    // the remaining ones still load.
                    try  {
                        callInfoAddOns.add(new CallInfoAddOn(cfgElements[j]));  
                    }
                    catch (Exception e) {  
                    	if (logger.isLoggable(Level.WARNING)) {
                    		String errorMessage = NLS.bind(LogMessages.load_callinfo_addon_failed,
                    				 cfgElements[j]);
                    		logger.log(Level.WARNING,errorMessage,e);
                    	}

                    }
                }
            }            
        
            
        }
        return callInfoAddOns;
    }
    
    public boolean hasCallInfoAddOns() {
    	// Triggers the lazy load on first use.
    	return !getCallInfoAddOns().isEmpty();
    }
    
    /**
     * Returns the theme service, opening the service tracker on first use.
     */
    public IThemeService getThemeService() {
    	// The tracker is opened on the context saved in start, so start must have run first; it
    	// stays open until stop closes it. getService returns null while no theme service is
    	// registered.
    	if ( themeServiceTracker == null ) {
    		themeServiceTracker = new ServiceTracker(context, IThemeService.class.getName(), null);
    		themeServiceTracker.open();
    	}
    	
    	return (IThemeService)themeServiceTracker.getService();
    }
}

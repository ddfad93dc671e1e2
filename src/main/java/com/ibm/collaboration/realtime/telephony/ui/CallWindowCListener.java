/*
 * Routes telephony device events and call events into the call windows. The global and local
 * call-event handlers share the same opening steps: they stop any incoming ring, refresh every
 * open window when more than one is open, hand the event to the window for its call id, and then
 * branch on the event type string. Those branches open, update or close windows, start or stop
 * video, show error dialogs, and accept, forward or reject incoming calls. Windows are looked up
 * through CallWindowHandler by call id and call state comes from CallHandler. Most UI work is
 * posted with asyncExec on the DisplayLoop display, so windows are re-read or null-checked inside
 * the posted runnables. The static helpers for incoming, invalidated and declined calls need no
 * listener instance, while the hang-up-sound flag and the inherited last incoming call are
 * per-instance state.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.alertmanager.AlertManagerPlugin;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.privacy.PrivacyHelper;
import com.ibm.collaboration.realtime.privacy.StatusList;
import com.ibm.collaboration.realtime.telephony.Address;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.CallManager;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.Participant;
import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.core.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.device.DeviceEvent;
import com.ibm.collaboration.realtime.telephony.event.CallEvent;
import com.ibm.collaboration.realtime.telephony.event.CallEventFactory;
import com.ibm.collaboration.realtime.telephony.event.CallPropertiesEvent;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.event.ParticipantAddedEvent;
import com.ibm.collaboration.realtime.telephony.event.ServiceErrorEvent;
import com.ibm.collaboration.realtime.telephony.event.ServiceEvent;
import com.ibm.collaboration.realtime.telephony.exception.InactiveCallException;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.CallInternal;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.internal.util.TeleLogger;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.ui.dialogs.AdjustSndDialog;
import com.ibm.collaboration.realtime.telephony.ui.dialogs.ErrorDialog;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;
import com.ibm.collaboration.realtime.telephony.ui.extension.CallEventListenerActionRunnable;
import com.ibm.collaboration.realtime.telephony.ui.internal.CallParticipantVideoCanvas;
import com.ibm.collaboration.realtime.telephony.ui.preferences.Preferences;
import com.ibm.collaboration.realtime.telephony.ui.preferences.VideoPreferences;
import com.ibm.collaboration.realtime.telephony.ui.utils.ExtensionUtils;
import com.ibm.collaboration.realtime.ui.DisplayLoop;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * getType reports this listener as "callWindow". The overridden process methods receive device and
 * call events, and most of the work is delegated to CallWindow, CallWindowHandler, CallHandler and
 * TelephonyCallHandler.
 */
public class CallWindowCListener extends CListener implements CallEventListenerActionRunnable{
    /**
     * CNAME is passed as the source class to every TLOGGER.logp call. Those FINER traces are each
     * wrapped in isLoggable, so their StringBuilders are only built when tracing is enabled.
     */
    private static String CNAME= CallWindowCListener.class.getName();
    private static TeleLogger TLOGGER=TeleLogger.getLogger(CNAME);
    private static final long serialVersionUID = 1L;
    /**
     * Set to true once the hang-up sound has played during participantDisconnected handling. It is
     * reset to false when the local participant connects on a call that has a window, so the sound
     * plays once per connection even if several disconnect events arrive for that call.
     */
    private boolean _disconnectSoundPlayed=false;
    /**
     * Only the String constructor assigns this field. getCommunityId() reads it to find the call's
     * community for the participant-limit check in doCallChecks; when it is null, that lookup
     * returns null.
     */
    private String _callId=null;
    
    public static final String TYPE = "callWindow";

    /**
     * Passes a null call id to the superclass and leaves _callId null, so getCommunityId() returns
     * null for listeners built this way.
     */
    public CallWindowCListener() {
        super(null);
    }
    
    /**
     * The id goes both to the superclass and into _callId, which the private getCommunityId() uses
     * when doCallChecks sizes the participant limit.
     */
    public CallWindowCListener(String callId) {
        super(callId);
        _callId = callId;
    }

    /**
     * Package-level logger used for FINE, INFO and WARNING messages, including from the static
     * handlers. TLOGGER is the separate per-class FINER trace logger.
     */
    static final Logger logger = Logger.getLogger(CallWindowCListener.class.getPackage().getName());

    /**
     * Called near the start of both call-event handlers, except for talking and callReady events,
     * so the other windows reflect a state change in one call.
     */
    private void updateAllCallWindowUI() {
        // Update other call windows if mutliple calls are active
        Hashtable allOpenCallWindows = CallWindowHandler.getAllOpenCallWindows();
        // Nothing happens with zero or one open window, because the event's own window is
        // refreshed at the end of processLocalCallEvent. With two open windows, for example,
        // size() is 2 and every window is updated.
        if (allOpenCallWindows!=null && allOpenCallWindows.size()>1) {
            CallWindowHandler.updateAllCallWindows();
        }
    }

    @Override
    public void processDeviceEvent(DeviceEvent event) throws TelephonyServiceException {
    	// Device events carry no call id, so the currently active call from CallHandler decides
    	// which window reacts. With no active call, or no window for it, the mute and volume
    	// events are dropped.
    	String eventType=event.getEventType();
    	
        // Any mute or unmute of the speaker or microphone redraws the whole active call window so
        // its controls match the device state.
        if (eventType.equals("speakerMuted") || 
                eventType.equals("speakerUnmuted") ||
                eventType.equals("microphoneMuted") || 
                eventType.equals("microphoneUnmuted")	) {
            // The active call is fetched per branch, and the branch returns early when it is null,
            // because there is then no window to update.
            Call call = CallHandler.getActiveCall();
            if (call==null) return;
            
            CallWindow cw= CallWindowHandler.getCallWindow(call.getId()); 
            if (cw==null) return;
            
            cw.updateCallWindowUI();
        }
        else if (eventType.equals("speakerVolumeChanged") || 
                eventType.equals("microphoneVolumeChanged")) {
                    Call call = CallHandler.getActiveCall();
                    if (call==null) return;
                    CallWindow cw= CallWindowHandler.getCallWindow(call.getId());
                    if (cw==null) return;
                    
                    // Only the sound-adjust dialog of the local participant is refreshed, and only
                    // when one is open for that participant id (non-null); other participants'
                    // dialogs are left alone.
                    AdjustSndDialog d = cw.getAdjustSndDialogForParticipant(cw.getHelper().getLocalParticipant().getId());
                    if (d!=null) {
                        d.updateSpeakerScale();
                    }
                }
        else if (eventType.equals("endLocalVideoPreview"))
        {
            // Video preview window
            TelephonyCallHandler.setVideoPreviewOpen(false);
        }
            
    }


    @Override
    public void processGlobalCallEvent(final CallEvent event) throws TelephonyServiceException {
        // The ring is stopped before any other handling, so a terminate, accept or transfer stops
        // ringing even when a later step returns early or throws.
        stopIncomingRing(event);
        String eventType=event.getEventType();
        // Don't update all windows on participantBeginTalking,
        // participantEndTalking or callReady
        if (eventType.equals("participantBeginTalking") ||
                eventType.equals("participantEndTalking") ||
                eventType.equals("callReady"))
            ;
        else updateAllCallWindowUI();

        // The window is given the event before the type branches below, so its own state is
        // updated first. A null shell means the window is not open yet, and a disposed shell is
        // skipped; both cases only skip this forwarding step.
        CallWindow cw= CallWindowHandler.getCallWindow(event.getCallId());

        if (cw!=null && cw.getShell() != null) {
            if (!cw.getShell().isDisposed()) {
                cw.processCallEvent(event);
            }
        }

        if (eventType.equals("incomingCall")) {
            // The incoming event is remembered in the inherited lastIncomingCall so that
            // handleCallTransferred can later reopen a window for this call id. Whether a window
            // opens now is decided by handleIncomingCallWithCheck.
            lastIncomingCall = (IncomingCallEvent) event;
            handleIncomingCallWithCheck((IncomingCallEvent) event);
        } else if (eventType.equals("incomingCallAccepted")) {
            TelephonyCallHandler.handleIncomingCallAccepted((IncomingCallEvent)event);
            // The window is read again because handleIncomingCallAccepted may have created or
            // replaced it; the copy fetched above could be stale or null.
            cw = CallWindowHandler.getCallWindow(event.getCallId());
            if (cw != null)
            {
                // Must be called after handleIncomingCallAccepted
                cw.callAccepted();
            }
        } else if (eventType.equals("incomingCallStale") || eventType.equals("callTerminated")) {
            // we need dispatch to main thread
            handleIncomingCallInvalid(event);
        } else if (eventType.equals("callServiceError") || eventType.equals("participantServiceError")) {
            // Display the information and requests to the user
            handleServiceError(event);
        } else if (eventType.equals("serviceUnavailable")) {
            // Passing a null window makes handleServiceUnavailable scan every open window for ones
            // on the lost community and provider.
            handleServiceUnavailable(null,(ServiceEvent)event);
            
            if ("typeTelephony".equals(((ServiceEvent)event).getServiceType()) &&
                    !"unavailableLogout".equals(event.getReason())) { // Only for the telephony service and not on logout
                CommunityAdapter.telephonyServiceUnavailable(((ServiceEvent)event).getProviderId(), 
						((ServiceEvent)event).getCommunityId());
			}
            // Availability changes are passed to TelephonyUtil for every service type. The
            // CommunityAdapter notice above is sent only for the telephony service and not on
            // logout.
            TelephonyUtil.serviceAvailabilityChanged((ServiceEvent)event, false);
        } else if (eventType.equals("serviceAvailable")) {
            // The matching availability notice with true; nothing else is done for
            // serviceAvailable.
            TelephonyUtil.serviceAvailabilityChanged((ServiceEvent)event, true);
        } else if (eventType.equals("callTransferred")) {
            // For scenarios where we are trying to transfer from a
            // Sametime window to device
            // Have to wait for the callTransferredToDevice message
            // Do nothing until that message is received
            //
            // For scenarios where we are trying to transfer from a Sametime
            // window to the place voice
            // Open the Sametime window

            handleCallTransferred(event);
        }
    }

    /**
     * Sends a synthetic callTerminated to each affected window. A window matches when its call's
     * community id equals the event's and its "ServiceProviderId" call option equals the event's
     * provider id. Only windows whose call is active, connected or still incoming get the event.
     * Example: an event for community A and provider P leaves a window on community A using
     * provider Q untouched.
     */
    private void handleServiceUnavailable(CallWindow cw,ServiceEvent event) {
        String communityId = event.getCommunityId();
        String providerID = event.getProviderId();
        logger.log(Level.FINE,"handleServiceUnavailable - provider id: "+providerID);
        if (cw==null) {
            Map allOpenCallWindows = CallWindowHandler.getAllOpenCallWindows();
            // Walks every open call window. Windows without a call, or whose call id yields no
            // community id, are skipped.
            for (Iterator iterator = allOpenCallWindows.keySet().iterator(); iterator.hasNext();) {
                Object key = iterator.next();
                CallWindow callWindow = (CallWindow)allOpenCallWindows.get(key);
                if (callWindow!=null && callWindow.getCall()!=null && (CallHandler.getCommunityIdFromCallId(callWindow.getCallID())!=null)) {		                			
                    String prov = callWindow.getCall().getCallOptions().getProperties().getProperty("ServiceProviderId");
                    logger.log(Level.FINE,"handleServiceUnavailable - checking provider id from window: "+prov);
                    // When the event carries no community id, this test fails for every window, so
                    // the scan terminates nothing.
                    if (communityId!=null && CallHandler.getCommunityIdFromCallId(callWindow.getCallID()).equals(communityId) && prov.equals(providerID)) { 
                        // Checking for prov.equals(Id) helps close all call wimdows belonging to this particular service
                        if ((CallHandler.isCallActive(callWindow.getCallID()) ||
                                // have to send terminated event for incoming calls
                                callWindow.isConnected() || callWindow.isIncomingCall())) {
                            // Each matching window is terminated separately; a failure inside
                            // processing is logged by fireCallTerminatedEvent, so the scan goes on
                            // to the remaining windows.
                            fireCallTerminatedEvent(callWindow,event.getServiceType());
                        }
                    }
                }
            }
        } else if ((CallHandler.isCallActive(cw.getCallID()) ||
                // have to send terminated event for incoming calls
                cw.isConnected() || cw.isIncomingCall())) {
            
            // Check provider id
            String prov = cw.getCall().getCallOptions().getProperties().getProperty("ServiceProviderId");
            logger.log(Level.FINE,"handleServiceUnavailable - checking provider id from window: "+prov);
                // The single-window path compares only the provider id and does not check the
                // community.
                if (prov.equals(providerID))
                    fireCallTerminatedEvent(cw, event.getServiceType());
        }
    }

    /**
     * Builds a callTerminated event with the window's call id and, when set, the local participant
     * id. It runs the event through processLocalCallEvent, so the same close, keep-open and
     * missed-call logic applies as for a real termination. For the softphone service type, windows
     * using a known non-computer device are left running.
     */
    private void fireCallTerminatedEvent(CallWindow cw, String type) {
        if ("typeSoftphone".equals(type)) {
            // Only close window displaying softphone device
            EndpointDescriptor deviceInUse = cw.getDeviceInUse();
            if (deviceInUse!=null && !deviceInUse.isComputer()) {
                // Not the computer device being used
                return;
            }
        }
        // The window is marked disconnected before the event is processed, so the callTerminated
        // handling sees it as not connected.
        cw.setConnected(false);
        CallEvent event = CallEventFactory.getInstance().createCallEvent();
        event.setEventType("callTerminated");
        event.setCallId(cw.getCallID());
        Participant p = cw.getHelper().getLocalParticipant();
        String id = p.getId();
        // When the local participant has no id, the event goes out without a participant id.
        if (id!=null)
            event.setParticipantId(id);
        try {
            // Exceptions are logged as warnings and not rethrown, so the loop in
            // handleServiceUnavailable continues with the next window.
            processLocalCallEvent(event);
        } catch (TelephonyServiceException e) {
            if (logger.isLoggable(Level.WARNING))
                logger.log(Level.WARNING, e.getMessage(), e);
        }
    }

    @Override
    public void processLocalCallEvent(CallEvent event) throws TelephonyServiceException {
        stopIncomingRing(event);
        String eventType=event.getEventType();
        // Don't update all windows on participantBeginTalking
        if (eventType.equals("participantBeginTalking") ||
                // or participantEndTalking
                eventType.equals("participantEndTalking") ||
                // or callReady
                eventType.equals("callReady"))
            ;
        else updateAllCallWindowUI();
        // The array order (type, participant id, an empty third slot, call id) matches the
        // placeholders that NLS.bind fills in the local_call_listener message. Talking events are
        // excluded from this FINER log.
        String cp[]=new String[]{eventType,event.getParticipantId(),"",event.getCallId()};
        if (!eventType.equals("participantBeginTalking") &&
                !eventType.equals("participantEndTalking"))
            logger.log(Level.FINER,NLS.bind(LogMessages.local_call_listener,cp));
        // Fetched once here and reused by most branches below; branches that post work to the UI
        // thread read the window again by id where it may have closed meanwhile.
        CallWindow cw= CallWindowHandler.getCallWindow(event.getCallId());
        if (cw!=null && cw.getShell() != null) {
            if (!cw.getShell().isDisposed()) {
                //Process event only if the shell has not been disposed
                cw.processCallEvent(event);
            }
        }

        // Acts only when the participant who connected is the local one and the call still has a
        // window; remote participants connecting change nothing here.
        if (eventType.equals("participantConnected")){
        	if (TLOGGER.isLoggable(Level.FINER)) {
        		StringBuilder sb = new StringBuilder();
        		sb.append("participantConnected");
        		sb.append(" callId="+event.getCallId());
        		sb.append(",participantId="+event.getParticipantId());        		
        		TLOGGER.logp(Level.FINER,CNAME,"processLocalCallEvent",sb.toString());        		
        	}
        	Call call = CallHandler.getCall(event.getCallId());
        	if (call!=null) {
        		Participant p = call.getLocalParticipant();
        		String localId = (p==null)?null:p.getId();
        		
        		// The local participant id is compared case-insensitively. A call without a local
        		// participant gives a null id, and then this test is false.
        		if(event.getParticipantId().equalsIgnoreCase(localId) ){
        			if( event.getCallId() != null && CallWindowHandler.getCallWindow(event.getCallId())!=null){
        				// Reset so the hang-up sound is played on the next disconnect
        				_disconnectSoundPlayed=false;
        				final String id = event.getCallId();
        				// The window is re-read by id on the UI thread and skipped if it has gone.
        				// It is marked connected and opened if it was created but not yet shown
        				// (null shell).
        				DisplayLoop.getDisplay().asyncExec(new Runnable() {
							public void run() {
		        				CallWindow cw = CallWindowHandler.getCallWindow(id);
	        					if (cw!=null) {
	        						cw.setConnected(true);
	        						if (cw.getShell()==null) {
		        						// The window has not been opened yet
		        						CallWindowHandler.openCallWindow(cw);         		
		        					}
		        					if (!cw.getDisplayParticipantsPreference()) {
		        						// Hide the participants area if the preference says so
		        						cw.displayParticipantArea(false);
		        					}	        				
	        					}
							}
        					
        				});
        			}
        		}
        	}
        } else if (eventType.equals("callResumed")){
            // Paused and resumed calls are turned into message events carrying "callID" and posted
            // through MessageProcessor, so components listening there learn about the state
            // change.
            MessageEvent messageEvent = new MessageEvent(MessageEventConstants.ImVoiceConnectionCallResumed);
            messageEvent.setProperty("callID", event.getCallId());
            MessageProcessor.getInstance().postMessageEvent(messageEvent);
        } else if (eventType.equals("callPaused")){
            MessageEvent messageEvent = new MessageEvent(MessageEventConstants.ImVoiceConnectionCallPaused);
            messageEvent.setProperty("callID", event.getCallId());
            MessageProcessor.getInstance().postMessageEvent(messageEvent);
        } else if (eventType.equals("participantDisconnected")) {
        	if (TLOGGER.isLoggable(Level.FINER)) {
        		StringBuilder sb = new StringBuilder();
        		sb.append("participantDisconnected");
        		sb.append(" callId="+event.getCallId());
        		sb.append(",participantId="+event.getParticipantId());        		
        		TLOGGER.logp(Level.FINER,CNAME,"processLocalCallEvent",sb.toString());        		
        	}
            // If the event is of the same callId then remove the window
            if (event.getCallId() != null && cw!=null) {
                // The id of the participant who left. It is compared with the local participant's
                // id below to tell whether the local user disconnected or someone else did.
                final String id = event.getParticipantId();
                final CallWindow cwindow = cw;
                
                if ("callTranferredActive".equals(event.getReason()) && cw != null) {
                    // If we are the originator of a call transfer and
                    // this is not a conference call
                    // then we need to remove the key used on the UI
                    if (cwindow.getHelper().getParticipantCount() == 3 && !cwindow.isConferenceCall() ) {
                        // On a transfer disconnect, the leaving participant is removed only in a
                        // non-conference call with exactly three participants.
                        cwindow.removeParticipant(id);
                    }
                }

                final Call c = cwindow.getCall();
                if (c!=null) {
                    // An attendee of an incoming conference call who has neither connected nor
                    // accepted ignores other participants' disconnects, so no sound plays and the
                    // call is not ended.
                    if (!cwindow.isConnected() && !cwindow.isCallAccepted() && 
                            cwindow.isConferenceCall() && cwindow.isIncomingCall()) {
                        // If an attendee of a conference call, ignore disconnect event
                        // for another participant
                        if (logger.isLoggable(Level.FINE))
                            logger.log(Level.FINE, NLS.bind("Ignoring disconnected for other conference participant", id));
                    } else {
                        try {
                            // When one participant or none is left (for example the other party
                            // leaves a two-party call, leaving only the local user), the call is
                            // marked not ready. If it is still active, it is ended with false and
                            // the window fires its disconnected event.
                            if (c.getParticipants().size() <= 1)
                            {
                                // Set 'call ready' state to false
                                CallHandler.setCallReady(event.getCallId(), false);
    
                                if (c.isActive())
                                {
                                    TelephonyCallHandler.endCall(event.getCallId(),false);
                                    
                                    fireEndCallPropertyChange(cwindow);
                                }
                            }
                            
                        } catch (InactiveCallException e) {
                            // getParticipants throws InactiveCallException when the call is no
                            // longer active. This is logged at FINE, and handling continues to the
                            // sound and window steps.
                            if (logger.isLoggable(Level.FINE))
                                logger.log(Level.FINE, e.getMessage());
                        }
                        
                        // The hang-up sound plays only with sound alerts enabled and only once
                        // until the local participant connects again.
                        if (Preferences.isEnableSoundAlerts() && _disconnectSoundPlayed==false)
                        {
                            TelephonyUIPlugin.getDefault().playSoundPath(Preferences.getSoundHangUp());
                            _disconnectSoundPlayed=true;
                        }
                            
                        Participant p = c.getLocalParticipant();
    
                        String localID = (p==null)?null:p.getId(); 
                        // Only the local user's own disconnect closes or updates the window. Other
                        // participants leaving only reach the steps above.
                        if(id.equalsIgnoreCase(localID) && cwindow != null){
                            // If pref set then close call window on disconnect
                            boolean closeWindow = TelephonyUIPlugin.getDefault().getPreferenceStore().getBoolean("closeWindow2");
                            // A service termination closes the window when the window asks for it,
                            // ignoring both the close preference and doNotClose; after closing,
                            // the network-failure notice is shown for the call.
                            final boolean forceClose = "serviceTerminated".equals(event.getReason()) && cwindow.forceCloseOnServiceTerminated();
                            if (forceClose || (closeWindow && !cwindow.isDoNotClose()) ){
                                DisplayLoop.getDisplay().asyncExec(new Runnable() {
                                    public void run() {
                                        cwindow.close();
                                        if (forceClose)
                                            TelephonyUtil.displayNetworkConnectionFailed(c);
                                    }
                                });
                            }
                            else {
                                // window may not be close, but may need to have
                                // at least its status changed
                                // run the following in the SWT thread
                                DisplayLoop.getDisplay().asyncExec(new Runnable() {
                                    // The window stays open, so it is marked disconnected and its
                                    // buttons are rebuilt for the disconnected state.
                                    public void run() {
                                        cwindow.setConnected(false);
                                        cwindow.recreateButtonArea();
                                    }
                                });
                            }
                            // The call is checked again here. If the earlier branch ended it and
                            // it now reports inactive, this endCall (passed true) and the second
                            // disconnected event are skipped.
                            if (c.isActive())
                            {
                                TelephonyCallHandler.endCall(event.getCallId(),true);
                                fireEndCallPropertyChange(cwindow);
                            }
                        } 
                    }
                }
                else {
                    // A disconnect for a window whose call is null is only logged; nothing in the
                    // window changes.
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("participantDisconnected event received, but Call is null");
                    }
                }
            }
        } else if (eventType.equals("callTransferred")) {
            handleCallTransferred(event);
        } else if (eventType.equals("participantBeginTalking")) {
                    //  Set last known talking participant here so video can see list
        	if  (cw!=null && cw.hasVideo()) {
        		// The last speaker is recorded only when the remote canvas is a
        		// CallParticipantVideoCanvas; other canvas types ignore talking events.
        		Canvas canvas = cw.getRemoteVideoCanvas();
        		if (canvas instanceof CallParticipantVideoCanvas) {
        			// Set last known speaker
        			CallParticipantVideoCanvas callCanvas = (CallParticipantVideoCanvas)canvas;
        			callCanvas.setLastKnownSpeaker(cw.getHelper().getParticipantById(event.getParticipantId()));
        		}
        	}
        } else if (eventType.equals("participantEndTalking") || eventType.equals("participantPropertyChange")) {
            // Nothing to do
        }  else if (eventType.equals("participantModeratorAdded")
                || eventType.equals("participantModeratorRemoved")) {
            
            // Refresh all participants 
            if (cw!= null && cw.getShell() != null && !cw.getShell().isDisposed()) {
                // The participant viewer is refreshed only when it exists and the shell is live,
                // so every participant row is redrawn with the new moderator set.
                if (cw.getParticipantViewer() != null) 
                    cw.getParticipantViewer().refreshRenderer();
            }
        } else if(eventType.equals("participantInvited")) {
            // Nothing to do
        } else if (eventType.equals("participantInviteAccepted")) {
            // Without a window nothing is done. Skipping the final refresh loses nothing, since
            // that refresh also needs a window.
            if (cw == null) return;
            ParticipantInternal p = cw.getHelper().getLocalParticipant();
            // Conversion from 2-way to N-way only allow unmoderated N-way chat
            if (CallHandler.localUserConvertedCallToNWay() && cw.isConferenceCall() && !p.isModerator()) {
                // When the local user turned a two-way call into a conference and is not a
                // moderator, every current moderator is removed and then the local participant is
                // added. In the reverse order the local participant would be removed along with
                // the others.
                Call call = cw.getCall();
                if (call!=null && call.isActive()) {
                    // Unmod N-way chat
                    List<Participant> moderators = call.getModerators();
                    for (Participant m : moderators) {
                        call.removeModerator(m.getId());
                    }
                    // Now add current participant as moderator
                    call.addModerator(p.getId());
                }
            }
        } else if (eventType.equals("participantInviteDeclined")
                || eventType.equals("participantInviteNoResponse")
                || eventType.equals("participantInviteError")) {
            // Declined, unanswered and failed invitations all go to handleInvitationDeclined,
            // which may stop video and end a call that is left with two parties.
            handleInvitationDeclined(event);
        } else if (eventType.equals("participantInviteCancelled")) {
            // Nothing to do
        } else if (eventType.equals("participantAdded")) {
            // The new participant's display information is refreshed through ExtensionUtils before
            // the window processes the addition.
            Call call = CallHandler.getCall(event.getCallId());
            if (call!=null) {
                // Update the participant information
                Participant p = call.getParticipant(event.getParticipantId());
                if (p!=null) {
                    ExtensionUtils.updateParticipantDisplayInformation(p);
                }
            }
            CallWindow addedWindow = CallWindowHandler.getCallWindow(event.getCallId());
            if (addedWindow!=null) {
                ParticipantInternal[] p = addedWindow.getHelper().getParticipants();
                // With exactly two participants, either one flagged as transferred is a
                // placeholder and is removed; both slots are checked because the flagged one can
                // be in either position.
                if (p!=null && p.length==2) {
                    // Need to remove the participant used to identify
                    // in the UI while a transfer is in process
                    if (p[0].isTransfered()) {
                        addedWindow.removeParticipant(p[0].getId());                        		
                    }
                    if (p[1].isTransfered()) {
                        addedWindow.removeParticipant(p[1].getId());                        		                        		
                    }
                }
                // Update it noting the participant is not in the 
                // transfer process
                addedWindow.participantAdded((ParticipantAddedEvent)event);
                // The leave-call menu and window UI are refreshed on the UI thread. The window is
                // looked up again there and skipped if it closed.
                DisplayLoop.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                CallWindow cw = CallWindowHandler.getCallWindow(event.getCallId());
                if (cw != null) {
                    cw.updateLeaveCallMenu();
                    cw.updateCallWindowUI();
                        }
                    }
                });
                // Update the size of the window
                CallWindowHandler.getCallWindow(event.getCallId()).scheduleResize();
            }
        } else if (eventType.equals("callReady")) {
            // Returning here also skips CallHandler.setCallReady below, so a call without a window
            // is never marked ready.
            if (cw == null)
            {
                logger.log(Level.FINE, "callReady - call window is null");
                return;
            }
            if (TLOGGER.isLoggable(Level.FINER)) {
            	StringBuilder sb = new StringBuilder();
            	sb.append("callReady");
            	sb.append(" callId="+event.getCallId());
            	sb.append(",hasVideo="+Boolean.toString(cw.hasVideo()));
            	sb.append(",canStartVideo="+Boolean.toString(CallHandler.canStartVideo(event.getCallId())));
            	TLOGGER.logp(Level.FINER,CNAME,"processLocalCallEvent",sb.toString());        		
            }

            final Call call = CallHandler.getCall(event.getCallId());
            // Video starts automatically only when the call allows it and the window is set up for
            // video.
            if (call != null && call.canStartVideo())
            {
                if (cw.hasVideo())
                {
                    if (call != null)
                    {
                        logger.log(Level.FINE, "callReady - starting video");
                        cw.startVideo(call);
                    }
                }
            }
            
            // The ready flag is set after the video start attempt. The participantDisconnected and
            // callTerminated branches reset it to false.
            CallHandler.setCallReady(event.getCallId(), true);
            
        } else if (eventType.equals("callServiceError") || eventType.equals("callDenyVideo"))
        {
            // Error or denied-video notices are shown for the local participant's own events. For
            // another participant's event they are shown only when the call has two participants
            // or fewer, or when the list cannot be read. Example: a four-person conference (size
            // 4) shows nothing for another participant's error, while a two-party call (size 2)
            // shows it.
            if (cw != null)
            {
                Call c = CallHandler.getCall(event.getCallId());
                String notifParticipantID = event.getParticipantId();
                //proceed only if the notification belongs to a different participant than you
                Participant localPart = (c==null)?null:c.getLocalParticipant();
                String localID = (localPart==null)?null:localPart.getId(); 
                // A null participant id counts as a message for the local user and goes straight
                // to handleServiceError.
                if(notifParticipantID!=null && !notifParticipantID.equalsIgnoreCase(localID)){
                    boolean doIt = true;
                    List participants = null;
                    try {
                        if (c != null)
                            participants = c.getParticipants();
                    } catch (InactiveCallException e) {
                        // If the participant list cannot be read (or the call is gone), doIt stays
                        // true and the error is shown.
                        logger.log(Level.FINE, "Call is inactive - cannot discover number of participants - displaying error message anyway");
                    }
                    if (participants!=null)
                    {
                        if (participants.size()>2)  //we have a conference: the problem is not mine or the single blocked participant
                            doIt = false;
                    }
                    if (doIt)
                        handleServiceError(event, cw);
                } else
                {
                    // This is a message for ourself....
                    handleServiceError(event, cw);
                }
                // A denied video request also tears down the video UI on the UI thread when the
                // window has video; the window stays open.
                if (eventType.equals("callDenyVideo"))
                {
                    if (cw.hasVideo())
                    {
                        DisplayLoop.getDisplay().asyncExec(new Runnable() {
                            public void run() {
                                cw.stopVideoUI(); // Leaves window open                              
                            }
                        });
                    }
                }
            }
        } else if (eventType.equals("callProperties"))
        {
            if (logger.isLoggable(Level.FINE))
                logger.fine(LogMessages.CListener_9);
            // The VideoInUse property is compared with "true" ignoring case. Any other non-null
            // value sets external video in use to false, and an absent property leaves the window
            // unchanged.
            CallPropertiesEvent cpe = (CallPropertiesEvent)event;
            Properties callProperties = cpe.getProperties();
            if (callProperties == null) return;
            String videoInUse = callProperties.getProperty("VideoInUse");
            if (videoInUse != null)
            {
                if (cw != null)
                    cw.setIsExternalVideoInUse("true".equalsIgnoreCase(videoInUse));
            }
        } else if (eventType.equals("callEnding")) {
        	if (TLOGGER.isLoggable(Level.FINER)) {
        		StringBuilder sb = new StringBuilder();
        		sb.append("callEnding");
        		sb.append(" callId="+event.getCallId());
        		TLOGGER.logp(Level.FINER,CNAME,"processLocalCallEvent",sb.toString());        		
        	}
            // We go to 'Call ended' state
            
            if (event.getCallId() != null && CallWindowHandler.getCallWindow(event.getCallId())!=null && cw!= null)
            {
                // On callEnding the window stays open; only its button area is rebuilt on the UI
                // thread.
                final CallWindow callWindow = cw;
                // We have to change the 'Close' button to 'OK'
                DisplayLoop.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        callWindow.recreateButtonArea();
                    }
                });
            }
        } else if (eventType.equals("callTerminated")) {
        	if (TLOGGER.isLoggable(Level.FINER)) {
        		StringBuilder sb = new StringBuilder();
        		sb.append("callTerminated");
        		sb.append(" callId="+event.getCallId());
        		TLOGGER.logp(Level.FINER,CNAME,"processLocalCallEvent",sb.toString());        		
        	}
            // If the event is of the same callId then remove the window		  
            if (event.getCallId() != null && CallWindowHandler.getCallWindow(event.getCallId())!=null)
            {
                // Set call ready to false
                CallHandler.setCallReady(event.getCallId(), false);

                // The call id is removed on the event thread before the window update is posted.
                removeCallId(event.getCallId());
                // The auto-close preference is read once here and captured for the runnable.
                final boolean close = TelephonyUIPlugin.getDefault().getPreferenceStore().getBoolean("closeWindow2");
                
                final CallWindow callWindow= cw;
                
                DisplayLoop.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        if (callWindow!=null && callWindow.getShell() != null && !callWindow.getShell().isDisposed()) {
                            // The window is kept when it is marked doNotClose, or when auto-close
                            // is off and the window is visible; otherwise it is closed with the
                            // not-default-close flag set. Example: with auto-close off but the
                            // window hidden, the window is closed.
                            if (callWindow.isDoNotClose() || (!close && callWindow.getShell().isVisible()))
                            {
                                if (!callWindow.isConnected() &&
                                        callWindow.isIncomingCall())
                                {
                                    // An incoming call that ends without ever connecting is
                                    // flagged as missed in a window that stays open.
                                    callWindow.setMissedCall(true);
                                }
                                callWindow.recreateButtonArea();
                                
                                // For a video call that stays open, the local person's status is
                                // refreshed once the call is over.
                                if (callWindow.isVideoCall())
                                {
                                    // Refresh status
                                    ParticipantInternal p = callWindow.getHelper().getLocalParticipant();
                                    if (p != null && p.getPerson() != null)
                                        p.getPerson().refreshStatus();
                                }
                            } else
                            {
                                // Set internal flag
                                callWindow.setNotDefaultClose(true);
                                callWindow.close(); 
                            }
                        }
                    }
                });
            }
        } else if (eventType.equals("incomingCallStale")) {
            // A stale incoming call gets the same treatment as in processGlobalCallEvent.
            handleIncomingCallInvalid(event);
        }
        else if (eventType.equals("callRequestVideo"))
        {
        	if (TLOGGER.isLoggable(Level.FINER)) {
        		StringBuilder sb = new StringBuilder();
        		sb.append("callRequestVideo");
        		sb.append(" callId="+event.getCallId());
        		TLOGGER.logp(Level.FINER,CNAME,"processLocalCallEvent",sb.toString());        		
        	}
            logger.log(Level.FINE, LogMessages.got_start_video);
            // Returns early, skipping the final refresh, when the window is missing or disposed,
            // when video is already running, or when neither video chat nor SUT video is allowed.
            // The check uses the call's community, or the global settings when the call has no
            // community id.
            final Call c = CallHandler.getCall(event.getCallId());
            CallWindow requestWindow = CallWindowHandler.getCallWindow(event.getCallId());
            if (requestWindow == null || (requestWindow.getShell() != null && requestWindow.getShell().isDisposed()))
                return; // Window does not exist
            if (CallWindowHandler.getCallWindow(event.getCallId()).hasVideo())
                return; // Video already running or being rejected
            // Check pref if video chat is enabled
            String communityId = TelephonyCoreUtil.getCallCommunityId(event.getCallId());
            if (communityId!=null) {
                if (!CommunityAdapter.isAllowVideoChat(communityId) && 
                		!CommunityAdapter.isSUTVideoAvailable(communityId)) {
                    return; // Disabled
                }
            } else {
                if (!CommunityAdapter.isAllowVideoChat() && 
                		!CommunityAdapter.isSUTVideoAvailable()) {
                    return; // Disabled
                }
            }
            // On the UI thread, the always-show preference starts video at once. Otherwise a
            // yes/no prompt opens, unless one is already pending for this window.
            DisplayLoop.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    // The window may have closed before this runs.
                    final CallWindow window = CallWindowHandler.getCallWindow(event.getCallId());
                    if (window == null) return;
                    boolean alwaysShow = VideoPreferences.isAlwaysShowMyVideo();
                    if (alwaysShow){
                        try {
                            logger.log(Level.FINE, "Preference always show video - starting video");
                            window.startVideoUI(c);
                        } catch (TelephonyServiceException e1) {
                            if (logger.isLoggable(Level.WARNING))
                                logger.log(Level.WARNING,e1.getMessage(),e1);
                        }
                    }
                    else if (!window.isRequestingVideo()){
                        // The labels are yes then no and the default button index is 0, so button
                        // index 0 means the user accepted.
                        final MessageDialog md = new MessageDialog(null, Messages.start_my_video_title,null, 
                                Messages.start_video_msg,192,
                                new String[]{Messages.yes,Messages.no},0){
                            @Override
                            protected void setShellStyle(int shellStyle){
                                super.setShellStyle(shellStyle);
                            }
                            // Any button closes the prompt shell and clears the pending flag;
                            // close errors are only logged. Yes starts the video UI for the call
                            // from the event. No stops video on the window's current call.
                            protected void buttonPressed(int b) { // AlertManager 
                                try{ getShell().close(); }catch(Throwable t) { if (logger.isLoggable(Level.WARNING)) logger.log(Level.WARNING, t.getMessage(), t); }
                                window.setIsRequestingVideo(false);
                                logger.log(Level.FINE,"User responded to video request (value = "+b+"). Note: 0 means yes");
                                if (b == 0){
                                    try {
                                        logger.log(Level.FINE, "User accepted video request - starting video");
                                        window.startVideoUI(c);
                                    } catch (TelephonyServiceException e) {
                                        if (logger.isLoggable(Level.WARNING))
                                            logger.log(Level.WARNING,e.getMessage(),e);
                                    }
                                }
                                else{
                                    Call call = window.getCall();
                                    if (call!=null)
                                        try {
                                            call.stopVideo();
                                        } catch (TelephonyServiceException e) {
                                            if (logger.isLoggable(Level.WARNING))
                                                logger.log(Level.WARNING, e.getMessage(), e);
                                        }
                                    else
                                        logger.log(Level.FINE, "User declined video, but not able to stop video due to null Call");
                                }
                            }
                            @Override
                            protected void configureShell(Shell shell) { // AlertManager
                                super.configureShell(shell);
                                // Hands the prompt's shell to AlertManagerPlugin when it is
                                // configured, before it is shown.
                                AlertManagerPlugin.getDefault().handleNotification(shell, 9);
                            }
                        };
                        // The pending flag is set before opening so that a second request arriving
                        // while the prompt is up is ignored.
                        window.setIsRequestingVideo(true);
                        // Opens without blocking so the UI runnable returns. The dispose listener
                        // clears the pending flag when the prompt is closed without a button, such
                        // as through the shell's close control.
                        md.setBlockOnOpen(false);
                        md.open();
                        md.getShell().addDisposeListener(new DisposeListener() {
                            public void widgetDisposed(DisposeEvent e) {
                                window.setIsRequestingVideo(false);
                                md.getShell().dispose();
                            }
                        });
                    }
                }
            });
        }
        else if (eventType.equals("callEndVideo"))
        {
        	if (TLOGGER.isLoggable(Level.FINER)) {
        		StringBuilder sb = new StringBuilder();
        		sb.append("callEndVideo");
        		sb.append(" callId="+event.getCallId());
        		TLOGGER.logp(Level.FINER,CNAME,"processLocalCallEvent",sb.toString());        		
        	}
            // Video teardown is posted to the UI thread and only when the window has video, so a
            // window without video ignores callEndVideo.
            if (cw!=null){
            	if (cw.hasVideo()) {
            		final CallWindow callWindow = cw;
            		DisplayLoop.getDisplay().asyncExec(new Runnable() {
            			public void run() {
            				callWindow.stopVideoUI();
            			}
            		});
            	}
            }
        }
        else if (eventType.equals("participantDisplayed") || eventType.equals("participantHidden") || 
                eventType.equals("providerVideoLayoutChange"))
        {
            // Don't handle
        }
        else if (eventType.equals("incomingCallAccepted"))
        {
            // The local path only tells the window the call was accepted; window creation for
            // accepted calls is done in processGlobalCallEvent.
            if (cw != null)
                cw.callAccepted();
        }

        // The final refresh of the event's own window, skipped for the same three types as the
        // refresh of all windows.
        if (cw!=null && !eventType.equals("participantBeginTalking") &&
                !eventType.equals("participantEndTalking") &&
                !eventType.equals("callReady"))
            cw.updateCallWindowUI();
    }

    /**
     * Tells the window the call has ended; used after each TelephonyCallHandler.endCall in the
     * disconnect branch.
     */
    private void fireEndCallPropertyChange(CallWindow cw){
        cw.fireDisconnectedEvent();
    }

    /**
     * Shows a dialog only for ServiceErrorEvent instances with severity "severe" or "info", and
     * only when the window accepts displaying these details. The display time is recorded on the
     * event thread before the dialog is posted.
     */
    private void handleServiceError(final CallEvent event,final CallWindow cw) {
        if (cw.canDisplayError(event.getDetails()) && event instanceof ServiceErrorEvent && 
            (((ServiceErrorEvent)event).getSeverity().equals("severe") || 
                    ((ServiceErrorEvent)event).getSeverity().equals("info"))) {
            // update the last time an error was displayed
            cw.setErrorDisplayedTime(event.getDetails());
            DisplayLoop.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if(event.getDetails()!=null) {
                        Shell s = null;
                        // With auto-close off, the dialog is parented to the call window.
                        // Otherwise a new shell is used so the dialog does not depend on a window
                        // that may close.
                        if (cw!=null && !TelephonyUIPlugin.getDefault().getPreferenceStore().getBoolean("closeWindow2"))
                            s = cw.getShell();
                        else
                            s = new Shell(Display.getDefault());
                        ErrorDialog ed =
                            new ErrorDialog(s, Messages.service_error,null,
                                event.getDetails(),event.getReason());
                        // A shell made here is tied to the dialog and disposed when the dialog
                        // closes; the call window's own shell is never disposed this way.
                        if (s != cw.getShell())
                            disposeWithDialog(s, ed);
                        ed.open();
                    }
                    
                }
            });
        }
    }
    
    /**
     * Creates the dialog's shell, so that the shell made to parent the dialog is disposed once
     * the dialog is closed.
     */
    private static void disposeWithDialog(final Shell shell, ErrorDialog dialog) {
        // create() builds the dialog's shell before open, so the dispose listener can be attached;
        // a JFace dialog has no shell until it is created.
        dialog.create();
        dialog.getShell().addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                shell.dispose();
            }
        });
    }

    /**
     * Posts an error dialog with the event's details and reason, parented to the window's shell or
     * to none when no window is given. Nothing is shown for a null event or null details.
     */
    private void handleCallError(final CallEvent event, final CallWindow cw) {
        if(event==null) return;

        DisplayLoop.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if(event.getDetails()!=null) {
                    ErrorDialog ed;
                    if (cw!=null) {
                        ed = new ErrorDialog(cw.getShell(), Messages.error,null, event.getDetails(),event.getReason());                      
                    }
                    else{
                        ed = new ErrorDialog(null, Messages.error,null, event.getDetails(),event.getReason());
                    }
                    ed.open();

                }
            }
        });
    }
	
    /**
     * Acts only for transfers with reason callTransferredToDevice. An open window gets its device
     * in use set to the endpoint for the address URI. When no endpoint is known, a new descriptor
     * is built from the URI.
     */
    protected void handleCallTransferred(CallEvent event) {
        // Case when transferring from a Sametime window
        // We need to open the Sametime window on the other side
        // if we get a callTransferredToDevice message

        if (!"callTransferredToDevice".equals(event.getReason())) return;
        CallWindow cw= CallWindowHandler.getCallWindow(event.getCallId());
        String addressUri = event.getAddressUri();
        // Case 1, we have a currently open Sametime window
        if (cw!=null && cw.getShell() != null && !cw.getShell().isDisposed()) {	        		
            EndpointDescriptor ep = EndpointManager.getEndpointForAddressUri(addressUri);
            if (ep==null && addressUri!=null) {
                ep = CallFactory.getInstance().createEndpointDescriptor();
                ep.setAddressUri(addressUri);
            }	                	
            if (ep!=null) {
                // update device in use
                cw.setDeviceInUse(ep, true);
                cw.updateCallWindowUI();
            }  
        } else {        
            // Case 2, the Sametime window has been closed on the other side
            // Need to update it and re-open it
            EndpointDescriptor ep = EndpointManager.getEndpointForAddressUri(addressUri);
            // With no usable window, a window is reopened only when the target is the computer
            // endpoint and the remembered incoming call has the same id (case-insensitive);
            // otherwise nothing is done.
            if (ep!=null && ep.isComputer()) {
                // Case where we have to re-open window with device
                if (lastIncomingCall!=null && 
                        lastIncomingCall.getCallId().equalsIgnoreCase(event.getCallId())) {
                    // Set the 'addressUri' for the last incoming call to be the device
                    lastIncomingCall.setAddressUri(event.getAddressUri());
                    // Both address fields of the remembered event are set to the transfer target,
                    // so the reopened window shows the computer device.
                    lastIncomingCall.setCalledAddressUri(event.getAddressUri());
                    DisplayLoop.getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            CallWindowHandler.openCallWindow(DisplayLoop.getDisplay().getActiveShell(), lastIncomingCall);                                        	
                        }
                    });
                }      
            }
        }
    }

	/**
	 * Handle deciding how to react to an invalidation of the incoming call.
	 * It may mean that the caller has hung up, so the call window should be closed.
	 * If the incoming call has been redirected, then the user should be informed 
	 * @param event
	 */
	public static void handleIncomingCallInvalid(final CallEvent event)
	{
		// Does nothing without a window. Otherwise it closes all audio clips on the UI thread,
		// stops video and shows a notice for a video call that was transferred or runs on a
		// non-computer device, and then applies the missed-call UI update.
		final CallWindow callWindow= CallWindowHandler.getCallWindow(event.getCallId()); 

		if (callWindow!=null) {
			if (TLOGGER.isLoggable(Level.FINER)) {
				StringBuilder sb = new StringBuilder();
				sb.append("callId="+event.getCallId());
				sb.append(",participantId="+event.getParticipantId());
				sb.append(",isVideoCall="+Boolean.toString(callWindow.isVideoCall()));
				TLOGGER.logp(Level.FINER,CNAME,"handleIncomingCallInvalid",sb.toString());        		
			}
			DisplayLoop.getDisplay().asyncExec(new Runnable() {
				public void run() {
					TelephonyUIPlugin.getDefault().getAudioManager().closeAllClips();
    
					if (callWindow.isVideoCall()){ // only check irrelevant if video call
						// If call has been transferred, then always say 'invalid'
						if (((callWindow.getDeviceInUse()!=null) && (!callWindow.getDeviceInUse().isComputer())) 
								|| ((callWindow.getHelper()!=null) && (callWindow.getHelper().getInitiatorParticipant()!=null) && (callWindow.getHelper().getInitiatorParticipant().isTransfered()))){
							// This for the transferred case
							// Have to blank out the window on 'invalid' message
							callWindow.stopVideoUI();
							MessageDialog.openInformation(null,
								Messages.service_error,Messages.video_failed_to_initialize);
						}
					}
					// Runs for every window that reached this runnable, video or not.
					CallWindowHandler.handleMissedCallUIUpdates(callWindow, false);
				}
			});
		}
	}
	
    /**
     * Handles service errors without a window. Only "severe" and "info" severities are shown. An
     * event with null details shows the generic unknown-service-error message.
     */
    @Override
    protected void handleServiceError(CallEvent event) {
        if (event instanceof ServiceErrorEvent && (((ServiceErrorEvent)event).getSeverity().equals("severe") || 
                ((ServiceErrorEvent)event).getSeverity().equals("info"))) {
            final CallEvent e = event;
            DisplayLoop.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (e.getDetails()!=null) {
                        Shell s = null;
                        // With auto-close on, a fresh shell parents the dialog and goes with it;
                        // otherwise the active shell is used.
                        boolean ownShell = TelephonyUIPlugin.getDefault().getPreferenceStore().getBoolean("closeWindow2");
                        // With auto-close on, a new shell parents the dialog and is disposed with
                        // it; otherwise the active shell is used and left alone.
                        if (ownShell)
                            s = new Shell(Display.getDefault());
                        else
                            s = DisplayLoop.getDisplay().getActiveShell();
                        ErrorDialog ed =
                            new ErrorDialog(s,
                                Messages.error,null,e.getDetails(),e.getReason());
                        if (ownShell)
                            disposeWithDialog(s, ed);
                        ed.open();
                    } else {
                        MessageDialog.openError(null, Messages.error, Errors.unknown_service_error);
                    }
                    
                }
            });
        }
    }

	/**
	 * This handles the process of checking to see if an incoming call event requires the incoming call UI to be
	 * closed first and then re-opened. This has to be done when the window may (or should) be closed, but is not
	 * yet closed.
	 * @param incomingCallEvent
	 */
	public static void handleIncomingCallWithCheck(final IncomingCallEvent incomingCallEvent)
	{
		// Three cases. With neither a call nor a window for the id, the event is handled at once
		// on the calling thread. With a window that is not connected, the window is closed on the
		// UI thread and the event is handled there. Otherwise, a known call with no window or a
		// connected window, nothing happens.
		final CallWindow cw= CallWindowHandler.getCallWindow(incomingCallEvent.getCallId());
		Call call = CallHandler.getCall(incomingCallEvent.getCallId());
		if(call==null && cw==null){
			try {
                handleIncomingCall(incomingCallEvent);
            } catch (TelephonyServiceException e) {
                if (logger.isLoggable(Level.WARNING))
                    logger.log(Level.WARNING,e.getMessage(),e);
            }
		}
		else if(cw!=null && !cw.isConnected()){
		    DisplayLoop.getDisplay().asyncExec(new Runnable() {
		        public void run() {
		            // The not-default-close flag is cleared before this close, unlike the
		            // callTerminated path, which sets it.
		            cw.setNotDefaultClose(false);
		            cw.close(); // Close original window		                    
		            try {
                        // handleIncomingCall returns immediately if a window for this call id is
                        // still registered, so it only proceeds once the close above has removed
                        // it.
                        handleIncomingCall(incomingCallEvent);
                    } catch (TelephonyServiceException e1) {
                        if (logger.isLoggable(Level.WARNING))
                            logger.log(Level.WARNING,e1.getMessage(),e1);
                    }
		        }
		    });
		}
	}
	
	/**
	 * This handles the process of determining how to handle an incoming call event.  
	 * @param incomingCallEvent
	 * @throws TelephonyServiceException 
	 */
	public static void handleIncomingCall(final IncomingCallEvent incomingCallEvent) throws TelephonyServiceException
	{
		// The FINER trace lists the call's kinds and, when present, the conference participant ids
		// as a comma-separated bracketed list.
		if (TLOGGER.isLoggable(Level.FINER)) {
			StringBuilder sb = new StringBuilder();
			sb.append("placeId="+incomingCallEvent.getPlaceId());
			sb.append(",callId="+incomingCallEvent.getCallId());
			sb.append(",isAudioCall="+Boolean.toString(incomingCallEvent.isAudioCall()));
			sb.append(",isVideoCall="+Boolean.toString(incomingCallEvent.isVideoCall()));
			sb.append(",isTelephoneCall="+Boolean.toString(incomingCallEvent.isTelephoneCall()));			
			sb.append(",isConferenceCall="+Boolean.toString(incomingCallEvent.isConferenceCall()));
			sb.append(",calledAddressUri="+incomingCallEvent.getCalledAddressUri());
			List conferenceIds = incomingCallEvent.getConferenceParticipantIds();
			if (conferenceIds!=null) {
				sb.append(",conferenceParticipantIds[");
				for (Iterator iterator = conferenceIds.iterator(); iterator.hasNext();) {
					Object o = iterator.next();
					sb.append(o.toString());
					if (iterator.hasNext()) sb.append(",");
					else sb.append("]");
				}
			}
			TLOGGER.logp(Level.FINER,CNAME,"handleIncomingCall",sb.toString());
		}
		// Check if a window exists for this particular call id
		if (CallWindowHandler.getCallWindow(incomingCallEvent.getCallId()) != null)
		{
		    // We already have a call window associated with the call id of the call
		    // That means we should just return...
		    return;
		}
		
		// Whether the caller is in the selective DND list
		boolean inSelectiveList = false;
		// The caller is looked up in the combined selective status list. Membership lets the call
		// through while the local user is DND in the branches below; an unknown person or a
		// missing list counts as not listed.
		String communityId=incomingCallEvent.getCommunityId();
		PersonInternal person = (PersonInternal) PeopleUtil.getPerson(incomingCallEvent.getParticipantId(), communityId);
        StatusList sl = PrivacyHelper.getInstance().getCombinedSelectiveStatusList();
        if (person!=null && sl!=null)
        {
            inSelectiveList = sl.contains(person);
        }
        // Non-telephone calls skip the endpoint, DND and busy logic and open a voice call window
        // on the UI thread.
        if(incomingCallEvent.isTelephoneCall()){
        	// The first endpoint for the event decides routing. A null endpoint skips the SIP
        	// trunking checks and the device branch below.
        	final EndpointDescriptor ep = EndpointManager.getFirstEndpoint(incomingCallEvent);
        	// Support Sametime AV SIP Trunking
		    if(ep!=null && ep.isSametimeAvComputer()) {
            	// Check if voice is allowed or no voice chat or is DND
		    	int reason = 0; // 0 means no reason to reject
            	// For a SIP trunking computer endpoint, the call is rejected if voice chat is not
            	// allowed, if the user is DND, or if it is a video call without video permission.
            	// The first match rejects. This DND check does not consult the selective list.
            	if (!CommunityAdapter.isAllowVoiceChat(communityId)) {
            		if (logger.isLoggable(Level.FINE))
            			logger.fine("handleIncomingCall: Rejecting incoming SIP trunking call because voice chat is not allowed");	
            		reason = 1;
            	} else if(CallWindowHandler.isMyStatusDND(communityId)) {
            		if (logger.isLoggable(Level.FINE))
            			logger.fine("handleIncomingCall: Rejecting incoming SIP trunking call because user is DND");
            		reason = 1;
            	} else if (incomingCallEvent.isVideoCall() && !CommunityAdapter.isAllowVideoChat(communityId)) {
            		if (logger.isLoggable(Level.FINE))
            			logger.fine("handleIncomingCall: Rejecting incoming SIP trunking video call because video is not allowed");
            		reason = 1;
            	}
            	if (reason!=0) {            	
                    TelephonyCallHandler.rejectCall(incomingCallEvent.getCallId()); // Reject
                    return;
            	}
            }
		    
		    // IM Integration - check for multiple incoming calls
            // Check if preference of adjusting GUI on multiple
            // call is turned on
            // otherwise it gets handled as it would normally
            if (TelephonyUIPlugin.isEnableNoAlertOnCall() && AlertManagerPlugin.getDefault().getPrefAsBoolean("pref_event_9_not_alert_on_call")) {
                // Check if a call is already on going
                boolean anotherActiveCall = isAnotherActiveCall(incomingCallEvent.getCallId());
                if (logger.isLoggable(Level.FINEST))
                    logger.finest("Another active call: " +anotherActiveCall);
                // With another call connected, the new call is forwarded to the busy address if
                // set, else to the voicemail address, else rejected, and the method returns. If
                // that fails, the error is logged and handling falls through to the normal path.
                if (anotherActiveCall) {
                    if (logger.isLoggable(Level.FINE))
                        logger.fine("Blocking multiple call from: " + incomingCallEvent.getCallerName());
                    CallManager callManager = CallFactory.getInstance().createCallManager();
                    try {
                        // How to reject call
                        // 1. Forward to busy place uri
                        // 2. Forward to voicemail place uri
                        // 3. Reject
                        String callId = incomingCallEvent.getCallId();
                        String busyAddressUri = getBusyAddressUri();
                        if (logger.isLoggable(Level.FINE))
                            logger.fine("Busy address URI: " + busyAddressUri);
                        String vmAddressUri =  getVoicemailAddressUri();
                        if (logger.isLoggable(Level.FINE))
                            logger.fine("Voicemail address URI: " + vmAddressUri);
                        // A null or empty URI counts as not configured, so the next option is
                        // tried.
                        if (busyAddressUri!=null && busyAddressUri.length()>0) {
                            // Forward to busy address
                            TelephonyCallHandler.forwardIncomingCall(callId, busyAddressUri, incomingCallEvent);
                        } else if (vmAddressUri!=null && vmAddressUri.length()>0) {
                            // Forward to vm address
                            TelephonyCallHandler.forwardIncomingCall(callId, vmAddressUri, incomingCallEvent);
                        } else {
                            // Reject the call
                            callManager.rejectIncomingCall(callId);
                            if (logger.isLoggable(Level.FINE))
                                logger.fine("Rejected incoming call because not voice mail or busy device is configured.");

                        }
                        return;
                    } catch (TelephonyServiceException e) {
                        // Something bad happened
                        logger.log(Level.WARNING,"Error blocking multiple call", e);
                    }
                }
            }
            
            // When no notification is shown and an endpoint is known, routing follows the
            // endpoint. Otherwise the notification path below opens the window, with ep possibly
            // null.
            if (!CallWindowHandler.showIncomingCallNotification(incomingCallEvent) && ep!=null) {
                    // If the endpoint is not a computer then handle accordingly
                    if (!ep.isComputer()){
                        // For a non-computer endpoint, a DND user whose caller is not in the
                        // selective list gets nothing: no window is created and the call is not
                        // accepted here.
                        if (!CallWindowHandler.isMyStatusDND(communityId) || inSelectiveList) {
                            // Open call window
                            CallWindowHandler.createCallWindow(incomingCallEvent);
                            String addressUri = null;
                            final EndpointDescriptor device = ep;
                            // The device address is the endpoint's own URI, or else that of the
                            // first telephone endpoint. If neither exists, addressUri stays null
                            // and is still passed to createAddress.
                            if (ep.getAddressUri()!=null) {
                                addressUri = ep.getAddressUri();
                                if (CallWindowHandler.getCallWindow(incomingCallEvent.getCallId())!=null) {
                                    CallWindowHandler.getCallWindow(incomingCallEvent.getCallId()).setDeviceInUse(ep, true);
                                }
                            } else {
                                // Need to find endpoint of type telephone	
                                EndpointDescriptor telephoneEp = EndpointManager.getFirstTelephoneEndpoint();
                                if (telephoneEp!=null) {
                                    addressUri = telephoneEp.getAddressUri();
                                    if (CallWindowHandler.getCallWindow(incomingCallEvent.getCallId())!=null) {
                                        CallWindowHandler.getCallWindow(incomingCallEvent.getCallId()).setDeviceInUse(telephoneEp, true);
                                    }
                                }                
                            }
                            if (CallWindowHandler.getCallWindow(incomingCallEvent.getCallId())!=null) {
                                // If the call window still exists
                                final Address add = TelephonyCoreUtil.createAddress(PeopleUtil.getLocalPerson(communityId), addressUri);
                                // Accept call
                                DisplayLoop.getDisplay().asyncExec(new Runnable() {
                                    // The acceptance is routed to the local person's address on
                                    // the chosen device, titled with the window's computed title;
                                    // failures are logged at FINE only.
                                    public void run() {
                                    	// The window is read again on the UI thread because it may
                                    	// have closed between scheduling and running.
                                    	CallWindow w = CallWindowHandler.getCallWindow(incomingCallEvent.getCallId());
                                    	if (w == null) return;
                                        try {
                                            TelephonyCallHandler.acceptIncomingCall(
                                                incomingCallEvent.getCallId(), incomingCallEvent,
                                                add, w.computeTitle());
                                        } catch (TelephonyServiceException e) {
                                            if (logger.isLoggable(Level.FINE))
                                                logger.log(Level.FINE,e.getMessage(),e);
                                        }
                                    }
                                });
                            }                				
                        }
                    } else {

                        // On the computer endpoint, a DND user diverts unlisted callers to
                        // voicemail; everyone else gets a call window.
                        if (CallWindowHandler.isMyStatusDND(communityId) && !inSelectiveList) {
                            TelephonyUtil.divertToVoicemail(incomingCallEvent.getCallId(), incomingCallEvent, null);
                        } else {
                            // Open call window on computer endpoint
                            DisplayLoop.getDisplay().asyncExec(new Runnable() {
                                public void run() {
                                    CallWindowHandler.openCallWindow(Display.getCurrent().getActiveShell(), incomingCallEvent);
                                }
                            });
                        }
                    }
            } else {
                // The notification path. With the AlertManager not-alert-phone preference set, a
                // window opens only when the endpoint is null or the computer.
                DisplayLoop.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        //AlertManager
                        if(AlertManagerPlugin.getDefault().getPreferenceStore().getBoolean("pref_event_9_not_alert_phone")){
                            // With the not-alert-phone preference set, the window does not open for
                            // a phone endpoint; ep may be null here because this branch is also
                            // reached when showIncomingCallNotification returned true.
                            if(ep==null || ep.isComputer()) CallWindowHandler.openCallWindow(Display.getCurrent().getActiveShell(), incomingCallEvent);
                        }else{
                            CallWindowHandler.openCallWindow(Display.getCurrent().getActiveShell(), incomingCallEvent);
                        }
                    }
                });
            }
        } else {
            DisplayLoop.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    CallWindowHandler.openVoiceCallWindow(Display.getCurrent().getActiveShell(), incomingCallEvent);
                }
            });
        }
	}

	/**
	 * This handles an invitation to a conference participant because one of the participants
	 * indicated that they will not join the call.
	 * @param callEvent
	 */
	public static void handleInvitationDeclined(CallEvent callEvent) throws TelephonyServiceException
	{
	    // twoWayCall is true when the call is unknown, or when it is not a conference and has two
	    // or fewer participants. Example: a non-conference video call with 2 participants and 2
	    // invitations stops video and the call; with 3 participants, nothing is done.
	    if (logger.isLoggable(Level.INFO))
	    {
	        String m = NLS.bind(Messages.declined_the_invitation, callEvent.getParticipantId());
	        logger.log(Level.INFO, m);
	    }
		if (TLOGGER.isLoggable(Level.FINER)) {
			StringBuilder sb = new StringBuilder();
			sb.append("callId="+callEvent.getCallId());
			sb.append(",participantId="+callEvent.getParticipantId());
			TLOGGER.logp(Level.FINER,CNAME,"handleInvitationDeclined",sb.toString());
		}
	    Call c = CallHandler.getCall(callEvent.getCallId());
	    boolean twoWayCall = c == null || (!c.isConferenceCall() && c.getParticipants().size() <= 2);
	       
	    // Video is stopped only for a known video call with at most two invitations. The stop runs
	    // on the UI thread and only if the window still has video.
	    if (c!=null && c.isVideoCall() && twoWayCall && c.getParticipantInvitedCount()<=2) {
            // Video is playing for one other participant
            final CallWindow callWindow = CallWindowHandler.getCallWindow(callEvent.getCallId());
            DisplayLoop.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (callWindow != null && callWindow.hasVideo()) {
                        callWindow.stopVideoUI(); // Close video UI and disconnect
                    }
                }
            });
        }
        if (c!=null && !c.isEnded() && twoWayCall) {
            CallWindow cw = CallWindowHandler.getCallWindow(callEvent.getCallId());
            if (cw!=null && cw.getShell() != null && !cw.getShell().isDisposed()) {
		        // doNotClose makes the later callTerminated keep the window open, so it can show
		        // the declined state.
		        cw.setDoNotClose(true); // All that is left
		        cw.setDeclined(true);
		        
			    cw.stopCall(c, false);
            }
		}
	}

	@Override
	public String getType() {
		return TYPE;
	}
	
	@Override
	public EndpointDescriptor getPreferredEndpoint(String communityId){
		// The provider id is derived from the community, and the first endpoint of that provider
		// is returned; this is null when the provider has none.
		EndpointDescriptor defaultEndpoint = null;
		String providerId = TelephonyUtil.getServiceProviderId(null, communityId);
		defaultEndpoint = EndpointManager.getFirstEndpoint(providerId); 
		return defaultEndpoint;
	}

    @Override
    public void invalidateIncomingCall(String callId) {
        // The window close is posted to the UI thread. The remembered incoming call is cleared
        // when its id matches, so a later transfer cannot reopen it, and a non-null id is removed
        // from tracking.
        final CallWindow cw = CallWindowHandler.getCallWindow(callId);// participant removed or ended.
        if (cw!=null){
            DisplayLoop.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    cw.close();
                }
            });
        }
        if (lastIncomingCall!= null && lastIncomingCall.getCallId().equals(callId)) lastIncomingCall = null;
        if (callId!=null) removeCallId(callId);
    }

    /**
     * Implement method defined in CListener
     */
    @Override
    public String generateCallId() {
        // A random id from TelephonyUIPlugin is stored through the inherited setCallId and
        // returned. _callId is not changed.
        String callId = TelephonyUIPlugin.getRandomId();
        setCallId(callId);
        return callId;
    }

    /**
     * This method performs checks to determine if it is possible to initiate
     * a call to the specified persons using the service specified.
     *
     * @param persons persons to participate in the conversation
     * @param serviceType service type to use for the conversation (text, audio, video)
     * @return true if capable of initiating the call or false if not
     */
    @Override
    protected boolean doCallChecks(Person[] persons, String serviceType){
        // Every check runs even after one fails, so the user may see several dialogs. The result
        // is false if any check fails, except that the callability check only fails for a single
        // person.
        boolean b = true;
        // check for at least one other participant
        if (persons.length<1) {
            b = false;
        } 
        // check for participant number
        String communityId=getCommunityId();
        // The limit comes from the video or audio provider of the preferred endpoint in this
        // listener's community; any service type other than "video" uses the audio limit.
        EndpointDescriptor ep = EndpointManager.getPreferredEndpoint();
        int limit;
        if ("video".equals(serviceType)){
            limit= ServiceProviderUtil.getServiceProvider(ServiceProviderUtil.getVideoServiceProviderId(ep), communityId).getMaximumVideoParticipants();
        }
        else{

            limit = ServiceProviderUtil.getServiceProvider(ServiceProviderUtil.getAudioServiceProviderId(ep), communityId).getMaximumAudioParticipants();
        }
        // The local user is counted unless already included. Example: 3 other persons and a limit
        // of 3 give 4 > 3, so the warning shows and the check fails.
        int participantNum=(PeopleUtil.isIncludeYourself(persons)?persons.length:persons.length+1);
        if(participantNum>limit){
            String msg=NLS.bind(Messages.exceeded_num_participants,String.valueOf(limit));
            MessageDialog.openWarning(null, Messages.exceed_call_limit_title, msg);         
            b=false;
        }
        // Check if all are from the same community
        if (!TelephonyUtil.isAllFromSameCommunity(persons)) {
            MessageDialog.openInformation(null, Messages.cannot_complete_call,
                    Messages.diff_communities_participants_warning);
            b = false;
        }
        // Determine if the call may be placed
        if (!TelephonyUtil.canCallParticipants(persons, serviceType)) {
            MessageDialog.openInformation(null, Messages.cannot_call_title, Messages.cannot_participate_warning);
            // With several persons, the warning still shows but the call may proceed.
            if (persons.length == 1) b = false;
        }
        return b;
    }

    @Override
    protected String getCommunityId(Address[] addresses, String serviceType) {
        // Click-to-call uses the telephony community; otherwise the first address's community is
        // used. Null or empty addresses fall back to the superclass.
        if ("c2c".equals(serviceType))
        {
            return CommunityAdapter.getTelephonyCommunity().getId();
        }
        else if (addresses != null && addresses.length > 0)
            return addresses[0].getCommunityId();

        return super.getCommunityId(addresses, serviceType);
    }

	/**
	 * Returns early for a missing event or call id, or when the call is not ringing.
	 * Termination-type events stop the ring unconditionally, transfers only with reason
	 * callTransferredToDevice, and participant events only when the participant is local.
	 */
	private void stopIncomingRing(CallEvent callEvent) {
		if (callEvent == null || callEvent.getCallId() == null)
			return;
		
		if (!TelephonyUIPlugin.getDefault().isRinging(callEvent.getCallId()))
			return; // Ringing already terminated for the call
		
		// Stop ringing when one of the following events occurs
		// 1. callDisconnected
		// 2. callTerminated
		// 3. incomingCallStale
		// 4. incomingCallRedirected
		// 5. participantInviteCancelled
		// 6. callTransferred && callTransferredToDevice
		// 7. participantConnected (localParticipant)
		// 8. participantConnecting (localParticipant)
		// 9. participantDisconnected (localParticipant)
		// 10. participantInviteAccepted (localParticipant)
		// 11. participantInviteDeclined (localParticipant)
		// 12. participantInviteError (localParticipant)
		// 13. participantInviteNoResponse (localParticipant)
		// 14. participantNoAnswer (localParticipant)
		// 15. participantRemoved (localParticipant)
		// 16. participantServiceError (localParticipant)
		// 17. incomingCallAccepted (localParticipant)


		boolean stopRinging = false;
		String eventType = callEvent.getEventType();
		
		if ("callDisconnected".equals(eventType) ||
				"callTerminated".equals(eventType) ||
				"incomingCallStale".equals(eventType) ||
				"incomingCallRedirected".equals(eventType) ||
				"participantInviteCancelled".equals(eventType)){
			stopRinging = true;
		}
		else if ("callTransferred".equals(eventType)){
			if("callTransferredToDevice".equals(callEvent.getReason()))
				stopRinging = true;
		}
		else if("incomingCallAccepted".endsWith(eventType) ||
				"participantConnected".equals(eventType) ||
				"participantConnecting".equals(eventType) ||
				"participantDisconnected".equals(eventType) ||
				"participantInviteAccepted".equals(eventType) ||
				"participantInviteDeclined".equals(eventType) ||
				"participantInviteError".equals(eventType) ||
				"participantInviteNoResponse".equals(eventType) ||
				"participantNoAnswer".equals(eventType) ||
				"participantRemoved".equals(eventType) ||
				"participantServiceError".equals(eventType)){
			
			Call call = CallHandler.getCall(callEvent.getCallId());
			if (call != null){
				try {
					Participant localParticipant = call.getLocalParticipant();
					// The local participant's id is compared with the event's participant id
					// ignoring case; a failure to read the participant is logged and leaves the
					// ring going.
					if (localParticipant != null && localParticipant.getId().equalsIgnoreCase(callEvent.getParticipantId()))
					{
						stopRinging = true;
					}
				} catch (TelephonyServiceException e) {
					if (logger.isLoggable(Level.FINE))
						logger.fine("Unable to determine the local call participant");
				}
			}
		}
		
		if (stopRinging)
			TelephonyUIPlugin.getDefault().stopIncomingRing(callEvent.getCallId());
		
	}


	/**
	 * Resolves the community from the call for _callId, cast to CallInternal; it is null when
	 * _callId is null or the call is unknown.
	 */
	private String getCommunityId() {
	    if(_callId!=null) {
    		CallInternal c = (CallInternal) CallHandler.getCall(_callId);
    		if(c!=null) {
    			return c.getCommunityId();
    		}
	    }
	    
	    return null;
	}

	/**
	 * A null list gives false. A null callId gives true for any connected call. Otherwise the
	 * result is true when some connected call has a different id. Example: connected [A] with
	 * incoming A gives false; [A, B] with incoming A gives true.
	 */
	private static boolean isAnotherActiveCall(String callId) {
		List l = CallHandler.getConnectedCalls();
		if (l == null) return false;
		if (callId == null) return (!l.isEmpty());
		Object[] calls = l.toArray();
		boolean anotherCallActive = false;
		for(int i=0; i<calls.length; i++)
		{
			Call call = (Call)calls[i];
			if (!callId.equals(call.getId()))
			{
				anotherCallActive = true; // There is an active call that is not the one just received
				break;
			}
		}
		return anotherCallActive;
	}

	/**
	 * The voicemail endpoint's address URI, or null when no voicemail endpoint exists.
	 */
	private static String getVoicemailAddressUri() {
		EndpointDescriptor ep = EndpointManager.getVoicemailEndpoint();
		if (ep!=null) return ep.getAddressUri();
		return null;
	}

	/**
	 * Read from the "busyAddressUri" preference; the caller treats null or empty as not configured
	 * and falls back to voicemail.
	 */
	private static String getBusyAddressUri() {
		return TelephonyUIPlugin.getDefault().getPreferenceStore().getString("busyAddressUri");
	}

}

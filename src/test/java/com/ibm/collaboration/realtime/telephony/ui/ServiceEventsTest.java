/*
 * Checks how call windows react to events from the remote service: service errors shown as
 * dialogs, a provider going away, and a call moved to a phone and back to this computer. Each test
 * places or receives calls with bob in community "s", which AvSetup sets up once. It then checks
 * the resulting windows, their button texts and the dialogs that HostTestSupport records.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import static com.ibm.collaboration.realtime.telephony.ui.HostTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerImpl;
import com.ibm.collaboration.realtime.telephony.internal.RemoteParties;
import com.ibm.collaboration.realtime.telephony.internal.endpoint.EndpointDescriptorInternal;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;

public class ServiceEventsTest {
	@BeforeClass
	public static void setUp() throws Exception {
		AvSetup.community("s");
	}

	/**
	 * Places an audio call to bob and returns its window after checking that it is shown.
	 */
	private static CallWindow place() {
		CallWindow cw = CallWindowHandler.getCallWindow(AvSetup.call("audio", PeopleUtil.getPerson("bob", "s")));
		assertTrue(AvSetup.shown(cw));
		return cw;
	}

	@Test
	public void severeAndInfoServiceErrorsShowErrorDialogOnce() {
		String id = place().getCallID();
		// Counts the dialogs already recorded, so only the ones raised here are compared.
		int n = HostTestSupport.dialogs.size();
		// Of these six errors only three should give a dialog: the warnings none, the repeated
		// severe d1 one, info d2 one, and the severe error with no call id one, giving
		// service_error, service_error, error.
		RemoteParties.serviceError(id, "warning", "w", null);
		RemoteParties.serviceError(id, "severe", "d1", "r");
		RemoteParties.serviceError(id, "severe", "d1", "r");
		RemoteParties.serviceError(id, "info", "d2", null);
		RemoteParties.serviceError(null, "severe", "d3", null);
		RemoteParties.serviceError(null, "warning", "d4", null);
		assertTrue(waitFor(() -> HostTestSupport.dialogs.size() >= n + 3, 5000));
		// Flushed after the wait so that a fourth dialog, such as a second one for d1, would be in
		// the list and fail the comparison.
		HostTestSupport.flush();
		assertEquals(Arrays.asList(Messages.service_error, Messages.service_error, Messages.error),
				HostTestSupport.dialogs.subList(n, HostTestSupport.dialogs.size()));
	}

	@Test
	public void serviceUnavailableEndsTheWindowsOfThatProvider() {
		CallWindow onComputer = place();
		CallWindow onPhone = place();
		// One call is moved to a phone and one is left ringing, so the test covers three kinds of
		// window.
		RemoteParties.transferToDevice(onPhone.getCallID(), "tel:555");
		CallWindow ringing = CallTestSupport.window(RemoteParties.ringUser("bob", "s", false, false, null));
		// A different provider going away must leave every window alone.
		RemoteParties.serviceUnavailable("typeSoftphone", "other", "s");
		HostTestSupport.flush();
		assertFalse(onComputer.getShell().isDisposed() || ringing.getShell().isDisposed());
		// Only the provider of these calls ends the computer call, takes Answer from the ringing
		// window and keeps the window of the call on the phone open; the finally brings the
		// provider back for later tests.
		RemoteParties.serviceUnavailable("typeSoftphone", AvSetup.PROVIDER, "s");
		try {
			assertTrue(waitFor(() -> onComputer.getShell().isDisposed(), 5000));
			assertFalse(CallTestSupport.texts(ringing).contains("Answer"));
			assertTrue(onPhone.getShell().isVisible());
		} finally {
			RemoteParties.serviceAvailable("typeSoftphone", AvSetup.PROVIDER, "s");
		}
	}

	@Test
	public void transferToDeviceShowsTheDeviceAndBackToTheComputerReopens() throws Exception {
		String id = RemoteParties.ringUser("bob", "s", false, false, null);
		assertTrue(waitFor(() -> CallWindowHandler.getCallWindow(id) != null, 5000));
		CallWindow cw = CallWindowHandler.getCallWindow(id);
		assertTrue(AvSetup.shown(cw));
		// Answered before the transfer, so the window shows the connected state with the device
		// address.
		TelephonyCallHandler.acceptIncomingCall(id, null, null, null);
		RemoteParties.transferToDevice(id, "tel:555");
		assertTrue(CallTestSupport.texts(cw).contains("Connected - tel:555"));
		cw.setNotDefaultClose(true);
		cw.close();
		// Registering a computer endpoint with this address makes the next transfer count as a
		// move back to this computer, which opens a new window for the same call id.
		EndpointDescriptorInternal pc = new EndpointDescriptorInternal("pc");
		pc.setIsComputer(true);
		pc.setAddressUri("sip:me@pc");
		EndpointManager.addEndpoint(pc);
		RemoteParties.transferToDevice(id, "sip:me@pc");
		assertTrue(waitFor(() -> CallWindowHandler.getCallWindow(id) != null, 5000));
		CallWindow reopened = CallWindowHandler.getCallWindow(id);
		assertNotSame(cw, reopened);
		assertTrue(AvSetup.shown(reopened));
		assertEquals("[Connected, End call]", CallTestSupport.texts(reopened).toString());
		// Ending the call from the reopened window disposes the window and removes the call from
		// the call manager.
		CallTestSupport.press(reopened, "End call");
		assertTrue(waitFor(() -> reopened.getShell().isDisposed(), 5000));
		assertNull(CallManagerImpl.getInstance().getCall(id));
	}
}

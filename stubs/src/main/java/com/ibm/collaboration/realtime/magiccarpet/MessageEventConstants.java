// Stand-in for the host client's message event types (the type of a MessageEvent is a String).
package com.ibm.collaboration.realtime.magiccarpet;

public interface MessageEventConstants {
	String ImVoiceConnectionCallResumed = "ImVoiceConnectionCallResumed";
	String ImVoiceConnectionCallPaused = "ImVoiceConnectionCallPaused";
	String PolicyChanged = "PolicyChanged";
	String ResetUser = "ResetUser";
	String ImDisconnected = "ImDisconnected";
	String ImVoicePreferredNumberListRequest = "ImVoicePreferredNumberListRequest";
}

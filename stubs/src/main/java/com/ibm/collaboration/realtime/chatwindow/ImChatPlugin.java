// Stand-in for the host client's chat window plug-in: chat window tool bars are not modelled.
package com.ibm.collaboration.realtime.chatwindow;

public class ImChatPlugin {
	private static final ImChatPlugin INSTANCE = new ImChatPlugin();

	public static ImChatPlugin getDefault() {
		return INSTANCE;
	}

	public void updateChatWindowToolBars(String[] capabilities, boolean enable) {
	}
}

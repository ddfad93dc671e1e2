// Stand-in for the telephony core's audio/video device: keeps the devices, camera, bit rate, speaker volume and sounds
// it is given; a change of the speaker volume raises the device event "speakerVolumeChanged".
package com.ibm.collaboration.realtime.telephony.internal.device;

import java.util.List;
import java.util.function.Consumer;

import com.ibm.collaboration.realtime.telephony.device.DeviceEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;

public class AudioVideoDeviceController {
	private volatile String speakerDevice;
	private volatile String microphoneDevice;
	private volatile String ringDevice;
	private volatile String cameraDevice;
	private volatile int bitRate;
	private volatile boolean microphoneBoostEnabled;
	private volatile boolean alertSoundsEnabled;
	private volatile String hangUpSound;
	private volatile String incomingRingSound;
	private volatile String pauseCallSound;
	private volatile String resumeCallSound;
	private volatile boolean ringing;
	private volatile int speakerVolume = 50;
	private final Consumer<DeviceEvent> events;

	/** Device events go to events. */
	public AudioVideoDeviceController(Consumer<DeviceEvent> events) {
		this.events = events;
	}

	/** Supported unless the system property "stubs.devices.ID" is "false". */
	public boolean isCapabilitySupported(String capability) {
		return Boolean.parseBoolean(System.getProperty("stubs.devices." + capability, "true"));
	}

	/** Enabled when the system property "stubs.devices.ID" is "true". */
	public boolean isFeatureEnabled(String feature) {
		return Boolean.getBoolean("stubs.devices." + feature);
	}

	public boolean isVideoSupported() {
		return isCapabilitySupported("video");
	}

	public List<Integer> getSupportedBitRates() {
		return List.of(128, 256, 384, 512);
	}

	public List<String> getAvailableCameraDevices() {
		return List.of("Built-in Camera", "USB Camera");
	}

	public void setSpeakerDevice(String device) {
		speakerDevice = device;
	}

	public String getSpeakerDevice() {
		return speakerDevice;
	}

	public void setMicrophoneDevice(String device) {
		microphoneDevice = device;
	}

	public String getMicrophoneDevice() {
		return microphoneDevice;
	}

	public void setRingDevice(String device) {
		ringDevice = device;
	}

	public String getRingDevice() {
		return ringDevice;
	}

	public void setCameraDevice(String device) {
		cameraDevice = device;
	}

	public String getCameraDevice() {
		return cameraDevice;
	}

	public void setBitRate(int rate) {
		bitRate = rate;
	}

	public int getBitRate() {
		return bitRate;
	}

	/** 0 to 100. */
	public void setSpeakerVolume(int volume) {
		if (speakerVolume != volume) {
			speakerVolume = volume;
			events.accept(new DeviceEvent("speakerVolumeChanged"));
		}
	}

	public int getSpeakerVolume() {
		return speakerVolume;
	}

	public void setMicrophoneBoostEnabled(boolean enabled) {
		microphoneBoostEnabled = enabled;
	}

	public boolean isMicrophoneBoostEnabled() {
		return microphoneBoostEnabled;
	}

	public void setAlertSoundsEnabled(boolean enabled) {
		alertSoundsEnabled = enabled;
	}

	public boolean isAlertSoundsEnabled() {
		return alertSoundsEnabled;
	}

	public void setHangUpSound(String sound) {
		hangUpSound = sound;
	}

	public String getHangUpSound() {
		return hangUpSound;
	}

	public void setIncomingRingSound(String sound) {
		incomingRingSound = sound;
	}

	public String getIncomingRingSound() {
		return incomingRingSound;
	}

	public void setPauseCallSound(String sound) {
		pauseCallSound = sound;
	}

	public String getPauseCallSound() {
		return pauseCallSound;
	}

	public void setResumeCallSound(String sound) {
		resumeCallSound = sound;
	}

	public String getResumeCallSound() {
		return resumeCallSound;
	}

	public void playIncomingRing() throws TelephonyServiceException {
		if (!isCapabilitySupported("playIncomingRing")) {
			throw new TelephonyServiceException("This device cannot ring");
		}
		ringing = true;
	}

	public void stopIncomingRing() throws TelephonyServiceException {
		ringing = false;
	}

	public boolean isRinging() {
		return ringing;
	}
}

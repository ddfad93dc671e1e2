// Stand-in for the host client's audio manager: sound clips by key and path, played through javax.sound.sampled
// where a sound device exists; it always records the last key it was asked to play (getLastPlayed()).
package com.ibm.collaboration.realtime.util;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public class AudioManager {
	private final Map<String, String> clips = new ConcurrentHashMap<>();
	private final List<Clip> openClips = new CopyOnWriteArrayList<>();
	private volatile String lastPlayed;

	public String getFilename(String key) {
		return clips.getOrDefault(key, "<none>");
	}

	public void addAudioClip(String key, String path) {
		clips.put(key, path);
	}

	public String getLastPlayed() {
		return lastPlayed;
	}

	public void playSound(String key) throws IOException {
		lastPlayed = key;
		String path = clips.get(key);
		if (path == null) {
			return;
		}
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path))) {
			Clip clip = AudioSystem.getClip();
			clip.open(in);
			openClips.add(clip);
			clip.start();
		} catch (UnsupportedAudioFileException e) {
			throw new IOException(e);
		} catch (LineUnavailableException | IllegalArgumentException e) {
			// no sound device
		}
	}

	public void closeAllClips() {
		for (Clip clip : openClips) {
			clip.close();
		}
		openClips.clear();
	}
}

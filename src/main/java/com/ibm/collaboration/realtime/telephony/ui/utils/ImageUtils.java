package com.ibm.collaboration.realtime.telephony.ui.utils;

import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

/**
 * Images of the plug-in's bundle, created once and cached by path.
 */
public class ImageUtils {
	/**
	 * Guarded by the class lock that getImage holds.
	 */
	private static final Map<String, Image> images = new HashMap<String, Image>();

	/** @return the image at the given path of the plug-in's bundle, or null if there is none */
	public static synchronized Image getImage(String path) {
		Image image = images.get(path);
		// A disposed image is created again and replaces its entry. A missing image is not cached
		// and is looked up again on every call.
		if (image == null || image.isDisposed()) {
			ImageDescriptor descriptor = getImageDescriptor(path);
			// With false, createImage returns null for unreadable data instead of a placeholder
			// image.
			image = descriptor == null ? null : descriptor.createImage(false, Display.getDefault());
			if (image != null) {
				images.put(path, image);
			}
		}
		return image;
	}

	/** @return the descriptor of the image at the given path of the plug-in's bundle, or null */
	public static ImageDescriptor getImageDescriptor(String path) {
		return getImageDescriptor(TelephonyUIPlugin.getDefault().getBundle(), path);
	}

	/** @return the descriptor of the image at the given path of the given plug-in, or null */
	public static ImageDescriptor loadImageInJob(String pluginId, String path) {
		// Resolves in the named plug-in's bundle; an unknown plug-in id or a null path gives null.
		return getImageDescriptor(Platform.getBundle(pluginId), path);
	}

	private static ImageDescriptor getImageDescriptor(Bundle bundle, String path) {
		URL url = bundle == null || path == null ? null : FileLocator.find(bundle, new Path(path), null);
		return url == null ? null : ImageDescriptor.createFromURL(url);
	}
}

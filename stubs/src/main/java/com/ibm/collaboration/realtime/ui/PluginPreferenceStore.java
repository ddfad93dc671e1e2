// Stand-in for the host client's preference store of a plug-in: instance-scope values over default-scope values.
package com.ibm.collaboration.realtime.ui;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

class PluginPreferenceStore implements IPreferenceStore {
	private final IEclipsePreferences instance;
	private final IEclipsePreferences defaults;
	private final ListenerList<IPropertyChangeListener> listeners = new ListenerList<>();

	PluginPreferenceStore(String qualifier) {
		instance = InstanceScope.INSTANCE.getNode(qualifier);
		defaults = DefaultScope.INSTANCE.getNode(qualifier);
		instance.addPreferenceChangeListener(e -> firePropertyChangeEvent(e.getKey(), e.getOldValue(), e.getNewValue()));
	}

	private String get(String key) {
		return instance.get(key, defaults.get(key, null));
	}

	private static double toDouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static long toLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return (long) toDouble(s);
		}
	}

	public void addPropertyChangeListener(IPropertyChangeListener listener) { listeners.add(listener); }
	public void removePropertyChangeListener(IPropertyChangeListener listener) { listeners.remove(listener); }

	public void firePropertyChangeEvent(String name, Object oldValue, Object newValue) {
		PropertyChangeEvent event = new PropertyChangeEvent(this, name, oldValue, newValue);
		for (IPropertyChangeListener l : listeners) {
			l.propertyChange(event);
		}
	}

	public boolean contains(String key) { return get(key) != null; }
	public boolean isDefault(String key) { return instance.get(key, null) == null; }
	/**
	 * Always false in this stub, unlike JFace's own preference stores, whose needsSaving reports
	 * unsaved changes; here every value goes straight into the Eclipse preference nodes.
	 */
	public boolean needsSaving() { return false; }

	public boolean getBoolean(String key) { return Boolean.parseBoolean(get(key)); }
	public double getDouble(String key) { return toDouble(get(key)); }
	public float getFloat(String key) { return (float) toDouble(get(key)); }
	public int getInt(String key) { return (int) toLong(get(key)); }
	public long getLong(String key) { return toLong(get(key)); }
	public String getString(String key) { String s = get(key); return s == null ? "" : s; }

	public boolean getDefaultBoolean(String key) { return Boolean.parseBoolean(defaults.get(key, null)); }
	public double getDefaultDouble(String key) { return toDouble(defaults.get(key, null)); }
	public float getDefaultFloat(String key) { return (float) toDouble(defaults.get(key, null)); }
	public int getDefaultInt(String key) { return (int) toLong(defaults.get(key, null)); }
	public long getDefaultLong(String key) { return toLong(defaults.get(key, null)); }
	public String getDefaultString(String key) { return defaults.get(key, ""); }

	public void setDefault(String key, double value) { defaults.put(key, String.valueOf(value)); }
	public void setDefault(String key, float value) { defaults.put(key, String.valueOf(value)); }
	public void setDefault(String key, int value) { defaults.put(key, String.valueOf(value)); }
	public void setDefault(String key, long value) { defaults.put(key, String.valueOf(value)); }
	public void setDefault(String key, String value) { defaults.put(key, value); }
	public void setDefault(String key, boolean value) { defaults.put(key, String.valueOf(value)); }

	public void setToDefault(String key) { instance.remove(key); }
	public void putValue(String key, String value) { instance.put(key, value); }

	public void setValue(String key, double value) { setValue(key, String.valueOf(value)); }
	public void setValue(String key, float value) { setValue(key, String.valueOf(value)); }
	public void setValue(String key, int value) { setValue(key, String.valueOf(value)); }
	public void setValue(String key, long value) { setValue(key, String.valueOf(value)); }
	public void setValue(String key, boolean value) { setValue(key, String.valueOf(value)); }

	public void setValue(String key, String value) {
		if (value.equals(defaults.get(key, null))) {
			instance.remove(key);
		} else {
			instance.put(key, value);
		}
	}
}

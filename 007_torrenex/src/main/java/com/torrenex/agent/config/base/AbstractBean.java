/*
 * Base for configuration beans that tracks whether any property changed since the last reset. Each
 * instance owns a PropertyChangeSupport and registers itself as one of that support's listeners.
 * As a result, every event a subclass fires through the firePropertyChange helpers also reaches
 * propertyChange and sets the modified flag. The typed String, boolean and int overloads drop
 * calls whose old and new values match, so re-setting a current value leaves the flag alone.
 */
package com.torrenex.agent.config.base;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;

public abstract class AbstractBean implements Bean, PropertyChangeListener {

	/**
	 * Created in init rather than at the declaration, so constructors and readObject share the
	 * same setup.
	 */
	private transient PropertyChangeSupport propertyChangeSupport;

	private transient boolean modified = false;

	protected AbstractBean() {
		init();
	}

	private void init() {
		propertyChangeSupport = new PropertyChangeSupport(this);
		propertyChangeSupport.addPropertyChangeListener(this);
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * The listener array is a fresh copy, so removing while looping does not disturb the loop.
	 * This also drops the bean's own registration, after which fired changes no longer set the
	 * modified flag.
	 */
	public void removeAllPropertyChangeListeners() {
		for (PropertyChangeListener propertyChangeListener : propertyChangeSupport.getPropertyChangeListeners()) {
			removePropertyChangeListener(propertyChangeListener);
		}
	}

	protected void firePropertyChange(final PropertyChangeEvent evt) {
		propertyChangeSupport.firePropertyChange(evt);
	}

	protected void firePropertyChange(final String propertyName, final Object oldValue, final Object newValue) {
		propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * Both null: no event. Exactly one null: the xor short-circuits and the event fires. Both
	 * non-null: it fires only when equals is false, so "a" to "a" fires nothing.
	 */
	protected void firePropertyChange(final String propertyName, final String oldValue, final String newValue) {
		if ((oldValue == null) ^ (newValue == null) || (!(oldValue == newValue || oldValue.equals(newValue)))) {
			propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
		}
	}

	protected void firePropertyChange(final String propertyName, final boolean oldValue, final boolean newValue) {
		if (oldValue != newValue) {
			propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
		}
	}

	protected void firePropertyChange(final String propertyName, final int oldValue, final int newValue) {
		if (oldValue != newValue) {
			propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
		}
	}

	/**
	 * defaultReadObject skips transient fields, so the support must be rebuilt and the bean
	 * re-registered here. The modified flag comes back false.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		init();
	}

	@Override
	public boolean isModified() {
		return modified;
	}

	@Override
	public void resetModified() {
		modified = false;
	}

	@Override
	public void modified() {
		modified = true;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		modified();
	}

}

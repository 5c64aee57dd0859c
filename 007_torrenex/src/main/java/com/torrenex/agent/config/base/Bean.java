package com.torrenex.agent.config.base;

import java.beans.PropertyChangeListener;
import java.io.Serializable;

/**
 * A configuration bean that reports its property changes and tracks whether it was changed.
 */
public interface Bean extends Serializable {

	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);

	boolean isModified();

	void resetModified();

	void modified();
}
